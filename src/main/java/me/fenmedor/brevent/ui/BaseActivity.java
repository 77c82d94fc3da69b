/*
 * Base activity that keeps a stopped flag, so callers such as showDialogFragment can refuse
 * fragment transactions while the activity is not started or has already saved its state.
 */
package me.fenmedor.brevent.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Tracks whether the activity is stopped, so fragment transactions are not run after state is
 * saved.
 */
public abstract class BaseActivity extends FragmentActivity {

    /**
     * Starts as true, so the activity counts as stopped until its first onStart.
     */
    private volatile boolean stopped = true;

    @Override
    protected void onStart() {
        super.onStart();
        stopped = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Set before the superclass saves state, so no dialog is shown from this point until the
        // next onStart.
        stopped = true;
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        stopped = true;
        super.onStop();
    }

    public boolean isStopped() {
        return stopped;
    }

}
