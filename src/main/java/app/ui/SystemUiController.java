/*
 * Keeps two system UI visibility flag sets, one for the shown state and one for the hidden state,
 * and applies them to a content view. setupSystemUi builds both sets from the hideNavigation and
 * immersive options and must run before showing or hiding has any effect. showSystemUi and
 * hideSystemUi then record the state and switch flags through refreshVisibility. An optional inset
 * view has its padding cleared and fitsSystemWindows set from uiVisible.
 */
package app.ui;

import android.annotation.SuppressLint;
import android.os.Build;
import android.view.View;

public class SystemUiController {
    private int shownFlags = 0;
    private int hiddenFlags = 0;
    private boolean hideNavigation = false;
    private boolean immersive = false;
    private View contentView = null;
    private View insetView = null;
    private boolean lightStatusBar = false;
    /**
     * True only when setupSystemUi enabled one of the options; it gates flag switching, and
     * isSystemUiVisible returns it.
     */
    private boolean uiVisible = false;
    private boolean shown = true;
    /**
     * False until the first setup, which applies the shown set whatever the state; later setups
     * apply the set for the current state.
     */
    private boolean flagsApplied = false;

    @SuppressLint({"AnnotateVersionCheck"})
    public static boolean supportsImmersive() {
        return Build.VERSION.SDK_INT >= 19;
    }

    public static boolean supportsHideNavigation() {
        return true;
    }

    /**
     * On API 23 and later, keeps the light status bar bit in both sets in step with
     * lightStatusBar.
     */
    private void updateLightStatusFlag() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (this.lightStatusBar) {
                this.shownFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                this.hiddenFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
                return;
            }
            this.shownFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            this.hiddenFlags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
    }

    private void applyInsets() {
        if (this.insetView == null) {
            return;
        }
        this.insetView.setPadding(0, 0, 0, 0);
        this.insetView.setFitsSystemWindows(this.uiVisible);
    }

    public void hideSystemUi() {
        this.shown = false;
        refreshVisibility();
    }

    public boolean isSystemUiVisible() {
        return this.uiVisible;
    }

    public void setupSystemUi(View contentView, boolean hideNavigation, boolean immersive) {
        this.contentView = contentView;
        this.hideNavigation = hideNavigation;
        if (!supportsHideNavigation()) {
            this.hideNavigation = false;
        }
        this.immersive = immersive;
        if (!supportsImmersive()) {
            this.immersive = false;
        }
        // With neither option, both sets are cleared, the view gets no flags and uiVisible is
        // false, so later show and hide calls change nothing on screen.
        if (!this.hideNavigation && !this.immersive) {
            this.shownFlags = 0;
            this.hiddenFlags = 0;
            updateLightStatusFlag();
            this.contentView.setSystemUiVisibility(this.shownFlags);
            this.flagsApplied = true;
            this.uiVisible = false;
        } else {
            // Shown set: SYSTEM_UI_FLAG_LAYOUT_STABLE (256), plus LAYOUT_FULLSCREEN (1024) for
            // hideNavigation and LAYOUT_HIDE_NAVIGATION (512) for immersive; both options give
            // 1792.
            this.shownFlags = 256;
            if (this.hideNavigation) {
                this.shownFlags = 1024 | 256;
            }
            if (this.immersive) {
                this.shownFlags |= 512;
            }
            // The hidden set adds FULLSCREEN (4) to the hideNavigation bits, and HIDE_NAVIGATION
            // (2) and IMMERSIVE_STICKY (4096) to the immersive bits; both options give 5894.
            this.hiddenFlags = 256;
            if (this.hideNavigation) {
                this.hiddenFlags = 256 | 1024 | 4;
            }
            if (this.immersive) {
                this.hiddenFlags |= 512 | 2;
                if (Build.VERSION.SDK_INT >= 19) {
                    this.hiddenFlags |= 4096;
                }
            }
            updateLightStatusFlag();
            if (this.flagsApplied) {
                this.contentView.setSystemUiVisibility(this.shown ? this.shownFlags : this.hiddenFlags);
            } else {
                this.contentView.setSystemUiVisibility(this.shownFlags);
                this.flagsApplied = true;
            }
            this.uiVisible = true;
        }
        applyInsets();
    }

    public void setInsetView(View insetView) {
        this.insetView = insetView;
        applyInsets();
    }

    public void showSystemUi() {
        this.shown = true;
        refreshVisibility();
    }

    public void refreshVisibility() {
        if (!this.uiVisible || this.contentView == null) {
            return;
        }
        this.contentView.setSystemUiVisibility(this.shown ? this.shownFlags : this.hiddenFlags);
    }
}
