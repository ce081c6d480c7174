/*
 * Downloads one message attachment into a file named after the message id in the app's internal
 * user directory, and records the outcome in the provider. onResponse validates the response,
 * takes the file extension from the Content-Disposition filename and copies the body stream into
 * the file, setting mResult to a negative code on any failure. getResult returns a transport error
 * from the base class when there is one, and mResult otherwise. onCompletion uses that value to
 * set the message's sync_status to 2 on success or 3 on failure, store the file path and
 * extension, and broadcast the result with the message id.
 */
package com.lorsatec.android.restapi.messaging;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.messages.MessageUtils;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.ui.TextFormatUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.NameValuePair;

public class RestRequestGetMessageAttachment extends RestRequest {
    private static final String TAG = "[RC]RestRequestGetMessageAttachment";

    private static final String REQUEST_URL_PATH_TEMPLATE = "/restapi/v1.0/account/~/extension/~/message-store/%s/content/%s";
    private static final String HTTP_HEADER_CONTENT_DISPOSITION = "Content-Disposition";
    private static final String HTTP_HEADER_ELEMENT_FILENAME = "filename";

    private static final RestRequest.HttpMethod HTTP_METHOD = RestRequest.HttpMethod.GET;
    /**
     * Returned by both getPath and getURI, exactly as passed to the constructor.
     */
    private String mRequestUrlPath;

    private long mMessageId;
    private String mFileExtension;
    private String mFilePath;
    /**
     * Stays 0 unless onResponse fails, in which case it holds -312, -313, -314 or -315.
     */
    private int mResult = 0;
    /**
     * Fallback mailbox for onCompletion when the current mailbox id is 0. It is seeded in the
     * constructor and refreshed whenever onCompletion sees a non-zero id.
     */
    private long mLastMailboxId = 0;

    RestRequestGetMessageAttachment(long messageId, String requestUrlPath) {
        // Response logging covers headers only, because the body is the file content.
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.HEADER_ONLY);
        mRequestUrlPath = requestUrlPath;
        mMessageId = messageId;

