/*
 * Declares the messaging API as an abstract type. It holds integer codes for message types and
 * list filters, action strings, and abstract operations that list, sync, expand, send, mark read,
 * fetch attachments for and delete messages, each returning a RestApiResult. Callers get the
 * concrete implementation through getInstance, which hands back MsgApiRest's instance.
 */
package com.lorsatec.android.restapi;

import android.content.Context;
import android.net.Uri;

import com.lorsatec.android.restapi.messaging.MsgApiRest;

import java.util.Collection;

public abstract class MsgAPI {
    private static final String TAG = "[RC]" + MsgAPI.class.getSimpleName();

    /**
     * Type codes are a separate numbering from the MESSAGE_LIST_* values below (for example, SMS
     * is type 10 but list value 4), so the two sets must not be swapped.
     */
    public static final int MESSAGE_TYPE_VOICE = 1;
    public static final int MESSAGE_TYPE_FAX = 2;
    public static final int MESSAGE_TYPE_SMS = 10;
    public static final int MESSAGE_TYPE_PAGER = 20;
    public static final int MESSAGE_TYPE_SMS_PAGER = 9999;

    /**
     * The other list values are single bits (1, 2, 4, 8), so they can be OR-ed together; TEXT is
     * SMS | PAGER, 4 + 8 = 12.
     */
    public static final int MESSAGE_LIST_TEXT = 12;
    public static final int MESSAGE_LIST_PAGER = 8;
    public static final int MESSAGE_LIST_SMS = 4;
    public static final int MESSAGE_LIST_FAX = 2;
    public static final int MESSAGE_LIST_VOICE = 1;

    public static final String ACTION_GET_MESSAGE_LIST_DONE = "com.ixlevan.android.intent.action.ACTION_GET_MESSAGE_LIST_DONE";
    public static final String ACTION_SYNC_MESSAGE_LIST_DONE = "com.ixlevan.android.intent.action.ACTION_SYNC_MESSAGE_LIST_DONE";
    public static final String ACTION_EXPAND_MESSAGE_LIST_DONE = "com.ixlevan.android.intent.action.ACTION_EXPAND_MESSAGE_LIST_DONE";
    public static final String ACTION_GET_MESSAGE_VMT_DONE = "com.ixlevan.android.intent.action.ACTION_GET_MESSAGE_VMT_DONE";
    public static final String ACTION_GET_CONVERSATION_LIST_DONE = "com.ixlevan.android.intent.action.ACTION_GET_CONVERSATION_LIST_DONE";
    public static final String ACTION_SYNC_CONVERSATION_LIST_DONE = "com.ixlevan.android.intent.action.ACTION_SYNC_CONVERSATION_LIST_DONE";
    public static final String ACTION_EXPAND_CONVERSATION_LIST_DONE = "com.ixlevan.android.intent.action.ACTION_EXPAND_CONVERSATION_LIST_DONE";
    public static final String ACTION_SEND_MESSAGE_DONE = "com.ixlevan.android.intent.action.ACTION_SEND_MESSAGE_DONE";
    public static final String ACTION_SEND_FAX_DONE = "com.ixlevan.android.intent.action.ACTION_SEND_FAX_DONE";
    public static final String ACTION_SET_READ_STATUS_DONE = "com.ixlevan.android.intent.action.ACTION_SET_READ_STATUS_DONE";
    public static final String ACTION_DELETE_MESSAGE_DONE = "com.ixlevan.android.intent.action.ACTION_DELETE_MESSAGE_DONE";
    public static final String ACTION_BATCH_SET_READ_STATUS_DONE = "com.ixlevan.android.intent.action.ACTION_BATCH_SET_READ_STATUS_DONE";
    public static final String ACTION_GET_MESSAGE_ATTACHMENT_DONE = "com.ixlevan.android.intent.action.ACTION_GET_MESSAGE_ATTACHMENT_DONE";

    public static final String ACTION_LOGOUT = "com.ixlevan.android.intent.action.ACTION_LOGOUT";
    public static final String ACTION_FINISH_TEXT_MESSAGE_ACTIVITY = "com.ixlevan.android.intent.action.ACTION_FINISH_TEXT_MESSAGE_ACTIVITY";

    public static final String ACTION_RESEND_MESSAGE = "com.ixlevan.android.intent.action.ACTION_RESEND_MESSAGE";

    /**
     * Draft URIs come in two forms: one for a draft tied to an existing conversation, identified
     * by callerHash, and one for a new message.
     */
    public abstract Uri getConversationDraftUri(Context context, long callerHash);
    public abstract Uri getNewMsgDraftUri(Context mContext);

    /**
     * The get/sync/expand trios take the same selector: a message type for the message list, or a
     * callerHash for one conversation; sync takes no pageSize.
     */
    public abstract RestApiResult getMessageList(Context mContext, int messageType, int pageSize);
    public abstract RestApiResult syncMessageList(Context mContext, int messageType);
    public abstract RestApiResult expandMessageList(Context mContext, int messageType, int pageSize);
    public abstract RestApiResult getConversationList(Context mContext, long callerHash, int pageSize);
    public abstract RestApiResult syncConversationList(Context mContext, long callerHash);
    public abstract RestApiResult expandConversationList(Context mContext, long callerHash, int pageSize);
    /**
     * The message to send is passed as a Uri rather than as text, along with the recipients as one
     * String.
     */
    public abstract RestApiResult sendMessage(Context context, Uri textMessageToSend, String recipientExtNumbersList);

    public abstract RestApiResult setReadStatus(Context context, long messageId, boolean readStatus);
    /**
     * The batch variant takes boxed Long ids, so a null element in the array is possible for
     * callers to pass.
     */
    public abstract RestApiResult batchSetReadStatus(Context context, Long[] messageIds, boolean readStatus);
    public abstract RestApiResult getMessageAttachment(Context context, long messageId);
    public abstract RestApiResult deleteMessage(Context context, long messageId);
    /**
     * These overloads delete by caller hashes, as an array or a collection, while the one above
     * deletes a single message by id.
     */
    public abstract RestApiResult deleteMessage(Context context, long[] callerHashes);
    public abstract RestApiResult deleteMessage(Context context, Collection<Long> callerHashes);

    /**
     * Nothing is cached here: each call delegates to MsgApiRest.getInstance().
     */
    public static MsgAPI getInstance() {
        return MsgApiRest.getInstance();
    }
}
