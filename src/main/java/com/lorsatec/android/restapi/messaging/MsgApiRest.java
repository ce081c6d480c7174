/*
 * Fetches, syncs, sends, deletes and marks messages through the REST session of the current
 * mailbox. Each public method first checks its input or reads local provider rows, then builds a
 * request object and hands it to the RestSession for that mailbox. It returns a RestApiResult
 * holding a negative error code when a check fails, no session exists or the session rejects the
 * request; when the session accepts the request, the result holds the request's id. Incremental
 * syncs read their stored sync token from the message_list or message_conversations table, and
 * onInvalidSyncToken clears that token under mLock. getMessageAttachment marks rows as loading
 * before it sends, and it runs the request's onCompletion itself whenever the request is not
 * handed off.
 */
package com.lorsatec.android.restapi.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.lorsatec.android.restapi.MsgAPI;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestApiResult;
import com.lorsatec.android.restapi.RestSession;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.messages.MessageDraftUtils;
import com.ixlevan.android.messages.MessageRecord;
import com.ixlevan.android.messages.MessageUtils;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.DatabaseTables;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.BitmapUtils;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.ui.TextFormatUtils;
import com.ixlevan.phoneparser.PhoneParser;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;

/**
 * Messaging API backed by REST requests, used through the single instance from getInstance; the
 * only shared mutable state it keeps is the lock used by onInvalidSyncToken.
 */
public class MsgApiRest extends MsgAPI {

    private static final String TAG = "[RC]MsgApiRest";
    /**
     * Created eagerly when the class loads, so getInstance needs no synchronization and every
     * caller gets the same object and the same lock.
     */
    private static final MsgApiRest sInstance = new MsgApiRest();

    // Request paths constants
    static final String REST_REQUEST_PATH_MAIN = "/restapi/v1.0/account/~/extension/~/";
    /**
     * Guards the read, compare and clear of a stored sync token in onInvalidSyncToken, so two
     * concurrent reports cannot interleave between the read and the update; no other method in
     * this class takes it.
     */
    private Object mLock = new Object();

    /**
     * Private so the static sInstance is the only instance and mLock is shared by all callers.
     */
    private MsgApiRest() {
    }

    /**
     * Returns an instance of this class.
     *
     * @return MsgApiRest instance.
     */
    public static MsgApiRest getInstance() {
        return sInstance;
    }

    @Override
    public Uri getNewMsgDraftUri(Context context) {
        // Delegates draft creation to MessageDraftUtils; this class keeps no draft state of its
        // own.
        return MessageDraftUtils.getInstance().getNewMsgDraftUri(context);
    }

    @Override
    public Uri getConversationDraftUri(Context context, long conversationId) {
        // Returns the conversation's draft URI, creating the draft when none exists, as the
        // helper's name says.
        return MessageDraftUtils.getInstance().getOrCreateConversationDraftUri(context, conversationId);
    }

