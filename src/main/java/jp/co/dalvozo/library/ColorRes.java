package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class ColorRes {
    public static final int active = R.color.active;
    public static final int defaultColor = R.color.defaultColor;
    public static final int inactive = R.color.inactive;
    public static final int selected = R.color.selected;
    public static final int tint = R.color.tint;
}
