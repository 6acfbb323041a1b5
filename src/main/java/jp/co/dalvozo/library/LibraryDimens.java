package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class LibraryDimens {
    public static final int cropBorderWidth = R.dimen.cropBorderWidth;
    public static final int cropCornerLength = R.dimen.cropCornerLength;
    public static final int cropCornerWidth = R.dimen.cropCornerWidth;
    public static final int cropGuideWidth = R.dimen.cropGuideWidth;
    public static final int cropMinSize = R.dimen.cropMinSize;
    public static final int viewMargin = R.dimen.viewMargin;
}
