/*
 * A dialog that takes a text value, limits its length with an integer resource, and posts it
 * through TweetApi.postTweet. The post also carries the page id and a tap position from the
 * arguments, plus a stored id. The fields rootView, toolbar, passwordField and callback and
 * helpers such as verifyPassword and the message dialogs come from PasswordDialogFragment.
 * onCreateDialog sets settings and maxLength, and onCreateView needs both of them. A successful
 * response passes the original arguments to the callback with RESULT_OK and closes the dialog; any
 * other outcome shows an error dialog.
 */
package app.settings;

import app.bookpage.SimpleResponse;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import app.util.DrawableUtils;
import app.common.KeyboardUtils;

import com.google.android.material.textfield.TextInputLayout;

import jp.co.dalvozo.library.DrawableResourceIds;
import jp.co.dalvozo.library.IntegerResourceIds;
import jp.co.dalvozo.library.LayoutResourceIds;
import jp.co.dalvozo.library.MenuResourceIds;
import jp.co.dalvozo.library.ReaderSettings;
import jp.co.dalvozo.library.ResourceIdTable;
import jp.co.dalvozo.library.ThemeAttributeIds;
import jp.co.dalvozo.library.ViewResourceIds;

import app.tweets.TweetApi;

public class PageIdInputDialog extends PasswordDialogFragment {
    public static final String TAG = "u";

    private ReaderSettings settings;
    private MenuItem saveItem;
    /**
     * Stays 0 until onCreateDialog reads the resource. The text watcher compares the input length
     * against it.
     */
    private int maxLength;

    public static PageIdInputDialog newInstance(Bundle params) {
        PageIdInputDialog dialog = new PageIdInputDialog();
        dialog.setArguments(params);
        return dialog;
    }

    public PageIdInputDialog() {
        super();
        maxLength = 0;
    }

    /**
     * Runs after onCreateView, so passwordField is already set when the size helpers and the
     * delayed keyboard call use it.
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

    /**
     * Repeats the field and dialog sizing because a configuration change such as rotation can
     * change the available space while the dialog stays open.
     */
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
        settings = ReaderSettings.getInstance();
        // Must be read before onCreateView, which DialogFragment calls after onCreateDialog,
        // because the text watcher reads it.
        maxLength = getResources().getInteger(IntegerResourceIds.maxPageIdLength);

        // ダイアログの初期化
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Touches outside do not cancel the dialog, and the back key is intercepted below.
        dialog.setCanceledOnTouchOutside(false);
        // A window feature has to be requested before content is added to the window, which is why
        // this happens here and not in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setOnKeyListener((v, keyCode, event) -> onDialogKey(v, keyCode, event));
        return dialog;
    }

    private boolean onDialogKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Only the release of the back key is consumed and sent to verifyPassword. Returning true
        // stops the default cancel on release. The key-down and every other key return false and
        // get normal handling.
        if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
            verifyPassword();
            return true;
        } else {
            return false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(LayoutResourceIds.pageIdInput, container);

        toolbar = rootView.findViewById(ViewResourceIds.toolbar);
        toolbar.setTitle(ResourceIdTable.pageIdInputTitle);
        // settings is set in onCreateDialog, so it is non-null here.
        toolbar.setSubtitle(String.format("@%s", settings.getPreferences().getTweetScreenName()));
        toolbar.inflateMenu(MenuResourceIds.pageIdInputMenu);
        saveItem = toolbar.getMenu().findItem(ViewResourceIds.submitItem);
        // The item starts disabled because the field starts empty. The watcher below is the only
        // place that enables it.
        saveItem.setEnabled(false);
        toolbar.setOnMenuItemClickListener(item -> onSaveSelected(item));
        toolbar.setNavigationIcon(DrawableResourceIds.navigationIcon);
        toolbar.setNavigationIcon(DrawableUtils.createTintedDrawable(getContext(), DrawableResourceIds.navigationIcon, ThemeAttributeIds.navigationIconTint));
        toolbar.setNavigationOnClickListener(v -> onNavigationClicked(v));

        TextInputLayout passwordWrapper = rootView.findViewById(ViewResourceIds.textInputLayout);
        passwordField = passwordWrapper.findViewById(ViewResourceIds.editText);
        passwordField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text disables save and clears the error. Text longer than maxLength
                // disables save and shows the error, and the early return keeps that error.
                // Anything else enables save and clears the error. With a limit of 20, typing a
                // 21st character shows the error, and deleting it clears the error again.
                if (TextUtils.isEmpty(s)) {
                    saveItem.setEnabled(false);
                } else {
                    if (maxLength < s.length()) {
                        saveItem.setEnabled(false);
                        passwordWrapper.setError(getString(ResourceIdTable.textTooLongError));
                        return;
                    }
                    saveItem.setEnabled(true);
                }
                passwordWrapper.setError(null);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        return rootView;
    }

    private boolean onSaveSelected(MenuItem item) {
        submit();
        return true;
    }

    private void onNavigationClicked(View view) {
        verifyPassword();
    }

    /**
     * Receives the raw response text from TweetApi.postTweet. dismissConfirmDialog runs first for
     * every outcome. An empty or null result and a parsed non-success response both end in the
     * same error dialog.
     */
    private void onValidated(String result) {
        dismissConfirmDialog();

        Bundle params;
        if (TextUtils.isEmpty(result)) {
            // 送信エラー
            params = new Bundle();
        } else {
            // 戻り値判定
            SimpleResponse response = new SimpleResponse();
            response.parseResult(result);
            if (response.isSuccess()) {
                // 送信成功
                if (callback != null) {
                    // The callback receives this dialog's own arguments, not the entered text.
                    callback.onResult(getArguments(), Activity.RESULT_OK);
                }
                // dismissAllowingStateLoss avoids the exception that dismiss throws when the
                // response arrives after the host's state has been saved.
                dismissAllowingStateLoss();
                return;
            }

            // 送信エラー
            params = new Bundle();
        }

        // エラーダイアログの表示
        params.putInt("action", 2);
        params.putString("message", getString(ResourceIdTable.sendFailedMessage));
        showPositiveDialog(params);
    }

    private void submit() {
        showMessageDialogOnUi(false);

        String pageId = getArguments().getString("pageId", "");
        // Formats X and Y joined by "x", and %s prints each boxed float with its Java string form.
        // For example, 12.5 and 30.0 give "12.5x30.0", and missing keys give "0.0x0.0".
        String pos = String.format("%sx%s", getArguments().getFloat("positionX", 0f), getArguments().getFloat("positionY", 0f));
        String password = passwordField.getText().toString();
        String pid = settings.getPreferences().getTweetMortweetId();

        // The result arrives through the lambda, so onValidated runs only after the post
        // completes.
        TweetApi.postTweet(pageId, pos, password, pid, (result) -> onValidated(result));
    }
}
