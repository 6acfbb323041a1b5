/*
 * Horizontal strip of page thumbnails that creates and loads PageView children around the visible
 * area. The constructor computes each page's width from its item bounds and assigns offsets inside
 * a FrameLayout as wide as all pages together. Offsets run left to right, or from the last index
 * first when getSideIndex is not 0; only the first and last pages get views at once. Scrolling
 * while shown, and page changes, post updateTask, which creates and loads views for pages on or
 * near the screen and schedules release for the rest. setPage maps an index through toPageIndex,
 * centres that page and moves the highlight; taps and errors from children go to the
 * PageStripHandler.
 */
package jp.co.dalvozo.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;

import jp.co.dalvozo.library.DimenIds;
import jp.co.dalvozo.library.ReaderSettings;

@SuppressLint("ViewConstructor")
public class PageScrollView extends HorizontalScrollView implements PageStripListener
{
    private final ReaderSettings app;
    private final FrameLayout container;
    private final PageStripHandler listener;

    private final int pageCount;
    /**
     * Parallel arrays indexed by page; pageOffsets are left margins in container pixels.
     */
    private final PageView[] pageViews;
    private final int[] pageWidths;
    private final int[] pageOffsets;
    /**
     * -1 until setPage runs; pageViewAt returns null for it.
     */
    private int selectedPage = -1;
    /**
     * Kept so that a view created later for selectedPage gets the highlight in createPageView.
     */
    private Rect highlightRect = null;
    private int currentPage;

    int edgeMargin = 0;

    public PageScrollView(Context context, int startIndex, PageStripHandler listener)
    {
        super(context);

        this.app = ReaderSettings.getInstance();
        this.listener = listener;
        this.pageCount = app.getEngineSettingsOwner().getPageCount();

        setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

        this.pageViews = new PageView[pageCount];
        this.pageWidths = new int[pageCount];
        this.pageOffsets = new int[pageCount];

        int totalWidth = 0;
        // Thumbnail height doubles as the width for pages of unknown size; other pages keep their
        // aspect ratio, with 8 px removed before scaling and added back after. For example, a 200
        // px dimension and a 600x800 page give scale 192/800 = 0.24 and width round(144) + 8 =
        // 152.
        final int defaultWidth = getResources().getDimensionPixelSize(DimenIds.thumbnail_height);

        // Side index 0 lays pages out in index order. Any other value gives the last index offset
        // 0, so it sits at the left end.
        if (app.getEngineSettingsOwner().getSideIndex() == 0)
        {
            for (int i = 0; i < pageCount; i++)
            {
                pageOffsets[i] = totalWidth;

                final Rect pageSize = app.getEngineSettingsOwner().getItemBounds(i);
                final int imageWidth = pageSize.width ();
                final int imageHeight = pageSize.height();
                int pageWidth = defaultWidth;

                if (imageWidth > 0 && imageHeight > 0)
                {
                    final float scale = (float) (defaultWidth - 8) / imageHeight;
                    pageWidth = Math.round(imageWidth * scale) + 8;
                }

                totalWidth += pageWidth;
                pageWidths[i] = pageWidth;
            }
        }
        else
        {
            //
            // インデックスを逆順に処理
            //
            for (int i = pageCount - 1; i >= 0; i--)
            {
                pageOffsets[i] = totalWidth;

                final Rect pageSize = app.getEngineSettingsOwner().getItemBounds(i);
                final int imageWidth = pageSize.width ();
                final int imageHeight = pageSize.height();
                int pageWidth = defaultWidth;

                if (imageWidth > 0 && imageHeight > 0)
                {
                    final float scale = (float) (defaultWidth - 8) / imageHeight;
                    pageWidth = Math.round(imageWidth * scale) + 8;
                }

                totalWidth += pageWidth;
                pageWidths[i] = pageWidth;
            }
        }

        container = new FrameLayout(context);
        addView(container, new LayoutParams(totalWidth, LayoutParams.MATCH_PARENT));
        // Only the end pages get views here; updateTask creates the rest as they come near.
        createPageView(0);
        createPageView(pageCount - 1);
        // Scrolling to this page waits for onLayout, where a changed layout calls
        // scrollToCurrentPage once sizes are known.
        currentPage = startIndex;
        requestLayout();
    }

