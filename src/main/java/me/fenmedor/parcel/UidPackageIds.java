/*
 * Carries a mode, a collection of package names and a collection of op ints through a Parcel. The
 * fields stay public and can be reassigned. writeToParcel and the Parcel constructor share one
 * layout, with the ops handled by the package-level readOps and writeOps.
 */
package me.fenmedor.parcel;

import android.os.Parcel;

import java.util.Collection;

public class UidPackageIds extends BaseParcel {

    public int mode;
    public Collection<String> packageNames;
    public Collection<Integer> ops;

    public UidPackageIds(int mode, Collection<String> packageNames, Collection<Integer> ops) {
        super(10);
        this.mode = mode;
        this.packageNames = packageNames;
        this.ops = ops;
    }

    static Collection<Integer> readOps(Parcel parcel) {
        int size = parcel.readInt();
        // Sizes of 0 or -1 yield a new empty ArraySet, so a null ops collection sent as -1 arrives
        // as an empty set, not null.
        if (size <= 0) {
            return new android.util.ArraySet<>();
        }

        // ArraySet drops duplicates, so ops [3, 3] written with a count of 2 read back as a single
        // element.
        Collection<Integer> list = new android.util.ArraySet<>(size);
        for (int i = 0; i < size; ++i) {
            list.add(parcel.readInt());
        }
        return list;
    }

    static void writeOps(Parcel parcel, Collection<Integer> ops) {
        if (ops == null) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(ops.size());
            for (Integer op : ops) {
                // Unboxing means any null element throws here.
                parcel.writeInt(op);
            }
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Order is base data, mode, package names, ops; the Parcel constructor reads in the same
        // order.
        super.writeToParcel(parcel, flags);
        parcel.writeInt(mode);
        CollectionParcels.writeStrings(parcel, packageNames);
        writeOps(parcel, ops);
    }

    UidPackageIds(Parcel parcel) {
        super(parcel);
        mode = parcel.readInt();
        packageNames = CollectionParcels.readStrings(parcel);
        ops = readOps(parcel);
    }

}
