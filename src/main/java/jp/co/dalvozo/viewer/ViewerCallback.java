package jp.co.dalvozo.viewer;

import android.graphics.Rect;


/**
 * Callbacks from the page viewer to its host. The boolean methods return a result the caller can
 * act on; pid is a page id.
 */
public interface ViewerCallback extends PageChangeListener {
    boolean onPageTapped(int pid);
    boolean onRegionTapped(int pid, Flags flags, Rect rc, RegionData rd);
    boolean onLinkTapped(int pid, String url);
    boolean onLongPressAt(int pid, float x, float y);
    boolean onIndexTapped(int key);
    boolean onScrollAt(float x, float y);
    boolean isReady();
    boolean hasSelection();
    void onPointerDown(int pid, float x, float y);
    void onImageTapped(String href, float x, float y);
    void onTextSelected(int pid, String text);
    void onPageFocused(int pid);
    void onPageFlagChanged(int pid, boolean flag);
    void onRefresh();
    void onRelayout();
}
