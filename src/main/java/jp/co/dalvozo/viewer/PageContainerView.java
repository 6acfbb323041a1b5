/*
 * Lays out a book's pages side by side in one horizontal strip and moves between them by scrolling
 * this container. setupPages computes each page's x offset and the strip width from the page count
 * and layout side, then goToPage keeps views attached for the current page and its neighbours,
 * reports page start and end on a background thread, and scrolls the current page into view. Drags
 * arrive through scrollPageBy, which lets a page consume scroll first, and refreshCenterPage later
 * snaps to the page nearest the centre. Every scroll updates the page indicator, and a size change
 * rebuilds the layout with spread mode taken from orientation.
 */
package jp.co.dalvozo.viewer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.book.BookInfo;

import java.util.ArrayList;

import jp.co.dalvozo.common.widgets.PageIndicator;
import jp.co.dalvozo.library.Dimens;
import jp.co.dalvozo.library.ReaderSettings;
import app.analytics.ActionDispatcher;
import util.ScreenUtil;

@SuppressLint("ViewConstructor")
public class PageContainerView extends FrameLayout implements PageViewer {
    // Moves the page indicator along with the scroll animation.
    private class ScrollInterpolator extends DecelerateInterpolator {
        private final int startX;
        private final int distance;

        public ScrollInterpolator(int startX, int distance) {
            this.startX = startX;
            this.distance = distance;
        }

        @Override
        public float getInterpolation(float input) {
            float output = super.getInterpolation(input);
            updateIndicator(startX + output * distance);
            return output;
        }
    }

    private final ViewerCallback pageListener;
    private final ReaderSettings settings = ReaderSettings.getInstance();
    /**
     * Parent of every page view; its width is set to the total strip width, and scrolling this
     * container moves the strip.
     */
    private final FrameLayout pageLayer;
    private PageIndicator pageIndicator = null;
    private int currentIndex;
    private int pageCount;
    private boolean spreadMode;
    private Rect pageRect;
    private int contentWidth = 0;
    /**
     * Indexed by view number; goToPage fills the entries within one of currentIndex and clears
     * ready entries farther away.
     */
    private BookPageView[] pageViews = null;
    /**
     * Per-page placement, one per view number; its pageIndex field is used as the page's left x
     * offset in the strip.
     */
    private PageView2.PageScaleInfo[] pageInfos = null;
    /**
     * Static, so all instances share the gap last read from resources in a constructor.
     */
    private static int pageGap;
    /**
     * Set by scrollPageBy and cleared by goToPage; refreshCenterPage snaps only while it is set.
     */
    private boolean scrollPending = false;

    /**
     * -2 marks that no page has been reported yet, so the first report sends a start without an
     * end.
     */
    private int previousIndex = -2;
    private boolean previousSpreadMode = false;

    /**
     * Called from a runnable posted by onSizeChanged.
     */
    private void relayout(Rect pageRect, int nextIndex, boolean spreadMode) {
        setupPages(pageRect, nextIndex, spreadMode);
    }

    public PageContainerView(Context context, int startIndex, boolean spreadMode, int offset, ViewerCallback pageListener) {
        super(context);

        pageLayer = new FrameLayout(context);
        addView(pageLayer);

        this.currentIndex = startIndex;
        this.spreadMode = spreadMode;
        this.pageListener = pageListener;

        pageGap = getResources().getDimensionPixelSize(Dimens.page_gap);
    }

    /**
     * Runs on the background thread started by goToPage, with values copied there.
     */
    private void saveSettings(int oldIndex, boolean oldSpreadMode, int currentIndex, boolean spreadMode) {
        if (oldIndex != -2) {
            ActionDispatcher.sendPageEnd(getContext(), oldIndex, oldSpreadMode, false);
        }
        ActionDispatcher.sendPageStart(getContext(), currentIndex, spreadMode);
    }

    /**
     * Each view leaves selection mode as it is detached; afterwards pageViews stays null until
     * setupPages allocates it again.
     */
    private void removePageViews() {
        if (pageViews != null) {
            for (int i = 0; i < pageViews.length; i++) {
                if (pageViews[i] != null) {
                    pageLayer.removeView(pageViews[i]);
                    pageViews[i].exitSelectionMode();
                    pageViews[i] = null;
                }
            }
            pageViews = null;
        }
    }

    private boolean paused = false;

