package jp.co.dalvozo.common.widgets;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.FrameLayout;

/**
 * A view that shows content larger or smaller than itself, zoomed by pinch and double tap and
 * panned by drag. Subclasses draw the content at {@link #getScale()} offset by
 * {@link #getScrollPos()}, and hear of taps, scrolls and zooms through the on* methods.
 */
public class ZoomView extends FrameLayout {

    private final GestureDetector gestures;
    private final ScaleGestureDetector scaler;
    private int viewWidth;
    private int viewHeight;
    private int contentWidth;
    private int contentHeight;
    private int bottomMargin;
    private float scale = 1f;
    private final PointF scrollPos = new PointF();
    private boolean overScrollableHorizontal = true;
    private boolean overScrollableVertical = true;
    private boolean fitReviseBaseScale;
    private int scaleStageCount = 2;
    private float maxScaleRate = 4f;
    private float minScaleRate = 2f;
    private int stage;

    public ZoomView(Context context) {
        super(context);
        setWillNotDraw(false);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return onSingleTap(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!ZoomView.this.onDoubleTap(e)) {
                    stage = (stage + 1) % scaleStageCount;
                    float x = (scrollPos.x + e.getX()) / scale;
                    float y = (scrollPos.y + e.getY()) / scale;
                    setScale(getStageScale(stage));
                    setCenterPosition((int) x, (int) y);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent down, MotionEvent e, float dx, float dy) {
                scrollPos.offset(dx, dy);
                clampScroll();
                onScrolled(scrollPos.x, scrollPos.y);
                invalidate();
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                ZoomView.this.onLongPress(e);
            }
        });
        scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float x = (scrollPos.x + detector.getFocusX()) / scale;
                float y = (scrollPos.y + detector.getFocusY()) / scale;
                setScale(scale * detector.getScaleFactor());
                scrollPos.set(x * scale - detector.getFocusX(), y * scale - detector.getFocusY());
                clampScroll();
                return true;
            }
        });
    }

    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    public void setContentSize(int width, int height) {
        contentWidth = width;
        contentHeight = height;
    }

    /** Height at the bottom kept free of content, such as for a caption. */
    public void setBottomMargin(int margin) {
        bottomMargin = margin;
    }

    public void setOverScrollableHorizontal(boolean overScrollable) {
        overScrollableHorizontal = overScrollable;
    }

    public void setOverScrollableVertical(boolean overScrollable) {
        overScrollableVertical = overScrollable;
    }

    /** The smallest scale fits the content into the view, rather than showing it at 1:1. */
    public void setFitReviseBaseScale(boolean fit) {
        fitReviseBaseScale = fit;
    }

    /** How many scales a double tap steps through. */
    public void setScaleStageCount(int count) {
        scaleStageCount = Math.max(1, count);
    }

    /** The largest scale, as a multiple of the smallest. */
    public void setMaxScaleRate(float rate) {
        maxScaleRate = rate;
    }

    /** The first zoomed-in stage, as a multiple of the smallest scale. */
    public void setMinScaleRate(float rate) {
        minScaleRate = rate;
    }

    public float getMinScale() {
        if (!fitReviseBaseScale || contentWidth <= 0 || contentHeight <= 0 || viewWidth <= 0) {
            return 1f;
        }
        return Math.min((float) viewWidth / contentWidth, (float) (viewHeight - bottomMargin) / contentHeight);
    }

    /** Stage 0 is the smallest scale; later stages rise from the first zoomed one to the largest. */
    public float getStageScale(int index) {
        if (index <= 0) {
            return getMinScale();
        }
        double step = scaleStageCount > 2 ? (index - 1) / (double) (scaleStageCount - 2) : 0;
        return (float) (getMinScale() * minScaleRate * Math.pow(maxScaleRate / minScaleRate, step));
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float newScale) {
        scale = Math.max(getMinScale(), Math.min(newScale, getMinScale() * maxScaleRate));
        clampScroll();
        onScaled(scrollPos.x, scrollPos.y, scale);
        invalidate();
    }

    /** Scrolls so the content point (x, y) is at the centre of the view. */
    public void setCenterPosition(int x, int y) {
        scrollPos.set(x * scale - viewWidth / 2f, y * scale - (viewHeight - bottomMargin) / 2f);
        clampScroll();
        invalidate();
    }

    public PointF getScrollPos() {
        return scrollPos;
    }

    /** Content smaller than the view is centred; larger content stays inside the view. */
    private void clampScroll() {
        scrollPos.x = clamp(scrollPos.x, contentWidth * scale, viewWidth, overScrollableHorizontal);
        scrollPos.y = clamp(scrollPos.y, contentHeight * scale, viewHeight - bottomMargin, overScrollableVertical);
    }

    private static float clamp(float position, float content, float view, boolean overScrollable) {
        if (content <= view) {
            return (content - view) / 2f;
        }
        return overScrollable ? position : Math.max(0f, Math.min(position, content - view));
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaler.onTouchEvent(event);
        if (!scaler.isInProgress()) {
            gestures.onTouchEvent(event);
        }
        return true;
    }

    /** A double tap; return true to keep the view from stepping to its next scale. */
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    public boolean onSingleTap(MotionEvent e) {
        return false;
    }

    public void onScrolled(float scrollX, float scrollY) {
    }

    public void onScaled(float scrollX, float scrollY, float scale) {
    }

    public void onLongPress(MotionEvent e) {
    }
}
