/*
 * Sends a PUT that marks one phone number as the default conference dial-in number. The
 * constructor builds the body {"phoneNumbers":[{"phoneNumber":...,"default":true}]} and keeps the
 * number. On completion, a zero result rewrites the local conference_info rows so that number
 * becomes the mailbox's default. Any other result sends a failure broadcast. The response body is
 * not read.
 */
package com.lorsatec.android.restapi.conference;

import android.content.ContentProviderOperation;
import android.content.Intent;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.UriHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Set the default dial in number of FCC
 */
public class SetDefaultFccNumber extends RestRequest {
    private static final boolean DEBUG = false;
    private static final String TAG = "[RC]SetDefaultFccNumber";
    private static final String PATH = "/restapi/v1.0/account/~/extension/~/conferencing";
    private static final HttpMethod HTTP_METHOD = HttpMethod.PUT;
    private String mRequestBody;
    private String mPhoneNumber;

    @Override
    public void onCompletion() {
        Logger3.info(TAG, "onCompletion()");
        // Only a result of 0 counts as success. Any other code sends the broadcast, which carries
        // no extras.
        if (getResult() == 0) {
            ResetDefaultNumber();
        } else {
            Intent intent = new Intent(
                    "com.ixlevan.android.intent.action.ACTION_SET_FCC_DEFAULT_NUMBER_FAILED_BROADCAST");
            IxleVanApp.getAppContext().sendBroadcast(intent);
        }
    }

    /**
     * Two updates run as one batch in this order. First, isdefault is cleared on the mailbox's
     * current default rows; then it is set on rows whose local_phoneNumber equals the requested
     * number. Reversing them would clear the flag just set. If no row holds that number, the
     * mailbox is left with no default.
     */
    private void ResetDefaultNumber() {
        long mailboxId = UserSettings.getInstance().getCurrentMailboxId();
        ArrayList<ContentProviderOperation> batchOperations = new ArrayList<ContentProviderOperation>();

        batchOperations.add(ContentProviderOperation.newUpdate(UriHelper.buildProviderUri("conference_info"))
                .withValue("isdefault", 0)
                .withSelection("mailboxId='" + mailboxId + "' AND isdefault = 1", null).build());

        batchOperations.add(ContentProviderOperation.newUpdate(UriHelper.buildProviderUri("conference_info"))
                .withValue("isdefault", 1)
                .withSelection("mailboxId='" + mailboxId + "' AND local_phoneNumber=?",
                        new String[] { String.valueOf(mPhoneNumber) }).build());

        // Batch failures are only logged, so a successful request whose local update fails sends
        // no failure broadcast.
        try {
            IxleVanApp
                    .getAppContext()
                    .getContentResolver()
                    .applyBatch("com.ixlevan.android.provider.rcmprovider", batchOperations);
        } catch (Throwable e) {
            Logger3.warn(TAG, "in ConferencePhoneNumbersDialog onClick error=" + e);
        }
    }

    @Override
    public void onHeaderForming(HttpMessage request) {
        super.onHeaderForming(request);
        // The body is JSON, so the content type is added after the base class's headers.
        request.addHeader("Content-Type", "application/json");
    }

    public SetDefaultFccNumber(String phoneNumber) {
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);
        mRequestBody = constructRequest(phoneNumber);
        mPhoneNumber = phoneNumber;
    }

    /**
     * requestJson is created before any put, so a JSONException leaves a partial object to
     * serialize rather than null.
     */
    private String constructRequest(String phoneNumber) {
        JSONObject requestJson = null;
        try {
            requestJson = new JSONObject();
            JSONObject phoneNumberJson = new JSONObject();
            phoneNumberJson.put("phoneNumber", phoneNumber);
            phoneNumberJson.put("default", true);
            JSONArray phoneNumbersArray = new JSONArray();
            phoneNumbersArray.put(phoneNumberJson);
            requestJson.put("phoneNumbers", phoneNumbersArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return requestJson.toString();
    }

    /**
     * Nothing is read here; success is decided in onCompletion from getResult alone.
     */
    @Override
    public void onResponse(Reader reader, InputStream is, String responseCharset,
                           String mediaType, long contentLength, Header[] headers)
            throws IOException {
    }

    @Override
    public String getPath() {
        return PATH;
    }

    @Override
    public String getBody() {
        return mRequestBody;
    }
}
