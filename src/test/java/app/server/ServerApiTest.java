/*
 * Tests ServerApi against the stub ContentServer and also hosts two helpers shared by the other
 * server tests. startServer starts the server and points the app's stored base URL at it; await
 * polls a supplier while running the main looper. Before each test here a fresh server starts, an
 * account is stored and the catalogue is loaded, and After stops whichever server the field then
 * holds. The tests cover purchase registration and restore, the free subscription plan, listing
 * issues for a subscription token, and resending the pending banner-tap log.
 */
package app.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import app.core.AppContextHolder;
import app.core.Preferences;
import app.purchase.PurchaseRequest;
import app.storage.PurchaseUtils;
import app.store.AppStore;

import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class ServerApiTest {
    /**
     * Replaced by the banner log test when it restarts the server, so After stops the latest one.
     */
    private ContentServer server;

    /** Starts the stub server on a free port and points the app's base URL at it. */
    public static ContentServer startServer() throws Exception {
        // Serves the files under stubs/server/data, resolved to an absolute path from the working
        // directory.
        ContentServer server = new ContentServer(Paths.get("stubs/server/data").toAbsolutePath());
        server.start();
        Context context = RuntimeEnvironment.getApplication();
        AppContextHolder.getInstance().setContext(context);
        // commit, not apply, writes the base_url preference synchronously, so the next request
        // already goes to this server.
        context.getSharedPreferences("newsstand", Context.MODE_PRIVATE).edit().putString("base_url", server.baseUrl()).commit();
        return server;
    }

    @Before
    public void startServerWithAccount() throws Exception {
        server = startServer();
        // Writes an account name into the same newsstand preferences file that holds base_url.
        RuntimeEnvironment.getApplication().getSharedPreferences("newsstand", Context.MODE_PRIVATE).edit()
                .putString("account", "reader@example.com").commit();
        AppStore.getInstance().loadContents("stubs/server/data/catalog.json", true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Returns as soon as the supplier gives non-null, or after 500 rounds of a 10 ms sleep and a
     * main-looper idle, about five seconds; it then returns whatever the supplier gives, possibly
     * null. idle runs only messages already due.
     */
    public static <T> T await(Supplier<T> value) throws InterruptedException {
        for (int i = 0; i < 500 && value.get() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return value.get();
    }

    @Test
    public void aRegisteredPurchaseComesBackOnRestore() throws Exception {
        AtomicReference<Boolean> registered = new AtomicReference<>();
        // Registers a free single-product purchase for issue002; the restore below then brings
        // issue002 back with state 16 while issue003 stays 0.
        ServerApi.registerPurchase("issue002", new PurchaseRequest("inapp", "sku.issue002", "pkg", "free", 1L, 0, "Free_SingleProduct", ""), registered::set);
        assertTrue(await(registered::get));

        AtomicReference<Boolean> restored = new AtomicReference<>();
        ServerApi.restorePurchases(restored::set);
        assertTrue(await(restored::get));
        // 16 is the state PurchaseUtils also treats as purchased; 0 means there is no record.
        assertEquals(16, PurchaseUtils.getState("issue002"));
        assertEquals(0, PurchaseUtils.getState("issue003"));
    }

    @Test
    public void theFreePlanSubscribesTheAccount() throws Exception {
        AtomicReference<Boolean> registered = new AtomicReference<>();
        // Registers id 9999 on the Free_Subscription plan; refreshing subscriptions afterwards
        // marks the account subscribed to the plan named Monthly and keeps one subscription
        // period.
        ServerApi.registerPurchase("9999", new PurchaseRequest("inapp", "sku.9999", "pkg", "free", 1L, 0, "Free_Subscription", ""), registered::set);
        assertTrue(await(registered::get));
        AtomicReference<Boolean> refreshed = new AtomicReference<>();
        ServerApi.refreshSubscriptions(refreshed::set);
        assertTrue(await(refreshed::get));
        assertTrue(Preferences.getInstance().isSubscribed());
        assertEquals("Monthly", Preferences.getInstance().getSubscriptionName());
        assertEquals("its span is kept for the shelf", 1, jp.co.dalvozo.newsstand.app.AppApplication.getSubscriptionPeriods().getPeriods().size());
    }

    @Test
    public void aDigitalIdTokenListsItsIssues() throws Exception {
        AtomicReference<String> result = new AtomicReference<>();
        issue.sync.IssueCallback callback = new issue.sync.IssueCallback() {
            public void onResult(String response, java.util.List<issue.sync.IssueEntry> issues, java.util.List<issue.sync.IssueEntry> over) {
                result.set(response);
            }

            public void onError(String response) {
                result.set("error " + response);
            }
        };
        // The first argument is the subscription type and the second its token; this known token
        // gets response 0 and issue003 recorded with state 64.
        ServerApi.fetchSubscriptionIssues("niconico", "token-reader", callback);
        assertEquals("0", await(result::get));
        assertEquals(64, PurchaseUtils.getState("issue003"));

        // Cleared so await waits for the second response instead of returning the first.
        result.set(null);
        ServerApi.fetchSubscriptionIssues("niconico", "token-stranger", callback);
        // An unknown token gets 2002 through onResult, and afterwards no credential is kept for
        // the type.
        assertEquals("2002", await(result::get));
        assertEquals(null, PurchaseUtils.getSubscription("niconico"));
    }

    @Test
    public void theBannerTapLogIsSentAndKeptUntilTheServerTakesIt() throws Exception {
        // The pending log is a file in app storage; while it exists, the tap has not yet been
        // accepted.
        java.io.File log = new java.io.File(app.storage.AppStorage.getFilePath("banner_tap.json"));
        app.recommend.BannerTapLog.recordTap(1);
        // The server is stopped first, so the send fails and the file must survive that failure.
        server.stop();
        ServerApi.sendPendingLogs();
        // A failure leaves no value to await, so a fixed sleep and an idle give the failing send
        // time to finish.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("kept while the server is away", log.exists());

        // Reassigned so After stops the new server; startServer also rewrites base_url, since the
        // new server may get another port.
        server = startServer();
        ServerApi.sendPendingLogs();
        // The supplier gives true once the file is gone and null while it still exists.
        assertTrue(await(() -> log.exists() ? null : true));
        // The server records each request; the first is the banner-tap post, and its recorded text
        // carries banner_id 1 from recordTap(1).
        assertTrue(server.received().get(0).startsWith("PostBannerTap.php"));
        assertTrue(server.received().get(0).contains("\"banner_id\":1"));
    }
}
