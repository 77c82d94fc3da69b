package me.fenmedor.brevent.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Looper;
import android.view.Menu;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import me.fenmedor.brevent.R;
import me.fenmedor.brevent.protocol.ParcelTransport;
import me.fenmedor.brevent.server.BreventServer;
import me.fenmedor.common.parcel.ExitResult;

@RunWith(RobolectricTestRunner.class)
public class OpsScreensTest {

    private static final String PKG = "com.example.ops";

    @Before
    public void setUp() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        info.requestedPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        info.requestedPermissionsFlags = new int[]{PackageInfo.REQUESTED_PERMISSION_GRANTED, 0};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        for (int i = 0; ; ++i) {
            try {
                BreventServer.main(Build.VERSION.SDK_INT, "test", 0, true);
                break;
            } catch (IllegalStateException e) {
                // the port may still be held by a server another run is stopping
                if (i == 50) {
                    throw e;
                }
                Thread.sleep(200);
            }
        }
    }

    @After
    public void tearDown() throws Exception {
        ParcelTransport.send(ExitResult.INSTANCE);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private static RecyclerView list(OpsController activity) {
        return (RecyclerView) activity.getOpsFragment().getView();
    }

    private static OpsViewHolder row(OpsController activity, int key, String packageName) {
        RecyclerView view = list(activity);
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 4000);
        for (int i = 0; i < view.getChildCount(); ++i) {
            RecyclerView.ViewHolder holder = view.getChildViewHolder(view.getChildAt(i));
            if (holder instanceof OpsViewHolder && ((OpsViewHolder) holder).key == key
                    && (packageName == null || packageName.equals(((OpsViewHolder) holder).packageName))) {
                return (OpsViewHolder) holder;
            }
        }
        return null;
    }

    private static <T extends OpsController> T open(Class<T> type, Intent intent) throws InterruptedException {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        T activity = controller.get();
        waitFor(() -> list(activity) != null && list(activity).getAdapter() != null);
        return activity;
    }

    private static Intent forPackage(String packageName) {
        return new Intent().putExtra(Intent.EXTRA_PACKAGE_NAME, packageName);
    }

    @Test
    public void listsOpsOfPackageAndKeepsActionsOffWhileUnpaid() throws Exception {
        BreventOps activity = open(BreventOps.class, forPackage(PKG));
        OpsViewHolder camera = row(activity, AppOpsManager.OP_CAMERA, null);
        assertNotNull(camera);
        assertEquals(activity.getString(R.string.ops_mode_permission_granted), camera.modeText.getText().toString());
        assertEquals(activity.getString(R.string.ops_mode_permission_denied),
                row(activity, AppOpsManager.OP_RECORD_AUDIO, null).modeText.getText().toString());

        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(0, menu.size());
        camera.card.performLongClick();
        menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertEquals(0, menu.size());

        activity.showSortDialog();
        shadowOf(Looper.getMainLooper()).idle();
        ((OpsSortDialog) activity.getSupportFragmentManager().findFragmentByTag("sort")).onClick(null, 3);
        assertTrue(activity.getSortComparator() instanceof AppOpsItem.ByTime);
    }

    @Test
    public void setsTwoSelectedOpsToIgnoreAndOpensPackagesOfOp() throws Exception {
        BreventOps activity = open(BreventOps.class, forPackage(PKG));
        row(activity, AppOpsManager.OP_CAMERA, null).card.performLongClick();
        row(activity, AppOpsManager.OP_RECORD_AUDIO, null).card.performLongClick();
        assertTrue(activity.getSelectedOps().containsAll(Arrays.asList(AppOpsManager.OP_CAMERA, AppOpsManager.OP_RECORD_AUDIO)));
        activity.sendRequest(AppOpsManager.MODE_IGNORED);
        String ignore = activity.getString(R.string.ops_mode_ignore);
        waitFor(() -> ignore.equals(row(activity, AppOpsManager.OP_CAMERA, null).modeText.getText().toString())
                && ignore.equals(row(activity, AppOpsManager.OP_RECORD_AUDIO, null).modeText.getText().toString()));
        assertEquals(0, activity.getSelectedCount());

        row(activity, AppOpsManager.OP_CAMERA, null).onMenuItemClick(new RoboMenuItem(R.string.context_menu_appops));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BreventOps2.class.getName(), next.getComponent().getClassName());
        BreventOps2 ops2 = open(BreventOps2.class, next);
        waitFor(() -> row(ops2, AppOpsManager.OP_CAMERA, PKG) != null);
        assertEquals(ignore, row(ops2, AppOpsManager.OP_CAMERA, PKG).modeText.getText().toString());
    }

    @Test
    public void templateListsEveryOpAndMissingPackageCloses() throws Exception {
        ActivityController<BreventOps> controller = Robolectric.buildActivity(BreventOps.class,
                forPackage("ops-template")).setup();
        BreventOps template = controller.get();
        waitFor(() -> list(template).getAdapter() != null);
        assertEquals(template.getMaxOp() + 1, list(template).getAdapter().getItemCount());
        controller.pause().resume();
        assertEquals(template.getString(R.string.menu_template), template.getTitle().toString());

        BreventOps missing = Robolectric.buildActivity(BreventOps.class, forPackage("com.example.missing")).setup().get();
        assertTrue(missing.isFinishing());
    }

    private static long requestThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> "JianyuOps".equals(t.getName())).count();
    }

    @Test
    public void closedScreenEndsItsRequestThread() throws Exception {
        long before = requestThreads();
        Robolectric.buildActivity(BreventOps.class, forPackage(PKG)).setup().destroy();
        waitFor(() -> requestThreads() == before);
    }

    @Test
    public void sortOrders() {
        AppOpsItem a = new AppOpsItem(2, "b");
        a.label = "Zoom";
        a.mode = 1;
        a.lastAccessTime = 10;
        AppOpsItem b = new AppOpsItem(1, "c");
        b.label = "Alpha";
        b.mode = 0;
        b.lastAccessTime = 30;
        AppOpsItem c = new AppOpsItem(3, "a");
        c.mode = 2;
        List<AppOpsItem> items = Arrays.asList(a, b, c);
        items.sort(new AppOpsItem.ByOp());
        assertEquals(Arrays.asList(b, a, c), items);
        items.sort(new AppOpsItem.ByLabel());
        assertEquals(Arrays.asList(b, a, c), items);
        items.sort(new AppOpsItem.ByTime());
        assertEquals(Arrays.asList(b, a, c), items);
        items.sort(new AppOpsItem.ByMode());
        assertEquals(Arrays.asList(b, a, c), items);
        items.sort(new AppOpsItem.ByName());
        assertEquals(Arrays.asList(c, a, b), items);
        assertEquals(new AppOpsItem(2, "b"), a);
        assertFalse(new AppOpsItem(2, "c").equals(a));
    }

}
