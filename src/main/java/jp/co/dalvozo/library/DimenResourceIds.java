package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class DimenResourceIds {
    public static final int settingsDialogWidth = R.dimen.settingsDialogWidth;
    public static final int shelfSpacing = R.dimen.shelfSpacing;
    public static final int thumbnailGap = R.dimen.thumbnailGap;
    public static final int thumbnailHeight = R.dimen.thumbnailHeight;
    public static final int tipDialogWidth = R.dimen.tipDialogWidth;
    public static final int tocIndentWidth = R.dimen.tocIndentWidth;
}
