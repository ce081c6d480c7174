/*
 * Shares the mechanics of the subscription requests: high priority, a JSON Content-Type header,
 * reading the response body, and parsing one subscription object into mResponseStruct, which
 * subclasses post to their callback in onCompletion. onResponse accepts either a plain JSON body
 * or a multipart body, chosen by the Content-Type header, and parses only the first part of a
 * multipart reply. setConnectionId stores the connection id that subclasses read back when
 * stamping tracing data. Here getPath returns null and onCompletion does nothing, so each shown
 * subclass overrides both.
 */
package com.lorsatec.android.restapi.notification;

import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.notifications.PubNubLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;

/**
 * Base class for PLF subscription requests.
 */
public class PlfSubscribeBaseRequest extends RestRequest {

    static final String TAG = "[RC]PlfSubscribeBaseRequest";

    /**
     * Created once per request in the constructor; parse writes into it and subclasses post it as
     * the message object.
     */
    protected PlfSubscriptionInfo mResponseStruct = null;
    /**
     * Zero until setConnectionId is called.
     */
    private long mConnId = 0;

    /**
     * JSON member names recognised by parse and onPaseDeliveryMode; any other name is skipped and
     * logged.
     */
    static final String EVENTFILTERS = "eventFilters";
    static final String ID = "id";

    static final String DELIVERYMODE = "deliveryMode";
    static final String TRANSPORTTYPE = "transportType";

    static final String ENCRYPTION = "encryption";
    static final String ADDRESS = "address";
    static final String SUBSCRIBERKEY = "subscriberKey";
    static final String SECRETKEY = "secretKey";
    static final String ENCRYPTIONALGORITHM = "encryptionAlgorithm";
    static final String ENCRYPTIONKEY = "encryptionKey";

    static final String EXPIRATIONTIME = "expirationTime";
    static final String STATUS = "status";
    static final String CREATIONTIME = "creationTime";
    static final String URI = "uri";

    public PlfSubscribeBaseRequest(HttpMethod httpMethod, String requestName, LogHttp httpLog, LogHttp httpBodyLog) {
        super(httpMethod, requestName, httpLog, httpBodyLog);
        mResponseStruct = new PlfSubscriptionInfo();
    }

    public void setConnectionId(long connId) {
        mConnId = connId;
    }

    public long getConnectionId() {
        return mConnId;
    }

    @Override
    public HttpPriority getHttpPriority() {
        return HttpPriority.HIGH;
    }

    @Override
    public void onHeaderForming(org.apache.http.HttpMessage httpRequest) {
        // The base class forms its headers first, and this one is added after them.
        super.onHeaderForming(httpRequest);

        // the JSON type Content-Type header is needed to tell PLF that we are
        // sending JSON data in the request body
        httpRequest.addHeader("Content-Type", "application/json");
    }
    @Override
    public void onResponse(java.io.Reader reader, java.io.InputStream is, String charset,
            String contentType, long contentLength, org.apache.http.Header[] headers)
                    throws IOException {
        PubNubLog.debug(TAG, "onResponse()...");

        // boundary stays empty when no header names one. Every string contains "", so each line
        // then counts as a boundary line, no part collects text, and only the error is logged.
        String boundary = "";
        boolean jsonResponse = false;

        if (headers != null) {
            for (Header header : headers) {

                // A JSON Content-Type sets jsonResponse for good, while each other Content-Type
                // overwrites the boundary. substringAfter keeps everything after "boundary=", and
                // returns empty when that text is absent.
                if ("Content-Type".equalsIgnoreCase(header.getName())) {

                    String strType = header.getValue();
                    if (TextUtils.isEmpty(strType)) {
                        continue;
                    }
                    if (strType.contains("application/json")) {
                        jsonResponse = true;
                    } else {
                        boundary = StringUtils.substringAfter(strType, "boundary=");
                    }
                }
            }
        }

        // maxSize is only the list's starting capacity; more parts still fit.
        int maxSize = 50;
        ArrayList<StringBuilder> list =  new  ArrayList<StringBuilder>(maxSize);

        StringBuilder sb = null;
        BufferedReader bufferedreader = new BufferedReader(reader);
        String line;
        try {
            if (jsonResponse) {
                sb = new StringBuilder();
                // Line breaks are dropped while joining, and the JSON parser does not need them.
                while ((line = bufferedreader.readLine()) != null) {
                    sb.append(line);
                }
            } else {
                // multipart body: each boundary line starts a new part
                while ((line = bufferedreader.readLine()) != null) {
                    // Example with boundary "b1": the lines "--b1", "Content-Type:
                    // application/json", "{...}", "--b1--" yield the single part "{...}". Boundary
                    // lines close the current part, lines mentioning Content-Type are dropped, and
                    // other lines are appended without breaks.
                    if (line.contains(boundary)) {
                        if (sb != null && sb.length() > 0) {
                            list.add(sb);
                        }
                        sb = new StringBuilder();
                    } else if (!line.contains("Content-Type")) {
                        // Text before the first boundary line still opens a part, so such a
                        // preamble would become the first part.
                        if (sb == null) {
                            sb = new StringBuilder();
                        }
                        sb.append(line);
                    }
                }
                // The last part is kept even when no closing boundary line follows it.
                if (sb != null && sb.length() > 0) {
                    list.add(sb);
                }
            }

        } finally {
            try {
                // Closing the BufferedReader also closes the reader it wraps. A close error is
                // ignored, so it cannot replace an exception thrown by the reading loop.
                bufferedreader.close();
            } catch (IOException e) {
            }
        }

        // A JSON body always leaves sb set, so this branch is only taken for a multipart reply
        // that collected no part.
        if (sb == null || (!jsonResponse && list.isEmpty())) {
            PubNubLog.error(TAG, "onResponse result=null");
        } else {
            if (jsonResponse == true) {
                parse(new JsonReader(new StringReader(sb.toString())));
            } else {
                // Only the first part is parsed; any later parts are ignored.
                parse(new JsonReader(new StringReader(list.get(0).toString())));
            }
        }
    }