    @Override
    public RestApiResult sendMessage(Context context, Uri msgDraftUri, final String attachPathFromIntent) {
        // Stays null when msgDraftUri is null, because that branch only logs; every other path
        // assigns a result or returns one directly.
        RestApiResult result = null;

        if (msgDraftUri == null) {
            String error = "sendMessage() msgDraftUri == null";
            Logger3.error(TAG, error);
        } else {

            // The stored draft status is reset before the draft is read and sent, so this send
            // attempt starts from a reset status.
            MessageDraftUtils.getInstance().resetDraftStatus(context, msgDraftUri);
            MessageDraftUtils.DraftData draft = MessageDraftUtils.getInstance().getMsgDraftData(context, msgDraftUri);

            if (draft == null) {
                String error = "sendMessage() failed: message draft error: -301";
                Logger3.error(TAG, error);
                result = new RestApiResult(-301);
            } else if ((draft.toNumbers == null) || (draft.toNumbers.length == 0)) {
                String error = "sendMessage() failed: message draft error: -302";
                Logger3.error(TAG, error);
                result = new RestApiResult(-302);
            } else {

                // Builds one parser per recipient in the same order as draft.toNumbers; any single
                // number that cannot be parsed aborts the whole send with the same -302 code used
                // for an empty list, and the number is masked in the log.
                PhoneParser[] pp = new PhoneParser[draft.toNumbers.length];

                for (int i = 0; i < draft.toNumbers.length; i++) {

                    pp[i] = PhoneParserProvider.createParser(draft.toNumbers[i]);

                    if (pp[i] == null) {
                        String error = "sendMessage() failed: message draft error: -302"
                                + ": Invalid recipient number: "
                                + TextFormatUtils.maskDigits(draft.toNumbers[i]);
                        Logger3.error(TAG, error);
                        result = new RestApiResult(-302);
                        return result;
                    }
                }

                // The sender number must also parse; otherwise the send stops with -303 before any
                // database query or file copy.
                PhoneParser ppFrom = PhoneParserProvider.createParser(draft.fromNumber);
                if (ppFrom == null) {
                    String error = "sendMessage() failed: message draft error: -303";
                    Logger3.error(TAG, error);
                    result = new RestApiResult(-303);
                    return result;
                }

                // A conversationId of -1 skips this lookup. Otherwise the first row of the current
                // mailbox whose REST_conversationId matches and whose MsgID is set supplies
                // draft.messagesId; with no matching row, messagesId keeps the value read from the
                // draft.
                if (draft.conversationId != -1L) {
                    Cursor cursor = context.getContentResolver().query(UriHelper.buildProviderUriForMailbox("messages",
                            UserSettings.getInstanceFor(context).getCurrentMailboxId()),
                            new String[]{"MsgID"},
                            "REST_conversationId = ? AND MsgID IS NOT NULL ",
                            new String[]{String.valueOf(draft.conversationId)},
                            null);
                    if (cursor != null) {
                        try {
                            // Only the first matching row is used; further rows of the same
                            // conversation are ignored.
                            if (cursor.moveToNext()) {
                                draft.messagesId = cursor.getLong(0);
                            }
                        } finally {
                            if (!cursor.isClosed()) {
                                cursor.close();
                            }
                        }
                    }
                }


                // A non-empty path passed in from the intent takes precedence over the path stored
                // in the draft; when both are empty, no attachment is handled and filepath is
                // passed on unchanged.
                String filepath = TextUtils.isEmpty(attachPathFromIntent) ? draft.attachPath : attachPathFromIntent;
                if (!TextUtils.isEmpty(filepath)) {
                    // the copied file's path is sent, null if copying failed
                    String newPath = BitmapUtils.copyImageToInternal(context, filepath);

                    if (newPath != null) {
                        File file = new File(newPath);

                        // The file is checked for readability before its size is measured, so the
                        // statistics event never records an unreadable copy.
                        if(file.canRead()) {
                            long length = FileUtils.getFileSize(file);
                            FlurryEvents.logEventWithNamedParam("Send MMS", "Size", FileUtils.formatFileSize(length));
                        }
                    }

                    // A copy that cannot be read fails the send, so the draft is marked failed
                    // instead of going out without its attachment.
                    if (newPath == null || !new File(newPath).canRead()) {
                        return new RestApiResult(-1);
                    }
                    // filepath becomes the internal copy's path, so the original path is never
                    // passed to the request. The size event is logged only when the copy is
                    // readable.
                    filepath = newPath;
                }

                RestRequestSendMessage req;
                // A messagesId of 0 means no existing message was found, so the request is built
                // without one; any other value selects the constructor that also takes the
                // existing message id.
                if (draft.messagesId == 0L) {
                    req = new RestRequestSendMessage(msgDraftUri,
                            draft.subject, pp, ppFrom, draft.conversationId, filepath);
                } else {
                    req = new RestRequestSendMessage(msgDraftUri,
                            draft.subject, pp, ppFrom, draft.messagesId, draft.conversationId, filepath);
                }

                // The session is looked up per current mailbox at send time, so a mailbox without
                // an active session gets INVALID_SESSION_STATE and nothing is sent.
                RestSession s = RestSession.get(UserSettings.getInstanceFor(context).getCurrentMailboxId());
                if (s == null) {
                    String error = "sendMessage() failed: error -202 Invalid Session State";
                    Logger3.error(TAG, error);
                    result = new RestApiResult(RestApiErrorCodes.INVALID_SESSION_STATE);
                } else if (!s.sendRequest(req)) {
                    int res = req.getResult();
                    String error = "sendMessage() failed: error " + res
                            + ": " + RestApiErrorCodes.getMsg(res);
                    Logger3.error(TAG, error);
                    result = new RestApiResult(res);
                } else {
                    // On success the result carries the request id rather than an error code, so
                    // callers can match it against later request completion.
                    long id = req.getId();
                    ReleaseLogger.verbose(TAG, "sendMessage() OK: request_id = " + id);
                    result = new RestApiResult(id);
                }
            }
        }

        return result;
    }

