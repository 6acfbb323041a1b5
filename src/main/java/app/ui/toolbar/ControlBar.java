package app.ui.toolbar;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;

import jp.co.dalvozo.library.ColorResourceIds;
import jp.co.dalvozo.library.ViewResourceIds;

import annotation.input.AnnotationDefaults;
import app.util.DrawableUtils;

/**
 * Base class for basic control bars
 */
public abstract class ControlBar extends FadeView {
    protected View bottomPanel;
    protected View topPanel;
    protected ImageButton menuButton = null;
    protected ImageButton primaryButton = null;
    protected ImageButton secondaryButton = null;
    protected ImageButton extraButton = null;
    protected ControlListener listener2 = null;
    protected boolean expanded = true;

    /**
     * The panel starts flagged as shown, while inflateLayout leaves it INVISIBLE; togglePanel
     * takes its first branch from this flag.
     */
    private boolean panelShown = true;

    /**
     * Listener for basic control bar functionality
     */
    public interface ControlListener extends CloseListener {
        /**
         * Invoked when the previous view is requested.
         */
        void onPrevious();

        /**
         * Invoked when the next view is requested.
         */
        void onNext();

        /**
         * Invoked when an item is selected by the user.
         *
         * @param resourceId view resource ID
         */
        void onItemSelected(int resourceId);
    }

    public ControlBar(Context context) {
        super(context);
    }

    private void onCloseClicked(View v) {
        // The close listener runs after the fade has started, not after it ends.
        hide();
        if (listener2 != null) {
            listener2.onClose();
        }
    }

    private void resetPanels() {
        animatePanel(false);
        // Resetting moves the panel off at once and restores the expanded state, which also
        // updates the stored collapsed default for positionId.
        setExpanded(true);
    }

    /**
     * Inflates the layout for buttons and background.
     *
     * @param resourceId the layout resource ID
     */
    protected void inflateLayout(int resourceId) {
        ImageButton closeButton;

        // The IDs are looked up on this view after contentView is added, so the layout must hold
        // all four buttons; a missing one throws NullPointerException.
        contentView = View.inflate(getContext(), resourceId, null);
        closeButton = (ImageButton) contentView.findViewById(ViewResourceIds.close_button);
        DrawableUtils.tintButtonWithColor(getContext(), closeButton, ColorResourceIds.control_bar_icon);
        closeButton.setOnClickListener(this::onCloseClicked);
        // Content starts INVISIBLE; show() makes it visible when its fade begins.
        contentView.setVisibility(INVISIBLE);
        addView(contentView);

        bottomPanel = contentView.findViewById(ViewResourceIds.bottom_panel);
        bottomPanel.setOnTouchListener(touchInterceptor);
        bottomPanel.setVisibility(INVISIBLE);

        topPanel = contentView.findViewById(ViewResourceIds.top_panel);
        topPanel.setOnTouchListener(touchInterceptor);
        // The top panel stays drawn above the bottom panel as that one slides.
        topPanel.bringToFront();

        primaryButton = (ImageButton) findViewById(ViewResourceIds.primary_button);
        DrawableUtils.tintButtonWithColor(getContext(), primaryButton, ColorResourceIds.control_bar_icon);
        primaryButton.setOnClickListener(this);
        secondaryButton = (ImageButton) findViewById(ViewResourceIds.secondary_button);
        DrawableUtils.tintButtonWithColor(getContext(), secondaryButton, ColorResourceIds.control_bar_icon);
        secondaryButton.setOnClickListener(this);
        menuButton = (ImageButton) findViewById(ViewResourceIds.menu_button);
        menuButton.setOnClickListener(this);
        extraButton = (ImageButton) findViewById(ViewResourceIds.extra_button);
        DrawableUtils.tintButtonWithColor(getContext(), extraButton, ColorResourceIds.control_bar_icon);
        extraButton.setOnClickListener(this);
    }

    /**
     * Hides the panel.
     */
    protected void hidePanel() {
        // translationYBy is relative, so repeated hide and show calls add up; togglePanel keeps
        // them alternating only while no animation is running.
        bottomPanel.animate().translationYBy(-bottomPanel.getHeight()).setListener(animatorListener);
    }

    /**
     * Moves the panel by its height, animated or at once.
     *
     * @param animated <code>true</code> to perform animation
     */
    protected void animatePanel(boolean animated) {
        if (animated) {
            // Despite its name, showPanel slides the panel down by its height, and hidePanel moves
            // it back by the same amount.
            bottomPanel.animate().translationYBy(bottomPanel.getHeight()).setListener(animatorListener);
        } else {
            // This is absolute, unlike the relative animated moves, so it resets any drift those
            // moves built up.
            bottomPanel.setTranslationY(bottomPanel.getHeight());
            bottomPanel.setVisibility(VISIBLE);

            panelShown = false;
        }
    }

    /**
     * Resets the panel to the initial state after the specified delay.
     *
     * @param delayMillis the delay in milliseconds
     */
    protected void resetDelayed(long delayMillis) {
        // The Handler is bound to the looper of the calling thread, so this must be called from a
        // thread with a looper, normally the UI thread.
        new Handler().postDelayed(() -> resetPanels(), delayMillis);
    }

    /**
     * Shows the panel.
     */
    protected void showPanel() {
        animatePanel(true);
    }

    /**
     * Sets whether the panel is expanded.
     *
     * @param expanded <code>true</code> to expand the panel
     */
    protected void setExpanded(boolean expanded) {
        this.expanded = expanded;
        DrawableUtils.tintButtonSelected(getContext(), primaryButton, this.expanded);
        DrawableUtils.tintButtonSelected(getContext(), secondaryButton, !this.expanded);
        // The collapsed state is the inverse of expanded and is stored under this view's
        // positionId.
        AnnotationDefaults.getInstance().setToolActive(positionId, !this.expanded);
    }

    /**
     * Toggles the panel visibility.
     */
    protected void togglePanel() {
        if (!animating) {
            if (panelShown) {
                showPanel();
            } else {
                hidePanel();
            }

            // The flag flips when the animation starts, not when it finishes.
            panelShown = !panelShown;
        }
    }
}
