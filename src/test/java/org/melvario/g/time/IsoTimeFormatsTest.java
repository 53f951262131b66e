/*
 * Checks that IsoTimeFormats parses local, UTC, millisecond and epoch forms and formats by flags,
 * with the default zone fixed so local times are predictable.
 */
package org.melvario.g.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.TimeZone;

import org.junit.BeforeClass;
import org.junit.Test;

/** Times are stored as ISO strings: local forms and UTC forms are told apart by their length. */
public class IsoTimeFormatsTest {
    @BeforeClass
    public static void formats() {
        // Shanghai is UTC+8, so local 19:49:16 is the same instant as 11:49:16Z.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        IsoTimeFormats.initialize("yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd", "HH:mm:ss", "HH");
    }

    @Test
    public void parsesLocalUtcAndEpochForms() {
        long utc = IsoTimeFormats.parse("2016-05-26T11:49:16Z");
        assertEquals(1464263356000L, utc);
        assertEquals(utc, IsoTimeFormats.parse("2016-05-26T19:49:16"));
        // The ".005" fraction adds 5 ms.
        assertEquals(utc + 5, IsoTimeFormats.parse("2016-05-26T11:49:16.005Z"));
        // An all-digit string is taken as epoch milliseconds.
        assertEquals(utc, IsoTimeFormats.parse("1464263356000"));
        assertEquals(0, IsoTimeFormats.parse(""));
        assertEquals("2016-05-26T11:49:16Z", IsoTimeFormats.formatUtcByFlags(utc, true, true));
        // The date-only form is local: 19:49 in Shanghai is still 2016-05-26.
        assertEquals("2016-05-26", IsoTimeFormats.formatByFlags(utc, true, false));
    }

    @Test
    public void rejectsUnknownForms() {
        assertEquals(-1, IsoTimeFormats.parseOr("26/05/2016", -1));
        try {
            // Asking for neither date nor time is refused.
            IsoTimeFormats.formatByFlags(0, false, false);
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }
}
