package me.fenmedor.brevent.ui;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;

import java.security.SecureRandom;
import java.util.List;

import me.fenmedor.brevent.R;
import me.fenmedor.stub.AdbdStandIn;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a launcher would (the manifest's application and launcher activity), with the
 * adbd stand-in offering wireless debugging (pairing code from -Dapp.pairingCode, default
 * 123456), and prints the main screen; -Dapp.seconds=N keeps it running and prints changes.
 * Not a test: run it with -Dtest=AppMainRun.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppLinuxShadow.class)
public class AppMainRun {

    private static String describe(FragmentActivity activity) {
        StringBuilder screen = new StringBuilder();
        screen.append("[").append(activity.getClass().getName()).append("] ")
                .append(activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle());
        screen.append("\n  status: ").append(((TextView) activity.findViewById(R.id.status)).getText());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        screen.append("\n  menu:");
        for (int i = 0; i < menu.size(); ++i) {
            MenuItem item = menu.getItem(i);
            screen.append(" [").append(item.getTitle()).append("]");
        }
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            screen.append("\n  dialog ").append(fragment.getTag()).append(": ")
                    .append(fragment.getClass().getSimpleName());
            Dialog dialog = fragment instanceof BaseDialogFragment ? ((BaseDialogFragment) fragment).getDialog() : null;
            if (dialog != null && dialog.isShowing()) {
                screen.append(" (showing)");
            }
            if (fragment.getArguments() != null && fragment.getArguments().getString("details") != null) {
                screen.append(", details: ").append(fragment.getArguments().getString("details"));
            }
        }
        return screen.toString();
    }

    @Test
    public void run() throws Exception {
        AdbdStandIn adbd = new AdbdStandIn(System.getProperty("app.pairingCode", "123456"));
        adbd.start();
        Application application = RuntimeEnvironment.getApplication();
        // a device has an Android ID; Robolectric's settings have none
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID,
                Long.toHexString(new SecureRandom().nextLong() | Long.MIN_VALUE));
        System.out.println("application: " + application.getClass().getName()
                + ", adbd stand-in: pairing port " + adbd.getPairingPort() + ", connect port " + adbd.getConnectPort());
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(application.getPackageName());
        List<ResolveInfo> infos = application.getPackageManager().queryIntentActivities(launcher, 0);
        launcher.setClassName(application, infos.get(0).activityInfo.name);
        @SuppressWarnings("unchecked")
        Class<? extends FragmentActivity> type = (Class<? extends FragmentActivity>) Class.forName(infos.get(0).activityInfo.name);
        FragmentActivity activity = Robolectric.buildActivity(type, launcher).setup().get();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.seconds", 0) + 3000L;
        String last = null;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            String screen = describe(activity);
            if (!screen.equals(last)) {
                System.out.println(screen);
                last = screen;
            }
            Thread.sleep(200);
        }
        adbd.stop();
    }

}
