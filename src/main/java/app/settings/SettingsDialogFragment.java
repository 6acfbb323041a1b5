/*
 * Hosts the reading settings as a dialog whose body is a stack of pages in the child
 * FragmentManager: a tab page at the root, with reading, text-size, font and line-spacing pages
 * pushed by the show*Page methods. The toolbar navigation icon and the back key both call
 * navigateBack, which pops one page and restores the toolbar title and icon, or dismisses when
 * nothing is stacked. As target and callback of the alerts it opens, it runs the confirmed action
 * in onResult: downloading or removing data behind a progress dialog, deleting fonts, refreshing
 * values, or passing action 222 upward. onStart and onStop report the menu to analytics.
 */
package app.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.util.DrawableUtils;

import jp.co.dalvozo.library.ColorResourceIds;
import jp.co.dalvozo.library.DrawableResourceIds;
import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ResourceIdTable;
import jp.co.dalvozo.library.ViewResourceIds;

import app.ui.PlaybackListener;

import download.DownloadManager;

import app.analytics.ActionDispatcher;

public class SettingsDialogFragment extends BaseDialogFragment implements BaseDialogFragment.DialogCallback
{
    public static final String TAG = "h0";
    /**
     * Cleared on cancel and passed to the menu-end analytics event in onStop, so a cancelled
     * dialog reports false.
     */
    private boolean analyticsEnabled = true;

    public static SettingsDialogFragment newInstance() {
        return new SettingsDialogFragment();
    }

    /**
     * When the download reports a position change, the progress dialog is dismissed and the
     * text-size page's font button refreshed; when it is prepared, a short toast (length 0) is
     * shown.
     */
    private void startDownload() {
        DownloadManager.startDownload(getContext(), new PlaybackListener() {
            @Override
            public void onPositionChanged(int i) {
                SettingsDialogFragment.this.dismissConfirmDialog();
                Fragment fragment = SettingsDialogFragment.this.getChildFragmentManager().findFragmentByTag(TextSizeFragment.TAG);
                if (fragment instanceof TextSizeFragment) {
                    ((TextSizeFragment) fragment).updateFontButton();
                }
            }

            @Override
            public void onPrepared() {
                Toast.makeText(SettingsDialogFragment.this.getContext(), ResourceIdTable.downloadStartedMessage, 0).show();
            }
        });
    }

    /**
     * Runs when removal finishes; closes the progress dialog and refreshes the font button only if
     * the text-size page is in the child manager.
     */
    private void refreshChild() {
        dismissConfirmDialog();
        Fragment fragment = getChildFragmentManager().findFragmentByTag(TextSizeFragment.TAG);
        if (fragment instanceof TextSizeFragment) {
            ((TextSizeFragment) fragment).updateFontButton();
        }
    }

    private void scheduleRefresh() {
        // refreshChild is handed to DownloadManager to run when the data removal finishes.
        DownloadManager.removeData(getContext(), () -> refreshChild());
    }

    // Back key released: step back through the child pages instead of closing at once
    private boolean onDialogKey(DialogInterface dialogInterface, int i, KeyEvent keyEvent) {
        if (keyEvent.getAction() == 1 && i == 4) {
            navigateBack();
            return true;
        }
        return false;
    }

    private void onNavigationClicked(View view) {
        navigateBack();
    }

    /**
     * Type 400 marks the bundle as coming from settings; the result is always reported as the
     * positive button.
     */
    protected void sendResult(Bundle bundle) {
        if (this.callback != null) {
            bundle.putInt("type", 400);
            this.callback.onResult(bundle, -1);
        }
    }

