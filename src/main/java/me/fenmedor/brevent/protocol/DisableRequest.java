/*
 * A request of the app for the server, asking to disable or re-enable packages: a BaseParcel whose
 * fields are written after the base part and read back in the same order.
 */
package me.fenmedor.brevent.protocol;

import android.os.Parcel;

import java.util.Collection;

import me.fenmedor.parcel.BaseParcel;
import me.fenmedor.parcel.CollectionParcels;

public class DisableRequest extends BaseParcel {

    public final boolean enable;
    public final Collection<String> packageNames;

    public DisableRequest(boolean enable, Collection<String> packageNames) {
        // The base is built with 3, while RestoreRequest passes 2.
        super(3);
        this.enable = enable;
        this.packageNames = packageNames;
    }

    public DisableRequest(Parcel parcel) {
        super(parcel);
        // Written as 1 or 0, so any non-zero int reads back as true.
        this.enable = parcel.readInt() != 0;
        // The list comes after the flag, matching the order of writeToParcel.
        this.packageNames = CollectionParcels.readStrings(parcel);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeInt(enable ? 1 : 0);
        CollectionParcels.writeStrings(parcel, packageNames);
    }

}
