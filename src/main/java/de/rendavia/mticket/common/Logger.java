/*
 * Routes the app's logging to android.util.Log at debug, warning or error level.
 */
package de.rendavia.mticket.common;

import android.util.Log;

/**
 * Thin wrapper over {@link Log}; never throws.
 */
public final class Logger {

    private Logger() {
    }

    /**
     * Does nothing; a call with no arguments writes no log line.
     */
    public static void log() {
    }

    public static void log(String tag, String msg) {
        // String.valueOf turns a null message into the text null, so Log never gets a null
        // message.
        Log.d(tag, String.valueOf(msg));
    }

    public static void log(String tag, String msg, Throwable tr) {
        Log.d(tag, String.valueOf(msg), tr);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void error(String tag, String msg, Throwable tr) {
        Log.e(tag, String.valueOf(msg), tr);
    }

    public static void error(String tag, Throwable tr) {
        // The throwable's toString is the message, so the line shows its class and message before
        // the stack trace.
        Log.e(tag, String.valueOf(tr), tr);
    }

    public static void logException(String tag, Throwable tr) {
        error(tag, tr);
    }
}
