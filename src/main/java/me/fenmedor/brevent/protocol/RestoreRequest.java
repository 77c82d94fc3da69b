/*
 * A request of the app for the server, asking to restore packages: a BaseParcel carrying package
 * names and a force flag, written after the base part and read back in the same order.
 */
package me.fenmedor.brevent.protocol;

import android.os.Parcel;

import java.util.Collection;

import me.fenmedor.parcel.BaseParcel;
import me.fenmedor.parcel.CollectionParcels;

public class RestoreRequest extends BaseParcel {

    public final Collection<String> packageNames;
    public final boolean force;

    public RestoreRequest(Collection<String> packageNames, boolean force) {
        // The base is built with 2, while DisableRequest passes 3.
        super(2);
        this.packageNames = packageNames;
        this.force = force;
    }

    public RestoreRequest(Parcel parcel) {
        super(parcel);
        // Names are read before the flag here, the reverse of DisableRequest, and must match
        // writeToParcel below.
        this.packageNames = CollectionParcels.readStrings(parcel);
        this.force = parcel.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        CollectionParcels.writeStrings(parcel, packageNames);
        parcel.writeInt(force ? 1 : 0);
    }

}
