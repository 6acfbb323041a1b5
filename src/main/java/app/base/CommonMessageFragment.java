/*
 * Shows short message dialogs from any fragment: each helper packs a dialog type, the message and,
 * for the titled variant, a title and request code into a Bundle. It then hands that Bundle and
 * the fragment to MessageDialog and shows the result under one shared tag. The abstract fragment
 * also gives empty bodies for the three account-dialog callbacks, so a subclass overrides only the
 * ones it handles.
 */
package app.base;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.dialog.BaseAccountDialog;
import app.dialog.MessageDialog;

public abstract class CommonMessageFragment extends Fragment implements BaseAccountDialog.AccountDialogListener {
    /**
     * Resolves the string resource through the fragment, so the fragment must be attached to a
     * context when this is called.
     */
    public static void showNoticeById(int i, Fragment fragment) {
        CommonMessageFragment.showNotice(fragment.getString(i), fragment);
    }

    public static void showNotice(String str, Fragment fragment) {
        Bundle bundle = new Bundle();
        // Notices use type 12, while both message helpers use type 11.
        bundle.putInt("dialogType", 12);
        bundle.putString("message", str);
        MessageDialog.newInstance(bundle, fragment).show(fragment.getFragmentManager(), "CommonDialogMessage");
    }

    public static void showMessageById(int i, Fragment fragment) {
        CommonMessageFragment.showMessage(fragment.getString(i), fragment);
    }

    public static void showMessage(String str, Fragment fragment) {
        Bundle bundle = new Bundle();
        bundle.putInt("dialogType", 11);
        bundle.putString("message", str);
        MessageDialog.newInstance(bundle, fragment).show(fragment.getFragmentManager(), "CommonDialogMessage");
    }

    /**
     * Only this helper adds a title and a request code to the arguments; str is the title and str2
     * the message.
     */
    public static void showMessageWithTitle(String str, String str2, int i, Fragment fragment) {
        Bundle bundle = new Bundle();
        bundle.putInt("dialogType", 11);
        bundle.putString("title", str);
        bundle.putString("message", str2);
        bundle.putInt("requestCode", i);
        MessageDialog.newInstance(bundle, fragment).show(fragment.getFragmentManager(), "CommonDialogMessage");
    }

    /**
     * Empty default; subclasses override this to react when a dialog detaches.
     */
    @Override
    public void onDialogDetached(BaseAccountDialog baseAccountDialog, Bundle bundle) {
    }

    @Override
    public void onDialogFinishRequested(BaseAccountDialog baseAccountDialog, Bundle bundle) {
    }

    @Override
    public void onDialogAction(BaseAccountDialog baseAccountDialog, Bundle bundle, int i) {
    }
}
