/*
 * Shared base for the settings dialogs: it finds a DialogCallback when attached, sizes the dialog
 * window from the display, and builds argument bundles for the alert, progress and list dialogs it
 * opens. Child dialogs are shown with this fragment as their target, so when they attach they take
 * it as their callback, and their clicks come back through onResult on a subclass that implements
 * DialogCallback. The progress dialog is kept in confirmDialog so dismissConfirmDialog can close
 * it later, and onDestroyView tells the callback that the content view is going away.
 */
package app.settings;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.util.DisplayUtils;

import jp.co.dalvozo.library.DimenResourceIds;
import jp.co.dalvozo.library.IntegerResourceIds;
import jp.co.dalvozo.library.ResourceIdTable;

import download.DownloadManager;

public abstract class BaseDialogFragment extends DialogFragment
{
    protected Toolbar toolbar;
    private ProgressDialogFragment confirmDialog;
    /**
     * Subclasses can attach this to a close control; it only dismisses the dialog.
     */
    protected final View.OnClickListener closeClickListener = view -> onCloseClicked(view);
    /**
     * Set in onAttach; stays null when neither the target fragment nor the activity implements
     * DialogCallback, and each use checks for null.
     */
    protected DialogCallback callback;
    /**
     * Set by subclasses and handed to onDestroyDialog when the view is destroyed; null if a
     * subclass never assigns it.
     */
    protected View contentView;

    /**
     * onResult receives a dialog's argument bundle and the clicked button constant, onTagSelected
     * receives a tag on cancel or completion, and onDestroyDialog runs when a dialog's view is
     * torn down.
     */
    public interface DialogCallback
    {
        void onDestroyDialog(View view);

        void onResult(Bundle bundle, int i);

        void onTagSelected(String str);
    }

    private void onCloseClicked(View view) {
        dismiss();
    }

    /**
     * With z true the progress dialog also gets a Cancel button; otherwise it shows only the
     * message. The new fragment replaces any earlier reference, so dismissConfirmDialog closes
     * only the latest one.
     */
    private void showMessageDialog(boolean z) {
        Bundle bundle = new Bundle();
        bundle.putString("message", getString(ResourceIdTable.progressMessage));
        if (z) {
            bundle.putInt("negativeResourceId", ResourceIdTable.cancelLabel);
        }
        this.confirmDialog = ProgressDialogFragment.newInstance(bundle);
        this.confirmDialog.show(getFragmentManager(), ProgressDialogFragment.TAG);
    }

    protected void applyDefaultSize(Dialog dialog) {
        applyDialogSize(dialog, 0);
    }

    /**
     * i is a requested height in pixels; zero or less means wrap content. Width on a large screen
     * is 60% of display width in landscape (x >= y) and 80% in portrait; on other screens it is
     * full width in portrait and 80% in landscape. For a large 1000x2000 display the width is 800.
     */
    protected void applyDialogSize(Dialog dialog, int i) {
        int intValue;
        WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
        Point displaySize = DisplayUtils.getDisplaySize(getActivity());
        // -1 fills the width, -2 wraps the content
        if (DisplayUtils.isLargeScreen(getContext())) {
            intValue = displaySize.x >= displaySize.y ? Float.valueOf(displaySize.x * 0.6f).intValue() : Float.valueOf(displaySize.x * 0.8f).intValue();
        } else {
            intValue = displaySize.x < displaySize.y ? -1 : Float.valueOf(displaySize.x * 0.8f).intValue();
        }
        attributes.width = intValue;
        // Height is capped at 80% of display height: with height 2000, i = 1800 gives 1600, i =
        // 1200 stays 1200, and i = 0 gives -2.
        attributes.height = i > 0 ? i > 0 && ((float) i) < ((float) displaySize.y) * 0.8f ? i : Float.valueOf(((float) displaySize.y) * 0.8f).intValue() : -2;
        dialog.getWindow().setAttributes(attributes);
    }

    protected void applyEditLines(EditText editText) {
        // The line count comes from one of two integer resources chosen by screen size.
        editText.setLines(DisplayUtils.isLargeScreen(getContext()) ? getResources().getInteger(IntegerResourceIds.editLinesLarge) : getResources().getInteger(IntegerResourceIds.editLinesNormal));
    }

    /**
     * Applies only on screens that are not large: uses the settings dialog width resource, but
     * switches to full width (-1) when that width is at least the display width, e.g. 720px on a
     * 720px-wide display.
     */
    protected void applyNarrowWidth(Dialog dialog) {
        if (!DisplayUtils.isLargeScreen(getContext())) {
            WindowManager.LayoutParams attributes = dialog.getWindow().getAttributes();
            int dimensionPixelSize = getResources().getDimensionPixelSize(DimenResourceIds.settingsDialogWidth);
            attributes.width = dimensionPixelSize >= DisplayUtils.getDisplaySize(getActivity()).x ? -1 : dimensionPixelSize;
            dialog.getWindow().setAttributes(attributes);
        }
    }

    /**
     * Does nothing if no progress dialog was ever shown; dismissAllowingStateLoss also works after
     * state has been saved, as when an asynchronous download callback closes it.
     */
    protected void dismissConfirmDialog() {
        DialogFragment dialogFragment = this.confirmDialog;
        if (dialogFragment == null) {
            return;
        }
        dialogFragment.dismissAllowingStateLoss();
    }

