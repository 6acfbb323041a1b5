/*
 * A dialog that shows one settings child fragment below a toolbar. The int "type" argument picks a
 * theme, color-picker or list-choice child, and the "title" argument sets the toolbar title. Its
 * DialogCallback methods act on the list-choice child that is found by LIST_TAG. An OK result
 * saves the chosen index, is relabelled and passed on to the inherited callback, and then
 * dismisses the dialog. Other results and tag selections put the list back to its earlier
 * selection. The dialog width is narrowed when the activity is created and again on each
 * configuration change.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.util.DrawableUtils;

import jp.co.dalvozo.library.ColorIds;
import jp.co.dalvozo.library.DrawableIds;
import jp.co.dalvozo.library.LayoutIds;
import jp.co.dalvozo.library.ViewResourceIds;

public class ContainerDialogFragment extends BaseDialogFragment implements BaseDialogFragment.DialogCallback {

    public static final String TAG = "k";


    // ------------------------------------------------------------------------
    // factory

    public static ContainerDialogFragment newInstance(Bundle args) {
        ContainerDialogFragment fragment = new ContainerDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public static ContainerDialogFragment newInstanceWithTarget(Bundle args, Fragment target) {
        ContainerDialogFragment fragment = new ContainerDialogFragment();
        fragment.setArguments(args);
        // Registers the target with request code 0 alongside the arguments.
        fragment.setTargetFragment(target, 0);

        return fragment;
    }


    // ========================================================================
    // life cycle
    public ContainerDialogFragment() {

    }

    /**
     * Handler for the close button. dismissAllowingStateLoss lets the dismiss go ahead even after
     * the activity's state has been saved.
     */
    private void onNavigationClick(View view) {
        dismissAllowingStateLoss();
    }


    @Override
    public void onResult(Bundle result, int resultCode) {

        // Only RESULT_OK saves and closes. Any other code leaves the dialog open and restores the
        // list's previous selection.
        if(resultCode == Activity.RESULT_OK) {

            // A missing "index" key defaults to 0, so an OK result without it saves the first
            // option.
            int selectedIndex = result.getInt("index", 0);
            ((ListChoiceFragment)getChildFragmentManager().findFragmentByTag(ListChoiceFragment.LIST_TAG)).saveOption(selectedIndex);

            // The same result Bundle is reused: type 601 and action 222 are written into it before
            // it reaches the callback, so the receiver gets the list type next to the index.
            if(callback != null) {
                result.putInt("type", 601);
                result.putInt("action", 222);
                callback.onResult(result, Activity.RESULT_OK);
            }

            // Dismisses only after the callback has run, so the receiver sees the result while the
            // dialog still exists.
            dismissAllowingStateLoss();
        } else {
            ((ListChoiceFragment)getChildFragmentManager().findFragmentByTag(ListChoiceFragment.LIST_TAG)).restoreSelection();
        }

    }

    @Override
    public void onDestroyDialog(View dialogView) {
        // no need
    }

    /**
     * Any tag selection returns the list to its stored choice instead of saving the current one.
     */
    @Override
    public void onTagSelected(String tag) {
        ((ListChoiceFragment)getChildFragmentManager().findFragmentByTag(ListChoiceFragment.LIST_TAG)).restoreSelection();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Dialog dialog = getDialog();
        // Runs once the dialog exists. It runs again from onConfigurationChanged, so the width
        // follows rotation.
        applyNarrowWidth(dialog);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        Dialog dialog = getDialog();
        applyNarrowWidth(dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns the base dialog unchanged. All content comes from onCreateView.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        contentView = inflater.inflate(LayoutIds.dialogContainer, container);
        // toolbar
        toolbar = contentView.findViewById(ViewResourceIds.toolbar);
        // The close icon is tinted with the accent color, and tapping it dismisses the dialog.
        toolbar.setNavigationIcon(DrawableUtils.createTintedDrawable(getContext(), DrawableIds.iconClose, ColorIds.accent));
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        // A missing title gives an empty toolbar title.
        String title = getArguments().getString("title", "");
        toolbar.setTitle(title);

        // どの fragment を表示するのか
        int type = getArguments().getInt("type", 0);

        // This runs on every view creation, including after recreation. replace swaps out any
        // child already in the container instead of adding a second one. A missing or unknown type
        // (default 0) adds no child at all.
        switch (type) {
            case 611:
                // 配色
                getChildFragmentManager().beginTransaction()
                        .replace(ViewResourceIds.fragmentContainer, ThemeFragment.newInstance(), ThemeFragment.THEME_TAG)
                        .commit();
                break;

            case 612:
                // カラーピッカー
                getChildFragmentManager().beginTransaction()
                        .replace(ViewResourceIds.fragmentContainer, ColorPickerFragment.newInstance(), ColorPickerFragment.TAG)
                        .commit();
                break;

            // 601 is also the type that onResult writes into forwarded OK results.
            case 601:
                getChildFragmentManager().beginTransaction()
                        .replace(ViewResourceIds.fragmentContainer, ListChoiceFragment.newInstance(), ListChoiceFragment.LIST_TAG)
                        .commit();
                break;

        }
        return contentView;
    }


}
