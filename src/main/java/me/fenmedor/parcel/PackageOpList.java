/*
 * Carries app-op timing records for one package through a Parcel. The String constructor builds a
 * request with a name and null entries, and the List constructor builds a reply with a null name.
 * writeToParcel writes the base data, the name, then a count and four fields per OpTime. The
 * Parcel constructor reads them in that order, so both sides must change together.
 */
package me.fenmedor.parcel;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PackageOpList extends BaseParcel {

    public final String packageName;
    public final List<OpTime> entries;

    public PackageOpList(String packageName) {
        super(19);
        this.packageName = packageName;
        this.entries = null;
    }

    private static List<OpTime> readEntries(Parcel parcel) {
        int size = parcel.readInt();
        // A negative count means the sender had a null or empty list; it becomes an immutable
        // empty list, so received entries are never null.
        if (size < 0) {
            return Collections.emptyList();
        }
        List<OpTime> list = new ArrayList<>(size);
        // Each entry is op and mode as ints, then time and reject time as longs, matching
        // writeEntries.
        for (int i = 0; i < size; ++i) {
            OpTime entry = new OpTime();
            entry.op = parcel.readInt();
            entry.mode = parcel.readInt();
            entry.time = parcel.readLong();
            entry.rejectTime = parcel.readLong();
            list.add(entry);
        }
        return list;
    }

    private static void writeEntries(Parcel parcel, List<OpTime> list) {
        // Null and empty lists both write -1.
        if (list == null || list.isEmpty()) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(list.size());
            for (OpTime entry : list) {
                parcel.writeInt(entry.op);
                parcel.writeInt(entry.mode);
                parcel.writeLong(entry.time);
                parcel.writeLong(entry.rejectTime);
            }
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        parcel.writeString(packageName);
        writeEntries(parcel, entries);
    }

    @Override
    public String toString() {
        return super.toString() + ", packageName: " + packageName + ", entries: " + entries;
    }

    public PackageOpList(List<OpTime> entries) {
        super(19);
        this.packageName = null;
        this.entries = entries;
    }

    PackageOpList(Parcel parcel) {
        super(parcel);
        this.packageName = parcel.readString();
        this.entries = readEntries(parcel);
    }

    /**
     * Shared empty reply: its entries are written as -1, and it reads back with an empty list and
     * a null name.
     */
    public static final PackageOpList EMPTY = new PackageOpList(Collections.emptyList());

    public static class OpTime implements AppOpEntry {
        public int op;
        /**
         * Starts at -4 until set; readEntries always overwrites it from the parcel.
         */
        public int mode = -4;
        public long time;
        public long rejectTime;

        @Override
        public int getMode() {
            return mode;
        }

        @Override
        public long getRejectTime() {
            return rejectTime;
        }

        @Override
        public int getOp() {
            return op;
        }

        @Override
        public long getTime() {
            return time;
        }

        @Override
        public String toString() {
            return "{op: " + op + ", mode: " + mode + ", time: " + time + ", rejectTime: " + rejectTime + "}";
        }
    }
}
