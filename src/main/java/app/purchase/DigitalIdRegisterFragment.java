/*
 * Shows the digital ID registration form: an account-name field prefilled from the arguments, a
 * password field shown only when passwords are saved, and a list of already registered accounts.
 * The register button sends both fields to AccountRegistrar.registerAccount with an IssueCallback.
 * Its result code chooses a message text and a messageType of 1 or 2. The listener from onAttach
 * is then told through onPurchaseComplete, and the message is shown by
 * CommonMessageFragment.showMessageWithTitle with this fragment as target. When a dialog later
 * reports back with requestCode 1, the keyboard is hidden and the account list rebuilt.
 */
package app.purchase;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.base.CommonMessageFragment;
import app.common.KeyboardUtils;
import app.core.AppContextHolder;
import app.core.Preferences;
import app.dialog.BaseAccountDialog;
import app.account.AccountRegistrar;
import app.purchase.model.DigitalIdAccount;
import app.purchase.PurchaseListener;
import app.storage.PurchaseUtils;
import issue.sync.IssueCallback;
import issue.sync.IssueEntry;

import jp.ractive.lesnouvellesesthetiques.R;

/**
 * 購入ダイアログ登録フラグメント<br/>
 * アカウント登録画面を表示
 */
public class DigitalIdRegisterFragment extends CommonMessageFragment {

    /**
     * Bound in onCreateView and null before it; refreshAccountList needs it, so the list can only
     * be drawn once the view exists.
     */
    private LinearLayout accountListLayout = null;  // アカウントリスト領域
    private EditText accountIdField = null;         // アカウント名エディットボックス
    private EditText passwordField = null;          // パスワードエディットボックス

    /**
     * Set only when the attaching context implements PurchaseListener; while it is null a
     * registration result is neither reported nor shown.
     */
    private PurchaseListener callback = null;       // コールバックインターフェース

