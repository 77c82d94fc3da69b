/*
 * Reads AppOpsManager.MODE_FOREGROUND by reflection, or -1 when the running release has no such
 * field.
 */
package me.fenmedor.hidden.constants;

/**
 * Hidden constants of P (API 28).
 */
public final class PieConstants {

    private PieConstants() {

    }

    public static int appOpsModeForeground() {
        return HiddenFields.getInt("android.app.AppOpsManager", "MODE_FOREGROUND");
    }

}
