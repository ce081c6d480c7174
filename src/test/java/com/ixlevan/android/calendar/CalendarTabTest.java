/*
 * Signs in against a local REST server, with the calendar provider from CalendarManagerTest in
 * place, then switches the main screen to the Calendar tab and drives its rows, dialogs and detail
 * views as a user would. openCalendarTabAsked() sets the server, permissions, provider and event
 * texts before signing in, and it must run in every test because tearDown stops that server.
 * tearDown also restores the provider's static descriptions and invitee count, which each test may
 * change.
 */
package com.ixlevan.android.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.LoginScreenTest;
import com.ixlevan.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import localserver.LocalAccount;
import localserver.LocalRestServer;

/** The Calendar tab from the main screen: today's events, their Join, Dial-in and Call buttons, and an event's detail. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTabTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created in openCalendarTabAsked and stopped in tearDown.
     */
    private LocalRestServer server;

    @After
    public void tearDown() {
        // DeviceCalendar's fields are static, so they are put back to the defaults that
        // CalendarManagerTest relies on.
        CalendarManagerTest.DeviceCalendar.descriptions = new String[]{"", ""};
        CalendarManagerTest.DeviceCalendar.invitees = 2;
        server.stop();
    }

    private IxleVanMain openCalendarTab() throws Exception {
        // Calendar access is granted before sign-in, so the tab lists events at once instead of
        // showing its permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        return openCalendarTabAsked();
    }

    /** The Calendar tab, with calendar access not yet given. */
    private IxleVanMain openCalendarTabAsked() throws Exception {
        server = LocalRestServer.start(0);
        LocalAccount account = server.addAccount(new LocalAccount("+16505550100", "101", "secret"));
        // CALL_PHONE is granted in every setup, but READ_CALENDAR is not, which leaves the tab in
        // its asking state.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        Robolectric.setupContentProvider(CalendarManagerTest.DeviceCalendar.class, "com.android.calendar");
        // The provider and its data are in place before sign-in. The events start one hour ahead
        // so they count as upcoming today.
        CalendarManagerTest.DeviceCalendar.start = System.currentTimeMillis() + 3600000;
        // Standup's note holds a dial-in number with an access code over four lines. Holiday's
        // note holds only a number to call.
        CalendarManagerTest.DeviceCalendar.descriptions = new String[]{
                "Dial in: +1 (650) 555-0123, access code 123456\nAgenda: the release\nBring the figures\nMinutes go to Ann",
                "Call +1 (650) 555-0155"};
        IxleVanMain main = LoginScreenTest.signedIn(server, account);
        main.onTabClick(IxleVanMain.MenuTab.Calendar.ordinal());
        // The idle gives the tab time to load and lay out its rows before a test inspects them.
        LoginScreenTest.idle(2000);
        return main;
    }

    /** The row of the event with this title, as the list shows it. */
    private static View row(CalendarListAbstractFragment tab, String title) {
        // Only the rows the ListView currently has laid out are its children. A row scrolled off
        // screen is not found, which is why a test scrolls before looking for Holiday.
        ListView list = tab.getListView();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row == null ? null : (TextView) row.findViewById(R.id.eventTitle);
            // The title is matched as a substring. The row's time, title and location must all be
            // on screen, or the shown check fails the test.
            if (name != null && name.getText().toString().contains(title)) {
                for (int text : new int[]{R.id.start_time, R.id.eventTitle, R.id.location}) {
                    LoginScreenTest.shown(row.findViewById(text));
                }
                return LoginScreenTest.shown(row);
            }
        }
        // Reached when no laid-out row's title contains the text.
        throw new AssertionError("no row " + title);
    }

    private static int top(View view) {
        int[] at = new int[2];
        // Index 1 of the array is the view's y position in window coordinates.
        view.getLocationInWindow(at);
        return at[1];
    }

    /** Scrolls the view into its screen as a finger does, then touches it. */
    private static void scrollAndTap(View view) throws Exception {
        // With immediate set to true, every scrolling parent is asked to bring the whole view into
        // sight at once. The short idle lets that scroll settle before the tap.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        LoginScreenTest.idle(100);
        LoginScreenTest.tap(view);
    }

    private Intent redirect(Activity main) {
        // getNextStartedActivity removes the intent from Robolectric's queue, so each call sees
        // the next start. A missing start fails with a NullPointerException.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(CalendarRedirectActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    @Test
    public void todaysEventsJoinDialInAndCall() throws Exception {
        IxleVanMain main = openCalendarTab();
        CalendarPhoneFragment tab = (CalendarPhoneFragment) main.getSupportFragmentManager()
                .findFragmentByTag(IxleVanMain.MenuTab.Calendar.toString());

        // The first row, its free time first, starts at the top of the list's pane; the end time shows too
        assertEquals(top(tab.pullToRefresh), top(tab.getListView().getChildAt(0)));
        LoginScreenTest.shown(row(tab, "Standup").findViewById(R.id.free_time_text_view));
        LoginScreenTest.shown(row(tab, "Standup").findViewById(R.id.end_time));

        // Join opens the meeting link
        LoginScreenTest.tap(row(tab, "Standup").findViewById(R.id.join));
        // The redirect intent captured above starts its own activity, and the view intent that
        // activity starts carries the meeting link.
        Activity join = Robolectric.buildActivity(CalendarRedirectActivity.class, redirect(main)).setup().get();
        assertEquals("https://meet.example.com/j/123456", shadowOf(join).getNextStartedActivity().getDataString());

        // Dial-in, which reads so, rings out to the meeting's number with its access code
        assertEquals("Dial in", ((TextView) LoginScreenTest.shown(row(tab, "Standup").findViewById(R.id.dial_in).findViewById(R.id.text))).getText().toString());
        LoginScreenTest.tap(row(tab, "Standup").findViewById(R.id.dial_in));
        Activity dialIn = Robolectric.buildActivity(CalendarRedirectActivity.class, redirect(main)).setup().get();
        Intent dialed = shadowOf(dialIn).getNextStartedActivity();
        // The number's spaces, parentheses and dash are dropped while the leading "+" stays.
        assertEquals("+16505550123", dialed.getStringExtra("com.ixlevan.android.intent.extra.CALL_TO_NUMBER"));
        // The access code from the note comes back as two commas, the digits and "#".
        assertEquals(",,123456#", dialed.getStringExtra("com.ixlevan.android.intent.extra.dialin_suffix"));

        // Call dials the number found in the event, once the list is scrolled to it
        tab.getListView().setSelection(1);
        // The idle lets the list lay out the row it has just scrolled to, so row() can find
        // Holiday.
        LoginScreenTest.idle(100);
        // Holiday has no meeting, so the same dial_in button serves as its Call button.
        LoginScreenTest.tap(row(tab, "Holiday").findViewById(R.id.dial_in));
        Activity call = Robolectric.buildActivity(CalendarRedirectActivity.class, redirect(main)).setup().get();
        Intent calling = shadowOf(call).getNextStartedActivity();
        assertEquals("+16505550155", calling.getStringExtra("com.ixlevan.android.intent.extra.CALL_TO_NUMBER"));
    }

    /** An event with a dozen invitees and a four-line note: its detail scrolls to View in Calendar; Back closes it. */
    @Test
    public void anEventsDetailShowsItAndOpensTheDeviceCalendar() throws Exception {
        // Set before opening the tab so the attendees query returns 12 rows, which the detail
        // shows one per line.
        CalendarManagerTest.DeviceCalendar.invitees = 12;
        IxleVanMain main = openCalendarTab();
        CalendarPhoneFragment tab = (CalendarPhoneFragment) main.getSupportFragmentManager()
                .findFragmentByTag(IxleVanMain.MenuTab.Calendar.toString());

        // This uses performClick rather than a tap. The background click starts a separate detail
        // activity, whose intent is taken from the main screen next.
        row(tab, "Standup").findViewById(R.id.event_background).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        CalendarDetailActivity detail = Robolectric.buildActivity(CalendarDetailActivity.class, next).setup().get();
        LoginScreenTest.idle(1500);
        // The detail must still be open after loading, which shows it found the event it was
        // given.
        assertFalse(detail.isFinishing());
        assertEquals("Standup", ((TextView) detail.findViewById(R.id.title_location_layout).findViewById(R.id.eventTitle)).getText().toString());
        // The detail's note carries the access code from the description.
        assertTrue(((TextView) detail.findViewById(R.id.note_layout).findViewById(R.id.location)).getText().toString().contains("123456"));
        assertEquals(12, ((TextView) detail.findViewById(R.id.invitee_layout).findViewById(R.id.location)).getLineCount());

        scrollAndTap(detail.findViewById(R.id.btn_view_calendar));
        // 10 is Standup's event id from the provider's instance row, so the device calendar opens
        // that event.
        assertEquals("content://com.android.calendar/events/10", shadowOf(detail).getNextStartedActivity().getDataString());
        LoginScreenTest.tap(detail.findViewById(R.id.btnTopLeftImage));
        assertTrue(detail.isFinishing());
        // Leaving with Back reports no change to the list.
        assertEquals(CalendarDetailActivity.unchangedResultCode, shadowOf(detail).getResultCode());
    }

    /** On a tablet the tab lists the events beside a detail pane; choosing an event shows it there, scrolled to View in Calendar for a long one. */
    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h720dp-land")
    public void onATabletTheChosenEventShowsBesideTheList() throws Exception {
        CalendarManagerTest.DeviceCalendar.invitees = 12;
        IxleVanMain main = openCalendarTab();
        CalendarTabletFragment tab = (CalendarTabletFragment) main.getSupportFragmentManager()
                .findFragmentByTag(IxleVanMain.MenuTab.Calendar.toString());
        // The list lives in the tablet fragment's own child fragment manager, not the activity's.
        CalendarListForTabletFragment list = (CalendarListForTabletFragment) tab.getChildFragmentManager().findFragmentById(R.id.list_fragment);
        View detail = tab.getView().findViewById(R.id.detail_fragment);
        // Holiday is picked first. It is short, so its title should be visible in the pane without
        // any scrolling.
        row(list, "Holiday").findViewById(R.id.event_background).performClick();
        LoginScreenTest.idle(500);
        TextView title = (TextView) detail.findViewById(R.id.title_location_layout).findViewById(R.id.eventTitle);
        assertEquals("Holiday", title.getText().toString());
        LoginScreenTest.shown(title);
        // The list's right edge lies left of the pane's left edge, so the two sit side by side.
        assertTrue(tab.getView().findViewById(R.id.list_fragment).getRight() < detail.getLeft());

        // Standup has 12 invitees and a four-line note, so View in Calendar lies below the fold
        // and scrollAndTap has to bring it into view.
        row(list, "Standup").findViewById(R.id.event_background).performClick();
        LoginScreenTest.idle(1500);
        scrollAndTap(detail.findViewById(R.id.btn_view_calendar));
        // The detail here is a pane inside the main screen, so the calendar intent is started from
        // main.
        assertEquals("content://com.android.calendar/events/10", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** Without calendar access the tab asks for it; its button requests it, and once given the day's events show. */
    @Test
    public void withoutAccessTheTabAsksAndItsButtonGrantsIt() throws Exception {
        // READ_CALENDAR is not granted here, so the tab shows its prompt instead of the list.
        IxleVanMain main = openCalendarTabAsked();
        CalendarPhoneFragment tab = (CalendarPhoneFragment) main.getSupportFragmentManager()
                .findFragmentByTag(IxleVanMain.MenuTab.Calendar.toString());
        TextView prompt = (TextView) LoginScreenTest.shown(tab.getView().findViewById(R.id.calendar_prompt));
        assertEquals(app.getString(R.string.calendar_permission_prompt), prompt.getText().toString());
        Button start = (Button) LoginScreenTest.shown(tab.getView().findViewById(R.id.btn_start));
        assertEquals(app.getString(R.string.calendar_setting_allow_access), start.getText().toString());
        start.performClick();
        // The button's request is recorded by the shadow rather than shown as a system dialog.
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_CALENDAR}, asked.requestedPermissions);
        // The grant is made in the shadow before the result is delivered by hand, so both together
        // take the place of the user accepting the system dialog.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        LoginScreenTest.idle(2000);
        // After the grant the prompt hides, and row() then fails unless Standup is listed.
        assertFalse(prompt.isShown());
        row(tab, "Standup");
    }

    /** A row's running-late button offers the choices; 10 minutes opens a mail to the attendees. */
    @Test
    public void runningLateMailsTheAttendees() throws Exception {
        IxleVanMain main = openCalendarTab();
        CalendarPhoneFragment tab = (CalendarPhoneFragment) main.getSupportFragmentManager()
                .findFragmentByTag(IxleVanMain.MenuTab.Calendar.toString());
        // The reply button on a row opens the running-late dialog. The idle lets the dialog show.
        LoginScreenTest.tap(row(tab, "Standup").findViewById(R.id.reply));
        LoginScreenTest.idle(300);
        Dialog late = ShadowDialog.getLatestDialog();
        assertTrue(late instanceof RunningLateDialog && late.isShowing());
        // The remaining choices and the close button must be visible before 10 minutes is chosen.
        for (int choice : new int[]{R.id.iv_min_5, R.id.iv_min_15, R.id.iv_min_custom, R.id.close}) {
            LoginScreenTest.shown(late.findViewById(choice));
        }
        LoginScreenTest.tap(late.findViewById(R.id.iv_min_10));
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // With the default two invitees, the mail goes to the attendees in the order the provider
        // returns them.
        assertArrayEquals(new String[]{"boss@example.com", "ann@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.calendar_reply_email_title_text, "Standup"), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The title fills the subject's format string and the chosen minutes fill the body's.
        assertEquals(app.getString(R.string.calendar_reply_email_content_text, "10"), mail.getStringExtra(Intent.EXTRA_TEXT));
    }
}
