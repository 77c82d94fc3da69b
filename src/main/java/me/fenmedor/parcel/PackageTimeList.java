/*
 * Carries per-package timing records for one op through a Parcel. One constructor makes a request
 * that holds only an op, and the other makes a reply that holds entries. Both write the base data,
 * then the op, then a count and four fields per package. readEntries and writeEntries share the
 * per-entry order of name, mode, time and reject time.
 */
package me.fenmedor.parcel;

import android.os.Parcel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PackageTimeList extends BaseParcel {

    public final int op;
    public final List<PackageTime> entries;

    /**
     * Request form: the op is kept and entries stays null, which is written as -1.
     */
    public PackageTimeList(int op) {
        super(20);
        this.op = op;
        this.entries = null;
    }

    private static List<PackageTime> readEntries(Parcel parcel) {
        int size = parcel.readInt();
        // Negative counts, which writeEntries uses for null or empty lists, become an immutable
        // empty list, so a request's null entries arrive as empty.
        if (size < 0) {
            return Collections.emptyList();
        }
        List<PackageTime> list = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            PackageTime entry = new PackageTime();
            entry.packageName = parcel.readString();
            entry.mode = parcel.readInt();
            entry.time = parcel.readLong();
            entry.rejectTime = parcel.readLong();
            list.add(entry);
        }
        return list;
    }

    private static void writeEntries(Parcel parcel, List<PackageTime> list) {
        // Null and empty lists both write -1.
        if (list == null || list.isEmpty()) {
            parcel.writeInt(-1);
        } else {
            parcel.writeInt(list.size());
            for (PackageTime entry : list) {
                parcel.writeString(entry.packageName);
                parcel.writeInt(entry.mode);
                parcel.writeLong(entry.time);
                parcel.writeLong(entry.rejectTime);
            }
        }
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // The op comes before the entries; the Parcel constructor reads them in the same order.
        parcel.writeInt(this.op);
        writeEntries(parcel, entries);
    }

    /**
     * List form: op is always 0.
     */
    public PackageTimeList(List<PackageTime> entries) {
        super(20);
        this.op = 0;
        this.entries = entries;
    }

    PackageTimeList(Parcel parcel) {
        super(parcel);
        this.op = parcel.readInt();
        this.entries = readEntries(parcel);
    }
    /**
     * Plain holder whose fields are set directly, either by readEntries or by the code that builds
     * a reply list.
     */
    public static class PackageTime {
        public String packageName;
        public int mode;
        public long time;
        public long rejectTime;

        @Override
        public String toString() {
            return "{package: " + packageName + ", mode: " + mode + ", time: " + time + ", rejectTime: " + rejectTime + "}";
        }
    }
}
