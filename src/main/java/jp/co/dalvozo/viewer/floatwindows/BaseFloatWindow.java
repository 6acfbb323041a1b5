/*
 * Draws a movable, resizable window over a page. The window is made of a frame image, a content
 * layout inset 16 px inside that frame, and eight handle views centred on the frame's corners and
 * edge midpoints. bind stores the bounds, display mode and listener, clamps the initial frame,
 * then builds and adds the views. After that, each size change posts applyLayout, which rescales
 * the frame to the new bounds and passes it through clampRect and applyFrameRect; applyFrameRect
 * is the one place that repositions every view and commits frameRect. Handle touches go through a
 * GestureDetector whose scroll callback moves the frame or resizes it, as canMoveFrame and
 * canResizeFrame allow. The nested PageNavigator holds a ViewPager or GroupPager chosen from a
 * spine string, and the window keeps a page indicator in step with it.
 */
package jp.co.dalvozo.viewer.floatwindows;

import jp.co.dalvozo.viewer.Flags;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.util.DisplayUtils;

import app.book.MeclDocument;

import java.util.ArrayList;

import jp.co.dalvozo.common.widgets.GroupPager;
import jp.co.dalvozo.common.widgets.PageIndicator;
import jp.co.dalvozo.library.Dimens;
import jp.co.dalvozo.library.Drawables;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.MrswMeCLSupporter;

import widget.LoadingLayout;


/**
 * フロートウィンドウの骨格。フレーム表現、ドラッグ・タッチ実装、制約計算、ページャ生成/撤去などを一括して受け持つ抽象スーパークラス。<BR>
 * <BR>
 * Base class for the float-window family. Owns the selection frame, the
 * eight handles around it, the content layout, an optional page indicator
 * and the entry animation.
 * <BR><BR>
 * The canvas hosts:
 * <ul>
 *   <li>a {@link #frameView} ImageView with the frame background, 16px larger
 *       than the content area on each side;</li>
 *   <li>a {@link #selectionLayout} RelativeLayout — the content area placed
 *       inside the frame;</li>
 *   <li>eight {@link #handleTopLeft} / {@link #handleTopCenter}… ImageViews;
 *       the top-left one moves the frame, the others resize it when
 *       {@link #canResizeFrame()} is true;</li>
 *   <li>{@link #pageIndicator} — instantiated lazily when the pager's spine
 *       is not -1.</li>
 * </ul>
 * The {@link #applyLayout()} step rescales the frame when the view size
 * changes.
 *
 * @see BaseRelativeLayout
 */
public abstract class BaseFloatWindow extends LoadingLayout {

    /**
     * フロートウィンドウからホストへ通知するイベント群。<BR>
     * Callback surface from the float window to its host.
     */
    public interface FloatWindowListener {
        void onDismiss();

        void onOpen();

        void onLink(String url);

        boolean onQuery(String url, ArrayList<String> value);

        void onAnchor(AnchorInfo anchorInfo);

        void onAction(int actionId, String value);

        void onPageSelected(int page);

        void onPageChanged(int page);

        void onStop();

        /**
         * 移動ハンドルのタップ、またはアニメーション中でないときの枠外へのタッチ。<BR>
         * Called on a tap on the move handle, or on a touch-down outside the
         * frame while no animation is running.
         */
        void onTap();
    }

    /**
     * 水平／垂直ページャと前後矢印をまとめたビュー。<BR>
     * Horizontal {@link ViewPager} or vertical {@link GroupPager} host plus a
     * prev / next arrow pair, both chosen by the spine.
     */
    @SuppressLint("ViewConstructor")
    protected static class PageNavigator extends RelativeLayout {

        // フィールド ///////////////////////////////////////////////////////////////////////////////////////////////////

        private final int orientation;
        /**
         * Index 0 to 3 for left, right, top, bottom, or -1 when the spine string matched none of
         * the known values; "inherit" takes whatever side index the engine settings report.
         */
        private final int spine;
        /**
         * True for spines 1 and 3. It is used only by toAdapterPosition to reverse the page order;
         * orientation, not this flag, picks the pager direction.
         */
        private final boolean vertical;
        private final ImageView prevArrow;
        private final ImageView nextArrow;

        /**
         * At most one of the two pagers is non-null at a time, because setupPager clears both
         * before creating the one that matches orientation.
         */
        private GroupPager groupPager;
        private ViewPager viewPager;

        /**
         * Logical page index, kept apart from the adapter item; setupPager scrolls a freshly built
         * pager to it.
         */
        private int currentPosition = 0;
        /**
         * Page count, -1 until setMaxPosition is called. The reversal in toAdapterPosition and the
         * arrow limits in showArrows both read it, so set it before setupPager.
         */
        private int maxPosition = -1;

        // コンストラクタ ///////////////////////////////////////////////////////////////////////////////////////////////

