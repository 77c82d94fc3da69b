/*
 * Holds twelve mode ints and six ascending resource id arrays; array names differ from
 * same-content arrays in sibling classes.
 */
package app.res.styles;

// Styleable attribute arrays and their indices.
public final class ViewAttrGroups {
    /**
     * Modes cover 0 to 11, with ZERO and ELEVEN declared after TEN; that range matches the
     * positions of the twelve-entry arrays colorAttrs and panelAttrs.
     */
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;
    public static final int MODE_FOUR = 4;
    public static final int MODE_FIVE = 5;
    public static final int MODE_SIX = 6;
    public static final int MODE_SEVEN = 7;
    public static final int MODE_EIGHT = 8;
    public static final int MODE_NINE = 9;
    public static final int MODE_TEN = 10;
    public static final int MODE_ZERO = 0;
    public static final int MODE_ELEVEN = 11;

    public static final int[] frameAttrs = {
            16843173,
            16843551,
            2130968625
    };
    /**
     * Holds the seven ids that AttrGroups and ColorAttrGroups name gridAttrs, not their
     * trackAttrs.
     */
    public static final int[] trackAttrs = {
            2130968988,
            2130968989,
            2130968990,
            2130968991,
            2130968992,
            2130968993,
            2130968994
    };
    /**
     * Holds the ten ids that ColorAttrGroups names trackAttrs and AttrGroups names toggleAttrs.
     */
    public static final int[] gridAttrs = {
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
    public static final int[] sizeAttrs = {
            16843173,
            16844052
    };
    /**
     * Twelve ids in ascending order, none shared with the other arrays here.
     */
    public static final int[] panelAttrs = {
            16842948,
            16842987,
            16842993,
            2130968960,
            2130968961,
            2130968962,
            2130968963,
            2130968964,
            2130969092,
            2130969363,
            2130969411,
            2130969422
    };
}
