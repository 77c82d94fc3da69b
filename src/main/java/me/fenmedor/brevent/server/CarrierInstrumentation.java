/*
 * Runs as an instrumentation that, on Android R or later with a UiAutomation available,
 * temporarily takes the shell's permission identity, asks for five IMS and VoLTE carrier config
 * booleans to be true on each active subscription, then drops that identity and finishes. For each
 * subscription it reads the current config and sends only the keys whose value is not already
 * true. The overrides are requested as persistent only when the running package is a system app.
 */
package me.fenmedor.brevent.server;

import android.app.Instrumentation;
import android.app.UiAutomation;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.os.Process;
import android.util.Log;

import java.util.Objects;

public class CarrierInstrumentation extends Instrumentation {

    /**
     * Looks up the package for the current uid and checks for FLAG_SYSTEM or
     * FLAG_UPDATED_SYSTEM_APP; an unknown uid name or a failed lookup leaves flags at 0, so the
     * result is false.
     */
    protected boolean isSystemApp() {
        PackageManager packageManager = getContext().getPackageManager();
        String packageName = packageManager.getNameForUid(Process.myUid());
        int flags = 0;
        if (packageName != null) {
            try {
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                flags = applicationInfo.flags;
            } catch (PackageManager.NameNotFoundException e) {
                Log.i("BreventCarrier", "Cannot find " + packageName, e);
            }
        }
        return (flags & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
    }

    protected void applyCarrierOverrides(Context context) {
        int[] subIds;
        try {
            subIds = CarrierConfigCompat.getActiveSubscriptionIdList();
        } catch (LinkageError | RuntimeException e) {
            Log.e("BreventCarrier", "cannot getActiveSubscriptionIdList", e);
            return;
        }
        // A null list stops the whole run, so no subscription is touched.
        if (subIds == null) {
            Log.e("BreventCarrier", "getActiveSubscriptionIdList return null");
            return;
        }
        PersistableBundle carrierOverrides = new PersistableBundle();
        carrierOverrides.putBoolean("carrier_volte_available_bool", true);
        carrierOverrides.putBoolean("carrier_vt_available_bool", true);
        carrierOverrides.putBoolean("carrier_cross_sim_ims_available_bool", true);
        carrierOverrides.putBoolean("carrier_supports_ss_over_ut_bool", true);
        carrierOverrides.putBoolean("vonr_enabled_bool", true);

        // Computed once and reused as the persistence flag for every overrideConfig call below.
        boolean system = isSystemApp();
        for (int subId : subIds) {
            PersistableBundle configBundle;
            try {
                configBundle = CarrierConfigCompat.getConfigForSubId(subId, context.getOpPackageName());
            } catch (LinkageError | RuntimeException e) {
                Log.i("BreventCarrier", "cannot getConfigForSubId", e);
                // With an empty bundle every override key counts as differing, so all five keys
                // are sent for this subscription.
                configBundle = new PersistableBundle();
            }
            PersistableBundle bundle = new PersistableBundle();
            for (String key : carrierOverrides.keySet()) {
                Object original = configBundle.get(key);
                Object override = carrierOverrides.get(key);
                // Example: a stored true for carrier_volte_available_bool matches and is skipped,
                // while a missing key gives null, which differs and is included.
                if (!Objects.equals(original, override)) {
                    bundle.putBoolean(key, (Boolean) override);
                }
            }
            Log.i("BreventCarrier", "subId: " + subId + ", overrides: " + bundle);
            // Skips the call when the carrier already has every value.
            if (!bundle.isEmpty()) {
                try {
                    CarrierConfigCompat.overrideConfig(subId, bundle, system);
                    Log.i("BreventCarrier",
                        "subId: " + subId + ", overrideConfig, persistent=" + system);
                } catch (LinkageError | RuntimeException e) {
                    Log.w("BreventCarrier", "subId: " + subId + ", cannot call overrideConfig", e);
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
        UiAutomation uiAutomation = getUiAutomation();
        Log.i("BreventCarrier", "onCreate, uid: " + Process.myUid() + ", uiAutomation: " + uiAutomation);
        // Shell identity adoption is only attempted on R and later and only when a UiAutomation
        // exists; otherwise nothing is applied.
        if (uiAutomation != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            uiAutomation.adoptShellPermissionIdentity();
            applyCarrierOverrides(getContext());
            uiAutomation.dropShellPermissionIdentity();
        }
        // Reached on every path, so the instrumentation always ends with result code 0.
        finish(0, new Bundle());
    }

}
