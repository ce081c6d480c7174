package com.lorsatec.android.restapi.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.lorsatec.android.restapi.messaging.parsers.MultipartMsgInfoResponse;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.UriHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.apache.http.protocol.HTTP;

/** RestRequest: update the read status of multiple messages by message IDs.
 *
 */
public class RestRequestBatchUpdateMessages extends RestRequest {

    private static final String TAG = "[RC]RestRequestBatchUpdateMessages";
    private static final String REQUEST_BODY_SET_READ = "{\"readStatus\":\"Read\"}";
    private static final String REQUEST_BODY_SET_UNREAD = "{\"readStatus\":\"Unread\"}";
    private static final HttpMethod HTTP_METHOD = HttpMethod.PUT;

    static final String BOUDNARY = "Boundary_1_14413901_1361871080889";
    static final String PREFIX = "--";
    static final String LINEND = "\r\n";
    static final String BOUDNARY_WITH_PREFIX = "--" + BOUDNARY + "\r\n";
    static final String BOUDNARY_END = "\r\n--" + BOUDNARY + "--";

    private MessageInfo mResponseMessageInfo;
    private MultipartMsgInfoResponse multipartMsgInfoResponse;

    private String mRequestUrlPath;
    private StringBuilder mRequestBody = new StringBuilder();

    private boolean isApplicationJson;
    private Long[] msgId;

    private static final String REQUEST_URL_PATH_TEMPLATE = "/restapi/v1.0/account/~/extension/~/message-store/";

