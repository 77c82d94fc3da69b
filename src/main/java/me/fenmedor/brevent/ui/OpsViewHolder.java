/*
 * Holds one op row's views and the row state that OpsAdapter copies into it, and builds that row's
 * context menu. In ops mode the menu offers copying and, when canOpenAppOps allows, opening the
 * per-op screen by index. Otherwise it offers DialogFactory's package menu, copying the package
 * name, app details and the per-package ops screen. Menu item ids are the string resource ids of
 * their labels, and onMenuItemClick switches on those ids.
 */
package me.fenmedor.brevent.ui;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import me.fenmedor.brevent.R;

public class OpsViewHolder extends RecyclerView.ViewHolder implements View.OnCreateContextMenuListener, MenuItem.OnMenuItemClickListener {

    private final OpsListFragment fragment;

    CardView card;
    ImageView iconView;
    TextView nameText;
    TextView labelText;
    TextView timeText;
    TextView modeText;

    /**
     * Drawable loaded by IconLoadTask in the background; it is cleared once it has been set on
     * iconView.
     */
    Drawable icon;

    int key;
    int mode;
    int type;

    String packageName;
    String label;

    /**
     * The running icon task; that task sets this to null when it finishes.
     */
    IconLoadTask iconTask;

    public OpsViewHolder(OpsListFragment fragment, CardView view) {
        super(view);
        this.fragment = fragment;
        view.setOnCreateContextMenuListener(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        BreventOps ops = (BreventOps) fragment.getHostActivity();
        menu.setHeaderTitle(label);
        if (ops.isOpsMode()) {
            menu.add(0, R.string.context_menu_ops, 0, ops.getString(R.string.context_menu_ops));
            if (canOpenAppOps()) {
                menu.add(0, R.string.context_menu_appops, 0, ops.getString(R.string.context_menu_appops));
            }
        } else {
            DialogFactory.addPackageMenu(ops, menu, packageName);
            menu.add(0, R.string.context_menu_package_name, 0, ops.getString(R.string.context_menu_package_name));
            menu.add(0, R.string.context_menu_app_info, 0, ops.getString(R.string.context_menu_app_info));
            // Type 4 rows get the ops entry only while the host shows hidden rows, matching the
            // selection rule in OpsAdapter.
            if (type != 4 || ops.isShowHidden()) {
                menu.add(0, R.string.context_menu_appops, 0, ops.getString(R.string.context_menu_appops));
            }
        }
        // Listeners are set after every add, so entries from addPackageMenu also report here.
        // onMenuItemClick returns false for all of them, leaving each click unconsumed.
        for (int i = 0, length = menu.size(); i < length; ++i) {
            menu.getItem(i).setOnMenuItemClickListener(this);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.string.context_menu_appops:
                openAppOps();
                break;
            case R.string.context_menu_ops:
                // copyOps also copies packageName; only its message text differs from
                // copyPackageName.
                copyOps(packageName);
                break;
            case R.string.context_menu_package_name:
                copyPackageName(packageName);
                break;
            case R.string.context_menu_app_info:
                openAppDetails(packageName);
                break;
            default:
        }
        return false;
    }

    private void copyOps(String packageName) {
        BreventOps ops = (BreventOps) fragment.getHostActivity();
        ((BreventBaseApplication) ops.getApplication()).copyToClipboard(packageName);
        ops.showMessage(ops.getString(R.string.context_menu_ops_copied, packageName));
    }

    private void copyPackageName(String packageName) {
        BreventOps ops = (BreventOps) fragment.getHostActivity();
        ((BreventBaseApplication) ops.getApplication()).copyToClipboard(packageName);
        ops.showMessage(ops.getString(R.string.context_menu_message_copied, packageName));
    }

    private void openAppDetails(String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", packageName, null));
        fragment.startActivitySafely(intent);
    }

    private boolean canOpenAppOps() {
        // The per-op screen is offered when the row has last-access text, when its mode is other
        // than 3 (MODE_DEFAULT), or when the host reports app ops for the key.
        return !TextUtils.isEmpty(timeText.getText()) || mode != 3
                || ((BreventOps) fragment.getHostActivity()).hasAppOps(key);
    }

    private void openAppOps() {
        BreventOps ops = (BreventOps) fragment.getHostActivity();
        if (ops.isOpsMode()) {
            // In ops mode key holds the op index, so the next screen is opened by index rather
            // than by package.
            ops.startActivity(new Intent(ops, BreventOps2.class).putExtra(Intent.EXTRA_INDEX, key));
        } else {
            ops.startActivity(new Intent(ops, BreventOps.class)
                    .putExtra(Intent.EXTRA_PACKAGE_NAME, packageName));
        }
    }
}
