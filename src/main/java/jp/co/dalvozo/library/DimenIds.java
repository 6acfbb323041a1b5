package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class DimenIds {
    public static final int bubblePadding = R.dimen.bubblePadding;
    public static final int dialogWidth = R.dimen.dialogWidth;
    public static final int paddingHorizontal = R.dimen.paddingHorizontal;
    public static final int paddingVertical = R.dimen.paddingVertical;
    public static final int sheetHeight = R.dimen.sheetHeight;
    public static final int sheetWidth = R.dimen.sheetWidth;
    public static final int thumbnail_height = R.dimen.thumbnail_height;
    public static final int toolbarHeight = R.dimen.toolbarHeight;
}
