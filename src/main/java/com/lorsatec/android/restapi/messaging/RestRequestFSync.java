/*
 * Runs a full message sync against the REST message-sync endpoint, either for one message list
 * type or for one conversation, and rewrites the local provider tables from the result. A
 * constructor fixes the mode and the request path, and onResponse parses the JSON body into
 * mMessageSyncResponse. When the request succeeded, onCompletion records the sync state, deletes
 * the stored messages, recipients and attachment rows that the chosen filters cover, bulk inserts
 * the fresh ones and broadcasts the outcome. mListType and mConversationId carry the mode between
 * these steps: an mConversationId of -1 selects list mode, and any other value selects
 * conversation mode.
 */
package com.lorsatec.android.restapi.messaging;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.MsgAPI;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.messaging.parsers.MessageAttachmentInfo;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.lorsatec.android.restapi.messaging.parsers.MessageSyncResponse;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.LocalSyncService;
import com.ixlevan.android.contacts.ContactGroupHelper;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.messages.MMSAttachmentDownloadService;
import com.ixlevan.android.messages.MessagesNotifier;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.AttachmentUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class RestRequestFSync extends RestRequest {
    private static final String TAG = "[RC]RestRequestFSync";
    private static final boolean DEBUG = false;

    private static final String REQUEST_URL_PATH_MSG_TYPE_TEMPLATE
            = "/restapi/v1.0/account/~/extension/~/message-sync?syncType=FSync&recordCount=%d&dateFrom=2011-12-01";
    private static final String REQUEST_URL_PATH_CONVERSATION_TEMPLATE
            = "/restapi/v1.0/account/~/extension/~/message-sync?syncType=FSync&recordCount=%d&conversationId=%d&dateFrom=2011-12-01";
    private static final RestRequest.HttpMethod HTTP_METHOD = RestRequest.HttpMethod.GET;
    /**
     * Broadcast action sent from onCompletion. Each constructor sets its own action, so receivers
     * can tell list results from conversation results.
     */
    private String mAction = "";

    private String mRequestUrlPath;
    private MessageSyncResponse mMessageSyncResponse;

    /**
     * A value of -1 means unset. The conversation constructor leaves mListType at -1 and the list
     * constructor leaves mConversationId at -1; onCompletion tests mConversationId to choose its
     * branch.
     */
    private int mListType = -1;
    private long mConversationId = -1;

    /**
     * Builds a list-mode request: recordCount fills the template, each entry of messageType
     * becomes its own messageType parameter, and direction is added only when it is non-empty. For
     * example, recordCount 250, messageType {SMS, Pager} and direction Inbound give a path
     * containing recordCount=250 and ending &messageType=SMS&messageType=Pager&direction=Inbound.
     * An empty messageType array adds no type parameter.
     */
    RestRequestFSync(int type, String[] messageType, int recordCount, String direction) {
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);

        mAction = "com.ixlevan.android.intent.action.ACTION_GET_MESSAGE_LIST_DONE";
        mListType = type;

        StringBuilder urlPathBuilder = new StringBuilder(String.format(REQUEST_URL_PATH_MSG_TYPE_TEMPLATE, recordCount));
        int size = messageType.length;
        for (int i = 0; i < size; i++) {
            urlPathBuilder.append("&messageType=").append(messageType[i]);
        }
        if (!TextUtils.isEmpty(direction)) {
            urlPathBuilder.append("&direction=").append(direction);
        }
        mRequestUrlPath = urlPathBuilder.toString();
    }

    /**
     * Builds a conversation-mode request, so onCompletion takes the conversation branch. For
     * example, recordCount 100 and conversationId 42 put recordCount=100&conversationId=42 into
     * the path.
     */
    RestRequestFSync(long conversationId, int recordCount) {
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);

        mAction = "com.ixlevan.android.intent.action.ACTION_GET_CONVERSATION_LIST_DONE";
        mConversationId = conversationId;

        mRequestUrlPath = String.format(REQUEST_URL_PATH_CONVERSATION_TEMPLATE, recordCount, conversationId);
    }

    @Override
    public String getPath() {
        return mRequestUrlPath;
    }

    @Override
    public void onResponse(Reader content, InputStream stream, String ctype, String encoding, long len, Header[] headers)
            throws IOException {
        Logger3.info(TAG, "onResponse(): type = " + mListType);

        // The whole body is parsed here, on the response path. onCompletion reads
        // mMessageSyncResponse only when getResult is 0.
        JsonReader jsonContent = new JsonReader(content);
        mMessageSyncResponse = new MessageSyncResponse().parse(jsonContent);
    }

    @Override
    public void onCompletion() {
        Logger3.info(TAG, "onCompletion(): type = " + mListType);

        Context context = IxleVanApp.getAppContext();
        Intent intent = new Intent(mAction);
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_REQUEST_ID", getId());
        int errCode = getResult();
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", errCode);
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MESSAGE_LIST_TYPE", mListType);

        // On any error the broadcast goes out with success set to false and no table is touched,
        // so the stored messages stay as they were.
        if (errCode != 0) {
            Logger3.error(TAG, "onCompletion(): error code = " + errCode + ": " + RestApiErrorCodes.getMsg(errCode));
            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);
            context.sendBroadcast(intent);
            Logger3.info(TAG, "onCompletion(): finish");
            return;
        }

        // The sync timestamp is the device's current wall-clock time, and it is saved before any
        // table is rewritten.
        RcmProviderHelper.saveMessagesLastSyncTimestamp(context, System.currentTimeMillis());

        // Computed before any table is changed. It is passed to updateNotification near the end,
        // and only a non-empty result produces a notification.
        ArrayList<Long> unreadsToNotify
                = MessagesNotifier.getNewUnreadMessages(context, mMessageSyncResponse.mMessageList, mListType);

        // One sync-info row is kept per list type (or per conversation in the other branch). The
        // query below looks for an existing row and updates it; if there is none, a new row is
        // inserted.
        ContentValues cv = mMessageSyncResponse.mSyncInfo.fillContentValues();
        String whereMessages = null;
        String whereAttach = null;
        String whereRecipients = null;
        if (mConversationId == -1) {
            cv.put("RCM_message_list_type", mListType);
            ContentResolver cr = context.getContentResolver();

            Cursor c = cr.query(UriHelper.buildProviderUriForMailbox("message_list", UserSettings
                    .getInstanceFor(context).getCurrentMailboxId()), new String[]{"_id"},
                    "RCM_message_list_type=" + mListType, null, null);
            // Only the first matching _id is updated. The cursor is closed before the update in
            // this branch and before the insert in the other branch.
            if (c != null && c.moveToFirst()) {
                long id = c.getLong(0);
                c.close();
                context.getContentResolver().update(
                        UriHelper.buildProviderUriForMailboxWithId("message_list", UserSettings
                                .getInstanceFor(context).getCurrentMailboxId(), id), cv, null, null);
            } else {
                if (c != null)
                    c.close();
                context.getContentResolver().insert(UriHelper.buildProviderUri("message_list"), cv);
            }

            // Each list type maps to two filters: whereMessages selects the stored messages to
            // replace and whereRecipients selects the recipient rows to replace. For 10, 20 and
            // 9999, only rows with a non-zero MsgID that are inbound, or outbound with
            // RCM_SEND_STATUS 3 or 0, are replaced; other outbound rows stay in place. Type 2 sets
            // no recipient filter, so its recipient delete below is skipped.
            switch (mListType) {
                case 1:
                    whereMessages = "MsgType=1";
                    whereRecipients = "RCM_REST_MSG_TYPE=1";
                    break;
                case 2:
                    whereMessages = "MsgType=2";
                    break;
                case 10:
                    whereMessages = "MsgType=10 AND (MsgID IS NOT NULL  AND MsgID!=0 AND (REST_direction=0 OR (REST_direction=1 AND ( RCM_SEND_STATUS=3 OR RCM_SEND_STATUS=0 ) ) ))";
                    whereRecipients = "RCM_REST_MSG_TYPE=10";
                    break;
                case 20:
                    whereMessages = "MsgType=20 AND (MsgID IS NOT NULL  AND MsgID!=0 AND (REST_direction=0 OR (REST_direction=1 AND ( RCM_SEND_STATUS=3 OR RCM_SEND_STATUS=0 ) ) ))";
                    whereRecipients = "RCM_REST_MSG_TYPE=20";
                    break;
                case 9999:
                    whereMessages = "(MsgType=10 OR MsgType=20) AND (MsgID IS NOT NULL  AND MsgID!=0 AND (REST_direction=0 OR (REST_direction=1 AND ( RCM_SEND_STATUS=3 OR RCM_SEND_STATUS=0 ) ) ))";
                    whereRecipients = "(RCM_REST_MSG_TYPE=10 OR RCM_REST_MSG_TYPE=20)";
                    break;
                default:
                    // Any other list type ends onCompletion here, after the sync-info row has been
                    // written but before any message is touched and before the success broadcast.
                    throw new IllegalArgumentException("Illegal Argument: mListType = " + mListType);
            }
            // This subquery is evaluated when removeAndInsertMMSAttachments runs, which is after
            // the new messages have been inserted. At that point it matches the attachment rows of
            // the messages that then meet whereMessages.
            whereAttach = "MESSAGE_ID IN (SELECT MsgID FROM messages WHERE " + whereMessages + ")";
        } else {
            // The same upsert as in list mode, but in message_conversations and keyed by the
            // conversation id.
            cv.put("RCM_conversationId", mConversationId);
            ContentResolver cr = context.getContentResolver();
            Cursor c = cr
                    .query(UriHelper.buildProviderUriForMailbox("message_conversations", UserSettings
                            .getInstanceFor(context).getCurrentMailboxId()), new String[]{"_id"},
                            "RCM_conversationId=" + mConversationId, null, null);
            if (c != null && c.moveToFirst()) {
                long id = c.getLong(0);
                c.close();
                context.getContentResolver().update(UriHelper.buildProviderUriForMailboxWithId(
                                "message_conversations",
                                UserSettings.getInstanceFor(context).getCurrentMailboxId(), id), cv,
                        null, null);
            } else {
                if (c != null)
                    c.close();
                context.getContentResolver().insert(UriHelper.buildProviderUri("message_conversations"), cv);
            }

            // In conversation mode, attachment deletion is limited to this conversation. In list
            // mode it is limited to the messages that the list's where clause covers.
            whereMessages = "REST_conversationId=" + mConversationId
                    + " AND (MsgID IS NOT NULL  AND MsgID!=0 AND (REST_direction=0 OR (REST_direction=1 AND ( RCM_SEND_STATUS=3 OR RCM_SEND_STATUS=0 ) ) ))";
            // Attachment rows are matched by conversation alone. Unlike whereMessages, there is no
            // MsgID, direction or send-status condition.
            whereAttach = "REST_conversationId=" + mConversationId;
            whereRecipients = "REST_CONVERSATION_ID=" + mConversationId;
        }

        // Delete attachment files of the messages currently stored for this list.
        class MessageSyncEntry {
            long messageId;
            String fileExtension;
            String syncStatus;

            MessageSyncEntry(long msgId, String ext, String syncStatus) {
                this.messageId = msgId;
                // A null extension becomes an empty string, so the background thread always passes
                // a non-null extension when it builds the file name.
                this.fileExtension = (ext == null) ? "" : ext;
                this.syncStatus = syncStatus;
            }
        }
        // Keyed by MsgID, so rows sharing a MsgID collapse into the last one read. The map must be
        // filled before the delete below, because it is the only record of each old row's
        // sync_status and FileExt.
        ArrayMap<Long, MessageSyncEntry> messageEntries = new ArrayMap<Long, MessageSyncEntry>();
        Cursor c = context.getContentResolver().query(
                UriHelper.buildProviderUriForMailbox("messages",
                        UserSettings.getInstanceFor(context).getCurrentMailboxId()), new String[]{
                        "MsgID", "FileExt", "sync_status"
                }, whereMessages, null, null);

        if (c != null && c.moveToFirst()) {
            do {
                long id = c.getLong(0);
                messageEntries.put(
                        id,
                        new MessageSyncEntry(id, c.getString(1), c.getString(2)));
            } while (c.moveToNext());
        }
        if (c != null)
            c.close();
        // A snapshot of the entries for the thread, which keeps running while onCompletion
        // continues.
        final ArrayList<MessageSyncEntry> entries = new ArrayList<MessageSyncEntry>(messageEntries.values());
        if (!entries.isEmpty()) {
            // File deletion runs on a separate thread that is never joined, so it can overlap the
            // row deletes and inserts below. A failed delete is only logged.
            new Thread() {
                @Override
                public void run() {
                    for (MessageSyncEntry entry : entries) {
                        String outputFilePath = FileUtils.buildFileNameForPath(
                                FileUtils.getInternalUserDirPath(context),
                                String.valueOf(entry.messageId), entry.fileExtension);
                        File outFile = new File(outputFilePath);
                        if (outFile.exists() && !outFile.delete()) {
                            Logger3.warn(TAG, "onComplete(): cannot delete file: " + outputFilePath);
                        }
                    }
                }
            }.start();
        }

        // Delete old records from the database
        if (!TextUtils.isEmpty(whereRecipients)) {
            // Recipient rows are deleted before messages. This step is skipped when
            // whereRecipients is null, which happens for list type 2.
            int count = context.getContentResolver().delete(
                    UriHelper.buildProviderUriForMailbox("message_recipients", UserSettings
                            .getInstanceFor(context).getCurrentMailboxId()), whereRecipients, null);
            Logger3.info(TAG, "onCompletion(): MESSAGE_RECIPIENTS table: " + count + " records deleted: type "
                    + mListType);
        }
        // Deletes every stored message that matches whereMessages. The count is used only for
        // logging.
        int count = context.getContentResolver().delete(
                UriHelper.buildProviderUriForMailbox("messages", UserSettings.getInstanceFor(context)
                        .getCurrentMailboxId()), whereMessages, null);
        Logger3.info(TAG, "onCompletion(): MESSAGES table: " + count + " records deleted: type " + mListType);

        // Insert messages and voicemails into the database
        ArrayList<MessageAttachmentInfo> mmsAttachments = new ArrayList<MessageAttachmentInfo>();
        ArrayList<ContentValues> messages = new ArrayList<ContentValues>();
        ArrayList<ContentValues> recipients = new ArrayList<ContentValues>();
        // Builds message and recipient rows from the parsed list. Purged messages are skipped, and
        // so is any message whose fillMessageContentValues returns null. Recipients are gathered
        // only for messages that produce a row.
        for (MessageInfo msg : mMessageSyncResponse.mMessageList) {
            if ("Purged".equalsIgnoreCase(msg.availability)) {
                continue;
            }

            ContentValues messageValues = msg.fillMessageContentValues();
            if (messageValues != null) {
                MessageSyncEntry existMessage = messageEntries.get(msg.id);
                // A message that was already stored keeps its old sync_status, unless it is
                // VoiceMail or Fax, which take the value set by fillMessageContentValues. A
                // message that is new also keeps that value. For example, an SMS with id 7 stored
                // with sync_status 2 is re-inserted with 2.
                if (existMessage != null && !"VoiceMail".equalsIgnoreCase(msg.type)
                        && !"Fax".equalsIgnoreCase(msg.type)) {
                    messageValues.put("sync_status", existMessage.syncStatus);
                }
                messages.add(messageValues);

                msg.fillRecipientsContentValues(recipients);
            }
        }
        ContentValues[] messagesValues = new ContentValues[messages.size()];
        messagesValues = messages.toArray(messagesValues);

        int insertedCount = 0;
        // bulkInsert is skipped for an empty list. insertedCount then stays 0, which also prevents
        // the saveLatestMessageTime call below.
        if (messagesValues.length > 0) {
            insertedCount = context.getContentResolver().bulkInsert(
                    UriHelper.buildProviderUri("messages"), messagesValues);
            Logger3.info(TAG, "onCompletion(): MESSAGES table: " + insertedCount + " records inserted: type "
                    + mListType);
        }

        // MMS attachment rows are rebuilt unless the list type is fax or voice.
        if (mListType != MsgAPI.MESSAGE_TYPE_FAX && mListType != MsgAPI.MESSAGE_TYPE_VOICE) {
            // Insert MMS attachments into the database
            for (MessageInfo msg : mMessageSyncResponse.mMessageList) {
                // Only MMS-type attachments are collected, both into the overall list for the
                // database and per message for trackReceivedAttachments. A message whose
                // attachments include no MMS one still gets a tracking call, with an empty list.
                if ("Purged".equalsIgnoreCase(msg.availability) || msg.attachments == null
                        || msg.attachments.size() <= 0) {
                    continue;
                }
                List<MessageAttachmentInfo> msgMMSAttachments = new ArrayList<MessageAttachmentInfo>();
                for (MessageAttachmentInfo attachmentInfo : msg.attachments) {
                    if (attachmentInfo.type == MessageAttachmentInfo.Type.MMS) {
                        mmsAttachments.add(attachmentInfo);
                        msgMMSAttachments.add(attachmentInfo);
                    }
                }
                AttachmentUtils.trackReceivedAttachments(msgMMSAttachments);
            }
            // insert mms attachment
            removeAndInsertMMSAttachments(context, mmsAttachments, whereAttach);
        }

        // Recipient rows are inserted after the messages and attachments. Nothing is inserted when
        // no message produced recipients.
        if (!recipients.isEmpty()) {
            int insertedRecipients = context.getContentResolver().bulkInsert(
                    UriHelper.buildProviderUri("message_recipients"), recipients.toArray(new ContentValues[recipients.size()]));
            Logger3.info(TAG, "onCompletion(): MESSAGE_RECIPIENTS table: " + insertedRecipients + " records inserted: type "
                    + mListType);
        }

        if (insertedCount > 0 && mListType == MsgAPI.MESSAGE_TYPE_SMS_PAGER) {
            MessagesNotifier.saveLatestMessageTime(context, mMessageSyncResponse.mMessageList);
        }

        if (unreadsToNotify != null && unreadsToNotify.size() > 0) {
            Logger3.verbose(TAG, "FSync notification");
            MessagesNotifier.updateNotification(context, unreadsToNotify, mListType);
        }
        // Group contacts are rebuilt only for the SMS/pager list type, using the mode's
        // conversation id.
        if (mListType == MsgAPI.MESSAGE_TYPE_SMS_PAGER) {
            updateContactGroupInfo(context, mConversationId);
        }

        // For the voice list type, message bodies are then requested for this request's mailbox.
        if (mListType == MsgAPI.MESSAGE_TYPE_VOICE) {
            LocalSyncService.requestMsgBodies(context, getMailboxId());
        }

        // The success broadcast is sent only after all inserts are done. The badge counts are then
        // recomputed from the provider.
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_SUCCESS", true);
        context.sendBroadcast(intent);
        RcmProviderHelper.setUnreadMessagesBadge(context, RcmProviderHelper.getUnreadMessagesCount(context),
                RcmProviderHelper.getMessagesCountByType2(context), RcmProviderHelper.getMessagesCountByType30(context));
        Logger3.info(TAG, "onCompletion(): finish: type " + mListType);
    }

    /**
     * Deletes the attachment rows that match whereAttach, or every row in mms_attachment when
     * whereAttach is null or empty. It then bulk inserts the given attachments and queues their
     * ids, as strings in the same order, for low-priority download. With an empty list the delete
     * still runs, but nothing is inserted or queued.
     */
    private void removeAndInsertMMSAttachments(Context context, ArrayList<MessageAttachmentInfo> mmsAttachments, String whereAttach) {
        // Delete old records from the database
        if (TextUtils.isEmpty(whereAttach)) {
            context.getContentResolver().delete(
                    UriHelper.buildProviderUri("mms_attachment"), null, null);
        }
        else {
            context.getContentResolver().delete(
                    UriHelper.buildProviderUri("mms_attachment"), whereAttach, null);
        }

        if (mmsAttachments.size() > 0) {
            // insert
            ContentValues[] values = new ContentValues[mmsAttachments.size()];
            ArrayList<String> attachList = new ArrayList<String>();
            for (int i = 0; i < values.length; i++) {
                values[i] = mmsAttachments.get(i).fillMessageContentValues4MMS();
                attachList.add(String.valueOf(mmsAttachments.get(i).id));
            }
            context.getContentResolver().bulkInsert(
                    UriHelper.buildMessageUri("insert_mms_attachments"), values);
            MMSAttachmentDownloadService.addItems(context, attachList,
                    MMSAttachmentDownloadService.DownloadPriority.low);
        }
    }

    /**
     * Rebuilds group contacts from the synced messages. In list mode (conversationId -1) all
     * groups are cleared; otherwise only the group for mConversationId is deleted. Then one group
     * row is inserted per conversation, taken from Pager messages that are Alive, have processedTo
     * and are marked as group messages. The conversationIds list stops a second message from the
     * same conversation from adding another row.
     */
    private void updateContactGroupInfo(Context context, long conversationId) {
        long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        if (conversationId == -1) {
            ContactGroupHelper.clearGroups(context);
        } else {
            ContactGroupHelper.deleteGroups(context, new String[]{String.valueOf(mConversationId)});
        }

        // insert
        ArrayList<ContentValues> groups = new ArrayList<ContentValues>();
        List conversationIds = new ArrayList<String>();
        for (MessageInfo msg : mMessageSyncResponse.mMessageList) {
            if ("Pager".equalsIgnoreCase(msg.type) && "Alive".equalsIgnoreCase(msg.availability)
                    && msg.processedTo != null) {
                if (msg.isGroup) {
                    if (!conversationIds.contains(msg.conversationId)) {
                        groups.add(ContactGroupHelper.composeGroupValuesFromMessage(context, mailboxId, msg));
                        conversationIds.add(msg.conversationId);
                    }
                }
            }
        }
        if (groups.size() > 0) {
            ContentValues[] values = new ContentValues[groups.size()];
            values = groups.toArray(values);
            int insertedCount = context.getContentResolver().bulkInsert(
                    UriHelper.buildProviderUri("contact_group"), values);
            Logger3.error(TAG, "insertNewGroups insertedCount : " + insertedCount);
        }
    }

    @Override
    public HttpPriority getHttpPriority() {
        return HttpPriority.HIGH;
    }

}
