/*
 * Serves a fixed device calendar from a Robolectric content provider registered under the calendar
 * authority and checks what CalendarManager reads from it. The provider answers the calendars,
 * instances and attendees queries from static fields. Tests here and in other classes set those
 * fields before the app queries, so their values carry over between tests unless a test resets
 * them.
 */
package com.ixlevan.android.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;

/** Today's events are read from the device calendar, without the calendars hidden in the settings. */
@RunWith(RobolectricTestRunner.class)
public class CalendarManagerTest {
    /** The device calendar under Robolectric: a provider registered for its authority. */
    public static class DeviceCalendar extends ContentProvider {
        /**
         * The start time in epoch milliseconds shared by both instance rows. Each test sets it
         * before querying.
         */
        public static long start;
        /**
         * The description text for the Standup and Holiday rows, in that order.
         */
        static String[] descriptions = {"", ""};
        /**
         * The total number of attendee rows returned. The first two are fixed, and the loop adds
         * invitees minus two guests, so 12 gives 12 rows and any value of 2 or less gives just the
         * two.
         */
        static int invitees = 2;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // MatrixCursor requires each row to have as many values as the projection has columns.
            // These rows therefore assume a 5-column calendars query, an 18-column instances query
            // and a 5-column attendees query. Any other first path segment gets an empty cursor
            // with the requested columns.
            MatrixCursor c = new MatrixCursor(projection);
            if (uri.getPathSegments().get(0).equals("calendars")) {
                c.addRow(new Object[]{1L, "me@example.com", "Work", "me@example.com", 0xFF0000});
                c.addRow(new Object[]{2L, "me@example.com", "Holidays", "me@example.com", 0x00FF00});
            } else if (uri.getPathSegments().get(0).equals("instances")) {
                // Standup lasts 30 minutes (1800000 ms) and belongs to calendar 1. Its second and
                // third values, 10 and 100, are what other tests expect as its event id and
                // instance id.
                c.addRow(new Object[]{1L, 10L, 100L, "Standup", "boss@example.com", "https://meet.example.com/j/123456",
                        0, 0xFF0000, start, start + 1800000, null, 1, 0, 1, 0, 1, descriptions[0], 1});
                // Holiday lasts one hour (3600000 ms) and belongs to calendar 2, the one this test
                // hides.
                c.addRow(new Object[]{2L, 20L, 200L, "Holiday", "", "", 0, 0x00FF00, start, start + 3600000,
                        null, 0, 0, 1, 0, 0, descriptions[1], 0});
            } else if (uri.getPathSegments().get(0).equals("attendees")) {
                c.addRow(new Object[]{"Boss", "boss@example.com", 1, 1, 2});
                c.addRow(new Object[]{"Ann", "ann@example.com", 1, 1, 1});
                for (int i = 2; i < invitees; i++) {
                    c.addRow(new Object[]{"Guest " + i, "guest" + i + "@example.com", 1, 1, 1});
                }
            }
            return c;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(DeviceCalendar.class, "com.android.calendar");
        // Both events start one hour from now, so they are still upcoming today.
        DeviceCalendar.start = System.currentTimeMillis() + 3600000;
    }

    @Test
    public void hiddenCalendarIsLeftOutOfTheEvents() {
        // Putting calendar 2 on the ignore list should mark it hidden without removing it from the
        // calendar list.
        new CalendarSettings(context).saveIgnoreList(Collections.singleton(2L));

        List<CalendarInfo> calendars = CalendarManager.getCalendars(context);
        assertEquals(2, calendars.size());
        assertTrue(calendars.get(0).visible);
        assertFalse(calendars.get(1).visible);

        // Both rows start exactly at start, so the window from start - 1 to start + 1 covers both.
        // The count of one expected here can only come from the hidden calendar being left out.
        List<EventInstance> events = CalendarManager.getEventInstances(context, DeviceCalendar.start - 1, DeviceCalendar.start + 1, true, true);
        assertEquals(1, events.size());
        assertEquals("Standup", events.get(0).title);
        assertTrue(events.get(0).accepted);
        assertTrue(events.get(0).meetingParser.canJoin("android", "1"));
    }
}
