/*
 * Base for the app's dialogs. It tracks a stopped flag like BaseActivity and stores field texts in
 * preferences on request. When the dialog next starts, it refills empty fields from those
 * preferences. It also hides the soft keyboard and dismisses in a way that still works after the
 * host saved its state. saveTexts must be called by subclasses; the restore runs by itself in
 * onStart.
 */
package me.fenmedor.brevent.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

/**
 * Dialog fragment base: tracks the stopped state, keeps typed field texts for the next time the
 * dialog opens, and hides the soft keyboard.
 */
public abstract class BaseDialogFragment extends DialogFragment {

    /**
     * Keys are this prefix plus the field's resource entry name: a field whose entry name is
     * "port" is kept under "dialog_text_port". No dialog name is part of the key, so same-named
     * fields in different dialogs share one text within a preference file.
     */
    private static final String TEXT_PREFIX = "dialog_text_";

    /**
     * True until onStart, like BaseActivity's flag.
     */
    private volatile boolean stopped = true;

    @Override
    public void onStart() {
        super.onStart();
        stopped = false;
        // The restore runs in onStart, once the dialog's views exist, so fields from
        // onCreateDialog can be filled.
        restoreTexts();
    }

    @Override
    public void onStop() {
        stopped = true;
        super.onStop();
    }

    public boolean isStopped() {
        return stopped;
    }

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    private String textKey(int id) {
        // getResourceEntryName throws Resources.NotFoundException for an id that has no resource
        // name.
        return TEXT_PREFIX + getResources().getResourceEntryName(id);
    }

    /**
     * Keeps the text of each listed field, so it is filled in again when the dialog next opens.
     */
    protected void saveTexts(int... ids) {
        Dialog dialog = getDialog();
        FragmentActivity activity = getActivity();
        // Nothing is saved once the dialog or its activity is gone.
        if (dialog == null || activity == null) {
            return;
        }
        SharedPreferences.Editor editor = PreferenceHelper.getContextPreferences(activity).edit();
        for (int id : ids) {
            View view = dialog.findViewById(id);
            // Ids that are missing or are not EditText fields are skipped.
            if (view instanceof EditText) {
                editor.putString(textKey(id), ((EditText) view).getText().toString());
            }
        }
        editor.apply();
    }

    private void restoreTexts() {
        Dialog dialog = getDialog();
        FragmentActivity activity = getActivity();
        // Without a window there is no view tree to walk.
        if (dialog == null || activity == null || dialog.getWindow() == null) {
            return;
        }
        SharedPreferences preferences = PreferenceHelper.getContextPreferences(activity);
        // Walks the whole tree from the decor view, so fields nested at any depth are found.
        restoreTexts(preferences, dialog.getWindow().getDecorView());
    }

    private void restoreTexts(SharedPreferences preferences, View view) {
        if (view instanceof EditText) {
            EditText editText = (EditText) view;
            // Only empty fields with an id are filled, so text the user typed or the framework
            // restored is never overwritten.
            if (view.getId() != View.NO_ID && editText.getText().length() == 0) {
                try {
                    String text = preferences.getString(textKey(view.getId()), null);
                    if (text != null) {
                        editText.setText(text);
                    }
                } catch (Resources.NotFoundException e) {
                    // a generated id has no name to keep its text under
                }
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Depth-first: each child is visited in order, and child groups recurse.
            for (int i = 0, count = group.getChildCount(); i < count; ++i) {
                restoreTexts(preferences, group.getChildAt(i));
            }
        }
    }

    protected void hideSoftInput(int id) {
        Dialog dialog = getDialog();
        FragmentActivity activity = getActivity();
        if (dialog == null || activity == null) {
            return;
        }
        View view = dialog.findViewById(id);
        // The service can be null, which is checked together with the view below.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (view != null && imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Dismisses even after the host saved its state, where a plain dismiss would throw.
     */
    protected void dismissDialog() {
        // Without a fragment manager the fragment is not attached, so there is nothing to dismiss.
        if (getFragmentManager() == null) {
            return;
        }
        if (isStateSaved()) {
            dismissAllowingStateLoss();
        } else {
            dismiss();
        }
    }

}
