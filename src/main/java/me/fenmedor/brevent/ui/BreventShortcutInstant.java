/*
 * Sets up the shortcut picker for type 0 shortcuts: this class filters out no package, and the
 * minimum version code is MIN_LEVEL.
 */
package me.fenmedor.brevent.ui;

/**
 * Picker for "launch-instant" shortcuts (type 0): lists every launchable app but this one.
 */
public class BreventShortcutInstant extends ShortcutPickerActivity {

    static final int MIN_LEVEL = 1;

    @Override
    protected boolean isAllowedPackage(String packageName) {
        return true;
    }

    @Override
    protected int getMinVersionCode() {
        return MIN_LEVEL;
    }

    @Override
    protected int getShortcutType() {
        return 0;
    }

}
