/*
 * A headless activity that opens another package's launcher activity and then finishes. Nothing
 * happens when the extra is missing, the package has no launch intent or the start fails.
 */
package me.fenmedor.brevent.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opens the launcher activity of the package named in {@link Intent#EXTRA_PACKAGE_NAME}, then
 * finishes.
 */
public class BreventLauncher extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String packageName = getIntent().getStringExtra(Intent.EXTRA_PACKAGE_NAME);
        if (packageName != null) {
            // Null when the package is not installed or has no launcher activity, in which case
            // nothing is opened.
            Intent intent = PackageUtils.getPackageManager(this).getLaunchIntentForPackage(packageName);
            if (intent != null) {
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException | SecurityException e) {
                    DebugLog.w("cannot open " + packageName, e);
                }
            }
        }
        // Finishes on every path, so this activity never stays on screen.
        finish();
    }

}
