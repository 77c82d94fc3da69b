package app.res.ids;

/**
 * Resource id constant.
 */
public final class DimenIds {
    /**
     * This is a compile-time constant, so every user holds its own copy of the value.
     */
    public final static int dimenSecondary = 2131230773;
}
