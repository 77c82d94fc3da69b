/*
 * Backs the list of app-op rows. It builds its row list once from a SparseArray of AppOpsItem,
 * either one row per op index up to the host's max op in ops mode or one row per array entry, and
 * sorts it with the host's comparator. Rows of type 0 or with a package name become cards; others
 * become section headers. updateItems and sortItems change the same list in place and dispatch a
 * DiffUtil result. A selection set is shared by clicks, bulk actions and binding, and selection
 * changes are reported to the host with the new count.
 */
package me.fenmedor.brevent.ui;

import android.app.AppOpsManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import android.util.ArraySet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import me.fenmedor.brevent.R;
import me.fenmedor.parcel.AppOpsModes;

public class OpsAdapter extends RecyclerView.Adapter implements View.OnClickListener, View.OnLongClickListener {

    private final OpsListFragment fragment;
    private final List<AppOpsItem> items;
    private final String[] sectionTitles;

    /**
     * Lookups build fresh AppOpsItem objects from a key and package name, so membership relies on
     * AppOpsItem equality. Group toggles add entries by key whether or not that key has a row in
     * items.
     */
    private Set<AppOpsItem> selected = new ArraySet<>();

    OpsAdapter(OpsListFragment fragment, SparseArray<AppOpsItem> ops) {
        this.fragment = fragment;

        items = new ArrayList<>();

        OpsController controller = getOps();

        // Indexed by type - 1 in onBindViewHolder, so a section row of type 1 takes the first
        // title.
        sectionTitles = fragment.getAppResources().getStringArray(R.array.fragment_apps);

        if (controller.isOpsMode()) {
            loadFromOps(ops);
        } else {
            loadFromArray(ops);
        }

        // fillOpLabelAndIcon runs on every loaded row before the first sort, because the sort order comes
        // from the host's comparator.
        for (AppOpsItem item : items) {
            controller.fillOpLabelAndIcon(item);
        }

        Collections.sort(items, getComparator());
    }

    private BreventOps getOps() {
        return (BreventOps) fragment.getHostActivity();
    }

    private String getModeName(int mode) {
        Resources resources = getOps().getResources();
        if (mode == AppOpsManager.MODE_ALLOWED) {
            return resources.getString(R.string.ops_mode_allow);
        } else if (mode == AppOpsManager.MODE_IGNORED) {
            return resources.getString(R.string.ops_mode_ignore);
        } else if (mode == AppOpsManager.MODE_ERRORED) {
            return resources.getString(R.string.ops_mode_deny);
        } else if (mode == AppOpsManager.MODE_DEFAULT) {
            return resources.getString(R.string.ops_mode_default);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && mode == AppOpsModes.MODE_FOREGROUND) {
            return resources.getString(R.string.ops_mode_foreground);
        } else if (mode == AppOpsModes.MODE_ASK) {
            return resources.getString(R.string.ops_mode_ask);
        } else {
            return resources.getString(R.string.ops_mode_unknown, mode);
        }
    }

    /**
     * The permission markers set by setPermissionMode are tested before any app-op mode, so they
     * never reach getModeName.
     */
    private String getStatusText(int mode, int key) {
        BreventOps ops = getOps();
        // 32765 and 32766 mark a granted or denied runtime permission
        if (mode == 32765) {
            return ops.getString(R.string.ops_mode_permission_granted);
        } else if (mode == 32766) {
            return ops.getString(R.string.ops_mode_permission_denied);
        } else if (mode == AppOpsManager.MODE_DEFAULT) {
            // A default row also shows the op's own default mode when that is not 3. For example,
            // getDefaultMode returning 0 yields the default label, a space and the allow label.
            String status = ops.getString(R.string.ops_mode_default);
            int defaultMode = ops.getDefaultMode(key);
            if (defaultMode != AppOpsManager.MODE_DEFAULT) {
                status += " " + getModeName(defaultMode);
            }
            return status;
        } else {
            return getModeName(mode);
        }
    }

    private String getItemStatus(AppOpsItem item) {
        return getStatusText(item.mode, item.key);
    }

    /**
     * A key absent from ops gets a new MODE_DEFAULT row with the host's package name for that key.
     * Nothing is put back into ops. Found or new, a default mode may then be replaced by a
     * permission result.
     */
    private AppOpsItem getOrCreateItem(SparseArray<AppOpsItem> ops, int key) {
        AppOpsItem item = ops.get(key, null);
        if (item == null) {
            item = new AppOpsItem(key, getOps().getPackageName(key));
            item.mode = AppOpsManager.MODE_DEFAULT;
        }
        resolveDefaultMode(item);
        return item;
    }

