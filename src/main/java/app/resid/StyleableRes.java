/*
 * Declares arrays of attribute ids for styled-attribute lookups, plus small integer constants for
 * two enum-like option groups. Every array lists its ids in ascending numeric order, which
 * Android's styled-attribute lookup expects. An attribute's position in its array is the index
 * used to read its value from the resulting typed array.
 */
package app.resid;

public final class StyleableRes {

    /**
     * Seven consecutive ids, so their positions 0 to 6 follow numeric order directly.
     */
    public static final int[] frameAttrs = {
            2130969070,
            2130969071,
            2130969072,
            2130969073,
            2130969074,
            2130969075,
            2130969076
    };

    /**
     * The same id may appear in several arrays, as here and in sizeAttrs; its index differs per
     * array and must be read from the array in use.
     */
    public static final int[] imageAttrs = {
            16843173,
            16843551,
            16844359,
            2130968619,
            2130969166
    };

    /**
     * Inserting a new id must keep the numeric order, which shifts the index of every later entry.
     */
    public static final int[] layoutAttrs = {
            16844082,
            16844083,
            16844095,
            16844143,
            16844144,
            2130969068,
            2130969077,
            2130969078,
            2130969079,
            2130969720
    };

    public static final int[] shapeAttrs = {
            16842755,
            16842961
    };

    public static final int[] sizeAttrs = {
            16843173,
            16844052
    };

    public static final int[] stateAttrs = {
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

    public static final int[] textAttrs = {
            16842755,
            16842960,
            16842961
    };

    /**
     * The two groups share the value 0 for their "none" entries, so 0 alone doesn't say which
     * group a value came from.
     */
    public static final int alignCenter = 1;
    public static final int alignNone = 0;
    /**
     * Mode values run 0, 1, 2 for none, start and end.
     */
    public static final int modeEnd = 2;
    public static final int modeNone = 0;
    public static final int modeStart = 1;
}
