/*
 * Sends one outgoing text message, optionally with a single file attachment, as a REST POST, then
 * writes the outcome back to the local draft row. The constructor picks the pager or SMS endpoint
 * from the first recipient and builds the JSON body once. The transport then reads getPath,
 * getBody or getAttachment, and onHeaderForming sets a JSON or multipart content type depending on
 * whether a file path was given. onResponse parses the reply into mResponseMessageInfo, and
 * onCompletion uses it to update the draft, recipient, attachment and contact group records and to
 * broadcast the result. A forbidden reply whose error code starts with the OldThreadReply name
 * instead deletes the draft and broadcasts a resend request.
 */
package com.lorsatec.android.restapi.messaging;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestErrorResponse;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.common.RestUtils;
import com.lorsatec.android.restapi.messaging.parsers.MessageAttachmentInfo;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.ContactGroupHelper;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.messages.MessageDraftUtils;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.TimeFormatUtils;
import com.ixlevan.android.utils.ui.TextFormatUtils;
import com.ixlevan.phoneparser.PhoneParser;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpMessage;
import org.apache.http.HttpStatus;
import org.apache.http.protocol.HTTP;

/**
 * Instances come only from the package-private constructors, and every path through them needs at
 * least one recipient and a non-null draft URI.
 */
public class RestRequestSendMessage extends RestRequest {

    private static final boolean DEBUG = false;

    private static final String TAG = "[RC]RestRequestSendMessage";

    /**
     * Set by onResponse; onCompletion and saveMMSAttInfo dereference it only on the success
     * branch, where getResult returned 0.
     */
    private MessageInfo mResponseMessageInfo;
    /**
     * Draft row that onCompletion updates on success or failure, or queries and then deletes on an
     * old-thread reply.
     */
    private Uri mMsgDraftUri;
    /**
     * After a successful send, a negative value here is replaced by the server's conversation id,
     * both for the draft and, for group messages, in the contact group row.
     */
    private long mMsgDraftConversationID;

    private static final RestRequest.HttpMethod HTTP_METHOD = RestRequest.HttpMethod.POST;

    /**
     * String form of mMsgDraftUri, taken once in the constructor and put into every broadcast so
     * listeners can match the result to its draft.
     */
    private String draftUriString;//原请求
    /**
     * Format:
     *     /restapi/<ver.no>/account/<n>/extension/<m>/company-pager
     *     /restapi/<ver.no>/account/<n>/extension/<m>/sms
     */
    private String mRequestUrlPath;

    /**
     * Chosen when the first recipient is an extension; the SMS path is used for any other first
     * recipient.
     */
    private static final String REQUEST_URL_PATH_SEND_PAGER = "/restapi/v1.0/account/~/extension/~/company-pager";
    private static final String REQUEST_URL_PATH_SEND_SMS = "/restapi/v1.0/account/~/extension/~/sms";

    /**
     * One element of the to array; the constructor formats one per recipient and joins them with
     * commas.
     */
    private static final String REQUEST_BODY_TEMPLATE_PAGER_TO_ITEM = "{\"extensionNumber\": \"%s\"}";

    private static final String REQUEST_BODY_TEMPLATE_SMS_TO_ITEM = "{\"phoneNumber\": \"%s\"}";

    private static final String REQUEST_BODY_TEMPLATE_PAGER_NO_MESSAGE_ID =
            "{\n" +
            "\"text\": \"%s\",\n" +
            "\"to\": [%s],\n" +
            "\"from\": {\"extensionNumber\": \"%s\"}\n" +
            "}";

    /**
     * Used only for a non-zero replyMessageId; replyOn is written as an unquoted number, so 42
     * gives "replyOn": 42.
     */
    private static final String REQUEST_BODY_TEMPLATE_PAGER_WITH_MESSAGE_ID =
            "{\n" +
            "\"text\": \"%s\",\n" +
            "\"to\": [%s],\n" +
            "\"from\": {\"extensionNumber\": \"%s\"},\n" +
            "\"replyOn\": %d\n" +
            "}";

