/*
 * Three consecutive int constants; dimenLeft is lowest, then dimenRight, then dimenTop.
 */
package app.res.styles;

public final class SizeRes {
    public static final int dimenTop = 2131165331;
    public static final int dimenLeft = 2131165329;
    public static final int dimenRight = 2131165330;
}
