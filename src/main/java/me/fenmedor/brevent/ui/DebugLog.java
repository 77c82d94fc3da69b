/*
 * Writes messages to logcat under the single tag BreventUI at debug, info, warning and error
 * levels, with or without a throwable.
 */
package me.fenmedor.brevent.ui;

import android.util.Log;

/**
 * The app's one log helper.
 */
public class DebugLog {

    static final String TAG = "BreventUI";

    private DebugLog() {

    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }

    public static void w(String msg, Throwable t) {
        Log.w(TAG, msg, t);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    /**
     * Logs the cause's message only, without its stack trace.
     */
    public static void ef(String msg, Throwable t) {
        // The throwable is joined in by string concatenation, so only its toString, the class and
        // message, is logged.
        Log.e(TAG, msg + ": " + t);
    }

}
