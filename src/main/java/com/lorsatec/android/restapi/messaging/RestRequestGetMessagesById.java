/*
 * Fetches one or more messages by id in a single GET whose path joins the ids with commas. A JSON
 * response yields one MessageInfo. A multipart response is split on its boundary, and the first
 * part is read as a summary whose per-item statuses choose which later parts are parsed.
 * onCompletion writes each parsed message's transcription values into the current user's messages
 * table by MsgID, then asks the local sync service to fetch message bodies. If nothing was parsed,
 * it logs the error code instead.
 */
package com.lorsatec.android.restapi.messaging;

import android.content.ContentValues;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.lorsatec.android.restapi.messaging.parsers.MultipartMsgInfoResponse;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.LocalSyncService;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.provider.UriHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;

public class RestRequestGetMessagesById  extends RestRequest {

    private static final String TAG = "[RC]RestRequestGetMessagesById";

    /**
     * HTTP REST API URL (relative part of URL, URI: uniform resource identifier): /restapi/v1.0/{API endpoint}, API endpoint is like "account/~/extension/~"
     */
    private static final String REQUEST_URL_PATH_TEMPLATE = "/restapi/v1.0/account/~/extension/~/message-store/%s";

    /**
     * Filled by onResponse; the list is only created when the constructor gets at least one id.
     */
    private List<MessageInfo> mMessageInfos;
    /**
     * Returned by getPath; null for a null or empty id list.
     */
    private String mUrl;

    public RestRequestGetMessagesById(List<String> msgIds) {
        super(HttpMethod.GET, TAG, LogHttp.ALL, LogHttp.ALL);
        if(msgIds!= null && !msgIds.isEmpty()) {
            mMessageInfos = new ArrayList<>();
            mUrl = String.format(REQUEST_URL_PATH_TEMPLATE, msgIdsToString(msgIds));
        }
        else {
            mUrl = null;
        }
    }


    @Override
    public void onCompletion() {
        Logger3.info(TAG, "onCompletion()...");
        // Each parsed message updates its own row; the body sync request is issued once, after all
        // updates.
        if(!mMessageInfos.isEmpty()) {
            Uri uri = UriHelper.buildProviderUriForMailbox("messages", GeneralSettings.getInstance().getCurrentUser());
            for (MessageInfo msgInfo : mMessageInfos) {
                ContentValues msgValue = msgInfo.getTranscriptionContentValue();
                IxleVanApp.getAppContext().getContentResolver().update(uri, msgValue, "MsgID = ?", new String[]{String.valueOf(msgInfo.id)});
            }
            LocalSyncService.requestMsgBodies(IxleVanApp.getAppContext(), GeneralSettings.getInstance().getCurrentUser());
        } else {
            // Nothing was parsed, so only the error code is logged and the table is not touched.
            int errorCode = getResult();
            Logger3.error(TAG, "onCompletion(): errorCode: " + errorCode + ": " + RestApiErrorCodes.getMsg(errorCode));
        }
    }

    @Override
    public void onResponse(Reader reader, InputStream stream, String contentType, String contentEncoding,
            long contentLength, Header[] headers) throws IOException {

        Logger3.info(TAG, "onResponse()");

        // Taken from the Content-Type parameter, e.g. "multipart/mixed; boundary=B1" gives "B1".
        String responseBoundary = "";
        boolean isJsonType = false;
        if (headers != null) {
            for (Header header : headers) {
                // Header names match case-insensitively; once any Content-Type is JSON the flag
                // stays set, even if another header supplies a boundary.
                if ("Content-Type".equalsIgnoreCase(header.getName())) {
                    String contentTypeValue = header.getValue();
                    if(!TextUtils.isEmpty(contentTypeValue)) {
                        if(contentTypeValue.contains("application/json")) {
                            isJsonType = true;
                        } else {
                            responseBoundary = StringUtils.substringAfter(contentTypeValue, "boundary=");
                        }
                    }
                }
            }
        }

        if(isJsonType) {
            JsonReader jsonReader = new JsonReader(reader);
            // A JSON response holds exactly one message.
            mMessageInfos.add(new MessageInfo().parse(jsonReader));
        }
        else if (TextUtils.isEmpty(responseBoundary)) {
            Logger3.error(TAG, "Response without responseBoundary.");
        } else {
            BufferedReader bufferedReader = new BufferedReader(reader);
            List<StringBuilder> jsonList = new ArrayList<>();
            StringBuilder currentBuilder = null;
            String line;
            try {
                while ((line = bufferedReader.readLine()) != null) {
                    // A line containing the boundary closes the current part if it has text and
                    // opens a new one, so text after the last boundary line is never added.
                    if (line.contains(responseBoundary)) {
                        if (currentBuilder != null && currentBuilder.length() > 0) {
                            jsonList.add(currentBuilder);
                        }
                        currentBuilder = new StringBuilder();
                        continue;
                    }
                    // Content-Type lines are dropped and the remaining lines are joined without
                    // newlines.
                    if (!line.contains("Content-Type")) {
                        // Lines before the first boundary also form a part, which is added when
                        // that boundary is reached.
                        if (currentBuilder == null) {
                            currentBuilder = new StringBuilder();
                        }
                        currentBuilder.append(line);
                    }
                }
            } finally {
                try {
                    // A failure to close is only logged, so parsed parts are still used.
                    bufferedReader.close();
                } catch (IOException exception) {
                    Logger3.infoWithException(TAG, "Try close reader.", exception);
                }
            }

            if (!jsonList.isEmpty()) {

                // Part 0 is the summary listing each item's HTTP status in request order.
                JsonReader jsonReader = new JsonReader(new StringReader(jsonList.get(0).toString()));
                MultipartMsgInfoResponse multipartResponse = new MultipartMsgInfoResponse().parse(jsonReader);
                if (multipartResponse.response != null && !multipartResponse.response.isEmpty()) {
                    // Body parts are all those after the first; e.g. 4 parts give
                    // parts 1, 2 and 3.
                    List<StringBuilder> jsonListSubset = new ArrayList<>(jsonList.subList(1, jsonList.size()));
                    // Summary entry i pairs with body part i; only status 200 entries are parsed,
                    // e.g. statuses 200, 404, 200 parse body parts 0 and 2.
                    for (int i = 0, size = multipartResponse.response.size(); i < size; i++) {
                        if (multipartResponse.response.get(i).status == 200) {
                            // Entries with no matching body part are skipped.
                            if (i< jsonListSubset.size()) {
                                JsonReader jReader = new JsonReader(new StringReader(jsonListSubset.get(i).toString()));
                                mMessageInfos.add(new MessageInfo().parse(jReader));
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public String getPath() {
        return mUrl;
    }

    /**
     * Example: "a", "b", "c" gives "a,b,c"; a single id gives no comma.
     */
    private static String msgIdsToString(List<String> msgIds) {
        StringBuilder stringBuilder = new StringBuilder();
        int size = msgIds.size();
        for(int i = 0; i < msgIds.size(); i++) {
            stringBuilder.append(msgIds.get(i));
            if(i != size - 1) {
                stringBuilder.append(",");
            }
        }
        return stringBuilder.toString();
    }

    @Override
    public HttpPriority getHttpPriority() {
        // Runs with high HTTP priority.
        return HttpPriority.HIGH;
    }

}
