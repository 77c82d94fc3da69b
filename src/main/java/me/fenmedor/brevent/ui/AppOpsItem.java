/*
 * A row of the op screens, identified by the pair (key, packageName); all other fields are display
 * data or state. update copies the changing state from a freshly loaded item and flags the row for
 * redraw when anything changed. The nested comparators are chained by inheritance: each compares
 * its own field, then defers to its parent. ByOp compares key, then package name. ByName compares
 * the package name first and then falls back to ByOp, and the other comparators add their own
 * field in front of ByName or ByLabel.
 */
package me.fenmedor.brevent.ui;

import android.app.AppOpsManager;

import java.util.Comparator;
import java.util.Objects;

/**
 * One row of the op screens: an op of one package (key is the op, packageName its name), or a
 * package that has one op (key is the op, packageName the package). Two items are equal when key
 * and packageName are, so selection probes built from a holder match the listed rows.
 */
public class AppOpsItem {

    final int key;
    final String packageName;

    String label;
    String name;
    String permission;
    String groupLabel;
    int icon;
    /**
     * Starts at MODE_DEFAULT until update copies a loaded mode in.
     */
    int mode = AppOpsManager.MODE_DEFAULT;
    int type;
    long lastAccessTime;
    boolean lastAllowed;

    /**
     * Set by update when the mode or the last access changed, so the row is drawn again.
     */
    boolean dirty;

    public AppOpsItem(int key, String packageName) {
        this.key = key;
        this.packageName = packageName;
    }

    void update(AppOpsItem item) {
        // Compared before the fields are copied. For example, an old mode of 0 and a new mode of 1
        // gives dirty true; an identical reload gives false. Labels, names, icon and group are
        // never touched by update.
        dirty = mode != item.mode || lastAccessTime != item.lastAccessTime || lastAllowed != item.lastAllowed;
        mode = item.mode;
        lastAccessTime = item.lastAccessTime;
        lastAllowed = item.lastAllowed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AppOpsItem)) {
            return false;
        }
        AppOpsItem that = (AppOpsItem) o;
        // Only the identity pair counts, so a reloaded item with a new mode or time still matches
        // its listed row.
        return key == that.key && Objects.equals(packageName, that.packageName);
    }

    @Override
    public int hashCode() {
        // Built from the same two fields as equals, so equal items hash alike.
        return 31 * key + Objects.hashCode(packageName);
    }

    @Override
    public String toString() {
        return "{key: " + key + ", package: " + packageName + ", mode: " + mode + "}";
    }

    static int compareText(String a, String b) {
        if (a == null || b == null) {
            // A null sorts after any text: a null and "x" gives 1, "x" and null gives -1, and two
            // nulls give 0.
            return a == null ? (b == null ? 0 : 1) : -1;
        }
        // Case is ignored, so "Camera" and "camera" compare as equal here even though equals would
        // tell them apart.
        return a.compareToIgnoreCase(b);
    }

    public static class ByOp implements Comparator<AppOpsItem> {
        @Override
        public int compare(AppOpsItem a, AppOpsItem b) {
            int result = Integer.compare(a.key, b.key);
            return result != 0 ? result : compareText(a.packageName, b.packageName);
        }
    }

    public static class ByName extends ByOp {
        @Override
        public int compare(AppOpsItem a, AppOpsItem b) {
            // Ties on the package name fall back to the op key through ByOp.
            int result = compareText(a.packageName, b.packageName);
            return result != 0 ? result : super.compare(a, b);
        }
    }

    public static class ByLabel extends ByName {
        @Override
        public int compare(AppOpsItem a, AppOpsItem b) {
            // Order is label, then package name, then key.
            int result = compareText(a.label, b.label);
            return result != 0 ? result : super.compare(a, b);
        }
    }

    public static class ByGroup extends ByLabel {
        @Override
        public int compare(AppOpsItem a, AppOpsItem b) {
            // Order is group label, then label, then package name, then key.
            int result = compareText(a.groupLabel, b.groupLabel);
            return result != 0 ? result : super.compare(a, b);
        }
    }

    /**
     * Most recent access first.
     */
    public static class ByTime extends ByName {
        @Override
        public int compare(AppOpsItem a, AppOpsItem b) {
            // The arguments are swapped so that a larger time comes first: 2000 sorts before 1000.
            // Ties fall back to the package name, then the key.
            int result = Long.compare(b.lastAccessTime, a.lastAccessTime);
            return result != 0 ? result : super.compare(a, b);
        }
    }

    public static class ByMode extends ByName {
        @Override
        public int compare(AppOpsItem a, AppOpsItem b) {
            // Ascending mode, with ties broken by package name and then key.
            int result = Integer.compare(a.mode, b.mode);
            return result != 0 ? result : super.compare(a, b);
        }
    }

}
