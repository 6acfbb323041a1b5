package app.purchase;

/**
 * What the purchase screens ask of the activity that hosts them: subscribe to a plan, buy or get
 * an issue, and hear that a purchase or a digital-ID sign-up is complete.
 */
public interface PurchaseListener {
    void onSubscriptionSelected(String productId, String planType, String planName, String description);

    void onIssueTapped(String issueId);

    void onPurchaseComplete();
}