        PageNavigator(Context context, String spine) {
            super(context);

            // Maps the spine string to an index; any unmatched string gives -1, which leaves the
            // navigator without arrows and the window without a page indicator.
            switch(spine) {
                case "inherit": {
                    this.spine = ReaderSettings.getInstance().getEngineSettingsOwner().getSideIndex();
                }
                break;

                case "left": {
                    this.spine = 0;
                }
                break;

                case "right": {
                    this.spine = 1;
                }
                break;

                case "top": {
                    this.spine = 2;
                }
                break;

                case "bottom": {
                    this.spine = 3;
                }
                break;

                default: {
                    this.spine = -1;
                }
                break;
            }

            // Spines 0 and 1 page horizontally with a ViewPager, 2 and 3 vertically with a
            // GroupPager, and 1 and 3 also reverse the index order. Any other value, including a
            // side index outside 0 to 3 from "inherit", falls back to horizontal and unreversed.
            switch(this.spine) {
                case 0: {
                    this.orientation = LinearLayout.HORIZONTAL;
                    this.vertical = false;
                }
                break;

                case 1: {
                    this.orientation = LinearLayout.HORIZONTAL;
                    this.vertical = true;
                }
                break;

                case 2: {
                    this.orientation = LinearLayout.VERTICAL;
                    this.vertical = false;
                }
                break;

                case 3: {
                    this.orientation = LinearLayout.VERTICAL;
                    this.vertical = true;
                }
                break;

                default: {
                    this.orientation = LinearLayout.HORIZONTAL;
                    this.vertical = false;
                }
                break;
            }

            // arrowPadding is a static set by the BaseFloatWindow constructor, so it holds the
            // Java default of 0 until some window has been constructed.
            prevArrow = new ImageView(getContext());
            prevArrow.setPadding(arrowPadding, arrowPadding, arrowPadding, arrowPadding);
            prevArrow.setScaleType(ImageView.ScaleType.CENTER);
            nextArrow = new ImageView(getContext());
            nextArrow.setPadding(arrowPadding, arrowPadding, arrowPadding, arrowPadding);
            nextArrow.setScaleType(ImageView.ScaleType.CENTER);

            // Horizontal spines place full-height left and right arrows at the side edges;
            // vertical spines place full-width up and down arrows at the top and bottom. With
            // spine -1 neither arrow is added, though both are still created and faded.
            switch(this.spine) {
                case 0: {
                    prevArrow.setImageResource(Drawables.floatWindowArrowLeft);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    addView(prevArrow, params);

                    nextArrow.setImageResource(Drawables.floatWindowArrowRight);
                    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    addView(nextArrow, params);
                }
                break;

                case 1: {
                    prevArrow.setImageResource(Drawables.floatWindowArrowLeft);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    addView(prevArrow, params);

                    nextArrow.setImageResource(Drawables.floatWindowArrowRight);
                    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    addView(nextArrow, params);
                }
                break;

                case 2: {
                    prevArrow.setImageResource(Drawables.floatWindowArrowUp);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    addView(prevArrow, params);

                    nextArrow.setImageResource(Drawables.floatWindowArrowDown);
                    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    addView(nextArrow, params);
                }
                break;

                case 3: {
                    prevArrow.setImageResource(Drawables.floatWindowArrowUp);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    addView(prevArrow, params);

                    nextArrow.setImageResource(Drawables.floatWindowArrowDown);
                    params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    addView(nextArrow, params);
                }
                break;
            }

            // Both arrows start fully transparent; showArrows fades in only the ones that have a
            // neighbouring page.
            prevArrow.setAlpha(0F);
            nextArrow.setAlpha(0F);
        }

        // private /////////////////////////////////////////////////////////////////////////////////////////////////////

        private void onDelayedHide() {
            // Target of the delayed post made by showArrowsTemporarily.
            hideArrows();
        }

        // protected ///////////////////////////////////////////////////////////////////////////////////////////////////

        protected void hideArrows() {
            // Animates alpha to zero instead of changing visibility, so the arrows keep their
            // place in the layout.
            prevArrow.animate().alpha(0F);
            nextArrow.animate().alpha(0F);
        }

        protected void setupPager(PagerAdapter adapter, ViewPager.OnPageChangeListener listener) {
            // Removing the old pager first lets this be called again with a new adapter without
            // stacking pagers. The listener is set on a GroupPager but added on a ViewPager.
            clearPager();

            if(orientation == LinearLayout.VERTICAL) {
                groupPager = new GroupPager(getContext());
                groupPager.setAdapter(adapter);
                groupPager.setOnPageChangeListener(listener);
                addView(groupPager);
            }
            else
            if(orientation == LinearLayout.HORIZONTAL) {
                viewPager = new ViewPager(getContext());
                viewPager.setAdapter(adapter);
                viewPager.addOnPageChangeListener(listener);
                addView(viewPager);
            }

            // Restores the logical position on the new pager without animation. In reversed order
            // this depends on maxPosition: with maxPosition 5 and currentPosition 0 it selects
            // item 4.
            selectPage(currentPosition, false);
        }

        // package-private ///////////////////////////////////////////////////////////////////////////////////////////////////

        public boolean isVertical() {
            return vertical;
        }

        /**
         * Converts between logical positions and adapter items, and is its own inverse when
         * reversed, since (m-1)-((m-1)-p) = p. Example: with maxPosition 5, 0 maps to 4 and 4 maps
         * to 0; unreversed, the input is returned unchanged.
         */
        int toAdapterPosition(int position) {
            return vertical ? (maxPosition - 1) - position : position;
        }

        int getCurrentItem() {
            // Returns 0 when neither pager has been set up, otherwise the adapter item of the one
            // that exists.
            int position = 0;

            if(groupPager != null) {
                position = groupPager.getCurrentItem();
            }

            if(viewPager != null) {
                position = viewPager.getCurrentItem();
            }

            return position;
        }

        public int getCurrentPosition() {
            return currentPosition;
        }

        public int getMaxPosition() {
            return maxPosition;
        }

        public int getOrientation() {
            return orientation;
        }

        public int getSpine() {
            return spine;
        }

        protected void clearPager() {
            // Detaches both pagers from this layout and drops the references; the arrows stay in
            // place.
            if(groupPager != null) {
                removeView(groupPager);
                groupPager = null;
            }

            if(viewPager != null) {
                removeView(viewPager);
                viewPager = null;
            }
        }

        void setInterceptDisallowed(boolean disallowed) {
            // requestDisallowInterceptTouchEvent on the active pager stops it and its ancestors
            // from intercepting touches while disallowed is true; without a pager nothing happens.
            if(groupPager != null) {
                groupPager.requestDisallowInterceptTouchEvent(disallowed);
            }

            if(viewPager != null) {
                viewPager.requestDisallowInterceptTouchEvent(disallowed);
            }
        }

