/*
 * Turns the ops screen around: the target is one op, read from the intent's EXTRA_INDEX, and each
 * row is a package that has that op. The op number, as a string, is passed off as the target
 * package name. Mode 19 requests a PackageTimeList for the op, and handleResponse turns its
 * entries into rows posted as message 3. Reset and template requests and menu entries are dropped,
 * row labels come from the package title, and icons load on a background task.
 */
package me.fenmedor.brevent.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.Menu;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import me.fenmedor.brevent.R;
import me.fenmedor.parcel.BaseParcel;
import me.fenmedor.parcel.PackageTimeList;

/**
 * The packages that have one op (the intent's Intent.EXTRA_INDEX), one row per package.
 */
public class BreventOps2 extends BreventOps {

    private int getOp() {
        Intent intent = getIntent();
        // -1 means no op, and both a missing intent and a missing extra give it;
        // getTargetPackageName then returns null.
        return intent == null ? -1 : intent.getIntExtra(Intent.EXTRA_INDEX, -1);
    }

    @Override
    public boolean isOpsMode() {
        return false;
    }

    /**
     * The op stands in for the package: an empty value closes the screen.
     */
    @Override
    protected String getTargetPackageName() {
        int op = getOp();
        // For example, op 24 gives "24".
        return op < 0 ? null : Integer.toString(op);
    }

    @Override
    protected String getTitleFor(String packageName) {
        // The row's packageName is the op's name here. With no op name, the title falls back to
        // the name that was passed in.
        AppOpsItem item = new AppOpsItem(getOp(), getOpName(getOp()));
        if (item.packageName == null) {
            return packageName;
        }
        item.name = item.packageName;
        // super calls BreventOps' op labelling, not this class's package-style override, so the
        // title is the op's label.
        super.fillOpLabelAndIcon(item);
        return item.label != null ? item.label : item.name;
    }

    /**
     * The package list of the op is asked for where the other screen asks for a package's ops.
     * A reset or a template works on a package, and has no request here.
     */
    @Override
    protected BaseParcel createRequest(int mode) {
        if (mode == 19) {
            return new PackageTimeList(getOp());
        } else if (mode == 16 || mode == 18 || mode == -2) {
            return null;
        }
        return super.createRequest(mode);
    }

    @Override
    protected Collection<String> getPackageNames() {
        Collection<String> packageNames = new ArrayList<>();
        // Every selected row is a package, so its packageName is what an action applies to. With
        // no adapter the selection, and so the result, is empty.
        for (AppOpsItem item : getOpsFragment().getSelectedItems()) {
            packageNames.add(item.packageName);
        }
        return packageNames;
    }

    @Override
    public Message handleResponse(Handler handler, BaseParcel response) {
        if (response instanceof PackageTimeList) {
            // Message 3 carries the rows as the SparseArray built below.
            return handler.obtainMessage(3, toPackageItems(((PackageTimeList) response).entries));
        }
        return super.handleResponse(handler, response);
    }

    private SparseArray<AppOpsItem> toPackageItems(List<PackageTimeList.PackageTime> entries) {
        SparseArray<AppOpsItem> items = new SparseArray<>();
        int op = getOp();
        for (PackageTimeList.PackageTime entry : entries) {
            AppOpsItem item = new AppOpsItem(op, entry.packageName);
            item.mode = entry.mode;
            // A row shows the latest access, whether allowed or rejected. For example, time 500
            // and rejectTime 800 give lastAllowed false and lastAccessTime 800; a tie counts as
            // allowed.
            item.lastAllowed = entry.time >= entry.rejectTime;
            item.lastAccessTime = Math.max(entry.time, entry.rejectTime);
            // Keys run 0, 1, 2 and so on in the response's order, so the array serves as a list.
            items.put(items.size(), item);
        }
        return items;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The base menu is built first, and only then are the package-only actions removed from
        // it.
        menu.removeItem(R.id.action_reset);
        menu.removeItem(R.id.action_apply_template);
        return true;
    }

    /**
     * A row is a package: its label is the app's, its icon is loaded in the background.
     */
    @Override
    public void fillOpLabelAndIcon(AppOpsItem item) {
        if (item.label == null) {
            // The call goes to super because this class's getTitleFor names the op, not the
            // package. A label already set is kept.
            item.label = super.getTitleFor(item.packageName);
        }
    }

    @Override
    public void bindOpIcon(OpsViewHolder holder, AppOpsItem item) {
        // A recycled holder may still be running a task for its previous row. With cancel(false)
        // that task is not interrupted, but its result goes to onCancelled instead of
        // onPostExecute.
        if (holder.iconTask != null) {
            holder.iconTask.cancel(false);
        }
        holder.iconTask = new IconLoadTask();
        // The thread pool lets the icons of several rows load at once rather than one after
        // another on the serial executor.
        holder.iconTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getApplication(), holder);
    }

}
