/*
 * Controls two floating action buttons. The action button exists only when notes exist and calls
 * the listener's onAction. The toggle button exists only when the marker feature is on and markers
 * exist; it flips the listener's toggled state and swaps its icon and tint. updateVisibility fades
 * the toggle and shows or hides the action button, stacked above the toggle and shifted up by the
 * given offset. fabVisible, seeded from the quick-view preference, decides whether the action
 * button may appear.
 */
package jp.co.dalvozo.viewer;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import jp.co.dalvozo.library.ColorResourceIds;
import jp.co.dalvozo.library.DrawableResourceIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ViewResourceIds;

public class FabController {
    /**
     * The listener owns the toggled state; the controller only reads it and writes it through this
     * interface.
     */
    public interface FabListener {
        boolean isToggled();

        void onAction();

        void setToggled(boolean toggled);
    }

    private static final String tag = FabListener.class.getSimpleName();
    private final Context context;
    private final FabListener listener;

    private FloatingActionButton toggleFab;
    private FloatingActionButton actionFab;
    private boolean fabVisible = false;
    /**
     * Extra upward shift from the last updateVisibility call, applied to both buttons.
     */
    private int offset = 0;

    /**
     * A button is looked up only when its feature applies; otherwise it stays null, and the show,
     * hide, fade and icon helpers skip it.
     */
    public FabController(View view, FabListener listener) {
        this.context = view.getContext();
        this.listener = listener;

        ReaderSettings settings = ReaderSettings.getInstance();

        if (settings.hasNotes()) {
            actionFab = view.findViewById(ViewResourceIds.actionFabId);
            actionFab.setOnClickListener(this::onActionClick);

            if (settings.getPreferences().isQuickViewEnabled()) {
                fabVisible = true;
            }
        }

        if (settings.isMarkerFeatureOn() && (settings.hasMarkers())) {
            toggleFab = view.findViewById(ViewResourceIds.toggleFabId);
            toggleFab.show();
            toggleFab.setOnClickListener(this::onToggleClick);

            if (listener.isToggled()) {
                updateToggleIcon();
            }
        }
    }

    private void fadeOutToggle() {
        if (toggleFab != null) {
            toggleFab.animate().alpha(0);
        }
    }

    private void hideActionFab() {
        if (actionFab != null) {
            actionFab.hide();
        }
    }

    private void onActionClick(View button) {
        listener.onAction();
    }

    private void onToggleClick(View button) {
        boolean newValue = !listener.isToggled();

        listener.setToggled(newValue);

        updateToggleIcon();
    }

    private void fadeInToggle() {
        if (toggleFab != null) {
            toggleFab.animate().translationY(-offset).alpha(1);
        }
    }

    private void showActionFab() {
        if (actionFab != null) {
            // stack above the toggle button when it exists
            int offsetY = 0;

            if (toggleFab != null) {
                offsetY += toggleFab.getHeight();

                ViewGroup.LayoutParams params = toggleFab.getLayoutParams();

                if (params instanceof RelativeLayout.LayoutParams) {
                    offsetY += ((RelativeLayout.LayoutParams) params).bottomMargin;
                }
            }

            // A hidden button jumps straight to its target position, so it does not slide in from
            // a stale place when shown.
            if (!actionFab.isShown()) {
                actionFab.setTranslationY(-offset - offsetY);
            }

            actionFab.animate().translationY(-offset - offsetY);

            actionFab.show();
        }
    }

    private void updateToggleIcon() {
        if (listener.isToggled()) {
            if (toggleFab == null) {
                return;
            }

            toggleFab.setImageResource(DrawableResourceIds.iconIdChecked);
            toggleFab.setBackgroundTintList(ContextCompat.getColorStateList(context, ColorResourceIds.colorIdActive));
        } else {
            if (toggleFab == null) {
                return;
            }

            toggleFab.setImageResource(DrawableResourceIds.iconIdUnchecked);
            toggleFab.setBackgroundTintList(ContextCompat.getColorStateList(context, ColorResourceIds.colorIdInactive));
        }
    }

    public void setFabVisible(boolean visible) {
        fabVisible = visible;

        if (visible) {
            showActionFab();
        } else {
            hideActionFab();
        }
    }

    /**
     * Showing fades in the toggle and shows the action button only when fabVisible is set; in
     * every other case the action button is hidden.
     */
    public void updateVisibility(boolean shouldShow, int offset) {
        this.offset = offset;

        if (shouldShow) {
            fadeInToggle();

            if (fabVisible) {
                showActionFab();
                return;
            }
        } else {
            fadeOutToggle();
        }

        hideActionFab();
    }
}
