/*
 * Holds only resource ids; to get an actual colour, resolve the id through the resources, for
 * example with Context.getColor. Each constant is read from its R field when the class is loaded,
 * so the ids are the ones generated for this build.
 */
package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class ColorResourceIds {
    /**
     * Three numbered align colours, each a separate resource; adding a fourth needs both a new
     * color resource and a constant here.
     */
    public static final int alignColor1 = R.color.alignColor1;
    public static final int alignColor2 = R.color.alignColor2;
    public static final int alignColor3 = R.color.alignColor3;
    public static final int backgroundColor = R.color.backgroundColor;
    public static final int closeIconTint = R.color.closeIconTint;
    public static final int colorIdActive = R.color.colorIdActive;
    public static final int colorIdInactive = R.color.colorIdInactive;
    /**
     * The names copy their R fields as they stand, snake_case ones included, so a search for
     * either name finds the other.
     */
    public static final int control_bar_icon = R.color.control_bar_icon;
    public static final int currentPageBackground = R.color.currentPageBackground;
    public static final int highlightColor = R.color.highlightColor;
    public static final int itemBackground = R.color.itemBackground;
    public static final int itemBackgroundHighlighted = R.color.itemBackgroundHighlighted;
    public static final int pageItemBackground = R.color.pageItemBackground;
    /**
     * Six numbered pen colours, each its own resource; every one is an independent id, not an
     * offset from penColor1.
     */
    public static final int penColor1 = R.color.penColor1;
    public static final int penColor2 = R.color.penColor2;
    public static final int penColor3 = R.color.penColor3;
    public static final int penColor4 = R.color.penColor4;
    public static final int penColor5 = R.color.penColor5;
    public static final int penColor6 = R.color.penColor6;
    public static final int pressedOverlay = R.color.pressedOverlay;
    public static final int searchResultBackground = R.color.searchResultBackground;
    public static final int sound_control_icon = R.color.sound_control_icon;
    public static final int swatchStroke = R.color.swatchStroke;
    public static final int textColor = R.color.textColor;
    public static final int textSizeBackTint = R.color.textSizeBackTint;
    public static final int thumbnailPressed = R.color.thumbnailPressed;
    public static final int tocTitleText = R.color.tocTitleText;
    public static final int toolbarIconTint = R.color.toolbarIconTint;
    public static final int undoRedoTint = R.color.undoRedoTint;
}
