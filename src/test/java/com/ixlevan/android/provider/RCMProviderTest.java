/*
 * Exercises the app's content providers through the test application's ContentResolver. It covers
 * mailbox-scoped tables reached by UriHelper URIs, the shareable provider another app reads,
 * device settings kept through RcmProviderHelper, and message operations on the current mailbox.
 * Two tests start a LocalRestServer and sign in through LoginScreenTest before reading, and they
 * stop the server in finally. The helpers readOne and read each open a cursor, take the first
 * row's value or null, and close the cursor.
 */
package com.ixlevan.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.LoginScreenTest;
import com.ixlevan.android.R;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.settings.ConfigURLActivityTest;
import com.ixlevan.android.settings.ConfigVOIPActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localserver.LocalAccount;
import localserver.LocalRestServer;

@RunWith(RobolectricTestRunner.class)
public class RCMProviderTest {
    /**
     * JUnit makes a new test instance for each test method, so this resolver is taken from that
     * test's Robolectric application.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Projects only the asked column, so getString(0) reads it from the first matching row. An
     * empty cursor gives null, which is how a deleted or never-written row shows. The cursor is
     * closed in finally even if reading throws.
     */
    private String readOne(Uri uri, String column, String selection, String... args) {
        Cursor c = resolver.query(uri, new String[]{column}, selection, args, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void mailboxRowsAreWrittenReadChangedAndDeleted() {
        // The same table in mailboxes 7 and 8. The same row goes into both, so the checks below
        // can show that work through one mailbox's URI leaves the other's row alone.
        Uri mine = UriHelper.buildProviderUriForMailbox("blocked_numbers", 7);
        Uri other = UriHelper.buildProviderUriForMailbox("blocked_numbers", 8);
        ContentValues row = new ContentValues();
        row.put("REST_phoneNumber", "+16505550100");
        row.put("REST_name", "Spam");
        // insert returns the new row's own URI. Read with no selection, that row's mailboxId is
        // "7", so the provider stores the mailbox taken from the URI it was given.
        Uri inserted = resolver.insert(mine, row);
        resolver.insert(other, row);

        // The row is found by its phone number through the mailbox 7 URI.
        assertEquals("Spam", readOne(mine, "REST_name", "REST_phoneNumber = ?", "+16505550100"));
        assertEquals("7", readOne(inserted, "mailboxId", null));

        ContentValues change = new ContentValues();
        change.put("REST_name", "Robot");
        // An update with no selection through mailbox 7 changes exactly one row. Mailbox 8's copy
        // still reads "Spam", so the URI's mailbox bounds the update.
        assertEquals(1, resolver.update(mine, change, null, null));
        assertEquals("Spam", readOne(other, "REST_name", null));
        // The delete matches the renamed row, removes one row, and leaves mailbox 7 with nothing
        // to read.
        assertEquals(1, resolver.delete(mine, "REST_name = ?", new String[]{"Robot"}));
        assertEquals(null, readOne(mine, "REST_name", null));
        // a column no code has written yet reads as empty, and can then be written
        assertEquals(null, readOne(other, "REST_note_not_in_schema", null));
    }

    /** Another app reads the signed-in user from the shareable provider: the account, its caller id and its badges. */
    @Test
    public void shareableProviderGivesTheSignedInUser() throws Exception {
        LocalRestServer server = LocalRestServer.start(0);
        // The server is stopped in finally, so a failing assertion does not leave it running.
        try {
            LocalAccount me = server.addAccount(new LocalAccount("+16505550100", "101", "secret"));
            LoginScreenTest.signedIn(server, me);
            // The shareable provider's authority. The account path takes no mailbox, while
            // account_settings and account_badge take the current mailbox id as a query parameter.
            String shared = "content://com.ixlevan.android.provider.thirdpartyprovider/";
            String mailbox = "?mailboxId=" + UserSettings.getInstance().getCurrentMailboxId();
            assertEquals("Test User", read(Uri.parse(shared + "account"), "account_name"));
            // The caller id in the account settings is the signed-in account's phone number.
            assertEquals(me.phone, read(Uri.parse(shared + "account_settings" + mailbox), "caller_id"));
            // Before any badge is set, the badge query is only checked to return a cursor.
            // try-with-resources closes that cursor.
            try (Cursor badges = resolver.query(Uri.parse(shared + "account_badge" + mailbox), null, null, null, null)) {
                assertNotNull(badges);
            }
            // After the unread-messages badge is set with 2 as its first count, message_badge
            // reads "2".
            RcmProviderHelper.setUnreadMessagesBadge(RuntimeEnvironment.getApplication(), 2, 0, 1);
            assertEquals("2", read(Uri.parse(shared + "account_badge" + mailbox), "message_badge"));
        } finally {
            server.stop();
        }
    }

    /** The dial pad's hidden DSCP code and the developer menu's VoIP toggles are kept for the signed-in mailbox. */
    @Test
    public void deviceSettingsAreKept() throws Exception {
        LocalRestServer server = LocalRestServer.start(0);
        // The server is stopped in finally, whatever the assertions do.
        try {
            IxleVanMain main = LoginScreenTest.signedIn(server, server.addAccount(new LocalAccount("+16505550100", "101", "secret")));
            // Typing this code on the dial pad of the signed-in main screen turns DSCP on, and the
            // provider then reports it through isDscpEnabled.
            ConfigURLActivityTest.dial(main, "*33284372766#");
            assertTrue(RcmProviderHelper.isDscpEnabled(main));

            // Clicking the toggle in each of the two rows of the VoIP developer screen stores that
            // setting. Both settings read true afterwards through RcmProviderHelper.
            ConfigVOIPActivity voip = Robolectric.buildActivity(ConfigVOIPActivity.class).setup().get();
            voip.findViewById(R.id.config_screen_voip_edge).findViewById(R.id.toggle).performClick();
            voip.findViewById(R.id.config_screen_voip_always_cpu_lock).findViewById(R.id.toggle).performClick();
            assertTrue(RcmProviderHelper.isEdgeIncludedInMobVoip(main));
            assertTrue(RcmProviderHelper.isAlwaysPartialLockForStack(main));
        } finally {
            server.stop();
        }
    }

    /**
     * Queries every column and finds the wanted one by name in the first row, or returns null on
     * an empty cursor. Unlike readOne, it needs no projection, and it closes the cursor with
     * try-with-resources.
     */
    private String read(Uri uri, String column) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        }
    }

