/*
 * Shows a book as a vertical column of page views inside a scrolling FrameLayout, with a side page
 * indicator that is laid out again on every scroll so it stays fixed on screen. initPages builds
 * one BookPageView per page, and goToPage moves the current index through setCurrentIndex.
 * setCurrentIndex sends page start and end events through ActionDispatcher and attaches only the
 * current page and its two neighbours as children; scrollToCurrentPage then animates the column so
 * that page is fully visible. onLayout stacks the pages with a fixed gap, in reverse order when
 * page direction is 3, and centres the current page on the first layout. Most playback, highlight
 * and zoom calls act only on pages whose isReady is true, usually the current page or the current
 * ±1 window.
 */
package jp.co.dalvozo.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import app.book.BookInfo;

import java.util.ArrayList;

import jp.co.dalvozo.common.widgets.PageIndicator;
import jp.co.dalvozo.library.Dimens;
import jp.co.dalvozo.library.ReaderSettings;

import app.analytics.ActionDispatcher;

/**
 * The only constructor takes extra arguments, so the lint check for the standard View constructors
 * is silenced; the view can only be built in code.
 */
@SuppressLint("ViewConstructor")
public class VerticalViewerLayout extends FrameLayout implements PageViewer {

    /**
     * Static, so shared by every instance; each constructor overwrites both pageGap and settings.
     */
    private static int pageGap;
    private static ReaderSettings settings;
    private ViewerCallback listener;

    /**
     * Holds one slot per page, all filled by initPages, but only pages within one of currentIndex
     * are attached as children.
     */
    private BookPageView[] pages = null;
    private int pageCount;
    private int currentIndex = -1;
    /**
     * -2 means no page-start event has been sent yet, so setCurrentIndex skips the matching
     * page-end event.
     */
    private int savedIndex = -2;
    private boolean lastSpreadMode = false;
    private ViewGroup.LayoutParams pageParams;
    private Rect pageBounds;
    private boolean spreadMode;
    /**
     * Cleared by initPages so that the next onLayout scrolls to centre the current page.
     */
    private boolean laidOut;
    private PageIndicator pageIndicator;
    private int bottomOffset = 0;

    public VerticalViewerLayout(Context context, int startIndex, boolean spreadMode, Rect pageBounds, int toolbarHeight, ViewerCallback listener) {
        super(context);

        settings = ReaderSettings.getInstance();

        // The indicator is the first child; updateIndicator brings it back in front of the pages
        // after each scroll.
        pageIndicator = new PageIndicator(getContext());
        pageIndicator.setVertical(true);
        pageIndicator.setLayoutParams(new LayoutParams(14, LayoutParams.MATCH_PARENT));
        addView(pageIndicator);

        pageGap = getResources().getDimensionPixelSize(Dimens.pageGap);

        this.spreadMode = spreadMode;
        this.listener = listener;

        // Must run last: createPage reads spreadMode and listener, and initPages reads the static
        // settings set above.
        initPages(pageBounds, startIndex);
    }

    private void removePages() {
        if (pages != null) {
            for (int i = 0; i < pages.length; i++) {
                BookPageView view = pages[i];
                if (view != null) {
                    removeView(view);
                    // Selection mode is left after the view is detached, matching the enter and
                    // exit calls in loadNearbyPages.
                    pages[i].exitSelectionMode();
                    pages[i] = null;
                }
            }

            pages = null;
        }
    }

