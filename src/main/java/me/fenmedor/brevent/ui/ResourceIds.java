/*
 * Groups fixed integer identifiers under named constants. Because they are literals, they do not
 * follow the ids in the generated R class.
 */
package me.fenmedor.brevent.ui;

public final class ResourceIds {

    public static final int buttonRes = 2131099749;

    public static final int titleRes = 2131099789;

    public static final int hintRes = 2131099790;

    public static final int messageRes = 2131099757;

    public static final int actionRes = 2131099655;

    public static final int detailsRes = 2131099760;

    public static final int iconRes = 2131099660;

    public static final int layoutRes = 2131099773;

    public static final int summaryRes = 2131099788;

}
