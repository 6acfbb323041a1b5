/*
 * Draws a speech-bubble background: a rounded rectangle inset from the bounds, plus an optional
 * triangular arrow on the top or bottom edge. All lengths are in dp scaled by the display density.
 * Callers set the arrow flags and the offset before the next draw. getPadding reserves the same
 * margin and arrow space that draw leaves empty, so content sits inside the rectangle. The shape
 * is painted twice, white and then black, which leaves a white border around a black bubble.
 */
package jp.co.dalvozo.viewer.floatwindows;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

class BubbleDrawable extends Drawable {

	/**
	 * Multiplier from dp to pixels; for example, the 14dp arrow becomes 28 px at density 2.0.
	 */
	private final float density;
	private final Paint paint = new Paint();
	private final RectF rect = new RectF();
	private final Path path = new Path();
	private boolean arrowTop = false;
	private boolean arrowBottom = false;
	/**
	 * Horizontal position of the arrow tip, in pixels from the left bound. Both flags may be on at
	 * once, and each adds its own triangle.
	 */
	private int arrowOffset = 0;

	public BubbleDrawable(Context context) {
		density = context.getResources().getDisplayMetrics().density;
		paint.setAntiAlias(true);
	}

	public void setArrowOffset(int offset) {
		arrowOffset = offset;
	}

	public void setArrowBottom(boolean enabled) {
		arrowBottom = enabled;
	}

	public void setArrowTop(boolean enabled) {
		arrowTop = enabled;
	}

	@Override
	public void setAlpha(int alpha) {
		// 実装しない
	}
	@Override
	public void setColorFilter(ColorFilter cf) {
		// 実装しない
	}
	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public boolean getPadding(Rect padding) {
		float margin = 2.0f * density;
		// These values match the lengths draw uses, so the padding lines up with the rectangle's
		// edges.
		float arrowHeight = 14.0f * density;
		int m = (int)margin;
		// Arrow space is reserved at both top and bottom whichever arrow is on, so the content
		// height does not change when the arrow side flips. At density 3, m = 6 and h = 48.
		int h = (int)(margin + arrowHeight);
		padding.set(m, h, m, h);
		return true;
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();

		// 吹き出しの各種長さ（マージン、矢印の長さ、角丸の半径）
		float margin = 2.0f * density;
		// An arrowLength band is left between each vertical rectangle edge and the margin, and the
		// arrow triangles sit in that band.
		float arrowLength = 14.0f * density;
		float radius = 4.0f * density;

		// 角丸長方形の描画
		path.reset();
		rect.set(bounds.left + margin, bounds.top + margin + arrowLength,
				bounds.right - margin, bounds.bottom - margin - arrowLength);
		path.addRoundRect(rect, radius, radius, Path.Direction.CCW);

		// 上下の矢印がある場合は矢印を描画
		if(arrowTop) {
			// The triangle's base lies on the rectangle's top edge, is arrowLength + 2 * margin
			// wide and is centred on arrowOffset. Its tip reaches bounds.top + margin. The contour
			// is left open, and the fill styles treat it as closed.
			path.moveTo(bounds.left + arrowOffset - margin - arrowLength / 2.0f, bounds.top + margin + arrowLength);
			path.lineTo(bounds.left + arrowOffset, bounds.top + margin);
			path.lineTo(bounds.left + arrowOffset + margin + arrowLength / 2.0f, bounds.top + margin + arrowLength);
		}
		if(arrowBottom) {
			path.moveTo(bounds.left + arrowOffset - margin - arrowLength / 2.0f, bounds.bottom - margin - arrowLength);
			path.lineTo(bounds.left + arrowOffset, bounds.bottom - margin);
			path.lineTo(bounds.left + arrowOffset + margin + arrowLength / 2.0f, bounds.bottom - margin - arrowLength);
		}

		// パスの輪郭線（白色）を描画
		paint.setStyle(Style.FILL_AND_STROKE);
		// A stroke is centred on the path, so a width of 2 * margin spreads margin pixels outward
		// and fills the gap out to the bounds.
		paint.setStrokeWidth(margin * 2.0f);
		paint.setColor(Color.WHITE);
		canvas.drawPath(path, paint);

		// パスの内側（黒色）を描画
		paint.setStyle(Style.FILL);
		// The black fill covers the inner half of the white stroke, leaving a white rim margin
		// pixels wide.
		paint.setColor(Color.BLACK);
		canvas.drawPath(path, paint);
	}

}