    /**
     * Moves the column only as far as needed to show the whole current page. For example, with
     * scrollY 1000 and a 1200 px viewport, a page at 800..1800 gives dy -200, and a page at
     * 1500..2500 gives dy 300; a page already fully visible gives dy 0 and no scroll.
     */
    private void scrollToCurrentPage() {
        BookPageView targetPage = getPage(currentIndex);
        if (targetPage != null) {
            // Any horizontal scroll is always undone.
            int dx = -getScrollX();
            int dy = 0;

            int top = targetPage.getTop() - getScrollY();
            if (top < 0) {
                dy = targetPage.getTop() - getScrollY();
            } else {
                int bottom = targetPage.getBottom() - getScrollY();
                int height = getMeasuredHeight();
                if (bottom > height) {
                    dy = (targetPage.getBottom() - getScrollY()) - getMeasuredHeight();
                }
            }

            if (dx != 0 || dy != 0) {
                // The animation starts each page offset by (dx, dy) and slides it to zero; since
                // scrollBy moves the content by the same amount afterwards, the pages appear to
                // glide from their old place.
                Animation trans = new TranslateAnimation(dx, 0, dy, 0);
                trans.setDuration(settings.shortAnimDuration);

                for (int i = 0; i < pages.length; i++) {
                    BookPageView page = getPage(i);
                    if (page != null && page.isReady()) {
                        page.clearAnimation();
                        int top2 = page.getTop() - getScrollY();
                        int height = getMeasuredHeight();

                        // Only pages that overlap the old viewport or the new one are animated:
                        // for dy >= 0 that is the range 0..height+dy in pre-scroll screen
                        // coordinates, and for dy < 0 it is dy..height.
                        if (dy >= 0) {
                            if (top2 < height + dy && page.getBottom() - getScrollY() > 0) {
                                page.startAnimation(trans);
                            }
                        } else {
                            if (top2 < height && page.getBottom() - getScrollY() > dy) {
                                page.startAnimation(trans);
                            }
                        }

                        // Pages other than the target get their zoom reset so they show whole when
                        // scrolled back into view.
                        if (page.getIndex() != currentIndex) {
                            page.hasVisibleLinks();
                            page.resetZoom();
                        }
                    }
                }

                scrollBy(dx, dy);
            }
        }

        // Runs even when no scroll was needed.
        stopNearbyPages();
    }

    /**
     * The indicator is laid out in content coordinates, so it is pinned to the right edge of the
     * visible area at the current scroll offset; nothing is shown for a single page.
     */
    private void updateIndicator() {
        if (pageCount > 1) {
            pageIndicator.layout(getScrollX() + getMeasuredWidth() - pageIndicator.getMeasuredWidth(), getScrollY(), getScrollX() + getMeasuredWidth(), getScrollY() + pageIndicator.getMeasuredHeight());
            pageIndicator.bringToFront();
            pageIndicator.setPositions(getScrollY(), getScrollY() + getMeasuredHeight());
            pageIndicator.show();
        }
    }

    /**
     * Returns null for indexes out of range and after removePages, so callers can pass
     * currentIndex ± 1 at the ends of the book.
     */
    private BookPageView getPage(int index) {
        if (pages != null && index >= 0 && index < pages.length) {
            return pages[index];
        } else {
            return null;
        }
    }

    private void initPages(Rect pageBounds, int startPageIndex) {
        laidOut = false;

        // The page area is the given bounds with bottomOffset trimmed from the bottom; every page
        // gets this same size.
        this.pageBounds = new Rect(
                pageBounds.left,
                pageBounds.top,
                pageBounds.right,
                pageBounds.bottom - bottomOffset
        );
        // pageBounds and pageParams must be set before createPage runs, because each new page
        // copies both.
        pageParams = new ViewGroup.LayoutParams(this.pageBounds.width(), this.pageBounds.height());

        this.pageCount = settings.getEngineSettingsOwner().getCount(spreadMode);

        removePages();

        // Every page object is created up front, but loadNearbyPages attaches only the window
        // around the current page.
        pages = new BookPageView[pageCount];

        for (int i = 0; i < pageCount; i++) {
            BookPageView page = createPage(i);
            pages[i] = page;
        }

        // The scroll to the start page still happens when the index changes, because goToPage
        // forces scrollToPage in that case.
        goToPage(startPageIndex, false, true, false, false);
        requestLayout();
    }


    /**
     * Returns true only for an in-range index that differs from the current one, or when the
     * spread mode has changed since the last start event. Moving from 3 to 4 sends a page-end
     * event for 3 and a page-start event for 4; the first call sends only the start.
     */
    private boolean setCurrentIndex(int index) {
        boolean hasChanged = false;

        if (index >= 0 && index < pageCount) {

            if (index != currentIndex || lastSpreadMode != spreadMode) {
                if (savedIndex != -2) {
                    ActionDispatcher.sendPageEnd(getContext(), savedIndex, lastSpreadMode, false);
                }
                ActionDispatcher.sendPageStart(getContext(), index, spreadMode);

                savedIndex = index;
                lastSpreadMode = spreadMode;

                currentIndex = index;
                hasChanged = true;

                loadNearbyPages();
            }
        }

        return hasChanged;
    }

