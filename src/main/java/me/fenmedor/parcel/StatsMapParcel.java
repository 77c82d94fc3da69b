/*
 * Sends a map from package name to first and last times through a Parcel. After the base data it
 * writes a count, then, by index, each key with its two longs. The Parcel constructor rebuilds an
 * ArrayMap in the same order.
 */
package me.fenmedor.parcel;

import android.os.Parcel;

public class StatsMapParcel extends BaseParcel {

    public StatsMapParcel(android.util.ArrayMap<String, TimeStamps> stats) {
        super(23);
        timesByPackage = stats;
    }

    public final android.util.ArrayMap<String, TimeStamps> timesByPackage;

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // Null and empty both write -1, and the reader turns any size of 0 or less into a new
        // empty ArrayMap, so the field is never null after reading.
        if (timesByPackage == null || timesByPackage.isEmpty()) {
            parcel.writeInt(-1);
            return;
        }
        parcel.writeInt(timesByPackage.size());
        for (int i = 0; i < timesByPackage.size(); ++i) {
            String key = timesByPackage.keyAt(i);
            TimeStamps value = timesByPackage.valueAt(i);
            parcel.writeString(key);
            // Each value must be non-null, since both of its times are read directly.
            parcel.writeLong(value.firstTime);
            parcel.writeLong(value.lastTime);
        }
    }

    StatsMapParcel(Parcel parcel) {
        super(parcel);
        int size = parcel.readInt();
        if (size <= 0) {
            timesByPackage = new android.util.ArrayMap<>();
        } else {
            timesByPackage = new android.util.ArrayMap<>(size);
            for (int i = 0; i < size; ++i) {
                String key = parcel.readString();
                TimeStamps times = new TimeStamps();
                times.firstTime = parcel.readLong();
                times.lastTime = parcel.readLong();
                timesByPackage.put(key, times);
            }
        }
    }
}
