/*
 * Carries a package name, an enabled flag and a settable restricted flag through a Parcel. After
 * the base data and the name, both booleans go out as 1 or 0, and the Parcel constructor reads
 * them back in that order.
 */
package me.fenmedor.parcel;

import android.os.Parcel;

public class PackageSettings extends BaseParcel {

    public final String packageName;
    public final boolean enabled;
    /**
     * The public constructor does not set this flag, so it stays false until assigned.
     */
    public boolean restricted;

    public PackageSettings(String packageName, boolean enabled) {
        super(21);
        this.packageName = packageName;
        this.enabled = enabled;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(packageName);
        parcel.writeInt(enabled ? 1 : 0);
        parcel.writeInt(restricted ? 1 : 0);
    }

    PackageSettings(Parcel parcel) {
        super(parcel);
        packageName = parcel.readString();
        enabled = parcel.readInt() != 0;
        restricted = parcel.readInt() != 0;
    }

}
