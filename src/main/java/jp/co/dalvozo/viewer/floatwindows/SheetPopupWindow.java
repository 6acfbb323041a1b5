/*
 * Shows a floating popup that lays out an article as a pager of rendered sheets, with text
 * selection, a magnifier bubble, pinch-driven character sizing and playback-driven highlighting.
 * bind looks up the anchor's format and requests the article and up to six settings files through
 * settings.addAnnotation. onFileLoaded counts the settings files; when all are in, onSettingsReady
 * sets the character size and requests the article, whose load sizes the frame and schedules a
 * background sheet-info fetch that ends in setupPager on the UI thread. Each SheetPageView loads
 * its SheetInfo and bitmap on worker threads and posts the results back. Every engine call goes
 * through meclSupporter while holding its lock, and textRangeAreas has its own lock.
 */
package jp.co.dalvozo.viewer.floatwindows;

import jp.co.dalvozo.viewer.Flags;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import download.DownloadManager;
import download.TtsListener;


import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import jp.co.dalvozo.library.Colors;
import jp.co.dalvozo.library.Dimens;
import jp.co.dalvozo.library.Drawables;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.Strings;
import jp.co.dalvozo.library.ViewerSettings;
import jp.co.dalvozo.mecl.AnchorInfo;
import jp.co.dalvozo.mecl.MeCLTables;
import jp.co.dalvozo.mecl.SheetDrawUtils;
import jp.co.dalvozo.mecl.SheetInfo;

import app.ui.PageCallback;
import app.util.FileUtils;

/**
 * ポップアップウインドウ（段組表示）
 */

public class SheetPopupWindow extends BaseFloatWindow {
    // Paints
    private final Paint highlightPaint = new Paint();
    // Temporary work objects
    private final Rect tempRect = new Rect();
    /**
     * Scratch objects reused by drawSelectionRects and drawHandle so drawing allocates nothing per
     * rectangle. They have no lock, so only the drawing and touch code paths, which run on the UI
     * thread, touch them.
     */
    private final RectF tempRectF = new RectF();
    private final Path tempPath = new Path();

    // Sheet-level state
    private final SheetDrawUtils.SheetDrawParams drawParams = new SheetDrawUtils.SheetDrawParams();
    /**
     * Set only when the main article loads successfully. hideAfterDelay schedules the background
     * layout only while this is true.
     */
    private boolean layoutPending = false;
    /**
     * Cached SheetInfo for renderBubble, reused while the pager stays on the same sheet number.
     * setupPager clears it because a rebuilt pager may paginate differently.
     */
    private SheetInfo currentSheetInfo = null;
    /**
     * Frame size captured by applyFrameRect and passed to the engine as the sheet size. Worker
     * threads read it while rendering.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    /**
     * Text number used to choose which sheet to show. It stays -1 until bind reads it from the
     * anchor. Later it becomes the middle of the settled sheet, or the position reported by
     * onStatus.
     */
    private int textPosition = -1;

    // Selection state
    private int selectStart = 0;
    /**
     * selectStart and selectEnd hold the range reported by onProgress, which updateTextAreas turns
     * into highlight rectangles. resetSheetCache sets both to -1, so the range is empty until the
     * next progress report.
     */
    private int selectEnd = 0;
    /**
     * Highlight rectangles per page, keyed by pageIndex. Worker threads write it in
     * updateTextAreas and onDraw reads it, so every access locks on the array itself. A stored
     * null still counts as computed.
     */
    private final SparseArray<Rect[]> textRangeAreas = new SparseArray<>();
    /**
     * 0-based pager position of the sheet that holds the last reported status position.
     */
    private int targetSheetNo = -1;
    /**
     * Whether status reports may move the pager. A user drag clears it. It comes back when a
     * report lands on the page already shown, or when reloadTextSettings or clearTextSettings
     * runs.
     */
    private boolean followPage = true;

    // Overlay and adapters
    private SelectionOverlay selectionOverlay = null;
    /**
     * Recreated on every setupPager call. Its page map is also walked by release to drop pending
     * image callbacks.
     */
    private SheetPagerAdapter pagerAdapter;
    /**
     * The copy/note/search menu shown for a finished selection. clearSelection and
     * showSelectionMenu dismiss it before dropping or replacing it.
     */
    private FloatMenuPopup contextMenu = null;

    // MeCL configuration
    private MeCLTables meclTables = null;
    /**
     * Number of settings files: viewer, form, comp, paragraph style, character style and font.
     * loadedSettings counts each one that loaded successfully or had an empty name, and
     * onSettingsReady runs once the two counts are equal.
     */
    private int expectedSettings = 6;
    private int loadedSettings = 0;

    // Interaction state
    private boolean dragging = false;
    /**
     * Set on ACTION_DOWN over a selection handle so that the single tap ending that touch is
     * swallowed instead of turning the page.
     */
    private boolean touchConsumed = false;
    /**
     * Added to touch points while dragging. It is zero for a long-press selection, and plus or
     * minus handleOffset when a handle was grabbed, so the selection end sits beside the finger
     * rather than under it.
     */
    private Point selectionOffset = new Point();
    /**
     * In constrained mode, the first setupPager call sets this and starts playback through
     * reloadTextSettings. Later calls only refresh the highlight rectangles.
     */
    public boolean pendingSheetLoad = false;

    // Layout
    private final int handleOffset;
    /**
     * Fill colour for playback highlights drawn by drawHighlights, resolved once in the
     * constructor.
     */
    private final int highlightColor;

    // Pending layout tracking
    private int pagerScrollState = 0;

    /** ViewPager page change listener */
    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        // Last position reported by onPageScrolled. The IDLE branch uses it to work out which
        // sheet the pager settled on.
        private int currentPage;