    /**
     * Back-stack depth decides: 0 dismisses the dialog; 1 pops to the root page and restores the
     * settings title and close icon; 2 sets the line-spacing title and pops one page; deeper
     * stacks are left unchanged.
     */
    public void navigateBack() {
        switch (getChildFragmentManager().getBackStackEntryCount()) {
            case 0:
                dismissAllowingStateLoss();
                return;
            case 1:
                this.toolbar.setTitle(getString(ResourceIdTable.settingsTitle));
                this.toolbar.setNavigationIcon(DrawableUtils.createTintedDrawable(getContext(), DrawableResourceIds.iconClose, ColorResourceIds.toolbarIconTint));
                getChildFragmentManager().popBackStack();
                return;
            case 2:
                this.toolbar.setTitle(getString(ResourceIdTable.lineSpacingTitle));
                getChildFragmentManager().popBackStack();
                return;
            default:
                return;
        }
    }

    /**
     * Like sendResult, but builds a fresh bundle carrying action 212.
     */
    protected void sendActionResult() {
        if (this.callback != null) {
            Bundle bundle = new Bundle();
            bundle.putInt("type", 400);
            bundle.putInt("action", 212);
            this.callback.onResult(bundle, -1);
        }
    }

    /**
     * Each show*Page sets the title and back icon, then replaces the container and adds to the
     * back stack under the page tag, so navigateBack can pop it and tag lookups can find it.
     */
    protected void showSettingsPage() {
        this.toolbar.setTitle(getString(ResourceIdTable.readingSettingsTitle));
        this.toolbar.setNavigationIcon(DrawableUtils.createTintedDrawable(getContext(), DrawableResourceIds.iconBack, ColorResourceIds.toolbarIconTint));
        FragmentTransaction r = getChildFragmentManager().beginTransaction();
        r.replace(ViewResourceIds.fragmentContainer, ReadingSettingsFragment.newInstance(), ReadingSettingsFragment.TAG);
        r.addToBackStack(ReadingSettingsFragment.TAG);
        r.commit();
    }

    protected void showHelpPage() {
        this.toolbar.setTitle(getString(ResourceIdTable.textSizeTitle));
        this.toolbar.setNavigationIcon(DrawableUtils.createTintedDrawable(getContext(), DrawableResourceIds.iconBack, ColorResourceIds.toolbarIconTint));
        FragmentTransaction r = getChildFragmentManager().beginTransaction();
        r.replace(ViewResourceIds.fragmentContainer, TextSizeFragment.newInstance(), TextSizeFragment.TAG);
        r.addToBackStack(TextSizeFragment.TAG);
        r.commit();
    }

    protected void showInfoPage() {
        this.toolbar.setTitle(getString(ResourceIdTable.fontSettingsTitle));
        this.toolbar.setNavigationIcon(DrawableUtils.createTintedDrawable(getContext(), DrawableResourceIds.iconBack, ColorResourceIds.toolbarIconTint));
        FragmentTransaction r = getChildFragmentManager().beginTransaction();
        r.replace(ViewResourceIds.fragmentContainer, FontSettingsFragment.newInstance(), FontSettingsFragment.TAG);
        r.addToBackStack(FontSettingsFragment.TAG);
        r.commit();
    }

    protected void showOtherPage() {
        this.toolbar.setTitle(getString(ResourceIdTable.lineSpacingTitle));
        this.toolbar.setNavigationIcon(DrawableUtils.createTintedDrawable(getContext(), DrawableResourceIds.iconBack, ColorResourceIds.toolbarIconTint));
        FragmentTransaction r = getChildFragmentManager().beginTransaction();
        r.replace(ViewResourceIds.fragmentContainer, LineSpacingFragment.newInstance(), LineSpacingFragment.TAG);
        r.addToBackStack(LineSpacingFragment.TAG);
        r.commit();
    }

    /**
     * Called when a dialog opened from here is torn down; refreshes whichever child pages are
     * present, found by tag.
     */
    @Override
    public void onDestroyDialog(View view) {
        Fragment fragment = getChildFragmentManager().findFragmentByTag(LineSpacingFragment.TAG);
        if (fragment instanceof LineSpacingFragment) {
            ((LineSpacingFragment) fragment).refreshStatus();
        }
        Fragment fragment2 = getChildFragmentManager().findFragmentByTag(ReadingSettingsFragment.TAG);
        if (fragment2 instanceof ReadingSettingsFragment) {
            ((ReadingSettingsFragment) fragment2).refreshStatus();
        }
        Fragment fragment3 = getChildFragmentManager().findFragmentByTag(TextSizeFragment.TAG);
        if (fragment3 instanceof TextSizeFragment) {
            ((TextSizeFragment) fragment3).updateFontName();
        }
    }

