/*
 * Wraps an ApplicationInfo so that it is written and read as a bare body.
 */
package me.fenmedor.parcel;

import android.content.pm.ApplicationInfo;
import android.os.Parcel;

/**
 * An ApplicationInfo that writes and reads itself without a type code, inside a PackageInfoParcel.
 */
public class ApplicationInfoParcel extends ApplicationInfo {

    public ApplicationInfoParcel(ApplicationInfo applicationInfo) {
        super(applicationInfo);
    }

    public ApplicationInfoParcel(Parcel parcel) {
        // Reads through CREATOR, then copies the result into this object.
        super(ApplicationInfo.CREATOR.createFromParcel(parcel));
    }

    /**
     * Always uses flags 0; the Parcel constructor must read the same layout back.
     */
    public void writeToParcel(Parcel out) {
        super.writeToParcel(out, 0);
    }

}
