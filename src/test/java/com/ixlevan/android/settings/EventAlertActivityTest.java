/*
 * Checks that tapping rows of the event alert list stores the alert minutes in CalendarSettings,
 * read back each time through a new CalendarSettings: 30 before any tap, 5 after row 2 with no
 * dialog, and -1 after row 0, which also shows an alert dialog.
 */
package com.ixlevan.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.ListView;

import com.ixlevan.android.R;
import com.ixlevan.android.calendar.CalendarSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The "join now" alert time chosen in the calendar settings is kept for the sync. */
@RunWith(RobolectricTestRunner.class)
public class EventAlertActivityTest {
    @Test
    public void chosenAlertTimeIsSavedAndNoneAsksOnce() {
        EventAlertActivity activity = Robolectric.buildActivity(EventAlertActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.event_alert_listview);
        assertEquals(30, new CalendarSettings(activity).getAlertMinutes());

        // Both the position and the id are 2; the clicked view is null.
        list.performItemClick(null, 2, 2);
        assertEquals(5, new CalendarSettings(activity).getAlertMinutes());
        // No alert dialog has been shown yet, so choosing a time other than None asks nothing.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // "None" turns the alerts off and shows its notice
        list.performItemClick(null, 0, 0);
        // -1 is what the "None" row stores.
        assertEquals(-1, new CalendarSettings(activity).getAlertMinutes());
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
