package jp.co.dalvozo.viewer;

import android.graphics.Rect;


/**
 * Callbacks from the page viewer to its host. The boolean methods return whether the host
 * consumed the event; viewNumber is the index of a page or spread.
 */
public interface ViewerCallback {
    void onError(int errorCode);
    boolean canClose();
    void onTextInputRequested(int inputId, String inputText);
    void onScroll(int viewNumber, float dx, float dy);
    void onPageLoaded(int viewNumber, boolean loaded);
    boolean onLinkTapped(int viewNumber, Flags link, Rect rect, RegionData regionData);
    boolean onForwardGesture(int viewNumber);
    boolean onPageTap(int viewNumber, float x, float y);
    void onPageLongPress(String pageId, float x, float y);
    void onWarning(int code);
    boolean onToggleMenu();
    boolean onNavigationRequested(int viewNumber, String targetId);
    void onRefresh();
    void onUserInteraction();
    boolean onSelectionGesture(float x, float y);
    boolean onBackwardGesture(int viewNumber);
}
