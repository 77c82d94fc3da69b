package me.fenmedor.parcel;

import android.os.Parcel;

public class StatsMapParcel extends BaseParcel {

    public StatsMapParcel(coN.AUx.AUX<String, TimeStamps> stats) {
        super(23);
        timesByPackage = stats;
    }

    public final coN.AUx.AUX<String, TimeStamps> timesByPackage;

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        super.writeToParcel(parcel, flags);
        // Null and empty maps both write -1 and return early; the reader rebuilds an empty map.
        if (timesByPackage == null || timesByPackage.isEmpty()) {
            parcel.writeInt(-1);
            return;
        }
        parcel.writeInt(timesByPackage.size());
        for (int i = 0; i < timesByPackage.size(); ++i) {
            String key = timesByPackage.HΗ(i);
            // A null value throws NullPointerException when its fields are read.
            TimeStamps value = timesByPackage.Pµ(i);
            // For example, two entries write 2, then key, firstTime and lastTime for each entry in
            // turn.
            parcel.writeString(key);
            parcel.writeLong(value.firstTime);
            parcel.writeLong(value.lastTime);
        }
    }

    StatsMapParcel(Parcel parcel) {
        super(parcel);
        int size = parcel.readInt();
        if (size <= 0) {
            timesByPackage = new coN.AUx.AUX<>();
        } else {
            timesByPackage = new coN.AUx.AUX<>(size);
            for (int i = 0; i < size; ++i) {
                String key = parcel.readString();
                long value1 = parcel.readLong();
                long value2 = parcel.readLong();
                TimeStamps times = new TimeStamps();
                times.firstTime = value1;
                times.lastTime = value2;
                timesByPackage.put(key, times);
            }
        }
    }
}
