/*
 * Wraps android.util.Log so every message carries the one static tag; messages logged after a
 * later init call use the new tag.
 */
package com.dalrolia.debug;

import android.util.Log;

/**
 * Static logging under one tag, set once by {@link #init(String)}.
 */
public final class Logger {

    private static String tag = "Logger";

    private Logger() {
    }

    public static void init(String logTag) {
        tag = logTag;
    }

    public static void log(String message) {
        // log writes at info level, while debug writes at debug level.
        Log.i(tag, message);
    }

    public static void debug(String message) {
        Log.d(tag, message);
    }
}
