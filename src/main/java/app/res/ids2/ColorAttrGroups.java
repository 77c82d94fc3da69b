/*
 * Holds positional mode and flag ints plus ascending resource id arrays; several arrays repeat
 * AttrGroups contents as separate objects.
 */
package app.res.ids2;

// Styleable attribute arrays and their indices.
public final class ColorAttrGroups {
    /**
     * Mode values run 0 to 2 but are declared out of numeric order, with CENTER, the highest,
     * first.
     */
    public static final int MODE_CENTER = 2;
    public static final int MODE_START = 0;
    public static final int MODE_END = 1;
    /**
     * Off and on map to 0 and 1.
     */
    public static final int FLAG_OFF = 0;
    public static final int FLAG_ON = 1;
    public static final int[] iconAttrs = {
            2130969348,
            2130969390
    };
    /**
     * Same three ids as AttrGroups.boxAttrs, in a separate array, so edits to one do not reach the
     * other.
     */
    public static final int[] labelAttrs = {
            16843173,
            16843551,
            2130968625
    };
    public static final int[] gridAttrs = {
            2130968988,
            2130968989,
            2130968990,
            2130968991,
            2130968992,
            2130968993,
            2130968994
    };
    public static final int[] trackAttrs = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130968986,
            2130968995,
            2130968996,
            2130968997,
            2130969601
    };
    public static final int[] sheetAttrs = {
            16842755,
            16842960,
            16842961
    };
    /**
     * This is sheetAttrs without its middle id 16842960, so positions after the first shift down
     * by one.
     */
    public static final int[] sheetSubAttrs = {
            16842755,
            16842961
    };
    public static final int[] textAttrs = {
            16843165,
            16843166,
            16843169,
            16843170,
            16843171,
            16843172,
            16843265,
            16843275,
            16844048,
            16844049,
            16844050,
            16844051
    };
    public static final int[] sizeAttrs = {
            16843173,
            16844052
    };
}
