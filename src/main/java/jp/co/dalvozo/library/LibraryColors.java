package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class LibraryColors {
    public static final int cropBorderColor = R.color.cropBorderColor;
    public static final int cropCornerColor = R.color.cropCornerColor;
    public static final int cropGuideColor = R.color.cropGuideColor;
    public static final int cropOverlayColor = R.color.cropOverlayColor;
}
