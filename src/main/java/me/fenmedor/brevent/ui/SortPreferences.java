/*
 * Reads the saved sort choice, which is stored as a string, and turns it into an index that is
 * always in range.
 */
package me.fenmedor.brevent.ui;

import android.content.Context;

import me.fenmedor.brevent.R;

/**
 * The sort method chosen on the settings screen, as an index into R.array.sort_method.
 */
public final class SortPreferences {

    public static final String KEY = "brevent_sort";

    private SortPreferences() {

    }

    public static int getSortIndex(Context context) {
        // "0" when nothing is stored.
        String value = PreferenceHelper.getContextPreferences(context).getString(KEY, "0");
        int size = context.getResources().getStringArray(R.array.sort_method).length;
        try {
            int index = Integer.parseInt(value);
            // An index outside the array, such as "5" with three methods, or text that is not a
            // number, falls back to 0.
            if (index >= 0 && index < size) {
                return index;
            }
        } catch (NumberFormatException e) {
            DebugLog.w("invalid sort: " + value, e);
        }
        return 0;
    }

}
