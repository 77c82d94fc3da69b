/*
 * Runs the app's declared instrumentation under Robolectric against faked subscriptions, then
 * reads back what it overrode. setSubscriptions registers active subscription ids with the shadow
 * SubscriptionManager and returns the CarrierConfigManager, whose shadow holds one config per
 * subscription. Each test seeds those configs, calls runInstrumentation, then compares key sets.
 * The expected rule is that only the five listed keys are sent. A key goes out when it is absent
 * or false, and all five go out when the config reads as null.
 */
package me.fenmedor.brevent.server;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityThread;
import android.app.Application;
import android.app.IInstrumentationWatcher;
import android.app.IUiAutomationConnection;
import android.app.Instrumentation;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.telephony.CarrierConfigManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.Arrays;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class CarrierInstrumentationTest {

    /**
     * Does the host's part of `am instrument me.fenmedor.brevent/.server.CarrierInstrumentation`:
     * finds the declared instrumentation, creates it, binds it to the process and calls onCreate.
     */
    static void runInstrumentation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only instrumentation[0] is used, so the manifest must list CarrierInstrumentation first.
        InstrumentationInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_INSTRUMENTATION).instrumentation[0];
        ComponentName component = new ComponentName(info.packageName, info.name);
        // newInstance needs a public no-argument constructor on the instrumentation class.
        Instrumentation instrumentation = (Instrumentation) app.getClassLoader()
                .loadClass(component.getClassName()).newInstance();
        ActivityThread thread = ActivityThread.currentActivityThread();
        // handleBindApplication makes the profiler that finishInstrumentation reads.
        ReflectionHelpers.setField(thread, "mProfiler", ReflectionHelpers.callConstructor(
                Class.forName("android.app.ActivityThread$Profiler")));
        // init is hidden, so it is called reflectively with the app as both contexts, the
        // component, and a null watcher and UI automation connection.
        ReflectionHelpers.callInstanceMethod(Instrumentation.class, instrumentation, "init",
                ClassParameter.from(ActivityThread.class, thread),
                ClassParameter.from(Context.class, app),
                ClassParameter.from(Context.class, app),
                ClassParameter.from(ComponentName.class, component),
                ClassParameter.from(IInstrumentationWatcher.class, null),
                ClassParameter.from(IUiAutomationConnection.class, null));
        // The tests assert right after this returns, so any work onCreate starts must be done by
        // then.
        instrumentation.onCreate(new Bundle());
    }

    private static TreeSet<String> keys(PersistableBundle bundle) {
        // Sorting gives a failing assertion a stable key order to print.
        return new TreeSet<>(bundle.keySet());
    }

    private static CarrierConfigManager setSubscriptions(int... subIds) {
        Application app = RuntimeEnvironment.getApplication();
        SubscriptionInfo[] infos = new SubscriptionInfo[subIds.length];
        for (int i = 0; i < subIds.length; ++i) {
            // Only the id is set; every other subscription field keeps the builder's default.
            infos[i] = SubscriptionInfoBuilder.newBuilder().setId(subIds[i]).buildSubscriptionInfo();
        }
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(infos);
        return app.getSystemService(CarrierConfigManager.class);
    }

    @Test
    public void sendsOnlyMissingKeysAndEveryKeyWhenConfigIsUnreadable() throws Exception {
        // Subscription 1 gets a partial config and subscription 2 an unreadable one.
        CarrierConfigManager carrier = setSubscriptions(1, 2);
        PersistableBundle held = new PersistableBundle();
        held.putBoolean("carrier_volte_available_bool", true);
        held.putBoolean("vonr_enabled_bool", true);
        held.putBoolean("carrier_vt_available_bool", false);
        shadowOf(carrier).setConfigForSubId(1, held);
        // The framework answers null for a config it cannot read.
        shadowOf(carrier).setConfigForSubId(2, null);

        runInstrumentation();

        // Read back: the shadow answers the last override of a subscription.
        PersistableBundle sent1 = carrier.getConfigForSubId(1);
        // Example: volte and vonr held true and are left out, vt held false so it is sent as true,
        // and cross_sim and ss_over_ut were absent so they are added.
        assertEquals(new TreeSet<>(Arrays.asList("carrier_cross_sim_ims_available_bool",
                "carrier_supports_ss_over_ut_bool", "carrier_vt_available_bool")), keys(sent1));
        assertEquals(true, sent1.getBoolean("carrier_vt_available_bool"));
        // With no readable config, all five keys are sent.
        assertEquals(new TreeSet<>(Arrays.asList("carrier_cross_sim_ims_available_bool",
                "carrier_supports_ss_over_ut_bool", "carrier_volte_available_bool",
                "carrier_vt_available_bool", "vonr_enabled_bool")),
                keys(carrier.getConfigForSubId(2)));
    }

    @Test
    public void leavesSubscriptionHoldingEveryValueAlone() throws Exception {
        CarrierConfigManager carrier = setSubscriptions(3);
        PersistableBundle held = new PersistableBundle();
        // All five keys hold true, so none needs sending.
        for (String key : new String[] {"carrier_volte_available_bool", "carrier_vt_available_bool",
                "carrier_cross_sim_ims_available_bool", "carrier_supports_ss_over_ut_bool",
                "vonr_enabled_bool"}) {
            held.putBoolean(key, true);
        }
        // This unrelated key marks the held bundle, so reading 7 back shows the bundle was not
        // replaced.
        held.putInt("some_other_int", 7);
        shadowOf(carrier).setConfigForSubId(3, held);

        runInstrumentation();

        // No override was made: the config read back is still the one held.
        assertEquals(7, carrier.getConfigForSubId(3).getInt("some_other_int"));
    }

}