    private void scrollToCurrentPage(boolean smooth) {
        if (pageInfos != null) {
            if (currentIndex >= 0 && currentIndex < pageInfos.length) {
                int pageX = pageInfos[currentIndex].pageIndex;
                int offsetX = 0;
                int offsetY;

                // Vertical scroll is always returned to zero.
                offsetY = -getScrollY();

                // Scrolls just far enough to show the whole page: with a 1080-wide viewport at
                // scrollX 0 and a 1080-wide page at 1120, the right edge 2200 exceeds 1080, so
                // offsetX is 1120 and the page ends flush with the viewport.
                if (pageX - getScrollX() < 0) {
                    offsetX = pageX - getScrollX();
                } else if (pageX + pageRect.width() - getScrollX() > getMeasuredWidth()) {
                    offsetX = pageX + pageRect.width() - getScrollX() - getMeasuredWidth();
                }

                if (offsetX != 0 || offsetY != 0) {
                    if (smooth) {
                        // The layer starts displaced by the offset and slides back to zero while
                        // scrollBy below jumps at once, so the page appears to glide into place.
                        TranslateAnimation animation = new TranslateAnimation(offsetX, 0, offsetY, 0);
                        animation.setInterpolator(new ScrollInterpolator(getScrollX(), offsetX));
                        animation.setDuration(settings.shortAnimDuration);
                        pageLayer.startAnimation(animation);
                    }

                    for (int i = 0; i < pageViews.length; i++) {
                        BookPageView pageView = getPageView(i);

                        // Other ready pages drop their zoom as the view moves away from them.
                        if (pageView != null && pageView.isReady()) {
                            if (pageView.getIndex() != currentIndex) {
                                pageView.hasVisibleLinks();
                                pageView.resetZoom();
                            }
                        }
                    }

                    scrollBy(offsetX, offsetY);
                }
            }
        }

        // Runs even when there is no page to scroll to.
        stopNearbyPages();
    }

    private void notifyScrollChanged() {
        updateIndicator(getScrollX());
    }

    private void updateIndicator(float offset) {
        // With one page or no indicator nothing is shown; the positions give the visible range out
        // of contentWidth.
        if (pageIndicator != null && pageCount > 1) {
            pageIndicator.setMaxPosition(contentWidth);
            pageIndicator.setPositions(offset, getMeasuredWidth() + offset);
            pageIndicator.show();
        }
    }

    private int getCenterViewNumber() {
        // Picks the page whose centre is nearest the viewport centre; a tie keeps the lower view
        // number because the comparison is strict. Without page infos it returns -1, which
        // goToPage ignores as out of range.
        int minDiff = Integer.MAX_VALUE;
        int centerView = -1;

        if (pageInfos != null) {
            int screenCenter = getScrollX() + getWidth() / 2;
            for (int i = 0; i < pageInfos.length; i++) {
                int pageCenter = pageInfos[i].pageIndex + pageRect.width() / 2;

                int diff = Math.abs(screenCenter - pageCenter);
                if (diff < minDiff) {
                    centerView = i;
                    minDiff = diff;
                }
            }
        }

        return centerView;

    }

    /**
     * Returns null for a missing array, an out-of-range number or an empty slot, so callers can
     * probe currentIndex minus and plus one at either end without bounds checks.
     */
    private BookPageView getPageView(int viewNumber) {
        return pageViews == null || viewNumber < 0 || viewNumber >= pageViews.length ? null : (pageViews[viewNumber]);
    }

    private void setupPages(Rect pageRect, int startIndex, boolean spreadMode) {
        // The stored height drops bottomInset; new page views are sized from this reduced rect.
        this.pageRect = new Rect(pageRect.left, pageRect.top, pageRect.right, pageRect.bottom - bottomInset);
        this.spreadMode = spreadMode;
        // Rebuilding discards every current page view; goToPage below creates the ones now needed.
        pageCount = settings.getEngineSettingsOwner().getCount(spreadMode);
        removePageViews();
        pageViews = new BookPageView[pageCount];
        pageInfos = new PageView2.PageScaleInfo[pageCount];
        int x = 0;

        // Pages are placed left to right, or right to left.
        if (settings.getEngineSettingsOwner().getSideIndex() == 0) {
            for (int i = 0; i < pageInfos.length; i++) {
                pageInfos[i] = new PageView2.PageScaleInfo(i, spreadMode, x);
                x += pageInfos[i].defaultScaleType == ImageView.ScaleType.FIT_END ? pageRect.width() : (pageRect.width() + pageGap);
            }
        } else {
            for (int i = pageInfos.length - 1; i >= 0; i--) {
                pageInfos[i] = new PageView2.PageScaleInfo(i, spreadMode, x);
                x += pageInfos[i].defaultScaleType == ImageView.ScaleType.FIT_END ? pageRect.width() : (pageRect.width() + pageGap);
            }
        }

        // The layer spans all pages so the container can scroll across them.
        pageLayer.setLayoutParams(new FrameLayout.LayoutParams(x, ViewGroup.LayoutParams.MATCH_PARENT));
        pageLayer.requestLayout();
        contentWidth = x;

        // Centres the page that was current before the rebuild, using the width from the last
        // measure pass.
        if (currentIndex >= 0 && currentIndex < pageCount) {
            scrollTo(pageInfos[currentIndex].pageIndex - (getMeasuredWidth() - this.pageRect.width()) / 2, 0);
        }

        // force makes goToPage rebuild the window and report the page even when the index is
        // unchanged.
        goToPage(startIndex, false, true, false, false);

        requestLayout();
    }