    /**
     * Only the positive button (-1) is handled; the action code was stored by
     * showActionDialogWithArgs.
     */
    @Override
    public void onResult(Bundle bundle, int i) {
        if (i == -1) {
            switch (bundle.getInt("action", 0)) {
                case 22:
                    showMessageDialogOnUi(true);
                    // Shows the progress dialog with a Cancel button, then waits the platform
                    // medium animation duration before starting the download.
                    this.contentView.postDelayed(() -> startDownload(), getResources().getInteger(android.R.integer.config_mediumAnimTime));
                    return;
                case 23:
                    // Removal gets a progress dialog without Cancel; refreshChild closes it when
                    // removal finishes.
                    showMessageDialogOnUi(false);
                    this.contentView.postDelayed(() -> scheduleRefresh(), getResources().getInteger(android.R.integer.config_mediumAnimTime));
                    return;
                case 222:
                    // Passes the bundle and button up to this dialog's own callback.
                    if (this.callback != null) {
                        this.callback.onResult(bundle, i);
                        return;
                    }
                    return;
                case 501:
                    // The toast shows even when the font page is not found.
                    Fragment fragment = getChildFragmentManager().findFragmentByTag(FontSettingsFragment.TAG);
                    if (fragment instanceof FontSettingsFragment) {
                        ((FontSettingsFragment) fragment).deleteDownloadedFonts();
                    }
                    Toast.makeText(getContext(), ResourceIdTable.fontsDeletedMessage, 0).show();
                    return;
                case 502:
                    Fragment fragment2 = getChildFragmentManager().findFragmentByTag(ReadingSettingsFragment.TAG);
                    if (fragment2 instanceof ReadingSettingsFragment) {
                        ((ReadingSettingsFragment) fragment2).refreshValues();
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    @Override
    public void onTagSelected(String str) {
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // Width is applied once the dialog exists and again on every configuration change.
        applyNarrowWidth(getDialog());
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        this.analyticsEnabled = false;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        applyNarrowWidth(getDialog());
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog onCreateDialog = super.onCreateDialog(bundle);
        onCreateDialog.setOnKeyListener((dialogInterface, i, keyEvent) -> onDialogKey(dialogInterface, i, keyEvent));
        // No title bar; the layout has its own toolbar
        onCreateDialog.getWindow().requestFeature(1);
        return onCreateDialog;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated with the container as root.
        this.contentView = layoutInflater.inflate(LayoutResourceIds.settingsDialogLayout, viewGroup);
        this.toolbar = (Toolbar) this.contentView.findViewById(ViewResourceIds.toolbar);
        this.toolbar.setTitle(getString(ResourceIdTable.settingsTitle));
        this.toolbar.setNavigationIcon(DrawableUtils.createTintedDrawable(getContext(), DrawableResourceIds.iconClose, ColorResourceIds.toolbarIconTint));
        this.toolbar.setNavigationOnClickListener(view -> onNavigationClicked(view));
        // Only on first creation; after recreation the child manager restores its own pages, and
        // replacing here would discard the restored page.
        if (bundle == null) {
            getChildFragmentManager().beginTransaction().replace(ViewResourceIds.fragmentContainer, TabFragment.newInstance(getArguments()), TabFragment.TAG).commit();
        }
        return this.contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the menu opening under the name "config"; onStop reports its end.
        ActionDispatcher.sendMenuStart(getContext(), "config");
    }

    @Override
    public void onStop() {
        super.onStop();
        ActionDispatcher.sendMenuEnd(getContext(), null, this.analyticsEnabled);
    }
}
