package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class StringResources {
    public static final int compositionColorBlack = R.string.compositionColorBlack;
    public static final int compositionColorCustom = R.string.compositionColorCustom;
    public static final int compositionColorDefault = R.string.compositionColorDefault;
    public static final int compositionDirectionHorizontal = R.string.compositionDirectionHorizontal;
    public static final int compositionDirectionVerticalLeft = R.string.compositionDirectionVerticalLeft;
    public static final int compositionDirectionVerticalRight = R.string.compositionDirectionVerticalRight;
}