        void selectPage(int position, boolean smoothScroll) {
            // Takes a logical position and converts it first. If the pager that matches
            // orientation is missing, the call is ignored.
            int item = toAdapterPosition(position);

            if(orientation == LinearLayout.VERTICAL) {
                if(groupPager != null) {
                    groupPager.setCurrentItem(item, smoothScroll);
                }
            }
            else
            if(orientation == LinearLayout.HORIZONTAL) {
                if(viewPager != null) {
                    viewPager.setCurrentItem(item, smoothScroll);
                }
            }
        }

        protected void showArrows() {
            // Works in adapter items: prev shows when the item is above 0, next when it is below
            // maxPosition - 1. Example: maxPosition 3 at item 2 shows only prev. bringToFront
            // keeps each arrow above a pager added after it.
            int position = getCurrentItem();

            if(position > 0) {
                prevArrow.bringToFront();
                prevArrow.animate().alpha(1F);
            }

            if(position < maxPosition - 1) {
                nextArrow.bringToFront();
                nextArrow.animate().alpha(1F);
            }
        }

        void showArrowsTemporarily() {
            // Fades the arrows in and schedules the fade-out 500 ms later; each call posts its own
            // hide.
            showArrows();
            postDelayed(this::onDelayedHide, 500);
        }
        public void setCurrentPosition(int currentPosition) {
            this.currentPosition = currentPosition;
        }
        public void setMaxPosition(int maxPosition) {
            this.maxPosition = maxPosition;
        }

        protected void setViewPagerVisibility(int visibility) {
            // Applies to whichever pager exists and leaves the arrows as they are.
            if (groupPager != null) {
                groupPager.setVisibility(visibility);
            }
            if (viewPager != null) {
                viewPager.setVisibility(visibility);
            }
        }
    }

    /**
     * Distance in pixels between the first two pointers, rounded to the nearest integer, or -1
     * when fewer than two pointers are down. Example: pointers at (0,0) and (3,4) give 5.
     */
    protected static int pointerDistance(MotionEvent e) {
        int len = -1;

        if(e.getPointerCount() >= 2) {
            float x0 = e.getX(1) - e.getX(0);
            float y0 = e.getY(1) - e.getY(0);

            len = Math.round((float)Math.sqrt(x0 * x0 + y0 * y0));
        }

        return len;
    }


    // フィールド ///////////////////////////////////////////////////////////////////////////////////////////////////

    protected static int minWidth;
    /**
     * These static sizes, together with minWidth above, are shared by every window and re-read
     * from resources by each constructor, so the most recent construction sets them for all
     * instances.
     */
    protected static int minHeight;
    protected static int edgeMargin;

    private static int cornerWidth;
    private static int cornerHeight;
    private static int sideWidth;
    private static int sideHeight;
    private static int arrowPadding;

    /**
     * Status bar height. clampRect and dragHandle keep the frame top at or below topInset +
     * edgeMargin, and clampRect also subtracts topInset from the allowed height.
     */
    private static int topInset;

    protected final float density;
    protected final ReaderSettings settings;
    protected final MrswMeCLSupporter meclSupporter;
    /**
     * Scratch rect reused by applyLayout, dragHandle and moveFrame. applyFrameRect copies its
     * values into frameRect, so its contents carry no meaning between calls.
     */
    protected final Rect workRect = new Rect();

    /**
     * Optional listener that sees each handle event before the gesture detector does; its return
     * value is ignored.
     */
    protected View.OnTouchListener externalTouchListener;

    // ドラッグ・ハンドルのレイアウト情報
    Rect boundsRect = new Rect();
    /**
     * Current content rect in this view's coordinates, written by bind and by applyFrameRect; the
     * frame image and handles are placed relative to it.
     */
    protected Rect frameRect = new Rect();
    /**
     * When non-null, the next applyFrameRect plays the entry animation from this rect. It is
     * cleared when an animation starts and by any move or resize.
     */
    protected Rect animationStartRect = null;

    // ビュー
    protected ImageView frameView; // 枠
    protected ImageView handleTopLeft;
    protected ImageView handleTopCenter;
    protected ImageView handleTopRight;
    protected ImageView handleCenterLeft;
    protected ImageView handleCenterRight;
    protected ImageView handleBottomLeft;
    protected ImageView handleBottomCenter;
    protected ImageView handleBottomRight;
    protected RelativeLayout selectionLayout;

    protected String title = "";
    protected String anchorText = null;
    protected String anchorLabel = null;
    protected MeclDocument.LinkGroup.Link anchorInfo = null;
    /**
     * 1 is single and 2 is spread; isSingleMode and isSpreadMode test exactly these values.
     */
    protected int displayMode = 1;

    protected boolean disabled = false;
    /**
     * Set in bind: true in spread mode when the engine status is enabled and speech highlighting
     * is on. In that case drags also trigger onDelayedRefresh.
     */
    public boolean constrained = false;
    /**
     * Stored by bind and cleared by any drag or move. canResizeFrame, not this flag, decides
     * whether the handles resize.
     */
    protected boolean resizable = false;
    /**
     * Set by applyLayout once the bounds come from the real view size.
     */
    protected boolean laidOut;
    /**
     * Maintained by animatorListener; while it is true, touch-downs outside the content do not
     * fire onTap.
     */
    protected boolean animating = false;

    /**
     * Pixels removed from the bottom of the usable area, both in bind and in each applyLayout.
     */
    int bottomOffset = 0;
    // ページャ
    protected PageNavigator pager = null;
    /**
     * Created by the first sync call whose pager spine is not -1.
     */
    private PageIndicator pageIndicator = null;

    // 状態保持
    protected FloatWindowListener listener;
    /**
     * View ID of the handle touched most recently. touchListener sets it before each event reaches
     * the gesture detector, whose callbacks read it.
     */
    private int touchedId = 0; // タッチされたハンドルのビューID
    private GestureDetector gestureDetector = null; // ジェスチャー

    // コンストラクタ ///////////////////////////////////////////////////////////////////////////////////////////////

