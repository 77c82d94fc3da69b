/*
 * Returns the app's default SharedPreferences, always from device-protected storage on Android 7.0
 * and later, so settings can be read before the user unlocks the device. Every entry point ends in
 * getContextPreferences.
 */
package me.fenmedor.brevent.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

public class PreferenceHelper {

    public static SharedPreferences getAppPreferences(Application application) {
        return getContextPreferences(application);
    }

    public static SharedPreferences getContextPreferences(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && !context.isDeviceProtectedStorage()) {
            context = context.createDeviceProtectedStorageContext();
        }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getActivityPreferences(Activity activity) {
        // Uses the application context so activities share the same store as getAppPreferences.
        return getContextPreferences(activity.getApplication());
    }

}
