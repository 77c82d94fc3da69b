/*
 * Writes one info line to the Android log for each login call, with the mode, the enabled flag and
 * the parameters rendered as a JSON object.
 */
package io.jianyu.stats;

import android.util.Log;

import org.json.JSONObject;

import java.util.Map;

/**
 * Usage statistics: a connection to a newly started server is logged once per distinct state.
 */
public final class StatsLogger {

    private static final String TAG = "BreventStats";

    private StatsLogger() {

    }

    public static void logLogin(Map<String, Object> parameters, String mode, boolean enabled) {
        Log.i(TAG, "login(" + mode + ", enabled=" + enabled + "): " + new JSONObject(parameters));
    }

}