    /**
     * 新しいインスタンスを生成
     *
     * @return DigitalIdRegisterFragment
     */
    public static DigitalIdRegisterFragment newInstance(Bundle args) {
        // args must not be null, because onCreateView reads "id" and "password" from
        // getArguments() without a check.
        DigitalIdRegisterFragment fragment = new DigitalIdRegisterFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * アカウントリストを表示
     */
    private void refreshAccountList() {
        // 登録済みのアカウントリストを取得
        ArrayList<DigitalIdAccount> accountList = PurchaseUtils.getDigitalIdAccounts();
        // An empty result hides the whole block; otherwise one row per account is added below.
        if (accountList.isEmpty()) {
            // アカウントなし
            accountListLayout.setVisibility(View.GONE);
        }
        else {
            accountListLayout.setVisibility(View.VISIBLE);
            // Rows go into the inner account-list container, not the outer block whose visibility
            // is toggled.
            LinearLayout layout = (LinearLayout)accountListLayout.findViewById(R.id.layout_account_list);
            // Clears old rows, so a refresh from onDialogAction replaces the list instead of
            // appending a second copy.
            layout.removeAllViews();

            for (DigitalIdAccount accountInfo : accountList) {
                View view = getActivity().getLayoutInflater().inflate(R.layout.components_item_digital_id_account, null);
                TextView textView = (TextView)view.findViewById(R.id.text_account);

                // Each row reads "- " plus the account name, e.g. "- abc".
                textView.setText(String.format("- %s", accountInfo.getAccountName()));
                layout.addView(view);
            }
        }
    }

    /**
     * ダイアログのアイテム選択時イベント
     *
     * @param dialog BaseAccountDialog
     * @param args Bundle
     * @param index 選択されたインデックス
     */
    @Override
    public void onDialogAction(BaseAccountDialog dialog, Bundle args, int index) {
        // A missing requestCode defaults to 2 and takes the empty default branch.
        int requestCode = args.getInt("requestCode", 2);
        switch (requestCode) {
            case 1:
                KeyboardUtils.hideKeyboard(this.getContext(), this.getView());

                this.refreshAccountList();
                break;
            default:
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context != null && context instanceof PurchaseListener) {
            this.callback = (PurchaseListener)context;
        }
    }

    /**
     * ダイアログ構築時に呼ばれるメソッド
     *
     * @param savedInstanceState Bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * ダイアログの領域を作成
     *
     * @param inflater LayoutInflater
     * @param container ViewGroup
     * @param savedInstanceState Bundle
     * @return View
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_purchase_digital_id, container, false);

        this.accountListLayout = (LinearLayout)view.findViewById(R.id.layout_root_account_list);

        this.accountIdField = (EditText)view.findViewById(R.id.edit_account);
        this.passwordField = (EditText)view.findViewById(R.id.edit_password);

        // アカウント情報を設定
        this.accountIdField.setText(getArguments().getString("id", ""));
        Preferences prefs = Preferences.getInstance();
        // The id field above is empty when "id" is absent. Only with a saved password is this
        // field shown and filled from "password"; otherwise it stays hidden and unfilled, yet the
        // click handler still reads its text.
        if (prefs.isPasswordSaved()) {
            this.passwordField.setVisibility(View.VISIBLE);

            // パスワードを設定
            this.passwordField.setText(getArguments().getString("password", ""));
        }
        else {
            this.passwordField.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * ダイアログの領域が作成された後に呼ばれるメソッド
     *
     * @param view View
     * @param savedInstanceState Bundle
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Fills the account list, wires the register button, then shows the keyboard on the id
        // field after the platform short-animation duration.
        super.onViewCreated(view, savedInstanceState);

        // アカウント情報を表示
        this.refreshAccountList();

        // アカウント登録ボタンのクリックリスナーを設定
        view.findViewById(R.id.button_register).setOnClickListener(new View.OnClickListener() {

            // Both fields are read at click time, so edits made after the view opened are sent,
            // and the result arrives through handler.
            @Override
            public void onClick(View view) {
                // コールバックインターフェースを定義
                IssueCallback handler = new IssueCallback() {

                    @Override
                    public void onError(String code) {
                        // Errors reuse onResult with null lists, so the code alone picks the
                        // message; a 3002 error therefore counts as having no remaining entry.
                        onResult(code, null, null);
                    }

                    @Override
                    public void onResult(String resultCode, List<IssueEntry> entryList, List<IssueEntry> downgradeList) {
                        String message;
                        int messageType;

                        // resultCode must not be null, since equals is called on it; "0" is the
                        // success branch with the 0000 text.
                        if (!resultCode.equals("0")) {
                            // 登録エラーメッセージ
                            switch (resultCode) {
                                case "3001":
                                    message = getString(R.string.subscription_account_result_3001_1);
                                    // messageType is 1 only for success or 3002 with a remaining
                                    // entry; every other path passes 2 to showMessageWithTitle.
                                    messageType = 2;
                                    break;
                                case "3002":
                                {
                                    // 削除されていないエントリがあるかどうか
                                    boolean existDownloaded = false;
                                    // existDownloaded ends true if any entry has isRemoved()
                                    // false; a null or all-removed list keeps it false and picks
                                    // the 3002_1 text with type 2.
                                    if (entryList != null) {
                                        for (IssueEntry entry : entryList) {
                                            if (!entry.isRemoved()) {
                                                existDownloaded = true;
                                            }
                                        }
                                    }

                                    if (!existDownloaded) {
                                        StringBuilder sb = new StringBuilder();

                                        message = getString(R.string.subscription_account_result_3002_1, sb.toString());
                                        messageType = 2;
                                    }
                                    else {
                                        StringBuilder sb = new StringBuilder();

                                        message = getString(R.string.subscription_account_result_3002_2, sb.toString());
                                        messageType = 1;
                                    }
                                }
                                break;
                                // These six codes share one text and type 2.
                                case "1001":
                                case "1002":
                                case "1003":
                                case "1004":
                                case "2001":
                                case "2002":
                                    message = getString(R.string.subscription_account_result_2002_1);
                                    messageType = 2;
                                    break;
                                // Any other non-zero code gets the 9999 text.
                                default:
                                    message = getString(R.string.subscription_account_result_9999_1);
                                    messageType = 2;
                                    break;
                            }
                        }
                        else {
                            // 登録完了メッセージ
                            message = getString(R.string.subscription_account_result_0000_1);
                            messageType = 1;
                        }

                        // onPurchaseComplete runs before the result dialog opens, and both are
                        // skipped when no listener was attached.
                        if (DigitalIdRegisterFragment.this.callback != null) {
                            DigitalIdRegisterFragment.this.callback.onPurchaseComplete();

                            // 登録結果ダイアログを表示
                            CommonMessageFragment.showMessageWithTitle(getString(R.string.feature_digital_id), message, messageType, DigitalIdRegisterFragment.this);
                        }
                    }
                };

                // アカウントを登録
                AccountRegistrar.registerAccount(
                        DigitalIdRegisterFragment.this.accountIdField.getText().toString(),
                        DigitalIdRegisterFragment.this.passwordField.getText().toString(),
                        handler);
            }
        });

        // ソフトキーボードを表示
        KeyboardUtils.showKeyboardDelayed(
                getContext(),
                this.accountIdField,
                AppContextHolder.getInstance().getContext().getResources().getInteger(android.R.integer.config_shortAnimTime));
    }
}
