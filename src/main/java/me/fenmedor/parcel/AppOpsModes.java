/*
 * Classifies app-op mode values. The hidden modes are fixed once, when the class loads, from Java
 * system properties. Properties copied in later are not seen.
 */
package me.fenmedor.parcel;

import android.app.AppOpsManager;

/**
 * App-op modes. The hidden ones are read from the system properties that the server's
 * SystemPropertiesDumper sets, and the app's loadHiddenProperties copies.
 */
public final class AppOpsModes {

    /**
     * -1 when the system has no such mode.
     */
    public static final int MODE_ASK = Integer.getInteger("AppOpsManager.MODE_ASK", -1);

    /**
     * Without the property, this falls back to the SDK's own MODE_FOREGROUND constant.
     */
    public static final int MODE_FOREGROUND = Integer.getInteger("AppOpsManager.MODE_FOREGROUND",
            AppOpsManager.MODE_FOREGROUND);

    private AppOpsModes() {

    }

    public static boolean isAllowed(int mode) {
        return mode == AppOpsManager.MODE_ALLOWED || mode == MODE_FOREGROUND;
    }

    public static boolean isNew(int mode) {
        // The MODE_ASK >= 0 test keeps the -1 fallback from matching a mode of -1.
        return mode == MODE_FOREGROUND || (MODE_ASK >= 0 && mode == MODE_ASK);
    }

    public static boolean isValid(int mode) {
        // Modes outside the standard MODE_ALLOWED to MODE_DEFAULT range count only if isNew
        // accepts them.
        return (mode >= AppOpsManager.MODE_ALLOWED && mode <= AppOpsManager.MODE_DEFAULT) || isNew(mode);
    }

}
