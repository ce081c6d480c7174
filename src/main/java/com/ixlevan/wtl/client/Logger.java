/*
 * Static logging facade with one global threshold. Each public method drops its message unless the
 * threshold is not NONE and the method's own level is at or above the threshold. A kept message
 * goes to the registered listener or, if none is set, to logcat under TAG. A set listener replaces
 * logcat output entirely.
 */
package com.ixlevan.wtl.client;

import android.util.Log;

/**
 * Makes possible to handle logger messages and redirect it to your custom logging facility or ignore it.
 * Simple logcat facility used by default.
 */

public class Logger {

    public static final int NONE = -1;
    public static final int LEVEL_VERBOSE = 1;
    public static final int LEVEL_DEBUG = 2;
    public static final int LEVEL_INFO = 3;
    public static final int LEVEL_WARNING = 4;
    public static final int LEVEL_ERROR = 5;

    /**
     * Threshold shared by all callers; with the default LEVEL_VERBOSE every message passes.
     * Example: after setLevel(LEVEL_INFO), d and v return early, while i, w and e still log.
     */
    private static int level = LEVEL_VERBOSE;

    public static int getLevel() {
        return level;
    }

    public static void setLevel(int level) {
        Logger.level = level;
    }

    private static void log(int level, String tag, String message) {
        if (level == LEVEL_VERBOSE) {
            v(message);
        } else if (level == LEVEL_INFO) {
            i(message);
        } else if (level == LEVEL_WARNING) {
            w(message);
        } else {
            d(message);
        }
    }

    public static void d(String message, Object... prms) {
        // NONE is tested separately because -1 is below every level, and the greater-than check
        // alone would let everything through.
        if (level == NONE || level > LEVEL_DEBUG) {
            return;
        }
        // Formats only when arguments are given, so a plain message containing % is logged as it
        // is instead of being parsed as a format string.
        if (prms.length != 0) {
            message = String.format(message, prms);
        }

        if (logMessageListener != null) {
            logMessageListener.onNewLog(LEVEL_DEBUG, TAG, message);
        } else {
            Log.d(TAG, message);
        }
    }

    public static void v(String message, Object... prms) {
        if (level == NONE || level > LEVEL_VERBOSE) {
            return;
        }

        if (prms.length != 0) {
            message = String.format(message, prms);
        }

        if (logMessageListener != null) {
            logMessageListener.onNewLog(LEVEL_VERBOSE, TAG, message);
        } else {
            Log.v(TAG, message);
        }
    }

    public static void i(String message, Object... prms) {
        if (level == NONE || level > LEVEL_INFO) {
            return;
        }

        if (prms.length != 0) {
            message = String.format(message, prms);
        }

        if (logMessageListener != null) {
            logMessageListener.onNewLog(LEVEL_INFO, TAG, message);
        } else {
            Log.i(TAG, message);
        }
    }

    /**
     * Joins message and msg with a space; the Throwable goes only to logcat and is not passed to
     * the listener.
     */
    public static void w(String message, String msg, Throwable tr) {
        if (level == NONE || level > LEVEL_WARNING) {
            return;
        }

        String msgtoPrint = message + " " + msg;
        if (logMessageListener != null) {
            logMessageListener.onNewLog(LEVEL_WARNING, TAG, msgtoPrint);
        } else {
            Log.w(TAG, msgtoPrint, tr);
        }
    }

    public static void w(String message, Object... prms) {
        if (level == NONE || level > LEVEL_WARNING) {
            return;
        }

        if (prms.length != 0) {
            message = String.format(message, prms);
        }

        if (logMessageListener != null) {
            logMessageListener.onNewLog(LEVEL_WARNING, TAG, message);
        } else {
            Log.w(TAG, message);
        }
    }

    public static void e(String message, String msg, Throwable tr) {
        // Errors are dropped only when the threshold is NONE or set above LEVEL_ERROR.
        if (level == NONE || level > LEVEL_ERROR) {
            return;
        }

        String msgtoPrint = message + " " + msg;
        if (logMessageListener != null) {
            logMessageListener.onNewLog(LEVEL_ERROR, TAG, msgtoPrint);
        } else {
            Log.e(TAG, msgtoPrint, tr);
        }
    }

    public interface OnNewLogMessageListener {
        public void onNewLog(int level, String tag, String message);
    }

    public static final String TAG = "WTL-ANDROID";

    private static OnNewLogMessageListener logMessageListener;

    /**
     * Passing null sends output to logcat again.
     */
    public static void setLogMessageListener(OnNewLogMessageListener l) {
        logMessageListener = l;
    }
}