    @Override
    public void clearPages() {
        removePageViews();
    }

    @Override
    public boolean refreshCenterPage() {
        if (scrollPending) {
            goToPage(getCenterViewNumber(), true, false, true, true);
        }

        stopNearbyPages();

        return true;
    }

    @Override
    public synchronized void scrollPageBy(int viewNumber, float distanceX, float distanceY) {
        // Without a ready target page, the container scrolls by both distances truncated to whole
        // pixels.
        int x = (int)distanceX;
        int y = (int)distanceY;

        scrollPending = true;

        // Stops any running inner scroll of the current page and its neighbours before the new
        // drag applies.
        for (int i = currentIndex - 1; i <= currentIndex + 1; i++) {
            BookPageView pageView = getPageView(i);
            if (pageView != null && pageView.isReady()) {
                pageView.abortScroll();
            }
        }

        BookPageView pageView = getPageView(viewNumber);
        if (pageView != null && pageView.isReady()) {
            // consumeScroll gets both distances and the viewport's offset from the page's left
            // edge; its return becomes the container's horizontal scroll, and vertical scroll is
            // dropped.
            x = (int) pageView.consumeScroll(distanceX, distanceY, getScrollX() - pageView.getLeft());
            y = 0;
        }

        scrollBy(x, y);
    }

    @Override
    public void onPageShown() {
        // While paused is true, goToPage also shows the footer on each page it attaches.
        paused = true;
        for (int i = currentIndex - 1; i <= currentIndex + 1; i++) {
            BookPageView pageView = getPageView(i);
            if (pageView != null && pageView.isReady()) {
                pageView.showPageFooter();
            }
        }
    }

    @Override
    public void stopNearbyPages() {
        for (int i = currentIndex - 1; i <= currentIndex + 1; i++) {
            BookPageView pageView = getPageView(i);
            if (pageView != null && pageView.isReady()) {
                pageView.stopPlayback();
            }
        }
    }

    @Override
    public void highlightSearchResult(int keywordIndex, String attr, ArrayList<String> bounds) {
        cancelCurrentPage();

        BookPageView pageView = getPageView(keywordIndex);

        if (pageView != null && pageView.isReady()) {
            pageView.showHighlight(attr, bounds);
        }
    }

    @Override
    public int getCurrentViewNumber() {
        return currentIndex;
    }

    @Override
    public int getItemCount() {
        return pageViews.length;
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
        BookPageView pageView = getPageView(currentIndex);
        if (pageView != null && pageView.isReady()) {
            pageView.stopContent(false);
        }
    }

    @Override
    public void resumeNearbyPages() {
        for (int i = currentIndex - 1; i <= currentIndex + 1; i++) {
            BookPageView pageView = getPageView(i);
            if (pageView != null && pageView.isReady()) {
                pageView.resumePlayback();
            }
        }
    }

    @Override
    public void pauseAllPages() {
        if (pageViews != null) {
            for (int i = 0; i < pageViews.length; i++) {
                BookPageView pageView = getPageView(i);
                if (pageView != null && pageView.isReady()) {
                    pageView.hasVisibleLinks();
                }
            }
        }
    }

    @Override
    public void onPageHidden() {
        paused = false;
        for (int i = currentIndex - 1; i <= currentIndex + 1; i++) {
            BookPageView pageView = getPageView(i);
            if (pageView != null && pageView.isReady()) {
                pageView.hidePageFooter();
            }
        }
    }

