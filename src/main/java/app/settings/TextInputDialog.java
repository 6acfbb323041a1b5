/*
 * A dialog that edits a text passed in under the "inputText" argument and returns the edited text
 * through the inherited callback. onCreateDialog copies the argument into expectedPassword, and
 * onCreateView puts it into the field. A menu action writes the field's text back into the same
 * arguments bundle, calls the callback with RESULT_OK and closes the dialog. The back key and the
 * navigation button both go to verifyPassword from the base class, and touches outside do not
 * close the dialog.
 */
package app.settings;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import app.util.DrawableUtils;
import app.common.KeyboardUtils;

import jp.co.dalvozo.library.DrawableResourceIds;
import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.MenuResourceIds;
import jp.co.dalvozo.library.ResourceIdTable;
import jp.co.dalvozo.library.ThemeAttributeIds;
import jp.co.dalvozo.library.ViewResourceIds;

public class TextInputDialog extends PasswordDialogFragment {
    public static final String TAG = "p";

    public static TextInputDialog newInstance(Bundle params) {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setArguments(params);
        return dialog;
    }

    public TextInputDialog() {
        super();
    }

    /**
     * Runs after onCreateView, so passwordField is set before the sizing helpers and the keyboard
     * call use it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // 入力欄のサイズを変更
        applyEditLines(passwordField);

        // ダイアログサイズの調整
        applyDefaultSize(getDialog());

        // ソフトウェアキーボードの表示
        KeyboardUtils.showKeyboardDelayed(getActivity(), passwordField, 0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // 入力欄のサイズを変更
        applyEditLines(passwordField);

        // ダイアログサイズの調整
        applyDefaultSize(getDialog());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // テキストの初期値の取得
        expectedPassword = getArguments().getString("inputText", "");

        // ダイアログの初期化
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(false);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnKeyListener((v, keyCode, event) -> onDialogKey(v, keyCode, event));
        return dialog;
    }

    /**
     * Only the release of the back key is consumed and sent to verifyPassword, which stops the
     * default cancel. Every other key event returns false.
     */
    private boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            verifyPassword();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutResourceIds.textInput, container);
        passwordField = rootView.findViewById(ViewResourceIds.editText);
        passwordField.setText(expectedPassword);

        toolbar = rootView.findViewById(ViewResourceIds.toolbar);
        toolbar.setTitle(ResourceIdTable.textInputTitle);
        toolbar.inflateMenu(MenuResourceIds.textInputMenu);
        toolbar.setOnMenuItemClickListener(item -> onMenuItemSelected(item));
        toolbar.setNavigationIcon(DrawableUtils.createTintedDrawable(getContext(), DrawableResourceIds.navigationIcon, ThemeAttributeIds.navigationIconTint));
        toolbar.setNavigationOnClickListener(v -> onNavigationClicked(v));

        return rootView;
    }

    /**
     * Every menu item ends up here because the item id is not checked. The arguments bundle itself
     * is changed, so the caller's bundle and any recreation of this dialog see the edited text
     * under "inputText". The dialog closes even when no callback is set, and the text is then not
     * delivered.
     */
    private boolean onMenuItemSelected(MenuItem item) {
        if (callback != null) {
            Bundle params = getArguments();
            params.putString("inputText", passwordField.getText().toString());
            callback.onResult(params, Activity.RESULT_OK);
        }

        dismissAllowingStateLoss();
        return true;
    }

    private void onNavigationClicked(View view) {
        verifyPassword();
    }
}