    public BaseFloatWindow(Context context) {
        super(context);

        density = context.getResources().getDisplayMetrics().density;

        // Starts invisible; the first applyLayout makes it visible and passes fadeIn, so the entry
        // animation starts at half alpha.
        setVisibility(View.INVISIBLE);

        // インスタンスを取得
        settings = ReaderSettings.getInstance();
        meclSupporter = MrswMeCLSupporter.getInstance();

        // 変数初期化処理
        minWidth = getResources().getDimensionPixelSize(Dimens.floatWindowMinWidth);
        // Overwrites the shared static sizes for all windows.
        minHeight = getResources().getDimensionPixelSize(Dimens.floatWindowMinHeight);
        edgeMargin = getResources().getDimensionPixelSize(Dimens.floatWindowEdgeMargin);
        cornerWidth = getResources().getDimensionPixelSize(Dimens.floatWindowCornerHandleWidth);
        cornerHeight = getResources().getDimensionPixelSize(Dimens.floatWindowCornerHandleHeight);
        sideWidth = getResources().getDimensionPixelSize(Dimens.floatWindowSideHandleWidth);
        sideHeight = getResources().getDimensionPixelSize(Dimens.floatWindowSideHandleHeight);
        arrowPadding = getResources().getDimensionPixelSize(Dimens.floatWindowArrowPadding);

        // Status bar height, read once per construction.
        topInset = DisplayUtils.getStatusBarHeight(getContext());
    }

    // private /////////////////////////////////////////////////////////////////////////////////////////////////////

    @SuppressLint("ClickableViewAccessibility")
    private void buildViews() {
        // When the subclass forbids resizing, the resize handles get no image (resource 0), but
        // they are still created and still receive touches.
        int handleResource = canResizeFrame() ? Drawables.floatWindowResizeHandle : 0;

        selectionLayout = new RelativeLayout(getContext());
        selectionLayout.setBackgroundColor(settings.getPreferences().getFloatColor());
        // Consumes touches that reach the content area itself, so they do not fall through to this
        // window's onTouchEvent and fire onTap.
        selectionLayout.setOnTouchListener(BaseFloatWindow::consumeTouch);
        //
        // 枠画像
        //
        frameView = new ImageView(getContext());
        frameView.setBackgroundResource(Drawables.floatWindowFrame);
        frameView.setScaleType(ImageView.ScaleType.CENTER);

        //
        // ドラッグハンドル群
        //

        handleTopLeft = new ImageView(getContext());
        // The top-left handle always shows the move image, and it is the only handle that moves
        // the frame.
        handleTopLeft.setImageResource(Drawables.floatWindowMoveHandle);
        // Handle numbers are offset by 10000 through toViewId: 5 is the move handle, 1 to 4 are
        // the top, left, right and bottom midpoints, and 6 to 8 are the top-right, bottom-left and
        // bottom-right corners.
        handleTopLeft.setId(toViewId(5));
        handleTopLeft.setScaleType(ImageView.ScaleType.CENTER);
        handleTopLeft.setOnTouchListener(touchListener);

        handleTopCenter = new ImageView(getContext());
        handleTopCenter.setImageResource(handleResource);
        handleTopCenter.setId(toViewId(1));
        handleTopCenter.setScaleType(ImageView.ScaleType.CENTER);
        handleTopCenter.setOnTouchListener(touchListener);

        handleTopRight = new ImageView(getContext());
        handleTopRight.setImageResource(handleResource);
        handleTopRight.setId(toViewId(6));
        handleTopRight.setScaleType(ImageView.ScaleType.CENTER);
        handleTopRight.setOnTouchListener(touchListener);

        handleCenterLeft = new ImageView(getContext());
        handleCenterLeft.setImageResource(handleResource);
        handleCenterLeft.setId(toViewId(2));
        handleCenterLeft.setScaleType(ImageView.ScaleType.CENTER);
        handleCenterLeft.setOnTouchListener(touchListener);

        handleCenterRight = new ImageView(getContext());
        handleCenterRight.setImageResource(handleResource);
        handleCenterRight.setId(toViewId(3));
        handleCenterRight.setScaleType(ImageView.ScaleType.CENTER);
        handleCenterRight.setOnTouchListener(touchListener);

        handleBottomLeft = new ImageView(getContext());
        handleBottomLeft.setImageResource(handleResource);
        handleBottomLeft.setId(toViewId(7));
        handleBottomLeft.setScaleType(ImageView.ScaleType.CENTER);
        handleBottomLeft.setOnTouchListener(touchListener);

        handleBottomCenter = new ImageView(getContext());
        handleBottomCenter.setImageResource(handleResource);
        handleBottomCenter.setId(toViewId(4));
        handleBottomCenter.setScaleType(ImageView.ScaleType.CENTER);
        handleBottomCenter.setOnTouchListener(touchListener);

        handleBottomRight = new ImageView(getContext());
        handleBottomRight.setImageResource(handleResource);
        handleBottomRight.setId(toViewId(8));
        handleBottomRight.setScaleType(ImageView.ScaleType.CENTER);
        handleBottomRight.setOnTouchListener(touchListener);

    }

    private void addPageIndicator() {
        // Requires pager to be set. Creation is skipped when an indicator already exists or the
        // spine is -1, so repeated sync calls add it only once.
        if(pageIndicator == null && pager.spine != -1) {
            pageIndicator = new PageIndicator(getContext());
            pageIndicator.setAlwaysShow(false);

            // Spines 0 and 2 count from the left or top, 1 and 3 from the opposite end; 2 and 3
            // lay the indicator out vertically.
            switch (pager.spine) {
                case 0: {
                    pageIndicator.setFromLeftTop(true);
                    pageIndicator.setVertical(false);
                    break;
                }
                case 1: {
                    pageIndicator.setFromLeftTop(false);
                    pageIndicator.setVertical(false);
                    break;
                }
                case 2: {
                    pageIndicator.setFromLeftTop(true);
                    pageIndicator.setVertical(true);
                    break;
                }
                case 3: {
                    pageIndicator.setFromLeftTop(false);
                    pageIndicator.setVertical(true);
                    break;
                }
            }

            RelativeLayout.LayoutParams params;
            // Vertical spines get a 14 px strip along the right edge of the content, horizontal
            // spines a 14 px strip along the bottom.
            if(pager.spine == 2 || pager.spine == 3) {
                params = new RelativeLayout.LayoutParams(14, RelativeLayout.LayoutParams.MATCH_PARENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            }
            else {
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 14);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }
            selectionLayout.addView(pageIndicator, params);
        }
    }
    private static boolean consumeTouch(@SuppressWarnings("unused") View view, @SuppressWarnings("unused") MotionEvent event) {
        // Returns true for every event, so the view it is attached to consumes the whole gesture.
        return true;
    }

