/*
 * Unit tests of Flags, which holds an item's type and its link types: addLinkType receives the
 * values Flags.parse returns for MIME strings, and isLinkComplete, isUrlLink, isMediaLink and
 * isUnavailable are checked after each addition.
 */
package jp.co.dalvozo.viewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FlagsTest {

    @Test
    public void aLinkOpensByTheFirstOfItsTypesTheViewerKnows() {
        Flags link = new Flags();
        // Type 1 is the item type this test treats as a link.
        link.setType(1);
        link.addLinkType(Flags.parse("application/x-unknown"));
        assertTrue("no known type yet: keep looking", link.isLinkComplete());
        link.addLinkType(Flags.parse("text/html"));
        assertFalse(link.isLinkComplete());
        assertTrue(link.isUrlLink());
        // A known type added later does not change the result the first known type set.
        link.addLinkType(Flags.parse("video/mp4"));
        assertTrue("the first known type decides", link.isUrlLink());
        // A string of digits parses to its number, 770 here.
        assertEquals(770, Flags.parse("770"));
    }

    @Test
    public void eachItemTypeOpensOnlyItsOwnKindsOfLink() {
        Flags object = new Flags();
        object.setType(2);
        object.addLinkType(Flags.parse("application/x-vnd.dalvozo.mecl"));
        assertTrue("an object can't open a text article", object.isUnavailable());

        Flags link = new Flags();
        link.setType(1);
        link.addLinkType(Flags.parse("text/plain"));
        assertTrue("a link can't fetch text", link.isUnavailable());

        Flags media = new Flags();
        media.setType(2);
        media.addLinkType(Flags.parse("audio/mpeg"));
        assertFalse(media.isUnavailable());
        assertTrue(media.isMediaLink());
        // hasSurface is false for the audio link type that getLinkType returns.
        assertFalse(Flags.hasSurface(media.getLinkType()));
    }
}
