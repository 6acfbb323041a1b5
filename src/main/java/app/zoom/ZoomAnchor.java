package app.zoom;

import android.graphics.PointF;

/**
 * A clipped area of a page, in fractions of the page: its top-left corner and its size.
 */
public class ZoomAnchor {
    private final PointF origin;
    private final float width;
    private final float height;

    public ZoomAnchor(PointF origin, float width, float height) {
        this.origin = origin;
        this.width = width;
        this.height = height;
    }

    public PointF getOrigin() {
        return origin;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
