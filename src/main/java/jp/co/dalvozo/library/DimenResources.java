package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class DimenResources {
    public static final int floatMenuArrowMargin = R.dimen.floatMenuArrowMargin;
}
