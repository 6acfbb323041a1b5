/*
 * Draws a thin rounded scroll-thumb along the bottom edge, or along the right edge when vertical,
 * to show where the current page sits among all pages. Callers set the page count and position,
 * then call show(). Unless alwaysShow is set, show() makes the view visible and, after the medium
 * animation duration, starts fadeAnimation. onDraw turns the stored positions into a thumb length
 * and offset.
 */
package jp.co.dalvozo.common.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.AlphaAnimation;

import app.util.FadeAnimations;

import jp.co.dalvozo.library.ReaderSettings;

public class PageIndicator extends View {

	private boolean fromLeftTop = true;
	private boolean vertical = false;
	private boolean alwaysShow = false;
	/**
	 * Index of the last page, which setMaxPosition stores as page count minus one.
	 */
	private int maxPosition = 1;
	private float currentPosition = 0;
	/**
	 * When larger than currentPosition, the pages from current to target count as visible together
	 * and the thumb grows to cover them.
	 */
	private float targetPosition = 0;
	private Paint fillPaint;
	private Paint strokePaint;
	private RectF thumbRect;
	private AlphaAnimation fadeAnimation;

	/**
	 * Each show() removes this callback and posts it again, so the fade starts only after the last
	 * call in a burst.
	 */
	private final Runnable showRunnable = new Runnable() {
		@Override
		public void run() {
			startAnimation(fadeAnimation);
		}
	};

	public PageIndicator(final Context context) {
		super(context);
		setDrawingCacheEnabled(true);

		setVisibility(View.INVISIBLE);

		fillPaint = new Paint();
		fillPaint.setStyle(Style.FILL_AND_STROKE);
		fillPaint.setARGB(0x80, 0x00, 0x00, 0x00);
		fillPaint.setAntiAlias(true);

		strokePaint = new Paint();
		strokePaint.setStyle(Style.STROKE);
		strokePaint.setARGB(0x80, 0xff, 0xff, 0xff);
		strokePaint.setStrokeWidth(2);
		strokePaint.setAntiAlias(true);

		fadeAnimation = FadeAnimations.fadeOut(this, ReaderSettings.getInstance().mediumAnimDuration);
	}

	public void setAlwaysShow(final boolean show) {
		alwaysShow = show;
		setVisibility(show ? View.VISIBLE : View.GONE);
	}

	public void setFromLeftTop(final boolean value) {
		fromLeftTop = value;
	}

	public void setMaxPosition(final int maxPageCount) {
		maxPosition = maxPageCount -1;
	}

	public void setPosition(final float currentPage) {
		currentPosition = currentPage;
		targetPosition = currentPage;
	}

	public void setPositions(final float currentPage, final float targetPage) {
		currentPosition = currentPage;
		targetPosition = targetPage;
	}

	public void setVertical(final boolean value) {
		vertical = value;
	}

	public void show() {
		// With alwaysShow set, visibility and fading are left alone and the view is only redrawn.
		if (!alwaysShow) {
			clearAnimation();
			removeCallbacks(showRunnable);
			setVisibility(View.VISIBLE);
			postDelayed(showRunnable, ReaderSettings.getInstance().mediumAnimDuration);
		}
		postInvalidate();
	}

	@Override
	protected void onDraw(android.graphics.Canvas canvas) {
		int range;
		float ratio;

		int indicatorSpan = vertical ? getHeight() : getWidth();
		// Leaves a 2px margin at each end of the track.
		indicatorSpan -= 4;

		// Thumb length is proportional to the visible range, with a minimum of 48px
		ratio = currentPosition / (maxPosition - (targetPosition - currentPosition));
		// Example: 10 pages gives maxPosition 9; with current and target both 3 on a 404px width,
		// the span is 400, the thumb is 400*1/10 = 40, raised to 48, and ratio is 3/9. If the
		// thumb would fill the track, nothing is drawn.
		int height = (int)(indicatorSpan * (targetPosition - currentPosition + 1) / (maxPosition + 1));
		if (height < 48) height = 48;
		if (height >= indicatorSpan) return;

		if (fromLeftTop) {
			range = indicatorSpan - height;
		} else {
			range = indicatorSpan - height;
			// Both directions share the same range, and the ratio is mirrored so the thumb moves
			// from the far end.
			ratio = 1.0f - ratio;
		}

		// Continuing the example, range 352 gives round(352*0.333+2) = 119; the clamps below keep
		// the thumb inside the 2px margins.
		int position = Math.round(range * ratio + 2.0f);
		if (position > indicatorSpan - height + 2) position = indicatorSpan - height + 2;
		if (position < 2) position = 2;

		if (thumbRect == null) thumbRect = new RectF();
		if (vertical) {
			// Bar 10px thick, 2px in from the edge.
			thumbRect.set(getWidth() - 10 - 2, position, getWidth() - 2, position + height);
		} else {
			thumbRect.set(position, getHeight() - 10 - 2, position + height, getHeight() - 2);
		}
		canvas.drawRoundRect(thumbRect, 4.0f, 4.0f, strokePaint);
		// The fill is drawn 1px inside the stroke so the light outline stays visible around the
		// dark body.
		thumbRect.set(thumbRect.left + 1.0f, thumbRect.top + 1.0f, thumbRect.right - 1.0f, thumbRect.bottom - 1.0f);
		canvas.drawRoundRect(thumbRect, 4.0f, 4.0f, fillPaint);
	}
}
