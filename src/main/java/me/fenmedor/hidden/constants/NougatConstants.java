/*
 * Reads four Settings.Global and Settings.Secure string constants by reflection on each call; any
 * field the running release lacks comes back as an empty string.
 */
package me.fenmedor.hidden.constants;

/**
 * Hidden constants from N (API 24) on.
 */
public final class NougatConstants {

    private NougatConstants() {

    }

    public static String webviewProvider() {
        return HiddenFields.getString("android.provider.Settings$Global", "WEBVIEW_PROVIDER");
    }

    public static String qsTiles() {
        return HiddenFields.getString("android.provider.Settings$Secure", "QS_TILES");
    }

    /**
     * OreoConstants reads this same field through the same lookup, so the two always agree.
     */
    public static String captivePortalHttpsUrl() {
        return HiddenFields.getString("android.provider.Settings$Global", "CAPTIVE_PORTAL_HTTPS_URL");
    }

    public static String captivePortalServer() {
        return HiddenFields.getString("android.provider.Settings$Global", "CAPTIVE_PORTAL_SERVER");
    }

}
