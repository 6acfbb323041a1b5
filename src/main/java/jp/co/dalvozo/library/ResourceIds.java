/*
 * Gives the viewer twelve drawable ids for six colours, green, orange, purple, red, white and
 * yellow, each with one note_ drawable and one icon_ drawable.
 */
package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class ResourceIds {
    /**
     * Despite the colorName prefix, these six fields hold drawable ids, not string ids.
     */
    public static final int colorNameGreen = R.drawable.note_green;
    public static final int colorNameOrange = R.drawable.note_orange;
    public static final int colorNamePurple = R.drawable.note_purple;
    public static final int colorNameRed = R.drawable.note_red;
    public static final int colorNameWhite = R.drawable.note_white;
    public static final int colorNameYellow = R.drawable.note_yellow;
    /**
     * The icon fields list the colours in the same order as the colorName fields.
     */
    public static final int iconGreen = R.drawable.icon_green;
    public static final int iconOrange = R.drawable.icon_orange;
    public static final int iconPurple = R.drawable.icon_purple;
    public static final int iconRed = R.drawable.icon_red;
    public static final int iconWhite = R.drawable.icon_white;
    public static final int iconYellow = R.drawable.icon_yellow;
}
