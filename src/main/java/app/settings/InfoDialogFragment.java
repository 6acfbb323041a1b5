/*
 * A titled dialog that shows AboutFragment inside the shared container layout and reports its
 * opening and closing to ActionDispatcher. The title comes from the "title" argument and falls
 * back to the infoTitle string whether the key is missing or the value is empty. onCancel clears
 * dialogActive, and onStop passes that flag to sendMenuEnd. The width is narrowed when the
 * activity is created and on each configuration change.
 */
package app.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ResourceIdTable;
import jp.co.dalvozo.library.ViewResourceIds;

import app.analytics.ActionDispatcher;

public class InfoDialogFragment extends BaseDialogFragment {

    public static final String TAG = "l";


    // ------------------------------------------------------------------------
    // instance member

    // passed to the tracker on stop; false once cancelled
    private boolean dialogActive = true;

    // ------------------------------------------------------------------------
    // factory

    public static InfoDialogFragment newInstance(Bundle args) {
        InfoDialogFragment fragment = new InfoDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        applyNarrowWidth(dialog);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        dialogActive = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Dialog dialog = getDialog();
        applyNarrowWidth(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
         Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Removes the window title bar. requestFeature has to run before the window's content is
        // set, which is why it is called while the dialog is being created.
        dialog.getWindow().requestFeature( Window.FEATURE_NO_TITLE);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A missing key falls back to infoTitle. An empty string is handled separately below.
        String title = getArguments().getString("title", getString(ResourceIdTable.infoTitle));

        contentView = inflater.inflate(LayoutIds.dialogContainer, container);
        // toolbar
        toolbar = contentView.findViewById(ViewResourceIds.toolbar);

        if(title.isEmpty())
            toolbar.setTitle(ResourceIdTable.infoTitle);
        else
            toolbar.setTitle(title);


        // Adds the child only on first creation. After recreation the fragment manager restores
        // AboutFragment itself, so the child is not rebuilt.
        if(savedInstanceState == null) {
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(ViewResourceIds.fragmentContainer, AboutFragment.newInstance(), AboutFragment.TAG)
                    .commit();
        }
        return contentView;
    }

    // ------------------------------------------------------------------------
    // for tracking notification
    public void onStart() {
        super.onStart();
        // Start event tagged "info", paired with the end event sent in onStop.
        ActionDispatcher.sendMenuStart(getContext(), "info");
    }

    public void onStop() {
        super.onStop();
        // Sends null with the flag. Once cancelled, the flag is never set back to true, so later
        // stops of this instance also report false.
        ActionDispatcher.sendMenuEnd(getContext(), null, dialogActive);
    }



}
