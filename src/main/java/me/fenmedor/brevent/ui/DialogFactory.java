/*
 * Builds the plain alert dialogs used around the app and adds the open-app entry to context menus.
 */
package me.fenmedor.brevent.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;

import me.fenmedor.brevent.R;

/**
 * The app's one dialog-builder helper.
 */
public class DialogFactory {

    private DialogFactory() {

    }

    public static AlertDialog.Builder createBuilder(Context context) {
        return new AlertDialog.Builder(context);
    }

    /**
     * A message dialog over the given content view's window, with an ok button.
     */
    public static AlertDialog make(Activity activity, View view, CharSequence message) {
        // The dialog is built from the view's context when there is a view, and from the activity
        // otherwise.
        AlertDialog.Builder builder = createBuilder(view != null ? view.getContext() : activity);
        builder.setMessage(message);
        // With a null listener, the button just dismisses the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        return builder.create();
    }

    /**
     * Adds the "open" entry for a package that has a launcher activity. The entry carries the
     * launch intent, so an unconsumed click starts it.
     */
    public static void addPackageMenu(Activity activity, Menu menu, String packageName) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        // A package with no launch intent gets no entry.
        if (intent != null) {
            // The item id is the string's resource id, so a click handler can recognise this entry
            // by R.string.context_menu_open.
            menu.add(0, R.string.context_menu_open, 0, activity.getString(R.string.context_menu_open))
                    .setIntent(intent);
        }
    }

}
