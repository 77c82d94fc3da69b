/*
 * Carries a large state snapshot through a Parcel: package lists, component name lists, a tag map,
 * usage summaries, per-package op mode maps, timing values and a flag word. The full constructor
 * and the Parcel constructor both decode the flag word into eight allow booleans with hasFlag.
 * Only flags and complete are written, never the booleans themselves. The four-argument
 * constructor builds a response marked complete and fills the fields it does not take from
 * CollectionParcels readers given null. The static helpers inspect one package's SparseIntArray of
 * op modes, where some negative keys are read as nonzero markers or, for -3, as a count.
 */
package me.fenmedor.parcel;

import android.app.usage.UsageStats;
import android.os.Parcel;
import android.os.SystemClock;
import android.util.SparseIntArray;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class StateResponse extends BaseParcel {

    /**
     * False from the full constructor and true from the four-argument one. It is parceled as an
     * int, so the receiver sees the sender's value.
     */
    public final boolean complete;
    public final Collection<String> frozenNames;
    public final Collection<PackageInfoParcel> apps;
    public final Collection<PackageInfoParcel> whitelistApps;
    public final android.util.ArrayMap<String, Set<String>> tagMap;
    public final Collection<String> labels;
    public final Collection<String> tags;
    public final Collection<String> services;
    public final Collection<String> activities;
    public final Collection<String> receivers;
    public final Collection<String> providers;
    public final Collection<String> extras;
    public final Collection<String> extraNames;
    public final Collection<String> enabledNames;
    public final Collection<String> disabledNames;
    public final Collection<String> blockedNames;
    public final Collection<String> packageNames;

    public final long timestamp;
    public final long duration;
    public final String reason;

    /**
     * Derived from flags in each constructor rather than parceled, so after a round trip they
     * always agree with flags.
     */
    public final boolean allowAll;
    public final boolean allowSystem;
    public final boolean allowBackground;
    public final boolean allowUsage;
    public final boolean allowDaemon;
    public final boolean allowIdle;
    public final boolean allowExtra;
    public final boolean allowSuspend;
    public final long seconds;
    public final int flags;

    public final android.util.ArrayMap<String, SparseIntArray> opModes;
    public final android.util.ArrayMap<String, UsageSummary> usageStats;

    /**
     * Each mask is a single distinct bit, so hasFlag tests them independently. For example, flags
     * 12 sets daemon (8) and background (4) and nothing else.
     */
    private static final int FLAG_ALLOW_ALL = 1;
    private static final int FLAG_ALLOW_SYSTEM = 2;
    private static final int FLAG_ALLOW_BACKGROUND = 4;
    private static final int FLAG_ALLOW_USAGE = 64;
    private static final int FLAG_ALLOW_DAEMON = 8;
    private static final int FLAG_ALLOW_IDLE = 32;
    private static final int FLAG_ALLOW_EXTRA = 256;
    private static final int FLAG_ALLOW_SUSPEND = 16;

    /**
     * return true if any bit of "flag" is set in "flags"
     *
     * @param flags flags to check
     * @param flag  bits to look for
     * @return true if flags has flag
     */
    private boolean hasFlag(int flags, int flag) {
        return (flags & flag) != 0;
    }

    /**
     * Assigns the given collections directly, converts usageStats to summaries, keeps flags and
     * derives the allow booleans from it; complete stays false.
     */
    public StateResponse(Collection<String> frozenNames,
                         Collection<PackageInfoParcel> apps,
                         Collection<PackageInfoParcel> whitelistApps,
                         Collection<String> packageNames,
                         Collection<String> labels,
                         Collection<String> tags,
                         android.util.ArrayMap<String, Set<String>> tagMap,
                         Collection<String> services,
                         Collection<String> activities,
                         Collection<String> receivers,
                         Collection<String> providers,
                         Collection<String> extras,
                         Collection<String> extraNames,
                         String reason,
                         android.util.ArrayMap<String, UsageStats> usageStats,
                         android.util.ArrayMap<String, SparseIntArray> opModes,
                         Collection<String> disabledNames,
                         Collection<String> enabledNames,
                         Collection<String> blockedNames,
                         long timestamp,
                         long duration,
                         long seconds,
                         int flags) {
        super(1);
        this.frozenNames = frozenNames;
        this.apps = apps;
        this.whitelistApps = whitelistApps;
        this.packageNames = packageNames;
        this.labels = labels;
        this.tags = tags;
        this.tagMap = tagMap;
        this.services = services;
        this.activities = activities;
        this.receivers = receivers;
        this.providers = providers;
        this.extras = extras;
        this.extraNames = extraNames;
        this.reason = reason;
        // The only argument converted here; the field keeps UsageSummary values rather than the
        // UsageStats passed in.
        this.usageStats = UsageSummary.fromUsageStats(usageStats);
        this.opModes = opModes;
        this.disabledNames = disabledNames;
        this.enabledNames = enabledNames;
        this.blockedNames = blockedNames;
        this.timestamp = timestamp;
        this.duration = duration;
        this.seconds = seconds;
        this.flags = flags;

        this.allowAll = hasFlag(flags, FLAG_ALLOW_ALL);
        this.allowSystem = hasFlag(flags, FLAG_ALLOW_SYSTEM);
        this.allowBackground = hasFlag(flags, FLAG_ALLOW_BACKGROUND);
        this.allowDaemon = hasFlag(flags, FLAG_ALLOW_DAEMON);
        this.allowSuspend = hasFlag(flags, FLAG_ALLOW_SUSPEND);
        this.allowIdle = hasFlag(flags, FLAG_ALLOW_IDLE);
        this.allowUsage = hasFlag(flags, FLAG_ALLOW_USAGE);
        this.allowExtra = hasFlag(flags, FLAG_ALLOW_EXTRA);

        this.complete = false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format. The Parcel constructor reads the same fields in the same
        // sequence, so a new field must be added at the matching position in both.
        super.writeToParcel(dest, flags);
        CollectionParcels.writeStrings(dest, frozenNames);
        CollectionParcels.writePackageInfos(dest, apps);
        CollectionParcels.writePackageInfos(dest, whitelistApps);
        CollectionParcels.writeStrings(dest, packageNames);
        CollectionParcels.writeStrings(dest, labels);
        CollectionParcels.writeStrings(dest, tags);
        CollectionParcels.writeTagMap(dest, tagMap);
        CollectionParcels.writeStrings(dest, services);
        CollectionParcels.writeStrings(dest, activities);
        CollectionParcels.writeStrings(dest, receivers);
        CollectionParcels.writeStrings(dest, providers);
        CollectionParcels.writeStrings(dest, extras);
        CollectionParcels.writeStrings(dest, extraNames);
        // writeString accepts null and readString returns it as null, so a missing reason
        // round-trips.
        dest.writeString(reason);
        CollectionParcels.writeUsageStats(dest, usageStats);
        CollectionParcels.writeOpModes(dest, opModes);
        CollectionParcels.writeStrings(dest, disabledNames);
        CollectionParcels.writeStrings(dest, enabledNames);
        CollectionParcels.writeStrings(dest, blockedNames);
        dest.writeLong(this.timestamp);
        dest.writeLong(this.duration);
        dest.writeLong(this.seconds);
        // Only the raw flag word is written; the receiver rebuilds the allow booleans from it.
        dest.writeInt(this.flags);
        dest.writeInt(this.complete ? 1 : 0);
    }

    /**
     * Builds the set from the package names of apps, not from the packageNames field. Duplicates
     * collapse in the ArraySet, and an empty apps gives the immutable empty set.
     */
    public Set<String> getPackageNames() {
        if (apps.isEmpty()) {
            return Collections.emptySet();
        }
        Set<String> packageNameSet = new android.util.ArraySet<>();
        for (PackageInfoParcel packageInfoParcel : this.apps) {
            packageNameSet.add(packageInfoParcel.packageName);
        }
        return packageNameSet;
    }

    // non-negative keys are ops; the special keys -7 and -9 count as well
    public static boolean isPackageKey(int key) {
        return key >= 0 || isKeySeven(key) || isKeyNine(key);
    }

    public static boolean isKeySeven(int key) {
        return key == -7;
    }

    public static boolean isKeyNine(int key) {
        return key == -9;
    }

    /**
     * Reads the value stored under key -3, giving 0 when the map is null or has no such key.
     */
    public static int getPriorityCount(SparseIntArray opModes) {
        if (opModes == null) {
            return 0;
        }
        return opModes.get(-3, 0);
    }

    /**
     * If key -10 is present, returns true at once, whatever its value. Otherwise a zero or missing
     * count under -3 returns false. Only then is each key, not its value, tested with isValidMode.
     * For example, {-3: 2, 5: x} is true when AppOpsModes.isValid(5) holds.
     */
    public static boolean hasAnyMode(SparseIntArray opModes) {
        if (opModes.indexOfKey(-10) >= 0) {
            return true;
        }
        if (getPriorityCount(opModes) == 0) {
            return false;
        }
        for (int i = 0, size = opModes.size(); i < size; ++i) {
            int key = opModes.keyAt(i);
            if (isValidMode(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Converts milliseconds since boot to whole seconds, truncating, then casts to int; for
     * example, 90500 ms gives 90.
     */
    public static int getElapsedSeconds() {
        return (int) TimeUnit.MILLISECONDS.toSeconds(SystemClock.elapsedRealtime());
    }

    public static boolean isValidMode(int mode) {
        return AppOpsModes.isValid(mode);
    }

    /**
     * True when any key passes isPackageKey. A map holding only key -7 counts, while one holding
     * only -3 does not; null gives false.
     */
    public static boolean hasPositiveKey(SparseIntArray opModes) {
        if (opModes == null) {
            return false;
        }
        for (int i = 0, size = opModes.size(); i < size; ++i) {
            int key = opModes.keyAt(i);
            if (isPackageKey(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each hasFlag helper below treats a missing key the same as a stored zero and returns false
     * for a null map.
     */
    public static boolean hasFlagEight(SparseIntArray opModes) {
        return opModes != null && opModes.get(-8, 0) != 0;
    }

    public static boolean isNewMode(int mode) {
        return AppOpsModes.isNew(mode);
    }

    public static boolean hasFlagFive(SparseIntArray opModes) {
        return opModes != null && opModes.get(-5, 0) != 0;
    }

    public static boolean hasFlagFour(SparseIntArray opModes) {
        return opModes != null && opModes.get(-4, 0) != 0;
    }

    public static boolean hasFlagTwo(SparseIntArray opModes) {
        return opModes != null && opModes.get(-2, 0) != 0;
    }

    public static boolean hasFlagSix(SparseIntArray opModes) {
        return opModes != null && opModes.get(-6, 0) != 0;
    }

    /**
     * Applies AppOpsModes.isAllowed only to keys that pass isPackageKey and skips the other
     * negative keys. An empty map returns true, and so does {-3: 1}, because -3 is skipped.
     */
    public static boolean allKeysAllowed(SparseIntArray opModes) {
        for (int i = 0, size = opModes.size(); i < size; ++i) {
            int key = opModes.keyAt(i);
            if (isPackageKey(key) && !AppOpsModes.isAllowed(key)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reads in exactly the writeToParcel order, then rebuilds the allow booleans from the flags
     * just read, so they match what the sender derived.
     */
    StateResponse(Parcel parcel) {
        super(parcel);
        this.frozenNames = CollectionParcels.readStrings(parcel);
        this.apps = CollectionParcels.readPackageInfos(parcel);
        this.whitelistApps = CollectionParcels.readPackageInfos(parcel);
        this.packageNames = CollectionParcels.readStrings(parcel);
        this.labels = CollectionParcels.readStrings(parcel);
        this.tags = CollectionParcels.readStrings(parcel);
        this.tagMap = CollectionParcels.readTagMap(parcel);
        this.services = CollectionParcels.readStrings(parcel);
        this.activities = CollectionParcels.readStrings(parcel);
        this.receivers = CollectionParcels.readStrings(parcel);
        this.providers = CollectionParcels.readStrings(parcel);
        this.extras = CollectionParcels.readStrings(parcel);
        this.extraNames = CollectionParcels.readStrings(parcel);
        this.reason = parcel.readString();
        this.usageStats = CollectionParcels.readUsageStats(parcel);
        this.opModes = CollectionParcels.readOpModes(parcel);
        this.disabledNames = CollectionParcels.readStrings(parcel);
        this.enabledNames = CollectionParcels.readStrings(parcel);
        this.blockedNames = CollectionParcels.readStrings(parcel);
        this.timestamp = parcel.readLong();
        this.duration = parcel.readLong();
        this.seconds = parcel.readLong();
        this.flags = parcel.readInt();
        this.complete = parcel.readInt() != 0;

        this.allowAll = hasFlag(this.flags, FLAG_ALLOW_ALL);
        this.allowSystem = hasFlag(this.flags, FLAG_ALLOW_SYSTEM);
        this.allowBackground = hasFlag(this.flags, FLAG_ALLOW_BACKGROUND);
        this.allowDaemon = hasFlag(this.flags, FLAG_ALLOW_DAEMON);
        this.allowSuspend = hasFlag(this.flags, FLAG_ALLOW_SUSPEND);
        this.allowIdle = hasFlag(this.flags, FLAG_ALLOW_IDLE);
        this.allowUsage = hasFlag(this.flags, FLAG_ALLOW_USAGE);
        this.allowExtra = hasFlag(this.flags, FLAG_ALLOW_EXTRA);
    }

    /**
     * Complete response carrying only frozen names, package names, op modes and blocked names.
     * Timestamps, duration and seconds are 0, and flags holds only the background bit.
     */
    public StateResponse(Collection<String> frozenNames,
                         Collection<String> packageNames,
                         android.util.ArrayMap<String, SparseIntArray> opModes,
                         Collection<String> blockedNames) {
        super(1);
        this.frozenNames = frozenNames;
        // Each field this constructor does not take is filled by passing null to the matching
        // CollectionParcels reader. These defaults are therefore whatever those readers return for
        // a null parcel.
        this.apps = CollectionParcels.readPackageInfos(null);
        this.whitelistApps = CollectionParcels.readPackageInfos(null);
        this.packageNames = packageNames;
        this.labels = CollectionParcels.readStrings(null);
        this.tags = CollectionParcels.readStrings(null);
        this.tagMap = CollectionParcels.readTagMap(null);
        this.services = CollectionParcels.readStrings(null);
        this.activities = CollectionParcels.readStrings(null);
        this.receivers = CollectionParcels.readStrings(null);
        this.providers = CollectionParcels.readStrings(null);
        this.extras = CollectionParcels.readStrings(null);
        this.extraNames = CollectionParcels.readStrings(null);
        this.reason = null;
        this.usageStats = CollectionParcels.readUsageStats(null);
        this.opModes = opModes;
        this.disabledNames = CollectionParcels.readStrings(null);
        this.enabledNames = CollectionParcels.readStrings(null);
        // A null blockedNames is replaced by the reader's null default, and it also leaves the
        // background bit clear below.
        if (blockedNames != null) {
            this.blockedNames = blockedNames;
        } else {
            this.blockedNames = CollectionParcels.readStrings(null);
        }
        this.timestamp = 0;
        this.duration = 0;
        this.seconds = 0;
        // The background bit (4) is set exactly when blockedNames was passed. For example, a
        // non-null empty list still gives flags 4, and null gives 0.
        this.flags = blockedNames != null ? FLAG_ALLOW_BACKGROUND : 0;
        this.complete = true;

        this.allowAll = false;
        this.allowSystem = false;
        // Set when blockedNames was given, as is its bit in flags, so it survives parceling.
        this.allowBackground = blockedNames != null;
        this.allowDaemon = false;
        this.allowSuspend = false;
        this.allowIdle = false;
        this.allowUsage = false;
        this.allowExtra = false;
    }

}
