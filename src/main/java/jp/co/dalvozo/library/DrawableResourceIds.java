/*
 * Gives more drawables fixed names, among them icons, line widths, styles and tip page images.
 * closeIcon, iconClose and navigationIcon reference the same R fields as in DrawableIds, and
 * selectedBackground the same one as DrawableRes, so both names hold one id and changing that
 * resource changes both.
 */
package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class DrawableResourceIds {
    public static final int actionBarIcon = R.drawable.action_bar_icon;
    public static final int closeIcon = R.drawable.close_icon;
    public static final int emptyIcon = R.drawable.empty_icon;
    public static final int fontButtonIcon = R.drawable.font_button_icon;
    /**
     * ic_pause and ic_play keep the resources' snake-case spelling and are different drawables
     * from the play and pause pairs in DrawableIds.
     */
    public static final int ic_pause = R.drawable.ic_pause;
    public static final int ic_play = R.drawable.ic_play;
    public static final int iconBack = R.drawable.icon_back;
    public static final int iconClose = R.drawable.icon_close;
    public static final int iconIdChecked = R.drawable.icon_id_checked;
    public static final int iconIdUnchecked = R.drawable.icon_id_unchecked;
    public static final int lineWidthMedium = R.drawable.line_width_medium;
    public static final int lineWidthThick = R.drawable.line_width_thick;
    public static final int lineWidthThin = R.drawable.line_width_thin;
    public static final int navigationIcon = R.drawable.navigation_icon;
    public static final int noCommentsIcon = R.drawable.no_comments_icon;
    public static final int noImage = R.drawable.no_image;
    public static final int selectedBackground = R.drawable.selected_background;
    /**
     * styleIcon1 to styleIcon6 map to style_icon1 to style_icon6 by the same number.
     */
    public static final int styleIcon1 = R.drawable.style_icon1;
    public static final int styleIcon2 = R.drawable.style_icon2;
    public static final int styleIcon3 = R.drawable.style_icon3;
    public static final int styleIcon4 = R.drawable.style_icon4;
    public static final int styleIcon5 = R.drawable.style_icon5;
    public static final int styleIcon6 = R.drawable.style_icon6;
    public static final int tip1Page1Image = R.drawable.tip1_page1_image;
    public static final int tip1Page2Image = R.drawable.tip1_page2_image;
    public static final int tip1Page3Image = R.drawable.tip1_page3_image;
    public static final int tip1Page4Image = R.drawable.tip1_page4_image;
    public static final int tip2Page1Image = R.drawable.tip2_page1_image;
    public static final int tip2Page2Image = R.drawable.tip2_page2_image;
    public static final int tip3Page1Image = R.drawable.tip3_page1_image;
    /**
     * Only the first two pages of tip 3 have an Alt drawable; tip 1 has four page images and tip 2
     * has two, none with an Alt.
     */
    public static final int tip3Page1ImageAlt = R.drawable.tip3_page1_image_alt;
    public static final int tip3Page2Image = R.drawable.tip3_page2_image;
    public static final int tip3Page2ImageAlt = R.drawable.tip3_page2_image_alt;
    public static final int toggleIconAlternate = R.drawable.toggle_icon_alternate;
    public static final int toggleIconDefault = R.drawable.toggle_icon_default;
}