    /**
     * Here the sender goes in as phoneNumber, while both pager templates use extensionNumber.
     */
    private static final String REQUEST_BODY_TEMPLATE_SMS =
            "{\n" +
            "\"text\": \"%s\",\n" +
            "\"to\": [%s],\n" +
            "\"from\": {\"phoneNumber\": \"%s\"}\n" +
            "}";

    /* *
     * Format:
     * --<boundary><CR><LF>
     * [Header fields]
     * <CR><LF>
     * [Body]
     */

    /*
     * For example:
     * --PLA_BOUNDARY
     * Content-Disposition: form-data; name="json"
     * Content-Type: application/json
     *
     * <json content>
     * --PLA_BOUNDARY
     */
    private static final int BUFFER = 2048;

    /**
     * Boundary string.
     */
    static final String BOUDNARY = "PLA_BOUNDARY_123456";

    /**
     * Line ending string.
     */
    static final String LINEND = "\r\n";

    /**
     * Prefix string of line.
     */
    static final String PREFIX = "--";

    /**
     * Opening delimiter written before each part: two dashes, the boundary and CRLF, 23 bytes in
     * all.
     */
    static final String BOUDNARY_WITH_PREFIX = PREFIX + BOUDNARY + LINEND;

    /**
     * Closing delimiter: CRLF, two dashes, the boundary and two trailing dashes, 25 bytes in all.
     */
    static final String BOUDNARY_END = LINEND + PREFIX + BOUDNARY + PREFIX;

    /**
     * Full request content-disposition string.
     */
    static final String REQUEST_CONTENT_PREFIX = "Content-Disposition: form-data; name=\"json\"" + LINEND;

    /**
     * Binary message format string
     */
    static final String REQUEST_CONTENT_END = "Content-Disposition: form-data; name=\"%s\"; filename*=\"UTF-8''%s\"; filename=\"%s\"" + LINEND;

    /*==========================
     * SEND MESSAGE
     *==========================*/

    public String encodeEnterStr(String str){
        StringBuffer encodestr = new StringBuffer();
        // Text is handled one newline at a time: the segment before the first newline and the
        // newline itself are appended, and the rest goes to a recursive call, so text with n
        // newlines recurses at most n times.
        int index = str.indexOf('\n');
        if (index >= 0)
        {
            encodestr.append(str.substring(0, index));
            encodestr.append('\n');
            if (index + 1 < str.length())
            {
                encodestr.append(encodeEnterStr(str.substring(index + 1,
                        str.length())));
            }
            return encodestr.toString();
        }
        // With no newline left, the remaining text comes back unchanged, which also ends the
        // recursion.
        return str;
    }

    /**
     * Reply variant with an attachment path; mFile is set only after delegation returns, so the
     * body-building constructor never sees it.
     */
    RestRequestSendMessage(Uri msgDraftUri, String body, PhoneParser[] toParser, PhoneParser from, long replyMessageId, long draftConversationID, String file) {
        this(msgDraftUri, body, toParser, from, replyMessageId, draftConversationID);
        mFile = file;
    }

    /**
     * Non-reply variant with an attachment; it delegates through the five-argument constructor,
     * which passes a replyMessageId of 0.
     */
    RestRequestSendMessage(Uri msgDraftUri, String body, PhoneParser[] toParser, PhoneParser from, long draftConversationID, String file) {
        this(msgDraftUri, body, toParser, from, draftConversationID );
        mFile = file;
    }

    private String mFile;

    /**
     * Main constructor: builds the endpoint path and the full JSON body. toParser must hold at
     * least one element, since index 0 picks the message kind and the last element is formatted
     * after the loop.
     */
    RestRequestSendMessage(Uri msgDraftUri, String body, PhoneParser[] toParser, PhoneParser from, long replyMessageId, long draftConversationID) {
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);

