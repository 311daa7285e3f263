/*
 * Static wrappers over android.util.Log, one for each level: debug, info, warning and error, plus
 * error with the exception's stack trace.
 */
package com.fenroza.app;

import android.util.Log;

/** The SDK's log lines, written to Android's log. */
final class Logger {

    /**
     * Holds only static methods and is never instantiated.
     */
    private Logger() {
    }

    static void d(String tag, String message) {
        Log.d(tag, message);
    }

    static void log(String tag, String message) {
        Log.i(tag, message);
    }

    static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    static void error(String tag, String message) {
        Log.e(tag, message);
    }

    static void logException(String tag, String message, Exception e) {
        Log.e(tag, message, e);
    }
}
