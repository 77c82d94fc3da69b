/*
 * Base activity that tracks system window insets and passes changes to subclasses. On O_MR1 and
 * later, setActionBar requests layout behind the system bars and hooks the toolbar's insets
 * listener. That listener pushes the toolbar down by the top inset, records both insets and fires
 * the change hooks, and subclasses then add margin or padding to views from the stored bottom
 * inset. The activity also recreates itself when the night-mode bits differ from the ui mode saved
 * at creation.
 */
package me.fenmedor.brevent.ui;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Toolbar;

public abstract class InsetsActivity extends BaseActivity {

    /**
     * Written from the insets callback and read by the getter and apply helpers.
     */
    private volatile int topInset;
    private volatile int bottomInset;

    private WindowInsets onApplyInsets(View v, WindowInsets insets) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
        params.topMargin = this.updateInsets(insets);
        return insets.consumeSystemWindowInsets();
    }

    public int getBottomInset() {
        return bottomInset;
    }

    public int computeBottomInset(WindowInsets insets) {
        // From Q on only the tappable part of the bottom area counts, otherwise the whole system
        // window inset.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return insets.getTappableElementInsets().bottom;
        } else {
            return insets.getSystemWindowInsetBottom();
        }
    }

    /**
     * Hooks fire only on a change, and the top inset is returned for use as the toolbar margin.
     */
    protected int updateInsets(WindowInsets insets) {
        int top = insets.getSystemWindowInsetTop();
        if (topInset != top) {
            topInset = top;
            onTopInsetChanged(top);
        }
        int bottom = computeBottomInset(insets);
        if (bottomInset != bottom) {
            bottomInset = bottom;
            onBottomInsetChanged(bottom);
        }
        return top;
    }

    protected void onTopInsetChanged(int topInset) {

    }

    protected void onBottomInsetChanged(int bottomInset) {

    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Defaults to the new ui mode, so when nothing is stored no recreate happens.
        int prev = PreferenceHelper.getActivityPreferences(this).getInt("config-ui-mode", configuration.uiMode);
        if ((prev & Configuration.UI_MODE_NIGHT_MASK) != (configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK)) {
            super.recreate();
        }
    }

    @Override
    protected void onCreate(Bundle state) {
        Configuration configuration = this.getResources().getConfiguration();
        PreferenceHelper.getContextPreferences(this).edit().putInt("config-ui-mode", configuration.uiMode).apply();
        super.onCreate(state);
    }

    @Override
    public void setActionBar(Toolbar toolbar) {
        if (toolbar != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            toolbar.setOnApplyWindowInsetsListener(this::onApplyInsets);
            View decor = this.getWindow().getDecorView();
            int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            decor.setSystemUiVisibility(decor.getSystemUiVisibility() | flags);
        }
        super.setActionBar(toolbar);
    }

    protected void applyBottomMargin(View view) {
        if (view == null) {
            return;
        }
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        // Only raises the margin, so a larger margin from the layout is kept; the padding helper
        // below works the same way.
        if (params.bottomMargin < bottomInset) {
            params.bottomMargin = bottomInset;
        }
    }

    protected void applyBottomPadding(View view) {
        if (view == null) {
            return;
        }
        if (view.getPaddingBottom() < bottomInset) {
            view.setPadding(view.getPaddingLeft(), view.getPaddingTop(), view.getPaddingRight(), bottomInset);
        }
    }

}
