/*
 * Derives factors that turn procstats weights into memory sizes. readWeights reads total RAM and
 * splits the 14 process-state weights into a free-and-cached pool (indices 9 and up) and a kernel
 * pool (indices below 9), with index 6 left out. The constructor then sets memPerWeight to
 * totalSize / totalWeight and derives scale from it. PackageMemoryStats multiplies package sums by
 * these factors.
 */
package me.fenmedor.brevent.server;

import android.content.Context;

import com.android.internal.app.procstats.ProcessStats;
import com.android.internal.util.MemInfoReader;

public class SystemMemoryInfo {

    public double totalSize;
    public double[] processWeights = new double[14];
    public double freeCachedWeight;
    public double memPerWeight;
    public double kernelWeight;
    public double totalWeight;
    public double scale;
    public long duration;

    public SystemMemoryInfo(Context context, ProcessStats.TotalMemoryUseCollection total, long duration) {
        this.duration = duration;
        readWeights(context, total, duration);
        double kernelMem = 1024 * kernelWeight;
        // totalWeight is a double, so a zero duration gives infinity or NaN here rather than
        // throwing.
        totalWeight = (kernelMem / duration) + (1024 * freeCachedWeight / duration);
        memPerWeight = totalSize / totalWeight;
        scale = 1024 * memPerWeight / duration;
    }

    private void readWeights(Context context, ProcessStats.TotalMemoryUseCollection total, long duration) {
        MemInfoReader memInfoReader = new MemInfoReader();
        memInfoReader.readMemInfo();
        totalSize = memInfoReader.getTotalSize();
        freeCachedWeight = total.sysMemFreeWeight + total.sysMemCachedWeight;
        kernelWeight = total.sysMemKernelWeight + total.sysMemNativeWeight;
        // ZRam weight is added to the kernel pool only when no swapped-out PSS is reported.
        if (!total.hasSwappedOutPss) {
            kernelWeight += total.sysMemZRamWeight;
        }
        for (int i = 0; i < 14; i++) {
            // Index 6 is stored as 0 and added to neither pool.
            if (i == 6) {
                processWeights[i] = 0;
            } else {
                processWeights[i] = total.processStateWeight[i];
                if (i >= 9) {
                    freeCachedWeight += total.processStateWeight[i];
                } else {
                    kernelWeight += total.processStateWeight[i];
                }
            }
        }
    }

}
