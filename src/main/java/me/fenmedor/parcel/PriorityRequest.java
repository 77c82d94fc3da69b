/*
 * Carries a collection of package names and three boolean options through an Android Parcel. Each
 * constructor sets only its own options and leaves the rest false. writeToParcel and the Parcel
 * constructor must handle the same fields in the same order, because Parcel data carries no field
 * tags.
 */
package me.fenmedor.parcel;

import android.os.Parcel;

import java.util.Collection;

public class PriorityRequest extends BaseParcel {

    public final boolean priority;
    public final Collection<String> packageNames;
    public final boolean aggressive;
    public final boolean background;

    /**
     * Sets only priority; aggressive and background stay false.
     */
    public PriorityRequest(boolean priority, Collection<String> packageNames) {
        super(4);
        this.priority = priority;
        this.aggressive = false;
        this.background = false;
        this.packageNames = packageNames;
    }

    /**
     * Sets aggressive and background, and leaves priority false.
     */
    public PriorityRequest(Collection<String> packageNames, boolean aggressive, boolean background) {
        super(4);
        this.priority = false;
        this.aggressive = aggressive;
        this.background = background;
        this.packageNames = packageNames;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.priority ? 1 : 0);
        dest.writeInt(this.aggressive ? 1 : 0);
        dest.writeInt(this.background ? 1 : 0);
        // The package names go last, after the three flag ints, which is where the Parcel
        // constructor reads them.
        CollectionParcels.writeStrings(dest, this.packageNames);
    }

    PriorityRequest(Parcel parcel) {
        super(parcel);
        this.priority = parcel.readInt() != 0;
        this.aggressive = parcel.readInt() != 0;
        this.background = parcel.readInt() != 0;
        this.packageNames = CollectionParcels.readStrings(parcel);
    }

    @Override
    public String toString() {
        return super.toString()
            + ", priority: " + priority
            + ", aggressive: " + aggressive
            + ", packageNames: " + packageNames;
    }

}
