/*
 * Picks variant 1 on API 24 (N) and above and 0 below, from the running device's SDK_INT.
 */
package me.fenmedor.parcel;

import android.os.Build;

/**
 * The hidden api variant: the new one from N on, the old one before.
 */
public final class SdkLevel {

    private SdkLevel() {

    }

    public static int getOldVariant() {
        return 0;
    }

    public static int getNewVariant() {
        return 1;
    }

    public static int getVariant() {
        return getLevel() >= Build.VERSION_CODES.N ? getNewVariant() : getOldVariant();
    }

    public static int getLevel() {
        return Build.VERSION.SDK_INT;
    }

}
