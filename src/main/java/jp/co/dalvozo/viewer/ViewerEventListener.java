/*
 * Adds viewer callbacks for reading direction, item changes, index selection, visibility toggles
 * and picked values to page changes.
 */
package jp.co.dalvozo.viewer;

public interface ViewerEventListener extends PageChangeListener {
    void onStateChanged(boolean isVerticalText, boolean isRightToLeft);
    void onItemChanged(int tag, String content);
    void onIndexSelected(int index);
    void onToggleChanged(boolean visible);
    void onValuePicked(int index, int value);

}
