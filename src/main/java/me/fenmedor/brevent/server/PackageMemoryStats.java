/*
 * Estimates a memory weight and size per package for the current user from the procstats service.
 * loadStats reads a stats snapshot, and collect builds the system totals into a SystemMemoryInfo.
 * collect then walks every process state of the current user and folds it into one TimeStamps per
 * package. If the stats cannot be loaded, collect returns an empty map.
 */
package me.fenmedor.brevent.server;

import android.content.Context;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.SystemClock;
import android.util.ArrayMap;
import android.util.SparseArray;

import com.android.internal.app.procstats.DumpUtils;
import com.android.internal.app.procstats.IProcessStats;
import com.android.internal.app.procstats.ProcessState;
import com.android.internal.app.procstats.ProcessStats;

import java.io.IOException;
import java.io.InputStream;

import me.fenmedor.common.os.Uids;
import me.fenmedor.common.os.UserSession;
import me.fenmedor.parcel.TimeStamps;

public class PackageMemoryStats {

    private static ProcessStats loadStats() {
        try {
            IBinder pstatsBinder = ServiceManager.getService("procstats");
            IProcessStats procStats = IProcessStats.Stub.asInterface(pstatsBinder);
            // 10800000 ms is three hours; half a commit period is taken off that window.
            long duration = 10800000L - ProcessStats.COMMIT_PERIOD / 2;
            ParcelFileDescriptor pfd = procStats.getStatsOverTime(duration);
            ProcessStats stats = new ProcessStats(false);
            // try-with-resources closes the stream, and with it the descriptor, once the stats
            // have been read.
            try (InputStream stream = new ParcelFileDescriptor.AutoCloseInputStream(pfd)) {
                stats.read(stream);
            }
            return stats;
        } catch (LinkageError | RemoteException | IOException | RuntimeException e) {
            ServerLog.logWarningException("cannot load procstats", e);
            return null;
        }
    }

    /**
     * Recomputes both collections for this process state and adds time-weighted PSS and max PSS to
     * the package's running sums. For example, an average PSS of 2000 over a time of 500 adds
     * 1,000,000. weight and memKb are rebuilt from the larger of each pair of sums, so after the
     * package's last process they cover all of its processes.
     */
    private static void accumulate(SystemMemoryInfo info, ProcessStats.ProcessDataCollection totals,
                                   ProcessStats.ProcessDataCollection cached, ProcessState state,
                                   TimeStamps stamps) {
        state.computeProcessData(totals, 0);
        state.computeProcessData(cached, 0);
        stamps.cachedWeightedPss += cached.avgPss * (double) cached.totalTime;
        stamps.weightedPss += totals.avgPss * (double) totals.totalTime;
        stamps.cachedMaxPss += cached.maxPss;
        stamps.maxPss += totals.maxPss;
        // scale and memPerWeight come from SystemMemoryInfo and turn weight sums into the same
        // units for every package.
        double weight = Math.max(stamps.cachedWeightedPss, stamps.weightedPss) * info.scale;
        double mem = Math.max(stamps.cachedMaxPss, stamps.maxPss) * info.memPerWeight * 1024.0;
        stamps.weight = (long) weight;
        stamps.memKb = (long) mem;
    }

    public static ArrayMap<String, TimeStamps> collect(Context context) {
        ArrayMap<String, TimeStamps> stats = new ArrayMap<>();
        ProcessStats procStats = loadStats();
        if (procStats == null) {
            return stats;
        }
        int[] memStates = ProcessStats.ALL_MEM_ADJ;
        long now = SystemClock.uptimeMillis();
        final ProcessStats.TotalMemoryUseCollection totalMem =
                new ProcessStats.TotalMemoryUseCollection(ProcessStats.ALL_SCREEN_ADJ, memStates);
        procStats.computeTotalMemoryUse(totalMem, now);
        long timePeriod = DumpUtils.dumpSingleTime(null, null, procStats.mMemFactorDurations,
                procStats.mMemFactor, procStats.mStartTime, now);
        // Must be built before the loop, because accumulate reads its scale and memPerWeight
        // factors.
        SystemMemoryInfo info = new SystemMemoryInfo(context, totalMem, timePeriod);
        // The collection named totals covers BACKGROUND_PROC_STATES and the one named cached
        // covers NON_CACHED_PROC_STATES; both are reused for every process.
        final ProcessStats.ProcessDataCollection totals =
                new ProcessStats.ProcessDataCollection(ProcessStats.ALL_SCREEN_ADJ, memStates,
                        ProcessStats.BACKGROUND_PROC_STATES);
        final ProcessStats.ProcessDataCollection cached =
                new ProcessStats.ProcessDataCollection(ProcessStats.ALL_SCREEN_ADJ, memStates,
                        ProcessStats.NON_CACHED_PROC_STATES);
        ArrayMap<String, SparseArray<ProcessState>> processStats = procStats.mProcesses.getMap();
        int userId = UserSession.currentUserId();
        for (SparseArray<ProcessState> packages : processStats.values()) {
            for (int i = 0, size = packages.size(); i < size; ++i) {
                ProcessState procState = packages.valueAt(i);
                // Processes are kept only when the user id derived from their uid is the current
                // user's.
                if (userId != Uids.getUserId(procState.getUid())) {
                    continue;
                }
                String packageName = procState.getPackage();
                // Several processes of one package share a single TimeStamps entry, so their
                // figures add up.
                TimeStamps timeStamps = stats.get(packageName);
                if (timeStamps == null) {
                    timeStamps = new TimeStamps();
                    stats.put(packageName, timeStamps);
                }
                accumulate(info, totals, cached, procState, timeStamps);
            }
        }
        return stats;
    }

}
