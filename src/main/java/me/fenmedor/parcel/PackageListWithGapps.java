/*
 * Carries a collection of package names and one boolean flag through a Parcel. The base data goes
 * first, then the names through CollectionParcels, then the flag as 1 or 0. The Parcel constructor
 * reads them in that order and treats any nonzero int as true.
 */
package me.fenmedor.parcel;

import android.os.Parcel;

import java.util.Collection;

public class PackageListWithGapps extends BaseParcel {

    public final Collection<String> packageNames;
    public final boolean gapps;

    public PackageListWithGapps(Collection<String> packageNames, boolean gapps) {
        super(22);
        this.packageNames = packageNames;
        this.gapps = gapps;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        CollectionParcels.writeStrings(parcel, packageNames);
        parcel.writeInt(gapps ? 1 : 0);
    }

    @Override
    public String toString() {
        return super.toString() + ", packageNames: " + packageNames + ", gapps: " + gapps;
    }

    PackageListWithGapps(Parcel parcel) {
        super(parcel);
        this.packageNames = CollectionParcels.readStrings(parcel);
        this.gapps = parcel.readInt() != 0;
    }
}