        if (mLastMailboxId == 0) {
            mLastMailboxId = UserSettings.getInstance().getCurrentMailboxId();
        }
    }

    @Override
    public String getPath() {
        return mRequestUrlPath;
    }

    @Override
    public void onResponse(Reader content, InputStream stream, String contentType, String contentEncoding, long contentLength,
            Header[] headers) throws IOException {
        if (SharedState.debugEnabled) {
            Logger3.info(TAG, "onResponse(): contentType = " + contentType +
                    "; contentEncoding = " + contentEncoding +
                    "; length = " + contentLength);
        }

        // A length of 0 or below is rejected with -312 before any file is created. The checks that
        // follow fail with -313 when the Content-Disposition header is missing and with -314 when
        // the filename or its extension is missing.
        if (contentLength <= 0) {
            Logger3.error(TAG, "onResponse(): error -312 Invalid content length " + contentLength);
            mResult = -312;
            return;
        }

        // look for content disposition
        Header disposition = null;
        if (headers != null) {
            // Header names are compared case-insensitively, and the first Content-Disposition
            // header found is used.
            for (Header header : headers) {
                if (HTTP_HEADER_CONTENT_DISPOSITION.equalsIgnoreCase(header.getName())) {
                    disposition = header;
                    break;
                }
            }
        }
        if (disposition == null) {
            Logger3.error(TAG, "onResponse(): error -313 No Content-Disposition header");
            mResult = -313;
            return;
        }

        String fileName = null;
        HeaderElement[] headerElements = disposition.getElements();
        for (HeaderElement headerElement : headerElements) {
            NameValuePair pair = headerElement.getParameterByName(HTTP_HEADER_ELEMENT_FILENAME);
            if (pair != null) {
                fileName = pair.getValue();
                break;
            }
        }
        if (TextUtils.isEmpty(fileName)) {
            Logger3.error(
                    TAG,
                    "onResponse(): error -314 No or empty filename element in Content-Disposition");
            mResult = -314;
            return;
        }

        if (SharedState.debugEnabled) {
            Logger3.verbose(TAG, "onResponse(): attachment filename on server: " + fileName);
        }

        // The extension is taken from after the last dot, so report.pdf gives pdf. A name with no
        // extension gives an empty string, which ends the request with -314.
        mFileExtension = MimeTypeMap.getFileExtensionFromUrl(fileName);
        if (TextUtils.isEmpty(mFileExtension)) {
            Logger3.error(TAG, "onResponse(): error -314 Can't extract extension of the file");
            mResult = -314;
            return;
        }

        // The file name is the message id plus the server's extension, so downloading the same
        // message again with the same extension writes to the same path.
        mFilePath = FileUtils.buildFileNameForPath(FileUtils.getInternalUserDirPath(IxleVanApp.getAppContext()),
                String.valueOf(mMessageId), mFileExtension);
        Logger3.verbose(TAG, "onResponse(): file path: " + mFilePath);

        File outFile = new File(mFilePath);
        // An existing file is removed first; if that delete fails it is only logged, and the
        // FileOutputStream then truncates the file. When no file exists, the parent directories
        // are created instead.
        if (outFile.exists()) {
            if (!outFile.delete()) {
                Logger3.warn(TAG, "onResponse(): cannot delete file");
            }
        } else {
            outFile.getParentFile().mkdirs();
        }

        OutputStream os = null;
        try {
            os = new BufferedOutputStream(new FileOutputStream(outFile));
            int value = stream.read();
            int nbytes = 0;
            // The copy runs byte by byte until end of stream, or until IxleVanApp.voipEnabled
            // is set.
            while ((value != -1) && !IxleVanApp.voipEnabled) {
                os.write(value);
                value = stream.read();
                nbytes++;
            }
            os.flush();
            // value is not -1 only when the loop stopped because voipEnabled was set. In that case
            // the partial file stays on disk and the request reports -315.
            if (value != -1) {
                Logger3.error(TAG, "onResponse(): error -315 copy interrupted after " + nbytes + " bytes");
                mResult = -315;
            }
            Logger3.error(TAG, "onResponse(): " + nbytes + " bytes written");
        } catch (Throwable t) {
            // Any Throwable from reading or writing becomes -315. The finally block closes the
            // stream, and an IOException thrown by close propagates out of onResponse.
            Logger3.errorWithStack(TAG, "onResponse(): error -315 file write failed: " + t.toString(), t);
            mResult = -315;
        } finally {
            if (os != null) {
                os.close();
            }
        }
    }

    @Override
    public String getURI() {
        return mRequestUrlPath;
    }

    @Override
    public void onCompletion() {
        Logger3.info(TAG, "onCompletion()...");
        Intent intent = new Intent("com.ixlevan.android.intent.action.ACTION_GET_MESSAGE_ATTACHMENT_DONE");
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_REQUEST_ID", getId());
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MESSAGE_ID", mMessageId);
        int errCode = getResult();
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", errCode);
        Context context = IxleVanApp.getAppContext();

        // sync_status is written twice: first through MessageUtils, then in the load_messages_body
        // update below together with REST_error_code.
        int syncStatus = 3;
        if (errCode != 0) {
            Logger3.error(TAG, "onCompletion(): error code = " + errCode + ": " +
                    RestApiErrorCodes.getMsg(errCode));
            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);
            syncStatus = 3;
            MessageUtils.updateMessageIntField(context, mMessageId, "sync_status", 3);
        } else {
            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_SUCCESS", true);
            syncStatus = 2;
            MessageUtils.updateMessageIntField(context, mMessageId, "sync_status", 2);
        }

        ContentValues values = new ContentValues();
        values.put("sync_status", syncStatus);
        values.put("REST_error_code", errCode);
        // The path and extension are written only on success. A failed download leaves the stored
        // file_path and FileExt unchanged.
        if (errCode == 0) {
            values.put("file_path", mFilePath);
            values.put("FileExt", mFileExtension);
        }
        long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        // A current mailbox id of 0 falls back to mLastMailboxId. For example, if the current id
        // is 0 and the constructor stored 5, the update targets mailbox 5.
        if (mailboxId != 0) {
            mLastMailboxId = mailboxId;
        }

        int updatedCount = context.getContentResolver().update(
                UriHelper.buildProviderUriForMailbox("load_messages_body",
                        (mailboxId == 0) ? mLastMailboxId : mailboxId),
                values,
                "MsgID = ? ",
                new String[]{
                        String.valueOf(mMessageId)
                });
        Logger3.verbose(TAG, "mMessageId : " + TextFormatUtils.maskLong(mMessageId) + "; updated count: " + updatedCount
                + "; sync_status: " + syncStatus
                + "; mailboxId: " + mailboxId + "; mLastMailboxId: " + mLastMailboxId);
        IxleVanApp.getAppContext().sendBroadcast(intent);

        Logger3.info(TAG, "onCompletion(): finish");
    }

    @Override
    public int getResult() {
        // A non-zero base result wins. Otherwise the result recorded by onResponse is returned: a
        // base result of 0 with mResult -313 gives -313.
        int errCode = super.getResult();
        if (errCode == 0) {
            return mResult;
        }
        return errCode;
    }

    @Override
    public HttpPriority getHttpPriority() {
        return HttpPriority.HIGH;
    }

}
