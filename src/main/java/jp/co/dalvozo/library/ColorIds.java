package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class ColorIds {
    public static final int accent = R.color.accent;
    public static final int highlight_fill = R.color.highlight_fill;
    public static final int iconTint = R.color.iconTint;
    public static final int itemText = R.color.itemText;
    public static final int itemTextSelected = R.color.itemTextSelected;
    public static final int menuBackground = R.color.menuBackground;
    public static final int navigationTint = R.color.navigationTint;
    public static final int positionMark = R.color.positionMark;
    public static final int primaryTint = R.color.primaryTint;
    public static final int secondaryTint = R.color.secondaryTint;
    public static final int selected_page_background = R.color.selected_page_background;
}