    @Override
    public RestApiResult getMessageList(Context context, int type, int recordCount) {
        // Maps the numeric list type to REST message types and an optional direction, then
        // requests a full sync of that list.
        Logger3.info(TAG, "getMessageList(): type: " + type + ", recordCount " + recordCount);

        RestRequestFSync req;
        // Stays null for the SMS and Pager types, so only the voicemail and fax lists pass a
        // direction filter to the request.
        String direction = null;
        String[] messageTypes;

        switch (type) {

            case 1:
                messageTypes = new String[]{"VoiceMail"};
                direction = "Inbound";
                break;

            case 2:
                messageTypes = new String[]{"Fax"};
                direction = "Inbound";
                break;

            case 10:
                messageTypes = new String[]{"SMS"};
                break;

            case 20:
                messageTypes = new String[]{"Pager"};
                break;

            // Type 9999 asks for SMS and Pager together in one request, for example a combined
            // text list, and passes no direction.
            case 9999:
                messageTypes = new String[]{"SMS", "Pager"};
                break;

            // Any type outside 1, 2, 10, 20 and 9999 returns -304 before a request is built or a
            // session is looked up.
            default:
                String error = "getMessageList(): Error -304 Invalid message type";
                Logger3.error(TAG, error);
                return new RestApiResult(-304);
        }

        // The request carries the original type as well as the mapped message types, so its
        // handling can tell the combined 9999 list from the plain SMS list.
        req = new RestRequestFSync(type, messageTypes, recordCount, direction);

        RestApiResult result;
        RestSession s = RestSession.get(UserSettings.getInstanceFor(context).getCurrentMailboxId());
        if (s == null) {
            String error = "getMessageList() failed: error -202 Invalid Session State";
            Logger3.error(TAG, error);
            result = new RestApiResult(RestApiErrorCodes.INVALID_SESSION_STATE);
        } else if (!s.sendRequest(req)) {
            int res = req.getResult();
            String error = "getMessageList() failed: error " + res
                    + ": " + RestApiErrorCodes.getMsg(res);
            Logger3.error(TAG, error);
            result = new RestApiResult(res);
        } else {
            long id = req.getId();
            ReleaseLogger.verbose(TAG, "getMessageList() OK: request_id = " + id);
            result = new RestApiResult(id);
        }

        return result;
    }

    @Override
    public RestApiResult syncMessageList(Context context, int type) {
        Logger3.info(TAG, "syncMessageList(): type: " + type);
        // A recordCount of 0 makes iSyncMessageList build the incremental request without a record
        // count.
        return iSyncMessageList(context, type, 0);
    }

    @Override
    public RestApiResult expandMessageList(Context context, int type, int recordCount) {
        Logger3.info(TAG, "expandMessageList(): type: " + type + "; recordCount = " + recordCount);
        // Shares the incremental path with syncMessageList; a recordCount of 0 or below behaves
        // exactly like a plain sync.
        return iSyncMessageList(context, type, recordCount);
    }

