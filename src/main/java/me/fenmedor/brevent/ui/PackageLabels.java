/*
 * Gives a display name for a package from either an installed PackageInfo or a PackageInfoParcel,
 * both going through one private method. The label is loaded from the ApplicationInfo. The package
 * name is used instead when there is no ApplicationInfo or the label is empty.
 */
package me.fenmedor.brevent.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import me.fenmedor.parcel.PackageInfoParcel;

public final class PackageLabels {

    private PackageLabels() {

    }

    public static String getLabel(PackageManager pm, PackageInfo packageInfo) {
        return getLabel(pm, packageInfo.applicationInfo, packageInfo.packageName);
    }

    public static String getParcelLabel(PackageManager pm, PackageInfoParcel packageInfo) {
        return getLabel(pm, packageInfo.applicationInfo, packageInfo.packageName);
    }

    /**
     * The application's label, trimmed; the package name when it has none.
     */
    private static String getLabel(PackageManager pm, ApplicationInfo applicationInfo, String packageName) {
        CharSequence label = applicationInfo == null ? null : applicationInfo.loadLabel(pm);
        if (TextUtils.isEmpty(label)) {
            return packageName;
        }
        String text = label.toString().trim();
        // A label of only spaces passes the isEmpty check but trims to nothing, so it is checked
        // again: "  " gives the package name.
        return text.isEmpty() ? packageName : text;
    }

}
