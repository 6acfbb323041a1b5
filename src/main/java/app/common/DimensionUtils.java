/*
 * Converts dp to pixels through the display metrics and computes a width ratio rounded to three
 * decimal places.
 */
package app.common;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

public final class DimensionUtils {

    static float roundedRatio(float bigger, float smaller) {
        int allFactor = 1000;
        return (float) roundToFixed((smaller / bigger) * allFactor) / allFactor;
    }

    public static int dpToPx(Context ctx, int dp) {
        Resources r = ctx.getResources();
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Rounds half away from zero in 1024ths: 333.5 times 1024 is 341504, plus 512 is 342016,
     * divided by 1024 gives 334, so roundedRatio(1000, 333.5) returns 0.334.
     */
    @Deprecated
    private static int roundToFixed(float value) {
        int r;
        int base = 1024;
        int fraction = 512;

        int temp = (int) (value * base);
        if (value >= 0) {
            r = (temp + fraction) / base;
        } else {
            r = (temp - fraction) / base;
        }
        return r;
    }
}
