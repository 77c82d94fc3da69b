/*
 * Reads Settings.Global's CAPTIVE_PORTAL_HTTPS_URL by reflection, or an empty string when the
 * release lacks it.
 */
package me.fenmedor.hidden.constants;

/**
 * Hidden constants from O (API 26) on.
 */
public final class OreoConstants {

    private OreoConstants() {

    }

    public static String captivePortalHttpsUrl() {
        return HiddenFields.getString("android.provider.Settings$Global", "CAPTIVE_PORTAL_HTTPS_URL");
    }

}
