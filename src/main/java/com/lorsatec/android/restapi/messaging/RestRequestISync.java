/*
 * Runs one incremental message-sync GET against the REST API, either for a message list type or
 * for a single conversation, and merges the result into the local content provider. The
 * constructor builds the URL, with or without a record count, and picks the broadcast action.
 * onResponse only parses the JSON body into mMessageSyncResponse, so onCompletion must run after
 * it and does all database work. On success it stores the new sync info, updates stored messages,
 * inserts new ones with their recipients and MMS attachment records, trims local messages beyond a
 * per-type cap, removes purged messages and their files, and broadcasts the outcome. On a rejected
 * sync token it calls onInvalidSyncToken and broadcasts a failure.
 */
package com.lorsatec.android.restapi.messaging;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.MsgAPI;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestErrorResponse;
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
import com.ixlevan.android.messages.MessageUtils;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.AttachmentUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;

/**
 * Each instance carries one sync request; its fields are fixed by the chosen constructor, apart
 * from mMessageSyncResponse, which onResponse fills.
 */
public class RestRequestISync extends RestRequest {

    private static final String TAG = "[RC]RestRequestISync";
    private static final boolean DEBUG = false;
    private static final HttpMethod HTTP_METHOD = HttpMethod.GET;
    /**
     * Both templates take the sync token through %s as given; the second also appends a
     * recordCount query parameter.
     */
    private static final String REQUEST_URL_PATH_TEMPLATE_NO_RECORD_COUNT = "/restapi/v1.0/account/~/extension/~/message-sync?syncType=ISync&syncToken=%s";
    private static final String REQUEST_URL_PATH_WITH_RECORD_COUNT = "/restapi/v1.0/account/~/extension/~/message-sync?syncType=ISync&syncToken=%s&recordCount=%s";
    private String mRequestUrlPath;
    /**
     * mListType stays -1 when a conversation constructor is used, and mConversationId stays -1
     * when a list-type constructor is used; onCompletion tests mConversationId against -1 to
     * choose which sync row to write.
     */
    private int mListType = -1;
    private long mConversationId = -1;
    /**
     * Kept so that a rejected token can be handed to onInvalidSyncToken.
     */
    private String mSyncToken;

    /**
     * Broadcast action sent by onCompletion; each constructor sets a different one, so receivers
     * can tell a sync from an expand and a list from a conversation.
     */
    String mAction;

    /**
     * Set by onResponse and read throughout the success path of onCompletion.
     */
    private MessageSyncResponse mMessageSyncResponse;

