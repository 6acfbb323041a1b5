/*
 * Declares the page-navigation, playback, highlight and zoom operations that a reader screen calls
 * on its page view; VerticalViewerLayout implements them as a vertically scrolling column of
 * pages. goToPage moves to a page, refreshCenterPage snaps to whichever page fills the viewport,
 * and the nearby/current methods act on the pages around the current index.
 */
package jp.co.dalvozo.viewer;

import android.view.View;

import jp.co.dalvozo.common.widgets.PageIndicator;

import java.util.ArrayList;

public interface PageViewer {
    void clearPages();
    boolean refreshCenterPage();
    void scrollPageBy(int position, float dx, float dy);
    void onPageShown();
    void onPageHidden();
    void stopNearbyPages();
    void highlightSearchResult(int position, String itemId, ArrayList<String> ranges);
    int getCurrentViewNumber();
    int getItemCount();
    boolean getSpreadMode();
    View getView();
    void stopCurrentPage();
    void resumeNearbyPages();
    void pauseAllPages();
    void cancelCurrentPage();
    void showHighlights();
    void showTextHighlight(int position, String itemId);
    void startCurrentPage();
    void resumeAnimations();
    void setPageState(int state);
    void playCurrentPage();
    boolean isCurrentPageReady();
    void setPageIndicatorView(PageIndicator view);
    void showCurrentPageText(String text);
    void highlightPage(int position, String itemId, ArrayList<String> ranges);
    /** The back key: a zoomed current page returns to its whole view; true when it did. */
    boolean handleBack();
    void goToPage(int position, boolean animated, boolean smooth, boolean force, boolean scrollToPage);
}