        mMsgDraftUri = msgDraftUri;
        mMsgDraftConversationID = draftConversationID;
        // msgDraftUri must be non-null, because its string form is taken here.
        draftUriString = mMsgDraftUri.toString();
        // Only the first recipient decides pager versus SMS; every later recipient is formatted
        // with the same template.
        boolean isPagerMessage = toParser[0].isRCExtension();
        mRequestUrlPath = isPagerMessage ? REQUEST_URL_PATH_SEND_PAGER : REQUEST_URL_PATH_SEND_SMS;
        String format = isPagerMessage ? REQUEST_BODY_TEMPLATE_PAGER_TO_ITEM : REQUEST_BODY_TEMPLATE_SMS_TO_ITEM;
        StringBuilder stringBuilder = new StringBuilder();
        int i;
        // The loop stops one short so the last recipient gets no trailing comma; for numbers A and
        // B it yields {"phoneNumber": "A"},{"phoneNumber": "B"}.
        for (i = 0; i < toParser.length - 1; ++i) {
            stringBuilder.append(String.format(format, toParser[i].getE164WithoutExtended()));
            stringBuilder.append(',');
        }
        stringBuilder.append(String.format(format, toParser[i].getE164WithoutExtended()));
        String toRecipients = stringBuilder.toString();

        // The text is transformed here and then substituted into the text field by String.format.
        body = encodeEnterStr(body);
        body = TimeFormatUtils.escapeUnicode(body);

        // extensions and special numbers are sent as dialed, others in E.164 form
        String PTNumber;
        if (from.isRCExtension() || from.isSpecialNumber()) {
            PTNumber = from.getNumber();
        } else {
            PTNumber = from.getE164WithoutExtended();
        }

