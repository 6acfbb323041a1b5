/*
 * Robolectric tests for the buy buttons on the back-issue details screen: a free issue taken with
 * Get, and the purchase dialog for a paid issue and for a back issue sold alone, on a device with
 * no store. Each test loads the catalog into AppStore, opens the screen through
 * ShelfScreensTest.open with a bundle built by issue(), and idles after each click so the click's
 * work has run before anything is asserted.
 */
package jp.co.dalvozo.newsstand.main.issue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import app.core.DetailUpdateType;
import app.server.ServerApiTest;
import app.storage.PurchaseUtils;
import app.store.AppStore;
import jp.co.dalvozo.newsstand.main.ShelfScreensTest;
import jp.ractive.lesnouvellesesthetiques.R;
import stubserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PurchaseScreensTest {

    /**
     * Puts the same string under both parentName and categoryId.
     */
    private static Bundle issue(String category, String issueId) {
        Bundle args = new Bundle();
        args.putString("parentName", category);
        args.putString("categoryId", category);
        args.putString("issueId", issueId);
        return args;
    }

    @Test
    public void getOnAFreeIssueOwnsItAndTellsTheShelf() throws Exception {
        assertTrue(AppStore.getInstance().loadContents("stubs/server/data/catalog.json", true));
        BackIssueDetailsActivity details = ShelfScreensTest.open(BackIssueDetailsActivity.class, issue("salon", "issue001"));
        TextView get = details.findViewById(R.id.button_action_main);
        assertEquals(details.getString(R.string.action_get), get.getText());
        // Get runs without any server; the screen then finishes with RESULT_OK and a purchase
        // update type in its result, which the shelf that started it can act on.
        get.performClick();
        ShelfScreensTest.idle();
        assertTrue(PurchaseUtils.isPurchased("issue001"));
        assertTrue(details.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
        assertEquals(DetailUpdateType.purchase, shadowOf(details).getResultIntent().getSerializableExtra("detail_after_type"));
    }

    @Test
    public void thePurchaseDialogOffersThePlansAndTheSinglePurchaseAndWithNoStoreRefusesThem() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            assertTrue(AppStore.getInstance().loadContents("stubs/server/data/catalog.json", true));
            assertTrue(AppStore.getInstance().loadAuxContents("stubs/server/data/config.json"));
            BackIssueDetailsActivity details = ShelfScreensTest.open(BackIssueDetailsActivity.class, issue("beauty", "issue003"));
            details.findViewById(R.id.button_action_main).performClick();
            ShelfScreensTest.idle();
            DialogFragment dialog = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("DialogPurchaseAction");
            ViewGroup plans = dialog.getDialog().findViewById(R.id.layout_subscription_price);
            // issue003's subscription price layout holds one child per plan.
            assertEquals("the free plan and the monthly plan", 2, plans.getChildCount());
            // This device has no store: the billing service never connects, so even the free plan
            // is refused with the store message and nothing is held.
            plans.getChildAt(0).performClick();
            ShelfScreensTest.idle();
            assertEquals(details.getString(R.string.message_error_get_inventory_data), ShadowToast.getTextOfLatestToast());
            // A state of 0 for the plan's id 9999, and below for issue002, shows that no purchase
            // was recorded.
            assertEquals(0, PurchaseUtils.getState("9999"));

            // The back issue, on sale alone.
            details = ShelfScreensTest.open(BackIssueDetailsActivity.class, issue("beauty", "issue002"));
            details.findViewById(R.id.button_action_main).performClick();
            ShelfScreensTest.idle();
            dialog = (DialogFragment) details.getSupportFragmentManager().findFragmentByTag("DialogPurchaseAction");
            TextView single = dialog.getDialog().findViewById(R.id.text_price);
            assertEquals("600 JPY", single.getText().toString());
            // Clears the recorded toasts, so the check below cannot pass on the toast that the
            // plan click left.
            ShadowToast.reset();
            single.performClick();
            ShelfScreensTest.idle();
            assertEquals(details.getString(R.string.message_error_get_inventory_data), ShadowToast.getTextOfLatestToast());
            assertEquals(0, PurchaseUtils.getState("issue002"));
        } finally {
            server.stop();
        }
    }
}
