/*
 * Loads the stub server's config and catalogue into the AppStore singleton before each test and
 * checks what the store reports. The checks cover the latest issue, the default category, back
 * issues, free issues, an article index and the publisher. Further tests cover the EULA flag, the
 * supported-version comparison and the refusal of bad files.
 */
package app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import app.core.AppContextHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {
    private final AppStore store = AppStore.getInstance();

    @Before
    public void loadServerFiles() {
        AppContextHolder.getInstance().setContext(RuntimeEnvironment.getApplication());
        // Config is loaded before the catalogue; both loaders return false on failure, so a bad
        // fixture stops the test here.
        assertTrue(store.loadAuxContents("stubs/server/data/config.json"));
        assertTrue(store.loadContents("stubs/server/data/catalog.json", true));
    }

    @Test
    public void readsTheServedCatalog() {
        assertEquals("issue003", store.getLatestIssue().getIssueId());
        assertEquals("Beauty", store.getCategory(store.getDefaultCategoryId()).getName());
        assertEquals(1, store.getIssues("beauty", false).size());
        assertTrue(store.isBackIssue("issue002"));
        assertFalse(store.isBackIssue("issue003"));
        assertTrue(store.getIssue("issue001").isFree());
        // Article a2 sits at index 1 of issue003, so indexes count from 0.
        assertEquals(1, store.indexOfArticle("issue003", "a2"));
        assertEquals("Sample Publishing", store.getPublisherName().toString());
    }

    @Test
    public void eulaIsPendingUntilAccepted() {
        assertTrue(store.isContentsLoaded());
        store.markEulaAccepted();
        // isContentsLoaded reads true before markEulaAccepted and false after, so it follows the
        // pending agreement rather than whether data is loaded.
        assertFalse(store.isContentsLoaded());
    }

    @Test
    public void versionCheckComparesEachNumber() {
        assertTrue(store.isAppVersionSupported("1.0.9"));
        // Versions are compared number by number: 1.0.9 and 1.0 pass, while 0.9.12 fails on its
        // first number however large the later ones are.
        assertTrue(store.isAppVersionSupported("1.0"));
        assertFalse(store.isAppVersionSupported("0.9.12"));
    }

    @Test
    public void aMissingOrBrokenFileIsRefused() {
        assertFalse(store.loadContents("stubs/server/data/none.json", true));
        // Both a missing file and a text file that is not JSON give false.
        assertFalse(store.loadContents("stubs/server/data/eula.txt", true));
    }
}
