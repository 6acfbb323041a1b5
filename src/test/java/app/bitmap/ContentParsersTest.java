/*
 * Runs the issue descriptor, metadata and strings parsers over the sample issue files and checks
 * the navigation, table of contents, metadata and string entries they build. Each file is opened
 * in try-with-resources, so the stream closes even when an assertion fails. The last test checks
 * that BitmapLoader2.openStream opens a plain file with 0 as its second argument and not with 1.
 */
package app.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.book.BookMetadata;
import app.book.ComicMetadata;
import app.book.SearchResults;

import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The parsers read the sample issue the stub server serves. */
@RunWith(RobolectricTestRunner.class)
public class ContentParsersTest {
    /**
     * The path is relative to the test working directory; the trailing slash lets file names be
     * appended directly.
     */
    private static final String ISSUE = "stubs/server/data/issues/issue001/";

    @Test
    public void descriptorGivesSheetsPagesAndContents() throws Exception {
        try (InputStream in = new FileInputStream(ISSUE + "issue.xml")) {
            BookMetadata book = new MorissueXmlParser().parse("ja", in);
            assertEquals(3, book.getNavigation().getImageCount());
            // The image count is 3 and the page count is 2, so images and pages are counted
            // separately.
            assertEquals(2, book.getNavigation().getPageCount());
            assertEquals("pages/p3.png", book.getNavigation().getImage("p3").getSrc());
            assertEquals(1, book.getNavigation().getImage("p3").getSheetNumber());
            assertEquals(2, book.getToc().getItems().size());
            // The TOC items map is keyed by item id and returns the child h1-1 directly, with its
            // parent given as the id h1.
            assertEquals("h1", book.getToc().getItems().get("h1-1").getParentId());
        }
    }

    @Test
    public void metadataGivesTitleAndDescription() throws Exception {
        try (InputStream in = new FileInputStream(ISSUE + "metadata.xml")) {
            ComicMetadata metadata = new MetadataParser().parse(in);
            assertEquals("Salon Special", metadata.getTitle().getName());
            assertEquals("A free sampler.", metadata.getDescription().getNotice());
            assertEquals("p1", metadata.getTrialPageId());
            assertEquals("Editorial Team", metadata.getAuthor().getName());
        }
    }

    @Test
    public void stringsAreKeyedByPageAndRegion() throws Exception {
        try (InputStream in = new FileInputStream(ISSUE + "strings.xml")) {
            SearchResults strings = new StringsParser().parse(in);
            assertEquals(3, strings.getEntryCount());
            // Entry keys join a page id and a region id with an underscore, as in p2_r2.
            assertTrue(strings.getEntries().containsKey("p2_r2"));
            assertEquals("Colour and care", strings.getEntries().get("p2_r2").getText());
        }
    }

    @Test
    public void aKeyedIssueFileStaysClosedWhileAPlainOneOpens() throws Exception {
        try (InputStream plain = BitmapLoader2.openStream(ISSUE + "strings.xml", 0)) {
            assertTrue(plain != null);
        }
        // The same plain file that opened with 0 gives null rather than a stream when the second
        // argument is 1.
        assertNull(BitmapLoader2.openStream(ISSUE + "strings.xml", 1));
    }
}