    private void applyLayout() {
        // Runs when posted from onSizeChanged. It scales the frame by the change in usable size,
        // then clamps and applies it. Example: usable 1000x800 becoming 800x1000 turns frame
        // (100,100,500,400) into (80,125,400,500). Scaling is skipped when the old bounds are
        // empty or unchanged.
        boolean created = false;

        // The window stays invisible from construction until this first layout; created then makes
        // the first apply fade in.
        if(getVisibility() != View.VISIBLE) {
            setVisibility(View.VISIBLE);
            created = true;
        }

        laidOut = true;
        int oldWidth = boundsRect.width();
        int oldHeight = boundsRect.height();
        int newWidth = getWidth();
        // bottomOffset is subtracted here just as in bind, so the old and new heights are compared
        // on the same basis.
        int newHeight = getHeight() - bottomOffset;
        workRect.set(frameRect);

        if(oldWidth != 0 && oldHeight != 0 && (oldWidth != newWidth || oldHeight != newHeight)) {
            float widthRatio = (float)newWidth / oldWidth;
            float heightRatio = (float)newHeight / oldHeight;

            workRect.set((int)(frameRect.left * widthRatio), (int)(frameRect.top * heightRatio), (int)(frameRect.right * widthRatio), (int)(frameRect.bottom * heightRatio));
        }

        // Bounds are reset to origin 0,0 before clamping, because clampRect measures against the
        // width and height of boundsRect.
        boundsRect.set(0, 0, newWidth, newHeight);
        clampRect(workRect);
        applyFrameRect(workRect, created);

        // Lets the subclass re-lay out its content for the new frame, with no delay.
        onDelayedRefresh(0); // クラスごとの適切な状態にレイアウトを再描画する
    }

    private void dragHandle(int id, int dx, int dy) {
        // Moves only the edges the handle controls, each bounded by the opposite edge plus the
        // minimum size and by the margins. Example with minWidth 100, edgeMargin 10 and frame
        // (100,100,400,300): the left handle with dx -150 gives left 10, with dx 250 gives left
        // 300. Handle 5 sets no edge here.
        cancelAnimations();
        resizable = false;

        int width = boundsRect.width();
        int height = boundsRect.height();
        boolean adjustLeft = false;
        boolean adjustRight = false;
        boolean adjustTop = false;
        boolean adjustBottom = false;
        workRect.set(frameRect);

        switch(id) {
            case 1:
                adjustTop = true;
                break;

            case 2:
                adjustLeft = true;
                break;

            case 3:
                adjustRight = true;
                break;

            case 4:
                adjustBottom = true;
                break;

            case 6:
                adjustRight = true;
                adjustTop = true;
                break;

            case 7:
                adjustLeft = true;
                adjustBottom = true;
                break;

            case 8:
                adjustRight = true;
                adjustBottom = true;
                break;
        }

        if(adjustLeft) {
            workRect.left += dx;
            int right = workRect.right;

            // Because of the else, the minimum-size limit is checked before the margin limit and
            // takes precedence over it.
            if(workRect.left >= right - minWidth) {
                workRect.left = right - minWidth;
            }
            else
            if(workRect.left <= edgeMargin) {
                workRect.left = edgeMargin;
            }
        }

        if(adjustRight) {
            workRect.right += dx;
            int left = workRect.left;

            if(workRect.right <= left + minWidth) {
                workRect.right = left + minWidth;
            }
            else
            if(workRect.right >= width - edgeMargin) {
                workRect.right = width - edgeMargin;
            }
        }

        if(adjustTop) {
            workRect.top += dy;
            int bottom = workRect.bottom;

            // The top limit includes topInset, so a dragged top edge stays below the status bar.
            if(workRect.top >= bottom - minHeight) {
                workRect.top = bottom - minHeight;
            }
            else
            if(workRect.top <= topInset + edgeMargin) {
                workRect.top = topInset + edgeMargin;
            }
        }

        if(adjustBottom) {
            workRect.bottom += dy;
            int top = workRect.top;

            if(workRect.bottom <= top + minHeight) {
                workRect.bottom = top + minHeight;
            }
            else
            if(workRect.bottom >= height - edgeMargin) {
                workRect.bottom = height - edgeMargin;
            }
        }

        // A final clampRect re-applies the size and position rules after one or two edges have
        // moved.
        clampRect(workRect);

        // Does nothing when the drag changed nothing. Otherwise it drops any pending entry
        // animation and applies the rect, and in single or constrained mode it asks for a refresh
        // after 200 ms.
        if(!workRect.equals(frameRect)) {
            animationStartRect = null;
            applyFrameRect(workRect, false);
            if(isSingleMode() || constrained) onDelayedRefresh(200);
        }
    }

    private void placeHandle(View handle, int centerX, int centerY, int width, int height) {
        // Reuses the params that addHandle created, so handles must have been added first. Margins
        // centre the handle on (centerX, centerY), with the right and bottom margins taken from
        // this view's size. Example: width 40 at centerX 100 in a 1000-wide view gives a left
        // margin of 80 and a right margin of 880.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)handle.getLayoutParams();
        params.width            = width;
        params.height           = height;
        params.setMargins(centerX - width / 2,
                          centerY - height / 2,
                          getWidth() - centerX - width / 2,
                          getHeight() - centerY - height / 2);
        handle.setLayoutParams(params);
    }

