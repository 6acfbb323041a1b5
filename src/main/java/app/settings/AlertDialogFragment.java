/*
 * Shows a platform alert dialog whose title, message, buttons and outside-touch behaviour all come
 * from the argument bundle, and reports button clicks and cancellation through the DialogCallback
 * that BaseDialogFragment resolves on attach. newInstance stores the bundle as arguments and the
 * caller as target fragment, and onAttach checks the target first when looking for a callback.
 * Both button handlers pass the whole argument bundle plus the clicked button constant to
 * onResult, so the receiver tells dialogs apart by keys stored in that bundle, such as "action".
 */
package app.settings;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import jp.co.dalvozo.library.StyleResourceIds;

public class AlertDialogFragment extends BaseDialogFragment
{
    public static final String TAG = "g";

    public static AlertDialogFragment newInstance(Bundle bundle, Fragment fragment) {
        AlertDialogFragment alertFrag = new AlertDialogFragment();
        alertFrag.setArguments(bundle);
        alertFrag.setTargetFragment(fragment, 0);
        return alertFrag;
    }

    /**
     * i is the platform negative-button constant (-2), so receivers that test for -1 ignore this
     * path.
     */
    private void onNegativeClicked(DialogInterface dialogInterface, int i) {
        if (this.callback != null) {
            this.callback.onResult(getArguments(), i);
        }
    }

    /**
     * i is the platform positive-button constant (-1), which the callbacks test before acting.
     */
    private void onPositiveClicked(DialogInterface dialogInterface, int i) {
        if (this.callback != null) {
            this.callback.onResult(getArguments(), i);
        }
    }

    /**
     * A cancel reports only TAG through onTagSelected, never onResult, so no action runs for a
     * cancelled alert.
     */
    @Override
    public void onCancel(DialogInterface dialogInterface) {
        if (this.callback != null) {
            this.callback.onTagSelected(TAG);
        }
        super.onCancel(dialogInterface);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Style 1 is DialogFragment.STYLE_NO_TITLE.
        setStyle(1, StyleResourceIds.dialogTheme);
    }

    /**
     * Each part is optional: an empty title or message and a zero resource id are skipped, so a
     * bundle holding only a message and positiveResourceId gives a one-button dialog.
     * Outside-touch cancel defaults to false when the key is absent.
     */
    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        String string = getArguments().getString("title", "");
        if (!TextUtils.isEmpty(string)) {
            builder.setTitle(string);
        }
        String string2 = getArguments().getString("message", "");
        if (!TextUtils.isEmpty(string2)) {
            builder.setMessage(string2);
        }
        int i = getArguments().getInt("positiveResourceId", 0);
        if (i != 0) {
            builder.setPositiveButton(i, (dialogInterface, which) -> onPositiveClicked(dialogInterface, which));
        }
        int i2 = getArguments().getInt("negativeResourceId", 0);
        if (i2 != 0) {
            builder.setNegativeButton(i2, (dialogInterface, which) -> onNegativeClicked(dialogInterface, which));
        }
        Dialog create = builder.create();
        create.setCanceledOnTouchOutside(getArguments().getBoolean("canceledOnTouchOutside", false));
        return create;
    }
}
