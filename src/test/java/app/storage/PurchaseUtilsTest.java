/*
 * Exercises four parts of storage on a Robolectric application: PurchaseUtils' per-issue purchase
 * records, its read flags, its per-type credentials and the account DAO. The catalogue is loaded
 * before each test so that issue002 can be fetched as an Issue and passed to the state setters.
 */
package app.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import app.core.AppContextHolder;
import app.model.Issue;
import app.store.AppStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseUtilsTest {
    private Issue issue;

    @Before
    public void setUp() {
        AppContextHolder.getInstance().setContext(RuntimeEnvironment.getApplication());
        AppStore.getInstance().loadContents("stubs/server/data/catalog.json", true);
        issue = AppStore.getInstance().getIssue("issue002");
    }

    @Test
    public void statesDecideWhatIsEntitled() {
        assertFalse(PurchaseUtils.isStored("issue002"));
        // State 2 makes a record stored but not purchased; updateState with state 16, purchase
        // data and a signature makes it purchased.
        PurchaseUtils.setState(issue, 2);
        assertTrue(PurchaseUtils.isStored("issue002"));
        assertFalse(PurchaseUtils.isPurchased("issue002"));
        PurchaseUtils.updateState(issue, "{\"orderId\":\"1\"}", "sig", 16);
        assertTrue(PurchaseUtils.isPurchased("issue002"));
        assertEquals("sig", PurchaseUtils.getSignature("issue002"));
        // Only issue002 has a record, so there is one owned issue.
        assertEquals(1, PurchaseUtils.getOwnedIssues().size());
        // After delete the state reads 0 and the purchase data reads as an empty string, not null.
        PurchaseUtils.delete("issue002");
        assertEquals(0, PurchaseUtils.getState("issue002"));
        assertEquals("", PurchaseUtils.getPurchaseData("issue002"));
    }

    @Test
    public void anIssueIsNewUntilRead() {
        // An empty flag marks an issue not yet read; updateReadTime stores the given millisecond
        // string as the flag and leaves state 16 unchanged.
        PurchaseUtils.setState(issue, 16);
        assertEquals("", PurchaseUtils.getIssueFlag("issue002"));
        PurchaseUtils.updateReadTime(issue, "1700000000000");
        assertEquals("1700000000000", PurchaseUtils.getIssueFlag("issue002"));
        assertEquals(16, PurchaseUtils.getState("issue002"));
    }

    @Test
    public void credentialsAreKeptPerType() {
        // Two saves for one type leave a single entry holding the latest token.
        PurchaseUtils.saveCredential("niconico", "token-1");
        PurchaseUtils.saveCredential("niconico", "token-2");
        assertEquals("token-2", PurchaseUtils.getSubscription("niconico").getToken());
        assertEquals(1, PurchaseUtils.getSubscriptions().size());
        PurchaseUtils.deleteSubscription("niconico");
        assertNull(PurchaseUtils.getSubscription("niconico"));
    }

    @Test
    public void accountsAreFoundByTheirEncryptedName() {
        Account2 account = new Account2();
        account.setAccount("reader@example.com");
        account.setPassword("secret");
        AccountDaoImpl dao = new AccountDaoImpl(RuntimeEnvironment.getApplication()
                .openOrCreateDatabase("purchase.db", 0, null));
        // Called before the DAO writes; its result is ignored.
        PurchaseUtils.isStored("x");
        dao.saveAccount(account);
        assertEquals("reader@example.com", PurchaseUtils.getDigitalIdAccounts().get(0).getAccountName());
        // queryAccount matches on the account name: one row for the saved name and none for
        // another.
        assertEquals(1, dao.queryAccount("reader@example.com").getCount());
        assertEquals(0, dao.queryAccount("someone@example.com").getCount());

        account.setPassword("changed");
        // Saving an account whose name is already stored updates its row, as the check below reads
        // back the new password.
        dao.saveAccount(account);
        try (android.database.Cursor cursor = dao.queryAccount("reader@example.com")) {
            assertTrue(cursor.moveToFirst());
            Account2 stored = new Account2();
            // The password column holds bytes; setEncryptedPassword followed by getPassword turns
            // them back into the text, here "changed".
            stored.setEncryptedPassword(cursor.getBlob(cursor.getColumnIndexOrThrow("_password")));
            assertEquals("saving a known account again keeps its new password", "changed", stored.getPassword());
        }
    }
}
