/*
 * Shows an ops screen's rows in a RecyclerView and passes selection commands on to its OpsAdapter.
 * setItems holds items in pending until the view exists; after that, the first call builds the
 * adapter and later calls update it. Destroying the view drops both the view and the adapter, so
 * the next view gets a fresh adapter. Each selection method does nothing when there is no adapter,
 * and updateSelection reports the count to the host BreventOps activity.
 */
package me.fenmedor.brevent.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Collection;
import java.util.Collections;

/**
 * The list of an op screen. Items that arrive before the list view exists are kept and shown once
 * it is created.
 */
public class OpsListFragment extends Fragment {

    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private OpsAdapter adapter;
    /**
     * Items given while there is no view; only the last such list is kept.
     */
    private SparseArray<AppOpsItem> pending;

    public Bundle getArgumentBundle() {
        Bundle arguments = getArguments();
        // An empty bundle is created and attached on first use, so callers can write into the
        // result.
        if (arguments == null) {
            arguments = new Bundle();
            setArguments(arguments);
        }
        return arguments;
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    public Resources getAppResources() {
        return getHostActivity().getResources();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        recyclerView = new RecyclerView(inflater.getContext());
        layoutManager = new LinearLayoutManager(inflater.getContext());
        recyclerView.setLayoutManager(layoutManager);
        // Rows draw into the bottom padding set by updateBottomPadding, so they scroll under it
        // instead of being cut off at it.
        recyclerView.setClipToPadding(false);
        return recyclerView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        updateBottomPadding();
        // pending is cleared before setItems runs. setItems now sees a view and builds the adapter
        // instead of storing the items again.
        if (pending != null) {
            SparseArray<AppOpsItem> items = pending;
            pending = null;
            setItems(items);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        recyclerView = null;
        // The adapter goes away with the view, so setItems builds a new one for the next view.
        adapter = null;
    }

    public void setItems(SparseArray<AppOpsItem> items) {
        // Without a view, the items wait in pending and replace any earlier ones.
        if (recyclerView == null) {
            pending = items;
        } else if (adapter == null) {
            adapter = new OpsAdapter(this, items);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.updateItems(items);
        }
    }

    void sortItems() {
        if (adapter != null) {
            adapter.sortItems();
        }
    }

    public LinearLayoutManager getLayoutManager() {
        return layoutManager;
    }

    public OpsViewHolder findViewHolderAt(int position) {
        // Null when there is no view, when the position has no holder, or when its holder is not
        // an OpsViewHolder.
        RecyclerView.ViewHolder holder = recyclerView == null ? null
                : recyclerView.findViewHolderForAdapterPosition(position);
        return holder instanceof OpsViewHolder ? (OpsViewHolder) holder : null;
    }

    public void startActivitySafely(Intent intent) {
        try {
            // If no activity handles the intent, the failure is logged and the screen does not
            // crash.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.w("Can't start " + intent, e);
        }
    }

    public void updateBottomPadding() {
        Activity activity = getHostActivity();
        // Only an InsetsActivity host supplies an inset; other hosts leave the padding unchanged.
        // The other three sides keep their current padding.
        if (recyclerView != null && activity instanceof InsetsActivity) {
            recyclerView.setPadding(recyclerView.getPaddingLeft(), recyclerView.getPaddingTop(),
                    recyclerView.getPaddingRight(), ((InsetsActivity) activity).getBottomInset());
        }
    }

    public int getSelectedCount() {
        return adapter == null ? 0 : adapter.getSelectionCount();
    }

    public Collection<AppOpsItem> getSelectedItems() {
        // An empty set when there is no adapter, so callers can iterate without checking for null.
        return adapter == null ? Collections.<AppOpsItem>emptySet() : adapter.getSelection();
    }

    public boolean canAllow() {
        // False with no adapter, so nothing can be allowed before rows exist.
        return adapter != null && adapter.canAllowSelection();
    }

    public boolean canIgnore() {
        return adapter != null && adapter.canIgnoreSelection();
    }

    public void selectAll() {
        if (adapter != null) {
            adapter.selectAll();
        }
    }

    public void selectInverse() {
        if (adapter != null) {
            adapter.invertSelection();
        }
    }

    public void clearSelection() {
        if (adapter != null) {
            adapter.clearSelection();
        }
    }

    /**
     * Empties the selection without telling the host; updateSelection does that.
     */
    public void unselectAll() {
        if (adapter != null) {
            adapter.getSelection().clear();
        }
    }

    /**
     * Redraws the rows for the current selection and reports its size to the host.
     */
    public void updateSelection() {
        if (adapter != null) {
            // Every row is redrawn, since any of them may have changed selection. The host must be
            // a BreventOps, or the cast below throws.
            adapter.notifyDataSetChanged();
            ((BreventOps) getHostActivity()).onSelectionChanged(adapter.getSelectionCount());
        }
    }

}
