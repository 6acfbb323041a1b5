/*
 * Static helpers that read display size, density, screen size class, orientation and status bar
 * height from Android Activity, Context and Configuration objects. They also build FrameLayout
 * parameters pinned to the top-left corner, and test or scale rectangles against a scroll offset.
 * Each method stands alone and no state is kept.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.widget.FrameLayout;

public final class DisplayUtils {

	/**
	 * Anchors the default display's width and height at the origin.
	 */
	public static Rect getDisplayRect(Activity activity) {
		Display display = activity.getWindowManager().getDefaultDisplay();
		Point p = new Point();
		display.getSize(p);
		return new Rect(0,0,p.x,p.y);
	}

	public static Point getDisplaySize(Activity activity) {
		Display d = activity.getWindowManager().getDefaultDisplay();
		Point p = new Point();
		d.getSize(p);
		return p;
	}

	/**
	 * Density comes from the resources' DisplayMetrics rather than from a Display.
	 */
	public static int getDensityDpi(final Context context) {
		DisplayMetrics dm = getDisplayMetrics2(context);
		return dm.densityDpi;
	}

	private static DisplayMetrics getDisplayMetrics2(Context context) {
		return context.getResources().getDisplayMetrics();
	}

	/**
	 * Takes the size from the resources' DisplayMetrics, whereas getDisplaySize reads the default
	 * Display.
	 */
	public static Point getScreenSize(Context context) {
		DisplayMetrics metrics = getDisplayMetrics2(context);
		Point p = new Point(metrics.widthPixels, metrics.heightPixels);
		return p;
	}

	// 2 or 3 on small and normal screens, 3 or 4 on others; portrait gives the lower value
	public static int getScreenType(final Configuration config) {
		// Masking keeps only the size class, so other screenLayout bits do not affect the result.
		// An undefined size class lands in the else branch and gives 3 or 4.
		final int screenLayout = (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);
		if (screenLayout == Configuration.SCREENLAYOUT_SIZE_SMALL
				|| screenLayout == Configuration.SCREENLAYOUT_SIZE_NORMAL) {
			return (config.orientation == Configuration.ORIENTATION_PORTRAIT) ? 2
					: 3;
		} else {
			return (config.orientation == Configuration.ORIENTATION_PORTRAIT) ? 3
					: 4;
		}
	}

	/**
	 * Positions a child at (left, top) through margins. width and height may also be MATCH_PARENT
	 * or WRAP_CONTENT.
	 */
	public static FrameLayout.LayoutParams createTopLeftLayoutParams(int left,
			int top, int width, int height) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width,
				height);
		params.gravity = Gravity.TOP | Gravity.LEFT;
		params.leftMargin = left;
		params.topMargin = top;
		return params;
	}
	
	/**
	 * Yields one of the SCREENLAYOUT_SIZE_* values, SCREENLAYOUT_SIZE_UNDEFINED when none is set.
	 */
	public static int getScreenLayoutSize(Context context) {
		return Configuration.SCREENLAYOUT_SIZE_MASK
				& context.getResources().getConfiguration().screenLayout;
	}

	public static boolean isGreater(int osVersion1, int osVersion2) {
		return osVersion1 > osVersion2;
	}

	public static boolean isLandscape(Configuration config) {
		return config.orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	/**
	 * Looks up the platform's status_bar_height dimension by name. getIdentifier gives 0 when it
	 * is absent, and then 0 pixels are returned.
	 */
	public static int getStatusBarHeight(Context context) {
		int result = 0;
		int resourceId = context.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	  /**
	   * Anything other than small or normal counts as large, including an undefined size class.
	   */
	  public static boolean isLargeScreen(Context context) {
	    switch (getScreenLayoutSize(context)) {
	    case Configuration.SCREENLAYOUT_SIZE_SMALL:
	    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
	      return false;
	    default:
	      return true;
	    }
	  }

	  /**
	   * True for small or normal screens at DENSITY_HIGH (240 dpi) or below.
	   */
	  public static boolean isSmallLowDensity(Context context) {
		return !isLargeScreen(context) && getDensityDpi(context) <= DisplayMetrics.DENSITY_HIGH;
	  }

	/**
	 * Inclusive test: edges that only touch count as intersecting, unlike Rect.intersects. For
	 * example, a rect spanning x 0..10 and a range spanning x 10..20 share the line x = 10 and
	 * pass.
	 */
	public static boolean intersectsRange(Rect rect, int ax1, int ay1, int ax2, int ay2){
		return rect.left <= ax2
				&& rect.right >= ax1
				&& rect.top <= ay2
				&& rect.bottom >= ay1;
	}

	/**
	 * Same inclusive test, with both boxes given as Rects.
	 */
	public static boolean intersects(Rect rect1, Rect rect2){
		return rect1.left <= rect2.right
				&& rect1.right >= rect2.left
				&& rect1.top <= rect2.bottom
				&& rect1.bottom >= rect2.top;
	}

	/**
	 * Scales each edge and rounds it to the nearest pixel, then subtracts the scroll offset to
	 * give on-screen coordinates. For example, left 10 at scale 1.5 with scrollX 5 gives
	 * round(15.0) - 5 = 10.
	 */
	public static void setScaledRect(Rect out, Rect rect, float scale, int scrollX, int scrollY) {
		out.set(Math.round(rect.left*scale),
				Math.round(rect.top*scale),
				Math.round(rect.right*scale),
				Math.round(rect.bottom*scale));
		out.offset(-scrollX, -scrollY);
	}

	/**
	 * Float variant with no rounding.
	 */
	public static void setScaledRectF(RectF out, Rect rect, float scale, int scrollX, int scrollY) {
		out.set(rect.left*scale,
				rect.top*scale,
				rect.right*scale,
				rect.bottom*scale);
		out.offset(-scrollX, -scrollY);
	}
 
}
