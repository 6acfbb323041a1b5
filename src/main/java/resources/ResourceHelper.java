/*
 * Static helpers that load a color state list through ContextCompat and a drawable through
 * AppCompat's ResourceManagerInternal for a given context and resource id; the class-level
 * SuppressLint covers that restricted class.
 */
package resources;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.ResourceManagerInternal;
import androidx.core.content.ContextCompat;

/**
 * Simple wrappers for loading resources.
 */
@SuppressLint("RestrictedAPI")
public final class ResourceHelper {
    @Nullable
    public static ColorStateList getColorStateList(
            @NonNull Context context,
            @ColorRes int id
    ) {
        return ContextCompat.getColorStateList(context, id);
    }

    @Nullable
    public static Drawable getDrawable(
            @NonNull Context context,
            @DrawableRes int id
    ) {
        // Goes through AppCompat's shared resource manager rather than the context itself.
        return ResourceManagerInternal.get().getDrawable(context, id);
    }
}
