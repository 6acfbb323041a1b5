/*
 * Builds the purchase status panel and routes its taps. When AppStore reports a horizontal layout
 * it fills the status and purchase date from Preferences, plus the valid-until date unless
 * isAnimated; otherwise that block is hidden. The subscription-center row opens the store app's
 * subscriptions page, while the restore and digital ID rows forward to the parent fragment through
 * PurchaseDialogListener. onCreateView stores the digital ID row so that onActivityCreated, which
 * runs afterwards, can click it when the arguments ask for that.
 */
package app.purchase;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.dialog.PurchaseDialogListener;
import app.store.AppStore;
import issue.sync.IssueSync;
import jp.ractive.lesnouvellesesthetiques.R;

import app.core.Preferences;

public class PurchaseStateFragment extends Fragment {

    /**
     * Set in onCreateView; onActivityCreated clicks it only when it is non-null.
     */
    private View digitalIdLayout = null;

    /**
     * args must not be null, since onActivityCreated calls getInt on getArguments() without a
     * check.
     */
    public static PurchaseStateFragment newInstance(Bundle args) {
        PurchaseStateFragment fragment = new PurchaseStateFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A missing fragmentId defaults to -1 and nothing happens; 2 simulates a tap on the
        // digital ID row.
        int fragmentId = getArguments().getInt("fragmentId", -1);

        switch (fragmentId) {
            case 2: {
                if (this.digitalIdLayout != null) {
                    // Fires whichever listener the oauth type installed; in the hidden case no
                    // listener was set, so the call does nothing.
                    this.digitalIdLayout.callOnClick();
                }

                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_purchase_state, container, false);

        if (AppStore.getInstance().isHorizontalLayout()) {
            // ステータス
            StringBuilder sb = new StringBuilder();

            // The status label, then either the subscribed label followed by the subscription name
            // or the non-subscribed label, joined with no separator.
            sb.append(getString(R.string.subscription_info_status));
            if (Preferences.getInstance().isSubscribed()) {
                sb.append(getString(R.string.subscription_info_status_subscribed));
                sb.append(Preferences.getInstance().getSubscriptionName());
            }
            else {
                sb.append(getString(R.string.subscription_info_status_non_subscribe));
            }

            ((TextView)view.findViewById(R.id.text_subscription_status)).setText(sb.toString());

            // 購読開始日
            ((TextView)view.findViewById(R.id.text_purchase_date)).setText(Preferences.getInstance().getPurchaseDate());

            // 有効期限
            if (!AppStore.getInstance().isAnimated()) {
                ((TextView)view.findViewById(R.id.text_valid_until_date)).setText(Preferences.getInstance().getValidUntilDate());
            }
            else {
                // With isAnimated true the date block is hidden and the valid-until text is never
                // set; the purchase date above is still written.
                view.findViewById(R.id.layout_date).setVisibility(View.GONE);
            }
        }
        else {
            view.findViewById(R.id.layout_state).setVisibility(View.GONE);
        }

        view.findViewById(R.id.layout_subscription_center).setOnClickListener(new View.OnClickListener() {

            // 定期購入画面(Google Play内のアカウント)を表示する
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://play.google.com/store/account/subscriptions"));
                // Restricting the intent to the store package means startActivity throws
                // ActivityNotFoundException on devices without that app.
                intent.setPackage("com.android.vending");
                startActivity(intent);
            }
        });

        view.findViewById(R.id.layout_restore).setOnClickListener(new View.OnClickListener() {

            // Restore is requested as action 1; a parent that does not implement
            // PurchaseDialogListener gets nothing.
            @Override
            public void onClick(View view) {
                // Dialogにリストアを依頼
                if (getParentFragment() instanceof PurchaseDialogListener) {
                    ((PurchaseDialogListener)getParentFragment()).onPurchaseAction(1);
                }
            }
        });

        this.digitalIdLayout = view.findViewById(R.id.layout_digital_id);
        // Oauth type 0 sends purchase action 2, type 1 asks the parent for the digital ID flow,
        // and any other value hides the row.
        switch (IssueSync.getOauthType()) {
            case 0: {
                this.digitalIdLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (getParentFragment() instanceof PurchaseDialogListener) {
                            ((PurchaseDialogListener)getParentFragment()).onPurchaseAction(2);
                        }
                    }
                });
                break;
            }
            case 1: {
                this.digitalIdLayout.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if (getParentFragment() instanceof PurchaseDialogListener) {
                            ((PurchaseDialogListener)getParentFragment()).onDigitalIdRequested();
                        }
                    }

                });
                break;
            }
            default: {
                this.digitalIdLayout.setVisibility(View.GONE);
                break;
            }
        }

        return view;
    }
}
