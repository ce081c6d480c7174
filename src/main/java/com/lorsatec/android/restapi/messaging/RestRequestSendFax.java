/*
 * Sends a fax as one POST whose body is a multipart/mixed stream. The constructor turns the
 * recipients and cover settings into a JSON string. getAttachment then writes the JSON part, one
 * part per readable file and the closing boundary into a buffer sized by getTotalFileSize. That
 * size calculation must repeat the writers' output byte for byte. onResponse stores the parsed
 * MessageInfo, and onCompletion reads it to broadcast an intent with the request id, outbox id,
 * success flag and error code.
 */
package com.lorsatec.android.restapi.messaging;

import android.content.Intent;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.faxout.FaxFileTypes;
import com.ixlevan.android.faxout.FaxOutRecipient;
import com.ixlevan.phoneparser.PhoneParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RestRequestSendFax extends RestRequest {
	private static final String TAG = "[RC]" + RestRequestSendFax.class.getSimpleName();
	private static final HttpMethod HTTP_METHOD = HttpMethod.POST;
	private static final String REQUEST_URL_PATH_TEMPLATE_NO_RECORD_COUNT = "/restapi/v1.0/account/~/extension/~/fax";

	private static final boolean DEBUG = false;
	private static final int BUFFER = 2048;

	/**
	 * Each part opens with "--", the boundary and CRLF. The body ends with CRLF, "--", the
	 * boundary and "--", so the last part needs no trailing CRLF of its own.
	 */
	static final String PREFIX = "--", LINEND = "\r\n";
	static final String BOUDNARY = "Boundary_1_14413901_1361871080888";
	static final String BOUDNARY_WITH_PREFIX = PREFIX + BOUDNARY + LINEND;
	static final String BOUDNARY_END = LINEND + PREFIX + BOUDNARY + PREFIX;
	static final String REQUEST_CONTENT_ATTACHMENT = "Content-disposition: attachment; filename=\"%s\"\r\n";

	public static final String EXTRA_FAXOUT_OUTBOX_ID = "com.ixlevan.android.intent.extra.EXTRA_FAXOUT_OUTBOX_ID";
	private String mRequestBody;
	private String mRequestUrlPath;
	private MessageInfo mResponseMessageInfo;
	private FaxOutRecipient[] mFilePaths = null;
	private String mOutboxID;

	/**
	 * Serializes every entry of `to`, which must not be null, into the JSON part. coverIndex is
	 * stored as a string, so 2 becomes "2". On JSONException the body is left empty rather than
	 * the constructor throwing.
	 */
	public RestRequestSendFax(String outboxID, PhoneParser[] to, FaxOutRecipient[] filePaths, int coverIndex, String coverPageText, String resolution) {
		super(HTTP_METHOD, TAG, LogHttp.HEADER_ONLY, LogHttp.ALL);
		mFilePaths = filePaths;
		mOutboxID = outboxID;
		mRequestUrlPath = REQUEST_URL_PATH_TEMPLATE_NO_RECORD_COUNT;
		
		try {
			JSONArray phoneList = new JSONArray();
			for (PhoneParser p : to) {
				JSONObject phoneNumber = new JSONObject();
				// Each recipient is written in E.164 form without the extended part.
				phoneNumber.put("phoneNumber", p.getE164WithoutExtended());
				phoneList.put(phoneNumber);
			}
			
			JSONObject allData = new JSONObject();
			allData.put("to", phoneList);
			allData.put("faxResolution", resolution);
			allData.put("coverIndex", String.valueOf(coverIndex));
			allData.put("coverPageText", coverPageText);
			
			mRequestBody = allData.toString();
		} catch (JSONException e) {
			mRequestBody = "";
		}
	}
	
	/**
	 * Defaults to cover index 0, no cover text and "High" resolution.
	 */
	public RestRequestSendFax(String outboxID, PhoneParser[] to, FaxOutRecipient[] filePaths) {
	    this(outboxID, to, filePaths, 0, "", "High");
	}
	
	/**
	 * Passes no files, so addAttachments returns at once and the body holds only the JSON part.
	 */
	public RestRequestSendFax(String outboxID, PhoneParser[] to, int coverIndex, String coverPageText){
	    this(outboxID, to, null, coverIndex, coverPageText, "High");
	}

	@Override
	public void onResponse(Reader responseReader, InputStream responseInputStream, String statusCharset, String contentType, long contentLength, Header[] contentEncoding) throws IOException {
		Logger3.info(TAG, "onResponse()...");
		JsonReader jsonReader = new JsonReader(responseReader);
		// The parsed result is kept for onCompletion, which reads its messageStatus when the
		// request succeeded.
		mResponseMessageInfo = new MessageInfo().parse(jsonReader);
	}

	@Override
	public String getPath() {
		return mRequestUrlPath;
	}

	@Override
	public boolean hasAttachment() {
		return true;
	}

	@Override
	public void onHeaderForming(HttpMessage request) {
		super.onHeaderForming(request);
		// The boundary declared here must match the one written between the parts in
		// getAttachment.
		request.addHeader("Content-Type", "multipart/mixed; boundary=" + BOUDNARY);
	}

	/**
	 * Writes the opening boundary, the JSON Content-Type header, a blank line, then the JSON text
	 * followed by CRLF.
	 */
	private void addJsonPart(ByteArrayOutputStream outputStream) throws IOException {
		outputStream.write(BOUDNARY_WITH_PREFIX.getBytes());
		outputStream.write("Content-Type: application/json\r\n".getBytes());
		outputStream.write(LINEND.getBytes());
		outputStream.write((mRequestBody + LINEND).getBytes());
	}

	private void addAttachments(ByteArrayOutputStream outputStream) throws IOException {
        if (mFilePaths == null || mFilePaths.length == 0) {
            return;
        }

        byte[] buffer = new byte[BUFFER];
        
        for (int i = 0; i < mFilePaths.length; i++) {
            FaxOutRecipient file = mFilePaths[i];
        
            // The file path is taken from displayName. Missing or unreadable files are skipped
            // with no part written, and getTotalFileSize skips them by the same test so the two
            // stay in step.
            File objFile = new File(file.displayName);
            if (objFile.exists() && objFile.canRead()) {
                BufferedInputStream bufferedInputStream = null;
                
                try {
                    FileInputStream fileInputStream = new FileInputStream(objFile);
                    bufferedInputStream = new BufferedInputStream(fileInputStream, BUFFER);

                    outputStream.write(BOUDNARY_WITH_PREFIX.getBytes());
                    // Looks up the MIME type by phoneId and falls back to the default fax type
                    // when no entry exists.
                    String mimeType = FaxFileTypes.mimeTypes.get(file.phoneId, FaxFileTypes.FaxFileType.fax_default.getMimeType());
                    outputStream.write(("Content-Type: " + mimeType + LINEND).getBytes());
                    // The filename in the Content-disposition header comes from phoneNumber.
                    String attachmentLine = String.format(REQUEST_CONTENT_ATTACHMENT, file.phoneNumber);
                    outputStream.write(attachmentLine.getBytes());

                    outputStream.write(LINEND.getBytes());
                    int n = 0;
                    while ((n = bufferedInputStream.read(buffer, 0, BUFFER)) != -1) {
                        outputStream.write(buffer, 0, n);
                    }
                    // CRLF separates one file from the next but is not written after the last,
                    // because BOUDNARY_END already starts with CRLF.
                    if (i < mFilePaths.length - 1) {
                        outputStream.write(LINEND.getBytes());
                    }
                } catch(Exception e) {
                    Logger3.error(TAG, "addAttachments(), " + e.getMessage());
                    throw new IOException();
                } finally {
                    // The input stream is closed on both success and failure. A failed close is
                    // only logged.
                    if (bufferedInputStream != null) {
                        try {
                            bufferedInputStream.close();
                        } catch (Exception e) {
                            Logger3.error(TAG, "close stream error, " + e.getMessage());
                        }
                    }
                }
            }
        }
	}

    @Override
    public ByteArrayOutputStream getAttachment() {
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
        	// Computes the exact body length first, and the output stream is created with that
        	// figure.
        	int fileSize = getTotalFileSize();
            byteArrayOutputStream = new RCMByteArrayOutputStream(fileSize);
            addJsonPart(byteArrayOutputStream);
            addAttachments(byteArrayOutputStream);
            byteArrayOutputStream.write(BOUDNARY_END.getBytes());
        } catch (Exception e) {
			Logger3.error(TAG, "getAttachment(), " + e.getMessage());
            try {
                if(byteArrayOutputStream != null) {
                    byteArrayOutputStream.close();
                }
                System.gc();
            } catch (IOException e1) {
            	Logger3.error(TAG, "getAttachment(), close stream error " + e.getMessage());
            }
            byteArrayOutputStream = null;
        }
        return byteArrayOutputStream;
    }

    /**
     * Adds up the same pieces the writers emit. With no files and a JSON body of B bytes: 37
     * (opening boundary) + 32 (JSON header) + 2 (blank line) + B + 2 (CRLF) + 39 (end boundary) =
     * 112 + B.
     */
    private int getTotalFileSize() {
        int fileSize = 0;

        fileSize += BOUDNARY_WITH_PREFIX.getBytes().length;
        fileSize += "Content-Type: application/json\r\n".getBytes().length;
        fileSize += LINEND.getBytes().length;
        fileSize += (mRequestBody + LINEND).getBytes().length;

        if (mFilePaths != null) {
            for (int i = 0; i < mFilePaths.length; i++) {
                FaxOutRecipient file = mFilePaths[i];
                File objFile = new File(file.displayName);
                if(objFile.exists() && objFile.canRead()) {
                	fileSize += BOUDNARY_WITH_PREFIX.getBytes().length;
                    String mimeType = FaxFileTypes.mimeTypes.get(file.phoneId, FaxFileTypes.FaxFileType.fax_default.getMimeType());
                    fileSize += ("Content-Type: " + mimeType + LINEND).getBytes().length;
                    String attachmentLine = String.format(REQUEST_CONTENT_ATTACHMENT, file.phoneNumber);
                    fileSize += attachmentLine.getBytes().length;
                    fileSize += LINEND.getBytes().length;
                    
                    // Adds the file's length on disk in bytes, which matches what the read loop in
                    // addAttachments copies.
                    fileSize += objFile.length();
                    
                    // Follows the same rule as addAttachments: a separating CRLF for every file
                    // except the last.
                    if(i < mFilePaths.length - 1) {
                    	fileSize += LINEND.getBytes().length;
                    }
                }
            }
        }

        fileSize += BOUDNARY_END.getBytes().length;
        return fileSize;
    }
    
	@Override
	public void onCompletion() {
		Logger3.info(TAG, "onCompletion()");
		
		Intent intent = new Intent("com.ixlevan.android.intent.action.ACTION_SEND_FAX_DONE");
		intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_REQUEST_ID", getId());
		intent.putExtra(EXTRA_FAXOUT_OUTBOX_ID, mOutboxID);
		
		// A non-zero result from the base request marks the send as failed whatever the response
		// said.
		int errorCode = getResult();
		if (errorCode != 0) {
			Logger3.warn(TAG, "onCompletion(): initial error_code = " + errorCode + ": "
			                    + RestApiErrorCodes.getMsg(errorCode));
			intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);
		} else {
			// When the request itself succeeded, a DeliveryFailed or SendingFailed status still
			// reports failure, and any other status counts as success. mResponseMessageInfo must
			// have been set by onResponse.
			if( "DeliveryFailed".equals(mResponseMessageInfo.messageStatus) ||
				"SendingFailed".equals(mResponseMessageInfo.messageStatus)) {
				intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);
			} else {
				intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_SUCCESS", true);
			}
		}
		
		intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", errorCode);
		// Broadcasts through the application context, so listeners get the outcome with the outbox
		// id to match it to the pending fax.
		IxleVanApp.getAppContext().sendBroadcast(intent);
	}

}
