/*
 * Checks how IssueSync turns a server reply into stored entitlements and a saved token. syncIssues
 * parses the JSON body and reports through the callback. applyResponse is called with a credential
 * type and id given directly. Every test runs after setUp has loaded the catalog, so the issue ids
 * in the replies can be found.
 */
package issue.sync;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import app.core.AppContextHolder;
import app.storage.PurchaseUtils;
import app.store.AppStore;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IssueSyncTest {
    /**
     * A single slot the callback overwrites, so each assertion reads the outcome of the call just
     * made; errors get the "error " prefix to tell them apart from plain result codes.
     */
    private final String[] outcome = new String[1];
    private final IssueCallback callback = new IssueCallback() {
        public void onResult(String response, List<IssueEntry> issues, List<IssueEntry> over) {
            outcome[0] = response;
        }

        public void onError(String response) {
            outcome[0] = "error " + response;
        }
    };

    @Before
    public void setUp() {
        // Runs before every test, so each test starts from the same catalog.
        AppContextHolder.getInstance().setContext(RuntimeEnvironment.getApplication());
        AppStore.getInstance().loadContents("stubs/server/data/catalog.json", true);
    }

    @Test
    public void entitlesListedIssuesAndDropsRemovedOnes() {
        IssueSync.syncIssues("{\"result\":\"0\",\"refresh_token_id\":\"t1\",\"issues\":[{\"issue_id\":\"issue002\"},{\"issue_id\":\"issue003\"}]}", callback);
        assertEquals("0", outcome[0]);
        // After the first reply, issue002 is in state 64 and refresh_token_id t1 is kept as the
        // token of the subscription named here.
        assertEquals(64, PurchaseUtils.getState("issue002"));
        assertEquals("t1", PurchaseUtils.getSubscription("niconico").getToken());

        // This reply marks issue002 as removed, which puts its state back to 0, while issue003,
        // absent from this reply, keeps its state of 64.
        IssueSync.syncIssues("{\"result\":\"0\",\"refresh_token_id\":\"t1\",\"issues\":[{\"issue_id\":\"issue002\",\"removed\":true}]}", callback);
        assertEquals(0, PurchaseUtils.getState("issue002"));
        assertEquals(64, PurchaseUtils.getState("issue003"));
    }

    @Test
    public void aLostTokenMeansTheIdExpired() {
        PurchaseUtils.saveCredential("niconico", "t1");
        // A credential is already saved, and this reply has no refresh_token_id, so the outcome is
        // error code 2; an empty body gives -1.
        IssueSync.syncIssues("{\"result\":\"0\",\"issues\":[]}", callback);
        assertEquals("error 2", outcome[0]);
        IssueSync.syncIssues("", callback);
        assertEquals("error -1", outcome[0]);
    }

    @Test
    public void basicAuthResultCodesKeepOrDropTheCredential() {
        // Result 3002 still entitles the listed issue and keeps "id-1" as the basic credential,
        // while 2002 drops the credential and reaches onResult unchanged.
        IssueSync.applyResponse("{\"result\":\"3002\",\"issues\":[{\"issue_id\":\"issue001\"}]}", "basic", "id-1", callback);
        assertEquals(64, PurchaseUtils.getState("issue001"));
        assertEquals("id-1", PurchaseUtils.getSubscription("basic").getToken());
        IssueSync.applyResponse("{\"result\":\"2002\"}", "basic", "id-1", callback);
        assertEquals(null, PurchaseUtils.getSubscription("basic"));
        assertEquals("2002", outcome[0]);
    }
}
