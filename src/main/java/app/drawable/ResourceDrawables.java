/*
 * Loads a drawable resource, trying the AppCompat-based ResourceHelper first and falling back to
 * ResourcesCompat. The two public entry points differ only in whether a separate resource context
 * is used and whether an explicit theme is passed. A process-wide volatile flag turns the
 * AppCompat path off for every later call after the first NoClassDefFoundError.
 */
package app.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import resources.ResourceHelper;

public final class ResourceDrawables {
    private static volatile boolean vectorCompatEnabled = true;

    public static Drawable loadDrawable(Context context, final int resId, final Resources.Theme theme) {
        return loadDrawableInternal(context, context, resId, theme);
    }

    public static Drawable loadDrawableWithContext(Context context, Context resourceContext, final int resId) {
        // Passes no theme, so the AppCompat path uses resourceContext as is and the fallback uses
        // resourceContext's own theme.
        return loadDrawableInternal(context, resourceContext, resId, null);
    }

    /**
     * The first context is used only to compare package names; all loading goes through
     * resourceContext.
     */
    private static Drawable loadDrawableInternal(Context context, Context resourceContext, final int resId, final Resources.Theme theme) {
        try {
            // Once the flag is false this block is skipped and control goes straight to the
            // ResourcesCompat fallback.
            if (vectorCompatEnabled) {
                return loadFromAppCompat(resourceContext, resId, theme);
            }
        } catch (NoClassDefFoundError exception) {
            vectorCompatEnabled = false;   // do not use AppCompat anymore
        } catch (IllegalStateException exception) {
            // If both contexts have the same package name, the IllegalStateException is rethrown.
            // For a resource context from another package, the drawable is instead loaded with
            // ContextCompat, without any theme.
            if (context.getPackageName().equals(resourceContext.getPackageName())) {
                throw exception;
            } else {
                return ContextCompat.getDrawable(resourceContext, resId);
            }
        } catch (Resources.NotFoundException ignored) {
            // fall back to the framework loader below
        }
        // use the context's theme when no theme is given
        return loadFromResources(resourceContext, resId, (theme != null) ? theme : resourceContext.getTheme());
    }

    private static Drawable loadFromResources(Context context, final int resId, final Resources.Theme theme) {
        return ResourcesCompat.getDrawable(context.getResources(), resId, theme);
    }

    /**
     * Wraps the context in a ContextThemeWrapper only when a theme is supplied.
     */
    private static Drawable loadFromAppCompat(Context context, final int resId, final Resources.Theme theme) {
        // may raise NoClassDefFoundError when AppCompat is unavailable
        return ResourceHelper.getDrawable((theme != null) ? new ContextThemeWrapper(context, theme) : context, resId);
    }
}
