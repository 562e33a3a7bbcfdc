package com.lannodor.pythonia;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int trinity_logo = 2130968588;
    }

    public static final class style {
        private style() {}
        public static int AppTheme = 2131296256;
    }

    public static final class xml {
        private xml() {}
        public static int update_paths = 2131427328;
    }
}
