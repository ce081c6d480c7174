/*
 * Robolectric tests that seed the app's content providers with a conversation, id 7, between two
 * phone numbers and then drive the TextMessages and MessageViewRecipientsActivity screens against
 * it. Before each test, setUp registers both providers and inserts one incoming and one outgoing
 * text. Tests add their own rows through insert and insertSent, open a screen with the
 * conversation or group id as an intent extra, and then read its list views or query the provider
 * again. The tests check the shown texts and where a reply goes, that a recycled row clears its
 * photo, and that a group member without a name is listed.
 */
package com.ixlevan.android.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlevan.android.R;
import com.ixlevan.android.provider.RCMMessageProvider;
import com.ixlevan.android.provider.RCMProvider;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.FileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextMessagesTest {
    /**
     * ANN is the other party in the conversation; ME is the local number that sends replies.
     */
    private static final String ANN = "+16505550111";
    private static final String ME = "+16505550100";
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Both providers must be registered before the first insert, because the resolver looks up
        // these authorities to place the rows.
        Robolectric.setupContentProvider(RCMProvider.class, "com.ixlevan.android.provider.rcmprovider");
        Robolectric.setupContentProvider(RCMMessageProvider.class, "com.ixlevan.android.provider.rcmmessageprovider");
        // Direction 0 is sent from ANN to ME and direction 1 from ME to ANN, so the conversation
        // holds one text each way.
        insert(1, 0, ANN, ME, "Lunch?", 1000);
        insert(2, 1, ME, ANN, "Sure", 2000);
    }

    /**
     * Every row goes to mailbox 0 and conversation 7, and its other columns take fixed values. The
     * caller's time becomes CreateDate and orders the rows.
     */
    private void insert(long msgId, int direction, String from, String to, String text, long time) {
        ContentValues row = new ContentValues();
        row.put("mailboxId", 0L);
        row.put("MsgID", msgId);
        row.put("MsgType", 10);
        row.put("REST_direction", direction);
        row.put("FromPhone", from);
        row.put("ToPhone", to);
        row.put("REST_subject", text);
        row.put("REST_conversationId", 7L);
        row.put("REST_availability", 0);
        row.put("RCM_SEND_STATUS", 0);
        row.put("Status", 1);
        row.put("sync_status", 2);
        row.put("CreateDate", time);
        context.getContentResolver().insert(UriHelper.buildProviderUri("messages"), row);
    }

    @Test
    public void theConversationShowsItsTextsAndAReplyGoesToTheOtherSide() {
        Intent intent = new Intent(context, TextMessages.class)
                .putExtra("com.ixlevan.android.messages.SMS_CONVERSATION_ID", 7L);
        TextMessages screen = Robolectric.buildActivity(TextMessages.class, intent).setup().get();

        ListView list = (ListView) screen.findViewById(R.id.text_messages_list);
        // Only items of type 0 or 1 are counted. The two rows from setUp should give a count of 2.
        int texts = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            int type = ((TextMessage) list.getAdapter().getItem(i)).type;
            texts += type == 0 || type == 1 ? 1 : 0;
        }
        assertEquals(2, texts);

        ((EditText) screen.findViewById(R.id.text_messages_input)).setText("On my way");
        // Sending should write a draft row whose subject is the typed text, which the query below
        // finds by that subject.
        screen.findViewById(R.id.text_messages_send).performClick();

        Cursor draft = context.getContentResolver().query(UriHelper.buildProviderUri("messages"),
                new String[]{"RCM_DRAFT_TO_PHONE", "RCM_DRAFT_FROM_PHONE", "REST_conversationId"},
                "REST_subject = ?", new String[]{"On my way"}, null);
        assertTrue(draft.moveToFirst());
        // The reply must be addressed to ANN and sent from ME, the reverse of the incoming text,
        // and must stay in conversation 7.
        assertEquals(ANN, draft.getString(0));
        assertEquals(ME, draft.getString(1));
        assertEquals(7L, draft.getLong(2));
        draft.close();
    }

    /** A row that showed a sent photo, used again for a sent contact card, shows no photo. */
    @Test
    public void aSentCardShowsNoPhotoLeftInItsRowByAnEarlierText() throws Exception {
        insertSent(3, 31, "image/jpeg", "beach.jpg");
        java.io.File photo = new java.io.File(FileUtils.getMmsDirPath(context) + "/31/beach.jpg");
        photo.getParentFile().mkdirs();
        // A real 4x4 JPEG is written at the attachment's path so the photo row has a file it can
        // decode. The card attachment below gets no file.
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(4, 4, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        insertSent(4, 41, "text/vcard", "ann.vcf");
        Intent intent = new Intent(context, TextMessages.class)
                .putExtra("com.ixlevan.android.messages.SMS_CONVERSATION_ID", 7L);
        ListView list = (ListView) Robolectric.buildActivity(TextMessages.class, intent).setup().get().findViewById(R.id.text_messages_list);

        // A null convertView makes the adapter build a fresh row for message 3.
        View row = list.getAdapter().getView(position(list, 3), null, list);
        ImageView image = (ImageView) row.findViewById(R.id.outbound_image);
        // The photo may arrive later, so the main looper is idled up to 200 times with 20 ms
        // sleeps, about 4 seconds in all, until a drawable appears.
        for (int i = 0; i < 200 && image.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertNotNull(image.getDrawable());
        // Passing the same row back as convertView for message 4 makes the adapter reuse it, so
        // any photo left from message 3 must be cleared.
        list.getAdapter().getView(position(list, 4), row, list);
        assertNull(image.getDrawable());
    }

    /** A sent text of this MsgID with one attachment. */
    private void insertSent(long msgId, long attId, String type, String name) {
        // The subject is a single space and the time is msgId * 1000. For message 3 that gives
        // 3000, after the 1000 and 2000 of the texts from setUp.
        insert(msgId, 1, ME, ANN, " ", msgId * 1000);
        ContentValues ids = new ContentValues();
        // The message row is linked to its attachment by storing the attachment id as text.
        ids.put("REST_attachment_ids", String.valueOf(attId));
        context.getContentResolver().update(UriHelper.buildProviderUri("messages"), ids, "MsgID = ?", new String[]{String.valueOf(msgId)});
        ContentValues row = new ContentValues();
        row.put("ATT_ID", attId);
        row.put("MESSAGE_ID", msgId);
        row.put("CONTENT_TYPE", type);
        row.put("FILE_NAME", name);
        row.put("STATUS", 2);
        context.getContentResolver().insert(UriHelper.buildProviderUri("mms_attachment"), row);
    }

    /**
     * Returns the first index whose item is a TextMessage with this messageId. The test fails with
     * an AssertionError if no row matches.
     */
    private static int position(ListView list, long msgId) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof TextMessage && ((TextMessage) list.getAdapter().getItem(i)).messageId == msgId) {
                return i;
            }
        }
        throw new AssertionError("no row for " + msgId);
    }

    /** A group whose last member has no name lists that member as inactive instead of closing. */
    @Test
    public void theRecipientsOfAGroupIncludeAMemberWithoutAName() {
        ContentValues group = new ContentValues();
        group.put("mailboxId", 0L);
        group.put("conversation_id", 7L);
        group.put("group_name", "Ann, 102");
        // The member lists are separated by ';'. The second member has id 0, number 102 and an
        // empty display name.
        group.put("contact_member_ids", "12;0");
        group.put("contact_member_numbers", "101;102");
        group.put("contact_member_display_names", "Ann;");
        context.getContentResolver().insert(UriHelper.buildProviderUri("contact_group"), group);
        Intent intent = new Intent(context, MessageViewRecipientsActivity.class)
                .putExtra("com.ixlevan.android.intent.extra.MESSAGE_GROUP_ID", 7L);
        MessageViewRecipientsActivity screen = Robolectric.buildActivity(MessageViewRecipientsActivity.class, intent).setup().get();

        // The screen must stay open even though one member has no name.
        assertFalse(screen.isFinishing());
        ListView members = (ListView) screen.findViewById(R.id.listView);
        assertEquals(2, members.getCount());
        TextView second = (TextView) members.getAdapter().getView(1, null, members).findViewById(R.id.name);
        // The unnamed member's label is the no-name string followed directly by the inactive
        // suffix.
        assertEquals(context.getString(R.string.contact_no_name) + context.getString(R.string.message_extension_inactive),
                second.getText().toString());
    }
}
