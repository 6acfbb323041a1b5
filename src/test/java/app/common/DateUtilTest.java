/*
 * Pins DateUtil's ISO-8601 parsing, with both numeric offsets and Z, and its past and future
 * checks on sale timestamps.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DateUtilTest {

    @Test
    public void readsIsoOffsetsWithColonAndZulu() {
        // 09:00 at +09:00 is 00:00 UTC, the epoch, so 0; 01:00Z is one hour later, 3,600,000 ms.
        assertEquals(0L, DateUtil.parseToMillis("1970-01-01T09:00:00+09:00"));
        assertEquals(3_600_000L, DateUtil.parseToMillis("1970-01-01T01:00:00Z"));
        // Unparseable text also gives 0, so 0 alone cannot tell the epoch from a failure; the
        // window checks below return false on such input.
        assertEquals(0L, DateUtil.parseToMillis("not a date"));
    }

    @Test
    public void saleWindowChecksTreatBadInputAsClosed() {
        assertTrue(DateUtil.isPastTimestamp("2000-01-01T00:00:00+09:00"));
        assertTrue(DateUtil.isFutureTimestamp("2999-01-01T00:00:00Z"));
        assertFalse(DateUtil.isPastTimestamp("garbage"));
        assertFalse(DateUtil.isFutureTimestamp(""));
    }
}
