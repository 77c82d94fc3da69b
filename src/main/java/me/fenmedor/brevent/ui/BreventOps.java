/*
 * Adapts OpsController to the ops screen, where each row is one op of the target package, keyed by
 * op number, named by getOpName and grouped under getParentOp. Selection changes update the
 * subtitle count. Sorting goes through the ops fragment, and checkPermission finds an op by name
 * and asks whether the package holds that op's permission.
 */
package me.fenmedor.brevent.ui;

import java.util.Objects;
import java.util.Set;

/**
 * The ops of one package (or of the "ops-template"), one row per op.
 */
public class BreventOps extends OpsController {

    public boolean isOpsMode() {
        return true;
    }

    public String getOpsPackage() {
        return getTargetPackageName();
    }

    /**
     * The name a row of this op carries: rows are told apart by op and name.
     */
    public String getPackageName(int op) {
        return getOpName(op);
    }

    public int getGroupIndex(int op) {
        return getParentOp(op);
    }

    public Set<Integer> getGroupKeys(int index) {
        return getOpGroup(index);
    }

    /**
     * Whether the package holds the permission of the op with this name: null when the op has no
     * permission, or the package does not request it.
     */
    public Boolean checkPermission(String packageName, String opName) {
        // The bound is inclusive, so getMaxOp is taken as the last valid op. The first op whose
        // name matches wins, and a name that matches no op falls through to null.
        for (int op = 0, maxOp = getMaxOp(); op <= maxOp; ++op) {
            if (Objects.equals(opName, getOpName(op))) {
                String permission = getOpPermission(op);
                return permission == null ? null : getPermissionGranted(packageName, permission);
            }
        }
        return null;
    }

    /**
     * Nothing on these screens marks a row as hidden, so every row may be selected.
     */
    public boolean isShowHidden() {
        return true;
    }

    public void onSelectionChanged(int count) {
        setSubtitleCount(count);
    }

    public boolean hasAppOps(int op) {
        return isOpKnown(op);
    }

    public void sortOps() {
        OpsListFragment fragment = getOpsFragment();
        // With no fragment there is nothing to sort.
        if (fragment != null) {
            fragment.sortItems();
        }
    }

    public void showMessage(String message) {
        showDialog(message);
    }

    @Override
    public void fillOpLabelAndIcon(AppOpsItem item) {
        // A permission already set on the row is kept. Otherwise it is filled from the op before
        // the base method builds the label and icon.
        if (item.permission == null) {
            item.permission = getOpPermission(item.key);
        }
        super.fillOpLabelAndIcon(item);
    }

}
