/*
 * Reads screen size, screen layout size class and external storage state. getScreenSize takes the
 * default display's size through the window manager, while getScreenPixelSize reads the resource
 * display metrics. getExternalStorageStatus maps the mounted state to 0 and each other listed
 * state to its own negative code, and the two screen checks classify a size by excluding the
 * smaller size buckets.
 */
package app.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;

public final class DisplayUtils {

    public static Point getScreenSize(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    private static DisplayMetrics getDisplayMetrics(Context context) {
        return context.getResources().getDisplayMetrics();
    }

    public static Point getScreenPixelSize(Context context) {
        DisplayMetrics metrics = getDisplayMetrics(context);
        int widthPx = metrics.widthPixels;
        int heightPx = metrics.heightPixels;
        return new Point(widthPx, heightPx);
    }

    private static int getScreenLayoutSize(Context context) {
        Configuration configuration = context.getResources().getConfiguration();
        // Keeps only the size bits of screenLayout, dropping the other fields packed into the same
        // int.
        return configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    public static int getExternalStorageStatus() {
        String sdcardStatus = Environment.getExternalStorageState();
        // Matched case-insensitively; any state not listed below falls through to -1009.
        if (sdcardStatus.equalsIgnoreCase(Environment.MEDIA_MOUNTED)) {
            return 0;
        }
        else if (sdcardStatus.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            return -1001;
        }
        else if (sdcardStatus.equalsIgnoreCase(Environment.MEDIA_REMOVED)) {
            return -1002;
        }
        else if (sdcardStatus.equalsIgnoreCase(Environment.MEDIA_SHARED)) {
            return -1003;
        }
        else if (sdcardStatus.equalsIgnoreCase(Environment.MEDIA_BAD_REMOVAL)) {
            return -1004;
        }
        else if (sdcardStatus.equalsIgnoreCase(Environment.MEDIA_CHECKING)) {
            return -1005;
        }
        else if (sdcardStatus.equalsIgnoreCase(Environment.MEDIA_NOFS)) {
            return -1006;
        }
        else if (sdcardStatus.equalsIgnoreCase(Environment.MEDIA_UNMOUNTABLE)) {
            return -1007;
        }
        else if (sdcardStatus.equalsIgnoreCase(Environment.MEDIA_UNMOUNTED)) {
            return -1008;
        }
        else {
            return -1009;
        }
    }

    public static boolean isLargeScreen(Context context) {
        int size = getScreenLayoutSize(context);
        // Anything other than normal or small counts, so large, xlarge and the undefined size
        // value all return true.
        return (size != Configuration.SCREENLAYOUT_SIZE_NORMAL) && (size != Configuration.SCREENLAYOUT_SIZE_SMALL);
    }

    public static boolean isXLargeScreen(Context context) {
        int size = getScreenLayoutSize(context);
        // Only sizes above large pass, which again includes the undefined size value.
        return (size != Configuration.SCREENLAYOUT_SIZE_NORMAL)
                && (size != Configuration.SCREENLAYOUT_SIZE_SMALL)
                && (size != Configuration.SCREENLAYOUT_SIZE_LARGE);
    }

}
