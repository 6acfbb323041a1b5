/*
 * Scales a bitmap to roughly a target width with filtering, keeping its aspect ratio through a
 * ratio rounded to three decimals; a null bitmap gives null.
 */
package app.common;

import android.graphics.Bitmap;

public final class BitmapScaler {

    public static Bitmap scaleBitmap(Bitmap origin, int newWidth) {
        if (origin == null) return null;

        float ratio = DimensionUtils.roundedRatio(origin.getWidth(), newWidth);
        int newHeight = (int) (origin.getHeight() * ratio);
        int desiredWidth = (int) (origin.getWidth() * ratio);

        return Bitmap.createScaledBitmap(origin, desiredWidth, newHeight, true);
    }

}