    /**
     * Keeps the window currentIndex ± 1 attached. For current 5, pages 4, 5 and 6 are added if not
     * ready, only 5 gets the web layer, and any ready page outside the window is detached and
     * replaced by a fresh view.
     */
    private void loadNearbyPages() {
        if (pages != null) {
            for (int i = 0; i < pages.length; i++) {
                int delta = Math.abs(currentIndex - i);

                if (delta <= 1) {
                    BookPageView page = getPage(i);
                    if (page != null) {
                        if (!page.isReady()) {
                            page.enterSelectionMode();
                            // The indexOfChild check stops the same view from being added twice.
                            if (indexOfChild(page) == -1) {
                                addView(page);
                            }
                        }
                    }

                    if (page != null) {
                        if (delta == 0) {
                            page.ensureWebLayer();
                        } else {
                            page.removeWebLayer();
                        }
                    }
                } else {
                    BookPageView page = getPage(i);
                    if (page != null && page.isReady()) {
                        page.exitSelectionMode();
                        removeView(page);
                        // A new view takes the slot, so the detached view is never reused.
                        pages[i] = createPage(i);
                    }
                }
            }
        }
    }

    private BookPageView createPage(int index) {
        BookPageView view = new BookPageView(getContext(), index, spreadMode, listener);

        view.setLayoutParams(pageParams);
        view.initHighlighter(pageBounds);

        return view;
    }

    @Override
    public void clearPages() {
        removePages();
    }

    @Override
    public boolean refreshCenterPage() {
        // Notifies the listener and always scrolls, so the centre page is snapped fully into view
        // even when it is already current.
        goToPage(getCenterViewNumber(), true, false, true, true);
        stopNearbyPages();
        return true;
    }

    @Override
    public synchronized void scrollPageBy(int page, float dx, float dy) {
        for (int i = currentIndex - 1; i <= currentIndex + 1; i++) {
            BookPageView item = getPage(i);
            if (item != null && item.isReady()) {
                item.abortScroll();
            }
        }

        BookPageView item = getPage(page);
        if (item != null && item.isReady()) {
            dy = item.consumeScroll(dx, dy, getScrollY() - item.getTop());
            // When a ready page handles the gesture, the column never scrolls sideways; with no
            // ready page, both dx and dy scroll the column.
            dx = 0;
        }

        // The float-to-int casts truncate toward zero, so a movement of 0.7 px does not scroll the
        // column.
        scrollBy((int) dx, (int) dy);
    }

    @Override
    public void onPageShown() {
    }

    @Override
    public void onPageHidden() {
    }

    @Override
    public void stopNearbyPages() {
        for (int i = currentIndex - 1; i <= currentIndex + 1; i++) {
            BookPageView item = getPage(i);
            if (item != null && item.isReady()) {
                item.stopPlayback();
            }
        }
    }

    @Override
    public void resumeNearbyPages() {
        for (int i = currentIndex - 1; i <= currentIndex + 1; i++) {
            BookPageView item = getPage(i);
            if (item != null && item.isReady()) {
                item.resumePlayback();
            }
        }
    }

    @Override
    public void highlightSearchResult(int page, String setId, ArrayList<String> pos) {
        cancelCurrentPage();
        BookPageView item = getPage(page);
        if (item != null && item.isReady()) {
            item.showHighlight(setId, pos);
        }
    }

    @Override
    public int getCurrentViewNumber() {
        return currentIndex;
    }

    @Override
    public int getItemCount() {
        // Matches pageCount after initPages.
        return pages.length;
    }

