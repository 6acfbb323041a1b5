/*
 * Runs BillingManager's setup on a Robolectric activity where no billing service is present. It
 * checks that setup finishes with a non-OK response and that the manager then reports itself
 * unavailable. A purchase attempt is then answered through the purchase listener instead of
 * starting a flow.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;

import app.server.ServerApiTest;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    @Test
    public void withNoStoreOnTheDeviceBillingIsUnavailable() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AtomicReference<BillingResult> purchase = new AtomicReference<>();
        // initBilling is called first and registers the purchase listener that later receives
        // launchPurchase's result.
        BillingManager.initBilling(activity, (result, purchases) -> purchase.set(result));
        AtomicReference<BillingResult> setup = new AtomicReference<>();
        BillingManager.connectBilling(new BillingClientStateListener() {
            public void onBillingSetupFinished(BillingResult result) {
                setup.set(result);
            }

            public void onBillingServiceDisconnected() {
            }
        });
        // ServerApiTest.await polls up to 500 times, 10 ms apart, while idling the main looper; a
        // setup result that never arrives comes back null and fails here.
        assertNotNull(ServerApiTest.await(setup::get));
        assertNotEquals(BillingClient.BillingResponseCode.OK, setup.get().getResponseCode());
        assertFalse(BillingManager.isAvailable());

        // With billing unavailable, the purchase is answered with ITEM_UNAVAILABLE; no await
        // precedes the check, so that answer reaches the listener before launchPurchase returns.
        BillingManager.launchPurchase(activity, "jp.ractive.lesnouvellesesthetiques.issue002");
        assertEquals(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE, purchase.get().getResponseCode());
    }
}