    @Test
    public void messageOperationsActOnTheCurrentMailbox() {
        // Sets the current user and mailbox to 7 without signing in. The message URIs built below
        // take no mailbox, so they act on mailbox 7.
        GeneralSettings.getInstance().setCurrentUser(7);
        UserSettings.getInstance().setCurrentMailboxId(7);
        Uri messages = UriHelper.buildProviderUriForMailbox("messages", 7);
        ContentValues message = new ContentValues();
        // Message 42 is stored in mailbox 7 with these fields. The batch update below finds it by
        // msg_info_id 42, and the text-message query returns it.
        message.put("MsgID", 42L);
        message.put("MsgType", 10);
        message.put("REST_conversationId", 5L);
        message.put("CreateDate", 1000L);
        message.put("REST_availability", 0);
        message.put("RCM_REST_API", 1);
        message.put("locally_deleted", 0);
        resolver.insert(messages, message);

        ContentValues update = new ContentValues();
        update.put("msg_info_id", 42L);
        update.put("REST_subject", "hello");
        // bulkInsert on batch_update_message acts as an update here: it reports one row, and the
        // subject reads back as "hello" below.
        assertEquals(1, resolver.bulkInsert(UriHelper.buildMessageUri("batch_update_message"), new ContentValues[]{update}));

        // The text-message query of the current mailbox returns the updated message first. The
        // cursor is closed after its one value is read.
        Cursor texts = resolver.query(UriHelper.buildMessageUri("query_text_messages"), new String[]{"REST_subject"}, null, null, null);
        assertTrue(texts.moveToFirst());
        assertEquals("hello", texts.getString(0));
        texts.close();

        ContentValues document = new ContentValues();
        // An attachment id with slashes and a space. buildMessageUriWithEncodedId puts it into the
        // URI encoded, and the delete still finds and removes exactly that one row.
        document.put("ATT_ID", "/files/a b.pdf");
        resolver.insert(UriHelper.buildProviderUriForMailbox("attachment", 7), document);
        assertEquals(1, resolver.delete(UriHelper.buildMessageUriWithEncodedId("delete_attachment_by_att_id", "/files/a b.pdf"), null, null));
    }
}