    private PageView pageViewAt(int index)
    {
        if (index >= 0 && index < pageViews.length)
        {
            return pageViews[index];
        }

        return null;
    }

    /**
     * True while this view's left or right edge lies outside the container's edges shifted by the
     * scroll offset. updateTask treats that as an over-scroll in progress.
     */
    private boolean isOutOfBounds()
    {
        if (getLeft() < container.getLeft() - getScrollX())
        {
            // Left edge out of bounds
            return true;
        }

        if (getRight() > container.getRight() - getScrollX())
        {
            // Right edge out of bounds
            return true;
        }

        return false;
    }

    private boolean isContentWider()
    {
        return (container.getWidth() > getWidth());
    }

    /**
     * The page's item bounds become PageView's viewRect, and a strip-width by thumbnail-height
     * rect becomes its contentBounds, with 8 px margins. The view is placed by leftMargin at its
     * offset, and a stored highlight is reapplied if this is the selected page.
     */
    private PageView createPageView(int index)
    {
        final Rect pageSize = app.getEngineSettingsOwner().getItemBounds(index);
        final int w = pageWidths[index];
        final int h = getResources().getDimensionPixelSize(DimenIds.thumbnail_height);

        final Rect clientRect = new Rect(0, 0, w, h);
        final PageView pageView = new PageView(getContext(), index, pageSize, clientRect, 8, 8, this);

        LayoutParams params = new LayoutParams(w, LayoutParams.MATCH_PARENT);
        params.leftMargin = pageOffsets[index];
        container.addView(pageView, params);
        pageViews[index] = pageView;

        if (index == selectedPage && highlightRect != null)
        {
            pageView.setHighlight(highlightRect);
        }

        return pageView;
    }

    /**
     * Whatever value a PageView reports through onError is passed to the handler's
     * onThumbnailSelected.
     */
    @Override
    public void onError(int pageIndex)
    {
        listener.onThumbnailSelected(pageIndex);
    }

    /**
     * The coordinates arrive already converted by PageView into page units.
     */
    @Override
    public boolean onPageTapped(int pageIndex, int x, int y)
    {
        return listener.onThumbnailDragged(pageIndex, x, y);
    }

    /**
     * Centres the current page by scrolling to its centre minus half the measured width. For
     * example, offset 300, width 152 and measured width 1000 give 376 - 500 = -124, which the
     * scroll view clamps into range. The scroll is animated only when requested and the view is
     * shown.
     */
    public void scrollToCurrentPage(boolean animated)
    {
        if (currentPage >= 0 && currentPage < pageCount)
        {
            final int pageCenter = pageOffsets[currentPage] + pageWidths[currentPage] / 2;
            final int scrollX = pageCenter - getMeasuredWidth() / 2;

            if (animated && isShown())
            {
                smoothScrollTo(scrollX, 0);
            }
            else
            {
                scrollTo(scrollX, 0);
            }
        }
    }

