/*
 * Holds four int resource id constants, which the compiler copies into each class that reads them.
 */
package app.res.ids;

/**
 * Resource id constants.
 */
public final class ColorIds {
    public final static int colorPrimary = 2131296592;
    public final static int colorPanel = 2131296593;
    public final static int colorDefault = 2131296421;
    public final static int colorInput = 2131296422;
}