        if(toParser[0].isRCExtension()){
        	// A replyMessageId of 0, as the five-argument constructor passes, means no replyOn
        	// field is sent.
        	if( replyMessageId == 0 ){
        		   mRequestBody = String.format(REQUEST_BODY_TEMPLATE_PAGER_NO_MESSAGE_ID, body, toRecipients, PTNumber);
        	}else{
        		   mRequestBody = String.format(REQUEST_BODY_TEMPLATE_PAGER_WITH_MESSAGE_ID, body, toRecipients, 
                           PTNumber, replyMessageId);
        	}
        }else{
        	mRequestBody = String.format(REQUEST_BODY_TEMPLATE_SMS, body, toRecipients, PTNumber);
        }
    }

    /**
     * Non-reply constructor without a file: it delegates with replyMessageId 0 and leaves mFile
     * unset, so hasAttachment returns false and the request goes out as plain JSON.
     */
    RestRequestSendMessage(Uri msgDraftUri, String body, PhoneParser[] toParser, PhoneParser from, long draftConversationID) {
        this( msgDraftUri, body, toParser, from, 0, draftConversationID);
    }

    /**
     * Writes the first multipart part: opening delimiter, form-data header naming the part json,
     * its content type, a blank line and the JSON body ending in CRLF. getTotalFileSize counts
     * exactly these strings, so a change here must be mirrored there.
     */
    private void addJsonPart(ByteArrayOutputStream baos) throws IOException {
        baos.write(BOUDNARY_WITH_PREFIX.getBytes());
        baos.write(REQUEST_CONTENT_PREFIX.getBytes());
        baos.write("Content-Type: application/json\r\n".getBytes());
        baos.write("\r\n".getBytes());
        baos.write((mRequestBody + LINEND).getBytes());
    }

    private void addAttachments(ByteArrayOutputStream baos) throws IOException {
        // No path given: only the JSON part is sent.
        if (TextUtils.isEmpty(mFile)) {
            return;
        }

        File f = new File(mFile);
        // A missing or unreadable file is skipped without error, leaving just the JSON part;
        // getTotalFileSize makes the same check so the predicted size still matches.
        if (f.exists() && f.canRead()) {
            BufferedInputStream bin = null;
            FileInputStream fin;
            try {
                fin = new FileInputStream(f);
                bin = new BufferedInputStream(fin, BUFFER);
                byte[] buffer = new byte[BUFFER];
                int bLen;
                // The part name and both file names come from the text after the last slash, so
                // /sdcard/a/b.jpg gives b.jpg.
                String fileName = mFile.substring(mFile.lastIndexOf("/") + 1);
                baos.write(BOUDNARY_WITH_PREFIX.getBytes());
                // filename* carries the URL-encoded name with plus signs turned into %20, so "my
                // photo.jpg" becomes my%20photo.jpg, while filename keeps the raw name.
                baos.write(String.format(REQUEST_CONTENT_END, fileName, URLEncoder.encode(fileName).replace("+", "%20"), fileName).getBytes());
                baos.write(("Content-Type: " + FileUtils.getContentType(fileName) + LINEND).getBytes());
                baos.write(LINEND.getBytes());

                // File bytes are copied in chunks of up to BUFFER bytes straight after the blank
                // line, then followed by CRLF before the closing delimiter.
                while ((bLen = bin.read(buffer, 0, BUFFER)) != -1) {
                    baos.write(buffer, 0, bLen);
                }
                baos.write(LINEND.getBytes());
            } catch (Exception e) {
                Logger3.error(TAG, "addAttachments(), " + e.getMessage());
                // Any failure is rethrown as a bare IOException, which getAttachment turns into a
                // null result.
                throw new IOException();
            } finally {
                // Closing the buffered wrapper also closes the FileInputStream it wraps.
                if (bin != null) {
                    try {
                        bin.close();
                    } catch (Exception e) {
                        Logger3.error(TAG, "close stream error, " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Built once in the constructor; getBody returns it, and addJsonPart embeds it as the json
     * part of the multipart body.
     */
    private String mRequestBody;

    /**
     * Builds the whole multipart body in memory: the JSON part, the optional file part, then the
     * closing delimiter. The stream is given the byte count from getTotalFileSize. On any
     * exception the partial stream is closed and null is returned.
     */
    @Override
    public ByteArrayOutputStream getAttachment() {
        ByteArrayOutputStream baos = null;
        try {
            baos = new RCMByteArrayOutputStream(getTotalFileSize());
            addJsonPart(baos);
            addAttachments(baos);
            baos.write(BOUDNARY_END.getBytes());
        } catch (Exception e) {
            Logger3.error(TAG, "getAttachment(), " + e.getMessage());
            try {
                if (baos != null) {
                    baos.close();
                }
                System.gc();
            } catch (IOException e1) {
                Logger3.error(TAG, "getAttachment(), close stream error " + e.getMessage());
            }
            return null;
        }
        return baos;
    }

    /**
     * Predicts the byte length of getAttachment's output by summing the same strings it writes.
     * With no readable file the total is 129 bytes plus the body's encoded length, so a 100-byte
     * body gives 229: 23 for the opening delimiter, 45 for the disposition, 32 for the content
     * type, 2 for the blank line, 2 for the CRLF after the body and 25 for the closing delimiter.
     */
    private int getTotalFileSize() {
        int totalSize = 0;
        totalSize += BOUDNARY_WITH_PREFIX.getBytes().length +
                REQUEST_CONTENT_PREFIX.getBytes().length +
                "Content-Type: application/json\r\n".getBytes().length +
                "\r\n".getBytes().length +
                (mRequestBody + LINEND).getBytes().length;

        File f = new File(mFile);
        if (!(f.exists() && f.canRead())) {
            return totalSize + BOUDNARY_END.getBytes().length;
        }

        String fileName = mFile.substring(mFile.lastIndexOf("/") + 1);
        totalSize += BOUDNARY_WITH_PREFIX.getBytes().length
                + String.format(REQUEST_CONTENT_END, fileName, URLEncoder.encode(fileName).replace("+", "%20"), fileName).getBytes().length
                + ("Content-Type: " + FileUtils.getContentType(fileName) + LINEND).getBytes().length
                + LINEND.getBytes().length;

        // The file's own bytes and the CRLF after them complete the attachment part, matching what
        // addAttachments writes.
        return totalSize
                + (int) f.length() + LINEND.getBytes().length
                + BOUDNARY_END.getBytes().length;
    }

    /**
     * Tests only that a path was given, not that the file exists; onHeaderForming uses the same
     * emptiness test.
     */
    @Override
    public boolean hasAttachment() {
        if (TextUtils.isEmpty(mFile)) {
            return false;
        }
        return true;
    }

    /**
     * fixed header information, e.g. relative host for the required URL
     * <IP-address>:<port>/restapi/<api-version>/<service-path>?<parameters>
     */
    @Override
    public String getPath() {
        return mRequestUrlPath;
    }

    @Override
    public String getBody() {
        return mRequestBody;
    }

    /**
     * Multipart requests name BOUDNARY as the boundary, which must match the delimiters written by
     * addJsonPart, addAttachments and getAttachment.
     */
    @Override
    public void onHeaderForming(HttpMessage httpMessage) {
        super.onHeaderForming(httpMessage);

        if (TextUtils.isEmpty(mFile)) {
            httpMessage.addHeader(HTTP.CONTENT_TYPE, "application/json");
        } else {
            httpMessage.addHeader(HTTP.CONTENT_TYPE, "multipart/mixed; boundary=" + BOUDNARY);
        }
    }

    /**
     * Parsing JSon response
     */
    @Override
    public void onResponse(Reader reader, InputStream inputStream, String contentType, String contentEncoding,
                           long contentLength, Header[] headers) throws IOException {

        Logger3.info(TAG, "onResponse()...");

        // Only the reader is used; the parsed result is kept for onCompletion, which reads it when
        // getResult returns 0.
        JsonReader jsonReader = new JsonReader(reader);
        mResponseMessageInfo = new MessageInfo().parse(jsonReader);
    }

    /**
     * A 403 is reported as FORBIDDEN before the base class mapping; onCompletion needs that value
     * to detect an old-thread reply.
     */
    @Override
    public int getResult() {
        // Low-level HTTP code
        if (getHttpCode() == HttpStatus.SC_FORBIDDEN) {
            Logger3.warn(TAG, "getResult(): error code = 403");
            return RestApiErrorCodes.FORBIDDEN;
        } else {
            return super.getResult();
        }
    }

    /**
     * Reports the outcome through a broadcast carrying the request id, draft URI, success flag and
     * final error code. The old-thread case returns early and broadcasts a resend request instead.
     */
    @Override
    public void onCompletion() {
        Logger3.info(TAG, "onCompletion()...");

        Context ctx = IxleVanApp.getAppContext();
        Intent intent = new Intent("com.ixlevan.android.intent.action.ACTION_SEND_MESSAGE_DONE");
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_REQUEST_ID", getId());
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_REQUEST_URI", draftUriString);

        int result = getResult();
        // result keeps the original code so the later branches can fall back to it after errorCode
        // is replaced.
        int errorCode = result;
        if (errorCode != 0) {
            Logger3.warn(TAG, "onCompletion(): initial error_code = " + errorCode + ": " + RestApiErrorCodes.getMsg(errorCode));
            RestErrorResponse rer = getErrorResponse();
            // Only a forbidden result whose server error code starts with the OldThreadReply name
            // takes the resend path.
            if (errorCode == RestApiErrorCodes.FORBIDDEN && rer != null && !TextUtils.isEmpty(rer.errorCode) && rer.errorCode.startsWith(RestErrorResponse.Codes.OldThreadReply.name())) {
                Logger3.warn(TAG,
                        "onCompletion(): error_code = " + errorCode + ": RestErrorResponse.Codes.OldThreadReply.name() : "
                                + RestErrorResponse.Codes.OldThreadReply.name());
                //resend sms message if errorCode = -209
                Cursor cursor = ctx.getContentResolver().query(mMsgDraftUri, new String[]{"REST_subject"}, null, null, null);
                Intent resendIntent = new Intent("com.ixlevan.android.intent.action.ACTION_RESEND_MESSAGE");
                // Subject and attachment path are added only when the draft row is found; the
                // draft is deleted either way.
                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    resendIntent.putExtra("REST_subject", cursor.getString(0));
                    resendIntent.putExtra("REST_attachment_uri", mFile);
                }
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                //delete old draft message
                ctx.getContentResolver().delete(mMsgDraftUri, null, null);
                resendIntent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_DRAFT_URI", draftUriString);
                ctx.sendBroadcast(resendIntent);
                // Returns before the done broadcast, so listeners get only the resend intent in
                // this case.
                return;
            } else if (rer != null && !TextUtils.isEmpty(rer.errorCode)) {
                // CMN-408 is reported as -411; other server codes go through numericErrorCode, and
                // a -400 from it falls back to the HTTP-level result.
                if ("CMN-408".equals(rer.errorCode)){
                    errorCode = -411;
                } else {
                    errorCode = rer.numericErrorCode();
                    Logger3.verbose(TAG, "onCompletion(): REST logical error code: " + rer.errorCode + "(" + errorCode + ")");
                    if (errorCode == -400) {
                        errorCode = result;
                    }
                }
            } else {
                errorCode = result;
            }
            Logger3.error(TAG,"onCompletion(): final error_code = " + errorCode + ": " + RestApiErrorCodes.getMsg(errorCode));
            // On failure the draft is marked with the final code, send status 4 and sync status 2,
            // and the attachment path is kept on the row.
            ContentValues values = new ContentValues();
            values.put("RCM_REST_ERROR_CODE", errorCode);
            values.put("RCM_SEND_STATUS", 4);
            values.put("sync_status", 2);
            values.put("REST_draft_attach_path", mFile);
            int dbRecUpdated = ctx.getContentResolver().update(
                    mMsgDraftUri, values, null, null);
            Logger3.info(TAG, "onCompletion(): MESSAGES table: " + dbRecUpdated + " DB records updated");
            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);
        } else {
            // On success the server's message fields are written over the draft, together with
            // send status 3 and sync status 2.
            ContentValues values = mResponseMessageInfo.fillMessageContentValues();
            values.put("RCM_REST_ERROR_CODE", errorCode);
            values.put("RCM_SEND_STATUS", 3);
            values.put("sync_status", 2);
            // Update attachments info
            if (null != mResponseMessageInfo.attachments) {
                // Only the first MMS attachment is handled, since the loop breaks after it.
                for (MessageAttachmentInfo attInfo : mResponseMessageInfo.attachments) {
                    if (attInfo.type == MessageAttachmentInfo.Type.MMS) {
                        values.put("REST_attachment_ids", attInfo.id);

                        //rename the file to the attachment's file name
                        if(!TextUtils.isEmpty(attInfo.fileName)){
                            String attFileName = new File(attInfo.fileName).getName();
                            // Only the base name of the server's file name is used, and . or .. is
                            // rejected, so the rename stays inside the attachment's current
                            // folder.
                            if (!TextUtils.isEmpty(attFileName) && !".".equals(attFileName) && !"..".equals(attFileName)) {
                                String attParentDir = new File(mFile).getParent();
                                FileUtils.renameFile(mFile,attParentDir + "/" + attFileName );
                            }
                        }

                        //change the directory name for attachments
                        Context appContext = IxleVanApp.getAppContext();
                        // Next, the folder holding mFile is renamed to an MMS folder named after
                        // the attachment id.
                        String defFileDir = FileUtils.getMmsDirPath(appContext) + "/" + attInfo.id;
                        FileUtils.renameParentDir(mFile,defFileDir);

                        saveMMSAttInfo(attInfo);
                        break;
                    }
                }
            }

            int dbRecUpdated = ctx.getContentResolver().update(
                    mMsgDraftUri, values, null, null);
            Logger3.info(TAG, "onCompletion(): MESSAGES table: " + dbRecUpdated + " DB records updated");

            // Recipient rows are bulk-inserted only when the response lists recipients.
            if (mResponseMessageInfo.to != null) {
                List<ContentValues> valuesList = new ArrayList<ContentValues>();
                mResponseMessageInfo.fillRecipientsContentValues(valuesList);
                ContentValues[] bulk = valuesList.toArray(new ContentValues[valuesList.size()]);
                int dbRecInserted = ctx.getContentResolver().bulkInsert(UriHelper.buildProviderUri("message_recipients"), bulk);
                Logger3.info(TAG, "onCompletion(): MESSAGE_RECIPIENTS table: " + dbRecInserted + " DB records inserted");
            }

            //update contact group conversation id
            int messageType = values.getAsInteger("REST_group_type");
            // Group type 1 either inserts a new contact group row for the conversation or updates
            // the existing one.
            if (messageType == 1) {
                Logger3.error(TAG, "onCompletion(): mMsgDraftConversationID: " + TextFormatUtils.maskLong(mMsgDraftConversationID));
                ContactGroupHelper.ContactGroupInfo contactGroupInfo = ContactGroupHelper.getRelatedGroup(
                        IxleVanApp.getAppContext(), mMsgDraftConversationID);
                long mailboxId = UserSettings.getInstance().getCurrentMailboxId();
                //save group session
                if (contactGroupInfo == null) {
                    ContentValues groupValues = new ContentValues();
                    groupValues.put("mailboxId", mailboxId);
                    groupValues.put("conversation_id", mResponseMessageInfo.conversationId);
                    groupValues.put("group_name", values.getAsString("ToName"));

                    groupValues.put("contact_member_numbers",
                            values.getAsString("REST_to_extensionNumber"));
                    groupValues.put("contact_member_display_names",
                            values.getAsString("ToName"));

                    // One zero id per recipient, joined by semicolons; three recipients give
                    // 0;0;0.
                    StringBuilder ids = new StringBuilder(20);
                    for (int i = 0; i < mResponseMessageInfo.to.size() - 1; i++) {
                        ids.append(0).append(";");
                    }
                    ids.append(0);
                    groupValues.put("contact_member_ids", ids.toString());

                    Uri contactGroupUri = ctx.getContentResolver().insert(
                            UriHelper.buildProviderUri("contact_group"), groupValues);
                    Logger3.error(TAG, "onCompletion(): insert  CONTACT_GROUP: " + contactGroupUri);
                } else {
                    //update conversation id
                    if (mMsgDraftConversationID < 0 && mResponseMessageInfo.conversationId > 0) {
                        // The update runs only for a negative local id and a positive server id,
                        // and is keyed by the group's row id within the current mailbox.
                        ContentValues groupValues = new ContentValues();
                        groupValues.put("conversation_id", mResponseMessageInfo.conversationId);
                        int count = ctx.getContentResolver().update(
                                UriHelper.buildProviderUriForMailbox("contact_group", mailboxId), groupValues,
                                "_id=?", new String[]{String.valueOf(contactGroupInfo.id)});
                        Logger3.error(TAG,
                                "onCompletion(): CONTACT_GROUP: update count: " + count + " new conversationId: " +
                                        TextFormatUtils.maskLong(mResponseMessageInfo.conversationId));
                    }
                }
            }

            //update the conversation id of the draft
            if (mMsgDraftConversationID < 0 && mResponseMessageInfo.conversationId > 0) {
                // The same condition applies to the draft itself: MessageDraftUtils swaps the
                // negative id for the server's.
                Logger3.info(TAG, "onCompletion(): update before conversationId: " + mMsgDraftConversationID +
                        " to the new conversationID: " + TextFormatUtils.maskLong(mResponseMessageInfo.conversationId));
                MessageDraftUtils.getInstance()
                        .updateConversationId(ctx, mMsgDraftConversationID, mResponseMessageInfo.conversationId);
            }

            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_SUCCESS", true);
            intent.putExtra("com.ixlevan.android.intent.extra.CONVERSATION_ID", mResponseMessageInfo.conversationId);
        }
        // Both branches reach this point; on success errorCode is still 0.
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", errorCode);
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_DRAFT_URI", draftUriString);
        ctx.sendBroadcast(intent);

        Logger3.info(TAG, "onCompletion(): finish");
    }

    /**
     * Fills the attachment with the sent message's id, its creation time converted from ISO 8601
     * to milliseconds and its conversation id, then inserts the result as an mms_attachment row.
     */
    private void saveMMSAttInfo(MessageAttachmentInfo attInfo) {
        attInfo.setMessageId(mResponseMessageInfo.id);
        long creationTime = RestUtils.iso8601TimeToMilliseconds(mResponseMessageInfo.creationTime);
        attInfo.setCreationTime(creationTime);
        attInfo.setConversationId(mResponseMessageInfo.conversationId);
        ContentValues values = attInfo.fillMessageContentValues4MMS();
        ContentResolver cr = IxleVanApp.getAppContext().getContentResolver();
        cr.insert(UriHelper.buildProviderUri("mms_attachment"), values);
    }


    /**
     * Reports high priority for every send request.
     */
    @Override
    public HttpPriority getHttpPriority() {
        return HttpPriority.HIGH;
    }

}