    /**
     * The target fragment wins over the activity; the newInstance factories set that target to the
     * fragment that opened the dialog.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Fragment parentFragment = getTargetFragment();
        if ((parentFragment instanceof DialogCallback)) {
            this.callback = (DialogCallback) parentFragment;
        } else if ((getActivity() instanceof DialogCallback)) {
            this.callback = (DialogCallback) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return super.onCreateView(layoutInflater, viewGroup, bundle);
    }

    @Override
    public void onDestroyView() {
        // The callback hears about teardown before the base class destroys the view.
        if (this.callback != null) {
            this.callback.onDestroyDialog(this.contentView);
        }
        super.onDestroyView();
    }

    protected void showActionDialog(int i) {
        Bundle bundle = new Bundle();
        // Shortcut for an action that needs no extra arguments.
        showActionDialogWithArgs(i, bundle);
    }

    /**
     * Stores the action code in the bundle so the receiver's onResult can tell which confirmation
     * was answered, then fills in title, message, buttons and outside-touch cancel for the known
     * codes. Extra keys the caller put in the bundle, such as an index, travel along. An unknown
     * code still opens an alert, carrying only the action key and any caller keys.
     */
    protected void showActionDialogWithArgs(int i, Bundle bundle) {
        bundle.putInt("action", i);
        switch (i) {
            case 21:
                // Discard confirmation: positive discards, negative keeps editing.
                bundle.putString("message", getString(ResourceIdTable.discardMessage));
                bundle.putInt("positiveResourceId", ResourceIdTable.discardLabel);
                bundle.putInt("negativeResourceId", ResourceIdTable.keepEditingLabel);
                bundle.putBoolean("canceledOnTouchOutside", true);
                break;
            case 22:
                // The title is formatted with the language name reported by DownloadManager.
                bundle.putString("title", getString(ResourceIdTable.dataTitleFormat, DownloadManager.getLanguageName(getContext())));
                bundle.putString("message", getString(ResourceIdTable.downloadMessage));
                bundle.putInt("positiveResourceId", ResourceIdTable.downloadLabel);
                bundle.putInt("negativeResourceId", ResourceIdTable.cancelLabel);
                bundle.putBoolean("canceledOnTouchOutside", true);
                break;
            case 23:
                bundle.putString("title", getString(ResourceIdTable.dataTitleFormat, DownloadManager.getLanguageName(getContext())));
                bundle.putString("message", getString(ResourceIdTable.deleteMessage));
                bundle.putInt("positiveResourceId", ResourceIdTable.deleteLabel);
                bundle.putInt("negativeResourceId", ResourceIdTable.cancelLabel);
                bundle.putBoolean("canceledOnTouchOutside", true);
                break;
            case 44:
                bundle.putString("title", getString(ResourceIdTable.confirmTitle));
                bundle.putString("message", getContext().getString(ResourceIdTable.confirmMessage));
                bundle.putInt("positiveResourceId", ResourceIdTable.confirmTitle);
                bundle.putInt("negativeResourceId", ResourceIdTable.cancelLabel);
                bundle.putBoolean("canceledOnTouchOutside", true);
                break;
            case 222:
                bundle.putString("message", getString(ResourceIdTable.changeWhileBusyMessage));
                bundle.putInt("positiveResourceId", ResourceIdTable.okLabel);
                bundle.putInt("negativeResourceId", ResourceIdTable.cancelLabel);
                bundle.putBoolean("canceledOnTouchOutside", true);
                break;
            case 501:
                bundle.putString("title", getString(ResourceIdTable.fontSettingsTitle));
                bundle.putString("message", getString(ResourceIdTable.deleteFontsMessage));
                bundle.putInt("positiveResourceId", ResourceIdTable.deleteLabel);
                bundle.putInt("negativeResourceId", ResourceIdTable.cancelLabel);
                bundle.putBoolean("canceledOnTouchOutside", true);
                break;
            case 502:
                bundle.putString("title", getString(ResourceIdTable.resetTitle));
                bundle.putString("message", getString(ResourceIdTable.resetMessage));
                bundle.putInt("positiveResourceId", ResourceIdTable.resetLabel);
                bundle.putInt("negativeResourceId", ResourceIdTable.cancelLabel);
                bundle.putBoolean("canceledOnTouchOutside", true);
                break;
        }
        AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(bundle, this);
        alertDialog.show(getFragmentManager(), alertDialog.TAG);
    }

    protected void showMessageDialogOnUi(boolean z) {
        // Posts to the UI thread so callers on worker threads can open the progress dialog.
        getActivity().runOnUiThread(() -> showMessageDialog(z));
    }

    /**
     * Adds an OK button and outside-touch cancel to the caller's bundle; the caller supplies the
     * title or message.
     */
    protected void showPositiveDialog(Bundle bundle) {
        bundle.putInt("positiveResourceId", ResourceIdTable.okLabel);
        bundle.putBoolean("canceledOnTouchOutside", true);
        AlertDialogFragment alertDialog = AlertDialogFragment.newInstance(bundle, this);
        alertDialog.show(getFragmentManager(), alertDialog.TAG);
    }

    /**
     * Opens a ContainerDialogFragment with the type code; 601, 611 and 612 also get a title, any
     * other type is passed without one. This fragment becomes its target.
     */
    protected void showTypeDialog(int i) {
        Bundle bundle = new Bundle();
        bundle.putInt("type", i);
        switch (i) {
            case 601:
                bundle.putString("title", getString(ResourceIdTable.listTitle601));
                break;
            case 611:
                bundle.putString("title", getString(ResourceIdTable.listTitle611));
                break;
            case 612:
                bundle.putString("title", getString(ResourceIdTable.listTitle612));
                break;
        }
        ContainerDialogFragment containerDialog = ContainerDialogFragment.newInstanceWithTarget(bundle, this);
        containerDialog.show(getFragmentManager(), ContainerDialogFragment.TAG);
    }
}
