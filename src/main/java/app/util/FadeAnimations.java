package app.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Fade animation implementations for views to provide smooth transitions
 */
public final class FadeAnimations {
    
    /**
     * Create a simple fade animation with specified parameters
     */
    public static AlphaAnimation createFadeAnimation(final View targetView, float fromAlpha, float toAlpha, 
                                                   long duration, Animation.AnimationListener listener) {
        // Only builds the animation; the caller has to start it on the view.
        AlphaAnimation animation = new AlphaAnimation(fromAlpha, toAlpha);
        // Duration is in milliseconds.
        animation.setDuration(duration);
        animation.setAnimationListener(listener);
        return animation;
    }
    
    /**
     * Fade in animation that makes the view visible at the end
     */
    public static AlphaAnimation fadeIn(final View targetView, long duration) {
        return createFadeAnimation(targetView, 0.0f, 1.0f, duration, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                targetView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Without fillAfter, the alpha returns to 1 when the animation ends, and VISIBLE
                // matches that final state.
                targetView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // No action needed for fade animations
            }
        });
    }
    
    /**
     * Fade out animation that makes the view invisible at the end
     */
    public static AlphaAnimation fadeOut(final View targetView, long duration) {
        return createFadeAnimation(targetView, 1.0f, 0.0f, duration, new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Made visible at the start so the fade from 1 to 0 can be drawn.
                targetView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Without fillAfter, the view would snap back to full alpha at the end; INVISIBLE
                // is what keeps it hidden.
                targetView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // No action needed for fade animations
            }
        });
    }
}
