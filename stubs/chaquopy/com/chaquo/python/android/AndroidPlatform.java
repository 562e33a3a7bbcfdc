// Stand-in for Chaquopy's AndroidPlatform: the context is not needed to run python3 on this machine.
package com.chaquo.python.android;

import android.content.Context;

import com.chaquo.python.Python;

public final class AndroidPlatform extends Python.Platform {
    public AndroidPlatform(Context context) {}
}