    /**
     * Reads the stored sync token of the given list type from the message_list row of the current
     * mailbox. It returns null when the query gives no cursor or no row, and otherwise the first
     * row's token, which may be empty after onInvalidSyncToken has cleared it.
     */
    private String getSyncToken(Context context, int type) {
        String syncToken = null;

        // The type is concatenated into the selection as an int, so no selection arguments are
        // needed.
        Cursor cursor = context.getContentResolver().query(UriHelper.buildProviderUriForMailbox("message_list",
                UserSettings.getInstanceFor(context).getCurrentMailboxId()),
                new String[]{"REST_syncToken"},
                "RCM_message_list_type=" + type,
                null,
                null);

        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                syncToken = cursor.getString(0);
                cursor.close();
            }
        }

        return syncToken;
    }

    /**
     * Syncronized on mLock.
     */
    public void onInvalidSyncToken(Context context, int type, String syncToken) {

        // An empty reported token cannot match a stored one, so the method returns before touching
        // the database; a null context also returns without effect.
        if (TextUtils.isEmpty(syncToken)) {
            return;
        }

        if (context == null) {
            return;
        }

        synchronized (mLock) {

            // The query runs inside the lock so the row read here is the same row that is updated
            // below, with no other report interleaved.
            Cursor cursor = context.getContentResolver().query(
                    UriHelper.buildProviderUriForMailbox("message_list", UserSettings.getInstanceFor(context).getCurrentMailboxId()),
                    new String[]{
                            "_id",
                            "REST_syncToken"
                    },
                    "RCM_message_list_type=" + type,
                    null,
                    null
            );

            if (cursor == null) {
                Logger3.warn(TAG, "onInvalidSyncToken(): type: " + type + " : no records");
                return;
            }

            if (!cursor.moveToFirst()) {
                cursor.close();
                Logger3.warn(TAG, "onInvalidSyncToken(): type: " + type + " : no records");
                return;
            }

            // The row id is kept so the update below targets exactly this row through an
            // id-specific URI rather than a selection.
            long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
            String invalidToken = cursor.getString(cursor.getColumnIndex("REST_syncToken"));
            cursor.close();

            // An empty stored token means an earlier report already cleared it, so nothing is
            // written a second time.
            if (TextUtils.isEmpty(invalidToken)) {
                Logger3.warn(TAG, "onInvalidSyncToken(): type: " + type + " : invalid token already removed.");
                return;
            }

            // Only a stored token equal to the reported one is cleared; if a newer sync has
            // already stored a different token, that newer token is kept.
            if (!TextUtils.equals(invalidToken, syncToken)) {
                Logger3.warn(TAG, "onInvalidSyncToken(): type: " + type + " : invalid token not equal to stored.");
                return;
            }

            ContentValues cv = new ContentValues();
            // The token is set to an empty string rather than removed, and iSyncMessageList treats
            // an empty token as -306, so the next incremental sync of this type is refused until a
            // new token is stored.
            cv.put("REST_syncToken", "");

            int count = context.getContentResolver().update(UriHelper.buildProviderUriForMailboxWithId("message_list",
                            UserSettings.getInstanceFor(context).getCurrentMailboxId(),
                            rowId),
                    cv,
                    null,
                    null);

            Logger3.warn(TAG, "onInvalidSyncToken(): type: " + type + " : invalid token removed : count=" + count);

        }

    }

    /**
     * Shared by syncMessageList and expandMessageList: it checks the type, reads the stored token,
     * and sends an incremental sync request that continues from that token.
     */
    private RestApiResult iSyncMessageList(Context context, int type, int recordCount) {
        Logger3.info(TAG, "iSyncMessageList(): type: " + type + "; recordCount = " + recordCount);

        RestApiResult result;
        RestRequestISync req;

        switch (type) {

            // Accepts the same five list types as getMessageList; any other type returns -304
            // without reading a token.
            case 1:
            case 2:
            case 10:
            case 20:
            case 9999:

                String syncToken = getSyncToken(context, type);
                // A missing row and a cleared token both return -306 and differ only in the log
                // text, so callers cannot tell them apart from the code.
                if (syncToken == null) {
                    String error = "iSyncMessageList(): Error -306 No syncToken";
                    Logger3.error(TAG, error);
                    return new RestApiResult(-306);
                }
                if (TextUtils.isEmpty(syncToken)) {
                    String error = "iSyncMessageList(): Error -306 Empty syncToken";
                    Logger3.error(TAG, error);
                    return new RestApiResult(-306);
                }
                // A positive recordCount selects the constructor that limits the number of
                // records; 0 or a negative value uses the one without a limit.
                if (recordCount > 0) {
                    req = new RestRequestISync(type, syncToken, recordCount);
                } else {
                    req = new RestRequestISync(type, syncToken);
                }
                break;

            default:
                String error = "iSyncMessageList(): Error -304 Invalid message type";
                Logger3.error(TAG, error);
                return new RestApiResult(-304);
        }

        // The token is read before the session is looked up, so a missing token reports -306 even
        // when no session exists.
        RestSession s = RestSession.get(UserSettings.getInstanceFor(context).getCurrentMailboxId());
        if (s == null) {
            String error = "iSyncMessageList() failed: error -202 Invalid Session State";
            Logger3.error(TAG, error);
            result = new RestApiResult(RestApiErrorCodes.INVALID_SESSION_STATE);
        } else if (!s.sendRequest(req)) {
            int res = req.getResult();
            String error = "iSyncMessageList() failed: error " + res
                    + ": " + RestApiErrorCodes.getMsg(res);
            Logger3.error(TAG, error);
            result = new RestApiResult(res);
        } else {
            long id = req.getId();
            ReleaseLogger.verbose(TAG, "iSyncMessageList() OK: request_id = " + id);
            result = new RestApiResult(id);
        }

        return result;
    }

    @Override
    public RestApiResult getConversationList(Context context, long conversationId, int recordCount) {
        Logger3.info(TAG, "getConversationList(): conversationId: " + TextFormatUtils.maskLong(conversationId) + ", recordCount " + recordCount);

        // Requests a full sync of one conversation; the id is not checked against local rows
        // before sending.
        RestRequestFSync req = new RestRequestFSync(conversationId, recordCount);

        RestApiResult result;
        RestSession s = RestSession.get(UserSettings.getInstanceFor(context).getCurrentMailboxId());
        if (s == null) {
            String error = "getConversationList() failed: error -202 Invalid Session State";
            Logger3.error(TAG, error);
            result = new RestApiResult(RestApiErrorCodes.INVALID_SESSION_STATE);
        } else if (!s.sendRequest(req)) {
            int res = req.getResult();
            String error = "getConversationList() failed: error " + res
                    + ": " + RestApiErrorCodes.getMsg(res);
            Logger3.error(TAG, error);
            result = new RestApiResult(res);
        } else {
            long id = req.getId();
            ReleaseLogger.verbose(TAG, "getConversationList() OK: request_id = " + id);
            result = new RestApiResult(id);
        }

        return result;
    }

    @Override
    public RestApiResult syncConversationList(Context context, long conversationId) {
        Logger3.info(TAG, "syncConversationList(): conversationId: " + TextFormatUtils.maskLong(conversationId));
        // Passing 0 makes iSyncConversationList build the request without a record count.
        return iSyncConversationList(context, conversationId, 0);
    }

    @Override
    public RestApiResult expandConversationList(Context context, long conversationId, int recordCount) {
        Logger3.info(TAG, "expandConversationList(): conversationId: " + TextFormatUtils.maskLong(conversationId) + "; recordCount = " + recordCount);
        // A recordCount of 0 or below makes this behave like syncConversationList.
        return iSyncConversationList(context, conversationId, recordCount);
    }

    /**
     * Works like iSyncMessageList but reads the token from the message_conversations row whose
     * RCM_conversationId matches, and builds the request from the conversation id instead of a
     * list type.
     */
    private RestApiResult iSyncConversationList(Context context, long conversationId, int recordCount) {
        Logger3.info(TAG, "iSyncConversationList(): conversationId: " + TextFormatUtils.maskLong(conversationId) + "; recordCount = " + recordCount);

        RestApiResult result;

        Cursor cursor = context.getContentResolver().query(UriHelper.buildProviderUriForMailbox("message_conversations",
                UserSettings.getInstanceFor(context).getCurrentMailboxId()),
                new String[]{"REST_syncToken"},
                "RCM_conversationId=" + conversationId,
                null,
                null);

        // A null cursor and an empty result both return -306; the cursor is closed first when it
        // exists.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            String error = "iSyncConversationList(): Error -306 No syncToken";
            Logger3.error(TAG, error);
            return new RestApiResult(-306);
        }

        // The cursor is closed as soon as the token is read, so it is not kept open across the
        // network call.
        String syncToken = cursor.getString(0);
        cursor.close();
        if (TextUtils.isEmpty(syncToken)) {
            String error = "iSyncConversationList(): Error -306 Empty syncToken";
            Logger3.error(TAG, error);
            return new RestApiResult(-306);
        }

        RestRequestISync req;
        // A positive recordCount adds a limit; otherwise the unlimited constructor is used.
        if (recordCount > 0) {
            req = new RestRequestISync(conversationId, syncToken, recordCount);
        } else {
            req = new RestRequestISync(conversationId, syncToken);
        }

        RestSession s = RestSession.get(UserSettings.getInstanceFor(context).getCurrentMailboxId());
        if (s == null) {
            String error = "iSyncConversationList() failed: error -202 Invalid Session State";
            Logger3.error(TAG, error);
            result = new RestApiResult(RestApiErrorCodes.INVALID_SESSION_STATE);
        } else if (!s.sendRequest(req)) {
            int res = req.getResult();
            String error = "iSyncConversationList() failed: error " + res
                    + ": " + RestApiErrorCodes.getMsg(res);
            Logger3.error(TAG, error);
            result = new RestApiResult(res);
        } else {
            long id = req.getId();
            ReleaseLogger.verbose(TAG, "iSyncConversationList() OK: request_id = " + id);
            result = new RestApiResult(id);
        }

        return result;
    }

    @Override
    public RestApiResult deleteMessage(Context context, long messageId) {
        Logger3.info(TAG, "deleteMessage(): messageId = " + messageId);

        // The single-id form sends the id as given, with no emptiness check, unlike the array and
        // collection forms.
        RestRequestDeleteMessage req = new RestRequestDeleteMessage(messageId);

        RestApiResult result;
        RestSession s = RestSession.get(UserSettings.getInstanceFor(context).getCurrentMailboxId());
        if (s == null) {
            String error = "deleteMessage() failed: error -202 Invalid Session State";
            Logger3.error(TAG, error);
            result = new RestApiResult(RestApiErrorCodes.INVALID_SESSION_STATE);
        } else if (!s.sendRequest(req)) {
            int res = req.getResult();
            String error = "deleteMessage() failed: error " + res
                    + ": " + RestApiErrorCodes.getMsg(res);
            Logger3.error(TAG, error);
            result = new RestApiResult(res);
        } else {
            long id = req.getId();
            ReleaseLogger.verbose(TAG, "deleteMessage() OK: request_id = " + id);
            result = new RestApiResult(id);
        }

        return result;
    }

    @Override
    public RestApiResult deleteMessage(Context context, long[] messageId) {
        Logger3.info(TAG, "deleteMessage(long[])...");

        RestApiResult result;

        // A null or empty array returns -316 without looking up a session.
        if ((messageId == null) || (messageId.length == 0)) {
            String error = "deleteMessage() failed: error -316: empty message list";
            Logger3.error(TAG, error);
            result = new RestApiResult(-316);
        } else {

            // All ids go into one delete request, so they succeed or fail together at the send
            // step.
            RestRequestDeleteMessage req = new RestRequestDeleteMessage(messageId);

            RestSession s = RestSession.get(UserSettings.getInstanceFor(context).getCurrentMailboxId());
            if (s == null) {
                String error = "deleteMessage() failed: error -202 Invalid Session State";
                Logger3.error(TAG, error);
                result = new RestApiResult(RestApiErrorCodes.INVALID_SESSION_STATE);
            } else if (!s.sendRequest(req)) {
                int res = req.getResult();
                String error = "deleteMessage() failed: error " + res
                        + ": " + RestApiErrorCodes.getMsg(res);
                Logger3.error(TAG, error);
                result = new RestApiResult(res);
            } else {
                long id = req.getId();
                ReleaseLogger.verbose(TAG, "deleteMessage() OK: request_id = " + id);
                result = new RestApiResult(id);
            }
        }

        return result;
    }

    @Override
    public RestApiResult deleteMessage(Context context, Collection<Long> messageId) {
        Logger3.info(TAG, "deleteMessage(Collection<Long>)...");

        RestApiResult result;

        // A null or empty collection returns -316 here, the same code the array form uses.
        if ((messageId == null) || (messageId.size() == 0)) {
            String error = "deleteMessage() failed: error -316: empty message list";
            Logger3.error(TAG, error);
            result = new RestApiResult(-316);
        } else {
            int i = 0;
            // Copies the ids in iteration order into a long array and delegates to the array form,
            // so both paths share one request type and one set of error codes; each element must
            // be non-null, because unboxing a null Long throws NullPointerException.
            long[] array = new long[messageId.size()];
            for (Iterator<Long> iterator = messageId.iterator(); iterator.hasNext(); i++) {
                array[i] = (long) iterator.next();
            }

            // The array is non-empty at this point, so the array form's -316 check does not
            // trigger again.
            result = this.deleteMessage(context, array);
        }

        return result;
    }

    @Override
    public RestApiResult batchSetReadStatus(Context context, Long[] messageId, boolean isRead) {
        // Sends one batch update for all given ids; the array is passed as is with no null or
        // emptiness check, and the log text uses the setReadStatus name.
        RestRequestBatchUpdateMessages req = new RestRequestBatchUpdateMessages(messageId, isRead);

        RestApiResult result;
        RestSession s = RestSession.get(UserSettings.getInstanceFor(context).getCurrentMailboxId());
        if (s == null) {
            String error = "setReadStatus() failed: error -202 Invalid Session State";
            Logger3.error(TAG, error);
            result = new RestApiResult(RestApiErrorCodes.INVALID_SESSION_STATE);
        } else if (!s.sendRequest(req)) {
            int res = req.getResult();
            String error = "setReadStatus() failed: error " + res
                    + ": " + RestApiErrorCodes.getMsg(res);
            Logger3.error(TAG, error);
            result = new RestApiResult(res);
        } else {
            long id = req.getId();
            ReleaseLogger.verbose(TAG, "setReadStatus() OK: request_id = " + id);
            result = new RestApiResult(id);
        }

        return result;
    }

    @Override
    public RestApiResult setReadStatus(Context context, long messageId, boolean isRead) {
        Logger3.info(TAG, "setReadStatus(): messageId = " + TextFormatUtils.maskLong(messageId)
                + ", isRead = " + isRead);

        // A single id is wrapped in a one-element array, so single and batch read updates use the
        // same request type.
        RestRequestBatchUpdateMessages req = new RestRequestBatchUpdateMessages(new Long[]{messageId}, isRead);

        RestApiResult result;
        RestSession s = RestSession.get(UserSettings.getInstanceFor(context).getCurrentMailboxId());
        if (s == null) {
            String error = "setReadStatus() failed: error -202 Invalid Session State";
            Logger3.error(TAG, error);
            result = new RestApiResult(RestApiErrorCodes.INVALID_SESSION_STATE);
        } else if (!s.sendRequest(req)) {
            int res = req.getResult();
            String error = "setReadStatus() failed: error " + res
                    + ": " + RestApiErrorCodes.getMsg(res);
            Logger3.error(TAG, error);
            result = new RestApiResult(res);
        } else {
            long id = req.getId();
            ReleaseLogger.verbose(TAG, "setReadStatus() OK: request_id = " + id);
            result = new RestApiResult(id);
        }

        return result;
    }

    @Override
    public RestApiResult getMessageAttachment(Context context, long messageId) {
        Logger3.info(TAG, "getMessageAttachment(): messageId = " + messageId);

        String attachmentUri;
        String trancriptionUri;

        // Reads the message row by MsgID in the current mailbox; the status, availability,
        // transcription and URI columns all come from this one cursor.
        Cursor cursor = context.getContentResolver().query(UriHelper.buildProviderUriForMailbox("messages", UserSettings.getInstanceFor(context).getCurrentMailboxId()),
                new String[]{
                        "sync_status",
                        "file_path",
                        "REST_availability",
                        "REST_attachment_id",
                        "REST_transcription_id",
                        "REST_transcription_sync_status",
                        "REST_transcription_status",
                        "REST_attachment_uri",
                        "REST_transcription_content_uri"},
                "MsgID=" + messageId,
                null,
                null);

        // A null cursor and a missing row both return -307, and the cursor is closed first where
        // one exists.
        if (cursor == null) {
            String error = "getMessageAttachment(): error -307 invalid messageId";
            Logger3.error(TAG, error);
            return new RestApiResult(-307);
        }

        if (!cursor.moveToFirst()) {
            cursor.close();
            String error = "getMessageAttachment(): error -307 invalid messageId";
            Logger3.error(TAG, error);
            return new RestApiResult(-307);
        }

        int availability = cursor.getInt(cursor.getColumnIndex("REST_availability"));
        // Any non-zero availability is reported as -308 before transcription or attachment
        // handling starts.
        if (availability != 0) {
            cursor.close();
            String error = "getMessageAttachment(): error -308 message deleted";
            Logger3.error(TAG, error);
            return new RestApiResult(-308);
        }

        // Transcription handling runs before the attachment checks below, so a transcription load
        // can start even when this call then returns -309, -310 or -311.
        int transcriptionSyncStatus = cursor.getInt(cursor.getColumnIndex("REST_transcription_sync_status"));
        String transcriptionRawStatus = cursor.getString(cursor.getColumnIndex("REST_transcription_status"));

        // transcription is loaded unless it is already loading (1) or loaded (2)
        if (transcriptionSyncStatus != 1 && transcriptionSyncStatus != 2) {
            trancriptionUri = cursor.getString(cursor.getColumnIndex("REST_transcription_content_uri"));
            DatabaseTables.TranscriptionStatus transcriptionStatus = DatabaseTables.getTranscriptionStatus(transcriptionRawStatus);

            // A load starts only when a transcription URI is stored and the stored status counts
            // as completed; the sync status is set to 1 before sending, so a second call while
            // loading skips this block.
            if (!TextUtils.isEmpty(trancriptionUri) && MessageRecord.isCompletedStatus(transcriptionStatus)) {
                MessageUtils.updateTranscriptionSyncStatus(context, messageId, 1);

                RestSession s = RestSession.get(UserSettings.getInstanceFor(context).getCurrentMailboxId());
                if (s != null) {
                    RestRequestGetMessageTranscription getMessageTranscriptionRequest = new RestRequestGetMessageTranscription(messageId, trancriptionUri);

                    if (s.sendRequest(getMessageTranscriptionRequest)) {
                        Logger3.info(TAG, "getMessageAttachment(); transcription start loading successful; requestId: " + getMessageTranscriptionRequest.getId());
                    } else {
                        int res = getMessageTranscriptionRequest.getResult();
                        Logger3.error(TAG, "getMessageAttachment(); transcription loading failed. Error: " + res + "; " + RestApiErrorCodes.getMsg(res));

                        // When the session refuses the request, its onCompletion is run here with
                        // the result sendRequest left on it, because the session will not run it.
                        getMessageTranscriptionRequest.onCompletion();
                    }
                } else {
                    // With no session, a request is still built so that its onCompletion runs with
                    // INVALID_SESSION_STATE set as its result.
                    RestRequestGetMessageTranscription getMessageTranscriptionRequest = new RestRequestGetMessageTranscription(messageId, trancriptionUri);
                    getMessageTranscriptionRequest.setResult(RestApiErrorCodes.INVALID_SESSION_STATE);
                    getMessageTranscriptionRequest.onCompletion();
                }
            }
        }
        int syncStatus = cursor.getInt(cursor.getColumnIndex("sync_status"));

        // A status of 1 returns -309, so a second call does not start a duplicate download while
        // one is running.
        if (syncStatus == 1) {
            cursor.close();
            String error = "getMessageAttachment(): error -309 message is loading";
            Logger3.error(TAG, error);
            return new RestApiResult(-309);
        }

        // A status of 2 counts as already loaded only when the stored file still exists; an empty
        // path, a missing file or an exception while checking falls through and loads the
        // attachment again.
        if (syncStatus == 2) {

            String path = cursor.getString(cursor.getColumnIndex("file_path"));

            if (TextUtils.isEmpty(path)) {
                Logger3.warn(TAG, "getMessageAttachment(): SYNC_STATUS_LOADED but file_path is empty; re-load");
            } else {
                boolean fileExists = false;
                try {
                    File file = new File(path);
                    fileExists = file.exists();
                } catch (Throwable ex) {
                    Logger3.debugWithException(TAG, "getMessageAttachment(): error checking file: " + ex.toString() + "; re-load", ex);
                }

                if (fileExists) {
                    cursor.close();
                    String error = "getMessageAttachment(): error -310 message already loaded";
                    Logger3.error(TAG, error);
                    return new RestApiResult(-310);
                }
            }
        }

        attachmentUri = cursor.getString(cursor.getColumnIndex("REST_attachment_uri"));

        // Without a stored attachment URI there is nothing to fetch, so -311 is returned and the
        // row is left as it was.
        if (TextUtils.isEmpty(attachmentUri)) {
            cursor.close();
            String error = "getMessageAttachment(): error -311 no attachment";
            Logger3.error(TAG, error);
            return new RestApiResult(-311);
        }

        cursor.close();

        // The row is marked as loading before the request is sent, so a concurrent call sees
        // status 1 and returns -309; the separate field update writes the same value 1 to the
        // sync_status column directly.
        MessageUtils.updateSyncStatus(context, messageId, 1, false);
        MessageUtils.updateMessageIntField(context, messageId,
                "sync_status", 1);

        RestRequestGetMessageAttachment req = new RestRequestGetMessageAttachment(messageId, attachmentUri);

        RestApiResult result;
        RestSession s = RestSession.get(UserSettings.getInstanceFor(context).getCurrentMailboxId());
        // With no session the request never runs, so its result is set to INVALID_SESSION_STATE
        // and onCompletion is called here, leaving its completion handling to deal with the row
        // already marked as loading.
        if (s == null) {
            String error = "getMessageAttachment() failed: error -202 Invalid Session State";
            Logger3.error(TAG, error);
            req.setResult(RestApiErrorCodes.INVALID_SESSION_STATE);
            req.onCompletion();
            result = new RestApiResult(RestApiErrorCodes.INVALID_SESSION_STATE);
        } else if (!s.sendRequest(req)) {
            int res = req.getResult();
            String error = "getMessageAttachment() failed: error " + res
                    + ": " + RestApiErrorCodes.getMsg(res);
            Logger3.error(TAG, error);

            // The session refused the request, so onCompletion is called here with the result
            // sendRequest left on it, for the same reason as in the no-session branch.
            req.onCompletion();

            result = new RestApiResult(res);
        } else {
            long id = req.getId();
            ReleaseLogger.verbose(TAG, "getMessageAttachment() OK: request_id = " + id);
            result = new RestApiResult(id);
        }

        return result;
    }

}
