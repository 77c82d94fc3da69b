/*
 * Shows and edits the app-op modes of one target package, or of a template, through a background
 * request thread that talks to a daemon over ParcelTransport. A menu action or a resume builds a
 * request parcel in createRequest. sendRequest posts it to ActivityHandler on its own
 * HandlerThread, and the reply comes back through handleResponse, which turns it into a message
 * for UiHandler on the main thread. The static opInfos and opGroups caches are filled from an
 * OpList reply and shared by every instance in the process; they are needed to name ops, find
 * parent ops and spread modes. For that reason sendRequest queues an OpList request ahead of the
 * real one while the cache is empty, and the single worker thread answers them in order.
 */
package me.fenmedor.brevent.ui;

import android.app.ActionBar;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toolbar;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.DialogFragment;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import android.util.ArraySet;
import me.fenmedor.brevent.R;
import me.fenmedor.parcel.AppOpEntry;
import me.fenmedor.parcel.AppOpsModes;
import me.fenmedor.parcel.BaseParcel;
import me.fenmedor.parcel.EmptyRequest;
import me.fenmedor.parcel.OpList;
import me.fenmedor.parcel.PackageInfoParcel;
import me.fenmedor.parcel.PackageOpList;
import me.fenmedor.brevent.protocol.ParcelTransport;
import me.fenmedor.parcel.RecordListResponse;
import me.fenmedor.parcel.StringRequest;
import me.fenmedor.parcel.UidPackageIds;

public abstract class OpsController extends InsetsActivity {

    /**
     * The ask mode from AppOpsModes; when it is negative, onCreateOptionsMenu drops the ask action
     * from the selection menu.
     */
    private static final int askMode = AppOpsModes.MODE_ASK;
    /**
     * Before Android P this takes -3 instead. createRequest still accepts that value, but
     * onCreateOptionsMenu removes the foreground action on those versions, so it is only sent on P
     * and later.
     */
    private static final int foregroundMode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? AppOpsModes.MODE_FOREGROUND : -3;

    /**
     * Keyed by parent op; each value holds the parent and every op whose switch op names it. Being
     * static, it is filled once per process and shared by all screens of this class.
     */
    private static final SparseArray<Set<Integer>> opGroups = new SparseArray<>();
    /**
     * Op metadata keyed by op number, read by getOpName, getParentOp, getOpPermission and
     * getDefaultMode, with OpList.Op.EMPTY for an unknown op. A size of zero tells sendRequest and
     * onResume that no OpList reply has been cached yet.
     */
    private static final SparseArray<OpList.Op> opInfos = new SparseArray<>();
    /**
     * Highest op number seen in any cached OpList, or -1 until one arrives.
     */
    private static int maxOp = -1;

    private Toolbar toolbar;
    /**
     * Anchor view that showDialog passes to DialogFactory.
     */
    private View contentView;

    private Handler handler;

    private OpsListFragment opsFragment;

    /**
     * Decided once in onCreate; when false, the options menu is emptied so no mode can be changed
     * from this screen.
     */
    private boolean opsEnabled;

    /**
     * Tint for icons outside this app's resources, resolved lazily by bindOpIcon; 0 means not yet
     * resolved.
     */
    private int tintColor = 0;

    /**
     * Runs on the worker thread from handleResponse. Example: ops 3 (switch 3), 5 (switch 3) and 7
     * (switch 3) leave opGroups with key 3 mapped to {3, 5, 7}, while op 3 on its own never
     * creates a group. Every op is stored in opInfos, whether grouped or not.
     */
    private void cacheOpEntries(List<OpList.Op> ops) {
        for (OpList.Op op : ops) {
            if (op.op > maxOp) {
                maxOp = op.op;
            }
            // The switchOp field of an OpList entry holds its parent op. An op whose switch op is
            // itself is a parent, or stands alone.
            int parentOp = op.switchOp;
            if (parentOp != op.op) {
                // The parent itself is added when its group is first created, so propagateModes
                // also rewrites the parent's own item.
                int index = opGroups.indexOfKey(parentOp);
                if (index < 0) {
                    Set<Integer> group = new ArraySet<>();
                    group.add(parentOp);
                    group.add(op.op);
                    opGroups.put(parentOp, group);
                } else {
                    opGroups.valueAt(index).add(op.op);
                }
            }
            opInfos.put(op.op, op);
        }
    }

