/*
 * Shows the purchase choices for one issue: a subscription section with a button per unpurchased
 * offer, a single-issue purchase button, a restore action and a digital-ID action. onAttach takes
 * the host as a PurchaseListener when it implements one, and subscription and paid-issue taps are
 * forwarded there. Free-issue, restore and digital-ID taps go to the parent fragment when it is an
 * IssueDetailDialog. onCreateView reads the issue id from the arguments, decides which sections
 * stay visible, and picks the heading text from that outcome.
 */
package app.purchase;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.fragment.app.Fragment;

import app.common.DateUtil;
import app.dialog.IssueDetailDialog;
import app.storage.PurchaseUtils;

import app.purchase.PurchaseListener;

import issue.sync.IssueSync;

import jp.ractive.lesnouvellesesthetiques.R;

import app.store.AppStore;
import app.store.Catalog.Subscription.Offer;

import app.price.PriceFormatter;

import app.model.Issue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class PurchaseActionFragment extends Fragment {

    /**
     * Stays null when the host doesn't implement PurchaseListener; each handler that uses it
     * checks for null first, so such taps then do nothing.
     */
    private PurchaseListener listener = null;


    /**
     * onCreateView requires the arguments to be present and reads the issue id from their
     * "issueId" key.
     */
    public static PurchaseActionFragment newInstance(Bundle args) {
        PurchaseActionFragment f = new PurchaseActionFragment();
        f.setArguments(args);
        return f;
    }

    /**
     * Walks the store's offers in the map's insertion order and makes one button for each offer
     * that has a product id not yet purchased; it returns an empty list when there are no offers
     * or all are skipped. Label-only offers get a title(note) caption and report only the offer
     * and product ids. Priced offers get a caption with the plan name and price, and a
     * confirmation description that is passed to the listener.
     */
    private List<AppCompatButton> buildPurchaseButtons() {
        ArrayList<AppCompatButton> buttons = new ArrayList();
        AppStore store = AppStore.getInstance();
        int padding = getResources().getDimensionPixelSize(R.dimen.button_purchase_padding);
        LinkedHashMap<String, Offer> offerMap = store.getOffers();
        if (offerMap != null) {
            for (Offer offer : offerMap.values()) {
                final String offerId = offer.getOfferId();
                final String productId = offer.getProductId();
                if (productId != null && !store.isProductPurchased(productId)) {
                    AppCompatButton button = new AppCompatButton(getContext(), null, R.attr.purchaseButtonStyle);
                    button.setPadding(padding, padding, padding, padding);
                    if (offer.isLabelOnly()) {
                        StringBuilder phaseTitle = new StringBuilder();
                        phaseTitle.append(offer.getTitle());
                        if (!TextUtils.isEmpty(offer.getNote())) {
                            phaseTitle.append("(");
                            phaseTitle.append(offer.getNote());
                            phaseTitle.append(")");
                        }
                        button.setText(phaseTitle.toString());
                        button.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View view) {
                                if (PurchaseActionFragment.this.listener != null) {
                                    PurchaseActionFragment.this.listener.onSubscriptionSelected(offerId, productId, null, null);
                                }
                            }
                        });
                    } else {
                        StringBuilder text;
                        String priceText = PriceFormatter.getPrice(offerId);
                        final String planTitle = offer.getTitle();
                        // No price is known for this offer, so the caption uses the empty-price
                        // annotation instead, and the tap reports only the offer id, with null
                        // product, title and description.
                        if (TextUtils.isEmpty(priceText)) {
                            priceText = getString(R.string.annotation_empty);
                            button.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    if (PurchaseActionFragment.this.listener != null) {
                                        PurchaseActionFragment.this.listener.onSubscriptionSelected(offerId, null, null, null);
                                    }
                                }
                            });
                        } else {
                            text = new StringBuilder();
                            Long start = PriceFormatter.getIntroductoryPriceAmount(offerId);
                            Long price = PriceFormatter.getPriceAmount(offerId);
                            // Takes the standard two-line description when there is no
                            // introductory amount, no regular amount, or the introductory amount
                            // is not lower. For example, introductory 500 against regular 500
                            // still takes this path.
                            if (start == null || price == null || start.longValue() >= price.longValue()) {
                                text.append(getString(R.string.purchase_action_subscription_confirm_format, planTitle, priceText));
                                text.append("\n");
                                text.append(getString(R.string.purchase_action_subscription_confirm_cancel));
                            } else {
                                String introductoryPrice;
                                // A zero introductory amount is a free trial, and the trial
                                // sentence replaces the plan-and-price line. So introductory 0
                                // against regular 500 gives two lines, while 300 against 500 gives
                                // three: plan and price, the introductory note, and the cancel
                                // note.
                                if (start.longValue() == 0) {
                                    introductoryPrice = getString(R.string.purchase_action_subscription_confirm_free_trial_format, planTitle, priceText, PriceFormatter.getFreeTrialPeriod(getContext(), offerId));
                                } else {
                                    text.append(getString(R.string.purchase_action_subscription_confirm_format, planTitle, priceText));
                                    text.append("\n");
                                    introductoryPrice = getString(R.string.purchase_action_subscription_confirm_introductory_price);
                                }
                                text.append(introductoryPrice);
                                text.append("\n");
                                text.append(getString(R.string.purchase_action_subscription_confirm_cancel));
                            }
                            // Captured before text is reused for the caption below, so the
                            // listener receives the description and not the caption.
                            final String description = text.toString();
                            button.setOnClickListener(new View.OnClickListener() {
                                public void onClick(View view) {
                                    if (PurchaseActionFragment.this.listener != null) {
                                        PurchaseActionFragment.this.listener.onSubscriptionSelected(offerId, productId, planTitle, description);
                                    }
                                }
                            });
                        }
                        // The caption is the plan-name format, then the note in parentheses when
                        // present, a space, and finally the price text or "---".
                        text = new StringBuilder();
                        text.append(getString(R.string.purchase_action_plan_name_format, planTitle));
                        if (!TextUtils.isEmpty(offer.getNote())) {
                            text.append("(");
                            text.append(offer.getNote());
                            text.append(")");
                        }
                        text.append(" ");
                        if (TextUtils.isEmpty(priceText)) {
                            text.append("---");
                        } else {
                            text.append(priceText);
                        }
                        button.setText(text.toString());
                    }
                    buttons.add(button);
                }
            }
        }
        return buttons;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Leaves the listener as it was when the context is null or isn't a PurchaseListener.
        if (context != null && (context instanceof PurchaseListener)) {
            this.listener = (PurchaseListener) context;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_purchase_action, container, false);
        final AppStore store = AppStore.getInstance();
        // getArguments() must be non-null here; a missing "issueId" gives null, which is then
        // passed to the store calls below.
        final String issueId = getArguments().getString("issueId");
        View subscription = rootView.findViewById(R.id.layout_subscription);
        // Offers appear only when subscriptions are enabled and the store reports this issue as in
        // subscription; otherwise the whole section is hidden.
        if (store.isSubscriptionEnabled() && store.isInSubscription(issueId)) {
            LinearLayout subscribePriceLayout = (LinearLayout) subscription.findViewById(R.id.layout_subscription_price);
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height. The same params object,
            // with equal margins on all sides, is reused for every child added.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            int margin = getResources().getDimensionPixelSize(R.dimen.button_purchase_padding);
            params.setMargins(margin, margin, margin, margin);
            List<AppCompatButton> buttons = buildPurchaseButtons();
            // An empty list means no offer qualified, so a centred message replaces the buttons.
            // Gravity 1 is horizontal centring, and a store flag picks which of two message texts
            // is shown.
            if (buttons.isEmpty()) {
                TextView subscribeMessage = new TextView(getContext());
                if (AppStore.getInstance().useSubscribedMessage5()) {
                    subscribeMessage.setText(getString(R.string.message_subscription_subscribed5));
                } else {
                    subscribeMessage.setText(getString(R.string.message_subscription_subscribed3));
                }
                subscribeMessage.setGravity(1);
                subscribePriceLayout.addView(subscribeMessage, params);
            } else {
                for (AppCompatButton button : buttons) {
                    subscribePriceLayout.addView(button, params);
                }
            }
        } else {
            subscription.setVisibility(View.GONE);
        }
        View singleSlot = rootView.findViewById(R.id.layout_single_purchase);
        Issue issue = store.getIssue(issueId);
        // The single purchase is hidden when the issue is unknown, has no product id, its start
        // time has not passed, its end time is not in the future, or it is already purchased. So
        // it shows only between the start and end dates of an unpurchased issue.
        if (issue == null || TextUtils.isEmpty(issue.getProductId()) || !DateUtil.isPastTimestamp(issue.getStartDate()) || !DateUtil.isFutureTimestamp(issue.getEndDate()) || PurchaseUtils.isPurchased(issue.getIssueId())) {
            singleSlot.setVisibility(View.GONE);
        } else {
            // Captured for the tap handler: free issues ask the parent IssueDetailDialog for the
            // free issue and bypass the listener, while paid ones go to the listener's
            // onIssueTapped.
            final boolean isFree = issue.isFree();
            Button purchaseSingleButton = (Button) singleSlot.findViewById(R.id.text_price);
            purchaseSingleButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (isFree) {
                        if (PurchaseActionFragment.this.getParentFragment() instanceof IssueDetailDialog) {
                            ((IssueDetailDialog) PurchaseActionFragment.this.getParentFragment()).requestFreeIssue(issueId);
                        }
                    } else if (PurchaseActionFragment.this.listener != null) {
                        PurchaseActionFragment.this.listener.onIssueTapped(issueId);
                    }
                }
            });
            if (isFree) {
                purchaseSingleButton.setText(R.string.annotation_free);
            } else {
                purchaseSingleButton.setText(issue.getPriceText());
            }
        }
        // 0 is View.VISIBLE. These flags come from the decisions above, so this must run after
        // both sections are set up.
        boolean isVisibleSubscriptionView = subscription.getVisibility() == 0;
        boolean isVisibleSinglePurchaseSlot = singleSlot.getVisibility() == 0;
        View view = rootView.findViewById(R.id.components_purchase_action_description);
        // The heading text reflects which sections remain; with neither, the whole root view is
        // hidden, though the restore and digital-ID handlers below are still attached.
        if (isVisibleSubscriptionView && isVisibleSinglePurchaseSlot) {
            ((TextView) view).setText(R.string.purchase_action_description_root_both);
        } else if (isVisibleSubscriptionView) {
            ((TextView) view).setText(R.string.purchase_action_description_root_subscription);
        } else if (isVisibleSinglePurchaseSlot) {
            ((TextView) view).setText(R.string.purchase_action_description_root_single_purchase);
        } else {
            rootView.setVisibility(View.GONE);
        }
        // Restore taps reach the parent only when it is an IssueDetailDialog, passing action code
        // 1.
        rootView.findViewById(R.id.layout_restore).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (PurchaseActionFragment.this.getParentFragment() instanceof IssueDetailDialog) {
                    ((IssueDetailDialog) PurchaseActionFragment.this.getParentFragment()).onPurchaseAction(1);
                }
            }
        });
        // OAuth type 0 sends action code 2 to the parent dialog, type 1 asks the dialog for the
        // digital ID, and any other type hides the digital-ID row.
        switch (IssueSync.getOauthType()) {
            case 0:
                rootView.findViewById(R.id.layout_digital_id).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (PurchaseActionFragment.this.getParentFragment() instanceof IssueDetailDialog) {
                            ((IssueDetailDialog) PurchaseActionFragment.this.getParentFragment()).onPurchaseAction(2);
                        }
                    }
                });
                break;
            case 1:
                rootView.findViewById(R.id.layout_digital_id).setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        if (PurchaseActionFragment.this.getParentFragment() instanceof IssueDetailDialog) {
                            ((IssueDetailDialog) PurchaseActionFragment.this.getParentFragment()).onDigitalIdRequested();
                        }
                    }
                });
                break;
            default:
                rootView.findViewById(R.id.layout_digital_id).setVisibility(View.GONE);
                break;
        }
        return rootView;
    }
}
