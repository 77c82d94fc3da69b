/*
 * Package filter that records added package names in a set and reports membership from it; reset
 * empties the set.
 */
package me.fenmedor.brevent.ui;

import android.content.pm.PackageManager;
import android.os.Process;
import android.util.ArraySet;

import java.util.Collections;
import java.util.Set;

import me.fenmedor.parcel.PackageInfoParcel;

public class SetPackageFilter extends BasePackageFilter {

    /**
     * A synchronized wrapper, so add, clear and contains each lock the set.
     */
    private final Set<String> packageSet = Collections.synchronizedSet(new ArraySet<>());

    @Override
    protected void reset() {
        packageSet.clear();
    }

    @Override
    public boolean accept(PackageManager pm, PackageInfoParcel pi) {
        // Packages with a uid below FIRST_APPLICATION_UID are accepted outright; all others are
        // decided by matchesFilter.
        return pi.uid < Process.FIRST_APPLICATION_UID || matchesFilter(pi);
    }

    @Override
    protected void addPackage(String packageName) {
        packageSet.add(packageName);
    }

    @Override
    public boolean containsPackage(String packageName) {
        return packageSet.contains(packageName);
    }

    @Override
    public boolean isExclusive() {
        return false;
    }

}
