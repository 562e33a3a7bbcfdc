package com.lannodor.pythonia;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.lannodor.pythonia";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final String HUB_BASE_URL = "https://licensing-test.example";
    public static final int VERSION_CODE = 14;
    public static final String VERSION_NAME = "0.3.3-rc.2";
}
