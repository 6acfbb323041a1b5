package jp.co.dalvozo.library;

/**
 * Resource ids the viewer reads under these names; each is an alias of its generated R field.
 */
public final class Drawables {
    public static final int bubbleFrame = R.drawable.bubble_frame;
    public static final int bubbleMask = R.drawable.bubble_mask;
    public static final int floatWindowArrowDown = R.drawable.float_window_arrow_down;
    public static final int floatWindowArrowLeft = R.drawable.float_window_arrow_left;
    public static final int floatWindowArrowRight = R.drawable.float_window_arrow_right;
    public static final int floatWindowArrowUp = R.drawable.float_window_arrow_up;
    public static final int floatWindowFrame = R.drawable.float_window_frame;
    public static final int floatWindowMoveHandle = R.drawable.float_window_move_handle;
    public static final int floatWindowResizeHandle = R.drawable.float_window_resize_handle;
}
