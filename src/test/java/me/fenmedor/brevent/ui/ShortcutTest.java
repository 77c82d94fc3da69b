/*
 * Robolectric tests of the home-screen shortcut path. Picker activities are created through start
 * and must finish at once. ShortcutPickerActivity.createShortcut turns a type, package name, label
 * and icon into a shortcut whose intent targets BreventCmd. BreventCmd, started with such an
 * intent or with an unknown command, must finish while it is being created.
 */
package me.fenmedor.brevent.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.core.content.pm.ShortcutInfoCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

    /**
     * The icon is an in-memory 48×48 ARGB bitmap, so createShortcut gets a real Drawable without
     * any drawable resource.
     */
    private static Drawable icon(Context context) {
        return new BitmapDrawable(context.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        // Only create() runs, so a true isFinishing means finish() was already called while the
        // activity was being created.
        return controller.create().get();
    }

    @Test
    public void pickerAskedForShortcutAndItsCommand() {
        Context context = RuntimeEnvironment.getApplication();
        // asked for a shortcut, each picker runs its check: with nothing paid it closes, no result
        for (Class<? extends ShortcutPickerActivity> type : java.util.Arrays.asList(
                BreventShortcutInstant.class, BreventShortcutGms.class)) {
            ShortcutPickerActivity picker = start(type, new Intent(Intent.ACTION_CREATE_SHORTCUT));
            assertTrue(picker.isFinishing());
            // An activity that never calls setResult keeps Activity's default RESULT_CANCELED, so
            // this passes whether the picker cancels explicitly or sets nothing.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        }
        // the shortcut a tap returns: its id and its command for BreventCmd
        ShortcutInfoCompat shortcut = ShortcutPickerActivity.createShortcut(context, 1, "com.example.app",
                "Example", icon(context));
        // Type 1 gives the "launch-gms" prefix and type 0 gives "launch-instant". The id joins
        // prefix and package with a hyphen ("launch-gms-com.example.app"), and the command joins
        // them with a space ("launch-gms com.example.app").
        assertEquals("launch-gms-com.example.app", shortcut.getId());
        Intent intent = shortcut.getIntent();
        assertEquals(BreventCmd.ACTION_COMMAND, intent.getAction());
        assertEquals(BreventCmd.class.getName(), intent.getComponent().getClassName());
        assertEquals("launch-gms com.example.app", intent.getStringExtra(BreventCmd.EXTRA_COMMAND));
        assertEquals("launch-instant-com.example.app", ShortcutPickerActivity.createShortcut(context, 0,
                "com.example.app", "Example", icon(context)).getId());
        // BreventCmd started with it closes at once; unpaid, the level check keeps the command back
        assertTrue(start(BreventCmd.class, intent).isFinishing());
    }

    @Test
    public void unknownTypeAndOtherLaunches() {
        Context context = RuntimeEnvironment.getApplication();
        try {
            ShortcutPickerActivity.createShortcut(context, 2, "com.example.app", "Example", icon(context));
            // Type 2 matches neither prefix, so createShortcut must throw
            // UnsupportedOperationException; reaching fail() means a shortcut was returned
            // instead.
            fail();
        } catch (UnsupportedOperationException e) {
            // expected
        }
        // a launch that is not a shortcut request
        ShortcutPickerActivity picker = start(BreventShortcutGms.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(picker.isFinishing());
        assertNull(shadowOf(picker).getResultIntent());
        // BreventCmd refuses commands no picker builds
        assertEquals(-1, BreventCmd.getMinLevel("hidden"));
        assertEquals(-1, BreventCmd.getMinLevel(null));
        assertTrue(start(BreventCmd.class, new Intent(BreventCmd.ACTION_COMMAND)
                .putExtra(BreventCmd.EXTRA_COMMAND, "hidden")).isFinishing());
    }

}
