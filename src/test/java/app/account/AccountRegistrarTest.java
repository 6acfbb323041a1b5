/*
 * Registers an account with a wrong password against the stub content server and checks two
 * things: a failure code comes back through the issue callback, and no catalogue issue is
 * entitled.
 */
package app.account;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.server.ServerApiTest;
import app.storage.PurchaseUtils;
import app.store.AppStore;
import issue.sync.IssueCallback;
import issue.sync.IssueEntry;
import stubserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountRegistrarTest {

    /**
     * Adapts an AtomicReference to IssueCallback: a result stores its code and an error stores the
     * code with "error " in front, so the assertion can tell the two paths apart.
     */
    private static IssueCallback into(AtomicReference<String> result) {
        return new IssueCallback() {
            @Override
            public void onResult(String code, List<IssueEntry> issues, List<IssueEntry> removed) {
                result.set(code);
            }

            @Override
            public void onError(String code) {
                result.set("error " + code);
            }
        };
    }

    @Test
    public void aDigitalIdWithAWrongPasswordIsRefusedAndEntitlesNothing() throws Exception {
        ContentServer server = ServerApiTest.startServer();
        try {
            AppStore.getInstance().loadContents("stubs/server/data/catalog.json", true);
            AtomicReference<String> wrong = new AtomicReference<>();
            AccountRegistrar.registerAccount("reader", "guess", into(wrong));
            // Only onResult stores the bare code, so the refusal must arrive there as 1002; an
            // onError call would have stored "error 1002" and failed the comparison.
            assertEquals("1002", ServerApiTest.await(wrong::get));
            // State 0 is what PurchaseUtils reports for an issue with no record, so the refused
            // login left issue003 unentitled.
            assertEquals(0, PurchaseUtils.getState("issue003"));
        } finally {
            server.stop();
        }
    }
}
