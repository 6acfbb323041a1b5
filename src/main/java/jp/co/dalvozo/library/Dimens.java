/*
 * Gives dimension resource ids fixed names that other code reads. Each constant takes the value of
 * its R.dimen field, so renaming a dimension resource means changing only the right-hand side
 * here, while callers keep the name on the left.
 */
package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class Dimens {
    public static final int bubbleGap = R.dimen.bubbleGap;
    public static final int bubbleHeight = R.dimen.bubbleHeight;
    public static final int bubbleWidth = R.dimen.bubbleWidth;
    public static final int floatWindowArrowPadding = R.dimen.floatWindowArrowPadding;
    public static final int floatWindowCornerHandleHeight = R.dimen.floatWindowCornerHandleHeight;
    public static final int floatWindowCornerHandleWidth = R.dimen.floatWindowCornerHandleWidth;
    public static final int floatWindowEdgeMargin = R.dimen.floatWindowEdgeMargin;
    public static final int floatWindowMinHeight = R.dimen.floatWindowMinHeight;
    public static final int floatWindowMinWidth = R.dimen.floatWindowMinWidth;
    public static final int floatWindowSideHandleHeight = R.dimen.floatWindowSideHandleHeight;
    public static final int floatWindowSideHandleWidth = R.dimen.floatWindowSideHandleWidth;
    /**
     * pageGap and page_gap name two separate dimension resources, not one id under two spellings,
     * so choose between them by the resource each points to rather than by the name.
     */
    public static final int pageGap = R.dimen.pageGap;
    public static final int page_gap = R.dimen.page_gap;
    public static final int selectionHandleSize = R.dimen.selectionHandleSize;
}
