/*
 * Reads Settings.Global's CAPTIVE_PORTAL_SERVER by reflection, the same lookup NougatConstants
 * makes, empty when absent.
 */
package me.fenmedor.hidden.constants;

/**
 * Hidden constants of releases before N_MR1.
 */
public final class LegacyConstants {

    private LegacyConstants() {

    }

    public static String captivePortalServer() {
        return HiddenFields.getString("android.provider.Settings$Global", "CAPTIVE_PORTAL_SERVER");
    }

}
