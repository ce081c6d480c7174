/*
 * Deletes one or more messages from the message store with an HTTP DELETE, putting the message ids
 * into the request path as a comma-separated list. After the request finishes, getResult turns a
 * 404 into success. onCompletion then broadcasts an intent carrying the request id, the error code
 * and a success flag. On success it first removes related contact groups and downloaded MMS
 * attachments for each id. On failure it attaches the ids to the broadcast instead.
 */
package com.lorsatec.android.restapi.messaging;

import android.content.Intent;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.ContactGroupHelper;
import com.ixlevan.android.messages.MMSAttachmentDownloadService;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;

import org.apache.http.Header;

/**
 * DELETE /restapi/v1.0/account/~/extension/~/message-store/{messageId}
 */
public class RestRequestDeleteMessage extends RestRequest {
    private static final String TAG = "[RC]RestRequestDeleteMessage";
    private static final boolean DEBUG = false;

    private static final HttpMethod HTTP_METHOD = HttpMethod.DELETE;

    private String mRequestUrlPath;
    /**
     * Holds exactly the ids written into the path; onCompletion reuses it both for the failure
     * extra and for per-message cleanup.
     */
    private long[] msgId;

    private static final String REQUEST_URL_PATH_TEMPLATE = "/restapi/v1.0/account/~/extension/~/message-store/";

    /**
     * Constructor.
     * @param id msg id
     */
	RestRequestDeleteMessage(long id) {
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);
        mRequestUrlPath = REQUEST_URL_PATH_TEMPLATE + id;
        msgId = new long[1];
        msgId[0] = id;
	}

    /**
     * Constructor for deleting multiple messages by id.
     * @param ids message IDs
     */
	RestRequestDeleteMessage(long[] ids) {
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);

        // Null or empty input leaves the path null and msgId unset.
        if (ids == null || ids.length == 0) {
            mRequestUrlPath = null;
        } else {
            // Only positive ids are kept, so {5, 0, -3, 7} yields validIds [5, 7].
            ArrayList<Long> validIds = new ArrayList<>();
            for (int i = 0; i<ids.length; i++) {
                if(ids[i] > 0){
                    validIds.add(ids[i]);
                }
            }
            if (validIds.size() == 0) {
                mRequestUrlPath = null;
            } else {
                msgId = new long[validIds.size()];
                StringBuilder sb = new StringBuilder();
                int i = 0;
                // Every id but the last is followed by a comma, and the last is appended after the
                // loop; [5, 7] gives ".../message-store/5,7", and for a single id the loop runs
                // zero times with i left at 0.
                for (i = 0; i < validIds.size() - 1; i++) {
                    msgId[i] = validIds.get(i);
                    sb.append(msgId[i]);
                    sb.append(',');
                }
                msgId[i] = validIds.get(i);
                sb.append(msgId[i]);
                mRequestUrlPath = REQUEST_URL_PATH_TEMPLATE + sb.toString();
            }
        }
    }

	@Override
	public String getPath() {
		// Null when the array constructor received no positive id.
		return mRequestUrlPath;
	}

    @Override
    public void onResponse(Reader reader, InputStream inputStream, String requestUrl, String responseUrl, long headers, Header[] arr) throws IOException {
        Logger3.info(TAG, "onResponse()...");
    }

    @Override
    public int getResult() {
        int result;
        // Returning 0 here also sends onCompletion down its success branch, including the cleanup
        // calls.
        if (getHttpCode() == 404) {
            // a message that no longer exists counts as deleted
            Logger3.warn(TAG, "getResult(): error code = 404 File not found: treat as success");
            result = 0;
        } else {
            result = super.getResult();
        }
        return result;
    }

    @Override
    public void onCompletion(){
        Logger3.info(TAG, "onCompletion()...");

        Intent intent = new Intent("com.ixlevan.android.intent.action.ACTION_DELETE_MESSAGE_DONE");
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_REQUEST_ID", getId());

        // Read once, so the same mapped value decides the extras, the log line and whether cleanup
        // runs.
        int errorCode = getResult();
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", errorCode);
        if (errorCode != 0) {
            Logger3.error(TAG, "onCompletion(): error code = " + errorCode + ": " + RestApiErrorCodes.getMsg(errorCode));
            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);
            // The id array is added only on failure; the success broadcast carries no ids.
            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_DELETE_MSG", msgId);
        } else {
            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_SUCCESS", true);
        }

        // Cleanup runs before sendBroadcast, so receivers of the success intent observe groups and
        // attachments already removed.
        if (errorCode == 0) {
            ContactGroupHelper.deleteRelatedGroups(IxleVanApp.getAppContext(), msgId);
            for (long id : msgId) {
                // Attachments are keyed by the message id as a decimal string.
                MMSAttachmentDownloadService.deleteByMessage(IxleVanApp.getAppContext(), String.valueOf(id));
            }
        }

        IxleVanApp.getAppContext().sendBroadcast(intent);
        Logger3.info(TAG, "onCompletion(): finish");
    }
}
