/*
 * Draws a filled, downward-pointing triangle whose tip sits at a horizontal position proportional
 * to currentValue / maxValue across the padded width. Both setters store the value and post an
 * invalidate. onDraw therefore redraws after each change and draws nothing while the current value
 * is negative or above the maximum. Paint and path are reused and reset on every draw instead of
 * being allocated.
 */
package jp.co.dalvozo.common.widgets.pageselector;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import jp.co.dalvozo.library.ColorIds;

public class MrswPositionMarkView extends View {
    private Paint markPaint = new Paint();
    private Path markPath = new Path();
    /**
     * -1 acts as "no value yet"; with it the range check in onDraw returns before anything is
     * drawn.
     */
    private int currentValue = -1;
    private int maxValue = -1;

    public MrswPositionMarkView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.seekBarStyle);
    }

    public MrswPositionMarkView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // range check
        if (currentValue < 0 || currentValue > maxValue) {
            return;
        }

        // drawing size
        int w = getWidth();
        int h = getHeight();
        int left = getPaddingLeft();
        int right = getPaddingRight();
        int width = w - left - right;
        // The triangle's top edge is as wide as the view is tall and its apex reaches mid-height;
        // e.g. h = 41 gives 20.5, rounded to 21.
        int halfHeight = Math.round(h / 2.0f);

        // setup paint
        markPaint.reset();
        markPaint.setAntiAlias(true);
        markPaint.setStyle(Paint.Style.FILL);
        int color = ContextCompat.getColor(getContext(), ColorIds.positionMark);
        markPaint.setColor(color);

        // calculate cursor position
        float x = valueToX(currentValue, width);

        // path of drawing
        markPath.reset();
        // Top-left corner (x - halfHeight + left, 0), top-right corner (x + halfHeight + left, 0),
        // apex (x + left, halfHeight); drawPath with FILL closes the shape. E.g. x = 100, left =
        // 8, halfHeight = 21 gives (87,0), (129,0), (108,21).
        markPath.moveTo(x - halfHeight + left, 0);
        markPath.lineTo(x + halfHeight + left, 0);
        markPath.lineTo(x + left, halfHeight);

        // draw cursor on the seek bar
        canvas.drawPath(markPath, markPaint);
    }

    /**
     * Sets the current value to show.
     */
    public void setCurrentValue(int value) {
        this.currentValue = value;
        // postInvalidate schedules onDraw on the UI thread, so these setters may be called from
        // another thread.
        postInvalidate();
    }

    /**
     * Sets the maximum value.
     */
    public void setMaxValue(int value) {
        this.maxValue = value;
        postInvalidate();
    }

    private float valueToX(int value, int width) {
        float x = (float) maxValue;
        // Scales value to a percentage of maxValue, then to that share of width; e.g. value 50,
        // maxValue 200, width 400 gives 50*100/200 = 25, then 25*400/100 = 100.
        x = ((float) value * 100.0f / x) * width / 100.0f;
        return x;
    }
}
