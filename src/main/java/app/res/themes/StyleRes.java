/*
 * A single compile-time int constant; changing it needs callers recompiled.
 */
package app.res.themes;

public final class StyleRes {
    public static final int styleRef = 2131820636;
}
