/*
 * Carries one package name through a Parcel. The name is written after the base data and read back
 * in that order by the package-private constructor; a null name comes back as null.
 */
package me.fenmedor.parcel;

import android.os.Parcel;

public class SinglePackage extends BaseParcel {

    public final String packageName;

    public SinglePackage(String packageName) {
        super(14);
        this.packageName = packageName;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(packageName);
    }

    SinglePackage(Parcel parcel) {
        super(parcel);
        packageName = parcel.readString();
    }
}
