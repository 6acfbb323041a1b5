package util;

/**
 * Screen shape helpers.
 */
public final class ScreenUtil {

    private ScreenUtil() {
    }

    /** A view wider than it is tall, which shows spreads. */
    public static boolean isLandscape(int width, int height) {
        return width > height;
    }
}
