/*
 * Thin wrappers over android.util.Log under one tag, each at a fixed level, plus a small
 * placeholder formatter. Only logVerbosePair checks isLoggable first, so its formatting is skipped
 * when verbose is off. The other formatting methods always build the string before Log decides
 * whether to print it.
 */
package me.fenmedor.brevent.server;

import android.util.Log;

/**
 * The server's log. "{}" in a message is replaced by the arguments, in order.
 */
final class ServerLog {

    static final String TAG = "BreventServer";

    private ServerLog() {

    }

    /**
     * Each argument fills the next "{}" in order. Extra arguments are dropped and extra
     * placeholders stay literal. format("a {} b {}", 1) gives "a 1 b {}", format("x", 1, 2) gives
     * "x", and a null argument appears as "null".
     */
    private static String format(String message, Object... args) {
        StringBuilder sb = new StringBuilder();
        int start = 0;
        for (Object arg : args) {
            int index = message.indexOf("{}", start);
            if (index < 0) {
                break;
            }
            sb.append(message, start, index).append(arg);
            start = index + 2;
        }
        return sb.append(message.substring(start)).toString();
    }

    /**
     * Marks the start of a new unit of work (a request, an event batch) in the log.
     */
    static void logSeparator() {
        Log.v(TAG, "--");
    }

    static void logVerbose(String message) {
        Log.v(TAG, message);
    }

    static void logVerbosePair(String message, Object first, Object second) {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, format(message, first, second));
        }
    }

    static void logDebug(String message) {
        Log.d(TAG, message);
    }

    static void logDebugException(String message, Throwable t) {
        Log.d(TAG, message, t);
    }

    static void logDebugPair(String message, Object first, Object second) {
        Log.d(TAG, format(message, first, second));
    }

    static void logCollection(String message, Object collection) {
        Log.d(TAG, format(message, collection));
    }

    static void logObject(String message, Object value) {
        Log.d(TAG, format(message, value));
    }

    static void logNamed(String message, Object value) {
        Log.d(TAG, format(message, value));
    }

    static void logValue(String message, Object value) {
        Log.i(TAG, format(message, value));
    }

    static void logFormat(String message, Object value) {
        Log.i(TAG, format(message, value));
    }

    static void logInfo(String message) {
        Log.i(TAG, message);
    }

    static void logWarning(String message) {
        Log.w(TAG, message);
    }

    static void logWarningException(String message, Throwable t) {
        Log.w(TAG, message, t);
    }

    static void logError(String message) {
        Log.e(TAG, message);
    }

}
