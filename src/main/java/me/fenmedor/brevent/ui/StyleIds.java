/*
 * Groups fixed integer style identifiers under named constants for code that refers to styles by
 * number. Because they are literals, they are compiled into callers and do not follow the
 * generated R class.
 */
package me.fenmedor.brevent.ui;

public final class StyleIds {

    public static final int styleDialog = 2131820650;

    public static final int styleButton = 2131820669;

    public static final int styleText = 2131820670;

    public static final int styleTitle = 2131820674;

    public static final int styleHint = 2131820675;

    public static final int styleLabel = 2131820676;

    public static final int styleDialogAlt = 2131820651;

    public static final int styleList = 2131820677;

    public static final int styleSwitch = 2131820678;

    public static final int styleDefault = 2131820647;

    public static final int styleCompact = 2131820652;

    public static final int styleBase = 2131820648;

    public static final int styleWide = 2131820653;

    public static final int styleFull = 2131820654;

}
