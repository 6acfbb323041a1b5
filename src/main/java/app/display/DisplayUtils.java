/*
 * Converts dp and sp sizes to whole pixels from a Resources instance's display metrics, and reads
 * the layout direction from its configuration.
 */
package app.display;

import android.annotation.TargetApi;
import android.content.res.Resources;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

/**
 * Display-related static utilities
 */
public class DisplayUtils {

    /**
     * Returns true if the language is RTL
     * @param r    Context.getResources() instance
     */
    @TargetApi(17)
    public static boolean isRtl(Resources r) {
        // Short-circuits to false below API 17, so getLayoutDirection is never called there.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 &&
                r.getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
    }

    public static int dpToPx(Resources r, float dp) {
        // Truncates toward zero: 10 dp at density 2.625 gives 26.25, which becomes 26.
        return (int) (dp * r.getDisplayMetrics().density);
    }

    public static int spToPx(Resources r, float sp) {
        // applyDimension also applies the user's font scale for sp; the result is truncated the
        // same way as in dpToPx.
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, r.getDisplayMetrics()));
    }

}
