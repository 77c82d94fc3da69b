/*
 * Accepts only packages with an application uid, not excluded by the base filter, and having a
 * launcher activity; uids below FIRST_APPLICATION_UID are rejected.
 */
package me.fenmedor.brevent.ui;

import android.content.pm.PackageManager;
import android.os.Process;

import me.fenmedor.parcel.PackageInfoParcel;

public class UserAppFilter extends BasePackageFilter {

    @Override
    public boolean accept(PackageManager packageManager, PackageInfoParcel packageInfo) {
        return packageInfo.uid >= Process.FIRST_APPLICATION_UID &&
                !isExcluded(packageInfo) && hasLauncherActivity(packageManager, packageInfo);
    }

}
