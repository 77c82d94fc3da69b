package me.fenmedor.brevent.ui;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import me.fenmedor.parcel.PackageInfoParcel;

/**
 * Picker for "launch-gms" shortcuts (type 1): lists the apps that declare a Google Play services
 * version in their meta-data.
 */
public class BreventShortcutGms extends ShortcutPickerActivity {

    static final int MIN_LEVEL = 1;

    @Override
    protected boolean isAllowedPackage(String packageName) {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            return PackageInfoParcel.getGmsVersion(info.metaData) != -1;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected int getMinVersionCode() {
        return MIN_LEVEL;
    }

    @Override
    protected int getShortcutType() {
        return 1;
    }

}
