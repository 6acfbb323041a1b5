package util;

import android.content.Context;

import java.io.File;

/**
 * Storage checks.
 */
public final class StorageUtils {

    private StorageUtils() {
    }

    /** The app's own storage, where issues are kept, is there and has room. */
    public static boolean isAvailable(Context context) {
        File dir = context.getFilesDir();
        return dir != null && dir.getUsableSpace() > 0;
    }
}