    @Override
    public String getPath() {
        return null;
    }

    @Override
    public void onCompletion() {
        // can be redefined in derived classes for proper handling
    }

    /**
     * Reads one subscription object, storing each known member through the struct's setters. The
     * "eventFilters" array and the "deliveryMode" object go to helpers that consume exactly that
     * value. The reader is closed at the end, so it cannot be reused after parse returns.
     */
    public void parse(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (EVENTFILTERS.equals(name)) {
                onParseEventFiltersArray(reader);
            } else if (ID.equals(name)) {
                // nextString also accepts a numeric token and returns its text, but a null or
                // nested value throws IllegalStateException.
                mResponseStruct.setId(reader.nextString());
            } else if (DELIVERYMODE.equals(name)) {

                onPaseDeliveryMode(reader);
            } else if (EXPIRATIONTIME.equals(name)) {
                mResponseStruct.setExpirationTime(reader.nextString());
            } else if (STATUS.equals(name)) {
                mResponseStruct.setStatus(reader.nextString());
            } else if (CREATIONTIME.equals(name)) {
                mResponseStruct.setCreationTime(reader.nextString());
            } else if (URI.equals(name)) {
                mResponseStruct.setUri(reader.nextString());
            } else {
                reader.skipValue();
                PubNubLog.debug(TAG, "parse() Unknown item " + name);
            }
        }
        reader.endObject();
        // Closing the JsonReader also closes the StringReader built in onResponse.
        reader.close();
    }

    private void onParseEventFiltersArray(JsonReader reader) throws IOException {
        reader.beginArray();
        while (reader.hasNext()) {
            // Each filter must be a string or number, and is passed to addEventFilters in array
            // order.
            String par = reader.nextString();
            mResponseStruct.addEventFilters(par);
        }
        reader.endArray();
    }

    private void onPaseDeliveryMode(JsonReader reader) throws IOException {
        // Any failure in here, including Gson's IllegalStateException, is logged and rethrown as
        // an IOException whose message carries the original exception's text.
        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String deliveryModeName = reader.nextName();
                if (TRANSPORTTYPE.equals(deliveryModeName)) {
                    mResponseStruct.setTransportType(reader.nextString());
                } else if (ENCRYPTION.equals(deliveryModeName)) {
                    // encryption must be a JSON boolean; a quoted "true" makes nextBoolean throw,
                    // and that surfaces as the IOException below.
                    mResponseStruct.setEncryption(reader.nextBoolean());
                } else if (ADDRESS.equals(deliveryModeName)) {
                    mResponseStruct.setAddress(reader.nextString());
                } else if (SUBSCRIBERKEY.equals(deliveryModeName)) {
                    mResponseStruct.setSubscriberKey(reader.nextString());
                } else if (SECRETKEY.equals(deliveryModeName)) {
                    mResponseStruct.setSecretKey(reader.nextString());
                } else if (ENCRYPTIONALGORITHM.equals(deliveryModeName)) {
                    mResponseStruct.setEncryptionAlgorithm(reader.nextString());
                } else if (ENCRYPTIONKEY.equals(deliveryModeName)) {
                    mResponseStruct.setEncryptionKey(reader.nextString());
                } else {
                    reader.skipValue();
                    PubNubLog.debug(TAG, "onPaseDeliveryMode() Unknown item " + deliveryModeName);
                }
            }
            reader.endObject();
        } catch (Throwable e) {
            PubNubLog.error(TAG, ".onPagingElementResponse processing : exception : " + e.toString());
            throw new IOException("[RC]PlfSubscribeBaseRequest : " + e.toString());
        }


    }
}
