/*
 * A settings dialog with a toolbar that holds a tinted close icon and a content frame, and on
 * first creation it puts an account page into that frame as a child fragment. It hooks into the
 * dialog lifecycle: the base class's width adjustment runs once the dialog exists and again after
 * each configuration change. It sends a menu-start event in onStart and a menu-end event in
 * onStop. keepSettingsOnStop starts true and only onCancel clears it, so the flag sent with the
 * menu-end event tells a cancelled dialog apart from other stops. Results reach the callback
 * inherited from BaseDialogFragment as bundles marked RESULT_OK.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.DrawableUtils;

import jp.co.dalvozo.library.ColorResourceIds;
import jp.co.dalvozo.library.DrawableResourceIds;
import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.ResourceIdTable;
import jp.co.dalvozo.library.ViewResourceIds;

import app.analytics.ActionDispatcher;

public class ConfigDialogFragment extends BaseDialogFragment implements BaseDialogFragment.DialogCallback {
    public static final String TAG = "z";

    public static ConfigDialogFragment newInstance() {
        return new ConfigDialogFragment();
    }

    private boolean keepSettingsOnStop = true;
    /**
     * Toolbar navigation handler. dismissAllowingStateLoss lets the dialog close even after the
     * host's state has been saved, where a plain dismiss would throw.
     */
    private void onCloseClicked(View v) {
        dismissAllowingStateLoss();
    }

    @Override
    public void onResult(Bundle args, int resultCode) {
        // Only a successful result is passed on. The child is found by the same tag it was added
        // under in onCreateView.
        if (resultCode == Activity.RESULT_OK) {
            AccountFragment accountFragment = (AccountFragment) getChildFragmentManager().findFragmentByTag(AccountFragment.TAG);
            accountFragment.onLoggedOut();
        }
    }

    @Override
    public void onDestroyDialog(View contentView) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The dialog only exists after onCreateDialog, so the width is applied here and not
        // earlier.
        applyNarrowWidth(getDialog());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        // A cancel comes from the back key or an outside touch. Clearing the flag makes the later
        // onStop report false.
        keepSettingsOnStop = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        applyNarrowWidth(getDialog());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the window gets any content, which happens only after
        // this method returns.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // contentView and toolbar are inherited fields that this method assigns.
        contentView = View.inflate(getActivity().getBaseContext(), LayoutResourceIds.dialogConfig, container);

        toolbar = (Toolbar) contentView.findViewById(ViewResourceIds.toolbar);
        toolbar.setTitle(ResourceIdTable.configTitle);

        Drawable closeIcon = DrawableUtils.createTintedDrawable(getContext(), DrawableResourceIds.closeIcon, ColorResourceIds.closeIconTint);
        toolbar.setNavigationIcon(closeIcon);
        toolbar.setNavigationOnClickListener(this::onCloseClicked);

        // On recreation the child FragmentManager restores the account page by itself. A second
        // replace would throw that page's restored state away. This dialog's own arguments are
        // passed on to the page.
        if (savedInstanceState == null) {
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(ViewResourceIds.contentFrame, AccountFragment.newInstance(getArguments()), AccountFragment.TAG).commit();
        }

        return contentView;
    }

    @Override
    public void onTagSelected(String tag) {
    }

    @Override
    public void onStart() {
        super.onStart();

        ActionDispatcher.sendMenuStart(getContext(), "config");
    }

    @Override
    public void onStop() {
        super.onStop();

        // Pairs with the start event in onStart.
        ActionDispatcher.sendMenuEnd(getContext(), null, keepSettingsOnStop);
    }

    /**
     * Writes the type and action codes into the caller's bundle, so the caller's object is
     * changed, and then delivers it. It does nothing when no callback is set.
     */
    protected void sendSettingsAction(Bundle p_args) {
        if (callback != null) {
            p_args.putInt("type", 200);
            p_args.putInt("action", 213);
            callback.onResult(p_args, Activity.RESULT_OK);
        }
    }

    /**
     * Builds a fresh bundle with the same type code but a different action code. The dialog is
     * dismissed only when a callback exists, so with no callback the call has no effect.
     */
    protected void sendCloseAction() {
        if (callback != null) {
            Bundle result = new Bundle();
            result.putInt("type", 200);
            result.putInt("action", 200);
            callback.onResult(result, Activity.RESULT_OK);

            dismissAllowingStateLoss();
        }
    }
}
