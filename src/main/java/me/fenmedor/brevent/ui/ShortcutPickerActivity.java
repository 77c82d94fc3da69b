/*
 * Launcher-style picker that answers a create-shortcut request with a shortcut that runs a brevent
 * command for the chosen app. onCreate finishes at once unless the intent is
 * ACTION_CREATE_SHORTCUT and the application's remaining plus server days reach the subclass
 * minimum. makeListItems drops this app and any package the subclass rejects, and a tap builds the
 * shortcut through createShortcut and returns it as the result. Icons are turned into bitmaps,
 * greyed for type 0 and possibly badged with this app's icon.
 */
package me.fenmedor.brevent.ui;

import android.annotation.SuppressLint;
import android.app.LauncherActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import java.util.Iterator;
import java.util.List;

import me.fenmedor.brevent.R;
import me.fenmedor.common.util.PropertyUtils;

public abstract class ShortcutPickerActivity extends LauncherActivity {

    /**
     * Type 0 maps to launch-instant and 1 to launch-gms; any other type throws.
     */
    @SuppressLint("WrongConstant")
    public static ShortcutInfoCompat createShortcut(Context context, int type, String packageName, String label, Drawable icon) {
        String command;

        switch (type) {
            case 0:
                command = "launch-instant " + packageName;
                break;
            case 1:
                command = "launch-gms " + packageName;
                break;
            default:
                throw new UnsupportedOperationException();
        }

        // For example launch-gms com.example.app gives the id launch-gms-com.example.app, so each
        // package and type pair has one shortcut id.
        String id = command.replace(" ", "-");

        Intent intent = new Intent(BreventCmd.ACTION_COMMAND);
        intent.setComponent(new ComponentName(context, BreventCmd.class));
        intent.putExtra(BreventCmd.EXTRA_COMMAND, command);
        // The command activity starts in a fresh task kept out of recents.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        intent.addFlags(flags);
        Bitmap bitmap = toBitmap(icon);
        if (type == 0) {
            // Zero saturation draws the icon in greyscale into a new bitmap.
            Bitmap monoBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(monoBitmap);
            Paint paint = new Paint();
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
            paint.setColorFilter(filter);
            canvas.drawBitmap(bitmap, 0, 0, paint);
            bitmap = monoBitmap;
        }
        return new ShortcutInfoCompat.Builder(context, id)
                .setActivity(new ComponentName(context, BreventActivity.class))
                .setIntent(intent)
                .setShortLabel(label)
                .setIcon(IconCompat.createWithBitmap(applyBadge(context, bitmap)))
                .build();
    }

    private static Bitmap applyBadge(Context context, Bitmap bitmap) {
        Drawable drawable;
        // On O and later the badge is skipped unless the log.tag.brevent.shortcut.badge property
        // is force, ignoring case. Below O the con mipmap is the badge, and when forced on O and
        // later it is BreventActivity's icon.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !isForced(PropertyUtils.getString("log.tag.brevent.shortcut.badge", ""))) {
            return bitmap;
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            drawable = context.getDrawable(R.mipmap.con);
        } else {
            PackageManager pm = PackageUtils.getPackageManager(context);
            drawable = pm.resolveActivity(new Intent(context, BreventActivity.class), 0)
                    .activityInfo
                    .loadIcon(pm);
        }
        if (drawable == null) {
            return bitmap;
        }
        return drawBadge(drawable, bitmap);
    }

    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            // A BitmapDrawable hands back its own bitmap, which is why the greyscale and badge
            // steps draw into new bitmaps.
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Other drawables are drawn at their intrinsic size.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    protected abstract boolean isAllowedPackage(String packageName);

    @SuppressLint("WrongConstant")
    @Override
    protected Intent getTargetIntent() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public final List<ListItem> makeListItems() {
        List<ListItem> items = super.makeListItems();
        Iterator<ListItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            String packageName = iterator.next().packageName;
            // This app is always removed, whatever isAllowedPackage says.
            if ("me.fenmedor.brevent".equals(packageName) || !isAllowedPackage(packageName)) {
                iterator.remove();
            }
        }
        return items;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent == null || !Intent.ACTION_CREATE_SHORTCUT.equals(intent.getAction())) {
            finish();
            return;
        }
        BreventBaseApplication application = (BreventBaseApplication) getApplication();
        // For example 3 remaining plus 2 server days against a minimum of 7 finishes the picker.
        if ((application.getTotalRemaining() + application.getServerDays()) < getMinVersionCode()) {
            finish();
        }
    }

    protected abstract int getMinVersionCode();

    protected abstract int getShortcutType();

    @SuppressLint("WrongConstant")
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        ListItem item = itemForPosition(position);
        String label = item.label.toString();
        ResolveInfo resolveInfo = item.resolveInfo;
        // The icon comes from the resolved launcher activity rather than the whole package.
        Drawable drawable = resolveInfo.activityInfo.loadIcon(getPackageManager());
        ShortcutInfoCompat shortcut = createShortcut(this, getShortcutType(), item.packageName, label, drawable);
        Intent result = ShortcutManagerCompat.createShortcutResultIntent(this, shortcut);
        setResult(RESULT_OK, result);
        finish();
    }

    private static boolean isForced(String state) {
        return "force".equalsIgnoreCase(state);
    }

    private static Bitmap drawBadge(Drawable logo, Bitmap icon) {
        // A mutable copy is drawn on, leaving the source bitmap untouched.
        Bitmap badged = icon.copy(icon.getConfig(), true);
        int w = icon.getWidth();
        int h = icon.getHeight();
        // Bounds are in 48ths of the icon: for a 96-pixel icon a large screen places the badge
        // from 52 to 88, other screens from 60 to 96, in the bottom-right corner.
        if (ScreenUtils.isLargeScreen()) {
            logo.setBounds(w * 26 / 48, h * 26 / 48, w * 44 / 48, h * 44 / 48);
        } else {
            logo.setBounds(w * 30 / 48, h * 30 / 48, w, h);
        }

        Canvas canvas = new Canvas(badged);
        logo.draw(canvas);

        return badged;
    }

    @Override
    public PackageManager getPackageManager() {
        return PackageUtils.getPackageManager(this);
    }

}
