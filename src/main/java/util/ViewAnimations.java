/*
 * Builds AlphaAnimation fades that the caller starts on the view. fadeIn shows the view at once so
 * the fade-in is seen. fadeOut sets the view INVISIBLE, keeping its space in the layout, only when
 * the fade ends.
 */
package util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Fades that leave the view shown or hidden when they end.
 */
public final class ViewAnimations {

    private ViewAnimations() {
    }

    public static Animation fadeIn(View view, int duration) {
        // Made visible before the animation is returned, so the view is already shown when the
        // caller starts it.
        view.setVisibility(View.VISIBLE);
        return fade(0f, 1f, duration);
    }

    /** The view turns invisible once the fade ends. */
    public static Animation fadeOut(final View view, int duration) {
        Animation animation = fade(1f, 0f, duration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                view.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }
        });
        return animation;
    }

    /**
     * Only the alpha range and duration are set. Anything else, such as fill or repeat, is left at
     * its defaults.
     */
    private static Animation fade(float from, float to, int duration) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        animation.setDuration(duration);
        return animation;
    }
}