    /**
     * Only MODE_DEFAULT rows whose op has a name are checked. Ops mode checks the host's single
     * ops package; otherwise the row's own package is checked. A null check result keeps
     * MODE_DEFAULT.
     */
    private void resolveDefaultMode(AppOpsItem item) {
        if (item.mode == AppOpsManager.MODE_DEFAULT) {
            OpsController controller = getOps();
            String opName = controller.getOpName(item.key);
            if (opName != null) {
                String packageName;
                if (controller.isOpsMode()) {
                    packageName = controller.getOpsPackage();
                } else {
                    packageName = item.packageName;
                }
                setPermissionMode(item, controller.checkPermission(packageName, opName));
            }
        }
    }

    private Comparator<? super AppOpsItem> getComparator() {
        return getOps().getSortComparator();
    }

    @Override
    public void onClick(View view) {
        // While nothing is selected, a card tap opens the context menu; once a selection exists,
        // taps toggle the selection instead.
        if (view instanceof CardView) {
            if (selected.isEmpty()) {
                view.showContextMenu();
            } else {
                toggleSelection((CardView) view);
            }
        } else if (view instanceof ImageView && view.getId() == R.id.icon) {
            // The icon must sit two levels below its CardView, because the cast takes its
            // grandparent as the card whose tag holds the holder.
            toggleSelection((CardView) view.getParent().getParent());
        }
    }

    @Override
    public boolean onLongClick(View view) {
        // Returns true for any card, even when toggleSelection refused a type 4 row.
        if (view instanceof CardView) {
            toggleSelection((CardView) view);
            return true;
        } else {
            return false;
        }
    }

    private boolean toggleSelection(CardView card) {
        OpsViewHolder holder = (OpsViewHolder) card.getTag();
        OpsController controller = getOps();
        // Type 4 rows can't be toggled while the host's isShowHidden is false. The false return
        // leaves the selection and the reported count unchanged.
        if (holder.type == 4 && !controller.isShowHidden()) {
            return false;
        }
        if (selected.contains(new AppOpsItem(holder.key, holder.packageName))) {
            updateSelection(holder, false);
        } else {
            updateSelection(holder, true);
        }
        controller.onSelectionChanged(selected.size());
        return true;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rvh, int position) {
        AppOpsItem item = items.get(position);
        if (rvh instanceof OpsViewHolder) {
            OpsViewHolder holder = (OpsViewHolder) rvh;
            // Holder fields are copied only when the package name differs from the one the holder
            // last showed. Texts and check state are rebound on every call through bindItem.
            if (!item.packageName.equals(holder.packageName)) {
                holder.key = item.key;
                holder.mode = item.mode;
                holder.packageName = item.packageName;
                holder.label = item.label;
                holder.card.setTag(holder);
                holder.type = item.type;
            }
            bindItem(holder, item);
        } else if (rvh instanceof SectionViewHolder) {
            SectionViewHolder holder = (SectionViewHolder) rvh;
            // A section row uses item.type as a 1-based index into sectionTitles and shows
            // item.label as its count text.
            holder.title.setText(sectionTitles[item.type - 1]);
            holder.count.setText(item.label);
        }
    }

    private void bindItem(OpsViewHolder holder, AppOpsItem item) {
        holder.labelText.setText(item.packageName);
        holder.nameText.setText(item.label);
        holder.modeText.setText(getItemStatus(item));
        // A value of 1 shows the plain ops_time text. Values above 1 are epoch milliseconds shown
        // relative to now with allowed or rejected wording. 0 or below clears the field.
        if (item.lastAccessTime == 1) {
            holder.timeText.setText(R.string.ops_time);
        } else if (item.lastAccessTime > 1) {
            int res = item.lastAllowed ? R.string.ops_time_allow : R.string.ops_time_reject;
            String time = getOps().getResources().getString(res, DateUtils.getRelativeTimeSpanString(item.lastAccessTime,
                    System.currentTimeMillis(), 0, DateUtils.FORMAT_ABBREV_ALL));
            holder.timeText.setText(time);
        } else {
            holder.timeText.setText(null);
        }
        updateCheckState(holder);
    }

