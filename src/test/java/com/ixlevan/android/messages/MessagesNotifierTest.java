/*
 * Robolectric tests of MessagesNotifier, backed by the app's RCMProvider registered under its
 * authority. The first test pins down which messages count as new. On the first call nothing does;
 * once saveLatestMessageTime has recorded the newest creation time, only inbound, unread messages
 * created after it count. The second test inserts a message row through the content resolver and
 * asks the notifier to notify for that MsgID. It then checks the posted notification's title and
 * the intent its tap sends, which carries the row's conversation id, and checks that cancelling by
 * that conversation id removes the notification.
 */
package com.ixlevan.android.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.ixlevan.android.provider.RCMProvider;
import com.ixlevan.android.provider.UriHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MessagesNotifierTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private NotificationManager manager;

    @Before
    public void setUp() {
        // The real provider is registered under the authority that the app's URIs use, so the
        // test's insert and the notifier's own queries reach the same database.
        Robolectric.setupContentProvider(RCMProvider.class, "com.ixlevan.android.provider.rcmprovider");
        // The manager is read after each call to see which notifications are actually posted.
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Availability is always "Alive"; each case varies only the id, direction, read status and
     * creation time.
     */
    private static MessageInfo message(long id, String direction, String readStatus, String time) {
        MessageInfo m = new MessageInfo();
        m.id = id;
        m.direction = direction;
        m.readStatus = readStatus;
        m.availability = "Alive";
        m.creationTime = time;
        return m;
    }

    @Test
    public void onlyNewInboundUnreadMessagesAfterTheFirstSyncAreNew() {
        // An inbound, unread message, which would qualify if a latest time were already saved.
        MessageInfo old = message(1, "Inbound", "Unread", "2020-01-01T10:00:00.000Z");
        // No latest time has been saved yet, so even a qualifying message yields an empty list.
        assertTrue("the first sync notifies nothing",
                MessagesNotifier.getNewUnreadMessages(context, Arrays.asList(old), 9999).isEmpty());
        // Records the creation time of old as the latest seen; later calls compare against it.
        MessagesNotifier.saveLatestMessageTime(context, Arrays.asList(old));

        // Message 2 is inbound, unread and an hour after old, so it is new. Message 3 is outbound,
        // message 4 is already read, and old is not later than the saved time.
        ArrayList<Long> ids = MessagesNotifier.getNewUnreadMessages(context, Arrays.asList(old,
                message(2, "Inbound", "Unread", "2020-01-01T11:00:00.000Z"),
                message(3, "Outbound", "Unread", "2020-01-01T11:00:00.000Z"),
                message(4, "Inbound", "Read", "2020-01-01T11:00:00.000Z")), 9999);
        // Exactly one id comes back, and it is message 2.
        assertEquals(Arrays.asList(2L), ids);
    }

    @Test
    public void aNewTextIsNotifiedPerConversationAndItsTapOpensTheConversation() {
        // The keys are the provider's column names for a message row; REST_conversationId ties the
        // row to conversation 7.
        ContentValues row = new ContentValues();
        row.put("mailboxId", 0L);
        row.put("MsgID", 42L);
        row.put("MsgType", 10);
        row.put("FromName", "Ann");
        row.put("FromPhone", "+16505550111");
        row.put("REST_subject", "Lunch?");
        row.put("REST_conversationId", 7L);
        // The row is inserted under the provider's messages URI, without a mailbox part, with
        // mailboxId 0.
        context.getContentResolver().insert(UriHelper.buildProviderUri("messages"), row);

        // The list holds the MsgID of the inserted row, 42, not its _id.
        MessagesNotifier.updateNotification(context, new ArrayList<Long>(Arrays.asList(42L)), 9999);

        // A single text produces a single notification.
        assertEquals(1, manager.getActiveNotifications().length);
        Notification n = manager.getActiveNotifications()[0].getNotification();
        assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE));
        // Robolectric's shadow exposes the intent wrapped in the notification's PendingIntent, so
        // the tap target can be checked without firing it.
        Intent tap = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MessagesNotification.class.getName(), tap.getComponent().getClassName());
        // The extra equals the inserted row's conversation id, 7; the -1 default would show that
        // the extra is missing.
        assertEquals(7L, tap.getLongExtra("com.ixlevan.android.messages.SMS_CONVERSATION_ID", -1));

        // Cancels by conversation id, not by MsgID, and afterwards no notification is left.
        MessagesNotifier.cancelTextNotification(context, 7L);
        assertEquals(0, manager.getActiveNotifications().length);
    }
}
