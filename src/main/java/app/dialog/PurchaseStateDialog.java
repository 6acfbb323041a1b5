/*
 * Opens a toolbar dialog on the reader's purchase state. The "fragmentId" argument picks the first
 * page and defaults to 0. onCreateView inflates the layout and fills the toolbar, display-flag and
 * title fields the base class uses. onViewCreated then selects the page. createPage supplies the
 * state page for 0 and leaves every other page to the base class.
 */
package app.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.Fragment;

import app.purchase.PurchaseStateFragment;
import jp.ractive.lesnouvellesesthetiques.R;

/**
 * The purchase state dialog (drawer "info"): the reader's purchase and subscription state, and
 * from there restore and digital ID. Its "fragmentId" argument picks the first page (0 state,
 * 2 digital-ID sign-up).
 */
public class PurchaseStateDialog extends BaseToolbarDialog {

    public static PurchaseStateDialog newInstance(Bundle args) {
        PurchaseStateDialog dialog = new PurchaseStateDialog();
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The window's own title bar is turned off, and the toolbar in the layout carries the
        // title instead.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_with_actionbar, container, false);
        toolbar = view.findViewById(R.id.toolbar);
        // Only the up arrow is requested for the toolbar.
        displayFlags = androidx.appcompat.app.ActionBar.DISPLAY_HOME_AS_UP;
        title = getString(R.string.purchase_state_title);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        selectPage(getArguments().getInt("fragmentId", 0));
    }

    @Override
    protected Fragment createPage(int page) {
        // The state page receives this dialog's full argument bundle.
        return page == 0 ? PurchaseStateFragment.newInstance(getArguments()) : super.createPage(page);
    }
}
