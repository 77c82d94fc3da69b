/*
 * Keeps two values from UsageStats, the last-used time and the total foreground time, in a form
 * that can be written to a Parcel. fromUsageStats converts an ArrayMap of stats keyed by package
 * into summaries. writeToParcel and the Parcel constructor move the two longs in the same order.
 */
package me.fenmedor.parcel;

import android.app.usage.UsageStats;
import android.os.Parcel;

public class UsageSummary {

    private final long lastTimeUsed;
    private final long totalTimeInForeground;

    private UsageSummary(UsageStats usageStats) {
        this.lastTimeUsed = usageStats.getLastTimeUsed();
        this.totalTimeInForeground = usageStats.getTotalTimeInForeground();
    }

    public static android.util.ArrayMap<String, UsageSummary> fromUsageStats(android.util.ArrayMap<String, UsageStats> usageStatsMap) {
        // A null input gives a new empty map rather than null.
        if (usageStatsMap == null) {
            return new android.util.ArrayMap<>();
        } else {
            android.util.ArrayMap<String, UsageSummary> usageSummaryMap = new android.util.ArrayMap<>();
            int size = usageStatsMap.size();
            for (int i = 0; i < size; ++i) {
                String packageName = usageStatsMap.keyAt(i);
                // Each stats value must be non-null, since the constructor calls its getters.
                usageSummaryMap.put(packageName, new UsageSummary(usageStatsMap.valueAt(i)));
            }
            return usageSummaryMap;
        }
    }

    public long getTotalTimeInForeground() {
        return totalTimeInForeground;
    }

    public void writeToParcel(Parcel out) {
        out.writeLong(lastTimeUsed);
        out.writeLong(totalTimeInForeground);
    }

    public long getLastTimeUsed() {
        return lastTimeUsed;
    }

    UsageSummary(Parcel parcel) {
        lastTimeUsed = parcel.readLong();
        totalTimeInForeground = parcel.readLong();
    }
}