    /**
     * Syncs a message list type from the given token, without limiting the record count.
     */
    RestRequestISync(int listType, String syncToken) {
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);
        mAction = "com.ixlevan.android.intent.action.ACTION_SYNC_MESSAGE_LIST_DONE";
        mListType = listType;
        mSyncToken = syncToken;
        mRequestUrlPath = String.format(REQUEST_URL_PATH_TEMPLATE_NO_RECORD_COUNT, syncToken);
    }

    /**
     * Like the list sync, but adds recordCount to the URL and reports with the expand action;
     * token abc and count 50 give a path ending in syncToken=abc&recordCount=50.
     */
    RestRequestISync(int listType, String syncToken, int recordCount) {
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);
        mSyncToken = syncToken;
        mAction = "com.ixlevan.android.intent.action.ACTION_EXPAND_MESSAGE_LIST_DONE";
        mListType = listType;
        mRequestUrlPath = String.format(REQUEST_URL_PATH_WITH_RECORD_COUNT, syncToken, recordCount);
    }

    /**
     * Syncs one conversation. mListType keeps its -1 default, which onCompletion then uses for its
     * message-type filter and cap.
     */
    RestRequestISync(long conversationId, String syncToken) {
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);
        mSyncToken = syncToken;
        mAction = "com.ixlevan.android.intent.action.ACTION_SYNC_CONVERSATION_LIST_DONE";
        mConversationId = conversationId;
        mRequestUrlPath = String.format(REQUEST_URL_PATH_TEMPLATE_NO_RECORD_COUNT, syncToken);
    }

    /**
     * Conversation variant with a record count, reported with the conversation expand action.
     */
    RestRequestISync(long conversationId, String syncToken, int recordCount) {
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);
        mSyncToken = syncToken;
        mAction = "com.ixlevan.android.intent.action.ACTION_EXPAND_CONVERSATION_LIST_DONE";
        mConversationId = conversationId;
        mRequestUrlPath = String.format(REQUEST_URL_PATH_WITH_RECORD_COUNT, syncToken, recordCount);
    }

    @Override
    public String getPath() {
        // The path is built once in the constructor and never rebuilt.
        return mRequestUrlPath;
    }

    @Override
    public HttpPriority getHttpPriority() {
        return HttpPriority.HIGH;
    }

    @Override
    public void onResponse(Reader reader, InputStream imageStream, String contentType, String uploadId, long imageSize, Header[] headers) throws IOException {
        Logger3.info(TAG, "onResponse(): type = " + mListType);

        JsonReader jsonReader = new JsonReader(reader);
        mMessageSyncResponse = new MessageSyncResponse().parse(jsonReader);
    }

    @Override
    public void onCompletion() {
        Logger3.info(TAG, "onCompletion(): type = " + mListType);
        Context context = IxleVanApp.getAppContext();
        // The same intent carries the request id, error code and list type on both the failure
        // path and the success path.
        Intent intent = new Intent(mAction);
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_REQUEST_ID", getId());
        // A result of 0 means success; any other value takes the error branch.
        int error_code = getResult();
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", error_code);
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MESSAGE_LIST_TYPE", mListType);

        if (error_code != 0) {
            //handle error
            Logger3.warn(TAG, "onCompletion(): initial error_code = " + error_code + ": " + RestApiErrorCodes.getMsg(error_code));
            // Only a 400 whose error body names syncToken as an invalid parameter is treated as a
            // stale token; any other error is broadcast with its original code.
            if (getHttpCode() == 400) { //HttpURLConnection.HTTP_BAD_REQUEST -- Invalid input
                RestErrorResponse error = getErrorResponse();
                if ((error != null) && !TextUtils.isEmpty(error.errorCode)) {
                    if (isInvalidSyncToken(error)) { // sync token rejected: a full synchronization is needed
                        Logger3.error(TAG, "onCompletion(): full synchronization is required; type = " + mListType);
                        // Whether onInvalidSyncToken returns or throws, the code becomes -306, so
                        // receivers see the same value either way.
                        try {
                            ((MsgApiRest) MsgAPI.getInstance()).onInvalidSyncToken(context, mListType, mSyncToken);
                            error_code = -306;
                        } catch (Throwable e) {
                            Logger3.debugWithException(TAG, "onCompletion(): onInvalidSyncToken : error : " + e.toString(), e);
                            error_code = -306;
                        }
                    }
                }
            }
            Logger3.error(TAG, "onCompletion(): final error_code = " + error_code + ": " + RestApiErrorCodes.getMsg(error_code));
            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);
            // Overwrites the extra put earlier, so the broadcast carries the possibly replaced
            // code.
            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", error_code);
            context.sendBroadcast(intent);
            Logger3.info(TAG, "onCompletion(): finish");
            return;
        }

        // cvMessages and cvRecipients collect new rows for bulk insert, and cvUpdatedMessages
        // collects rows for messages already stored. deleteMessagesIds gathers both over-cap and
        // purged ids, and a set keeps an id from being queued twice.
        List<ContentValues> cvMessages = new ArrayList<ContentValues>();
        List<ContentValues> cvRecipients = new ArrayList<ContentValues>();
        List<ContentValues> cvUpdatedMessages = new ArrayList<ContentValues>();
        Set<Long> deleteMessagesIds = new HashSet<Long>();
        // Called before any database write in this method, so anything it reads from the provider
        // reflects the state before this sync.
        ArrayList<Long> newUnreadMessages = MessagesNotifier.getNewUnreadMessages(context, mMessageSyncResponse.mMessageList, mListType);
        // The sync info row is keyed by list type for list syncs and by conversation id for
        // conversation syncs.
        ContentValues cv = mMessageSyncResponse.mSyncInfo.fillContentValues();

        if (mConversationId == -1) {
            cv.put("RCM_message_list_type", mListType);
            // Upsert: update the first row with this list type in the current mailbox, or insert a
            // new row when none matches.
            Cursor c = context.getContentResolver().query(
                    UriHelper.buildProviderUriForMailbox("message_list", UserSettings.getInstanceFor(context).getCurrentMailboxId()),
                    new String[]{"_id"},
                    "RCM_message_list_type = ?",
                    new String[]{String.valueOf(mListType)}, null);
            if (c != null && c.moveToFirst()) {
                long _id = c.getLong(0);
                // The cursor is closed before the update in this branch and before the insert in
                // the other.
                c.close();
                context.getContentResolver().update(UriHelper.buildProviderUriForMailboxWithId("message_list", UserSettings.getInstanceFor(context).getCurrentMailboxId(), _id), cv, null, null);
            } else {
                if (c != null) c.close();
                context.getContentResolver().insert(UriHelper.buildProviderUri("message_list"), cv);
            }
        } else {
            cv.put("RCM_conversationId", mConversationId);
            // Same upsert as the list case, keyed by the conversation id in the conversations
            // table.
            Cursor c = context.getContentResolver().query(
                    UriHelper.buildProviderUriForMailbox("message_conversations", UserSettings.getInstanceFor(context).getCurrentMailboxId()),
                    new String[]{"_id"},
                    "RCM_conversationId = ?",
                    new String[]{String.valueOf(mConversationId)}, null);
            if (c != null && c.moveToFirst()) {
                long _id = c.getLong(0);
                c.close();
                context.getContentResolver().update(UriHelper.buildProviderUriForMailboxWithId("message_conversations", UserSettings.getInstanceFor(context).getCurrentMailboxId(), _id), cv, null, null);
            } else {
                if (c != null) c.close();
                context.getContentResolver().insert(UriHelper.buildProviderUri("message_conversations"), cv);
            }
        }

        // Recorded after the sync row is written and before any message changes.
        RcmProviderHelper.saveMessagesLastSyncTimestamp(context, System.currentTimeMillis());

        // Maps each locally kept message id to its file path for fax and voice, or to its
        // semicolon-separated attachment ids for other types. It marks which server messages
        // already exist locally.
        Map<Long, String> idsToDelete = new HashMap();
        ArrayList<String> smsAttachListForDelete = new ArrayList();
        ArrayList<String> mmsAttachListForDelete = new ArrayList();
        // Local REST messages with this list's MsgType values, newest first, so the counter below
        // passes the cap only at the oldest rows.
        Cursor c = context.getContentResolver().query(
                UriHelper.buildProviderUriForMailbox("messages", UserSettings.getInstanceFor(context).getCurrentMailboxId()),
                new String[]{"MsgID", "REST_attachment_ids", "file_path"},
                "RCM_REST_API = 1 AND MsgType in " + getMessageTypeValue(mListType),
                null, "CreateDate DESC");// newest first
        // On a fresh cursor moveToNext moves to the first row, so an empty result skips the loop.
        if (c != null && c.moveToNext()) {
            Logger3.verbose(TAG, "Total messages in db:" + c.getCount());
            int index_counter = 0;
            do {
                Long messageId = c.getLong(0);
                String attachmentsId = c.getString(1);
                String filePath = c.getString(2);
                index_counter++;
                // With list type 1 or 2 the cap is 200, so rows 201 onward in newest-first order
                // are queued for deletion with their attachments, while rows 1 to 200 go into
                // idsToDelete.
                if (index_counter > maxAllowedAmount(mListType)) {
                    deleteMessagesIds.add(messageId);
                    // Fax and voice messages have a single local file path; other types hold ids
                    // separated by ';', so "11;12" adds two entries.
                    if (mListType == MsgAPI.MESSAGE_TYPE_FAX || mListType == MsgAPI.MESSAGE_TYPE_VOICE) {
                        smsAttachListForDelete.add(filePath);
                    } else {
                        if (!TextUtils.isEmpty(attachmentsId))
                            Collections.addAll(mmsAttachListForDelete, attachmentsId.split(";"));
                    }
                } else {
                    /*to avoid of doudle message insert*/
                    if (mListType == MsgAPI.MESSAGE_TYPE_FAX || mListType == MsgAPI.MESSAGE_TYPE_VOICE) {
                        idsToDelete.put(messageId, filePath);
                    } else {
                        idsToDelete.put(messageId, attachmentsId);
                    }
                }
            } while (c.moveToNext());
        }
        Logger3.verbose(TAG, "Deleted " + deleteMessagesIds.size() + " oldest messages for msgType: " + mListType);
        if (c != null && !c.isClosed())
            c.close();

        ArrayList<MessageAttachmentInfo> mmsAttInfoList = new ArrayList<MessageAttachmentInfo>();
        for (MessageInfo messageInfo : mMessageSyncResponse.mMessageList) {
            // A server message found among the kept local rows is an update; otherwise it is
            // handled as new.
            boolean bLocalUpdated = idsToDelete.containsKey(messageInfo.id);
            if (bLocalUpdated) {
                // A purged message that exists locally is queued for deletion, and its stored path
                // or attachment ids are collected for removal.
                if ("Purged".equalsIgnoreCase(messageInfo.availability)) {
                    //messages with availability purged to be delete after sync
                    deleteMessagesIds.add(messageInfo.id);

                    //message's attachment to be delete after sync
                    if (mListType == MsgAPI.MESSAGE_TYPE_FAX || mListType == MsgAPI.MESSAGE_TYPE_VOICE) {
                        smsAttachListForDelete.add(idsToDelete.get(messageInfo.id));
                    } else {
                        String attachmentsId = idsToDelete.get(messageInfo.id);
                        if (!TextUtils.isEmpty(attachmentsId))
                            Collections.addAll(mmsAttachListForDelete, attachmentsId.split(";"));
                    }
                    // Skips the update, so a purged message is only deleted.
                    continue;
                }
                ContentValues contentValues = messageInfo.fillMessageContentValues();
                if (contentValues != null) {
                    if (messageInfo.to != null) {
                        ArrayList<ContentValues> cvRecipients2 = new ArrayList<ContentValues>();
                        messageInfo.fillRecipientsContentValues(cvRecipients2);
                        // Recipients of an updated message are replaced right away, outside the
                        // batch: rows for that REST id are deleted, then the new set is inserted.
                        // Nothing is deleted when the new set is empty.
                        if (!cvRecipients2.isEmpty()) {
                            ContentResolver cr = context.getContentResolver();
                            long msgId = messageInfo.id;
                            Uri uriR = UriHelper.buildProviderUriForMailbox("message_recipients", UserSettings.getInstanceFor(context).getCurrentMailboxId());
                            int count = cr.delete(uriR, "RCM_REST_MSG_ID=" + msgId, null);
                            Logger3.verbose(TAG, "onCompletion(): MESSAGE_RECIPIENTS: " + count + " records deleted");

                            uriR = UriHelper.buildProviderUri("message_recipients");
                            count = cr.bulkInsert(uriR, cvRecipients2.toArray(new ContentValues[cvRecipients2.size()]));
                            Logger3.verbose(TAG, "onCompletion(): MESSAGE_RECIPIENTS: " + count + " records inserted");
                        }
                    }
                    // Adds the message id under msg_info_id before the row joins the batch sent to
                    // batch_update_message.
                    contentValues.put("msg_info_id", messageInfo.id);
                    cvUpdatedMessages.add(contentValues);
                }
            } else {
                //new message
                ContentValues contentValues = messageInfo.fillMessageContentValues();
                if (contentValues == null || "Purged".equalsIgnoreCase(messageInfo.availability)) {
                    //ignore messages with null or with purged availability
                } else {
                    cvMessages.add(contentValues);
                    if (messageInfo.to != null) {
                        // Recipients of all new messages build up in one shared list and are
                        // inserted after the messages.
                        messageInfo.fillRecipientsContentValues(cvRecipients);
                    }

                    //collect mms att info to be saved to db
                    if (messageInfo.attachments != null) {
                        ArrayList<MessageAttachmentInfo> mmsAttInfoItem = new ArrayList<MessageAttachmentInfo>();
                        for (MessageAttachmentInfo mai : messageInfo.attachments) {
                            // Only MMS-type attachments are saved and queued for download.
                            // mmsAttInfoItem holds just this message's attachments, for tracking.
                            if (mai.type == MessageAttachmentInfo.Type.MMS) {
                                mmsAttInfoList.add(mai);
                                mmsAttInfoItem.add(mai);
                            }
                        }
                        AttachmentUtils.trackReceivedAttachments(mmsAttInfoItem);
                    }
                }
            }
        }

        // Attachment records are written before the new message rows are inserted.
        saveMMSAttInfo(mmsAttInfoList);

        int cnt2;
        // Updates go through a bulkInsert on the batch_update_message URI, and the call is made
        // even when the array is empty.
        cnt2 = context.getContentResolver().bulkInsert(UriHelper.buildMessageUri("batch_update_message"), cvUpdatedMessages.toArray(new ContentValues[cvUpdatedMessages.size()]));
        Logger3.verbose(TAG, "onCompletion(): " + cnt2 + " updated messages: type " + mListType);

        Logger3.verbose(TAG, "onCompletion(): " + cvMessages.size() + " new messages: type " + mListType);
        int cntM = 0;
        // Recipients are inserted only when at least one new message row was built.
        if (!cvMessages.isEmpty()) {
            ContentValues[] cvs = cvMessages.toArray(new ContentValues[cvMessages.size()]);
            cntM = context.getContentResolver().bulkInsert(UriHelper.buildProviderUri("messages"), cvs);
            Logger3.info(TAG, "onCompletion(): MESSAGES table: " + cntM + " new messages inserted: type " + mListType);
            if (!cvRecipients.isEmpty()) {
                int cntR = context.getContentResolver().bulkInsert(UriHelper.buildProviderUri("message_recipients"), cvRecipients.toArray(new ContentValues[cvRecipients.size()]));
                Logger3.info(TAG, "onCompletion(): MESSAGE_RECIPIENTS table: " + cntR + " records inserted: type " + mListType);
            }
        }
        //remove attachments from internal storage
        deleteAttachments(context, smsAttachListForDelete, mmsAttachListForDelete);

        List<ContentValues> cvMessages2 = new ArrayList<ContentValues>();
        if (deleteMessagesIds.size() > 0) {
            Logger3.verbose(TAG, "onCompletion(): " + deleteMessagesIds.size() + " PURGED messages; delete them from the DB: type " + mListType);
            for (long msgId : deleteMessagesIds) {
                // Recipient rows are deleted one message at a time, before the batch message
                // delete.
                context.getContentResolver().delete(UriHelper.buildProviderUriForMailbox("message_recipients", UserSettings.getInstanceFor(context).getCurrentMailboxId()), "RCM_REST_MSG_ID = ?", new String[]{String.valueOf(msgId)});
                // The conversation id is looked up while the message row still exists, because the
                // batch delete runs after this loop; -1 skips the conversation check.
                long conversationId = MessageUtils.readMessageLongField(context, msgId, "REST_conversationId");
                if (conversationId != -1) {
                    // The messages queued for deletion are still in the table at this point and
                    // are not counted. The conversation row is dropped only when every other
                    // message in the conversation has REST_availability 20.
                    Cursor counter = context.getContentResolver().query(UriHelper.buildProviderUriForMailbox("messages", UserSettings.getInstanceFor(context).getCurrentMailboxId()), new String[]{"MsgID"}, "REST_conversationId = ?  AND REST_availability <> ?", new String[]{String.valueOf(conversationId), String.valueOf(20)}, null);
                    // Messages 5, 6 and 7 in one conversation, with 6 and 7 queued and 5 at
                    // availability 20: the query returns only 6 and 7, both are skipped, others is
                    // 0, and the conversation row is removed.
                    int others = 0;
                    while (counter != null && counter.moveToNext()) {
                        if (!deleteMessagesIds.contains(counter.getLong(0))) {
                            others++;
                        }
                    }
                    if (others == 0) {
                        context.getContentResolver().delete(UriHelper.buildProviderUriForMailbox("message_conversations", UserSettings.getInstanceFor(context).getCurrentMailboxId()), "RCM_conversationId = ?", new String[]{String.valueOf(conversationId)});
                    }
                    if (counter != null) {
                        counter.close();
                    }
                }
                // cv is reused as a fresh row holding only MsgID for the batch delete.
                cv = new ContentValues();
                cv.put("MsgID", msgId);
                cvMessages2.add(cv);

            }
            // One bulkInsert on the batch_delete_message URI removes all queued messages.
            cnt2 = context.getContentResolver().bulkInsert(UriHelper.buildMessageUri("batch_delete_message"), cvMessages2.toArray(new ContentValues[cvMessages2.size()]));
            Logger3.verbose(TAG, "onCompletion(): " + cnt2 + " purged messages deleted from the DB: type " + mListType);
        }
        // The latest message time is saved only when new rows were inserted for
        // MESSAGE_TYPE_SMS_PAGER.
        if (cntM > 0 && mListType == MsgAPI.MESSAGE_TYPE_SMS_PAGER) {
            MessagesNotifier.saveLatestMessageTime(context, mMessageSyncResponse.mMessageList);
        }
        // Notifies with the unread list computed before the database changes.
        if (newUnreadMessages != null && newUnreadMessages.size() > 0) {
            MessagesNotifier.updateNotification(context, newUnreadMessages, mListType);
        }

        if (mListType == MsgAPI.MESSAGE_TYPE_SMS_PAGER) {
            ContactGroupHelper.updateGroups(context, mMessageSyncResponse.mMessageList);
        }
        if (mListType == MsgAPI.MESSAGE_TYPE_VOICE) {
            // After a voice sync, message bodies are requested for the request's mailbox.
            LocalSyncService.requestMsgBodies(context, getMailboxId());
        }
        // Broadcast only after all database work, so receivers can query the updated data.
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_SUCCESS", true);
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", error_code);
        context.sendBroadcast(intent);
        // The badge is refreshed from the counts after this sync's changes.
        RcmProviderHelper.setUnreadMessagesBadge(context, RcmProviderHelper.getUnreadMessagesCount(context), RcmProviderHelper.getMessagesCountByType2(context), RcmProviderHelper.getMessagesCountByType30(context));
        Logger3.info(TAG, "onCompletion(): finish: type " + mListType);
    }

    /**
     * Builds one row per attachment with fillMessageContentValues4MMS, bulk-inserts them through
     * the insert_mms_attachment_to_db URI, then queues the same attachment ids for download at low
     * priority. Null or empty input does nothing.
     */
    private void saveMMSAttInfo(ArrayList<MessageAttachmentInfo> mmsAttInfoList) {
        if (mmsAttInfoList != null && mmsAttInfoList.size() > 0) {
            Logger3.info(TAG, "saveMMSAttInfo(): size:" + mmsAttInfoList.size());
            ContentValues[] cvArr = new ContentValues[mmsAttInfoList.size()];
            ArrayList<String> attachIdList = new ArrayList<String>();
            for (int i = 0; i < cvArr.length; i++) {
                cvArr[i] = mmsAttInfoList.get(i).fillMessageContentValues4MMS();
                attachIdList.add(String.valueOf(mmsAttInfoList.get(i).id));
            }
            IxleVanApp.getAppContext().getContentResolver().bulkInsert(UriHelper.buildMessageUri("insert_mms_attachment_to_db"), cvArr);
            MMSAttachmentDownloadService.addItems(IxleVanApp.getAppContext(), attachIdList, MMSAttachmentDownloadService.DownloadPriority.low);
        }
    }

    private boolean isInvalidSyncToken(RestErrorResponse error) {
        // True only when the error code starts with the InvalidParameter name and the parameter is
        // exactly syncToken; the caller has already checked that errorCode is not empty.
        return error.errorCode.startsWith(RestErrorResponse.Codes.InvalidParameter.name()) && "syncToken".equals(error.parameterName);
    }

    /**
     * Per-type cap on local messages: 1 and 2 keep 200, and any other value, including -1 from
     * conversation syncs, keeps 5000.
     */
    private int maxAllowedAmount(int mListType) {
        int cnt = -1;
        switch (mListType) {
            case 1:
            case 2:
                cnt = 200;
                break;
            default:
                cnt = 5000;
        }
        return cnt;
    }

    /**
     * Returns an SQL IN list that is joined into the query selection: 1 gives (1), 2 gives (2),
     * and any other value gives (10, 20).
     */
    private String getMessageTypeValue(int mListType) {
        String ret = "";
        switch (mListType) {
            case 1:
                ret = "(1)";
                break;
            case 2:
                ret = "(2)";
                break;
            default:
                ret = "(10, 20)";
                break;
        }
        return ret;
    }

    /**
     * Deletes local files by path from the first list, skipping null or empty entries, then passes
     * the MMS attachment ids to deleteByMmsIds. A null or empty list skips its half.
     */
    private void deleteAttachments(Context context, ArrayList<String> attachListForDelete, ArrayList<String> mmsIdList) {
        //remove attachments from internal storage
        if (attachListForDelete != null && attachListForDelete.size() > 0) {
            Logger3.verbose(TAG, "Delete type " + mListType + " purge message's attachment: " + attachListForDelete.size());
            File file = null;
            for (String getUrl : attachListForDelete) {
                Logger3.verbose(TAG, "Delete file " + getUrl);
                if (!TextUtils.isEmpty(getUrl)) {
                    file = new File(getUrl);
                    file.delete();
                }
            }
        }
        if (mmsIdList != null && mmsIdList.size() > 0) {
            Logger3.verbose(TAG, "Delete type " + mListType + " purge message's attachment: " + mmsIdList.size());
            MMSAttachmentDownloadService.deleteByMmsIds(context, mmsIdList);
        }
    }
}
