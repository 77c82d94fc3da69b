package app.res.ids;

/**
 * Resource id constant.
 */
public final class DrawableIds {
    /**
     * Compile-time constant: classes using it keep the old value until they are recompiled.
     */
    public final static int drawableDefault = 2131755302;
}
