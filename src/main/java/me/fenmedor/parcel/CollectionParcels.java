/*
 * Writes and reads the collections that messages nest in their parcels: strings, package infos,
 * tag maps, usage summaries and per-package op modes. Each writer has a reader that must consume
 * exactly the same sequence of values. The parcel carries no field names, so one misread shifts
 * everything after it. Nested values reuse the same size-first layout, so tag maps call
 * writeStrings and readStrings for each value.
 */
package me.fenmedor.parcel;

import android.os.Parcel;
import android.util.ArrayMap;
import android.util.ArraySet;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Each collection is written as its size (-1 for null), then its items; a null parcel or a
 * size below 1 reads back as an empty collection.
 */
public final class CollectionParcels {

    private CollectionParcels() {

    }

    private static int readSize(Parcel parcel) {
        // A null parcel reads as size -1, which every reader's loop treats as zero items.
        return parcel == null ? -1 : parcel.readInt();
    }

    public static void writeStrings(Parcel parcel, Collection<String> strings) {
        if (strings == null) {
            parcel.writeInt(-1);
            return;
        }
        parcel.writeInt(strings.size());
        for (String string : strings) {
            parcel.writeString(string);
        }
    }

    public static Collection<String> readStrings(Parcel parcel) {
        int size = readSize(parcel);
        // Math.max keeps a -1 size from reaching the ArrayList constructor, which throws on a
        // negative capacity.
        Collection<String> strings = new ArrayList<>(Math.max(size, 0));
        // The -1 written for null reads back as an empty list, so null does not survive the round
        // trip.
        for (int i = 0; i < size; ++i) {
            strings.add(parcel.readString());
        }
        return strings;
    }

    public static void writePackageInfos(Parcel parcel, Collection<PackageInfoParcel> packageInfos) {
        if (packageInfos == null) {
            parcel.writeInt(-1);
            return;
        }
        parcel.writeInt(packageInfos.size());
        for (PackageInfoParcel packageInfo : packageInfos) {
            // Each item writes itself, so a null element throws here; only the collection itself
            // may be null.
            packageInfo.writeToParcel(parcel);
        }
    }

    public static Collection<PackageInfoParcel> readPackageInfos(Parcel parcel) {
        int size = readSize(parcel);
        Collection<PackageInfoParcel> packageInfos = new ArrayList<>(Math.max(size, 0));
        for (int i = 0; i < size; ++i) {
            packageInfos.add(new PackageInfoParcel(parcel));
        }
        return packageInfos;
    }

    public static void writeTagMap(Parcel parcel, ArrayMap<String, Set<String>> tagMap) {
        if (tagMap == null) {
            parcel.writeInt(-1);
            return;
        }
        parcel.writeInt(tagMap.size());
        for (Map.Entry<String, Set<String>> entry : tagMap.entrySet()) {
            parcel.writeString(entry.getKey());
            // A null value set writes -1 and reads back as an empty ArraySet.
            writeStrings(parcel, entry.getValue());
        }
    }

    public static ArrayMap<String, Set<String>> readTagMap(Parcel parcel) {
        int size = readSize(parcel);
        ArrayMap<String, Set<String>> tagMap = new ArrayMap<>(Math.max(size, 0));
        for (int i = 0; i < size; ++i) {
            String key = parcel.readString();
            // Copying into an ArraySet collapses any duplicate strings that were written.
            tagMap.put(key, new ArraySet<>(readStrings(parcel)));
        }
        return tagMap;
    }

    public static void writeUsageStats(Parcel parcel, ArrayMap<String, UsageSummary> usageStats) {
        if (usageStats == null) {
            parcel.writeInt(-1);
            return;
        }
        parcel.writeInt(usageStats.size());
        for (int i = 0; i < usageStats.size(); ++i) {
            parcel.writeString(usageStats.keyAt(i));
            // A null summary throws here; only the map itself may be null.
            usageStats.valueAt(i).writeToParcel(parcel);
        }
    }

    public static ArrayMap<String, UsageSummary> readUsageStats(Parcel parcel) {
        int size = readSize(parcel);
        ArrayMap<String, UsageSummary> usageStats = new ArrayMap<>(Math.max(size, 0));
        for (int i = 0; i < size; ++i) {
            String key = parcel.readString();
            usageStats.put(key, new UsageSummary(parcel));
        }
        return usageStats;
    }

    public static void writeOpModes(Parcel parcel, ArrayMap<String, SparseIntArray> opModes) {
        if (opModes == null) {
            parcel.writeInt(-1);
            return;
        }
        parcel.writeInt(opModes.size());
        for (int i = 0; i < opModes.size(); ++i) {
            parcel.writeString(opModes.keyAt(i));
            SparseIntArray modes = opModes.valueAt(i);
            // A null inner array is written as count -1 with no pairs after it.
            int count = modes == null ? -1 : modes.size();
            parcel.writeInt(count);
            for (int j = 0; j < count; ++j) {
                parcel.writeInt(modes.keyAt(j));
                parcel.writeInt(modes.valueAt(j));
            }
        }
    }

    public static ArrayMap<String, SparseIntArray> readOpModes(Parcel parcel) {
        int size = readSize(parcel);
        ArrayMap<String, SparseIntArray> opModes = new ArrayMap<>(Math.max(size, 0));
        for (int i = 0; i < size; ++i) {
            String key = parcel.readString();
            int count = parcel.readInt();
            // Example: a count of -1 gives an empty SparseIntArray, so a null inner array comes
            // back empty, not null.
            SparseIntArray modes = new SparseIntArray(Math.max(count, 0));
            for (int j = 0; j < count; ++j) {
                // The op is read into a local first, keeping the key-then-mode order of the writer
                // explicit.
                int op = parcel.readInt();
                modes.put(op, parcel.readInt());
            }
            opModes.put(key, modes);
        }
        return opModes;
    }

}