    /**
     * Constructor for updating specific messages by their IDs
     *
     * @param ids IDs of the messages to update.
     * @param readStatus - true to mark messages as read, otherwise - mark as unread
     */
    RestRequestBatchUpdateMessages(Long[] ids, boolean readStatus) {
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);
        if (ids == null || (ids.length == 0)) {
            mRequestUrlPath = null;
        } else {
            msgId = ids;
            StringBuilder sb = new StringBuilder();
            int i = 0;
            for(i=0; i<ids.length-1; i++){
            	sb.append(ids[i] == null ? 0 : ids[i]); //null ids are sent as 0
            	sb.append(',');
                mRequestBody.append(BOUDNARY_WITH_PREFIX)
                        .append(HTTP.CONTENT_TYPE).append(": ").append("application/json").append(LINEND)
                        .append(LINEND)
                        .append(readStatus ? REQUEST_BODY_SET_READ : REQUEST_BODY_SET_UNREAD)
                        .append(LINEND);
            }
            sb.append(ids[i]);
            mRequestBody.append(BOUDNARY_WITH_PREFIX)
                    .append(HTTP.CONTENT_TYPE).append(": ").append("application/json").append(LINEND)
                    .append(LINEND)
                    .append(readStatus ? REQUEST_BODY_SET_READ : REQUEST_BODY_SET_UNREAD)
                    .append(BOUDNARY_END);
            mRequestUrlPath = REQUEST_URL_PATH_TEMPLATE + sb.toString();
        }
    }

    @Override
    public String getPath() {
        return mRequestUrlPath;
    }

    @Override
    public String getBody(){
        return mRequestBody.toString();
    }

    @Override
    public void onHeaderForming(HttpMessage message) {
        super.onHeaderForming(message);
        message.addHeader(HTTP.CONTENT_TYPE, "multipart/mixed; boundary=" + BOUDNARY);
    }

    @Override
    public void onResponse(Reader reader, InputStream inputStream, String requestUrl, String responseUrl, long headers, Header[] arr) throws IOException {
        Logger3.info(TAG, "onResponse()...");

        String boundary = "";

        if (arr != null) {
            for (Header header: arr) {
                if (HTTP.CONTENT_TYPE.equalsIgnoreCase(header.getName())) {
                    String contentTypeValue = header.getValue();
                    if (!TextUtils.isEmpty(contentTypeValue)) {
                        if (contentTypeValue.contains("application/json")) {
                            isApplicationJson = true;
                        } else {
                            //take the boundary from wherever it appears in the header value
                            boundary = StringUtils.substringAfter(contentTypeValue, "boundary=");
                        }
                    }
                }
            }
        }

        final ArrayList<StringBuilder> messages = new ArrayList<>(50);
        StringBuilder currentLines = null;
        final BufferedReader r = new BufferedReader(reader);
        try {
            if (isApplicationJson) {
                currentLines = new StringBuilder();
                for (String line = null; (line = r.readLine()) != null;) {
                    currentLines.append(line);
                }
            } else {
                for (String line = null; (line = r.readLine()) != null;) {
                    if (line.contains(boundary)) {
                        if (currentLines != null && currentLines.length() > 0) {
                            messages.add(currentLines);
                        }
                        currentLines = new StringBuilder();
                    } else if (!line.contains(HTTP.CONTENT_TYPE)) {
                        if (currentLines == null) {
                            currentLines = new StringBuilder();
                        }
                        currentLines.append(line);
                    }
                }
                if (currentLines != null && currentLines.length() > 0) {
                    messages.add(currentLines);
                }
            }
        } finally {
            try {
                r.close();
            } catch (final IOException e) {
                // ignored
            }
        }

        if (isApplicationJson) {
            JsonReader jsonReader = new JsonReader(new StringReader(currentLines.toString()));
            mResponseMessageInfo = new MessageInfo().parse(jsonReader);
        } else {
            // only the first part of the multipart response is parsed
            JsonReader jsonReader = new JsonReader(new StringReader(messages.get(0).toString()));
            multipartMsgInfoResponse = new MultipartMsgInfoResponse().parse(jsonReader);
        }
    }

    @Override
    public void onCompletion(){
        Logger3.info(TAG, "onCompletion()...");

        Intent intent = new Intent("com.ixlevan.android.intent.action.ACTION_BATCH_SET_READ_STATUS_DONE");
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_REQUEST_ID", getId());

        int errorCode = getResult();
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", errorCode);
        if (errorCode != 0) {
            Logger3.error(TAG, "onCompletion(): error code = " + errorCode + ": " + RestApiErrorCodes.getMsg(errorCode));
            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);
            if(msgId != null){
            	intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_UPDATE_MSG", ArrayUtils.toPrimitive(msgId));
            }
        }else {
            if (isApplicationJson) {
                //update single record only
                int numUpdated = 0;
                ContentValues values = new ContentValues();
                values.put("Status", "Read".equalsIgnoreCase(mResponseMessageInfo.readStatus) ? 1 : 0);
                Context context = IxleVanApp.getAppContext();
                long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
                Uri uri = UriHelper.buildProviderUriForMailbox("messages", mailboxId);
                numUpdated = context.getContentResolver().update(uri, values, "MsgID" + "=" + msgId[0], null);
                Logger3.info(TAG, "onCompletion(): " + numUpdated + " DB records updated");
                intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_SUCCESS", true);
            } else {
                List<String> errorMsgList = new ArrayList<String>();
                for (MultipartMsgInfoResponse.MultipartMsgInfoResponseElement response : multipartMsgInfoResponse.response) {
                    if (response.status < 200 || response.status >= 300) {
                        String msgId = StringUtils.substringAfterLast(response.href, "/");
                        if (!TextUtils.isEmpty(msgId) && StringUtils.isNumeric(msgId)) {
                            errorMsgList.add(msgId);
                        }
                    }
                }

                StringBuilder whereClause = new StringBuilder();
                if (!errorMsgList.isEmpty()) {
                    int i = 0;
                    for (; i < errorMsgList.size() - 1; i++) {
                        whereClause.append("MsgID").append(" = ").append(errorMsgList.get(i)).append(" OR ");
                    }
                    whereClause.append("MsgID").append(" = ").append(errorMsgList.get(i));

                    // messages that failed to update are set back to unread
                    ContentValues values = new ContentValues();
                    values.put("Status", 0);
                    IxleVanApp.getAppContext().getContentResolver().update(
                            UriHelper.buildProviderUriForMailbox("messages", UserSettings.getInstance().getCurrentMailboxId()), values,
                            whereClause.toString(), null);
                    intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);
                } else {
                    intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_SUCCESS", true);
                }
            }
        }

        IxleVanApp.getAppContext().sendBroadcast(intent);
        Logger3.info(TAG, "onCompletion(): finish");
    }
}
