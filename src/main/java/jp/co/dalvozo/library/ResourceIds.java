package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class ResourceIds {
    public static final int colorNameGreen = R.string.colorNameGreen;
    public static final int colorNameOrange = R.string.colorNameOrange;
    public static final int colorNamePurple = R.string.colorNamePurple;
    public static final int colorNameRed = R.string.colorNameRed;
    public static final int colorNameWhite = R.string.colorNameWhite;
    public static final int colorNameYellow = R.string.colorNameYellow;
    public static final int iconGreen = R.drawable.icon_green;
    public static final int iconOrange = R.drawable.icon_orange;
    public static final int iconPurple = R.drawable.icon_purple;
    public static final int iconRed = R.drawable.icon_red;
    public static final int iconWhite = R.drawable.icon_white;
    public static final int iconYellow = R.drawable.icon_yellow;
}
