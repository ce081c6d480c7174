/*
 * Tests of the message sync against a LocalRestServer that is started on a free port for each
 * test, with one account authorized through RestSession before any test runs. Each test makes the
 * server receive messages, calls MessageHandler.refreshMessageList, and polls the provider's
 * messages table until the synced row appears. One test checks that a second sync keeps the first
 * row's _id. Another checks that a pager-only sync leaves a text's MMS attachment in place. Two
 * more check the sync_status a voicemail recording ends with when its download cannot finish.
 * waitFor idles the main looper between polls, so work posted to it runs while the test waits.
 */
package com.ixlevan.android.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.lorsatec.android.restapi.MsgAPI;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.RestSessionState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

import localserver.LocalAccount;
import localserver.LocalRestServer;
import localserver.LocalServerSetting;

/** The message sync against the local server: full, then incremental into the app's database. */
@RunWith(RobolectricTestRunner.class)
public class MessagesServerTest {
    private static final String ANN = "+16505550111";
    private final Context context = RuntimeEnvironment.getApplication();
    private LocalRestServer server;
    private LocalAccount me;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; getUrl then gives the address the app is
        // pointed at.
        server = LocalRestServer.start(0);
        // Registers the signed-in account; the later receiveMessage and receiveMms calls deliver
        // to this account.
        me = server.addAccount(new LocalAccount("+16505550100", "101", "secret"));
        LocalServerSetting.pointAppAt(context, server.getUrl());
        // Creates the session that authorize runs on; the later tests reach it again through
        // RestSession.get with the current mailbox id.
        final RestSession session = RestSession.createSession(Long.MIN_VALUE);
        // The call only reports that authorization started, so the session state is polled until
        // it reads AUTHORIZED.
        assertTrue(session.authorize(me.phone, me.extension, "secret", false));
        waitFor(() -> session.getState() == RestSessionState.AUTHORIZED);
    }

    @After
    public void tearDown() {
        // Each test starts its own server, so this one is stopped after every test.
        server.stop();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Gives the condition 10 seconds; once that deadline passes, the assert in the loop fails
        // the test.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Runs the tasks queued on the main looper; the short sleep after it gives background
            // threads time to progress between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** _id, conversation id and send status of the stored message with this text, or null. */
    private long[] row(String text) {
        // The query is scoped to the current mailbox's messages and matched by text. The column
        // order here fixes the array indexes: 0 is _id, 1 is conversation id, 2 is send status and
        // 3 is MsgID.
        Cursor c = context.getContentResolver().query(UriHelper.buildProviderUriForMailbox("messages",
                UserSettings.getInstance().getCurrentMailboxId()), new String[]{"_id", "REST_conversationId", "RCM_SEND_STATUS", "MsgID"},
                "REST_subject = ?", new String[]{text}, null);
        try {
            // Only the first matching row is read; null when nothing matches yet, which is what
            // the waitFor callers poll for.
            return c.moveToFirst() ? new long[]{c.getLong(0), c.getLong(1), c.getLong(2), c.getLong(3)} : null;
        } finally {
            c.close();
        }
    }

    @Test
    public void aFullSyncFillsTheDatabaseAndAnIncrementalOneAddsOnlyWhatCameSince() throws Exception {
        server.receiveMessage(me, "SMS", ANN, "Lunch?");
        // The same arguments are used for both syncs, so the second sync differs from the first
        // only in what the server received since.
        MessageHandler.refreshMessageList(context, 9999, 50);
        waitFor(() -> row("Lunch?") != null);
        // The local _id of the first message after the first sync; a row stored anew would get a
        // different _id.
        long first = row("Lunch?")[0];

        server.receiveMessage(me, "SMS", ANN, "At noon?");
        MessageHandler.refreshMessageList(context, 9999, 50);
        waitFor(() -> row("At noon?") != null);
        // a full sync would have stored the first message anew
        assertEquals(first, row("Lunch?")[0]);
    }

    /** A full sync of pager messages leaves the photo of a text, which it doesn't sync, in place. */
    @Test
    public void aFullSyncOfPagerMessagesKeepsTheAttachmentsOfTexts() throws Exception {
        // An MMS with a small image body, so the text has one attachment row to keep.
        server.receiveMms(me, ANN, "Look", "image/jpeg", new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        // This sync and the pager sync below pass different second arguments (10 and 20); the
        // test's doc comment names the second one the pager sync.
        MessageHandler.refreshMessageList(context, 10, 50);
        waitFor(() -> row("Look") != null);
        server.receiveMessage(me, "Pager", "+16505550102", "Hi");
        MessageHandler.refreshMessageList(context, 20, 50);
        waitFor(() -> row("Hi") != null);
        // Index 3 of row is the MsgID, which is the key the attachment query takes.
        Cursor c = RcmProviderHelper.queryMmsAttachments(context, row("Look")[3]);
        try {
            // Exactly one attachment survives the pager sync.
            assertEquals(1, c.getCount());
        } finally {
            c.close();
        }
    }

    /** MsgID of a voicemail with a recording, synced into the database. */
    private long voicemail() throws Exception {
        // A voicemail with a short audio body, so the recording has something to download.
        server.receiveMessage(me, "VoiceMail", ANN, "Call me", "audio/mpeg", new byte[]{(byte) 0xFF, (byte) 0xFB, 0, 0});
        MessageHandler.refreshMessageList(context, 1, 10);
        waitFor(() -> row("Call me") != null);
        // Returns the MsgID, index 3, which both the status query and getMessageAttachment take.
        return row("Call me")[3];
    }

    /**
     * Callers pass a MsgID that is already synced; the cursor must have a row, because the result
     * of moveToFirst is not checked.
     */
    private int syncStatus(long msgId) {
        Cursor c = context.getContentResolver().query(UriHelper.buildProviderUriForMailbox("messages",
                UserSettings.getInstance().getCurrentMailboxId()), new String[]{"sync_status"}, "MsgID = ?", new String[]{String.valueOf(msgId)}, null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    @Test
    public void aRecordingAskedForWithoutASessionIsMarkedFailedNotLoading() throws Exception {
        long msgId = voicemail();
        // Destroys the current mailbox's session before the recording is asked for, so the request
        // has no session to go through.
        RestSession.get(UserSettings.getInstance().getCurrentMailboxId()).destroy(false);
        // The result is checked by its error code alone.
        assertEquals(-202, MsgAPI.getInstance().getMessageAttachment(context, msgId).errorCode);
        assertEquals(3, syncStatus(msgId)); // neither loading (1) for ever nor loaded (2) without a file
    }

    @Test
    public void aRecordingCutShortAfterASignOutIsNotTakenAsLoaded() throws Exception {
        long msgId = voicemail();
        IxleVanApp.setVoipEnabled(true); // as a sign-out that clears the credentials leaves it
        try {
            // Here the request is accepted; the outcome shows only later, in the row's
            // sync_status.
            assertTrue(MsgAPI.getInstance().getMessageAttachment(context, msgId).success);
            // Waits until the status leaves 1, loading, so the assert below sees the final state
            // rather than one in progress.
            waitFor(() -> syncStatus(msgId) != 1);
            assertEquals(3, syncStatus(msgId));
        } finally {
            // Runs even if an assert above fails, so the enabled VoIP setting does not leak into
            // later tests.
            IxleVanApp.setVoipEnabled(false);
        }
    }
}
