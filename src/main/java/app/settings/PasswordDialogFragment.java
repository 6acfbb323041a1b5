/*
 * Compares typed text with expectedPassword: a match finishes at once, while a mismatch opens the
 * discard alert (action 21), whose positive answer also finishes. This fragment is that alert's
 * target, so the answer returns through its own onResult.
 */
package app.settings;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;

public class PasswordDialogFragment extends BaseDialogFragment implements BaseDialogFragment.DialogCallback
{
    protected String expectedPassword = "";
    protected AppCompatEditText passwordField;
    protected View rootView;

    @Override
    public void onDestroyDialog(View view) {
    }

    @Override
    public void onResult(Bundle bundle, int i) {
        // -1 is the positive button; other buttons and other actions are ignored.
        if (i == -1 && bundle.getInt("action", 0) == 21) {
            finishWithResult();
        }
    }

    @Override
    public void onTagSelected(String str) {
    }

    /**
     * The callback gets the tag the dialog was shown under, so it can tell which dialog finished.
     */
    protected void finishWithResult() {
        if (this.callback != null) {
            this.callback.onTagSelected(getTag());
        }
        dismissAllowingStateLoss();
    }

    protected void verifyPassword() {
        // Exact, case-sensitive string comparison; the default expectedPassword is an empty
        // string.
        if (this.passwordField.getText().toString().equals(this.expectedPassword)) {
            finishWithResult();
        } else {
            showActionDialog(21);
        }
    }
}