    /**
     * Maps pageIndex with the immediate flag. An in-range result that differs from the current
     * page becomes current and is scrolled to. The highlight always moves: the previous one is
     * cleared, and an out-of-range result leaves highlightRect null, so nothing is highlighted.
     */
    public void setPage(int pageIndex, boolean immediate)
    {
        final int previousPage = currentPage;
        final int nextPage = app.getEngineSettingsOwner().toPageIndex(pageIndex, immediate);

        if (nextPage >= 0 && nextPage < pageCount)
        {
            if (nextPage != previousPage)
            {
                currentPage = nextPage;

                if (isShown())
                {
                    scheduleUpdate();
                }

                scrollToCurrentPage(true);
            }
        }

        final PageView previousPageView = pageViewAt(selectedPage);

        if (previousPageView != null)
        {
            previousPageView.setHighlight(null);
        }

        selectedPage = nextPage;
        // Selections highlight the whole page rect of the mapped page.
        highlightRect = (nextPage >= 0 && nextPage < pageCount) ? app.getEngineSettingsOwner().getItemBounds(nextPage) : null;

        final PageView nextPageView = pageViewAt(nextPage);

        if (nextPageView != null)
        {
            nextPageView.setHighlight(highlightRect);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        // Gives the horizontal over-scroll allowance used in overScrollBy, for example 250 px on a
        // 1000 px wide strip.
        edgeMargin = getWidth() / 4;

        int newGravity = isContentWider() ? Gravity.NO_GRAVITY : Gravity.CENTER_HORIZONTAL;
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();

        // A narrower container is centred, while wider content uses no gravity so scrolling covers
        // it from its left edge. Gravity is assigned only when it changes, because setLayoutParams
        // requests another layout.
        if (params.gravity != newGravity)
        {
            params.gravity = newGravity;
            container.setLayoutParams(params);
        }

        if (changed)
        {
            //
            // レイアウトが変わったので、再度センタリング
            //
            scrollToCurrentPage(false);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);

        if (isShown())
        {
            scheduleUpdate();
        }
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent)
    {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, edgeMargin, maxOverScrollY, isTouchEvent);
    }

    private final Runnable updateTask = new Runnable()
    {
        @Override
        public void run()
        {
            // Removing queued copies first means repeated scheduleUpdate calls collapse into one
            // pass. During an over-scroll the task reposts itself, so views are neither created
            // nor released mid-bounce.
            removeCallbacks(updateTask);

            //
            //  オーバースクロール中は判定を次回に延期する
            //
            if (isContentWider() && isOutOfBounds())
            {
                removeCallbacks(updateTask);
                postDelayed(updateTask, 0);
                return;
            }

            final int w = getWidth();
            final int scrollX = getScrollX();

            // pageOffset - scrollX is a page's left edge on screen and pageRight its right edge. A
            // page overlapping [0, w) loads now, one within a further screen width on either side
            // after 200 ms, and others are released after 200 ms. For example, with w 1000 and
            // scrollX 500, offset 1400 and width 150 give edges 900 and 1050, so that page loads
            // now; offset 2300 gives a left edge of 1800, under 2000, so it loads later.
            for (int i = 0; i < pageViews.length; i++)
            {
                final int pageWidth = pageWidths[i];
                final int pageOffset = pageOffsets[i];
                final int pageRight = pageOffset + pageWidth - scrollX;

                boolean shouldScheduleLoad = false;
                long scheduleDelay = 200;

                // Visible pages load immediately, neighbouring ones after a delay
                if ((pageRight >= 0 && pageOffset - scrollX < w))
                {
                    shouldScheduleLoad = true;
                    scheduleDelay = 0;
                }
                else if (pageRight >= -w && pageOffset - scrollX < 2 * w)
                {
                    shouldScheduleLoad = true;
                }

                PageView pageView = pageViews[i];

                if (shouldScheduleLoad)
                {
                    if (pageView == null)
                    {
                        pageView = createPageView(i);
                    }

                    // isLoadRequested turns true only when the posted load runs, so several loads
                    // can be queued; PageView.startLoad ignores the extra ones.
                    if (!pageView.isLoadRequested())
                    {
                        pageView.scheduleLoad(scheduleDelay);
                    }
                }
                else
                {
                    if (pageView != null && pageView.isLoadRequested())
                    {
                        pageView.scheduleRelease(200);
                    }
                }
            }
        }
    };

    /**
     * Does nothing for a page whose view has not been created yet.
     */
    public void reloadPage(int pageIndex)
    {
        final PageView pageView = pageViewAt(pageIndex);

        if (pageView != null)
        {
            pageView.onPageReady();
        }
    }

    /**
     * Cheap to call often, since updateTask drops pending copies when it runs.
     */
    public void scheduleUpdate()
    {
        postDelayed(updateTask, 0);
    }
}