    /**
     * A selected row shows the check icon. Otherwise the host rebinds the op icon for every row
     * equal to the holder's key and package, which scans the whole list.
     */
    void updateCheckState(OpsViewHolder holder) {
        AppOpsItem pattern = new AppOpsItem(holder.key, holder.packageName);
        if (selected.contains(pattern)) {
            holder.iconView.setImageResource(R.drawable.ic_check_circle_black_44dp);
            holder.card.setSelected(true);
        } else {
            holder.card.setSelected(false);
            for (AppOpsItem item : items) {
                if (pattern.equals(item)) {
                    getOps().bindOpIcon(holder, item);
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        // Type 1 is the card row and type 2 the section row, as getItemViewType returns. Taps and
        // long presses on cards and icons come back to this adapter. Any other type yields null.
        if (viewType == 1) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            CardView view = (CardView) inflater.inflate(R.layout.item_ops, parent, false);
            OpsViewHolder holder = new OpsViewHolder(fragment, view);
            holder.card = view;
            holder.iconView = view.findViewById(R.id.icon);
            holder.nameText = view.findViewById(R.id.name);
            holder.labelText = view.findViewById(R.id.label);
            holder.timeText = view.findViewById(R.id.time);
            holder.modeText = view.findViewById(R.id.mode);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            holder.iconView.setOnClickListener(this);
            viewHolder = holder;
        } else if (viewType == 2) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.item_section, parent, false);
            SectionViewHolder holder = new SectionViewHolder(view);
            holder.title = view.findViewById(R.id.status);
            holder.count = view.findViewById(R.id.count);
            viewHolder = holder;
        }
        return viewHolder;
    }

    void updateItems(SparseArray<AppOpsItem> ops) {
        // The old order is copied before any change so DiffUtil can compare against it. update
        // changes the very objects both lists share, so DiffCallback can see content changes only
        // through each item's dirty flag.
        List<AppOpsItem> oldItems = new ArrayList<>(items);
        if (getOps().isOpsMode()) {
            // Ops mode refreshes every existing row in place and falls back to a default row when
            // a key is missing from ops. Rows are neither added nor removed here.
            for (AppOpsItem oldItem : items) {
                AppOpsItem newItem = getOrCreateItem(ops, oldItem.key);
                resolveDefaultMode(newItem);
                oldItem.update(newItem);
            }
        } else {
            // Each new AppOpsItem is its own map key, so an old row finds its match by equality.
            // Old rows with no match are removed. Entries in ops that match no old row are not
            // added.
            Map<AppOpsItem, AppOpsItem> newItems = new android.util.ArrayMap<>();
            for (int i = 0, len = ops.size(); i < len; ++i) {
                AppOpsItem item = ops.valueAt(i);
                newItems.put(item, item);
            }
            List<AppOpsItem> newList = new ArrayList<>(items);
            for (Iterator<AppOpsItem> iterator = newList.iterator(); iterator.hasNext();) {
                AppOpsItem oldItem = iterator.next();
                AppOpsItem newItem = newItems.get(oldItem);
                if (newItem != null) {
                    resolveDefaultMode(newItem);
                    oldItem.update(newItem);
                } else {
                    iterator.remove();
                }
            }
            items.clear();
            items.addAll(newList);
        }
        DiffUtil.calculateDiff(new DiffCallback(oldItems, items)).dispatchUpdatesTo(this);
    }

    public void selectAll() {
        // Adds every row in items, including any section rows, and then drops type 4 rows unless
        // hidden rows are shown.
        selected.addAll(items);
        if (!getOps().isShowHidden()) {
            removeHiddenSelections();
        }
        getOps().onSelectionChanged(selected.size());
    }

    private void removeHiddenSelections() {
        for (Iterator<AppOpsItem> iterator = selected.iterator(); iterator.hasNext();) {
            AppOpsItem item = iterator.next();
            if (item.type == 4) {
                iterator.remove();
            }
        }
    }

    public void invertSelection() {
        for (AppOpsItem item : items) {
            // remove returns false for a row that was not selected, which then adds it, so one
            // pass flips each row. Selected entries with no row in items are kept.
            if (!selected.remove(item)) {
                selected.add(item);
            }
        }
        if (!getOps().isShowHidden()) {
            removeHiddenSelections();
        }
        getOps().onSelectionChanged(selected.size());
    }

    public void clearSelection() {
        selected.clear();
        getOps().onSelectionChanged(selected.size());
    }

