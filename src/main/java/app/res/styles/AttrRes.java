/*
 * Holds one compile-time int constant that callers receive inlined.
 */
package app.res.styles;

public final class AttrRes {
    public static final int attrRef = 2130969358;
}
