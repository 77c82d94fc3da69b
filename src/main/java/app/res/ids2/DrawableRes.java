/*
 * Six int constants whose values form one consecutive run of six, declared out of numeric order;
 * iconHome holds the lowest.
 */
package app.res.ids2;

public final class DrawableRes {
    public static final int iconBack = 2130837506;
    public static final int iconForward = 2130837507;
    public static final int iconHome = 2130837504;
    public static final int iconSearch = 2130837508;
    public static final int iconMenu = 2130837505;
    public static final int iconClose = 2130837509;
}
