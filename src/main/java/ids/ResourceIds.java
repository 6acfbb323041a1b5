package ids;

import androidx.annotation.IdRes;

import jp.co.dalvozo.library.R;

/**
 * Centralized references to Android resources.
 */
public final class ResourceIds {
    /**
     * Compile-time alias for a library view id, so callers do not import the library R class
     * directly.
     */
    @IdRes
    public static final int resourceId = R.id.viewer_menu_absolute;
}
