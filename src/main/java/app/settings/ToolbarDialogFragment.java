/*
 * Shows a dialog with a title-less window, a toolbar whose close icon dismisses it, and an
 * ItemListFragment in its content container. The width comes from a dimension resource and is
 * passed to applyDialogSize once the activity is created and again on each configuration change,
 * so rotation picks up the new value. sendResult tags the bundle with type 300, passes it to
 * callback with RESULT_OK and dismisses, and does nothing when no callback is set.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import jp.co.dalvozo.library.DimenIds;
import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.Layouts;
import jp.co.dalvozo.library.ResourceIdTable;
import jp.co.dalvozo.library.ViewResourceIds;

public class ToolbarDialogFragment extends BaseDialogFragment {
    public static final String TAG = "b0";

    public static ToolbarDialogFragment newInstance(Bundle args) {
        ToolbarDialogFragment fragment = new ToolbarDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void onCloseClicked(View view) {
        dismissAllowingStateLoss();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        int widthPx = getResources().getDimensionPixelSize(DimenIds.dialogWidth);
        applyDialogSize(getDialog(), widthPx);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int widthPx = getResources().getDimensionPixelSize(DimenIds.dialogWidth);
        applyDialogSize(getDialog(), widthPx);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must come before the dialog's content is set, so it is done as the dialog
        // is created.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = getActivity().getBaseContext();

        // Inflated with container as root, which attaches the view to container when that is
        // non-null.
        contentView = View.inflate(context, Layouts.toolbarDialog, container);
        toolbar = contentView.findViewById(ViewResourceIds.toolbar);

        toolbar.setTitle(ResourceIdTable.dialogTitle);
        toolbar.setNavigationIcon(DrawableIds.closeIcon);
        toolbar.setNavigationOnClickListener(view -> onCloseClicked(view));

        // Only on first creation: after a restore the child fragment manager brings back the
        // existing ItemListFragment, and replacing it again would discard its state.
        if (savedInstanceState == null) {
            Bundle args = getArguments();
            getChildFragmentManager().beginTransaction()
                    .replace(ViewResourceIds.fragmentContainer, ItemListFragment.newInstance(args), ItemListFragment.TAG)
                    .commit();
        }

        return contentView;
    }

    protected void sendResult(Bundle args) {
        if (callback != null) {
            args.putInt("type", 300);
            callback.onResult(args, Activity.RESULT_OK);
            // dismiss.
            dismissAllowingStateLoss();
        }
    }
}
