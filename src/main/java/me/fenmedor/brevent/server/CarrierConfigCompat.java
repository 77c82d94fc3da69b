/*
 * Calls the framework's SubscriptionManager and CarrierConfigManager through the application
 * running in this process, which ActivityThread.currentApplication supplies. Each public method
 * fetches that application fresh and turns an absent application, an absent service or a null
 * config into an exception, so callers never receive null. Reading a config can run as another
 * package by switching to that package's context first.
 */
package me.fenmedor.brevent.server;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PersistableBundle;
import android.telephony.CarrierConfigManager;
import android.telephony.SubscriptionManager;

/**
 * Reads subscriptions and reads or overrides carrier config through the framework's subscription
 * and carrier-config managers of the running application.
 */
public class CarrierConfigCompat {

    private CarrierConfigCompat() {
    }

    private static Context getApplication() {
        // Null in a process with no application attached, which is reported as an
        // IllegalStateException.
        Context context = ActivityThread.currentApplication();
        if (context == null) {
            throw new IllegalStateException("no application in this process");
        }
        return context;
    }

    private static CarrierConfigManager getCarrierConfigManager(Context context) {
        // getSystemService returns null when the service is not available on the device.
        CarrierConfigManager manager = context.getSystemService(CarrierConfigManager.class);
        if (manager == null) {
            throw new UnsupportedOperationException("no carrier config service");
        }
        return manager;
    }

    public static int[] getActiveSubscriptionIdList() {
        SubscriptionManager manager = getApplication().getSystemService(SubscriptionManager.class);
        if (manager == null) {
            throw new UnsupportedOperationException("no subscription service");
        }
        return manager.getActiveSubscriptionIdList();
    }

    /**
     * Reads the config as callingPackage. Throws when it cannot be read: the framework then
     * answers null.
     */
    public static PersistableBundle getConfigForSubId(int subId, String callingPackage) {
        Context context = getApplication();
        // The package context is built only when callingPackage differs from this process's op
        // package, so the read is attributed to the caller; a null callingPackage throws
        // NullPointerException here.
        if (!callingPackage.equals(context.getOpPackageName())) {
            try {
                context = context.createPackageContext(callingPackage, 0);
            } catch (PackageManager.NameNotFoundException e) {
                // An unknown package becomes an IllegalArgumentException that still carries the
                // cause.
                throw new IllegalArgumentException("no package " + callingPackage, e);
            }
        }
        PersistableBundle config = getCarrierConfigManager(context).getConfigForSubId(subId);
        // A null config is never returned; it becomes an exception.
        if (config == null) {
            throw new IllegalStateException("cannot read config of subId " + subId);
        }
        return config;
    }

    public static void overrideConfig(int subId, PersistableBundle overrides, boolean persistent) {
        CarrierConfigManager manager = getCarrierConfigManager(getApplication());
        // The three-argument form is used with true for a persistent override.
        if (persistent) {
            manager.overrideConfig(subId, overrides, true);
        } else {
            // The two-argument form is the framework's non-persistent override.
            manager.overrideConfig(subId, overrides);
        }
    }

}