    /**
     * Called on the main thread after a change succeeds. It clears any selection first, then
     * reloads the list so the new modes show.
     */
    public void onOpsChanged() {
        canExit();
        requestOps();
    }

    public boolean isOpKnown(int op) {
        // An op counts as known when a permission resolves for it or its default mode is
        // allowed.
        return getOpPermission(op) != null || getDefaultMode(op) == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Runs on the main thread with the items built by toOpItems, and takes down the progress
     * dialog that sendRequest showed.
     */
    protected void showOps(SparseArray<AppOpsItem> items) {
        opsFragment.setItems(items);
        dismissProgress();
    }

    /**
     * Merges the entries, which may carry the same op more than once, into one item per op. Runs
     * on the worker thread and needs opInfos filled for names and parent ops. Example: entries
     * (time 100, reject 50) then (time 0, reject 200) for one op first give lastAllowed true at
     * 100, then lastAllowed false at 200, since only a later access replaces the stored one.
     */
    private SparseArray<AppOpsItem> toOpItems(List<? extends AppOpEntry> entries) {
        SparseArray<AppOpsItem> items = new SparseArray<>();
        AppOpsItem item;
        for (AppOpEntry entry : entries) {
            int op = entry.getOp();
            int mode = entry.getMode();
            long time = entry.getTime();
            long rejectTime = entry.getRejectTime();
            item = items.get(op, null);
            if (item == null) {
                String name = getOpName(op);
                item = new AppOpsItem(op, name);
                items.put(op, item);
            }
            // keep the latest access, remembering whether it was allowed
            if (time >= rejectTime) {
                // When time equals rejectTime the access counts as allowed, and an access no later
                // than the stored lastAccessTime leaves the item unchanged.
                if (time > item.lastAccessTime) {
                    item.lastAllowed = true;
                    item.lastAccessTime = time;
                }
            } else {
                if (rejectTime > item.lastAccessTime) {
                    item.lastAllowed = false;
                    item.lastAccessTime = rejectTime;
                }
            }
            // Only a parent or standalone op sets the mode here. Child ops get their parent's mode
            // later in propagateModes, so a mode reported for a child entry is not kept.
            int parentOp = getParentOp(op);
            if (op == parentOp) {
                item.mode = mode;
            }
        }
        // Runs only after all entries are merged, so each parent's mode is known before it is
        // copied down.
        propagateModes(items);
        return items;
    }

    /**
     * "ops-template" is the name getTargetPackageName returns for the template screen. That name
     * switches loading to the record list and hides the apply-template action.
     */
    protected boolean isTemplate() {
        return "ops-template".equals(getTargetPackageName());
    }

    /**
     * Returns the permission's declared group, unless it is empty or the UNDEFINED group. In that
     * case a listed platform permission maps to its platform group id, and any other permission
     * keeps its empty or UNDEFINED value for loadPermissionGroup to handle. Example: CAMERA with
     * an UNDEFINED group gives android.permission-group.CAMERA.
     */
    private String getPermissionGroup(PermissionInfo info) {
        String groupId = info.group;
        if (TextUtils.isEmpty(groupId) || "android.permission-group.UNDEFINED".equals(groupId)) {
            switch (info.name) {
                case "android.permission.READ_SMS":
                case "android.permission.RECEIVE_WAP_PUSH":
                case "android.permission.RECEIVE_MMS":
                case "android.permission.RECEIVE_SMS":
                case "android.permission.SEND_SMS":
                case "android.permission.READ_CELL_BROADCASTS":
                    groupId = "android.permission-group.SMS";
                    break;
                case "android.permission.READ_PHONE_STATE":
                case "android.permission.READ_PHONE_NUMBERS":
                case "android.permission.USE_SIP":
                case "android.permission.CALL_PHONE":
                case "com.android.voicemail.permission.ADD_VOICEMAIL":
                case "android.permission.ANSWER_PHONE_CALLS":
                case "android.permission.ACCEPT_HANDOVER":
                    groupId = "android.permission-group.PHONE";
                    break;
                case "android.permission.READ_CALL_LOG":
                case "android.permission.WRITE_CALL_LOG":
                case "android.permission.PROCESS_OUTGOING_CALLS":
                    groupId = "android.permission-group.CALL_LOG";
                    break;
                case "android.permission.RECORD_AUDIO":
                    groupId = "android.permission-group.MICROPHONE";
                    break;
                case "android.permission.READ_CALENDAR":
                case "android.permission.WRITE_CALENDAR":
                    groupId = "android.permission-group.CALENDAR";
                    break;
                case "android.permission.CAMERA":
                    groupId = "android.permission-group.CAMERA";
                    break;
                case "android.permission.WRITE_CONTACTS":
                case "android.permission.GET_ACCOUNTS":
                case "android.permission.READ_CONTACTS":
                    groupId = "android.permission-group.CONTACTS";
                    break;
                case "android.permission.BODY_SENSORS":
                    groupId = "android.permission-group.SENSORS";
                    break;
                case "android.permission.READ_EXTERNAL_STORAGE":
                case "android.permission.WRITE_EXTERNAL_STORAGE":
                case "android.permission.ACCESS_MEDIA_LOCATION":
                    groupId = "android.permission-group.STORAGE";
                    break;
                case "android.permission.ACCESS_FINE_LOCATION":
                case "android.permission.ACCESS_COARSE_LOCATION":
                case "android.permission.ACCESS_BACKGROUND_LOCATION":
                    groupId = "android.permission-group.LOCATION";
                    break;
                case "android.permission.ACTIVITY_RECOGNITION":
                    groupId = "android.permission-group.ACTIVITY_RECOGNITION";
                    break;
                default:
                    break;
            }
        }
        return groupId;
    }

    /**
     * Skipped once the activity is stopped, because dismiss commits a fragment transaction and the
     * fragment manager refuses one after state has been saved.
     */
    private void dismissFragment(String tag) {
        DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag(tag);
        if (fragment != null && !isStopped()) {
            fragment.dismiss();
        }
    }

    /**
     * A null request, which createRequest returns for any value it does not accept, sends nothing
     * and shows no progress. The OpList request goes first so the worker caches op metadata before
     * it converts the reply that follows.
     */
    protected void sendRequest(int mode) {
        BaseParcel request = createRequest(mode);
        if (request != null) {
            showProgress();
            if (opInfos.size() == 0) {
                handler.obtainMessage(0, createRequest(17)).sendToTarget();
            }
            handler.obtainMessage(0, request).sendToTarget();
        }
    }

    public void showDialog(String message) {
        DialogFactory.make(this, contentView, message).show();
    }

    /**
     * Does nothing while stopped, and reuses a dialog already shown under the "progress" tag, so
     * overlapping requests leave a single dialog.
     */
    public void showProgress() {
        if (isStopped()) {
            return;
        }
        ProgressDialogFragment fragment = (ProgressDialogFragment) getSupportFragmentManager().findFragmentByTag("progress");
        if (fragment == null) {
            fragment = new ProgressDialogFragment();
            fragment.setMessage(R.string.process_retrieving);
            fragment.show(getSupportFragmentManager(), "progress");
        }
    }

    /**
     * Any open sort dialog is closed before a new one is shown, so at most one stays up.
     */
    public void showSortDialog() {
        if (isStopped()) {
            return;
        }
        OpsSortDialog sortDialog = (OpsSortDialog) getSupportFragmentManager().findFragmentByTag("sort");
        if (sortDialog != null) {
            sortDialog.dismiss();
        }
        new OpsSortDialog().show(getSupportFragmentManager(), "sort");
    }

    /**
     * Rebuilds the menu on each call, so onCreateOptionsMenu switches between the selection menu
     * and the default one as the count crosses zero.
     */
    public void setSubtitleCount(int count) {
        if (count > 0) {
            toolbar.setSubtitle(String.valueOf(count));
        } else {
            toolbar.setSubtitle(null);
        }
        invalidateOptionsMenu();
    }

    public void clearSelection() {
        opsFragment.clearSelection();
    }

    @Override
    public void onBackPressed() {
        if (canExit()) {
            super.onBackPressed();
        }
    }

    /**
     * While ops are selected the screen does not close. Back or home first clears the selection
     * and returns false; only a press with nothing selected lets the caller leave.
     */
    protected boolean canExit() {
        if (getSelectedCount() > 0) {
            opsFragment.unselectAll();
            opsFragment.updateSelection();
            return false;
        }
        return true;
    }

    /**
     * Three-valued result. It is null when the target is the template, the package is not
     * installed, it requests no permissions, or it does not request this one; otherwise it is true
     * or false from the granted flag. The loop walks the flags array and reads the name at the
     * same index.
     */
    Boolean getPermissionGranted(String packageName, String permission) {
        if ("ops-template".equalsIgnoreCase(packageName)) {
            return null;
        }
        try {
            PackageManager packageManager = getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            if (packageInfo == null || packageInfo.requestedPermissions == null) {
                return null;
            }
            String[] requestedPermissions = packageInfo.requestedPermissions;
            int[] requestedPermissionsFlags = packageInfo.requestedPermissionsFlags;
            for (int i = 0; i < requestedPermissionsFlags.length; ++i) {
                if (Objects.equals(permission, requestedPermissions[i])) {
                    return (requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0;
                }
            }
            return null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * An op missing from opInfos reads OpList.Op.EMPTY here and in the other lookups, so callers
     * get that entry's values instead of a null.
     */
    public int getParentOp(int op) {
        return opInfos.get(op, OpList.Op.EMPTY).switchOp;
    }

    public String getOpName(int op) {
        return opInfos.get(op, OpList.Op.EMPTY).name;
    }

    /**
     * When an op has no permission of its own, it falls back to its parent's permission. The
     * recursion stops at an op whose switch op is itself.
     */
    public String getOpPermission(int op) {
        OpList.Op opEntry = opInfos.get(op, OpList.Op.EMPTY);
        String permission = opEntry.permission;
        // Example: op 5 with no permission and switch op 3, whose permission is P, returns P.
        if (permission == null && opEntry.switchOp != op) {
            permission = getOpPermission(opEntry.switchOp);
        }
        return permission;
    }

    /**
     * For each group whose parent op has an item, every member (the parent included) takes the
     * parent's mode, and a member with no entry gets a fresh item so it still shows. A group whose
     * parent has no item is skipped, and its child items keep the mode they were created with.
     */
    private void propagateModes(SparseArray<AppOpsItem> items) {
        int size = opGroups.size();
        for (int i = 0; i < size; ++i) {
            AppOpsItem item = items.get(opGroups.keyAt(i));
            if (item != null) {
                for (int op : opGroups.valueAt(i)) {
                    AppOpsItem subItem = items.get(op, null);
                    if (subItem == null) {
                        String name = getOpName(op);
                        subItem = new AppOpsItem(op, name);
                        items.put(op, subItem);
                    }
                    subItem.mode = item.mode;
                }
            }
        }
    }

    /**
     * Ops editing is enabled only when the daemon is alive, the remaining and server days add up
     * to at least 3, and the "brevent_appops" preference is on. The progress dialog is shown at
     * once, while the first op request waits for onPostResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ops);
        toolbar = findViewById(R.id.toolbar);
        setActionBar(toolbar);
        contentView = findViewById(R.id.content);
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        BreventBaseApplication application = (BreventBaseApplication) getApplication();
        opsEnabled = application.isDaemonAlive();
        // Example: 1 remaining day plus 1 server day is 2, below 3, so ops stay disabled even with
        // the daemon alive.
        int days = application.getTotalRemaining() + application.getServerDays();
        if (opsEnabled && days < 3) {
            opsEnabled = false;
        }
        if (opsEnabled && !PreferenceHelper.getAppPreferences(application).getBoolean("brevent_appops", false)) {
            opsEnabled = false;
        }
        opsFragment = new OpsListFragment();
        Bundle bundle = opsFragment.getArgumentBundle();
        bundle.putString(Intent.EXTRA_PACKAGE_NAME, getTargetPackageName());
        getSupportFragmentManager().beginTransaction().replace(R.id.content, opsFragment).commit();
        // ActivityHandler starts its own thread and gets the UiHandler so replies can be posted
        // back to the main thread.
        this.handler = new ActivityHandler(this, new UiHandler(this));
        showProgress();
    }

    @Override
    protected void onDestroy() {
        // each screen has its own request thread, which ends with it
        handler.getLooper().quitSafely();
        super.onDestroy();
    }

    public void dismissProgress() {
        dismissFragment("progress");
    }

    /**
     * The menu takes one of three forms: empty when ops are disabled, the action menu while ops
     * are selected, and the default menu otherwise. Allow and ignore are also hidden when the
     * fragment reports they cannot apply. The select items are removed in every form when the
     * screen is not selectable.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        if (!opsEnabled) {
            menu.clear();
        } else if (getSelectedCount() > 0) {
            inflater.inflate(R.menu.menu_ops_action, menu);
            if (!opsFragment.canAllow()) {
                menu.removeItem(R.id.action_allow);
            }
            if (!opsFragment.canIgnore()) {
                menu.removeItem(R.id.action_ignore);
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                menu.removeItem(R.id.action_foreground);
            }
            if (askMode < 0) {
                menu.removeItem(R.id.action_ask);
            }
        } else {
            inflater.inflate(R.menu.menu_ops_default, menu);
            if (isTemplate()) {
                menu.removeItem(R.id.action_apply_template);
            }
        }
        if (!isSelectable()) {
            menu.removeItem(R.id.action_select_inverse);
            menu.removeItem(R.id.action_select_all);
        }
        return true;
    }

    /**
     * Each mode action goes through sendRequest and so acts on the ops selected in the fragment.
     * Reset sends 16, which createRequest turns into a StringRequest for the target package. Apply
     * template sends -2, which is wrapped like a mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                if (canExit()) {
                    finish();
                }
                return true;
            case R.id.action_sort:
                showSortDialog();
                return true;
            case R.id.action_select_all:
                selectAll();
                return true;
            case R.id.action_select_inverse:
                invertSelection();
                return true;
            case R.id.action_foreground:
                sendRequest(foregroundMode);
                return true;
            case R.id.action_ask:
                sendRequest(askMode);
                return true;
            case R.id.action_allow:
                sendRequest(AppOpsManager.MODE_ALLOWED);
                return true;
            case R.id.action_ignore:
                sendRequest(AppOpsManager.MODE_IGNORED);
                return true;
            case R.id.action_error:
                sendRequest(AppOpsManager.MODE_ERRORED);
                return true;
            case R.id.action_default:
                sendRequest(AppOpsManager.MODE_DEFAULT);
                return true;
            case R.id.action_reset:
                sendRequest(16);
                return true;
            case R.id.action_apply_template:
                sendRequest(-2);
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean isSelectable() {
        return true;
    }

    public Message handleResponse(Handler handler, BaseParcel response) {
        if (Log.isLoggable(DebugLog.TAG, Log.DEBUG)) {
            DebugLog.d("response: " + response);
        }
        // This runs on the worker thread and returns a message for the UI handler. A null return
        // posts nothing. An OpList fills the caches and sets the title, which may need them, and
        // progress stays up until the next response arrives.
        if (response == EmptyRequest.EMPTY) {
            // EMPTY is compared by identity, so only that shared instance counts as a completed
            // change and triggers a reload.
            return handler.obtainMessage(2);
        } else if (response instanceof OpList) {
            cacheOpEntries(((OpList) response).ops);
            handler.sendEmptyMessage(4);
        } else if (response instanceof PackageOpList) {
            return handler.obtainMessage(3, toOpItems(((PackageOpList) response).entries));
        } else if (response instanceof RecordListResponse) {
            return handler.obtainMessage(3, toOpItems(((RecordListResponse) response).records));
        } else {
            ((BreventBaseApplication) getApplication()).setChecking(false);
            return handler.obtainMessage(1);
        }
        return null;
    }

    /**
     * Values 16 to 19 pick request kinds rather than op modes: 16 a request carrying the target
     * name, 17 the op list, 18 the template's record list, and 19 the target's op list. The other
     * accepted values wrap the mode with the package names and selected ops, and anything else
     * gives null.
     */
    protected BaseParcel createRequest(int mode) {
        if (mode == 16) {
            return new StringRequest(getTargetPackageName());
        } else if (mode == 17) {
            return new OpList();
        } else if (mode == 18) {
            return new RecordListResponse();
        } else if (mode == 19) {
            return new PackageOpList(getTargetPackageName());
        } else if (mode == AppOpsManager.MODE_ALLOWED || mode == AppOpsManager.MODE_IGNORED ||
                mode == AppOpsManager.MODE_ERRORED || mode == AppOpsManager.MODE_DEFAULT ||
                mode == foregroundMode || mode == askMode || mode == -2) {
            return new UidPackageIds(mode, getPackageNames(), getSelectedOps());
        } else {
            return null;
        }
    }

    /**
     * A missing or unknown target closes the screen. The title is set here only when the op cache
     * is already filled; otherwise message 4 from the OpList reply sets it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String packageName = getTargetPackageName();
        if (TextUtils.isEmpty(packageName)) {
            finish();
        } else if (opInfos.size() > 0) {
            updateTitle(packageName);
        }
    }

    /**
     * Reloads on every resume, so changes made elsewhere show when the user returns.
     */
    @Override
    public void onPostResume() {
        super.onPostResume();
        requestOps();
    }

    /**
     * The template loads its records through request 18; any other target loads its op list
     * through request 19.
     */
    public void requestOps() {
        if ("ops-template".equals(getTargetPackageName())) {
            sendRequest(18);
        } else {
            sendRequest(19);
        }
    }

    /**
     * A target whose label can't be found closes the screen rather than leaving the old title.
     */
    private void updateTitle(String packageName) {
        String title = getTitleFor(packageName);
        if (title != null) {
            setTitle(title);
        } else {
            finish();
        }
    }

    /**
     * Takes the label from the application's whitelist entry when there is one, and otherwise from
     * the installed package. A package that is neither whitelisted nor installed gives null.
     */
    protected String getTitleFor(String packageName) {
        if ("ops-template".equals(packageName)) {
            return getString(R.string.menu_template);
        }
        BreventBaseApplication application = (BreventBaseApplication) getApplication();
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfoParcel info = application.getWhitelistItem(packageName);
            if (info == null) {
                return PackageLabels.getLabel(packageManager, packageManager.getPackageInfo(packageName, 0));
            } else {
                return PackageLabels.getParcelLabel(packageManager, info);
            }
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.w("Can't find " + packageName, e);
            return null;
        }
    }

    /**
     * Main-thread side of the reply path. It holds the activity weakly and drops messages once it
     * is finishing or destroyed, so a late reply never reaches a torn-down screen.
     */
    static class UiHandler extends Handler {

        private final WeakReference<OpsController> activityRef;

        UiHandler(OpsController activity) {
            super(activity.getMainLooper());
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            OpsController activity = activityRef.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // Message codes: 3 shows a built item list, 2 reloads after a change, 1 dismisses
            // progress and 4 sets the title.
            switch (message.what) {
                case 3:
                    activity.showOps((SparseArray<AppOpsItem>) message.obj);
                    break;
                case 2:
                    activity.onOpsChanged();
                    break;
                case 1:
                    activity.dismissProgress();
                    break;
                case 4:
                    activity.updateTitle(activity.getTargetPackageName());
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * Worker side of the request path. It runs each request on the "JianyuOps" HandlerThread, one
     * at a time in posting order. The activity is held weakly so queued work does not keep it
     * alive, and onDestroy quits this looper to end the thread.
     */
    static class ActivityHandler extends Handler {

        private final Handler uiHandler;
        private final WeakReference<OpsController> activityRef;

        ActivityHandler(OpsController activity, Handler handler) {
            super(createLooper());
            this.uiHandler = handler;
            activityRef = new WeakReference<>(activity);
        }

        /**
         * Static because it runs before the superclass constructor, where no instance method may
         * be called. getLooper blocks until the started thread has prepared its looper.
         */
        private static Looper createLooper() {
            HandlerThread thread = new HandlerThread("JianyuOps");
            thread.start();
            return thread.getLooper();
        }

        private BaseParcel processRequest(BaseParcel request) throws IOException {
            return ParcelTransport.send(request);
        }

        /**
         * A reply is dropped when the activity has been collected. handleResponse returns null
         * when it has already posted what it needs, and nothing more is sent.
         */
        private void dispatchResult(BaseParcel response) {
            OpsController activity = activityRef.get();
            if (activity != null) {
                Message message = activity.handleResponse(uiHandler, response);
                if (message != null) {
                    message.sendToTarget();
                }
            }
        }

        @Override
        public void handleMessage(Message message) {
            // Only what 0 carries a request. An IOException from the transport just takes down the
            // progress dialog, with no message shown.
            if (message.what == 0) {
                try {
                    BaseParcel request = (BaseParcel) message.obj;
                    BaseParcel response = processRequest(request);
                    dispatchResult(response);
                } catch (IOException e) {
                    uiHandler.sendEmptyMessage(1);
                }
            }
        }

    }

    private void selectAll() {
        opsFragment.selectAll();
        opsFragment.updateSelection();
    }

    private void invertSelection() {
        opsFragment.selectInverse();
        opsFragment.updateSelection();
    }

    protected final OpsListFragment getOpsFragment() {
        return opsFragment;
    }

    /**
     * Lets the list re-pad for the new bottom inset. The null check covers a call that arrives
     * before onCreate assigns the fragment.
     */
    @Override
    protected void onBottomInsetChanged(int inset) {
        OpsListFragment fragment = getOpsFragment();
        if (fragment != null) {
            fragment.updateBottomPadding();
        }
    }

    /**
     * True when remaining and server days add up to at least 5, a higher bar than the 3 days
     * onCreate needs to enable ops.
     */
    public boolean hasEnoughOps() {
        BreventBaseApplication application = (BreventBaseApplication) getApplication();
        return application.getTotalRemaining() + application.getServerDays() >= 5;
    }

    public int getMaxOp() {
        return maxOp;
    }

    /**
     * Returns null for an op that is not a group parent, including an op that belongs to a group
     * only as a child.
     */
    public Set<Integer> getOpGroup(int op) {
        return opGroups.get(op);
    }

    /**
     * Returns the template name unchanged, a whitelisted name without checking installation, an
     * installed package name, or null for a missing extra or an unknown package. Each call reads
     * the intent and may query the package manager.
     */
    protected String getTargetPackageName() {
        Intent intent = getIntent();
        if (intent == null) {
            return null;
        }
        String packageName = intent.getStringExtra(Intent.EXTRA_PACKAGE_NAME);
        if ("ops-template".equals(packageName)) {
            return "ops-template";
        }
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        BreventBaseApplication application = (BreventBaseApplication) getApplication();
        if (application.getWhitelistItem(packageName) != null) {
            return packageName;
        }
        try {
            getPackageManager().getApplicationInfo(packageName, 0);
            return packageName;
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.w("Can't find " + packageName, e);
            return null;
        }
    }

    public int getSelectedCount() {
        return opsFragment.getSelectedCount();
    }

    /**
     * Collected into a set, so each selected op key is sent once.
     */
    protected Collection<Integer> getSelectedOps() {
        Collection<Integer> ops = new ArraySet<>();
        for (AppOpsItem item : opsFragment.getSelectedItems()) {
            ops.add(item.key);
        }
        return ops;
    }

    /**
     * A single-element collection with the target name, which may be the template name.
     */
    protected Collection<String> getPackageNames() {
        return Collections.singleton(getTargetPackageName());
    }

    public int getDefaultMode(int op) {
        return opInfos.get(op, OpList.Op.EMPTY).defaultMode;
    }

    /**
     * Stored methods 1 to 5 pick label, group, time, mode and name; any other value sorts by op
     * number.
     */
    public Comparator<? super AppOpsItem> getSortComparator() {
        switch (OpsSortDialog.getSortMethod(this)) {
            case 5:
                return new AppOpsItem.ByName();
            case 4:
                return new AppOpsItem.ByMode();
            case 3:
                return new AppOpsItem.ByTime();
            case 2:
                return new AppOpsItem.ByGroup();
            case 1:
                return new AppOpsItem.ByLabel();
            default:
                return new AppOpsItem.ByOp();
        }
    }

    /**
     * 0x7f is the package id Android gives an app's own resources, so the top byte separates this
     * app's drawables from platform ones. The tint is resolved from colorControlNormal on first
     * use and then reused from tintColor.
     */
    public void bindOpIcon(OpsViewHolder holder, AppOpsItem item) {
        int icon = item.icon;
        // resources of this package are used as they are, others get tinted
        if ((icon >> 24) == 0x7f) {
            holder.iconView.setImageResource(icon);
        } else {
            Drawable drawable = DrawableCompat.wrap(getDrawable(icon));
            if (tintColor == 0) {
                tintColor = ThemeUtils.resolveColor(holder.iconView.getContext(), android.R.attr.colorControlNormal);
            }
            drawable.setTint(tintColor);
            holder.iconView.setImageDrawable(drawable);
        }
    }

    /**
     * Fills label, group label and icon once per item; a non-zero icon marks the item as done,
     * since every path out of this method leaves one. Local resources named "op_" plus the
     * lowercased op name come first, so op CAMERA looks up string and drawable op_camera. The
     * permission and then its group fill whatever is still missing.
     */
    public void fillOpLabelAndIcon(AppOpsItem item) {
        if (item.icon != 0) {
            return;
        }

        // Stays true only when no local label exists, so lookup failures are logged just for ops
        // the app has no label for.
        boolean showLog = true;
        Resources resources = getResources();
        String key = "op_" + item.name.toLowerCase(Locale.US);
        int labelId = resources.getIdentifier(key, "string", "me.fenmedor.brevent");
        int iconId = resources.getIdentifier(key, "drawable", "me.fenmedor.brevent");
        if (labelId != 0) {
            showLog = false;
            item.label = resources.getString(labelId);
        }
        if (iconId != 0) {
            item.icon = iconId;
        }
        if (labelId != 0 && iconId != 0) {
            return;
        }

        String permission = item.permission;
        PackageManager packageManager = getPackageManager();
        PermissionInfo info = loadPermission(packageManager, permission, showLog);
        if (info != null) {
            if (TextUtils.isEmpty(item.label)) {
                CharSequence label = info.loadLabel(packageManager);
                // A label equal to the raw permission name adds nothing, so it is ignored and the
                // item label stays empty.
                if (!TextUtils.isEmpty(label) && !Objects.equals(label.toString(), permission)) {
                    item.label = label.toString();
                    if (showLog) {
                        DebugLog.i("op: " + item.name + ", permission: " + info.name);
                    }
                }
            }
            // A local drawable found above stays. Otherwise the permission's icon is taken, and the
            // group icon and then the default icon fill in only while it stays 0.
            if (item.icon == 0) {
                item.icon = info.icon;
            }
            // Goes through the fallback mapping, so a listed permission declared without a group
            // still gets a group icon and label.
            String groupId = getPermissionGroup(info);
            PermissionGroupInfo groupInfo = loadPermissionGroup(packageManager, groupId);
            if (groupInfo != null) {
                if (item.icon == 0) {
                    item.icon = groupInfo.icon;
                }
                CharSequence label = groupInfo.loadLabel(packageManager);
                if (!TextUtils.isEmpty(label) && !Objects.equals(label.toString(), permission)) {
                    item.groupLabel = label.toString();
                }
            }
        }
        if (item.icon == 0) {
            item.icon = R.drawable.ic_perm_device_information_black_24dp;
        }
    }

    /**
     * A null or empty permission returns null without a lookup, and a name the system does not
     * know also gives null.
     */
    private PermissionInfo loadPermission(PackageManager packageManager, String permission, boolean showLog) {
        if (TextUtils.isEmpty(permission)) {
            return null;
        }
        try {
            return packageManager.getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            if (showLog) {
                DebugLog.i("Can't find permission " + permission);
            }
            return null;
        }
    }

    /**
     * Same null handling as loadPermission, but a failed lookup is always logged with its
     * exception. An UNDEFINED id passed on by getPermissionGroup reaches the lookup like any other
     * id.
     */
    private PermissionGroupInfo loadPermissionGroup(PackageManager packageManager, String groupId) {
        if (TextUtils.isEmpty(groupId)) {
            return null;
        }
        try {
            return packageManager.getPermissionGroupInfo(groupId, 0);
        } catch (PackageManager.NameNotFoundException e) {
            DebugLog.w("Can't find permission group " + groupId, e);
            return null;
        }
    }

    public abstract boolean isOpsMode();

    public abstract String getOpsPackage();

    public abstract String getPackageName(int key);

    public abstract int getGroupIndex(int key);

    public abstract Set<Integer> getGroupKeys(int index);

    public abstract Boolean checkPermission(String packageName, String opName);

    public abstract boolean isShowHidden();

    public abstract void onSelectionChanged(int count);

}
