/*
 * Checks that an event's description and location are turned into "join now" choices. Each test
 * parses one text through the application's matcher and asserts which of join, dial-in and call it
 * offers.
 */
package com.ixlevan.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlevan.meetingparser.IMeetingParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The "join now" choices come from the event text through the shipped meeting config. */
@RunWith(RobolectricTestRunner.class)
public class CalendarEventMatcherTest {
    /**
     * Gets the shared matcher for the application context and parses the description first and the
     * location second.
     */
    private IMeetingParser parse(String description, String location) {
        return CalendarEventMatcher.getInstance(RuntimeEnvironment.getApplication()).parseEvent(description, location);
    }

    @Test
    public void meetingGivesJoinLinkAndDialInWithCode() {
        IMeetingParser parser = parse("Join: https://meet.example.com/j/987654321\n"
                + "Dial in: +1 650 555 0100\nAccess code: 987 654 321", "Room 5");

        assertTrue(parser.canJoin("android", "1"));
        assertEquals("https://meet.example.com/j/987654321", parser.getJoinOpenUriArray("android", "1").get(0));
        assertTrue(parser.canDialIn());
        // The dial-in number on its own does not count as a plain call when a meeting is present.
        assertFalse(parser.canMakeCall());
        assertEquals(1, parser.getCallNumbers().size());
        // The access code loses its spaces and is framed as two commas before and "#" after, so
        // "987 654 321" becomes ",,987654321#".
        assertEquals(",,987654321#", parser.getDialInPostfix());
    }

    @Test
    public void numberWithoutMeetingIsAPlainCall() {
        // A null location is accepted. With no meeting link in the text, the only choice left is
        // calling the number.
        IMeetingParser parser = parse("Call me at +1 650 555 0199", null);

        assertFalse(parser.canJoin("android", "1"));
        assertFalse(parser.canDialIn());
        assertTrue(parser.canMakeCall());
    }
}
