/*
 * Callbacks for choosing or dragging to a page in the thumbnail strip.
 */
package jp.co.dalvozo.viewer;

public interface PageStripHandler {
    void onThumbnailSelected(int page);
    boolean onThumbnailDragged(int page, int xPosition, int yPosition);
}
