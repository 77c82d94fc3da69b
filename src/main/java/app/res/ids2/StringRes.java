/*
 * Three distinct int constants, each inlined into callers at compile time.
 */
package app.res.ids2;

public final class StringRes {
    public static final int titleRes = 2131296668;
    public static final int subtitleRes = 2131296464;
    public static final int iconRes = 2131296597;
}
