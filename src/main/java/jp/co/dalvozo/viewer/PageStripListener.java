package jp.co.dalvozo.viewer;

/**
 * Callbacks from a strip page: a load error, and a tap at a point of the page.
 */
public interface PageStripListener {
    void onError(int errorCode);
    boolean onPageTapped(int pageIndex, int x, int y);
}
