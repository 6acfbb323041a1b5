/*
 * Tints drawables with a color resource using SRC_IN, which keeps each drawable's shape and
 * replaces its color.
 */
package app.common;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public class DrawableTint {

    public static Drawable tintedDrawable(Context context, int resId, int colorResId) {
        // mutate gives this drawable its own state, so the filter does not tint other drawables
        // loaded from the same resource; applyTint does not mutate.
        Drawable drawable = ContextCompat.getDrawable(context, resId).mutate();
        int color = ContextCompat.getColor(context, colorResId);
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static void applyTint(Context context, Drawable drawable, int colorResId) {
        int color = ContextCompat.getColor(context, colorResId);
        drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

}
