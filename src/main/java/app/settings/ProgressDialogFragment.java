/*
 * A cancelable spinner dialog whose message and optional negative-button label come from
 * arguments. Back-key cancellation and the negative button both report TAG through the inherited
 * callback's onTagSelected, and each skips the call when no callback is set. Touching outside the
 * dialog does not cancel it.
 */
package app.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

public class ProgressDialogFragment extends BaseDialogFragment {
    public static final String TAG = "i";

    public static ProgressDialogFragment newInstance(Bundle args) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    private void onNegativeClick(DialogInterface dialog, int which) {
        // Like onCancel, this checks callback for null.
        if(callback != null)
            callback.onTagSelected(TAG);
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        if(callback != null)
            callback.onTagSelected(TAG);

        super.onCancel(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());

        String message = getArguments().getString("message", "");
        // 0 means no negative button is added. Any other value is used as a string resource id for
        // its label.
        int negativeResourceId = getArguments().getInt("negativeResourceId", 0);

        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setMessage(message);
        dialog.setCancelable(true);
        // Only the back key or the negative button close it, because outside touches are ignored.
        dialog.setCanceledOnTouchOutside(false);
        if(negativeResourceId != 0)
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(negativeResourceId), this::onNegativeClick);

        return dialog;
    }
}
