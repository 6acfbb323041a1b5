package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class DrawableRes {
    public static final int selectedBackground = R.drawable.selected_background;
}
