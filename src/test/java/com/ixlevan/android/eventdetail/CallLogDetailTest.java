/*
 * UI tests of the call detail screen against a local REST server. openCallDetail adds a missed
 * inbound call to the account, signs in and opens the call-log tab. It then taps the first row's
 * detail icon and builds CommonEventDetailActivity from the intent that tap started. One test
 * checks that the call, message, fax and create-contact actions each pass the caller's number on,
 * and that blocking and unblocking reach the server's list. The other checks the e-mail row and
 * the favourite star for a caller who is a company account. tearDown stops the server the test
 * started.
 */
package com.ixlevan.android.eventdetail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.LoginScreenTest;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.PersonalFavorites;
import com.ixlevan.android.contacts.device.Contact;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import localserver.LocalAccount;
import localserver.LocalRestServer;

/** The detail of a call, opened from its call-log row, and its actions: an unknown caller, a company caller. */
@RunWith(RobolectricTestRunner.class)
public class CallLogDetailTest {
    /**
     * A number with no account on the server. The test expects the detail to show it formatted as
     * "(650) 555-0177".
     */
    private static final String STRANGER = "+16505550177";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set at the start of each test; tearDown calls stop on it.
     */
    private LocalRestServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls for at most 150 rounds of LoginScreenTest.idle(100), then fails with "timed out" if
     * the condition is still false.
     */
    private static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 150 && !done.call(); i++) {
            LoginScreenTest.idle(100);
        }
        assertTrue("timed out", done.call());
    }

    /** Scrolls the view into the details as a finger does, then touches it. */
    public static void touch(View view) {
        // requestRectangleOnScreen with immediate set to true scrolls the detail's parents, so a
        // view below the visible area is on screen before it is tapped.
        view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
        LoginScreenTest.tap(view);
    }

    /**
     * getNextStartedActivity takes the intent off Robolectric's queue, so each tap checks only the
     * screen it started, by its short class name.
     */
    private Intent tap(CommonEventDetailActivity detail, int id, String expected) {
        touch(detail.findViewById(id));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(expected, next.getComponent().getShortClassName());
        return next;
    }

    /** Signs in as me after a call from this number, and opens the call's detail from its call-log row. */
    private CommonEventDetailActivity openCallDetail(LocalAccount me, String from) throws Exception {
        // The call goes from the given number to my phone; after sign-in it appears in the call
        // log.
        server.addCall(me, JsonParser.parseString("{\"direction\":\"Inbound\",\"action\":\"Phone Call\",\"result\":\"Missed\","
                + "\"from\":{\"phoneNumber\":\"" + from + "\"},\"to\":{\"phoneNumber\":\"" + me.phone + "\"}}").getAsJsonObject());
        // The permissions are granted before sign-in, so the call actions are available when the
        // detail opens.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE);
        IxleVanMain main = LoginScreenTest.signedIn(server, me);
        main.onTabClick(IxleVanMain.MenuTab.Calllog.ordinal());
        LoginScreenTest.idle(2000);
        ListView list = (ListView) main.getSupportFragmentManager().findFragmentByTag(IxleVanMain.MenuTab.Calllog.toString())
                .getView().findViewById(R.id.text_messages_list);
        // getChildAt(getHeaderViewsCount()) is the first call row after the list headers.
        // Robolectric does not launch the started activity, so it is built from the captured
        // intent.
        list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.call_log_detail_item_icon).performClick();
        CommonEventDetailActivity detail = Robolectric.buildActivity(CommonEventDetailActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        LoginScreenTest.idle(1000);
        return detail;
    }

    @Test
    public void callTextFaxCreateContactAndBlockTheNumber() throws Exception {
        server = LocalRestServer.start(0);
        final LocalAccount me = server.addAccount(new LocalAccount("+16505550100", "101", "secret"));
        CommonEventDetailActivity detail = openCallDetail(me, STRANGER);
        assertEquals("(650) 555-0177", ((TextView) LoginScreenTest.shown(detail.findViewById(R.id.name))).getText().toString());
        LoginScreenTest.shown(detail.findViewById(R.id.event_detail_add_to_contact));

        assertEquals(STRANGER, tap(detail, R.id.event_detail_call, ".ringout.CallValidator")
                .getStringExtra("com.ixlevan.android.intent.extra.CALL_TO_NUMBER"));
        assertEquals(STRANGER, tap(detail, R.id.event_detail_sendMessage, ".messages.CreateNewMessage")
                .getStringExtra("com.ixlevan.android.intent.extra.MESSAGES_TO_NUMBER"));
        assertEquals(STRANGER, tap(detail, R.id.event_detail_send_fax, ".faxout.FaxOutMainActivity")
                .getStringExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NUMBER"));
        assertEquals(STRANGER, tap(detail, R.id.event_detail_createContact, ".contacts.ContactEditActivity")
                .getStringExtra("value"));

        // block, then unblock, each confirmed; the server keeps the list
        touch(detail.findViewById(R.id.event_detail_block_number_button));
        // The positive button confirms the block. The server's list must then hold one entry
        // carrying the stranger's number.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> me.blockedNumbers.size() == 1);
        assertEquals(STRANGER, me.blockedNumbers.get(0).get("phoneNumber").getAsString());
        // Idling lets the screen update, so the next touch opens the unblock dialog, whose title
        // is checked.
        LoginScreenTest.idle(500);
        touch(detail.findViewById(R.id.event_detail_block_number_button));
        AlertDialog unblock = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.unblocking_number_dialog_title), shadowOf(unblock).getTitle().toString());
        unblock.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> me.blockedNumbers.isEmpty());
    }

    /** A caller of the company: its detail's e-mail row writes to her; the star makes her a favourite, a second tap removes her. */
    @Test
    public void aCompanyCallerIsMailedAndMadeAFavourite() throws Exception {
        server = LocalRestServer.start(0);
        LocalAccount me = server.addAccount(new LocalAccount("+16505550100", "101", "secret"));
        // The e-mail is set before addAccount, so the server already knows it when the detail
        // loads.
        final LocalAccount ann = new LocalAccount("+16505550111", "102", "secret");
        ann.email = "ann@example.com";
        server.addAccount(ann);
        final CommonEventDetailActivity detail = openCallDetail(me, ann.phone);

        // her e-mail row writes to her
        ViewGroup rows = (ViewGroup) detail.findViewById(R.id.phoneLayout);
        // Only the row whose value text equals her address is touched; that touch must start
        // ACTION_SENDTO with her address first in EXTRA_EMAIL.
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView value = (TextView) rows.getChildAt(i).findViewById(R.id.value);
            if (value != null && ann.email.equals(value.getText().toString())) {
                touch(rows.getChildAt(i));
            }
        }
        Intent mail = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(ann.email, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // the star says what a touch does
        View star = detail.findViewById(R.id.favoritebtn);
        assertEquals(app.getString(R.string.accessibility_add_to_favorite), star.getContentDescription());
        touch(star);
        // The detail activity is the context for the check. After each change, the content
        // description switches between the add text and the remove text.
        waitFor(() -> PersonalFavorites.isFavorite(ann.extensionId, Contact.ContactType.CLOUD_COMPANY, detail));
        assertEquals(app.getString(R.string.accessibility_remove_from_favorite), star.getContentDescription());
        touch(star);
        waitFor(() -> !PersonalFavorites.isFavorite(ann.extensionId, Contact.ContactType.CLOUD_COMPANY, detail));
        assertEquals(app.getString(R.string.accessibility_add_to_favorite), star.getContentDescription());
    }
}
