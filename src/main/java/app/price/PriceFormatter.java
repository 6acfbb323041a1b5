package app.price;

import android.content.Context;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

import app.billing.BillingManager;
import jp.ractive.lesnouvellesesthetiques.R;

/**
 * Prices of the store's products, as the store gave them when they were queried: a one-time
 * price, or a subscription's phases (an introductory or free first phase, then the regular one).
 */
public final class PriceFormatter {

    private PriceFormatter() {
    }

    private static List<ProductDetails.PricingPhase> phases(String productId) {
        ProductDetails details = BillingManager.getProductDetails(productId);
        if (details == null || details.getSubscriptionOfferDetails() == null || details.getSubscriptionOfferDetails().isEmpty()) {
            return null;
        }
        return details.getSubscriptionOfferDetails().get(0).getPricingPhases().getPricingPhaseList();
    }

    /** The regular price as the store formats it; null when the store gave none. */
    public static String getPrice(String productId) {
        List<ProductDetails.PricingPhase> phases = phases(productId);
        if (phases != null && !phases.isEmpty()) {
            return phases.get(phases.size() - 1).getFormattedPrice();
        }
        ProductDetails details = BillingManager.getProductDetails(productId);
        return details != null && details.getOneTimePurchaseOfferDetails() != null
                ? details.getOneTimePurchaseOfferDetails().getFormattedPrice() : null;
    }

    /** The regular price in micro-units. */
    public static Long getPriceAmount(String productId) {
        List<ProductDetails.PricingPhase> phases = phases(productId);
        return phases != null && !phases.isEmpty() ? phases.get(phases.size() - 1).getPriceAmountMicros() : null;
    }

    /** The first phase's price in micro-units, when the subscription starts with one. */
    public static Long getIntroductoryPriceAmount(String productId) {
        List<ProductDetails.PricingPhase> phases = phases(productId);
        return phases != null && phases.size() > 1 ? phases.get(0).getPriceAmountMicros() : null;
    }

    /** How long the free first phase lasts, in words (from its ISO 8601 period, e.g. "P1W"). */
    public static String getFreeTrialPeriod(Context context, String productId) {
        List<ProductDetails.PricingPhase> phases = phases(productId);
        String period = phases != null && phases.size() > 1 ? phases.get(0).getBillingPeriod() : "";
        if (period.length() < 3) {
            return period;
        }
        int count = Integer.parseInt(period.substring(1, period.length() - 1));
        switch (period.charAt(period.length() - 1)) {
            case 'D':
                return context.getResources().getQuantityString(R.plurals.period_days, count, count);
            case 'W':
                return context.getResources().getQuantityString(R.plurals.period_weeks, count, count);
            case 'M':
                return context.getResources().getQuantityString(R.plurals.period_months, count, count);
            default:
                return context.getResources().getQuantityString(R.plurals.period_years, count, count);
        }
    }
}
