package com.ixlevan.android.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RCMProviderTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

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
        Uri mine = UriHelper.buildProviderUriForMailbox("blocked_numbers", 7);
        Uri other = UriHelper.buildProviderUriForMailbox("blocked_numbers", 8);
        ContentValues row = new ContentValues();
        row.put("REST_phoneNumber", "+16505550100");
        row.put("REST_name", "Spam");
        Uri inserted = resolver.insert(mine, row);
        resolver.insert(other, row);

        assertEquals("Spam", readOne(mine, "REST_name", "REST_phoneNumber = ?", "+16505550100"));
        assertEquals("7", readOne(inserted, "mailboxId", null));

        ContentValues change = new ContentValues();
        change.put("REST_name", "Robot");
        assertEquals(1, resolver.update(mine, change, null, null));
        assertEquals("Spam", readOne(other, "REST_name", null));
        assertEquals(1, resolver.delete(mine, "REST_name = ?", new String[]{"Robot"}));
        assertEquals(null, readOne(mine, "REST_name", null));
        // a column no code has written yet reads as empty, and can then be written
        assertEquals(null, readOne(other, "REST_note_not_in_schema", null));
    }

    @Test
    public void messageOperationsActOnTheCurrentMailbox() {
        GeneralSettings.getInstance().setCurrentUser(7);
        UserSettings.getInstance().setCurrentMailboxId(7);
        Uri messages = UriHelper.buildProviderUriForMailbox("messages", 7);
        ContentValues message = new ContentValues();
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
        assertEquals(1, resolver.bulkInsert(UriHelper.buildMessageUri("batch_update_message"), new ContentValues[]{update}));

        Cursor texts = resolver.query(UriHelper.buildMessageUri("query_text_messages"), new String[]{"REST_subject"}, null, null, null);
        assertTrue(texts.moveToFirst());
        assertEquals("hello", texts.getString(0));
        texts.close();

        ContentValues document = new ContentValues();
        document.put("ATT_ID", "/files/a b.pdf");
        resolver.insert(UriHelper.buildProviderUriForMailbox("attachment", 7), document);
        assertEquals(1, resolver.delete(UriHelper.buildMessageUriWithEncodedId("delete_attachment_by_att_id", "/files/a b.pdf"), null, null));
    }
}
