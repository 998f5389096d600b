/*
 * Thin static wrappers that pass a tag, a message and an optional throwable straight to Android's
 * Log at info or error level.
 */
package com.bytedance.sdk.component.utils;

import android.util.Log;

public class Logger {
    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, msg, tr);
    }
}
