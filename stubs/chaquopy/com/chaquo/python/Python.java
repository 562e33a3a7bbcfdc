// Stand-in for Chaquopy's Python runtime (com.chaquo.python.Python), which needs Chaquopy's Android
// native libraries and packaged Python and cannot start on the JVM. It keeps the API the app calls
// and runs the app's Python modules (src/main/python, or -Dchaquopy.python.path) with the machine's
// python3, one process per call.
package com.chaquo.python;

public final class Python {
    private static Python instance;

    private Python() {}

    public static synchronized boolean isStarted() {
        return instance != null;
    }

    public static synchronized void start(Platform platform) {
        if (instance != null) throw new IllegalStateException("Python already started");
        instance = new Python();
    }

    public static synchronized Python getInstance() {
        if (instance == null) throw new IllegalStateException("Python is not started");
        return instance;
    }

    /**
     * No import happens here, so a missing module fails only at callAttr; Chaquopy imports it at
     * once.
     */
    public PyObject getModule(String name) {
        return PyObject.module(name);
    }

    /** What Python.start takes: AndroidPlatform on a device. */
    public abstract static class Platform {}
}
