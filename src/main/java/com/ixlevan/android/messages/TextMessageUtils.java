/*
 * Helpers for the current mailbox's message store: marking a conversation read, deleting messages
 * locally and on the server, building the item list for a conversation view, and choosing which
 * phone field to show. Local changes go through the ContentResolver on the calling thread. Server
 * read and delete requests that may split into batches of up to 30 ids are queued on one shared
 * single-thread executor, so they run one after another in submission order. Messages with a
 * server id are hidden by setting REST_availability to 10 and locally_deleted to 1, while rows
 * without one are deleted.
 */
package com.ixlevan.android.messages;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.MsgAPI;
import com.lorsatec.android.restapi.messaging.MsgApiRest;
import com.ixlevan.android.R;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.MessageErrorHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TextMessageUtils {
    /**
     * One worker thread runs every queued read-status and delete request from this class in order,
     * so these batches never run at the same time and callers do not wait for them.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Largest column-7 value seen by loadThreadItems. That method zeroes it at the start of each
     * load and raises it only through updateLatestId, so it reflects the most recent load.
     */
    public static long latestId = 0;

    private static void updateLatestId(long id)
    {
        // Keeps the maximum: an id smaller than or equal to the current value leaves it unchanged;
        // for example, 40 then 35 leaves 40.
        if(id > latestId)
        {
            latestId = id;
        }
    }

    public static long getLatestId()
    {
        return latestId;
    }

    /**
     * Marks the unread messages of mi's conversation as read, locally by setting Status to 1 and
     * on the server in the background. Rows are collected with the same filter
     * markConversationRead updates, and ids of 0 or below are dropped, so only messages with a
     * server id are sent. Does nothing when mi is null.
     */
    public static void markMessagesRead(final Context context, final MessageRecord mi)
    {
        if(mi != null)
        {
            final LinkedList<Long> unreadIds = new LinkedList<Long>();

            int unreadCount = 0;
            Cursor cursor = null;
            String selection = "";
            String[] selectionArgs = {""};

            // Resolved once, so the query and the local update address the same mailbox table.
            final Uri mailBoxUri = UriHelper.buildProviderUriForMailbox("messages", UserSettings.getInstanceFor(context).getCurrentMailboxId());

            try
            {
                selection = "REST_availability=0 AND RCM_SEND_STATUS<>1 AND Status=0 AND REST_conversationId= ?";
                selectionArgs[0] = String.valueOf(mi.conversationId);

                // Only MsgID is projected, so column 0 below is that id.
                cursor = context.getContentResolver().query(mailBoxUri, new String[]{"MsgID"}, selection, selectionArgs, null);
                if (cursor != null && cursor.moveToFirst())
                {
                    // Counts every matching row, including rows with no server id, so this can be
                    // positive while unreadIds stays empty.
                    unreadCount = cursor.getCount();
                    do {
                        long id = cursor.getLong(0);
                        if (0 < id)
                        {
                            unreadIds.add(id);
                        }
                    } while (cursor.moveToNext());
                }
            }
            finally {
                // A failure to close is logged and swallowed, so read marking still goes ahead.
                try
                {
                    if (cursor != null && !cursor.isClosed())
                    {
                        cursor.close();
                    }
                } catch (Exception e)
                {
                    Logger3.error("[RC]TextMessageUtils", "changeMessagesReadStatus(), can't close cursor. " + e.getMessage());
                }
            }
            if (unreadCount > 0)
            {
                markConversationRead(context, mi, mailBoxUri);
            }

            if(unreadIds.size() > 0)
            {
                markConversationRead(context, mi, mailBoxUri);
                // The list is not touched again on this thread after being handed over, so the
                // worker may drain it without copying.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {

                        // A single id uses the one-message call, up to 30 ids go in one batch
                        // call, and more are split. Example: 75 ids are sent as 30, 30 and 15.
                        if(unreadIds.size() == 1)
                        {
                            //We only mark one message
                            Long id = unreadIds.get(0);
                            // Avoids unboxing a null element.
                            if(id == null)id = 0L;
                            MsgAPI.getInstance().setReadStatus(context,id, true);
                        }
                        else
                        {
                            if(unreadIds.size() <= 30)
                            {
                                //We can do it in one request
                                batchMarkRead(context, unreadIds);
                            }
                            else
                            {
                                //We have to send them in batches
                                LinkedList<Long> tmpIds = new LinkedList<Long>();

                                while (!unreadIds.isEmpty())
                                {
                                    // tmpIds is reused. batchMarkRead turns it into a new array
                                    // before sending, so clearing it here does not change ids
                                    // already sent.
                                    tmpIds.clear();

                                    for(int i = 0; i < 30 && !unreadIds.isEmpty(); i++)
                                    {
                                        tmpIds.add(unreadIds.remove());
                                    }

                                    if(!tmpIds.isEmpty())
                                    {
                                        batchMarkRead(context, tmpIds);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Sets Status to 1 on rows with Status 0, REST_availability 0, RCM_SEND_STATUS other than 1
     * and the record's conversation id. This filter must stay the same as the query in
     * markMessagesRead, or the local rows and the ids sent to the server would disagree.
     */
    private static void markConversationRead(Context context, MessageRecord mi, Uri mailBoxUri)
    {
        ContentValues values = new ContentValues();
        values.put("Status", 1);
        String selection = "REST_availability=0 AND RCM_SEND_STATUS<>1 AND Status=0 AND REST_conversationId= ?";
        context.getContentResolver().update(mailBoxUri, values, selection, new String[]{"" + mi.conversationId});
    }

    /**
     * The array is built from the list in order and is separate from it, so callers may reuse the
     * list afterwards.
     */
    private static void batchMarkRead(final Context context, LinkedList<Long> unreadIds)
    {
        //We can do a batch update
        Long[] ids = unreadIds.toArray(new Long[0]);
        MsgAPI.getInstance().batchSetReadStatus(context, ids, true);
    }

    /**
     * Deletes the deleteIds rows by local _id, one delete call per id. Then it hides the updateIds
     * rows in a single bulk call and queues their server deletion. Either list may be null or
     * empty and is then skipped.
     */
    public static void deleteTextMessages(final Context context, ArrayList<Long> updateIds, ArrayList<Long> deleteIds) {
        long currentMailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        if(deleteIds != null && !deleteIds.isEmpty()){
            for(long ID : deleteIds){
                int updateCount = context.getContentResolver().delete(
                        UriHelper.buildProviderUriForMailbox("messages", currentMailboxId),
                        "_id = ? ",
                        new String[]{String.valueOf(ID)});
                Logger3.verbose("[RC]TextMessageUtils", "deleteTextMessages() -> Finish deleted "+ updateCount +" deleted no deliver messages");
            }
        }
        if(updateIds != null && !updateIds.isEmpty()) {
            ArrayList<ContentValues> values = new ArrayList<ContentValues>();
            for (long ID : updateIds) {
                ContentValues cv = new ContentValues();
                cv.put("REST_availability", 10);
                cv.put("locally_deleted", 1);
                // bulkInsert takes no selection, so each value set names its target message
                // through msg_info_id.
                cv.put("msg_info_id", ID);
                values.add(cv);
            }
            int updatedNumber = context.getContentResolver().bulkInsert(
                    UriHelper.buildMessageUri("batch_update_message"),
                    values.toArray(new ContentValues[values.size()]));
            Logger3.verbose("[RC]TextMessageUtils", "deleteTextMessages() -> Finish update status: "+ updatedNumber +" updated messages in DB");

            // Queued only after the local bulk update has returned, so queries filtering on
            // REST_availability 0 already skip these rows when the server request starts.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    deleteMessagesInBatches(context, updateIds);
                }
            });
        }
    }

    /**
     * A msgId above 1 marks a message known to the server. Its row is hidden first, then deleted
     * on the server on the calling thread, and both flags go back to 0 if that fails. Any other
     * record only has its local row deleted by _id.
     */
    public static void deleteMessage(Context context, MessageRecord mi)
    {
        long currentMailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        if(mi.msgId > 1) {
            //update delete status to UI
            String where = "MsgID=" + mi.msgId;
            ContentValues updatedValues = new ContentValues();
            updatedValues.put("REST_availability", 10);
            updatedValues.put("locally_deleted", 1);
            context.getContentResolver().update(UriHelper.buildProviderUriForMailbox("messages", currentMailboxId), updatedValues, where, null);

            // This request is made on the caller's thread, unlike the batch deletes that go
            // through the executor.
            if(!MsgAPI.getInstance().deleteMessage(context, mi.msgId).success) {
                Logger3.error("[RC]TextMessageUtils", "delete message faild!!!");
                //restore the status the message had before
                ContentValues updatValues2 = new ContentValues();
                updatValues2.put("REST_availability", 0);
                updatValues2.put("locally_deleted", 0);
                String where2 = "MsgID=" + mi.msgId;
                context.getContentResolver().update(UriHelper.buildProviderUriForMailbox("messages", currentMailboxId), updatValues2, where2, null);
            }
        }else{
            String messageDelete = "_id=" + mi.rowId;
            //Not on the server, only the local row is deleted
            context.getContentResolver().delete(UriHelper.buildProviderUriForMailbox("messages", currentMailboxId), messageDelete, null);
        }
    }

    /**
     * Clears a conversation up to createDate. Rows with a server id created at or before
     * createDate are hidden locally and deleted on the server. Rows without a server id are
     * deleted whatever their date, and the conversation's drafts are dropped. When no row matches
     * it returns early and changes nothing.
     */
    public static void clearConversation(final Context context, long conversationId, long createDate) {
        ArrayList<Long> deleteMsgIds = new ArrayList<Long>();
        final ArrayList<Long> deleteErrorIds = new ArrayList<Long>();

        Cursor cursor = null;
        try {
            // Leaves out rows already hidden (availability 10) and rows with RCM_SEND_STATUS 1.
            String selection = "RCM_SEND_STATUS <> 1 AND REST_conversationId = " +
                    conversationId + " AND REST_availability <> 10";

            Uri messageUri = UriHelper.buildMessageUri("query_text_message_thread_by_conversationid");
            cursor = context.getContentResolver().query(messageUri,
                    new String[]{"_id", "MsgID", "CreateDate"},
                    selection, null, null);

            if (cursor == null || !cursor.moveToFirst()) {
                return;
            }
            do {
                long msgId = cursor.getLong(1);
                long msgRowId = cursor.getLong(0);
                long thisCreateDate = cursor.getLong(2);
                if (msgId > 1 ) {
                    // Example: with createDate 1000, a row created at 1200 is kept and one at 1000
                    // is deleted, matching the CreateDate <= ? filter of the update below.
                    if (thisCreateDate > createDate) {
                        // this record create date is later than selected message
                        continue;
                    }
                    deleteMsgIds.add(msgId);

                } else {
                    // No server id, so the row is deleted locally by _id instead of being sent to
                    // the server.
                    deleteErrorIds.add(msgRowId);
                }
            } while (cursor.moveToNext());

            // Delete all messages' unsent drafts in current conversation.
            MessageDraftUtils.getInstance().deleteConversationDrafts(context, conversationId);

            if (deleteErrorIds != null && !deleteErrorIds.isEmpty()) {
                String where;
                long currentMailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
                for (Long msgRowId : deleteErrorIds) {
                    where = "_id=" + msgRowId;
                    context.getContentResolver().delete(
                            UriHelper.buildProviderUriForMailbox("messages", currentMailboxId), where, null);
                }
            }

            final Uri messagesUri = UriHelper.buildProviderUriForMailbox("messages",
                    UserSettings.getInstanceFor(context).getCurrentMailboxId());
            ContentValues values = new ContentValues();
            values.put("REST_availability", 10);
            values.put("locally_deleted", 1);
            // Hides only rows whose availability is exactly 0, with the same conversation and date
            // limits used to fill deleteMsgIds.
            String where = "RCM_SEND_STATUS <> 1 AND REST_availability = 0 AND REST_conversationId = ? AND CreateDate <= ?";

            int updateNumber = context.getContentResolver().update(messagesUri, values, where,
                    new String[]{String.valueOf(conversationId), String.valueOf(createDate)});
            if (SharedState.debugEnabled) {
                Logger3.info("[RC]TextMessageUtils", "Delete number (when clear all in text thread) :  " + updateNumber);
            }

            // deleteMsgIds is not changed after this point, and deleteMessagesInBatches copies it
            // before draining.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    deleteMessagesInBatches(context, deleteMsgIds);
                }
            });

        } finally {
            try{
                if(cursor != null && !cursor.isClosed()){
                    cursor.close();
                }
            }catch (Exception e){
                Logger3.error("[RC]TextMessageUtils", " close cursor error: " + e.toString());
            }
        }
    }

    /**
     * Copies the ids so the caller's list stays intact. Fewer than 30 ids go in one MsgAPI call;
     * otherwise chunks of 30 go through MsgApiRest. Example: 65 ids are sent as 30, 30 and 5, and
     * exactly 30 takes the chunked path as one chunk.
     */
    private static void deleteMessagesInBatches(Context context, ArrayList<Long> idsIN)
    {
        LinkedList<Long> ids = new LinkedList<Long>();
        ids.addAll(idsIN);

        if (!ids.isEmpty()) {
            if (ids.size() < 30) {
                MsgAPI.getInstance().deleteMessage(context, ids);
            } else {
                ArrayList<Long> tempIds;
                while (!ids.isEmpty()) {
                    tempIds = new ArrayList<Long>(30);
                    for (int i = 0; i < 30 && !ids.isEmpty(); i++) {
                        tempIds.add(ids.remove());
                    }

                    if (!tempIds.isEmpty()) {
                        MsgApiRest.getInstance().deleteMessage(context,  tempIds);
                    }
                }
            }
        }
    }

    /**
     * Looks up an extension's display name by pin in the current mailbox. With no matching row,
     * the result is defaultSenderName plus the inactive-extension text, or senderId when no
     * default is given. An empty display name from the table also falls back to senderId.
     */
    public static String resolveExtensionName(Context context, String senderId, String defaultSenderName)
    {
        String recipientName = "";
        long currentMailboxId = UserSettings.getInstance().getCurrentMailboxId();
        Cursor cursor = null;
        try {
            Uri extensionUri = UriHelper.buildProviderUriForMailbox(
                    "extensions", currentMailboxId);
            cursor = context.getContentResolver().query(extensionUri,
                    new String[]{"display_name"}, "pin = ? ",
                    new String[]{senderId}, null);

            if (cursor != null && cursor.moveToFirst()) {
                recipientName = cursor.getString(0);
            } else if (!TextUtils.isEmpty(defaultSenderName)) {
                recipientName = defaultSenderName + context.getString(R.string.message_extension_inactive);
            } else {
                recipientName = senderId;
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        if (TextUtils.isEmpty(recipientName)) {
            recipientName = senderId;
        }
        return recipientName;
    }

    /**
     * Walks the whole cursor by fixed column positions and builds the conversation's item list. A
     * separator item of type 2 is inserted before any row whose position is flagged in isNewDay.
     * index counts every cursor row, including skipped ones, so isNewDay keys are raw cursor
     * positions. The cursor is left after its last row.
     */
    public static ArrayList<TextMessage> loadThreadItems(Context context, Cursor cursor, android.util.SparseBooleanArray isNewDay)
    {
        ArrayList<TextMessage> items = new ArrayList<TextMessage>();
        TextMessage ti;
        int index = 0;
        cursor.moveToFirst();
        // Zeroed so latestId reflects only the rows of this cursor.
        latestId = 0;
        while(cursor.isAfterLast() == false)
        {
            ti = new TextMessage();
            ti.attachmentInfo = cursor.getString(49);
            ti.imageUrl = cursor.getString(51);
            // items with an attachment or image are skipped unless column 13 is 2
            if ((!TextUtils.isEmpty(ti.attachmentInfo) || !TextUtils.isEmpty(ti.imageUrl))
                    && cursor.getInt(13) != 2)
            {
                // Each skip path advances both the cursor and index before continuing. Without
                // that the loop would revisit the row, and isNewDay positions would shift.
                cursor.moveToNext();
                index ++;
                continue;
            }
            String senderInfo = cursor.getString(26);
            String defaultSenderINfo =  cursor.getString(9);
            String recipientName;
            // Runs one extension query for each row that has a sender pin; rows without one get an
            // empty name.
            if (!TextUtils.isEmpty(senderInfo)) {
                recipientName = resolveExtensionName(context, senderInfo, defaultSenderINfo);
            } else {
                recipientName = "";
            }
            ti.senderName = recipientName;
            int showName = cursor.getInt(30);

            if (showName > 0)
            {
                ti.showSenderName = true;
            }
            else
            {
                ti.showSenderName = false;
            }

            ti.senderType = cursor.getInt(42);
            ti.sender = cursor.getString(28);
            ti.recordId = cursor.getLong(0);
            ti.messageId = cursor.getLong(2);
            int sendError = cursor.getInt(36);

            String sendErrorString = cursor.getString(37);
            // A DeliveryFailed or SendingFailed status text gives error status 2 whatever the
            // numeric code. A numeric code gives 1 when MessageErrorHelper reports it retryable
            // and 2 otherwise, and 0 means no error. Rows with a numeric code but neither text
            // leave latestId unchanged.
            if(sendErrorString != null && (sendErrorString.equals("DeliveryFailed") || sendErrorString.equals("SendingFailed"))){
                ti.errorStatus = 2;
                updateLatestId(cursor.getLong(7));
            }else if(sendError != 0){
                // The attachment flag uses the same columns as the skip check above.
                if(MessageErrorHelper.getSendError(context, sendError, !TextUtils.isEmpty(cursor.getString(51)) || !TextUtils.isEmpty(cursor.getString(49))).retryable){
                    ti.errorStatus = 1;
                }else{
                    ti.errorStatus = 2;
                }
            }else{
                ti.errorStatus = 0;
                updateLatestId(cursor.getLong(7));
            }

            // These rows are dropped after their error status was worked out, so they may already
            // have raised latestId.
            if(cursor.getInt(40) == 2){
                cursor.moveToNext();
                index ++;
                continue;
            }else{
                if(!isNewDay.get(index, false)){
                    // Body and sender are both read from column 28.
                    ti.body = cursor.getString(28);
                    ti.type = cursor.getInt(25);
                    items.add(ti);
                }else{
                    // The separator carries only type 2 and this row's column-7 timestamp, and is
                    // added just before the message it precedes.
                    TextMessage dti = new TextMessage();
                    dti.type = 2;
                    dti.timestamp = cursor.getLong(7);
                    items.add(dti);
                    ti.body = cursor.getString(28);
                    ti.type = cursor.getInt(25);
                    items.add(ti);

                }
            }
            index ++;
            cursor.moveToNext();
        }
        return items;
    }

    /**
     * pagerToDepartment always gives fromExtPhone. Otherwise direction 0 takes a to-field and any
     * other direction a from-field, with message type 20 using the extension field instead of the
     * phone field.
     */
    public static String getMessageText(MessageRecord mi, Context context)
    {
        String mText;

        if(mi.pagerToDepartment) {
            mText = mi.fromExtPhone;
        } else {
            if (mi.direction == 0) {
                if (mi.messageType.getValue() == 20) {
                    mText = mi.toExtPhone;
                } else {
                    mText = mi.toPhone;
                }
            } else {
                if (mi.messageType.getValue() == 20) {
                    mText = mi.fromExtPhone;
                } else {
                    mText = mi.fromPhone;
                }
            }
        }
        return mText;
    }

    /**
     * Returns the opposite side to getMessageText in each branch. For example, direction 0 with
     * type 20 gives fromExtPhone, where getMessageText gives toExtPhone.
     */
    public static String getAlternateMessageText(MessageRecord mi)
    {
        String mText;

        if(mi.pagerToDepartment) {
            mText = mi.toExtPhone;
        } else {
            if (mi.direction == 0) {
                if (mi.messageType.getValue() == 20) {
                    mText = mi.fromExtPhone;
                } else {
                    mText = mi.fromPhone;
                }
            } else {
                if (mi.messageType.getValue() == 20) {
                    mText = mi.toExtPhone;
                } else {
                    mText = mi.toPhone;
                }
            }
        }
        return mText;
    }

    /**
     * Maps a count to a fixed label, and zero or negative counts fall into "1 ~ 20". Example: 160
     * gives "101 ~ 160" and 161 gives "161 ~ 250".
     */
    public static String getCountRange(int count) {
        String range = "";

        if(count <= 20) {
            range = "1 ~ 20";
        } else if(count > 20 && count <= 50) {
            range = "21 ~ 50";
        } else if(count > 50 && count <= 100) {
            range = "51 ~ 100";
        } else if(count > 100 && count <= 160) {
            range = "101 ~ 160";
        } else if(count > 160 && count <= 250) {
            range = "161 ~ 250";
        } else if(count > 250 && count <= 500) {
            range = "251 ~ 500";
        } else{
            range = "501 and above";
        }

        return range;
    }

    /**
     * True when either the draft attachment path or the MMS attachment ids are non-empty; null
     * counts as empty.
     */
    public static boolean hasContactInfo(MessageRecord mi) {
        return !TextUtils.isEmpty(mi.draftAttachPath) || !TextUtils.isEmpty(mi.mmsAttachmentIds);
    }
}