    /**
     * Adds and lays out the frame view, selection layout, and all handle views.
     * The frame view extends 16px beyond the selection layout on each side.
     */
    private void addFrameViews(Rect frame) {
        // Add order sets the drawing order: frame first, content above it, handles on top.
        RelativeLayout.LayoutParams params;

        params = new RelativeLayout.LayoutParams(frame.width() + (16 + 16), frame.height() + (16 + 16));
        // Right and bottom margins are 0, so only the left and top margins position these two
        // views.
        params.setMargins(frame.left -16, frame.top  - 16, 0, 0);
        addView(frameView, params);

        params = new RelativeLayout.LayoutParams(frame.width(), frame.height());
        params.setMargins(frame.left, frame.top, 0, 0);
        addView(selectionLayout, params);

        addHandle(handleTopLeft, frame.left, frame.top, cornerWidth, cornerHeight);
        addHandle(handleTopCenter, frame.centerX(), frame.top, sideWidth, sideHeight);
        // Only the top-left handle uses the corner size; the other corners use the side size.
        addHandle(handleTopRight, frame.right, frame.top, sideWidth, sideHeight);
        addHandle(handleCenterLeft, frame.left, frame.centerY(), sideWidth, sideHeight);
        addHandle(handleCenterRight, frame.right, frame.centerY(), sideWidth, sideHeight);
        addHandle(handleBottomLeft, frame.left, frame.bottom, sideWidth, sideHeight);
        addHandle(handleBottomCenter, frame.centerX(), frame.bottom, sideWidth, sideHeight);
        addHandle(handleBottomRight, frame.right, frame.bottom, sideWidth, sideHeight);
    }

    private void addHandle(View handle, int x, int y, int width, int height) {
        // Same margin scheme as placeHandle, but it creates fresh params and adds the view.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);

        params.setMargins(x - width / 2, y - height / 2, getWidth() - x - width / 2, getHeight() - y - height / 2);
        addView(handle, params);
    }

    private static int toViewId(int handleId) {
        // Maps a handle number to a view ID, and fromViewId maps it back; for example 5 becomes
        // 10005.
        return handleId + 10000;
    }

    private static int fromViewId(int viewId) {
        return viewId - 10000;
    }

    // protected ///////////////////////////////////////////////////////////////////////////////////////////////////

    protected static float distance(float x0, float y0, float x1, float y1) {
        float dx = x1 - x0;
        float dy = y1 - y0;

        return (float)Math.sqrt(dx * dx + dy * dy);
    }

    protected static float distance(PointF p0, PointF p1) {
        return distance(p0.x, p0.y, p1.x, p1.y);
    }

    protected static float centerX(MotionEvent e) {
        // Midpoint of the first two pointers, or the X of the single pointer when only one is
        // down; centerY does the same for Y.
        if(e.getPointerCount() >= 2) {
            return (e.getX(0) + e.getX(1)) / 2F;
        }
        else {
            return e.getX();
        }
    }

    protected static float centerY(MotionEvent e) {
        if(e.getPointerCount() >= 2) {
            return (e.getY(0) + e.getY(1)) / 2F;
        }
        else {
            return e.getY();
        }
    }

