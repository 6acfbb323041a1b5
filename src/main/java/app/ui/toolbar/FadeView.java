package app.ui.toolbar;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Abstract class for animated views.
 * <p>This class animates custom view contents when shown/hidden.
 */
public abstract class FadeView extends RelativeLayout implements View.OnClickListener {
    /**
     * Callback interface for views that can be closed.
     */
    protected interface CloseListener {
        /**
         * Invoked when the view is explicitly closed by the user.
         */
        void onClose();
    }

    /**
     * Callback interface for animated overlay views.
     */
    public interface OverlayListener {
        /**
         * Invoked when the overlay's visibility is toggled.
         */
        void onToggled();

        /**
         * Invoked when the overlay is shown.
         *
         * @param id overlay identifier
         */
        void onShown(int id);

        /**
         * Invoked when the overlay is hidden.
         */
        void onHidden();
    }

    protected final OverlayListener listener;
    /**
     * One shared listener tracks whether any panel animation is running; subclasses check
     * animating so that toggles are ignored mid-animation.
     */
    protected final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationCancel(Animator animation) {
            animating = false;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            animating = false;
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
            animating = true;
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    protected final OnTouchListener touchInterceptor = FadeView::consumeTouch;

    /**
     * The view content.
     */
    protected View contentView;
    private static boolean consumeTouch(View v, MotionEvent e) {
        return true;
    }


    /**
     * The identifier for animated views.
     */
    protected int positionId;

    /**
     * Flag indicating whether the view is animating.
     */
    protected boolean animating = false;

    /**
     * Flag indicating whether the view is visible.
     */
    protected boolean visible = false;

    /**
     * Constructs a FadeView object.
     *
     * @param context the current Context
     */
    public FadeView(Context context) {
        super(context);

        // The Activity is cast to OverlayListener without a check, so any hosting Activity must
        // implement it or construction throws ClassCastException. Other contexts leave the
        // listener null.
        listener = context instanceof Activity ? (OverlayListener) context : null;
    }

    /**
     * Fades the view.
     */
    public void hide() {
        if (contentView != null) {
            // Clearing the old animation first stops a pending show or hide from fighting this
            // fade.
            contentView.clearAnimation();
            contentView.animate().alpha(0).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The view becomes INVISIBLE only after the fade ends, so it stays visible
                    // while it fades out. A cancelled fade leaves it visible.
                    contentView.setVisibility(INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                }
            });

            // visible changes at once, not at the end of the animation; isShown reports this flag.
            visible = false;
        }

        if (listener != null) {
            // Listeners are told even when there is no content to fade.
            listener.onHidden();
        }
    }

    /**
     * Shows the view if requested; does nothing otherwise.
     *
     * @param animated <code>true</code> to show the view
     */
    public void setVisibleAnimated(boolean animated) {
        if (animated)
            show();
    }

    /**
     * Unfades the view.
     */
    public void show() {
        if (contentView != null) {
            contentView.clearAnimation();
            contentView.animate().alpha(1).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    // The view is made VISIBLE when the fade starts, so the alpha rise can be
                    // seen.
                    contentView.setVisibility(VISIBLE);
                }
            });

            visible = true;
        }

        if (listener != null) {
            listener.onShown(positionId);
        }
    }

    @Override
    public boolean isShown() {
        return visible;
    }
}
