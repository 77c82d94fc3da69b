/*
 * Wraps a collection of package names for a Parcel. The base data is written first and the names
 * follow through CollectionParcels; the Parcel constructor reads them back in that same order.
 */
package me.fenmedor.parcel;

import android.os.Parcel;

import java.util.Collection;

public class PackageCollection extends BaseParcel {

    public final Collection<String> packageNames;

    public PackageCollection(Collection<String> packageNames) {
        super(16);
        this.packageNames = packageNames;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        CollectionParcels.writeStrings(parcel, packageNames);
    }

    PackageCollection(Parcel parcel) {
        super(parcel);
        this.packageNames = CollectionParcels.readStrings(parcel);
    }
}
