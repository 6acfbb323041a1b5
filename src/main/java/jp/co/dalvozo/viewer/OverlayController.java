/*
 * Places a full-size PlayerView over a container with a fade-and-scale animation and takes it down
 * again. showOverlay dismisses any current overlay, adds a new black player, opens content chosen
 * by the flags and starts playback when the grow animation ends. hideOverlay runs the reverse
 * animation, then removes and releases the view; the player's own stop callback also triggers it.
 * Each animation listener compares the current overlay with the one it captured, so callbacks from
 * a replaced overlay do nothing.
 */
package jp.co.dalvozo.viewer;

import android.animation.Animator;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import jp.co.dalvozo.library.IntegerIds;
import jp.co.dalvozo.library.ReaderSettings;


public class OverlayController
{
    private final Context context;
    private final ViewGroup container;
    private final OverlayListener listener;
    /**
     * Bound to the constructing thread's looper. The hide animation's end posts the dismissal
     * through it, so removal happens after the animation callback returns.
     */
    private final Handler handler = new Handler();

    private PlayerView overlay = null;

    public interface OverlayListener
    {
        void onPageSelected(int pageIndex);
        void onBeforeShow();
        void onHidden();
    }

    public OverlayController(Context context, ViewGroup container, OverlayListener listener)
    {
        this.context = context;
        this.container = container;
        this.listener = listener;
    }

    /**
     * Removes and releases the overlay when there is one, but calls onHidden in every case, so the
     * call from showOverlay also produces onHidden.
     */
    private void dismissOverlay()
    {
        if (overlay != null)
        {
            container.removeView(overlay);
            overlay.release();
            overlay = null;
        }

        listener.onHidden();
    }

    /**
     * Acts only on an existing, VISIBLE overlay, shrinking it to 0.75 scale and zero alpha over
     * the animation_duration resource. The view is removed only at animation end and only if it is
     * still current; a cancelled animation leaves it in place.
     */
    public void hideOverlay()
    {
        if (overlay != null && overlay.getVisibility() == View.VISIBLE)
        {
            final PlayerView hiding = overlay;
            overlay.animate()
                    .alpha(0.0f)
                    .scaleX(0.75f)
                    .scaleY(0.75f)
                    .setDuration(context.getResources().getInteger(IntegerIds.animation_duration))
                    .setListener(new Animator.AnimatorListener()
                    {
                        private void dismiss()
                        {
                            if (overlay == hiding)
                            {
                                dismissOverlay();
                            }
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {}

                        @Override
                        public void onAnimationEnd(Animator animation)
                        {
                            handler.post(this::dismiss);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {}

                        @Override
                        public void onAnimationRepeat(Animator animation) {}
                    });
        }
    }

    /**
     * True from showOverlay until the dismissal, including while the hide animation plays.
     */
    public boolean isShowing()
    {
        return overlay != null;
    }

    public void showOverlay(int fromPage, Flags flags, RegionData data)
    {
        // On each show the listener hears onBeforeShow, then onHidden from the dismissal, then a
        // second onHidden when the animation starts if data is full screen.
        listener.onBeforeShow();
        dismissOverlay();

        overlay = new PlayerView(context);
        overlay.setBackgroundColor(Color.BLACK);
        container.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        final ReaderSettings app = ReaderSettings.getInstance();
        // The flags id picks the audio path from the engine settings; the link type is passed to
        // openContent unchanged.
        final String audioPath = app.getEngineSettingsOwner().getFormatValue(flags.getId());
        final int movieDir = flags.getLinkType();

        overlay.openContent(audioPath, movieDir, new ViewerCallback2()
        {
            @Override
            public void onItemSelected(RegionData data) { }

            @Override
            public void onPageSelected(int page)
            {
                listener.onPageSelected(page);
            }

            @Override
            public void onStop()
            {
                hideOverlay();
            }
        });

        final PlayerView shown = overlay;
        overlay.setAlpha(0.0f);
        overlay.setScaleX(0.75f);
        overlay.setScaleY(0.75f);
        overlay.animate()
                .alpha(1.0f)
                .scaleX(1.0f)
                .scaleY(1.0f)
                .setDuration(context.getResources().getInteger(IntegerIds.animation_duration))
                .setListener(new Animator.AnimatorListener()
                {
                    @Override
                    public void onAnimationStart(Animator animation)
                    {
                        if (data != null && data.isFullScreen())
                        {
                            listener.onHidden();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation)
                    {
                        // Playback waits for the grow animation and is skipped if another overlay
                        // has replaced this one.
                        if (overlay == shown)
                        {
                            shown.play(data);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {}

                    @Override
                    public void onAnimationRepeat(Animator animation) {}
                });
    }

    /**
     * Forwards to the player's onStop and drops the returned flag.
     */
    public void stopOverlay()
    {
        if (overlay != null)
        {
            overlay.onStop();
        }
    }
}
