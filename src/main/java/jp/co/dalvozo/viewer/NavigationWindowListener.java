package jp.co.dalvozo.viewer;

/**
 * Events of the navigation window: a page was picked, the window closes, or a load failed.
 */
public interface NavigationWindowListener {
    void onError(int errorCode);
    void onClose();
    boolean onPageSelected(int pageIndex);
}
