/*
 * Holds seven mode ints, two flags and seven resource id arrays, each ascending; five arrays
 * repeat sibling contents, some under other names.
 */
package app.res.themes;

// Styleable attribute arrays and their indices.
public final class ThemeAttrGroups {
    /**
     * Modes span 0 to 6 with BASE, value 1, declared last; the seven values match the seven
     * positions of panelAttrs and gridAttrs.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_SHEET = 2;
    public static final int MODE_DRAG = 3;
    public static final int MODE_ADJUST = 4;
    public static final int MODE_FLOAT = 5;
    public static final int MODE_SIDE = 6;
    public static final int MODE_BASE = 1;
    public static final int FLAG_OFF = 0;
    public static final int FLAG_ON = 1;

    public static final int[] frameAttrs = {
            16843173,
            16843551,
            2130968625
    };
    /**
     * Two ids found in no other array of these classes.
     */
    public static final int[] trackAttrs = {
            2130969084,
            2130969435
    };
    /**
     * Seven ids, none shared with another array in this class.
     */
    public static final int[] panelAttrs = {
            16842931,
            2130969093,
            2130969094,
            2130969095,
            2130969144,
            2130969154,
            2130969155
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
    /**
     * Same ten ids ColorAttrGroups calls trackAttrs and ViewAttrGroups calls gridAttrs.
     */
    public static final int[] listAttrs = {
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
    public static final int[] colorAttrs = {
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
    /**
     * Its first id repeats the first entry of frameAttrs.
     */
    public static final int[] sizeAttrs = {
            16843173,
            16844052
    };
}
