/*
 * Uploads image bytes as the profile image with a multipart/form-data PUT and reports the result
 * through an optional AvatarUploadCallback. getAttachment wraps the bytes in one form part between
 * boundary lines, and onHeaderForming sends the matching boundary in the content type. onResponse
 * reads and logs the body and takes the ETag from the headers. onCompletion then writes that etag
 * into the mailbox rows and passes it to onSuccess. A zero result without an ETag counts as a
 * server error.
 */
package com.lorsatec.android.restapi.avatars;

import android.text.TextUtils;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.encryption.SetServerKeyRequest;
import com.lorsatec.android.restapi.messaging.RCMByteArrayOutputStream;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.StreamUtils;
import com.ixlevan.android.provider.RcmProviderHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import org.apache.http.Header;
import org.apache.http.HttpMessage;

public class RestRequestUploadProfileImage extends RestRequest {
    private static final boolean DEBUG = true;
    private static final String TAG = "[RC] RestRequestUploadProfileImage";
    private static final String BOUDNARY = "Boundary_1_14413901_1361871080888";
    private static final String PREFIX = "--";
    private static final String LINEND = "\r\n";
    private static final String BOUDNARY_WITH_PREFIX = PREFIX + BOUDNARY + LINEND;
    /**
     * The closing delimiter starts with CRLF so the image bytes end their part, and it ends with
     * the two dashes that mark the last boundary.
     */
    private static final String BOUDNARY_END = LINEND + PREFIX + BOUDNARY + PREFIX;
    /**
     * Part headers for the single form field named image; the blank line that ends them is written
     * separately in getAttachment.
     */
    private static final String REQUEST_CONTENT_ATTACHMENT = "Content-Disposition: form-data; name=\"image\"; filename=\"profile_image.jpeg\"" + LINEND +
            "Content-Type: image/jpeg" + LINEND;
    private static final String BASE_URL_PATH = "/restapi/v1.0/account/~/extension/~/profile-image";
    private final AvatarUploadCallback mCallback;
    private final byte[] mData;
    private String mEtag;

    /**
     * Checks every header for ETag in any letter case, so the last one found wins, and strips
     * quotes, turning "abc1" into abc1.
     */
    public void setHeaders(Header[] headers) {
        if (headers != null && headers.length > 0) {
            for (Header header : headers) {
                if ("ETag".equalsIgnoreCase(header.getName())) {
                    mEtag = header.getValue();
                    if (!TextUtils.isEmpty(mEtag)) {
                        mEtag = mEtag.replace("\"", "");
                    }
                }
            }
        }
    }

    public RestRequestUploadProfileImage(byte[] data, AvatarUploadCallback callback) {
        super(HttpMethod.PUT, TAG, LogHttp.ALL, LogHttp.ALL);
        this.mCallback = callback;
        this.mData = data;
    }

    @Override
    public void onCompletion() {
        Logger3.info(TAG, "onCompletion()");
        int result = getResult();
        // Success needs both a zero result and a non-empty etag. The three connectivity codes map
        // to NETWORK, and anything else, including a zero result with no ETag, maps to SERVER.
        // Every branch checks for a null callback.
        if (result == 0 && !TextUtils.isEmpty(mEtag)) {
            RcmProviderHelper.updateMailboxRows(IxleVanApp.getAppContext(), "service_extension_info", "EXTENSION_PROFILE_IMAGE_ETAG", mEtag, null);
            if (mCallback != null) {
                mCallback.onSuccess(mEtag);
            }
        } else if (result == RestApiErrorCodes.NETWORK_ERROR || result == RestApiErrorCodes.NETWORK_TIMEOUT || result == RestApiErrorCodes.NO_CONNECTION) {
            if (mCallback != null) {
                mCallback.onError(SetServerKeyRequest.ErrorCode.NETWORK);
            }
        } else {
            if (mCallback != null) {
                mCallback.onError(SetServerKeyRequest.ErrorCode.SERVER);
            }
        }
    }

    @Override
    public void onResponse(Reader reader, InputStream inputStream, String contentType, String responseEncoding, long responseLength, Header[] headers) throws IOException {
        Logger3.info(TAG, "onResponse()...");

        // The body is read in full but used only for the debug log. The finally block closes the
        // reader even if reading fails.
        StringBuilder sb = new StringBuilder();
        BufferedReader br = new BufferedReader(reader);
        try {
            String tempLine;
            while ((tempLine = br.readLine()) != null) {
                sb.append(tempLine).append('\n');
            }
        } finally {
            try {
                br.close();
            } catch (IOException e) {
                // intentionally blank
            }
        }
        if (SharedState.debugEnabled) {
            Logger3.info(TAG, sb.toString());
        }

        // onCompletion later reads the mEtag set from these headers.
        setHeaders(headers);
    }

    @Override
    public void onHeaderForming(HttpMessage httpMessage) {
        super.onHeaderForming(httpMessage);
        httpMessage.addHeader("Content-Type", "multipart/form-data; boundary=" + BOUDNARY);
        httpMessage.addHeader("MIME-Version", "1.0");
    }

    @Override
    public String getPath() {
        return BASE_URL_PATH;
    }

    @Override
    public boolean hasAttachment() {
        return isAttachmentAvailable();
    }

    /**
     * Returns null when there is no data or when writing fails, closing the stream in the failure
     * case.
     */
    @Override
    public ByteArrayOutputStream getAttachment() {
        RCMByteArrayOutputStream baos = null;
        if (isAttachmentAvailable()) {
            try {
                // The buffer is presized to the sum of the pieces written below.
                baos = new RCMByteArrayOutputStream(getContentLength());
                baos.write(BOUDNARY_WITH_PREFIX.getBytes());
                baos.write(REQUEST_CONTENT_ATTACHMENT.getBytes());
                baos.write(LINEND.getBytes());
                addAttachment(baos);
                baos.write(BOUDNARY_END.getBytes());
                return baos;
            } catch (Exception e) {
                Logger3.errorWithStack(TAG, "getAttachment()", e);
                StreamUtils.closeQuietly(baos);
            }
        }
        return null;
    }

    private void addAttachment(OutputStream out) throws IOException {
        if (isAttachmentAvailable()) {
            out.write(mData);
        }
    }

    private boolean isAttachmentAvailable() {
        return mData != null && mData.length > 0;
    }

    /**
     * Must add up the same pieces as getAttachment. For a 1000-byte image, it is the opening
     * boundary line, the part headers, one CRLF, 1000 and the closing delimiter; with no data it
     * is 0.
     */
    private int getContentLength() {
        return isAttachmentAvailable() ?
                BOUDNARY_WITH_PREFIX.getBytes().length +
                        REQUEST_CONTENT_ATTACHMENT.getBytes().length +
                        LINEND.getBytes().length +
                        mData.length +
                        BOUDNARY_END.getBytes().length : 0;
    }

    public interface AvatarUploadCallback {
        public void onSuccess(String etag);

        public void onError(SetServerKeyRequest.ErrorCode errorCode);
    }
}
