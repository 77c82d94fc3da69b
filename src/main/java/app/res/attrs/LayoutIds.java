/*
 * Holds a single int constant; callers get it inlined at compile time.
 */
package app.res.attrs;

public final class LayoutIds {
    public static final int value = 2130968907;
}
