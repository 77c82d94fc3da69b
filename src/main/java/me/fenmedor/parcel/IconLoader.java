/*
 * Loads an app icon through PackageManager, choosing the unbadged form from API 22 (LOLLIPOP_MR1)
 * on and the plain icon before. The package-name overload looks the app up with flags 0. When that
 * package is not installed, it falls back to the default activity icon.
 */
package me.fenmedor.parcel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;

public final class IconLoader {

    private IconLoader() {

    }

    public static Drawable loadIcon(Context context, ApplicationInfo applicationInfo, int level) {
        PackageManager packageManager = context.getPackageManager();
        // level is a parameter, so the caller picks the branch; the other overloads pass the
        // device's SDK level.
        if (level >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return applicationInfo.loadUnbadgedIcon(packageManager);
        }
        return applicationInfo.loadIcon(packageManager);
    }

    public static Drawable loadIcon(Context context, PackageInfo packageInfo) {
        return loadIcon(context, packageInfo.applicationInfo, SdkLevel.getLevel());
    }

    public static Drawable loadIcon(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        try {
            return loadIcon(context, packageManager.getApplicationInfo(packageName, 0), SdkLevel.getLevel());
        } catch (PackageManager.NameNotFoundException e) {
            return packageManager.getDefaultActivityIcon();
        }
    }

    /**
     * The ops template is no package: it shows the app's own icon.
     */
    public static boolean useDefaultIcon(String packageName) {
        // Example: null and "ops-template" both give true; any other name, including an empty one,
        // gives false.
        return packageName == null || "ops-template".equals(packageName);
    }

}
