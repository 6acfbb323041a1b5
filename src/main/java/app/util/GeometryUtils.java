package app.util;

import android.content.Context;
import android.util.TypedValue;

/**
 * Arithmetic shared by the page views and the media controls: fit scales, interpolation, screen
 * to content coordinates, and the seconds a seek bar counts in.
 */
public final class GeometryUtils {

    private GeometryUtils() {
    }

    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** The scale that fits a length of {@code from} into {@code to}. */
    public static float ratio(float from, float to) {
        return to / from;
    }

    /** The value {@code t} of the way from {@code from} to {@code to}. */
    public static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    public static float square(float value) {
        return value * value;
    }

    public static float distance(float x1, float y1, float x2, float y2) {
        return (float) Math.sqrt(square(x2 - x1) + square(y2 - y1));
    }

    /** A screen coordinate as a content coordinate, given the scroll position and the scale. */
    public static int toContent(float screen, float scroll, float scale) {
        return (int) ((screen + scroll) / scale);
    }

    public static long toMillis(int seconds) {
        return seconds * 1000L;
    }

    /** Seek bars count whole seconds. */
    public static int millisToProgress(long millis) {
        return (int) (millis / 1000);
    }

    public static int progressToMillis(int progress) {
        return progress * 1000;
    }
}
