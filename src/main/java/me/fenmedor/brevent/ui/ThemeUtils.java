/*
 * Resolves a theme attribute to a color, following references to a color resource.
 */
package me.fenmedor.brevent.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

public class ThemeUtils {

    public static int resolveColor(Context context, int resid) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(resid, typedValue, true);
        // An unset attribute yields black; an inline color is used directly, and anything else is
        // read as a color resource id.
        if (typedValue.type == TypedValue.TYPE_NULL) {
            return Color.BLACK;
        }
        if (isColorType(typedValue.type)) {
            return typedValue.data;
        } else {
            return ContextCompat.getColor(context, typedValue.resourceId);
        }
    }

    private static boolean isColorType(int type) {
        return type >= TypedValue.TYPE_FIRST_COLOR_INT && type <= TypedValue.TYPE_LAST_COLOR_INT;
    }

}