    @Override
    public void cancelCurrentPage() {
        BookPageView pageView = getPageView(currentIndex);

        if (pageView != null && pageView.isReady()) {
            pageView.cancelSelection();
        }
    }

    @Override
    public void showHighlights() {
        ArrayList<BookInfo.PageInfo.PageSpread.PageImage> pageImages;

        if (spreadMode) {
            BookPageView pageView = getPageView(currentIndex);
            if (pageView != null && pageView.isReady()) {
                pageView.showHighlights();
            }
        } else {
            // In single-page mode the current page belongs to a section of several page images;
            // each is mapped back to its view number so every page of that section is handled.
            String spreadId = settings.getEngineSettingsOwner().getSectionIdAt(currentIndex, spreadMode);
            pageImages = settings.getEngineSettingsOwner().getSectionItems(spreadId);

            if (pageImages != null) {
                for (int i = 0; i < pageImages.size(); i++) {
                    BookPageView pageView = getPageView(settings.getEngineSettingsOwner().getIndexOf(pageImages.get(i).getId(), spreadMode));

                    if (pageView != null && pageView.isReady()) {
                        pageView.showHighlights();
                    }
                }
            }
        }
    }

    @Override
    public void showTextHighlight(int duration, String movie) {
        ArrayList<BookInfo.PageInfo.PageSpread.PageImage> pageImages;

        if (spreadMode) {
            BookPageView pageView = getPageView(currentIndex);
            if (pageView != null && pageView.isReady()) {
                pageView.showTextHighlight(duration, movie);
            }
        } else {
            String spreadId = settings.getEngineSettingsOwner().getSectionIdAt(currentIndex, spreadMode);
            pageImages = settings.getEngineSettingsOwner().getSectionItems(spreadId);

            if (pageImages != null) {
                for (int i = 0; i < pageImages.size(); i++) {
                    BookPageView pageView = getPageView(settings.getEngineSettingsOwner().getIndexOf(pageImages.get(i).getId(), spreadMode));

                    if (pageView != null && pageView.isReady()) {
                        pageView.showTextHighlight(duration, movie);
                    }
                }
            }
        }
    }

    @Override
    public void startCurrentPage() {
        BookPageView pageView = getPageView(currentIndex);

        if (pageView != null && pageView.isReady()) {
            pageView.resetZoom();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w != oldw || h != oldh) {
            // Landscape switches to spread mode; the current page's id is looked up again in the
            // new mode so the same content stays current. Posting defers the rebuild past this
            // layout pass.
            boolean newSpreadMode = ScreenUtil.isLandscape(w, h);
            String pageId = settings.getEngineSettingsOwner().getTextAt(currentIndex, spreadMode);
            int nextIndex = settings.getEngineSettingsOwner().getIndexOf(pageId, newSpreadMode);
            Rect rect = new Rect(0, 0, w, h);
            post(() -> relayout(rect, nextIndex, newSpreadMode));
        }
    }

    @Override
    public void resumeAnimations() {
        for (int i = currentIndex - 1; i <= currentIndex + 1; i++) {
            BookPageView pageView = getPageView(i);
            if (pageView != null && pageView.isReady()) {
                pageView.resumeAnimations();
            }
        }
    }

    @Override
    public void setPageState(int pageState) {
        // Inner scrolls are aborted before each page's state changes.
        for (int i = currentIndex - 1; i <= currentIndex + 1; i++) {
            BookPageView pageView = getPageView(i);
            if (pageView != null && pageView.isReady()) {
                pageView.abortScroll();
                pageView.setState(pageState);
            }
        }
    }

    @Override
    public void playCurrentPage() {
        ArrayList<BookInfo.PageInfo.PageSpread.PageImage> pageImages;

        if (spreadMode) {
            BookPageView pageView = getPageView(currentIndex);
            if (pageView != null && pageView.isReady()) {
                pageView.play();
            }
        } else {
            String spreadId = settings.getEngineSettingsOwner().getSectionIdAt(currentIndex, spreadMode);
            pageImages = settings.getEngineSettingsOwner().getSectionItems(spreadId);

            if (pageImages != null) {
                for (int i = 0; i < pageImages.size(); i++) {
                    BookPageView pageView = getPageView(settings.getEngineSettingsOwner().getIndexOf(pageImages.get(i).getId(), spreadMode));
                    if (pageView != null && pageView.isReady()) {
                        pageView.play();
                    }
                }
            }
        }
    }

    @Override
    public boolean isCurrentPageReady() {
        BookPageView pageView = getPageView(currentIndex);
        // Being ready is not enough; hasVisibleLinks must also return true.
        return pageView != null && pageView.isReady() && pageView.hasVisibleLinks();
    }

