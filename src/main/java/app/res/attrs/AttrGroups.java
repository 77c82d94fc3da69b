/*
 * Groups resource id ints into public static arrays, each listed in ascending numeric order, for
 * callers to read by position; the class only holds constants.
 */
package app.res.attrs;

// Styleable attribute arrays and their indices.
public final class AttrGroups {
    /**
     * Zero, the first position in any of the arrays below.
     */
    public static final int DEFAULT_INDEX = 0;
    public static final int[] boxAttrs = {
            16843173,
            16843551,
            2130968625
    };
    public static final int[] labelAttr = {
            2130968916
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
     * Ten ids; ColorAttrGroups.trackAttrs holds the same ten in the same order.
     */
    public static final int[] toggleAttrs = {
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
     * Its first id also opens boxAttrs, so one id can appear in several groups.
     */
    public static final int[] sizeAttrs = {
            16843173,
            16844052
    };
}
