/*
 * Fetches one message's transcription text with a GET to the caller's URI and reads the whole body
 * as a string in onResponse. onCompletion then merges the transport error with any body error
 * through getResult. It records a sync status for the message and writes that status, plus the
 * text on success, into the mailbox's messages table. It then broadcasts a done intent carrying
 * the request id, message id, error code and success flag. onResponse has to run before
 * onCompletion, since it sets both mText and the body error.
 */
package com.lorsatec.android.restapi.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.messages.MessageUtils;
import com.ixlevan.android.provider.UriHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Scanner;

import org.apache.http.Header;
import org.apache.http.HttpMessage;

/**
 * Request to get a message transcription.
 * Broadcasts com.ixlevan.android.intent.action.ACTION_GET_MESSAGE_VMT_DONE during {@link #onCompletion()}
 * and updates the messages table with the transcription sync status and text.
 */
public class RestRequestGetMessageTranscription extends RestRequest {

    private static final String TAG = "[RC]RestRequestGetMessageTranscription";

    private static final String REQUEST_URL_PATH_TEMPLATE = "/restapi/v1.0/account/~/extension/~/message-store/%s/content/%s";

    private static final String HEADER_ACCEPT = "Accept";
    /**
     * Sent by onHeaderForming so the server may answer with JSON or plain text.
     */
    private static final String HEADER_ACCEPT_VALUE = "application/json; indent=2, application/json, text/plain";

    /**
     * Used as given by both getPath and getURI.
     */
    private final String mRequestUrlPath;
    /**
     * Mailbox used by onCompletion when the settings report mailbox 0 at completion time.
     */
    private long mLastMailboxId;
    private long mMessageId;
    /**
     * Response body; it stays null when onResponse sees no positive content length.
     */
    private String mText;

    /**
     * Body-level error code, 0 for none; getResult only consults it when the base request reports
     * no error.
     */
    private int mResult = 0;

    /**
     * messageId is the MsgID key used for the database update and the broadcast extra.
     */
    public RestRequestGetMessageTranscription(long messageId, final String transcriptionUri) {
        super(HttpMethod.GET, TAG, LogHttp.ALL, LogHttp.HEADER_ONLY);
        mRequestUrlPath = transcriptionUri;
        mMessageId = messageId;
        // The field still holds its default 0 here, so the mailbox id is always read from the user
        // settings at construction.
        if (mLastMailboxId == 0) {
            mLastMailboxId = UserSettings.getInstance().getCurrentMailboxId();
        }
    }

    @Override
    public String getPath() {
        return mRequestUrlPath;
    }

    @Override
    public String getURI() {
        return mRequestUrlPath;
    }

    @Override
    public void onResponse(Reader reader, InputStream stream, String contentType, String contentEncoding, long contentLength, Header[] headers) throws IOException {
        if (SharedState.debugEnabled) {
            Logger3.info(TAG, "onResponse(): contentType: " + contentType + "; contentEncoding: " + contentEncoding + "; length: " + contentLength);
        }

        // Any non-positive length, including a negative one, sets error -312 and reads nothing, so
        // onCompletion then reports failure.
        if (contentLength > 0) {
            mText = convertStreamToString(stream);
            if (SharedState.debugEnabled) {
                Logger3.info(TAG, "onResponse(): response body: " + mText);
            }
        } else {
            Logger3.error(TAG, "onResponse(): error -312; Invalid content length: " + contentLength);
            mResult = -312;
        }

    }

    @Override
    public void onCompletion() {
        Logger3.info(TAG, "onCompletion()");

        Context context = IxleVanApp.getAppContext();
        Intent intent = new Intent("com.ixlevan.android.intent.action.ACTION_GET_MESSAGE_VMT_DONE");
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_REQUEST_ID", getId());
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MESSAGE_ID", mMessageId);

        // A transport error takes precedence over a body error, as decided in getResult.
        int errorCode = getResult();
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", errorCode);

        // Status 2 on success and 3 on any error; the same value goes to MessageUtils and to the
        // table column.
        int status;
        if (errorCode == 0) {
            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_SUCCESS", true);
            status = 2;
        } else {
            Logger3.error(TAG, "onCompletion(); error code: " + errorCode + "; " + RestApiErrorCodes.getMsg(errorCode));
            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);
            status = 3;
        }

        MessageUtils.updateTranscriptionSyncStatus(context, mMessageId, status);

        // write transcription in DB
        ContentValues values = new ContentValues();
        values.put("REST_transcription_sync_status", status);
        // Text is put only on success, so a failed fetch updates the status column and leaves any
        // stored text untouched.
        if (errorCode == 0) {
            values.put("REST_transcription_text", mText);
        }

        // Example: settings report 0 and mLastMailboxId is 7, so the update targets mailbox 7;
        // settings report 9, so both become 9.
        long currentMailboxId = UserSettings.getInstance().getCurrentMailboxId();
        if (currentMailboxId != 0) {
            mLastMailboxId = currentMailboxId;
        }
        final Uri mailboxUri = UriHelper.buildProviderUriForMailbox("messages", (currentMailboxId != 0) ? currentMailboxId : mLastMailboxId);
        // Matches the row by MsgID; updatedRows is 0 when no such message exists in that mailbox.
        int updatedRows = context.getContentResolver().update(mailboxUri, values, "MsgID = ?",
                new String[]{String.valueOf(mMessageId)});

        if (SharedState.debugEnabled) {
            Logger3.info(TAG, "messageId: " + mMessageId + "; updated count: " + updatedRows + "; syncStatus: " + status
                    + "; mailboxId: " + currentMailboxId + "; mLastMailboxId" + mLastMailboxId);
        }
        // Sent after the table update, so receivers that read the table find the new status.
        context.sendBroadcast(intent);
        Logger3.info(TAG, "onCompletion(); finish()");
    }

    @Override
    public int getResult() {
        // Example: base 0 and mResult -312 give -312; a nonzero base result is returned as is,
        // whatever mResult holds.
        int errorCode = super.getResult();
        if (errorCode == 0) {
            errorCode = mResult;
        }
        return errorCode;
    }

    @Override
    public void onHeaderForming(HttpMessage request) {
        // Base headers are formed first, then Accept is added.
        super.onHeaderForming(request);
        request.addHeader(HEADER_ACCEPT, HEADER_ACCEPT_VALUE);
    }

    private static String convertStreamToString(java.io.InputStream is) {
        // "\\A" matches only the input start, so the whole stream is read as one token
        Scanner s = new Scanner(is).useDelimiter("\\A");
        // An empty stream yields an empty string rather than an exception.
        return s.hasNext() ? s.next() : "";
    }

    @Override
    public HttpPriority getHttpPriority() {
        // Runs with high HTTP priority.
        return HttpPriority.HIGH;
    }
}
