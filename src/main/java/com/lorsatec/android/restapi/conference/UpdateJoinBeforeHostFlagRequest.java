/*
 * Changes the join-before-host conference flag on the server with a PUT, then copies the server's
 * reply into the local conference_info row and reports through a required callback. The
 * constructor builds the body. onResponse parses the reply and records the flag as 1 or 0 in
 * mAllowJoinBeforeHost. onCompletion reads that field and the result code to pick which callback
 * method fires. The stored value is the one the server echoes back, not the one requested.
 */
package com.lorsatec.android.restapi.conference;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.provider.UriHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateJoinBeforeHostFlagRequest extends RestRequest {
    private static final String TAG = "[RC]UpdateFCCRequest";
    private static final String PATH = "/restapi/v1.0/account/~/extension/~/conferencing";
    private static final String JSON_KEY_ALLOW_JOIN_BEFORE_HOST = "allowJoinBeforeHost";
    private static final String SQL_UPDATE_WHERE = "mailboxId= ?";

    private final ResultCallback mCallback;
    private String mRequestBody;
    /**
     * -1 means no flag was read from the response; 1 and 0 mirror true and false, the same
     * encoding as ConferenceRecord.allowJoinBeforeHost.
     */
    private int mAllowJoinBeforeHost = -1;

    public UpdateJoinBeforeHostFlagRequest(boolean allowJoinBeforeHost, ResultCallback callback) {
        super(HttpMethod.PUT, TAG, LogHttp.ALL, LogHttp.ALL);
        // onCompletion calls the callback on every path, so a null one is rejected up front.
        if (callback == null) throw new IllegalArgumentException("resultCallback");
        Logger3.info(TAG, "updating joinBeforeHost " + allowJoinBeforeHost);
        mRequestBody = constructBody(allowJoinBeforeHost);
        mCallback = callback;
    }

    @Override public void onCompletion() {
        Logger3.info(TAG, "onCompletion()");
        int resultCode = getResult();
        Logger3.info(TAG, "Result code: " + resultCode);
        switch (resultCode) {
            case RestApiErrorCodes.OK:
                Logger3.info(TAG, "allowJoinBeforeHost: " + mAllowJoinBeforeHost);
                // An OK status whose response lacked the key still goes to onError rather than
                // onSuccess.
                if (mAllowJoinBeforeHost == -1) {
                    Logger3.warn(TAG, "invalid response error. allowJoinBeforeHost: " + mAllowJoinBeforeHost);
                    mCallback.onError();
                } else {
                    Logger3.info(TAG, "Update record in DB.");
                    // The database is written before onSuccess, so a listener that reads the
                    // provider sees the new value.
                    updateRecordInDB(IxleVanApp.getAppContext(), getMailboxId(), mAllowJoinBeforeHost);
                    mCallback.onSuccess(mAllowJoinBeforeHost == 1);
                }
                break;
            // These three transport codes share onNetworkError and leave the database untouched;
            // every other non-OK code falls to onError.
            case RestApiErrorCodes.NO_CONNECTION:
            case RestApiErrorCodes.NETWORK_TIMEOUT:
            case RestApiErrorCodes.NETWORK_ERROR:
                Logger3.warn(TAG, "network error");
                mCallback.onNetworkError();
                break;
            default:
                Logger3.warn(TAG, "invalid response error");
                mCallback.onError();
                break;
        }
    }

    @Override public void onResponse(final Reader reader, final InputStream is,
            final String responseCharset,
            final String mediaType, final long contentLength, final Header[] headers)
            throws IOException {
        Logger3.info(TAG, "onResponse()");
        parseResponse(reader);
    }

    @Override public void onHeaderForming(final HttpMessage request) {
        super.onHeaderForming(request);
        request.addHeader("Content-Type", "application/json");
    }

    @Override public String getPath() {
        return PATH;
    }

    @Override public String getBody() {
        return mRequestBody;
    }

    /**
     * Static, so the constructor can call it before any field is set. Example: true gives
     * {"allowJoinBeforeHost":true}. On JSONException the body is "".
     */
    private static String constructBody(boolean allowJoinBeforeHost) {
        String bodyStr = "";
        try {
            JSONObject requestJson = new JSONObject();
            requestJson.put(JSON_KEY_ALLOW_JOIN_BEFORE_HOST, allowJoinBeforeHost);
            bodyStr = requestJson.toString();
        } catch (JSONException e) {
            Logger3.errorWithStack(TAG, "Can't construct body.", e);
        }
        return bodyStr;
    }

    /**
     * Expects a top-level object and accepts only a boolean for the key; any other type makes
     * nextBoolean throw, and the exception leaves onResponse. Other keys, nested objects included,
     * are skipped whole, and a repeated key keeps the last value. Closing the JsonReader also
     * closes the Reader it wraps.
     */
    private void parseResponse(Reader reader) throws IOException {
        JsonReader jsonReader = new JsonReader(reader);
        jsonReader.beginObject();
        while (jsonReader.hasNext()) {
            String name = jsonReader.nextName();
            if (JSON_KEY_ALLOW_JOIN_BEFORE_HOST.equals(name)) {
                mAllowJoinBeforeHost = jsonReader.nextBoolean() ? 1 : 0;
            } else {
                jsonReader.skipValue();
            }
        }
        jsonReader.endObject();
        jsonReader.close();
    }

    /**
     * Writes only the allow_join_before_host column, for the mailbox-scoped URI and a where clause
     * bound to the same mailbox id. The returned count is logged but ignored by onCompletion, so
     * zero updated rows still leads to onSuccess.
     */
    private static int updateRecordInDB(Context context, long mailboxId, int allowJoinBeforeHost) {
        final ContentResolver resolver = context.getContentResolver();
        final ContentValues values = new ContentValues();
        values.put("allow_join_before_host", allowJoinBeforeHost);
        Uri uri = UriHelper.buildProviderUriForMailbox("conference_info", mailboxId);
        int updatesCount = resolver.update(uri, values, SQL_UPDATE_WHERE, new String[] { String.valueOf(mailboxId) });
        Logger3.info(TAG, "Update count: " + updatesCount);
        return updatesCount;
    }

    /**
     * Each onCompletion call invokes exactly one of these three methods.
     */
    public interface ResultCallback {
        /**
         * Something was wrong with the data from the server. Either the update wasn't done on the server
         * due to server-side error, or the update has been done on the server but the server returned incorrect
         * response.
         */
        void onError();

        /**
         * Called only for the no-connection, timeout and generic network error results.
         */
        void onNetworkError();

        /**
         * Called when success flow is completed, the server has successfully updated flag on its side and returned
         * correctly formed response, local DB was updated too.
         *
         * @param allowJoinBeforeHost Updated value.
         */
        void onSuccess(boolean allowJoinBeforeHost);
    }
}