    @Override
    public boolean getSpreadMode() {
        return spreadMode;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public void stopCurrentPage() {
        BookPageView page = getPage(currentIndex);
        if (page != null && page.isReady()) {
            page.stopContent(false);
        }
    }

    @Override
    public void pauseAllPages() {
        if (pages != null) {
            for (int i = 0; i < pages.length; i++) {
                BookPageView page = getPage(i);
                if (page != null && page.isReady()) {
                    page.hasVisibleLinks();
                }
            }
        }
    }

    // Walks from the current page to the page that fills most of the viewport;
    // direction 3 lays the pages out in reverse order.
    private int getCenterViewNumber() {
        int newIndex = currentIndex;
        BookPageView page = getPage(newIndex);

        if (page != null && page.isReady()) {
            if (page.getTop() < getScrollY()) {
                // Going forward, the walk continues while the page's bottom lies less than two
                // thirds of the viewport below the top. With a 900 px viewport, a page whose
                // bottom is 400 px down gives way to the next page.
                int delta = getMeasuredHeight() * 2 / 3;
                while (page.getBottom() - getScrollY() < delta) {
                    int nextIndex;
                    if (settings.getPageDirection() == 3) {
                        nextIndex = newIndex - 1;
                    } else {
                        nextIndex = newIndex + 1;
                    }

                    page = getPage(nextIndex);
                    // The walk stops at the last existing page in that direction; only the
                    // starting page is checked for isReady.
                    if (page == null) {
                        return newIndex;
                    }
                    newIndex = nextIndex;
                }
            } else {
                // Going backward, the walk continues while the page's top is more than a third of
                // the viewport below the top.
                int delta = getMeasuredHeight() / 3;
                while (page.getTop() - getScrollY() > delta) {
                    int nextIndex;
                    if (settings.getPageDirection() == 3) {
                        nextIndex = newIndex + 1;
                    } else {
                        nextIndex = newIndex - 1;
                    }

                    page = getPage(nextIndex);
                    if (page == null) {
                        return newIndex;
                    }
                    newIndex = nextIndex;
                }
            }
        }

        return newIndex;
    }

    @Override
    public void cancelCurrentPage() {
        BookPageView page = getPage(currentIndex);
        if (page != null && page.isReady()) {
            page.cancelSelection();
        }
    }

    @Override
    public void showHighlights() {
        if (spreadMode) {
            BookPageView page = getPage(currentIndex);
            if (page != null && page.isReady()) {
                page.showHighlights();
            }
        } else {
            // In single-page mode, the current index is mapped to its section, and every page of
            // that section that is ready is highlighted, not only the current one.
            String setId = settings.getEngineSettingsOwner().getSectionIdAt(currentIndex, spreadMode);
            ArrayList<BookInfo.PageInfo.PageSpread.PageImage> item = settings.getEngineSettingsOwner().getSectionItems(setId);

            if (item != null) {
                for (int i = 0; i < item.size(); i++) {
                    BookPageView page = getPage(settings.getEngineSettingsOwner().getIndexOf(item.get(i).getId(), spreadMode));
                    if (page != null && page.isReady()) {
                        page.showHighlights();
                    }
                }
            }
        }
    }

    @Override
    public void showTextHighlight(int page, String text) {
        if (spreadMode) {
            BookPageView bookPageView = getPage(currentIndex);
            if (bookPageView != null && bookPageView.isReady()) {
                bookPageView.showTextHighlight(page, text);
            }
        } else {
            String setId = settings.getEngineSettingsOwner().getSectionIdAt(currentIndex, spreadMode);
            ArrayList<BookInfo.PageInfo.PageSpread.PageImage> item = settings.getEngineSettingsOwner().getSectionItems(setId);

            if (item != null) {
                for (int i = 0; i < item.size(); i++) {
                    BookPageView bookPageView = getPage(settings.getEngineSettingsOwner().getIndexOf(item.get(i).getId(), spreadMode));
                    if (bookPageView != null && bookPageView.isReady()) {
                        bookPageView.showTextHighlight(page, text);
                    }
                }
            }
        }
    }

    @Override
    public void startCurrentPage() {
        BookPageView page = getPage(currentIndex);
        if (page != null && page.isReady()) {
            page.resetZoom();
        }
    }

    /**
     * Stacks the pages at x 0, each pageBounds high with pageGap between them. With a height of
     * 1000, a gap of 20 and 3 pages, the tops are at 0, 1020 and 2040, and y ends at 3060,
     * including one trailing gap.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int y = 0;

        if (pages != null) {
            // Direction 3 puts the last page at the top of the column.
            if (settings.getPageDirection() == 3) {
                for (int i = pages.length - 1; i >= 0; i--) {
                    getPage(i).layout(0, y, pageBounds.width(), y + pageBounds.height());
                    y += pageBounds.height() + pageGap;
                }
            } else {
                for (int i = 0; i < pages.length; i++) {
                    getPage(i).layout(0, y, pageBounds.width(), y + pageBounds.height());
                    y += pageBounds.height() + pageGap;
                }
            }
        }

        if (!laidOut || changed) {
            laidOut = true;

            // The indicator's range is the full column height; the indicator itself is positioned
            // by updateIndicator, not here.
            pageIndicator.setMaxPosition(y);

            BookPageView page = getPage(currentIndex);
            if (page != null && page.isReady()) {
                // Centres the current page. For example, a top of 1020, a 1200 px viewport and a
                // 1000 px page give scrollY 1020 - 100 = 920.
                scrollTo(0, page.getTop() - (getMeasuredHeight() - page.getMeasuredHeight()) / 2);
            }
        }

    }

    @Override
    public void resumeAnimations() {
        for (int i = currentIndex - 1; i <= currentIndex + 1; i++) {
            BookPageView page = getPage(i);
            if (page != null && page.isReady()) {
                page.resumeAnimations();
            }
        }
    }

    @Override
    public void setPageState(int state) {
        // The scroll of each nearby page is aborted before its state changes.
        for (int i = currentIndex - 1; i <= currentIndex + 1; i++) {
            BookPageView page = getPage(i);
            if (page != null && page.isReady()) {
                page.abortScroll();
                page.setState(state);
            }
        }
    }

    @Override
    public void playCurrentPage() {
        if (spreadMode) {
            BookPageView page = getPage(currentIndex);
            if (page != null && page.isReady()) {
                page.play();
            }
        } else {
            String setId = settings.getEngineSettingsOwner().getSectionIdAt(currentIndex, spreadMode);
            ArrayList<BookInfo.PageInfo.PageSpread.PageImage> item = settings.getEngineSettingsOwner().getSectionItems(setId);

            if (item != null) {
                for (int i = 0; i < item.size(); i++) {
                    BookPageView page = getPage(settings.getEngineSettingsOwner().getIndexOf(item.get(i).getId(), spreadMode));
                    if (page != null && page.isReady()) {
                        page.play();
                    }
                }
            }
        }
    }

    @Override
    public boolean isCurrentPageReady() {
        // False when there is no ready current page; otherwise the result of hasVisibleLinks.
        boolean ready = false;
        BookPageView page = getPage(currentIndex);
        if (page != null && page.isReady()) {
            ready = page.hasVisibleLinks();
        }
        return ready;
    }

    /**
     * Both scroll overrides lay the indicator out again, since it moves with the content.
     */
    @Override
    public void scrollBy(int x, int y) {
        super.scrollBy(x, y);
        updateIndicator();
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        updateIndicator();
    }

    /**
     * The layout keeps the indicator it created itself; the view passed in is ignored.
     */
    @Override
    public void setPageIndicatorView(PageIndicator view) {
    }

    @Override
    public void showCurrentPageText(String text) {
        BookPageView page = getPage(currentIndex);
        if (page != null && page.isReady()) {
            page.showText(text);
        }
    }

    @Override
    public void highlightPage(int page, String setId, ArrayList<String> pos) {
        cancelCurrentPage();
        BookPageView item = getPage(page);
        if (item != null && item.isReady()) {
            item.showHighlight(setId, pos);
        }
    }

    @Override
    public void goToPage(int index, boolean notify, boolean smooth, boolean unused, boolean scrollToPage) {
        if (setCurrentIndex(index)) {
            if (notify) {
                listener.onPageLoaded(currentIndex, spreadMode);
            }

            scrollToPage = true;
        }

        if (scrollToPage) {
            scrollToCurrentPage();
        }

    }


    @Override
    public boolean handleBack() {
        BookPageView page = getPage(currentIndex);
        if (page != null && page.isReady() && !page.isAtBaseZoom()) {
            page.resetZoom();
            // Redraws the page at its reset zoom.
            page.invalidate();
            return true;
        }
        return false;
    }
}
