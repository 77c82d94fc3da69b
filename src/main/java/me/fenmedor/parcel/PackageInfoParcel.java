/*
 * Holds a snapshot of one installed package and moves it through a Parcel without extending
 * BaseParcel. Both constructors set the same five main fields, then copy flags, uid, target SDK
 * and the GMS metadata version out of the ApplicationInfo, so these copies always follow the
 * ApplicationInfo held. writeToParcel writes the name, the two install times, the enabled flag as
 * 1 or 0, and the ApplicationInfo through ApplicationInfoParcel. The Parcel constructor reads them
 * back in that order.
 */
package me.fenmedor.parcel;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;

public class PackageInfoParcel {

    public final String packageName;
    public final long firstInstallTime;
    public final long lastUpdateTime;
    public final boolean enabled;
    public final ApplicationInfo applicationInfo;

    public final int flags;
    public final int uid;
    public final int targetSdkVersion;
    public final int gmsVersion;

    public PackageInfoParcel(PackageInfo packageInfo, boolean enabled) {
        this.packageName = packageInfo.packageName;
        this.firstInstallTime = packageInfo.firstInstallTime;
        this.lastUpdateTime = packageInfo.lastUpdateTime;
        this.enabled = enabled;
        this.applicationInfo = packageInfo.applicationInfo;

        // The PackageInfo must carry an applicationInfo, or these reads throw.
        this.flags = applicationInfo.flags;
        this.uid = applicationInfo.uid;
        this.targetSdkVersion = applicationInfo.targetSdkVersion;
        this.gmsVersion = getGmsVersion(applicationInfo.metaData);
    }

    /**
     * Returns the int stored under the GMS version metadata key, or -1 when the bundle is null or
     * the key is absent; for example, a package with no metadata gets -1.
     */
    public static int getGmsVersion(Bundle metaData) {
        if (metaData == null) {
            return -1;
        }
        return metaData.getInt("com.google.android.gms.version", -1);
    }

    /**
     * Only five values are written; flags, uid, target SDK and GMS version are rebuilt from the
     * ApplicationInfo on the reading side.
     */
    public void writeToParcel(Parcel out) {
        out.writeString(packageName);
        out.writeLong(firstInstallTime);
        out.writeLong(lastUpdateTime);
        out.writeInt(enabled ? 1 : 0);
        new ApplicationInfoParcel(applicationInfo).writeToParcel(out);
    }

    public Drawable loadIcon(Context context) {
        // Passes the current level from SdkLevel along with the held ApplicationInfo.
        return IconLoader.loadIcon(context, applicationInfo, SdkLevel.getLevel());
    }
    public CharSequence loadLabel(PackageManager packageManager) {
        return applicationInfo.loadLabel(packageManager);
    }

    public PackageInfoParcel(Parcel parcel) {
        this.packageName = parcel.readString();
        this.firstInstallTime = parcel.readLong();
        this.lastUpdateTime = parcel.readLong();
        this.enabled = parcel.readInt() != 0;
        // The derived fields below come from this received ApplicationInfo, so they match what the
        // sender held.
        this.applicationInfo = new ApplicationInfoParcel(parcel);

        this.flags = applicationInfo.flags;
        this.uid = applicationInfo.uid;
        this.targetSdkVersion = applicationInfo.targetSdkVersion;
        this.gmsVersion = getGmsVersion(applicationInfo.metaData);
    }
}