        // Turns the fractional scroll position into an indicator position. For a vertical pager
        // the order is reversed: with max 10, position 2 and offset 0.5 give 10 - 2.5 - 1 = 6.5.
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            currentPage = position;
            float scrollPosition = position + positionOffset;
            if (pager.isVertical()) {
                scrollPosition = pager.getMaxPosition() - scrollPosition - 1;
            }
            syncIndicatorToPosition(scrollPosition);
        }

        @Override
        public void onPageSelected(int position) {

        }

        // IDLE reports the settled sheet's names, pins the pager and records its middle text
        // number. DRAGGING hands control to the user and clears the selection. SETTLING only hides
        // arrows and clears the selection.
        @Override
        public void onPageScrollStateChanged(int state) {
            pagerScrollState = state;
            switch (state) {
                case ViewPager.SCROLL_STATE_IDLE:
                    pager.hideArrows();
                    // 1-based sheet number = current adapter position + 1
                    int sheetNo = pager.toAdapterPosition(currentPage) + 1;
                    // pageAt is keyed by 1-based sheet number and returns null when that page view
                    // is not instantiated, in which case the query is skipped.
                    SheetPageView pageViewAt = pagerAdapter.pageAt(sheetNo);
                    if (pageViewAt != null) {
                        ArrayList<String> info = settings.getEngineSettingsOwner().getNamesInRange(anchorText, pageViewAt.topTextNo, pageViewAt.lastTextNo);
                        listener.onQuery(anchorText, info);
                    }
                    // A vertical pager's scroll position runs backwards, so it is mirrored before
                    // use. An out-of-range result leaves the current position untouched.
                    int dstPage = currentPage;
                    if (pager.isVertical()) {
                        dstPage = pager.getMaxPosition() - currentPage - 1;
                    }
                    if (dstPage >= 0 && dstPage < pager.getMaxPosition()) {
                        pager.setCurrentPosition(dstPage);
                    }

                    if (pager != null) {
                        SheetPageView pageView = pagerAdapter.pageAt(sheetNo);
                        if (pageView != null) {
                            // Midpoint of the settled sheet's text range: top 100 and last 180
                            // give 100 + 80 / 2 = 140.
                            textPosition = pageView.topTextNo + ((pageView.lastTextNo - pageView.topTextNo) / 2);
                        }
                    }
                    syncIndicatorToPage();
                    break;
                case ViewPager.SCROLL_STATE_DRAGGING:
                    pager.showArrows();
                    cancelAnimations();
                    // After the user drags, status reports stop moving the pager until playback
                    // reaches the page being shown.
                    followPage = false;
                    break;
                case ViewPager.SCROLL_STATE_SETTLING:
                    pager.hideArrows();
                    cancelAnimations();
                    break;
            }
        }
    };

    /**
     * A single instance so that release and onShow can remove this exact callback from settings.
     */
    private final PageCallback fileLoadCallback = this::onFileLoaded;
    /**
     * Registered with DownloadManager in bind. Pause, finish and stop are forwarded to the
     * listener as page-change codes 2, 4 and 1. Progress and status drive highlighting and page
     * following.
     */
    private final TtsListener meclCallback = new TtsListener() {
        @Override
        public void onPause() {
            if (listener != null) {
                listener.onPageChanged(2);
            }
        }

        @Override
        public void onFinish() {
            if (listener != null) {
                listener.onPageChanged(4);
            }
        }

        // In constrained mode, stop is reported as code 2 and the highlight cache is dropped, so
        // the pages redraw without highlights. Otherwise it reports 1 and then calls onOpen and
        // onStop.
        @Override
        public void onStop() {
            if (listener != null) {
                if (constrained) {
                    listener.onPageChanged(2);
                    resetSheetCache();
                } else {
                    listener.onPageChanged(1);
                    listener.onOpen();
                    listener.onStop();
                }
            }
        }

        // Only constrained windows track progress. The cache is cleared only when the range
        // actually changes, which avoids repeated invalidation for duplicate reports.
        @Override
        public void onProgress(int begin, int end) {
            if (constrained) {
                if (selectStart != begin || selectEnd != end) {
                    selectStart = begin;
                    selectEnd = end;
                    refreshTextAreas();
                }
            }
        }

        // Reports the names at the status position, then may move the pager to the sheet holding
        // it.
        @Override
        public void onStatus(int textNo) {
            if (listener != null) {
                ArrayList<String> info = settings.getEngineSettingsOwner().getNamesInRange(anchorText, textNo, textNo);
                listener.onQuery(anchorText, info);
            }
            // Skipped while the pager is moving or the current page is zooming, so playback does
            // not fight a user gesture.
            if (pagerScrollState == ViewPager.SCROLL_STATE_IDLE && pager != null) {
                int sheetNo = pager.toAdapterPosition(pager.getCurrentItem()) + 1;  // 1-based
                SheetPageView pageView = pagerAdapter.pageAt(sheetNo);
                if (pageView != null && !pageView.isZooming()) {
                    synchronized (meclSupporter) {
                        int newSheetNo = meclSupporter.getSheetNoFromTextPosition(textNo);  // 1-based
                        // A negative sheet number means the position was not found, and nothing
                        // moves.
                        if (newSheetNo >= 0) {
                            targetSheetNo = newSheetNo - 1;  // pager position is 0-based
                            // Reaching the page already shown turns following back on after a user
                            // drag.
                            if (pager.getCurrentPosition() == targetSheetNo) {
                                followPage = true;
                            }
                            if (followPage) {
                                pager.setCurrentPosition(targetSheetNo);
                                pager.selectPage(targetSheetNo, true);
                                textPosition = textNo;
                            }
                        }
                    }
                }
            }
        }
    };
    /**
     * A single instance so that removeCallbacks in hideAfterDelay cancels the earlier posting
     * before a new one is added.
     */
    private final Runnable layoutRunnable = this::scheduleLayout;

    /**
     * handleOffset serves both as the handle square size and as the finger offset during handle
     * drags.
     */
    @SuppressLint("ClickableViewAccessibility")
    public SheetPopupWindow(Context context) {
        super(context);
        handleOffset = getResources().getDimensionPixelSize(Dimens.selectionHandleSize);
        highlightColor = ContextCompat.getColor(context, Colors.textHighlight);
        externalTouchListener = this::onAreaTouch;
    }

    /**
     * Returns false so the touch still reaches other handlers. It only hides the pager arrows when
     * a gesture ends.
     */
    private boolean onAreaTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (pager != null) {
                    pager.hideArrows();
                }
                break;
        }
        return false;
    }

    /**
     * Target of layoutRunnable. It moves the sheet layout to a worker thread.
     */
    private void scheduleLayout() {
        layoutInBackground();
    }

    /**
     * Re-renders the current sheet and its two neighbours, skipping numbers outside 1..count. On
     * sheet 1 of 5 only sheets 1 and 2 are re-rendered.
     */
    private void preloadNeighborSheets() {
        int sheetNo = pager.toAdapterPosition(pager.getCurrentItem()) + 1;  // 1-based
        for (int i = sheetNo - 1; i <= sheetNo + 1; i++) {
            if (1 <= i && i <= pagerAdapter.getCount()) {
                pagerAdapter.reloadSheet(i);
            }
        }
    }

    /** Invalidate the sheet views around the current page */
    private void preloadAround(int radius) {
        // With radius 0 only the current sheet is invalidated. Sheet numbers with no page view are
        // ignored because pageAt returns null for them.
        if (pager != null) {
            int srcNo = pager.toAdapterPosition(pager.getCurrentItem()) + 1;
            invalidateSheet(srcNo);
            for (int i = 1; i <= radius; i++) {
                invalidateSheet(srcNo - 1);
                invalidateSheet(srcNo + 1);
            }
        }
    }

    /**
     * Uses postInvalidate so that it can be called from worker threads as well as the UI thread.
     */
    private void invalidateSheet(int sheetNo) {
        if (pagerAdapter != null) {
            SheetPageView pageView = pagerAdapter.pageAt(sheetNo);
            if (pageView != null) {
                pageView.postInvalidate();
            }
        }
    }

    /**
     * Posted by resetSheetsAfterRedraw so the cache reset runs after a short animation delay.
     */
    private void onResetSheets() {
        resetSheetCache();
    }

    /**
     * Posted after setupPager so that the first page view has had time to be instantiated. If it
     * has not, nothing is reported.
     */
    private void refreshSheetText() {
        int sheetNo = pager.toAdapterPosition(pager.getCurrentItem()) + 1;  // 1-based
        SheetPageView pageView = pagerAdapter.pageAt(sheetNo);
        if (pageView != null) {
            ArrayList<String> info = settings.getEngineSettingsOwner().getNamesInRange(anchorText, pageView.topTextNo, pageView.lastTextNo);
            listener.onQuery(anchorText, info);
        }
    }

    // ---- Pager setup helpers ----

    private void onFileLoaded(final String fileName, final int id, final int result) {
        // Two roles share this callback. The main article's load sizes the frame and starts
        // layout; a settings file's load advances the settings counter.
        boolean isMain = false;
        if (fileName.equals(anchorInfo.getUri())) {
            isMain = true;
            // Result 0 means success. Any other result goes to the listener through
            // onPageSelected.
            if (result == 0) {
                layoutPending = true;
                workRect.set(frameRect);
                // A resizable window is refitted to the content, and the old frame is remembered
                // as the animation start if the size changed.
                if (resizable) {
                    computeDefaultRect(workRect);
                    if (animationStartRect == null && !workRect.equals(frameRect)) {
                        animationStartRect = new Rect(frameRect);
                    }
                }
                applyFrameRect(workRect, false);

                // Single or constrained mode defers layout through onDelayedRefresh. Otherwise the
                // engine is queried at half the minimum size, with the result discarded, and
                // playback is resumed.
                if (isSingleMode() || constrained) {
                    onDelayedRefresh(0);
                } else {
                    synchronized (meclSupporter) {
                        meclSupporter.getSheetInfoByTextPosition(
                                anchorInfo.getUri(), anchorInfo.getTables(), minWidth / 2, minHeight / 2, textPosition);
                        reloadTextSettings();
                    }
                }
            } else {
                listener.onPageSelected(result);
            }
        }
        // Only successful loads are counted, so a failed settings file leaves the count short and
        // onSettingsReady does not run. The name checks run in order, and each callback adds at
        // most one.
        if (!isMain && meclTables != null && loadedSettings != expectedSettings && result == 0) {
            if (fileName.equals(meclTables.getViewerSetting())) {
                ++loadedSettings;
            } else if (fileName.equals(meclTables.getFormSetting())) {
                ++loadedSettings;
            } else if (fileName.equals(meclTables.getCompSetting())) {
                ++loadedSettings;
            } else if (fileName.equals(meclTables.getParagStyle())) {
                ++loadedSettings;
            } else if (fileName.equals(meclTables.getCharStyle())) {
                ++loadedSettings;
            } else if (fileName.equals(meclTables.getFont())) {
                ++loadedSettings;
            }
            if (loadedSettings == expectedSettings) {
                onSettingsReady();
            }
        }
    }

    /**
     * A null sheetInfo leaves everything untouched. Otherwise the pager view is created once,
     * while the adapter is rebuilt on each call with the engine's sheet count and starting
     * position.
     */
    private void setupPager(@Nullable SheetInfo sheetInfo) {
        if (sheetInfo != null) {
            if (pager == null) {
                // Article direction 1 creates the pager with the "right" direction; any other
                // value uses "top".
                String direction = (meclSupporter.getArticleDirection() == 1) ? "right" : "top";
                pager = new PageNavigator(getContext(), direction);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                selectionLayout.addView(pager, params);
            }

            pager.setMaxPosition(meclSupporter.getArticleSheetCount());
            // The engine's sheet numbers are 1-based and pager positions are 0-based, hence the
            // -1.
            pager.setCurrentPosition(meclSupporter.getSheetNoFromTextPosition(sheetInfo.getTopTextNo()) - 1);
            pagerScrollState = ViewPager.SCROLL_STATE_IDLE;
            currentSheetInfo = null;
            pagerAdapter = new SheetPagerAdapter(pager.getMaxPosition(), pager.isVertical());
            pager.setupPager(pagerAdapter, pageChangeListener);
            if (selectionOverlay == null) {
                selectionOverlay = new SelectionOverlay(getContext());
                selectionOverlay.setDirection(meclSupporter.getArticleDirection());
            }

            pager.showArrowsTemporarily();

            // The names query waits a short animation delay so the adapter can create the first
            // page view.
            postDelayed(this::refreshSheetText, settings.shortAnimDuration);

            syncIndicatorToPage();

            // Constrained windows start playback on the first setup and only refresh highlights on
            // later ones.
            if (constrained) {
                if (pendingSheetLoad) {
                    refreshTextAreas();
                } else {
                    pendingSheetLoad = true;
                    reloadTextSettings();
                }
            }

            if (listener != null) {
                listener.onDismiss();
            }
        }
    }

    /** Fetch sheet info on a background thread */
    private void fetchSheetInfo() {
        // Runs on the worker thread started by layoutInBackground and holds the engine lock during
        // the query. setupPager is posted because views may only be touched on the UI thread.
        synchronized (meclSupporter) {
            final SheetInfo info = meclSupporter.getSheetInfoByTextPosition(
                    anchorInfo.getUri(), anchorInfo.getTables(), viewWidth, viewHeight, textPosition);
            post(() -> setupPager(info));
        }
    }

    /** Called when all MeCL settings files are loaded */
    private void onSettingsReady() {
        // The stored preference size is pushed to the engine before the article is requested. That
        // request's load then reaches the main branch of onFileLoaded.
        synchronized (meclSupporter) {
            meclSupporter.setCharSize(settings.getPreferences().getCharSize());
        }
        settings.addAnnotation(anchorInfo.getUri(), 30000, fileLoadCallback);
    }

    /** Compute sheet layout in a background thread */
    private void layoutInBackground() {
        // A new thread is started for each layout pass, and concurrent passes take turns on the
        // engine lock.
        new Thread(this::fetchSheetInfo).start();
    }

    /**
     * Initialize the popup for the given anchor
     */
    @Override
    public void bind(Flags flags, int pageWidth, Rect pageRect, Rect visibleRect,
                     boolean touchSlop, int touchPosX, FloatWindowListener callback) {
        // Sets the background, finds the anchor's format and start position, then either requests
        // the article or starts loading the settings files.
        super.bind(flags, pageWidth, pageRect, visibleRect, touchSlop, touchPosX, callback);

        selectionLayout.setBackgroundColor(settings.getPreferences().getCompositionBackgroundColor());

        anchorInfo = settings.getEngineSettingsOwner().getFirstFormat(anchorText);
        if (anchorInfo != null) {
            textPosition = settings.getEngineSettingsOwner().getIntValue(anchorText, anchorLabel);

            String uri = anchorInfo.getUri();
            // The title becomes the directory part of the article URI and is the base path for
            // gaiji image files: "a/b/c" gives "a/b". Without a separator the title is left as it
            // was.
            int offset = uri.lastIndexOf(File.separator);
            if (offset != -1) {
                title = uri.substring(0, offset);
            }

            boolean done = false;

            // Outside single mode the playback callback is registered. Unconstrained windows
            // request the article directly and skip the settings chain below, while constrained
            // and single-mode windows go through it.
            if (!isSingleMode()) {
                DownloadManager.setSuppressed(false);
                DownloadManager.setListener(meclCallback);
                if (!constrained) {
                    settings.addAnnotation(uri, 30000, fileLoadCallback);
                } else {
                    done = true;
                }
            } else {
                done = true;
            }

            if (done) {
                attachLayout(selectionLayout);
                meclTables = anchorInfo.getTables();

                // Each empty name counts as already loaded so the total can still reach
                // expectedSettings. With two empty names the count starts at 2 and four requests
                // are outstanding.
                if (!TextUtils.isEmpty(meclTables.getViewerSetting())) {
                    settings.addAnnotation(meclTables.getViewerSetting(), 30000, fileLoadCallback);
                } else {
                    ++loadedSettings;
                }
                if (!TextUtils.isEmpty(meclTables.getFormSetting())) {
                    settings.addAnnotation(meclTables.getFormSetting(), 30000, fileLoadCallback);
                } else {
                    ++loadedSettings;
                }
                if (!TextUtils.isEmpty(meclTables.getCompSetting())) {
                    settings.addAnnotation(meclTables.getCompSetting(), 30000, fileLoadCallback);
                } else {
                    ++loadedSettings;
                }
                if (!TextUtils.isEmpty(meclTables.getParagStyle())) {
                    settings.addAnnotation(meclTables.getParagStyle(), 30000, fileLoadCallback);
                } else {
                    ++loadedSettings;
                }
                if (!TextUtils.isEmpty(meclTables.getCharStyle())) {
                    settings.addAnnotation(meclTables.getCharStyle(), 30000, fileLoadCallback);
                } else {
                    ++loadedSettings;
                }
                if (!TextUtils.isEmpty(meclTables.getFont())) {
                    settings.addAnnotation(meclTables.getFont(), 30000, fileLoadCallback);
                } else {
                    ++loadedSettings;
                }
                // Covers the case where all six names are empty, so no callback would ever arrive.
                if (loadedSettings == expectedSettings) {
                    onSettingsReady();
                }
            }
        } else {
            // With no format for the anchor, the window only applies its current frame.
            applyFrameRect(frameRect, false);
        }
    }

    @Override
    public boolean canMoveFrame() {
        return true;
    }

    @Override
    public boolean canResizeFrame() {
        return true;
    }

    /**
     * Calculate the default frame rectangle
     * @param out Output rectangle parameter.
     */
    @Override
    protected void computeDefaultRect(Rect out) {
        // The default size is 80% of the bounds minus a margin on each side. Bounds of 1000 by
        // 2000 with edgeMargin 20 give 760 by 1560.
        int buffer = edgeMargin * 2;
        int maxWidth = (int) (boundsRect.width() * 0.8f) - buffer;
        int maxHeight = (int) (boundsRect.height() * 0.8f) - buffer;
        int newWidth = maxWidth;
        int newHeight = maxHeight;
        boolean foundSize = false;

        // In single or constrained mode, the engine is asked for a fitting size, starting from
        // half the minimum size.
        if (isSingleMode() || constrained) {
            int tmpWidth = minWidth / 2;
            int tmpHeight = minHeight / 2;

            synchronized (meclSupporter) {
                int[] fitSize = new int[]{tmpWidth, tmpHeight};
                // The first fit calculation and sheet query prime the engine before the real fit
                // call below.
                if (!meclSupporter.isFitSizeCalculatedOnce()) {
                    meclSupporter.getArticleFitSize(anchorInfo.getUri(), anchorInfo.getTables(),
                            tmpWidth, tmpHeight, tmpWidth, tmpHeight, 4, fitSize);
                    meclSupporter.getSheetInfoByTextPosition(anchorInfo.getUri(), anchorInfo.getTables(),
                            tmpWidth, tmpHeight, 0);
                }

                int err = meclSupporter.getArticleFitSize(anchorInfo.getUri(), anchorInfo.getTables(),
                        tmpWidth, tmpHeight, newWidth, newHeight, 4, fitSize);
                // The fitted size is used only if the engine succeeded and the size is smaller
                // than the maximum in both dimensions. The rectangle is centred on the current
                // frame's centre.
                if (err == 0 && fitSize[0] < newWidth && fitSize[1] < newHeight) {
                    newWidth = fitSize[0];
                    newHeight = fitSize[1];
                    int x = frameRect.centerX() - newWidth / 2;
                    int y = frameRect.centerY() - newHeight / 2;
                    out.set(x, y, x + newWidth, y + newHeight);
                    foundSize = true;
                }
            }
        }

        // Fallback: the maximum size, centred on the current frame.
        if (!foundSize) {
            int x = frameRect.centerX() - newWidth / 2;
            int y = frameRect.centerY() - newHeight / 2;
            out.set(x, y, x + newWidth, y + newHeight);
        }

        clampRect(out);
    }

    /**
     * Reset caches for text rendering
     */
    protected void resetSheetCache() {
        // Empties the range and the rectangle cache, then invalidates nearby pages. drawHighlights
        // recomputes any missing entry on the next draw.
        selectStart = selectEnd = -1;
        synchronized (textRangeAreas) {
            textRangeAreas.clear();
        }
        preloadAround(1);
    }

    @Override
    protected void onDelayedRefresh(long delay) {
        // The pager is always hidden and the selection layout reattached before layout is
        // rescheduled.
        hideAfterDelay(delay, true);
    }

    @Override
    protected void applyFrameRect(Rect bounds, boolean applyAlpha) {
        // Records the frame size for later engine calls. Worker threads read these fields when
        // rendering.
        super.applyFrameRect(bounds, applyAlpha);
        viewWidth = bounds.width();
        viewHeight = bounds.height();
    }

    /** Cancels the window's pending file requests. */
    public void release() {
        // Removes the article callback and every live page view's gaiji callbacks, so no loads
        // complete into discarded views.
        settings.removeAnnotation(fileLoadCallback);
        if (pagerAdapter != null) {
            for (int i = 0; i < pagerAdapter.pages.size(); i++) {
                settings.removeAnnotation(pagerAdapter.pages.valueAt(i));
            }
        }
    }

    public void reloadTextSettings() {
        // Does nothing unless DownloadManager is available. It resumes from the anchor's start
        // value to its end value and turns page following back on.
        if (DownloadManager.isAvailable()) {
            followPage = true;
            cancelAnimations();
            final int startPos = settings.getEngineSettingsOwner().getIntValue(anchorText, anchorLabel);
            final int endPos = settings.getEngineSettingsOwner().getByteValue(anchorText, null);
            DownloadManager.resume(getContext(), startPos, endPos);
        }
    }

    public void preloadNeighborsDelayed() {
        // Only single or constrained windows re-render neighbours, after a short animation delay.
        if (isSingleMode() || constrained) {
            postDelayed(this::preloadNeighborSheets, settings.shortAnimDuration);
        }
    }

    public void clearTextSettings() {
        // Resumes with a 0..0 range. A constrained window then reselects its current page.
        if (DownloadManager.isAvailable()) {
            followPage = true;
            cancelAnimations();
            DownloadManager.resume(getContext(), 0, 0);
            if (constrained) {
                pager.selectPage(pager.getCurrentPosition(), true);
            }
        }
    }

    public void resetSheetsAfterRedraw() {
        // Only acts while playback is playing or paused. Constrained windows also reset the sheet
        // cache after a short animation delay.
        if (DownloadManager.isAvailable() && (DownloadManager.isPlaying() || DownloadManager.isPaused())) {
            DownloadManager.reset();
            if (constrained) {
                postDelayed(this::onResetSheets, settings.shortAnimDuration);
            }
        }
    }

    public void onShow() {
        // Stops pending article callbacks from re-laying out the window and marks it disabled
        // before playback is reset.
        settings.removeAnnotation(fileLoadCallback);
        disabled = true;
        resetSheetsAfterRedraw();
    }

    /**
     * Hide the pager if requested and schedule the sheet layout after a delay.
     */
    protected void hideAfterDelay(long delay, boolean prepareSelectionLayout) {
        // A true flag hides the pager and reattaches the selection layout. The layout is
        // rescheduled only when it is pending and the window has been laid out.
        if (prepareSelectionLayout) {
            if (pager != null) {
                pager.setViewPagerVisibility(View.INVISIBLE);
            }
            attachLayout(selectionLayout);
        }

        if (layoutPending) {
            if (laidOut) {
                // Removing first collapses repeated calls into a single run after the latest
                // delay.
                removeCallbacks(layoutRunnable);
                postDelayed(layoutRunnable, delay);
            }
        }
    }

    /**
     * Refresh local text rectangles
     */
    public void refreshTextAreas() {
        if (constrained) {
            // The area cache is invalidated only for a non-empty range while playback is playing
            // or paused.
            if (DownloadManager.isPlaying() || DownloadManager.isPaused()) {
                if (selectStart < selectEnd) {
                    synchronized (textRangeAreas) {
                        textRangeAreas.clear();
                    }
                    // The cache is only invalidated here. drawHighlights refills each page's entry
                    // when that page next draws.
                    preloadAround(1);
                }
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The overlay is drawn after the children so handles and the bubble appear above the
        // sheets.
        super.dispatchDraw(canvas);
        if (selectionOverlay != null) {
            selectionOverlay.drawOverlay(canvas);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A configuration change ends any drag and drops the selection before the base class
        // reacts.
        dragging = false;
        cancelAnimations();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // A window that becomes hidden ends its drag and clears the selection.
        if (visibility == View.INVISIBLE || visibility == View.GONE) {
            dragging = false;
            cancelAnimations();
        }
    }

    @Override
    protected void cancelAnimations() {
        // In this window, cancelling means clearing the selection and its menu.
        if (selectionOverlay != null) {
            selectionOverlay.clearSelection();
        }
    }

    // ---- Sheet pager adapter ----

    private class SheetPagerAdapter extends PagerAdapter {
        /**
         * Live page views keyed by 1-based sheet number. Entries are added in instantiateItem and
         * removed in destroyItem.
         */
        private final SparseArray<SheetPageView> pages = new SparseArray<>();
        private final int count;
        private final boolean reversed;

        /**
         * When the pager is vertical, adapter positions map to sheets in reverse order.
         */
        public SheetPagerAdapter(int pages, boolean vertical) {
            this.count = pages;
            this.reversed = vertical;
        }

        /**
         * Runs on a worker thread under the engine lock. Binding is posted because it touches the
         * view and the page map.
         */
        private void loadSheetInfo(int sheetNo, @NonNull final SheetPageView sheetPageView) {
            synchronized (meclSupporter) {
                final SheetInfo info = meclSupporter.getSheetInfoByIndex(sheetNo);
                post(() -> bindSheetInfo(info, sheetPageView));
            }
        }

        private void bindSheetInfo(SheetInfo info, @NonNull final SheetPageView sheetPageView) {
            // The identity check drops the result if the page was destroyed or replaced while its
            // info was loading.
            if (info != null && pages.get(sheetPageView.pageIndex) == sheetPageView) {
                sheetPageView.topTextNo = info.getTopTextNo();
                sheetPageView.lastTextNo = info.getLastTextNo();

                // Each gaiji image is requested with id 30000 + i, and the page re-renders as each
                // one arrives through onEvent. A sheet without gaiji renders at once.
                int count = info.getGaijiCount();
                for (int i = 0; i < count; ++i) {
                    final String resource = FileUtils.joinPath(title, info.getGaijiInfo(i).getpImgFile());
                    sheetPageView.gaijiLoaded.put(resource, false);
                    settings.addAnnotation(resource, i + 30000, sheetPageView);
                }

                if (count == 0) {
                    sheetPageView.requestRender(info.getSheetNo());
                }
            }
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // Frees the bitmap and pending image callbacks. The map entry is removed only if it
            // still refers to this view.
            if (object instanceof  SheetPageView) {
                SheetPageView pageView = (SheetPageView) object;
                pageView.recycleBitmap();
                settings.removeAnnotation(pageView);
                if (pages.get(pageView.pageIndex) == pageView) {
                    pages.remove(pageView.pageIndex);
                }
            }
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            // Fixed at construction from the engine's sheet count.
            return count;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Mirrors positions for a vertical pager: with count 5, position 0 becomes sheet 5.
            if (reversed) {
                position = count - position - 1;
            }

            final int sheetNo = position + 1;   // 1-based

            SheetPageView page = new SheetPageView(getContext(), sheetNo);
            pages.put(sheetNo, page);
            container.addView(page);

            // Each page starts its own thread, and the threads take turns on the engine lock.
            new Thread(() -> loadSheetInfo(sheetNo, page)).start();

            return page;
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Pages are their own keys, so a view matches only its own object.
            return (view == object);
        }

        protected SheetPageView pageAt(int sheetNo) {
            // Returns null when the sheet has no live page view.
            return pages.get(sheetNo);
        }

        protected void reloadSheet(int sheetNo) {
            // Re-renders only sheets that have a live view. Others render when they are
            // instantiated.
            final SheetPageView pageView = pages.get(sheetNo);
            if (pageView != null) {
                pageView.requestRender(sheetNo);
            }
        }
    }

    // ---- Per-sheet page view ----

    private class SheetPageView extends AppCompatImageView implements PageCallback {
        private final String tag = SheetPageView.class.getSimpleName();

        // Sheet state
        private final int pageIndex;
        /**
         * Sheet number of the bitmap currently shown, or -1 before the first render.
         * drawHighlights uses it to compute missing rectangles.
         */
        private int loadedSheetNo = -1;
        /**
         * topTextNo and lastTextNo give the text range of the sheet. They stay -1 until
         * bindSheetInfo fills them.
         */
        protected int topTextNo = -1;
        protected int lastTextNo = -1;

        // Zoom / pan interaction
        private final PointF downPoint = new PointF();
        private float startSpan = 0;
        /**
         * startCharSize is the size at pinch start. charSize is the last size applied, so a render
         * is queued only when the size changes.
         */
        private int startCharSize = -1;
        private int charSize = -1;
        /**
         * Only one mode is chosen per two-finger gesture. ACTION_UP and ACTION_CANCEL reset both.
         */
        private boolean zooming = false;
        private boolean panning = false;

        /**
         * Kept so that recycleBitmap can free it when the page is destroyed.
         */
        private Bitmap bitmap = null;
        /**
         * Only one render runs per page at a time. Requests arriving during a render are stored as
         * pending, and the latest overwrites earlier ones.
         */
        private boolean loading = false;
        private int pendingSheetNo = -1;
        private int pendingTextPosition = -1;
        private int pendingCharSize = -1;
        /**
         * Maps each gaiji image path to whether it loaded. onEvent ignores paths that are not in
         * this map.
         */
        private HashMap<String, Boolean> gaijiLoaded = new HashMap<>();

        public SheetPageView(Context context, int sheetNo) {
            super(context);
            pageIndex = sheetNo;
        }

        /**
         * Renders a known sheet (-1 as the text position) at the current preference size.
         */
        private void requestRender(int sheetNo) {
            queueRender(sheetNo, -1, settings.getPreferences().getCharSize());
        }

        /**
         * Starts a render thread or, while one is running, records the request for onBitmapLoaded
         * to replay.
         */
        private void queueRender(int sheetNo, int textPos, int charSize) {
            if (loading) {
                pendingSheetNo = sheetNo;
                pendingTextPosition = textPos;
                pendingCharSize = charSize;
            } else {
                loading = true;
                new Thread(() -> renderSheet(charSize, sheetNo, textPos)).start();
            }
        }

        /** Render sheet bitmap on a background thread */
        private void renderSheet(final int charSize, int sheetNo, final int textPosition) {
            // Sheet number -1 means locate the sheet by text position. A character size change
            // also forces that lookup, since the pagination shifts. The engine lock is held until
            // the bitmap and rectangles are done.
            synchronized (meclSupporter) {
                SheetInfo info = null;
                boolean updated = false;
                if (charSize != meclSupporter.getCharSize()) {
                    meclSupporter.setCharSize(charSize);
                    updated = true;
                }
                if (sheetNo == -1) {
                    updated = true;
                }
                if (updated) {
                    info = meclSupporter.getSheetInfoByTextPosition(anchorInfo.getUri(), anchorInfo.getTables(),
                            viewWidth, viewHeight, textPosition);
                }
                if (info != null) {
                    sheetNo = info.getSheetNo();
                }
                final int finalSheetNo = sheetNo;
                final Bitmap bmp = meclSupporter.getSheetBitmap(sheetNo, viewWidth, viewHeight);
                // Called while the engine lock is already held. Java monitors are re-entrant, so
                // the nested lock in updateTextAreas does not block.
                updateTextAreas(sheetNo);
                post(() -> onBitmapLoaded(finalSheetNo, bmp));
            }
        }

        private void onBitmapLoaded(final int id, @NonNull final Bitmap bitmap) {
            // Runs on the UI thread. Clearing loading before replaying a pending request lets
            // queueRender start a new thread instead of storing the request again.
            loadedSheetNo = id;
            this.bitmap = bitmap;
            setImageBitmap(bitmap);
            invalidate();
            loading = false;
            if (pendingSheetNo != -1 || pendingTextPosition != -1) {
                if (pendingCharSize != -1) {
                    queueRender(pendingSheetNo, pendingTextPosition, pendingCharSize);
                    pendingSheetNo = -1;
                    pendingTextPosition = -1;
                    pendingCharSize = -1;
                }
            }
        }

        /** Compute highlighted text rectangles for this sheet */
        private void updateTextAreas(final int id) {
            // Computes the rectangles for sheet id but stores them under this page's index, the
            // key that drawHighlights reads.
            synchronized (meclSupporter) {
                meclSupporter.getSheetInfoByIndex(id);
                Rect[] rects = meclSupporter.getTextRangeArea(id, selectStart, selectEnd, null, null);
                synchronized (textRangeAreas) {
                    textRangeAreas.put(pageIndex, rects);
                }
            }
        }

        /** Paint highlighted text rectangles */
        private void drawHighlights(@NonNull Canvas canvas) {
            // If this page has no cache entry, the rectangles are computed synchronously during
            // the draw. The cache lock is taken separately around the check and the read, so it is
            // never held across the engine call.
            boolean missing;
            synchronized (textRangeAreas) {
                missing = textRangeAreas.indexOfKey(pageIndex) < 0;
            }
            if (missing) {
                updateTextAreas(loadedSheetNo);
            }

            Rect[] rects;
            synchronized (textRangeAreas) {
                rects = textRangeAreas.get(pageIndex);
            }
            if (rects != null && rects.length > 0) {
                synchronized (highlightPaint) {
                    highlightPaint.reset();
                    for (Rect rect : rects) {
                        highlightPaint.setColor(highlightColor);
                        canvas.drawRect(rect, highlightPaint);
                    }
                }
            }
        }

        private void lockPager() {
            // lockPager, unlockPager and lockPagerDeferred only toggle the pager arrows. They are
            // posted from touch handling.
            pager.hideArrows();
        }

        private void unlockPager() {
            pager.showArrows();
        }

        private void lockPagerDeferred() {
            pager.hideArrows();
        }

        // --- PageCallback ---

        @Override
        public void onEvent(String uri, int id, int error) {
            // Only images registered by bindSheetInfo are handled. The page re-renders whether or
            // not the load succeeded, and only successes are marked loaded.
            if (gaijiLoaded != null) {
                Boolean loaded = gaijiLoaded.get(uri);
                if (loaded != null) {
                    if (error == 0) {
                        gaijiLoaded.put(uri, true);
                    }
                    requestRender(pageIndex);
                }
            }
        }

        // --- View overrides ---

        @Override
        protected void onDraw(@NonNull Canvas canvas) {
            // Highlights are painted first and the sheet bitmap is drawn over them by
            // super.onDraw. Nothing is painted before a drawable is set.
            if (getDrawable() != null) {
                drawHighlights(canvas);
                selectionOverlay.drawSheetHighlight(canvas, pageIndex);
            }
            super.onDraw(canvas);
        }

        /**
         * Created lazily on the first touch event, when a context-bound detector can be built.
         */
        private GestureDetector gestureDetector = null;

        private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.OnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                return false;
            }

            @Override
            public void onShowPress(MotionEvent event) {

            }

            @Override
            public boolean onSingleTapUp(MotionEvent event) {
                return onSingleTap(event);
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float x, float y) {
                // Two fingers decide once between zoom and pan. A span change over 30 dp means
                // zoom, and a centre movement over 15 dp means pan. At density 2, a 70 px span
                // change gives 35 dp, which starts zooming.
                if (e2.getPointerCount() >= 2) {
                    if (!zooming && !panning) {
                        float zoomDelta = Math.abs(pointerDistance(e2) - startSpan);
                        float moveDelta = distance(downPoint.x, downPoint.y, centerX(e2), centerY(e2));
                        if (zoomDelta / getPopup().density > 30) {
                            zooming = true;
                            pager.hideArrows();
                        } else if (moveDelta / getPopup().density > 15) {
                            panning = true;
                            pager.hideArrows();
                        }
                    }
                    if (zooming) {
                        onZoom(pointerDistance(e2));
                    } else if (panning) {
                        onPan((int) (centerX(e2) - downPoint.x), (int) (centerY(e2) - downPoint.y));
                    }
                }
                return true;
            }

            // Ignored while a handle drag is running. Otherwise it starts a fresh selection with a
            // zero offset.
            @Override
            public void onLongPress(MotionEvent event) {
                if (dragging) {
                    return;
                }
                selectionOverlay.clearSelection();
                selectionOffset.set(0, 0);
                onLongPressAt(event);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                return false;
            }
        };

        /**
         * Every double-tap callback returns false, so double taps are not consumed.
         */
        private final GestureDetector.OnDoubleTapListener doubleTapListener = new GestureDetector.OnDoubleTapListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent event) {
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                return false;
            }

            @Override
            public boolean onDoubleTapEvent(MotionEvent event) {
                return false;
            }
        };

        /**
         * Panning moves the whole popup frame and drops the selection.
         */
        private boolean onPan(int dx, int dy) {
            selectionOverlay.clearSelection();
            moveFrame(dx, dy);
            return true;
        }

        /**
         * Each 30 dp of span change is one size step, clamped to 6..14. With startCharSize 10 and
         * density 2, a span grown by 130 px gives 65 dp / 30 = 2, so size 12. Integer division
         * truncates toward zero, so -59 dp gives -1.
         */
        private boolean onZoom(float span) {
            cancelAnimations();
            float delta = span - startSpan;
            int deltaInt = (int) (delta / density) / 30;
            int newCharSize = startCharSize + deltaInt;
            if (newCharSize > 14) {
                newCharSize = 14;
            } else if (newCharSize < 6) {
                newCharSize = 6;
            }
            if (newCharSize != charSize) {
                charSize = newCharSize;
                settings.getPreferences().setCharSize(newCharSize, true);
                // Sheet -1 makes the render relocate the sheet by text position under the new
                // size.
                queueRender(-1, textPosition, newCharSize);
            }
            return true;
        }

        private void onLongPressAt(@NonNull MotionEvent event) {
            // In constrained mode, text selection is blocked while speech is playing.
            if (constrained) {
                if (DownloadManager.isPlaying()) {
                    return;
                }
            }
            // Disallowing intercept keeps the pager from scrolling while the selection is dragged.
            dragging = true;
            pager.setInterceptDisallowed(true);
            post(this::lockPager);

            int posX = (int)event.getX();
            int posY = (int)event.getY();
            // The anchor for the bubble is set first. updateDragPoint then seeds the points,
            // prepares the bubble and computes the selection.
            selectionOverlay.setDragOffset(posX, posY);
            selectionOverlay.updateDragPoint(posX + selectionOffset.x, posY + selectionOffset.y);
        }

        /**
         * Priority order: a tapped anchor, then clearing an existing selection, then a page turn.
         */
        private boolean onSingleTap(MotionEvent event) {
            if (touchConsumed) {
                return true;
            }
            AnchorInfo anchor = null;
            synchronized (meclSupporter) {
                int sheetNo = pager.toAdapterPosition(pager.getCurrentItem()) + 1;
                meclSupporter.getSheetInfoByIndex(sheetNo);
                anchor = meclSupporter.getAnchorInfo(sheetNo, (int) event.getX(), (int) event.getY());
            }
            if (anchor != null) {
                listener.onAnchor(anchor);
            } else if (selectionOverlay.hasSelection()) {
                cancelAnimations();
            } else {
                // A tap in the first half gives +1 and the second half -1, and the sign flips for
                // a non-vertical pager. With orientation 0 and a non-vertical pager, a tap on the
                // left half moves to the previous position.
                int dir = 0;
                switch (pager.getOrientation()) {
                    case 0: // horizontal
                        if (event.getX() < frameRect.width() / 2.0f) {
                            dir = 1;
                        } else {
                            dir = -1;
                        }
                        break;
                    case 1: // vertical
                        if (event.getY() < frameRect.height() / 2.0f) {
                            dir = 1;
                        } else {
                            dir = -1;
                        }
                        break;
                }
                if (!pager.isVertical()) {
                    dir *= -1;
                }
                int pos = pager.getCurrentPosition();
                pos += dir;
                // Returns false at either end of the pager so the tap is not consumed.
                if (pos >= 0 && pos < pager.getMaxPosition()) {
                    pager.setCurrentPosition(pos);
                    pager.selectPage(pos, true);
                    return true;
                } else {
                    return false;
                }
            }
            return true;
        }

        public void recycleBitmap() {
            // The drawable is detached before recycling so the view never draws a recycled bitmap.
            setImageDrawable(null);
            if (bitmap != null) {
                bitmap.recycle();
                bitmap = null;
            }
        }

        public boolean isZooming() {
            // onStatus checks this so playback does not move the pager during a pinch.
            return zooming;
        }

        /**
         * Gives the anonymous gesture listener access to the popup's density.
         */
        final SheetPopupWindow getPopup() { return SheetPopupWindow.this; }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // The handler consumes every event. The gesture detector sees each one before drag,
            // pinch and handle logic runs.
            int action = event.getActionMasked();
            int posX = (int)event.getX();
            int posY = (int)event.getY();

            switch (action) {
                case MotionEvent.ACTION_DOWN: {
                    // A new touch clears the swallow flag. The case falls through to the default
                    // break.
                    touchConsumed = false;
                }
                default:
                    break;
            }

            if (gestureDetector == null) {
                gestureDetector = new GestureDetector(getContext(), gestureListener);
                gestureDetector.setOnDoubleTapListener(doubleTapListener);
            }

            gestureDetector.onTouchEvent(event);

            // While dragging, MOVE updates the selection and UP finishes it, which shows the menu
            // and toast. CANCEL drops the bubble and lets the pager intercept again.
            if (dragging) {
                selectionOverlay.setDragOffset(posX, posY);
                switch (action) {
                    case MotionEvent.ACTION_MOVE: {
                        selectionOverlay.updateSelection(posX + selectionOffset.x, posY + selectionOffset.y, false);
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        dragging = false;
                        selectionOverlay.updateSelection(posX + selectionOffset.x, posY + selectionOffset.y, true);
                        return true;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        dragging = false;
                        pager.setInterceptDisallowed(false);
                        selectionOverlay.recycleBubble();
                        return true;
                    }
                }
                return true;
            }

            switch (action) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    // The end of a pinch reschedules the layout at once without hiding the pager.
                    if (zooming) {
                        hideAfterDelay(0, false);
                    }
                    if (action != MotionEvent.ACTION_CANCEL) {
                        post(this::lockPagerDeferred);
                    }
                    zooming = false;
                    panning = false;
                    dragging = false;
                    break;
                }
                case MotionEvent.ACTION_DOWN: {
                    pager.setInterceptDisallowed(false);
                    post(this::unlockPager);

                    boolean isTouchOnStartHandle = selectionOverlay.isTouchOnStartHandle(posX, posY);
                    boolean isTouchOnEndHandle = selectionOverlay.isTouchOnEndHandle(posX, posY);

                    // Grabbing a handle shifts the drag point toward the text. With direction 1,
                    // the start handle and handleOffset 40 give an offset of (-40, 40).
                    if (isTouchOnStartHandle || isTouchOnEndHandle) {
                        touchConsumed = true;
                        int direction = 0;
                        synchronized (meclSupporter) {
                            direction = meclSupporter.getArticleDirection();
                        }
                        if (direction == 1) {
                            selectionOffset.set(-handleOffset, 0);
                            if (isTouchOnStartHandle) {
                                selectionOffset.y = handleOffset;
                            } else if (isTouchOnEndHandle) {
                                selectionOffset.y = -handleOffset;
                            }
                        } else {
                            selectionOffset.set(0, -handleOffset);
                            if (isTouchOnStartHandle) {
                                selectionOffset.x = handleOffset;
                            } else if (isTouchOnEndHandle) {
                                selectionOffset.x = -handleOffset;
                            }
                        }
                        // The anchor is stored in window coordinates by adding the selection
                        // layout's position.
                        selectionOverlay.handleAnchor.set(
                                posX + Math.round(selectionLayout.getX()), posY + Math.round(selectionLayout.getY()));
                        // The drag starts immediately, without waiting for a long press.
                        onLongPressAt(event);
                    }
                    break;
                }
                case MotionEvent.ACTION_POINTER_DOWN: {
                    // Records the pinch baseline: centre, span and the current preference size.
                    downPoint.x = centerX(event);
                    downPoint.y = centerY(event);
                    startSpan = pointerDistance(event);
                    charSize = startCharSize = settings.getPreferences().getCharSize();
                    break;
                }
            }

            return true;
        }
    }

    // ---- Selection overlay ----

    private class SelectionOverlay {
        /**
         * Holds one selection on the current sheet, computes handle rectangles, and draws the
         * handles and magnifier bubble over the pages. Its methods are called from page touch
         * handling and dispatchDraw.
         */
        private final String tag = SelectionOverlay.class.getSimpleName();
        private final int bubbleWidth;
        private final int bubbleHeight;
        private final int bubbleGap;

        /**
         * Article direction from the engine. Value 1 selects the handle placement used for the
         * pager's "right" direction.
         */
        private int direction = 1;

        private int selectedSheetNo = -1;
        /**
         * Output buffer that getSelectedArea fills with the selected text. Its first element is
         * read only while selectedRects is non-null.
         */
        private String[] selectedTextBuf = new String[1];
        /**
         * Text numbers of the two selection ends as reported by the engine. They may be in either
         * order, so readers take the min and max.
         */
        private int[] selectionRange = new int[2];
        /**
         * A null or empty array means there is no selection. Both checks run before any handles or
         * menu are shown.
         */
        private Rect[] selectedRects = null;
        private Rect startHandleRect = new Rect();
        private Rect endHandleRect = new Rect();
        private Point startPoint = new Point();
        private Point endPoint = new Point();
        /**
         * Point in window coordinates around which the bubble is placed.
         */
        private Point handleAnchor = new Point();
        private Bitmap bubbleBitmap = null;
        private Bitmap handleIcon = null;
        /**
         * Alpha values of the bubble mask, one per pixel in row order. Pixels below half alpha are
         * cut out of the bubble.
         */
        private int[] bubbleAlpha = null;
        private Paint highlightPaint = new Paint();
        private Paint handlePaint = new Paint();
        private Toast toast = null;

        public SelectionOverlay(Context context) {
            // The overlay is not a view, so setBackgroundColor and getResources resolve to the
            // enclosing popup.
            setBackgroundColor(Color.TRANSPARENT);
            bubbleWidth = getResources().getDimensionPixelSize(Dimens.bubbleWidth);
            bubbleHeight = getResources().getDimensionPixelSize(Dimens.bubbleHeight);
            bubbleGap = getResources().getDimensionPixelSize(Dimens.bubbleGap);
            highlightPaint.setColor(ContextCompat.getColor(context, Colors.selectionHighlight));
            handlePaint.reset();
            handlePaint.setAntiAlias(true);
            handlePaint.setColor(ContextCompat.getColor(context, Colors.selectionHandle));
            handlePaint.setStyle(Paint.Style.FILL);
        }

        public void setDirection(int value) {
            direction = value;
        }

        protected void updateDragPoint(int posX, int posY) {
            // With no selection yet, both ends start at the touch point, so the first update
            // selects from there.
            if (selectedRects != null) {
                // Move the start point to the far end so that the nearer end follows the drag
                if ((float) (Math.pow(posX - startPoint.x, 2.0) + Math.pow(posY - startPoint.y, 2.0))
                        < (float) (Math.pow(posX - endPoint.x, 2.0) + Math.pow(posY - endPoint.y, 2.0))) {
                    startPoint.set(endPoint.x, endPoint.y);
                }
            } else {
                startPoint.set(posX, posY);
                endPoint.set(posX, posY);
            }
            prepareBubble(posX, posY);
            updateSelection(posX, posY, false);
        }

        /**
         * Computes the selection on the current sheet from startPoint to the new end. It sets the
         * handle squares and, when the gesture is finished, shows the menu and toast.
         */
        protected void updateSelection(int posX, int posY, boolean finished) {
            endPoint.set(posX, posY);
            synchronized (meclSupporter) {
                selectedSheetNo = pager.toAdapterPosition(pager.getCurrentItem()) + 1;  // 1-based
                meclSupporter.getSheetInfoByIndex(selectedSheetNo);
                selectedRects = meclSupporter.getSelectedArea(selectedSheetNo,
                        startPoint.x, startPoint.y, endPoint.x, endPoint.y, selectedTextBuf, selectionRange);
                if (selectedRects != null && selectedRects.length > 0) {
                    Rect rectFirst = selectedRects[0];
                    Rect rectLast = selectedRects[selectedRects.length - 1];
                    // With direction 1 the start handle sits above and right of the first
                    // rectangle; otherwise it sits below and left. First rect (100,50,120,70) with
                    // handleOffset 40 gives (120,10,160,50).
                    if (direction == 1) {
                        startHandleRect.set(rectFirst.right, rectFirst.top - handleOffset,
                                rectFirst.right + handleOffset, rectFirst.top);
                    } else {
                        startHandleRect.set(rectFirst.left - handleOffset, rectFirst.bottom,
                                rectFirst.left, rectFirst.bottom + handleOffset);
                    }
                    endHandleRect.set(rectLast.right, rectLast.bottom,
                            rectLast.right + handleOffset, rectLast.bottom + handleOffset);
                } else {
                    // With no rectangles the handles are parked at the integer limit, far from any
                    // touch point.
                    startHandleRect.set(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
                    endHandleRect.set(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
                }

                renderBubble(posX, posY);

                // On finish the bubble is discarded. The menu appears only for 1..100 characters,
                // while the toast method runs for every finished selection.
                if (finished) {
                    recycleBubble();
                    int length = selectedLength();
                    if (length > 0 && length <= 100) {
                        showSelectionMenu();
                    }
                    showSelectionToast();
                }
            }
            postInvalidate();

            // Invalidates the current sheet so it redraws its selection highlight.
            preloadAround(0);
        }

        protected boolean hasSelection() {
            return (selectedRects != null && selectedRects.length != 0);
        }

        protected void clearSelection() {
            // Selection state is reset and redrawn only if a selection existed. Any menu is
            // dismissed either way.
            if (selectedRects != null) {
                selectedSheetNo = -1;
                selectedRects = null;
                startPoint.set(0, 0);
                endPoint.set(0, 0);
                postInvalidate();

                preloadAround(0);
            }
            if (contextMenu != null) {
                contextMenu.dismiss();
                contextMenu = null;
            }
        }

        /**
         * Copy and note are always offered. Search appears only with a shop search URL, and
         * copy-to-font only with a search engine URL. Any menu already showing is dismissed first.
         */
        private void showSelectionMenu() {
            FloatMenuPopup.MenuItem copyItem = new FloatMenuPopup.MenuItem();
            copyItem.text = getContext().getString(Strings.copy);
            copyItem.listener = this::copyToClipboard;

            FloatMenuPopup.MenuItem noteItem = new FloatMenuPopup.MenuItem();
            noteItem.text = getContext().getString(Strings.note);
            noteItem.listener = this::onNoteItemClick;

            FloatMenuPopup.MenuItem searchItem = new FloatMenuPopup.MenuItem();
            searchItem.text = getContext().getString(Strings.search);
            searchItem.listener = this::onSearchItemClick;

            FloatMenuPopup.MenuItem copyToFontItem = new FloatMenuPopup.MenuItem();
            copyToFontItem.text = getContext().getString(Strings.copyToFont);
            copyToFontItem.listener = this::onCopyToFontItemClick;

            if (contextMenu != null && contextMenu.isShowing()) {
                contextMenu.dismiss();
                contextMenu = null;
            }

            contextMenu = new FloatMenuPopup(getContext(), selectionLayout, computeMenuBounds());
            contextMenu.addItem(copyItem);
            contextMenu.addItem(noteItem);
            if (!TextUtils.isEmpty(settings.getShopSearchUrl())) {
                contextMenu.addItem(searchItem);
            }
            if (!TextUtils.isEmpty(settings.getSearchEngineUrl())) {
                contextMenu.addItem(copyToFontItem);
            }
            contextMenu.show();
        }

        /**
         * Text over 100 characters is refused with a length message through onLink. Otherwise the
         * text goes out as action 1 and the selection is cleared.
         */
        private void onNoteItemClick(View view) {
            final String text = selectedText();
            if (!TextUtils.isEmpty(text)) {
                if (text.length() > 100) {
                    String str1 = getContext().getString(Strings.note);
                    String str2 = getContext().getString(Strings.textLengthLimit, str1, 100, text.length());
                    listener.onLink(str2);
                } else {
                    listener.onAction(1, text);
                    clearSelection();
                }
            }
        }

        /**
         * Same length rule as notes, reported as action 2.
         */
        private void onSearchItemClick(View view) {
            final String text = selectedText();
            if (!TextUtils.isEmpty(text)) {
                if (text.length() > 100) {
                    String str1 = getContext().getString(Strings.search);
                    String str2 = getContext().getString(Strings.textLengthLimit, str1, 100, text.length());
                    listener.onLink(str2);
                } else {
                    listener.onAction(2, text);
                    clearSelection();
                }
            }
        }

        /**
         * Same length rule, reported as action 3.
         */
        private void onCopyToFontItemClick(View view) {
            final String text = selectedText();
            if (!TextUtils.isEmpty(text)) {
                if (text.length() > 100) {
                    String str1 = getContext().getString(Strings.copyToFont);
                    String str2 = getContext().getString(Strings.textLengthLimit, str1, 100, text.length());
                    listener.onLink(str2);
                } else {
                    listener.onAction(3, text);
                    clearSelection();
                }
            }
        }

        /**
         * Same length rule. Accepted text is put on the clipboard as plain text, and the
         * confirmation shortens long text: a 20-character string shows its first 5 characters,
         * "..." and its last 5.
         */
        private void copyToClipboard(View view) {
            final String text = selectedText();
            if (!TextUtils.isEmpty(text)) {
                if (text.length() > 100) {
                    String str1 = getContext().getString(Strings.copy);
                    String str2 = getContext().getString(Strings.textLengthLimit, str1, 100, text.length());
                    listener.onLink(str2);
                } else {
                    ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData header = new ClipData("data", new String[]{ ClipDescription.MIMETYPE_TEXT_PLAIN}
                            , new ClipData.Item(text));
                    clipboard.setPrimaryClip(header);
                    String label = text;
                    if (label.length() > 11) {
                        label = label.substring(0, 5) + "..." + label.substring(label.length() - 5);
                    }
                    String str3 = getContext().getString(Strings.copiedToClipboard, label);
                    Toast.makeText(getContext(), str3, Toast.LENGTH_SHORT).show();
                    clearSelection();
                }
            }
        }

        @NonNull
        private Rect computeMenuBounds() {
            // Starts inverted, from (width, height) to (0, 0), so the loop's min and max collapse
            // to the union of the rectangles. With no selection the inverted rect is returned
            // unchanged.
            Rect bounds = new Rect(getWidth(), getHeight(), 0, 0);
            if (selectedRects != null && selectedRects.length != 0) {
                for (Rect rect : selectedRects) {
                    bounds.left = Math.min(bounds.left, rect.left);
                    bounds.top = Math.min(bounds.top, rect.top);
                    bounds.right = Math.max(bounds.right, rect.right);
                    bounds.bottom = Math.max(bounds.bottom, rect.bottom);
                }
                // Only the vertical extent of the handles is added. The result is shifted into
                // window coordinates.
                bounds.top = Math.min(bounds.top, startHandleRect.top);
                bounds.bottom = Math.max(bounds.bottom, startHandleRect.bottom);
                bounds.top = Math.min(bounds.top, endHandleRect.top);
                bounds.bottom = Math.max(bounds.bottom, endHandleRect.bottom);
                bounds.offset((int) selectionLayout.getX(), (int) selectionLayout.getY());
            }
            return bounds;
        }

        private String selectedText() {
            // Returns null with no selection. Otherwise it returns the buffer the engine last
            // filled.
            if (selectedRects != null) {
                return selectedTextBuf[0];
            } else {
                return null;
            }
        }

        private int selectedLength() {
            // Null and empty text both count as length 0.
            int len = 0;
            String text;
            if (!TextUtils.isEmpty(text = selectedText())) {
                len = text.length();
            }
            return len;
        }

        /**
         * Show a toast message based on selection state
         */
        private void showSelectionToast() {
            // Cancels any earlier toast. Over 100 characters it shows the limit message; otherwise
            // it warns if a gaiji lies in the inclusive range, with a different message when no
            // plain text was selected.
            if (toast != null) {
                toast.cancel();
            }

            int textLength = selectedLength();
            if (100 < textLength) {
                final String s1 = getContext().getString(Strings.selectionLabel);
                final String s2 = getContext().getString(Strings.textLengthLimit, s1, 100, textLength);
                toast = Toast.makeText(getContext(), s2, Toast.LENGTH_LONG);
                toast.show();
                return;
            }

            synchronized (meclSupporter) {
                int sheetNo = pager.toAdapterPosition(pager.getCurrentItem()) + 1;  // 1-based
                SheetInfo info = meclSupporter.getSheetInfoByIndex(sheetNo);
                if (info != null) {
                    int first = Math.min(selectionRange[0], selectionRange[1]);
                    int last = Math.max(selectionRange[0], selectionRange[1]);

                    final int count = info.getGaijiCount();
                    for (int i = 0; i < count; ++i) {
                        final int textNo = info.getGaijiInfo(i).getTextNo();
                        if (textNo >= first && textNo <= last) {
                            if (textLength == 0) {
                                toast = Toast.makeText(getContext(), Strings.selectionGaijiOnly, Toast.LENGTH_LONG);
                            } else {
                                toast = Toast.makeText(getContext(), Strings.selectionContainsGaiji, Toast.LENGTH_LONG);
                            }
                            toast.show();
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Create the bubble bitmap, its frame and its alpha mask if not done yet
         */
        private void prepareBubble(int posX, int posY) {
            // Each piece is built once and kept: the bubble canvas, the frame image, and the
            // mask's alpha values. The mask must be at least bubbleWidth by bubbleHeight pixels,
            // or getPixels throws.
            if (bubbleBitmap == null) {
                bubbleBitmap = Bitmap.createBitmap(bubbleWidth, bubbleHeight, Bitmap.Config.ARGB_8888);
            }

            if (handleIcon == null) {
                handleIcon = BitmapFactory.decodeResource(getContext().getResources(), Drawables.bubbleFrame);
            }

            if (bubbleAlpha == null) {
                Bitmap tmp = BitmapFactory.decodeResource(getContext().getResources(), Drawables.bubbleMask);
                final int count = bubbleWidth * bubbleHeight;
                bubbleAlpha = new int[count];
                tmp.getPixels(bubbleAlpha, 0, bubbleWidth, 0, 0, bubbleWidth, bubbleHeight);
                for (int i = 0; i < bubbleAlpha.length; ++i) {
                    bubbleAlpha[i] = Color.alpha(bubbleAlpha[i]);
                }
                tmp.recycle();
            }
        }

        /**
         * Compose the bubble bitmap for the current selection state
         */
        private void renderBubble(int posX, int posY) {
            // Draws a 1.5x view of the page centred on the touch point, masks it to the bubble
            // shape and frames it. prepareBubble must have run first, since the bitmap and mask
            // come from there.
            final int layoutWidth = Math.round(selectionLayout.getWidth());
            final int layoutHeight = Math.round(selectionLayout.getHeight());
            final float scale = 1.5f;

            Canvas bubbleCanvas = new Canvas(bubbleBitmap);

            // Fill background
            ViewerSettings pref = ReaderSettings.getInstance().getPreferences();
            // The bubble background follows the composition colour preference: custom, black, or
            // white by default.
            int orgBgColor;
            if (pref.isCompositionColorTypeCustom()) {
                orgBgColor = pref.getCompositionBackColor();
            } else if (pref.isCompositionColorTypeBlack()) {
                orgBgColor = Color.BLACK;
            } else {
                orgBgColor = Color.WHITE;
            }
            bubbleCanvas.drawColor(orgBgColor);

            // Draw page content with zoom and pan
            float magWidth = layoutWidth * scale;
            float magHeight = layoutHeight * scale;

            drawParams.width = bubbleWidth;
            drawParams.height = bubbleHeight;
            // Centres the touch point: posX 200 with bubbleWidth 300 gives -300 + 150 = -150.
            drawParams.offsetX = Math.round(-posX * scale) + bubbleWidth / 2;
            drawParams.offsetY = Math.round(-posY * scale) + bubbleHeight / 2;
            drawParams.scalingFactor = scale;

            // The offset is clamped between bubbleWidth - magWidth and 0 so the magnified page
            // always covers the bubble. A layout 800 wide gives magWidth 1200 and a minimum offset
            // of -900.
            if (drawParams.offsetX > 0) {
                drawParams.offsetX = 0;
            } else {
                if (drawParams.offsetX < -magWidth + bubbleWidth) {
                    drawParams.offsetX = Math.round(-magWidth) + bubbleWidth;
                }
            }
            if (drawParams.offsetY > 0) {
                drawParams.offsetY = 0;
            } else {
                if (drawParams.offsetY < -magHeight + bubbleHeight) {
                    drawParams.offsetY = Math.round(-magHeight) + bubbleHeight;
                }
            }

            // The selection is drawn before the sheet and the handles after it, so the handles sit
            // on top.
            drawSelectionRects(bubbleCanvas,
                    drawParams.offsetX, drawParams.offsetY, drawParams.scalingFactor);

            synchronized (meclSupporter) {
                int srcNo = pager.toAdapterPosition(pager.getCurrentItem()) + 1;
                // The cached info is reused while the pager stays on the same sheet.
                if (currentSheetInfo == null || currentSheetInfo.getSheetNo() != srcNo) {
                    currentSheetInfo = meclSupporter.getSheetInfoByIndex(srcNo);
                }
                meclSupporter.drawSheet(bubbleCanvas, currentSheetInfo, viewWidth, viewHeight, drawParams);
            }

            drawHandles(bubbleCanvas,
                    drawParams.offsetX, drawParams.offsetY, drawParams.scalingFactor);

            // Clear pixels outside the bubble shape
            {
                final int count = bubbleWidth * bubbleHeight;
                // Pixels whose mask alpha is below 0x80 become fully transparent; the others keep
                // the rendered colour.
                final int alphaThreshold = 0x80;
                int[] pixels = new int[count];
                bubbleBitmap.getPixels(pixels, 0, bubbleWidth, 0, 0, bubbleWidth, bubbleHeight);
                for (int i = 0; i < count; ++i) {
                    int outerAlpha = bubbleAlpha[i];
                    if (outerAlpha < alphaThreshold) {
                        pixels[i] = 0;
                    }
                }
                bubbleBitmap.setPixels(pixels, 0, bubbleWidth, 0, 0, bubbleWidth, bubbleHeight);
            }

            // Overlay magnifier border
            bubbleCanvas.drawBitmap(handleIcon, 0, 0, null);

            postInvalidate();
        }

        private void setDragOffset(int posX, int posY) {
            // Converts a touch point from page coordinates to window coordinates by adding the
            // selection layout's position.
            final int offsetX = Math.round(selectionLayout.getX());
            final int offsetY = Math.round(selectionLayout.getY());
            handleAnchor.set(posX + offsetX, posY + offsetY);
        }

        /**
         * Destroy the bubble cache
         */
        private void recycleBubble() {
            // Dropping the bitmap hides the bubble, because drawBubble skips a null bitmap.
            // prepareBubble creates a new one on the next drag.
            if (bubbleBitmap != null) {
                bubbleBitmap.recycle();
                bubbleBitmap = null;
            }
            postInvalidate();
        }

        /**
         * Draw selection rectangles
         */
        private void drawSelectionRects(Canvas canvas,
                                        final int offsetX, final int offsetY, final float scale) {
            // Each rectangle is scaled and then shifted: left 10 at scale 1.5 with offset -150
            // gives -135.
            if (hasSelection()) {
                for (Rect rect : selectedRects) {
                    tempRect.set(rect);
                    tempRect.set(Math.round(tempRect.left * scale) + offsetX,
                            Math.round(tempRect.top * scale) + offsetY,
                            Math.round(tempRect.right * scale) + offsetX,
                            Math.round(tempRect.bottom * scale) + offsetY);
                    canvas.drawRect(tempRect, highlightPaint);
                }
            }
        }

        /**
         * Draw the start or the end handle
         * @param vertical True for vertical text.
         * @param isStart True for the start handle.
         * @param scalingFactor Scaling factor.
         */
        private void drawHandle(Canvas canvas, final int offsetX, final int offsetY, final float scalingFactor,
                                boolean vertical, boolean isStart) {
            // Each handle is a teardrop made of a 270-degree arc plus a corner point aimed at the
            // text. The corner is bottom-left for a vertical start handle, top-right for a
            // horizontal start handle, and top-left for an end handle.
            tempPath.reset();
            if (vertical && isStart) {
                tempRectF.set(startHandleRect.left * scalingFactor, startHandleRect.top * scalingFactor,
                        startHandleRect.right * scalingFactor, startHandleRect.bottom * scalingFactor);
                tempRectF.offset(offsetX, offsetY);
                tempPath.moveTo(tempRectF.left, tempRectF.bottom);
                tempPath.addArc(tempRectF, 90.0f, -270.0f);
                tempPath.lineTo(tempRectF.left, tempRectF.bottom);
            } else if (isStart) {
                tempRectF.set(startHandleRect.left * scalingFactor, startHandleRect.top * scalingFactor,
                        startHandleRect.right * scalingFactor, startHandleRect.bottom * scalingFactor);
                tempRectF.offset(offsetX, offsetY);
                tempPath.moveTo(tempRectF.right, tempRectF.top);
                tempPath.addArc(tempRectF, 270.0f, -270.0f);
                tempPath.lineTo(tempRectF.right, tempRectF.top);
            } else {
                tempRectF.set(endHandleRect.left * scalingFactor, endHandleRect.top * scalingFactor,
                        endHandleRect.right * scalingFactor, endHandleRect.bottom * scalingFactor);
                tempRectF.offset(offsetX, offsetY);
                tempPath.moveTo(tempRectF.left, tempRectF.top);
                tempPath.addArc(tempRectF, 270.0f, 270.0f);
                tempPath.lineTo(tempRectF.left, tempRectF.top);
            }
            canvas.drawPath(tempPath, handlePaint);
        }

        /**
         * Draw both handles
         * @param offsetX Canvas offset on the X axis.
         * @param offsetY Canvas offset on the Y axis.
         * @param scale Scaling factor.
         */
        private void drawHandles(Canvas canvas, final int offsetX, final int offsetY, final float scale) {
            // During a handle drag only one handle is drawn, chosen by the order of the range
            // ends. A long-press drag, which has a zero offset, shows neither.
            if (!hasSelection()) {
                return;
            }
            boolean drawStart = true;
            boolean drawEnd = true;
            if (dragging) {
                if (!selectionOffset.equals(0, 0)) {
                    if (selectionRange[0] < selectionRange[1]) {
                        drawStart = true;
                        drawEnd = false;
                    } else {
                        drawStart = false;
                        drawEnd = true;
                    }
                } else {
                    drawStart = false;
                    drawEnd = false;
                }
            }
            if (direction == 1) {
                if (drawStart) {
                    drawHandle(canvas, offsetX, offsetY, scale, true, true);
                }
                if (drawEnd) {
                    drawHandle(canvas, offsetX, offsetY, scale, true, false);
                }
            } else {
                if (drawStart) {
                    drawHandle(canvas, offsetX, offsetY, scale, false, true);
                }
                if (drawEnd) {
                    drawHandle(canvas, offsetX, offsetY, scale, false, false);
                }
            }
        }

        /**
         * Draw the magnification bubble
         */
        private void drawBubble(Canvas canvas) {
            // The bubble is placed above the anchor by bubbleGap, or below it when it would go off
            // the top, and clamped horizontally. Anchor (30,500) with a 200 by 150 bitmap and gap
            // 20 gives x -70, clamped to 0, and y 330.
            if (bubbleBitmap != null) {
                final int bmpWidth = bubbleBitmap.getWidth();
                final int bmpHeight = bubbleBitmap.getHeight();
                final int parentWidth = getWidth();
                int posX, posY;

                posX = handleAnchor.x - bmpWidth / 2;
                posY = handleAnchor.y - bmpHeight - bubbleGap;
                if (posY < 0) {
                    posY = handleAnchor.y + bubbleGap;
                }

                if (posX < 0) {
                    posX = 0;
                } else if (posX >= parentWidth - bmpWidth) {
                    posX = parentWidth - bmpWidth - 1;
                }

                canvas.drawBitmap(bubbleBitmap, posX, posY, null);
            }
        }

        /**
         * Draw selection in a single sheet
         * @param sheetNo Sheet number(1-)
         */
        public void drawSheetHighlight(Canvas canvas, int sheetNo) {
            // Rectangles are drawn in page coordinates, with no offset, and only on the page that
            // owns the selection.
            if (sheetNo == selectedSheetNo) {
                drawSelectionRects(canvas, 0, 0, 1.0f);
            }
        }

        /**
         * Draw the overlay
         */
        public void drawOverlay(Canvas canvas) {
            // Handles are drawn in popup coordinates, so they are shifted by the selection
            // layout's position.
            drawHandles(canvas, Math.round(selectionLayout.getX()), Math.round(selectionLayout.getY()), 1.0f);
            drawBubble(canvas);
        }

        /**
         * The hit area grows by the handle size on every side: a 40 px handle gives a 120 by 120
         * target.
         */
        protected boolean isTouchOnStartHandle(float posX, float posY) {
            if (hasSelection()) {
                int handleSize = Math.max(startHandleRect.width(), startHandleRect.height());
                if (posX >= startHandleRect.left - handleSize && posX <= startHandleRect.right + handleSize
                        && posY >= startHandleRect.top - handleSize && posY <= startHandleRect.bottom + handleSize) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Same widened hit test for the end handle.
         */
        protected boolean isTouchOnEndHandle(float posX, float posY) {
            if (hasSelection()) {
                int handleSize = Math.max(endHandleRect.width(), endHandleRect.height());
                if (posX >= endHandleRect.left - handleSize && posX <= endHandleRect.right + handleSize
                        && posY >= endHandleRect.top - handleSize && posY <= endHandleRect.bottom + handleSize) {
                    return true;
                }
            }
            return false;
        }
    }
}