    @Override
    public void scrollBy(int x, int y) {
        // Every scroll, including those from scrollToCurrentPage and setupPages, refreshes the
        // indicator.
        super.scrollBy(x, y);
        notifyScrollChanged();
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        notifyScrollChanged();
    }

    @Override
    public void setPageIndicatorView(PageIndicator pageIndicator) {
        this.pageIndicator = pageIndicator;
    }

    @Override
    public void showCurrentPageText(String contentId) {
        BookPageView pageView = getPageView(currentIndex);
        if (pageView != null && pageView.isReady()) {
            pageView.showText(contentId);
        }
    }

    @Override
    public void highlightPage(int pageIndex, String attr, ArrayList<String> bounds) {
        cancelCurrentPage();

        BookPageView pageView = getPageView(pageIndex);
        if (pageView != null && pageView.isReady()) {
            pageView.showHighlight(attr, bounds);
        }
    }

    private int bottomInset = 0;

    @Override
    public void goToPage(int nextIndex, boolean review, boolean force, boolean smooth, boolean hide) {
        boolean updated = false;

        // Any call ends a pending drag snap, even one with an out-of-range index.
        scrollPending = false;

        if (nextIndex >= 0 && nextIndex < pageCount) {
            // previousSpreadMode differing from the field means setupPages changed mode, which
            // also forces an update.
            if (force || nextIndex != currentIndex || previousSpreadMode != spreadMode) {
                final int oldIndex = previousIndex;
                // These locals shadow the fields: below, currentIndex is the new index and
                // spreadMode the current mode.
                final int currentIndex = nextIndex;
                final boolean oldSpreadMode = previousSpreadMode;
                final boolean spreadMode = this.spreadMode;

                // Reporting runs off the UI thread with copied values, so later changes to the
                // fields do not affect it.
                new Thread(() -> saveSettings(oldIndex, oldSpreadMode, currentIndex, spreadMode))
                        .start();

                previousIndex = nextIndex;
                previousSpreadMode = this.spreadMode;
                this.currentIndex = nextIndex;

                // Keep only the current page and its neighbours attached.
                if (pageViews != null) {
                    for (int i = 0; i < pageViews.length; i++) {
                        int diff = Math.abs(currentIndex - i);

                        // The current page and both neighbours are created and attached on demand,
                        // placed by left margin at their strip offset; only the current page keeps
                        // a web layer.
                        if (diff <= 1) {
                            BookPageView pageView = getPageView(i);
                            if (pageView == null) {
                                pageView = new BookPageView(getContext(), i, this.spreadMode, pageInfos[i].defaultScaleType, pageRect, pageListener);
                                pageViews[i] = pageView;
                            }

                            if (!pageView.isReady()) {
                                pageView.enterSelectionMode();
                                if (paused) {
                                    pageView.showPageFooter();
                                }

                                if (null == pageView.getParent()) {
                                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(pageRect.width(), pageRect.height());
                                    layoutParams.leftMargin = pageInfos[i].pageIndex;

                                    pageViews[i].setLayoutParams(layoutParams);
                                    pageLayer.addView(pageView, layoutParams);
                                }
                            }

                            if (diff == 0) {
                                pageView.ensureWebLayer();
                            } else {
                                pageView.removeWebLayer();
                            }
                        } else {
                            BookPageView pageView = getPageView(i);
                            if (pageView != null && pageView.isReady()) {
                                pageView.exitSelectionMode();
                                pageLayer.removeView(pageView);
                                pageViews[i] = null;
                            }
                        }
                    }
                }

                updated = true;
            }
        }

        if (updated) {
            // When requested by the second argument, a user interaction is reported before the
            // page-loaded callback.
            if (review) {
                pageListener.onUserInteraction();
            }
            pageListener.onPageLoaded(this.currentIndex, this.spreadMode);
        }

        // hide scrolls even when nothing changed, as refreshCenterPage needs to snap back to an
        // unchanged page.
        if (updated || hide) {
            scrollToCurrentPage(smooth);
        }
    }

    @Override
    public boolean handleBack() {
        // Back first undoes a zoom on the current page and is consumed; at base zoom it is left to
        // the caller.
        BookPageView page = getPageView(currentIndex);
        if (page != null && page.isReady() && !page.isAtBaseZoom()) {
            page.resetZoom();
            page.invalidate();
            return true;
        }
        return false;
    }
}
