/*
 * Receives launcher app-change callbacks and forwards single-package add, change and remove events
 * for the owner's user to the owner. The bulk availability, suspension, loading-progress and
 * shortcut callbacks are accepted and do nothing.
 */
package me.fenmedor.brevent.server;

import android.content.pm.IOnAppsChangedListener;
import android.content.pm.ParceledListSlice;
import android.os.Bundle;
import android.os.UserHandle;

public class PackageChangeListener extends IOnAppsChangedListener.Stub {

    private final EventHandlerBridge owner;

    public PackageChangeListener(EventHandlerBridge owner) {
        this.owner = owner;
    }

    @Override
    public void onPackageAdded(UserHandle user, String packageName) {
        // UserHandle.hashCode returns the user id, so events for any other user are dropped; the
        // same check guards all three forwarded callbacks.
        if (user.hashCode() == owner.getUserId()) {
            owner.handlePackageAdded(packageName);
        }
    }

    @Override
    public void onPackageChanged(UserHandle user, String packageName) {
        if (user.hashCode() == owner.getUserId()) {
            owner.handlePackageChanged(packageName);
        }
    }

    @Override
    public void onPackageRemoved(UserHandle user, String packageName) {
        if (user.hashCode() == owner.getUserId()) {
            owner.handlePackageRemoved(packageName);
        }
    }

    /**
     * Bulk events never reach the owner; only the three single-package callbacks above are
     * forwarded.
     */
    @Override
    public void onPackagesAvailable(UserHandle user, String[] packageNames, boolean replacing) {
    }

    @Override
    public void onPackagesUnavailable(UserHandle user, String[] packageNames, boolean replacing) {
    }

    @Override
    public void onPackagesSuspended(UserHandle user, String[] packageNames, Bundle launcherExtras) {
    }

    public void onPackagesSuspended(UserHandle user, String[] packageNames) {
    }

    @Override
    public void onPackagesUnsuspended(UserHandle user, String[] packageNames) {
    }

    @Override
    public void onPackageLoadingProgressChanged(UserHandle user, String packageName, float progress) {
        // ignore
    }

    @Override
    public void onShortcutChanged(UserHandle user, String packageName, ParceledListSlice parceledListSlice) {
        // ignore
    }
}
