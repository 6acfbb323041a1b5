/*
 * Google Play billing kept in static state: initBilling builds the one BillingClient and stores
 * the listener purchase updates go to, so it must run before connectBilling and before any query,
 * consume or launch call. Queries hand their results to the caller's listener without caching
 * anything. Callers then pass the results to saveProductDetails and savePurchase, which fill two
 * maps keyed by product id. launchPurchase and the find methods read those maps, and clearCache
 * empties both. Every access to the maps holds the class lock.
 */
package app.billing;

import android.app.Activity;

import app.store.AppStore;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Google Play billing for the app: one client, the product details and purchases it reported.
 */
public final class BillingManager {
    /**
     * Null until initBilling; every method that calls it assumes initBilling has run.
     */
    private static BillingClient client;
    /**
     * Kept so launchPurchase can report an unknown product through the same listener the client
     * reports purchase updates to.
     */
    private static PurchasesUpdatedListener updateListener;
    /**
     * Insertion-ordered and keyed by product id; a later save for the same id replaces the earlier
     * entry.
     */
    private static final Map<String, ProductDetails> productDetails = new LinkedHashMap<>();
    /**
     * A purchase covering several products is stored once under each of its product ids.
     */
    private static final Map<String, Purchase> purchases = new LinkedHashMap<>();

    private BillingManager() {
    }

    public static void initBilling(Activity activity, PurchasesUpdatedListener listener) {
        updateListener = listener;
        // The application context keeps the client from holding the activity;
        // enablePendingPurchases lets purchases still awaiting payment be reported, which
        // findPendingPurchase relies on.
        client = BillingClient.newBuilder(activity.getApplicationContext()).setListener(listener).enablePendingPurchases().build();
    }

    public static void connectBilling(BillingClientStateListener listener) {
        // The outcome arrives later through the listener; isAvailable tells whether the client is
        // ready meanwhile.
        client.startConnection(listener);
    }

    public static boolean isAvailable() {
        // False before initBilling as well as while the client is not connected.
        return client != null && client.isReady();
    }

    public static synchronized void clearCache() {
        // After this, launchPurchase reports ITEM_UNAVAILABLE for every product until its details
        // are saved again.
        productDetails.clear();
        purchases.clear();
    }

    /**
     * Puts all the ids into one request under the same product type.
     */
    private static void queryProducts(List<String> productIds, String type, ProductDetailsResponseListener listener) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String productId : productIds) {
            products.add(QueryProductDetailsParams.Product.newBuilder().setProductId(productId).setProductType(type).build());
        }
        client.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(products).build(), listener);
    }

    public static void querySubscriptions(List<String> productIds, ProductDetailsResponseListener listener) {
        queryProducts(productIds, BillingClient.ProductType.SUBS, listener);
    }

    public static void queryInAppProducts(List<String> productIds, ProductDetailsResponseListener listener) {
        queryProducts(productIds, BillingClient.ProductType.INAPP, listener);
    }

    /**
     * Details returned by querySubscriptions or queryInAppProducts are stored here under their
     * product ids.
     */
    public static synchronized void saveProductDetails(List<ProductDetails> details) {
        for (ProductDetails detail : details) {
            productDetails.put(detail.getProductId(), detail);
        }
    }

    /** The owned in-app purchases. */
    /** The store's details of a product queried before, or null. */
    public static synchronized ProductDetails getProductDetails(String productId) {
        return productDetails.get(productId);
    }

    public static void queryPurchases(PurchasesResponseListener listener) {
        // In-app purchases only; restorePurchases adds the subscriptions.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(), listener);
    }

    /** The owned subscriptions and in-app purchases, handed on together. */
    public static void restorePurchases(PurchasesResponseListener listener) {
        // The two queries are chained: subscriptions first, then in-app inside its callback. The
        // listener gets the in-app query's result code with one list of the subscriptions followed
        // by the in-app purchases.
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.SUBS).build(),
                (subsResult, subs) -> queryPurchases((result, inApp) -> {
                    List<Purchase> all = new ArrayList<>(subs);
                    all.addAll(inApp);
                    listener.onQueryPurchasesResponse(result, all);
                }));
    }

    public static void consumePurchase(Purchase purchase) {
        // The consume outcome is discarded, and the purchases map keeps the consumed purchase.
        client.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), (result, token) -> { });
    }

    public static synchronized void savePurchase(Purchase purchase) {
        for (String productId : purchase.getProducts()) {
            purchases.put(productId, purchase);
        }
    }

    public static synchronized Purchase findPurchaseByProduct(String productId) {
        // Null for a product with no saved purchase, including after clearCache.
        return purchases.get(productId);
    }

    /** The saved purchase of a product still waiting for payment. */
    public static synchronized Purchase findPendingPurchase(String productId) {
        Purchase purchase = purchases.get(productId);
        // A saved purchase in any state other than PENDING also gives null.
        return purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING ? purchase : null;
    }

    public static boolean isSubscriptionProduct(String productId) {
        // A product counts as a subscription only when AppStore's subscription map has its id.
        return AppStore.getInstance().getSubscriptions().containsKey(productId);
    }

    public static boolean isSubscriptionPurchase(Purchase purchase) {
        // True as soon as any one of the purchase's products is a subscription.
        for (String productId : purchase.getProducts()) {
            if (isSubscriptionProduct(productId)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isProductPurchase(Purchase purchase) {
        // A purchase whose products are not subscriptions, including one with no products, counts
        // as a product purchase.
        return !isSubscriptionPurchase(purchase);
    }

    /** Opens the store's purchase screen; a product the store never described is reported unavailable. */
    public static void launchPurchase(Activity activity, String productId) {
        ProductDetails details;
        synchronized (BillingManager.class) {
            // The lookup holds the class lock like the other cache methods; the billing flow
            // itself runs outside the lock.
            details = productDetails.get(productId);
        }
        if (details == null) {
            // The failure goes through the purchase-update listener with an empty list, so the
            // caller handles it like any other update.
            updateListener.onPurchasesUpdated(BillingResult.newBuilder()
                    .setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE).build(), Collections.emptyList());
            return;
        }
        BillingFlowParams.ProductDetailsParams.Builder params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details);
        // Only subscriptions carry offer details; for them the first offer's token is used, and
        // in-app products are sent without one.
        if (details.getSubscriptionOfferDetails() != null && !details.getSubscriptionOfferDetails().isEmpty()) {
            params.setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken());
        }
        client.launchBillingFlow(activity, BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(params.build())).build());
    }
}