    /**
     * True when any selected row is not already allowed.
     */
    public boolean canAllowSelection() {
        if (selected.isEmpty()) {
            return false;
        }
        // Only rows present in items are checked, so selected group keys without a row can't make
        // this true.
        for (AppOpsItem item : items) {
            if (selected.contains(item) && item.mode != AppOpsManager.MODE_ALLOWED) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when any selected row is not already ignored.
     */
    public boolean canIgnoreSelection() {
        if (selected.isEmpty()) {
            return false;
        }
        for (AppOpsItem item : items) {
            if (selected.contains(item) && item.mode != AppOpsManager.MODE_IGNORED) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int getItemViewType(int position) {
        AppOpsItem item = items.get(position);
        // For example, a row with type 2 and an empty package name becomes a section header (2),
        // while a type 0 row is a card even with no package.
        if (item.type == 0 || !TextUtils.isEmpty(item.packageName)) {
            return 1;
        } else {
            return 2;
        }
    }

    public Collection<AppOpsItem> getSelection() {
        // Returns the live set, so later selection changes show through to callers.
        return selected;
    }

    public int getSelectionCount() {
        return selected.size();
    }

    /**
     * In ops mode a toggle also covers every key in the row's group. The result is true if any add
     * or remove changed the set.
     */
    private boolean updateSelection(OpsViewHolder holder, boolean value) {
        boolean changed = false;
        OpsController controller = getOps();
        // getGroupIndex is called in both modes, but the group keys are fetched and used only in
        // ops mode.
        int index = controller.getGroupIndex(holder.key);
        Set<Integer> keys = null;
        if (controller.isOpsMode()) {
            keys = controller.getGroupKeys(index);
        }
        if (value) {
            // The |= keeps changed true once any single add or remove alters the set. Group keys
            // are paired with the host's package name for each key.
            changed |= selected.add(new AppOpsItem(holder.key, holder.packageName));
            if (keys != null) {
                for (int key : keys) {
                    changed |= selected.add(new AppOpsItem(key, controller.getPackageName(key)));
                }
            }
        } else {
            changed |= selected.remove(new AppOpsItem(holder.key, holder.packageName));
            if (keys != null) {
                for (int key : keys) {
                    changed |= selected.remove(new AppOpsItem(key, controller.getPackageName(key)));
                }
            }
        }
        if (keys == null) {
            updateCheckState(holder);
        } else {
            // In ops mode only visible holders whose key is in the group are refreshed; rows off
            // screen get their state when bound. The tapped holder is refreshed only if its own
            // key is in the group.
            LinearLayoutManager layoutManager = fragment.getLayoutManager();
            int first = layoutManager.findFirstVisibleItemPosition();
            for (int last = layoutManager.findLastVisibleItemPosition(); first <= last; ++first) {
                OpsViewHolder target = fragment.findViewHolderAt(first);
                if (target != null && keys.contains(target.key)) {
                    updateCheckState(target);
                }
            }
        }
        return changed;
    }

    private void setPermissionMode(AppOpsItem item, Boolean granted) {
        // A null result leaves the mode as it is; true and false become the granted and denied
        // markers 32765 and 32766.
        if (granted != null) {
            item.mode = granted ? 32765 : 32766;
        }
    }

    private void loadFromOps(SparseArray<AppOpsItem> ops) {
        OpsController controller = getOps();
        String opsPackage = controller.getOpsPackage();
        int maxOp = controller.getMaxOp();
        // Op indexes run from 0 through maxOp inclusive. A row is kept when its resolved mode is
        // not MODE_DEFAULT, when the ops package is ops-template, or when the op has no name. For
        // example, a default op whose permission check returned true becomes 32765 and is kept.
        for (int i = 0; i <= maxOp; ++i) {
            AppOpsItem item = getOrCreateItem(ops, i);
            String opName = controller.getOpName(i);
            if (item.mode != AppOpsManager.MODE_DEFAULT || Objects.equals("ops-template", opsPackage) || opName == null) {
                item.name = opName;
                items.add(item);
            }
        }
    }

    private void loadFromArray(SparseArray<AppOpsItem> pkgs) {
        for (int i = 0, len = pkgs.size(); i < len; ++i) {
            // Every array entry becomes a row, in the SparseArray's ascending key order before
            // sorting. Default modes are resolved against each row's own package.
            AppOpsItem item = pkgs.valueAt(i);
            resolveDefaultMode(item);
            items.add(item);
        }
    }

    /**
     * Rows match only when they are the same object. A matching row counts as unchanged unless its
     * dirty flag is set, so moves come from identity and rebinds from dirty.
     */
    private static class DiffCallback extends DiffUtil.Callback {

        private final List<AppOpsItem> oldList;
        private final List<AppOpsItem> newList;

        DiffCallback(List<AppOpsItem> oldList, List<AppOpsItem> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldList.get(oldItemPosition) == newList.get(newItemPosition);
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            AppOpsItem item = oldList.get(oldItemPosition);
            if (item == newList.get(newItemPosition)) {
                return !item.dirty;
            }
            return false;
        }
    }

    void sortItems() {
        // The list is sorted in place after the old order is copied, so DiffUtil can dispatch the
        // reorder as item moves.
        List<AppOpsItem> oldItems = new ArrayList<>(items);
        Collections.sort(items, getComparator());
        DiffUtil.calculateDiff(new DiffCallback(oldItems, items)).dispatchUpdatesTo(this);
    }
}