    /**
     * ハンドルのタッチ処理。外部リスナーへ渡した後、ジェスチャー検出に回す<br>
     * Touch listener for the handles; forwards to {@link #externalTouchListener} and the gesture detector.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int id = event.getActionMasked();

            // Copied into a local so the null check and the call use the same listener.
            View.OnTouchListener externalTouchListener = BaseFloatWindow.this.externalTouchListener;
            if (externalTouchListener != null) {
                externalTouchListener.onTouch(view, event);
            }

            // Records which handle this gesture belongs to before the detector dispatches it.
            touchedId = view.getId();
            // The detector is created on the first handle touch and shared by all handles.
            if (null == gestureDetector) {
                gestureDetector = new GestureDetector(getContext(), gestureListener);
            }
            // Returning the detector's result means onDown's true keeps this handle receiving the
            // rest of the gesture.
            return gestureDetector.onTouchEvent(event);
        }
    };

    /**
     * Handles drags and taps on the move and resize handles.
     */
    private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the touch-down lets the later move and up events reach the detector.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {

        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Offsets run from the gesture's down event to the current event, measured in the
            // coordinates of the touched handle, which applyFrameRect itself repositions as the
            // frame changes.
            int deltaX = (int)(e2.getX() - e1.getX());
            int deltaY = (int)(e2.getY() - e1.getY());

            // Resize handles act only when canResizeFrame is true and the move handle only when
            // canMoveFrame is true; any other ID is ignored, but the scroll is still consumed.
            switch(fromViewId(touchedId)) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                case 7:
                case 8:
                    if(canResizeFrame()) {
                        dragHandle(fromViewId(touchedId), deltaX, deltaY);
                    }
                    break;

                case 5:
                    if(canMoveFrame()) {
                        moveFrame(deltaX, deltaY);
                    }
                    break;
            }

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {

        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Only a tap on the move handle reaches the listener; taps on the other handles are
            // consumed without a callback.
            switch(fromViewId(touchedId)) {
                case 5:
                    // 移動ハンドルのタップをリスナーへ通知する
                    if(listener != null) {
                        listener.onTap();
                    }
                    break;

                default:              break;
            }
            return true;
        }
    };

    /**
     * Keeps animating current for onTouchEvent and clears animationStartRect at the start, so
     * later frame changes do not replay the entry animation.
     */
    private final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {
            animating = true;
            animationStartRect = null;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            animating = false;
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            animating = false;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    /**
     * サブクラス型依存の移動可否。<br>
     * Subclass-determined permission for moving the frame.
     *
     * @return ウィンドウの移動が可能な時は true。そうではない時は false<br>
     *         true if the window may be moved, false otherwise
     */
    public abstract boolean canMoveFrame();

    /**
     * サブクラス型依存のリサイズ可否。これを true にするとフレームの四辺と三隅のハンドルに画像が表示される<br>
     * Subclass-determined permission for resizing (the resize handles get an image when true).
     *
     * @return ウィンドウをリサイズが可能な時は true。そうではない時は false<br>
     *         true when the window may be resized, false otherwise
     */
    public abstract boolean canResizeFrame();

    /**
     * 既定のフレーム矩形を求める。<br>
     * Default frame rect: 80% of bounds minus the edge margins, centred on the current frame.
     *
     * @param rect 結果を格納するバッファ<br>
     *             buffer that receives the result.
     */
    protected void computeDefaultRect(Rect rect) {
        // Example: bounds 1000x800 with edgeMargin 10 give a 780x620 rect centred on the current
        // frame centre, which clampRect then pulls inside the bounds.
        int width = (int)(boundsRect.width() * 0.8F) - edgeMargin * 2;
        int height = (int)(boundsRect.height() * 0.8F) - edgeMargin * 2;
        int left = frameRect.centerX() - width / 2;
        int top = frameRect.centerY() - height / 2;

        rect.set(left, top, left + width, top + height);
        clampRect(rect);
    }

    protected void moveFrame(int dx, int dy) {
        // Shifts the frame without resizing it, and clampRect pushes it back inside. Example: with
        // edgeMargin 10, a frame at left 10 moved by dx -50 ends at left 10 again.
        cancelAnimations();
        resizable = false;
        workRect.set(frameRect);
        workRect.offset(dx, dy);
        clampRect(workRect);
        animationStartRect = null;
        applyFrameRect(workRect, false);
    }

    /**
     * animationStartRect から現在のフレームへ拡大・移動するアニメーションを再生する<br>
     * Animates from {@link #animationStartRect} to the current frame; does nothing when it is null.
     */
    protected void playEntryAnimation() {
        if(animationStartRect == null) {
            return;
        }

        // Scaling pivots on the frame centre. Example: a start rect of 100x50 centred at (200,100)
        // and a frame of 400x200 centred at (300,300) give scale 0.25 and translation (-100,-200).
        // These are animated back to identity over 200 ms while alpha rises to 1.
        Rect endRect = frameRect;
        setPivotX(endRect.centerX());
        setPivotY(endRect.centerY());
        setScaleX((float)animationStartRect.width() / endRect.width());
        setScaleY((float)animationStartRect.height() / endRect.height());
        setTranslationX(animationStartRect.centerX() - endRect.centerX());
        setTranslationY(animationStartRect.centerY() - endRect.centerY());
        animate().alpha(1F).scaleX(1F).scaleY(1F).translationX(0F).translationY(0F).setDuration(200)
                 .setInterpolator(new DecelerateInterpolator())
                 .setListener(animatorListener).start();
    }

    /**
     * 何もしない。フレーム変更後の再描画をサブクラスで上書きする<br>
     * Refreshes views that depend on the frame rect. Default is no-op.
     *
     * @param delay 遅延時間<br>
     *              delay in ms
     */
    protected void onDelayedRefresh(long delay) {

    }

    /**
     * ページインジケーターを現在のページで更新
     */
    protected void syncIndicatorToPage() {
        // Removes the progress overlay shown by attachLayout and makes sure the indicator exists.
        // The pager's adapter item is then converted back to a logical position, because
        // toAdapterPosition is its own inverse.
        hideProgress();
        addPageIndicator();
        int pos = pager.toAdapterPosition(pager.getCurrentItem());
        // A missing indicator here means the spine is -1.
        if (pageIndicator == null || pos == -1) {
            return;
        }
        // The indicator is updated and shown only when the position is below maxPosition.
        if (pos < pager.maxPosition) {
            pageIndicator.setMaxPosition(pager.maxPosition);
            pageIndicator.setPosition(pos);
            pageIndicator.bringToFront();
            pageIndicator.show();
        }
    }

    /**
     * ページインジケーターをスクロール中の位置で更新
     */
    protected void syncIndicatorToPosition(float pos) {
        // Like syncIndicatorToPage, but takes a fractional position during scrolling and passes it
        // on unconverted; it neither hides progress nor brings the indicator forward.
        addPageIndicator();
        if (pageIndicator == null) {
            return;
        }
        if (pos < pager.maxPosition) {
            pageIndicator.setMaxPosition(pager.maxPosition);
            pageIndicator.setPosition(pos);
            pageIndicator.show();
        }
    }

    /** The content is being laid out: a progress indicator shows over it until its pages are set. */
    protected void attachLayout(RelativeLayout content) {
        showProgress(content);
    }

    protected void applyFrameRect(Rect rect, boolean fadeIn) {
        RelativeLayout.LayoutParams params;

        // Updates the params the views already have, so bind must have added them. The frame image
        // gets a 16 px border on each side of the rect.
        params = (RelativeLayout.LayoutParams)frameView.getLayoutParams();
        params.width = rect.width() + (16 + 16);
        params.height = rect.height() + (16 + 16);
        params.setMargins(rect.left -16, rect.top  - 16, 0, 0);
        frameView.setLayoutParams(params);

        params = (RelativeLayout.LayoutParams)selectionLayout.getLayoutParams();
        params.width = rect.width();
        params.height = rect.height();
        params.setMargins(rect.left, rect.top, 0, 0);
        selectionLayout.setLayoutParams(params);

        placeHandle(handleTopLeft, rect.left, rect.top, cornerWidth, cornerHeight);
        placeHandle(handleTopCenter, rect.centerX(), rect.top, sideWidth, sideHeight);
        placeHandle(handleTopRight, rect.right, rect.top, sideWidth, sideHeight);
        placeHandle(handleCenterLeft, rect.left, rect.centerY(), sideWidth, sideHeight);
        placeHandle(handleCenterRight, rect.right, rect.centerY(), sideWidth, sideHeight);
        placeHandle(handleBottomLeft, rect.left, rect.bottom, sideWidth, sideHeight);
        placeHandle(handleBottomCenter, rect.centerX(), rect.bottom, sideWidth, sideHeight);
        placeHandle(handleBottomRight, rect.right, rect.bottom, sideWidth, sideHeight);

        // frameRect is committed only after every view has moved. Callers may pass workRect,
        // because its values are copied here.
        frameRect.set(rect);

        // fadeIn takes effect only when a start rect is pending; without one, alpha is left
        // unchanged.
        if(animationStartRect != null) {
            if(fadeIn) { setAlpha(0.5F); }
            playEntryAnimation();
        }
    }

    /**
     * フロートウィンドウを初期化し、枠とハンドルを配置する。<br>
     * Binds the window's data and lays out the frame and its handles.
     *
     * @param flags アンカー情報<br>
     *              anchor text and label
     * @param displayMode 表示モード (1: シングル, 2: スプレッド)<br>
     *                    display mode (1: single, 2: spread)
     * @param frameRect 初期の枠<br>
     *                  initial frame rect
     * @param documentBounds 表示領域<br>
     *                       display bounds
     * @param resizable {@link #resizable} に設定される値<br>
     *                  value stored in {@link #resizable}
     * @param bottomOffset 表示領域の下端から除く高さ<br>
     *                     height removed from the bottom of the bounds
     * @param listener リスナー<br>
     *                 FloatWindowListener implementation
     */
    protected void bind(Flags flags, int displayMode, Rect frameRect, Rect documentBounds, boolean resizable, int bottomOffset, FloatWindowListener listener) {
        this.bottomOffset = bottomOffset;
        // Bounds keep the origin of documentBounds here; applyLayout later resets them to 0,0 at
        // the view's own size.
        boundsRect.set(documentBounds.left, documentBounds.top, documentBounds.right, documentBounds.bottom - bottomOffset);

        anchorText = flags.getId();
        anchorLabel = flags.getRange();

        this.resizable = resizable;
        this.displayMode = displayMode;
        this.listener = listener;

        this.frameRect.set(frameRect);
        // The initial frame is clamped against these bounds before any view is built.
        clampRect(this.frameRect);

        constrained = isSpreadMode() &&
                settings.getEngineSettingsOwner().getStatus().isEnabled() &&
                settings.getPreferences().isSpeechHighlightEnabled();

        // Views are created and added only here, and applyFrameRect and applyLayout rely on them.
        buildViews();
        addFrameViews(this.frameRect);
    }

    /**
     * 現在のフロートウィンドウが見開き表示であるかをチェック<br>
     * Predicate: true when this float window is in spread display mode.
     */
    public boolean isSpreadMode() {
        return (displayMode == 2);
    }

    /**
     * 現在のフロートウィンドウが単一表示であるかをチェック<br>
     * Predicate: true when this float window is in single-page display mode.
     */
    public boolean isSingleMode() {
        return (displayMode == 1);
    }

    /**
     * 表示領域からはみ出ないように調整する<br>
     * Clamps a rect to the current bounds, keeping the minimum size and edge margins.
     *
     * @param rect 補正するRect<br>
     *             rect to be adjusted in-place.
     */
    protected void clampRect(Rect rect) {
        // Example with bounds 1000x800, edgeMargin 10, topInset 50 and minimum size 100: rect
        // (-20,30,280,230) keeps its 300x200 size, shifts right by 30 to left 10, then down by 30
        // to top 60, ending at (10,60,310,260).
        int width = boundsRect.width();
        int height = boundsRect.height();
        int w = rect.width();

        // Size is limited first: at least the minimum and at most the bounds less both margins;
        // the height also leaves room for topInset.
        if(w < minWidth) { w = minWidth; }
        if(w > width - edgeMargin * 2) { w = width - edgeMargin * 2; }

        int h = rect.height();

        if(h < minHeight) { h = minHeight; }
        if(h > height - (edgeMargin * 2 + topInset)) { h = height - (edgeMargin * 2 + topInset); }

        // Re-centres the rect on its old centre at the new size.
        rect.left = rect.centerX() - w / 2;
        rect.top = rect.centerY() - h / 2;
        rect.right = rect.left + w;
        rect.bottom = rect.top + h;

        // Then the rect is shifted, without resizing, back inside the bounds; left and top are
        // checked before right and bottom and take precedence.
        if(rect.left <= edgeMargin) {
            rect.offset(edgeMargin - rect.left, 0);
        }
        else
        if(rect.right >= width - edgeMargin) {
            rect.offset(width - edgeMargin - rect.right, 0);
        }

        if(rect.top <= (topInset + edgeMargin)) {
            rect.offset(0, (topInset + edgeMargin) - rect.top);
        }
        else
        if(rect.bottom >= height - edgeMargin) {
            rect.offset(0, height - edgeMargin - rect.bottom);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if(w != oldw || h != oldh) {
            // Runs applyLayout later on the UI thread rather than inside this size-change
            // callback.
            post(this::applyLayout);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Handles touches that reach the window itself, such as those on the frame image or
        // outside it. A touch-down fires onTap unless an animation is running, and every event is
        // consumed.
        int id = e.getActionMasked();

        switch(id) {
            case MotionEvent.ACTION_DOWN:
                if(!animating) {
                    if(listener != null) {
                        listener.onTap();
                    }
                }
                break;
        }

        return true;
    }

    public void setAnimationStartRect(Rect rect) {
        // Copies the rect so later changes to the caller's rect do not affect the animation. It
        // must be set before an applyFrameRect call for the entry animation to play.
        animationStartRect = new Rect(rect);
    }

    /**
     * 枠の移動・リサイズの前に呼ばれる。ここでは何もしない<br>
     * Called before the frame is moved or resized; no-op here.
     */
    protected void cancelAnimations() {

    }
}
