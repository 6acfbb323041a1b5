/*
 * Android API level checks against fixed SDK numbers, plus direct calls to the listener-removal
 * and background setters.
 */
package app.util;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;

public final class ViewUtils {

	public static boolean isLollipopOrLater() {
		return 21 <= Build.VERSION.SDK_INT;
	}

	public static boolean isJellyBeanMr1OrLater() {
		return 17 <= Build.VERSION.SDK_INT;
	}

	public static boolean isNougatOrLater() {
		return 24 <= Build.VERSION.SDK_INT;
	}

	/**
	 * removeOnGlobalLayoutListener and setBackground both exist from API 16.
	 */
	public static void removeGlobalLayoutListener(
			ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener){
		observer.removeOnGlobalLayoutListener(listener);
	}
	
	public static void setBackgroundCompat(View view, Drawable drawable) {
		view.setBackground(drawable);
	}

}
