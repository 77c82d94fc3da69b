/*
 * Reads the screen size class from the system resources rather than from any app context.
 */
package me.fenmedor.brevent.ui;

import android.content.res.Configuration;
import android.content.res.Resources;

public final class ScreenUtils {

    private ScreenUtils() {

    }

    /**
     * Large or extra large screen layout, as the system configuration reports it.
     */
    public static boolean isLargeScreen() {
        Configuration configuration = Resources.getSystem().getConfiguration();
        int size = configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        // Size values are ordered, so >= LARGE covers both large and xlarge.
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

}
