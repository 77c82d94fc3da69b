/*
 * Reads Settings.Global's ADB_WIFI_ENABLED by reflection, or an empty string when the field is
 * absent.
 */
package me.fenmedor.hidden.constants;

/**
 * Hidden constants from R (API 30) on.
 */
public final class AndroidRConstants {

    private AndroidRConstants() {

    }

    public static String adbWifiEnabled() {
        return HiddenFields.getString("android.provider.Settings$Global", "ADB_WIFI_ENABLED");
    }

}
