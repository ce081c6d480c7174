/*
 * Turns one message object from a REST JSON stream into fields, then maps those fields into
 * Android ContentValues rows for local storage. parse must run first; fillMessageContentValues
 * then converts strings to numeric codes, reshapes the recipient list through processRecipients
 * and, for rows not marked as group, resolves a display name and contact binding through
 * setDisplayName. processRecipients leaves its result in the processedTo and isGroup fields, which
 * fillMessageContentValues reads afterward, so these fields are state shared across calls.
 * fillRecipientsContentValues and getTranscriptionContentValue build extra rows from the same
 * parsed fields.
 */
package com.lorsatec.android.restapi.messaging.parsers;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.CallerInfo;
import com.lorsatec.android.restapi.common.RestUtils;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.ContactGroupHelper;
import com.ixlevan.android.contacts.ContactMatcher;
import com.ixlevan.android.contacts.ContactProxyProvider;
import com.ixlevan.android.messages.MessageRecord;
import com.ixlevan.android.messages.MessagesQuery;
import com.ixlevan.android.messages.MessagesSync;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.DatabaseTables;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.utils.PhoneNumberUtils2;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.phoneparser.PhoneParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;

public class MessageInfo {

    private static final String TAG = "[RC]"+MessageInfo.class.getSimpleName();

    public static final int DELETED_LOCALLY_TRUE=1;
    public static final int DELETED_LOCALLY_FALSE=0;
    /**
     * Stored under the Status key by readStatus2int; only a readStatus of "Read", in any letter
     * case, maps to READ.
     */
    public static final int READ=1;
    public static final int UNREAD=0;

    public Long id= null;
    public String uri= null;

    /**
     * Message type.
     */
    public String type= null;

    /**
     * Direction of the message in communication perspective.
     */
    public String direction= null;

    /**
     * Message sender information
     */
    public CallerInfo from= null;

    /**
     * List of message recipients
     */
    public List<CallerInfo> to= null;

    public String creationTime= null;

    public String lastModifiedTime= null;

    /**
     * Message delivery status.
     */
    public String messageStatus= null;

    /**
     * Message reading status.
     */
    public String readStatus= null;

    /**
     * Message availability status.
     */
    public String availability= null;

    public List<MessageAttachmentInfo> attachments= null;

    /** Identifier of a conversation this message belongs to. */
    public Long conversationId= null;

    /** Error Code for failed or undelivered messages */
    public String deliveryErrorCode= null;

    /** Number of fax pages */
    public Integer faxPageCount= null;

    /**
     * Fax Resolution.
     */
    public String faxResolution= null;
    public String priority= null;

    /** SMS delivery time */
    public String smsDeliveryTime= null;

    /** SMS sending attempts count */
    public Integer smsSendingAttemptsCount= 0;

    public String subject= null;

    /**
     * Null when the JSON has no pgToDepartment key; only Boolean.TRUE switches processRecipients
     * into the department branch and makes setDisplayName take the recipient extension.
     */
    public Boolean pgToDepartment= null;
    
    /**
     * Changed only by processRecipients during fillMessageContentValues; when true, setDisplayName
     * is skipped so the group display names written by the list form of fillToContentValues are
     * kept. When to is null or empty it keeps its previous value, false on a fresh object.
     */
    public Boolean isGroup = false;
    
    /**
     * Defaults to NotAvailable and is replaced only by a parsable vmTranscriptionStatus, so
     * REST_transcription_status always has a value to write.
     */
    public DatabaseTables.TranscriptionStatus vmtStatus = DatabaseTables.TranscriptionStatus.NotAvailable;
    
    public MessageInfo(){}

    /**
     * Reads one JSON object from a reader positioned at its start, leaves the reader just past its
     * end and returns this for chaining. Keys map one-to-one to fields; from, to and attachments
     * hand nested values to the CallerInfo and MessageAttachmentInfo parsers. Unknown keys are
     * consumed with skipValue, which keeps the reader aligned on the next name.
     */
    public MessageInfo parse(final JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            switch (reader.nextName()) {
            case "id": {
                id= reader.nextLong();
            }
            break;
            case "uri": {
                uri= reader.nextString();
            }
            break;
            case "type": {
                type= reader.nextString();
            }
            break;
            case "direction": {
                direction= reader.nextString();
            }
            break;
            case "from": {
                from= new CallerInfo().parse(reader);
            }
            break;
            case "to": {
                // A fresh list is made for each occurrence, so an empty JSON array yields an
                // empty, non-null list, which fillMessageContentValues then treats the same as an
                // absent one.
                to= new ArrayList<CallerInfo>();
                reader.beginArray();
                while (reader.hasNext()) {
                    to.add(new CallerInfo().parse(reader));
                }
                reader.endArray();
            }
            break;
            case "creationTime": {
                creationTime= reader.nextString();
            }
            break;
            case "lastModifiedTime": {
                lastModifiedTime= reader.nextString();
            }
            break;
            case "messageStatus": {
                messageStatus= reader.nextString();
            }
            break;
            case "readStatus": {
                readStatus= reader.nextString();
            }
            break;
            case "availability": {
                availability= reader.nextString();
            }
            break;
            case "attachments": {
                attachments= new ArrayList<MessageAttachmentInfo>();
                reader.beginArray();
                while (reader.hasNext()) {
                    attachments.add(new MessageAttachmentInfo().parse(reader));
                }
                reader.endArray();
            }
            break;
            case "conversationId": {
                conversationId= reader.nextLong();
            }
            break;
            case "deliveryErrorCode": {
                deliveryErrorCode= reader.nextString();
            }
            break;
            case "faxPageCount": {
                faxPageCount= reader.nextInt();
            }
            break;
            case "faxResolution": {
                faxResolution= reader.nextString();
            }
            break;
            case "priority": {
                priority= reader.nextString();
            }
            break;
            case "smsDeliveryTime": {
                smsDeliveryTime= reader.nextString();
            }
            break;
            case "smsSendingAttemptsCount": {
                smsSendingAttemptsCount= reader.nextInt();
            }
            break;
            case "subject": {
                subject= reader.nextString();
            }
            break;
            case "pgToDepartment": {
                pgToDepartment= reader.nextBoolean();
            }
            break;
            case "vmTranscriptionStatus": {
                // An empty string leaves vmtStatus unchanged; a value that
                // parseTranscriptionStatus rejects with IllegalArgumentException is logged and
                // also leaves the previous value, so one bad field does not abort the parse.
                String transcriptionStatus = reader.nextString();
                if (!TextUtils.isEmpty(transcriptionStatus)) {
                    try {
                        this.vmtStatus = DatabaseTables.parseTranscriptionStatus(transcriptionStatus);
                    } catch (IllegalArgumentException e){
                        Logger3.errorWithStack(TAG, "Wrong vmTranscriptionStatus value. Value: " + transcriptionStatus, e);
                    }
                }
            } break;
            default:
                reader.skipValue();
            }
        }
        // set message id, creation time and conversation id for attachments
        if (attachments != null && id != null) {
            // Runs only after the whole object is consumed, so it works whatever order id,
            // creationTime and conversationId appear in relative to attachments. When id is
            // absent, no attachment gets any of these values.
            for (final MessageAttachmentInfo attachment : attachments) {
                attachment.setMessageId(id);
                
                // The same creationTime is converted once per attachment, so every attachment gets
                // the message's creation time in milliseconds.
                long creationTimeMillis = RestUtils.iso8601TimeToMilliseconds(creationTime);
                attachment.setCreationTime(creationTimeMillis);

                if (conversationId != null) {
                    attachment.setConversationId(conversationId);
                }
            }
        }
        reader.endObject();
        return this;
    }

    /**
     * Builds the main message row. Nullable fields are written only when present, string enums
     * become the numeric codes of type2int, direction2int, readStatus2int and availability2int,
     * and ISO 8601 times become milliseconds. Order matters: processRecipients must run before the
     * display-name step at the end, because it sets isGroup and writes the ToName and extension
     * keys that setDisplayName reads back from cv.
     */
    public ContentValues fillMessageContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("RCM_REST_API", 1);
        // Every row is tagged with the mailbox that is current at call time, not one stored in
        // this object.
        cv.put("mailboxId", UserSettings.getInstance().getCurrentMailboxId());
        if(id != null)        cv.put("MsgID", id);
        if(uri != null)        cv.put("REST_uri", uri);
        if(type != null)       cv.put("MsgType", type2int(type));
        if(direction != null)  cv.put("REST_direction", direction2int(direction));

        if(from != null){
            if(from.phoneNumber != null)         cv.put("FromPhone",                 from.phoneNumber);
            if(from.extensionNumber != null)     cv.put("REST_from_extensionNumber", from.extensionNumber);
            if(from.location != null)            cv.put("REST_from_location",        from.location);
            if(from.name != null)                cv.put("FromName",                  from.name);
        }

        // process message recipients
        if(to != null && !to.isEmpty()){
            processRecipients(cv);
        }

        // A conversion result of 0 is not stored, so CreateDate is left out of the row rather than
        // set to 0.
        if (!TextUtils.isEmpty(creationTime)) {
            long creationTimeMillis = RestUtils.iso8601TimeToMilliseconds(creationTime);
            if (creationTimeMillis != 0) {
                cv.put("CreateDate", creationTimeMillis);
            }
        }

        if (!TextUtils.isEmpty(lastModifiedTime)) {
            long lastModifiedTimeMillis= RestUtils.iso8601TimeToMilliseconds(lastModifiedTime);
           
            if(lastModifiedTimeMillis!=0) {
                cv.put("REST_lastModifiedTime", lastModifiedTimeMillis);
            }
        }

        if(messageStatus != null)    cv.put("REST_messageStatus", messageStatus);
        // Status holds READ (1) or UNREAD (0); any value other than "Read", such as "Unread" or an
        // unknown string, maps to 0.
        if(readStatus != null)       cv.put("Status", readStatus2int(readStatus));
        
        if(availability != null)     cv.put("REST_availability", availability2int(availability));

        // All attachments fold into this single row. Other and AudioTranscription fields go to
        // single keys, so a later attachment of the same type overwrites an earlier one, while MMS
        // ids are concatenated.
        if(attachments != null && !attachments.isEmpty()){
            StringBuilder mmsIds = null;
            for(final MessageAttachmentInfo attachmentInfo : attachments){
                if( MessageAttachmentInfo.Type.Other.equals(attachmentInfo.type) ){
                    if(attachmentInfo.id != null)            cv.put("REST_attachment_id", attachmentInfo.id);
                    if(attachmentInfo.uri != null)           cv.put("REST_attachment_uri", attachmentInfo.uri);
                    if(attachmentInfo.contentType != null)   cv.put("REST_attachment_contentType", attachmentInfo.contentType);
                    if(attachmentInfo.vmDuration != null)    cv.put("Duration", attachmentInfo.vmDuration);
                }else if(MessageAttachmentInfo.Type.AudioTranscription.equals(attachmentInfo.type)){
                    // A transcription is recorded only when it has both an id and a non-empty URI.
                    if (attachmentInfo.id != null && !TextUtils.isEmpty(attachmentInfo.uri)) {
                        cv.put("REST_transcription_id", attachmentInfo.id);
                        cv.put("REST_transcription_content_uri", attachmentInfo.uri);
                    }
                }else if(MessageAttachmentInfo.Type.MMS.equals(attachmentInfo.type)){
                    // Builds a semicolon-separated id list; for example, MMS ids 11, 12 and 13
                    // give "11;12;13".
                    if(mmsIds == null){
                        mmsIds = new StringBuilder();
                        mmsIds.append(attachmentInfo.id);
                    }else{
                        mmsIds.append(";").append(attachmentInfo.id);
                    }
                }
            }

            // collect all MMS attachments ids to single string
            if(mmsIds != null){
                cv.put("REST_attachment_ids", mmsIds.toString());
            }
        }
        
        if(conversationId != null)         cv.put("REST_conversationId", conversationId);
        if(deliveryErrorCode != null)      cv.put("REST_deliveryErrorCode", deliveryErrorCode);
        if(faxPageCount != null)           cv.put("REST_faxPageCount", faxPageCount);
        if(faxResolution != null)          cv.put("REST_faxResolution", faxResolution);
        if(priority != null)               cv.put("REST_priority", priority);

        // Writes into the same REST_lastModifiedTime key as lastModifiedTime, so a nonzero SMS
        // delivery time replaces the modification time in the row.
        if(!TextUtils.isEmpty(smsDeliveryTime))
        {
            long smsDeliveryTimeMillis = RestUtils.iso8601TimeToMilliseconds(smsDeliveryTime);
            if(smsDeliveryTimeMillis != 0) {
                cv.put("REST_lastModifiedTime", smsDeliveryTimeMillis);
            }
        }

        if(smsSendingAttemptsCount != null)  cv.put("REST_smsSendingAttemptsCount", smsSendingAttemptsCount);

        if(subject != null){
        	// The cleaned subject is written back to the field, so later reads of subject and
        	// repeated calls see the altered text.
        	subject = remove4bytesCharacters(subject);
        	
        	// direction2int gives 0 for anything other than "Outbound", including null, so
        	// messages with no direction take the incoming path.
        	int direction = direction2int(this.direction);
        	// we need only incoming messages
        	if (direction == 0) {
        		// We need to specify if it's a dial-in invite or not.
        		cv.put("REST_conference", MessagesQuery.applyDialInInfo(IxleVanApp.getAppContext(), subject, new MessageRecord()) ? 1 : 0);
        		// Only incoming subjects have the conference block stripped by parseContent;
        		// outgoing subjects keep it.
        		subject = parseContent(subject);
        	}
        	
            cv.put("REST_subject", subject);
        }
        
        if(pgToDepartment != null){
            cv.put("REST_pgToDepartment", pgToDepartment ? 1 : 0);
        }
        if(!isGroup)
            setDisplayName(cv);
        cv.put("REST_transcription_status", vmtStatus.name());
        return cv;
    }

    // replaces each 4-byte character with a space
    private String remove4bytesCharacters(String string) {
        // Works on bytes in the platform default encoding, which is UTF-8 on Android. On finding
        // byte -16 (0xF0, a lead byte of 4-byte UTF-8 sequences) it replaces that byte and the
        // three after it with a space, rebuilds the string and recurses from the start. For
        // example, "hi" followed by U+1F600 (bytes F0 9F 98 80) becomes "hi ".
        byte[] asBytes = string.getBytes();
        for (int i = 0; i < asBytes.length; i++) {
    		if (asBytes[i] == -16) {
    			byte[] head = ArrayUtils.addAll(Arrays.copyOfRange(asBytes, 0, i), " ".getBytes());
    			byte[] arr = Arrays.copyOfRange(asBytes, i + 4, asBytes.length);
				return remove4bytesCharacters((new String(ArrayUtils.addAll(head, arr))));
    		}
    	}
        return string;
	}

    /**
     * Removes the conference block that starts with the localized text of
     * R.string.text_message_conference_pattern_start. Without that text the input comes back
     * unchanged; null or empty input gives "". With text after the block, everything from the
     * pattern through the first blank line after it is cut: "Hi\n\n" + pattern + "...\n\nBye"
     * becomes "Hi\n\nBye". With nothing after it, the cut is at the last blank line before the
     * pattern ("Hi\n\n" + pattern + "..." gives "Hi"); with no such line, all text before the
     * pattern is kept.
     */
    public static String parseContent(String string) {
    	StringBuilder result = new StringBuilder();
        // split subject string to parts
        if (!TextUtils.isEmpty(string)) {
            String pattern = IxleVanApp.getAppContext().getResources().getString(R.string.text_message_conference_pattern_start);
            int startIndex = string.indexOf(pattern);

            if (startIndex == -1) {
                return string;
            }

            String rightPart = string.substring(startIndex, string.length());
            // text message plus conference info
            int indexForward = rightPart.indexOf("\n\n");
            if (indexForward != -1) {
            	result.append(string.substring(0, startIndex));
            	result.append(rightPart.substring(indexForward + 2, rightPart.length()));
                // just conference info
            } else {
                String leftPart = string.substring(0, startIndex);

                int indexBackward = leftPart.lastIndexOf("\n\n");
                if (indexBackward != -1) {
                	result.append(string.substring(0, indexBackward));
                } else {
                    result.append(string.substring(0, startIndex));
                }
            }
        }
        string = result.toString();
        return string;
	}

	/**
	 * Single-recipient form: copies each present field of one CallerInfo into the To keys and
	 * leaves absent ones unset; the list overload below writes the same keys in joined form.
	 */
	private void fillToContentValues(final ContentValues cv, final CallerInfo callerInfo){
        if(callerInfo.phoneNumber != null)     cv.put("ToPhone",                 callerInfo.phoneNumber);
        if(callerInfo.extensionNumber != null) cv.put("REST_to_extensionNumber", callerInfo.extensionNumber);
        if(callerInfo.location != null)        cv.put("REST_to_location",        callerInfo.location);
        if(callerInfo.name != null)            cv.put("ToName",                  callerInfo.name);
    }

    /**
     * Public result of processRecipients: a reordered, filtered copy of to, null until
     * fillMessageContentValues has run with a non-empty to. The to list itself is not modified.
     */
    public ArrayList<CallerInfo> processedTo = null;

    /**
     * Requires a non-null, non-empty to, which the caller checks. Works on a copy and rotates the
     * last recipient to the front when there are several, so [A, B, C] becomes [C, A, B]. With
     * more than one entry, one entry whose extension equals the user's own pin is dropped, then
     * later entries repeating an earlier extensionNumber are dropped. The row is marked as group
     * (REST_group_type 1, isGroup true) when pgToDepartment is true or more than one recipient
     * remains; otherwise the lone recipient is written singly.
     */
    private void processRecipients(ContentValues cv){

        processedTo = new ArrayList<CallerInfo>();
        processedTo.addAll(to);

        // move last element to the beginning
        if(to.size() > 1){
            CallerInfo callerInfo = processedTo.remove(processedTo.size() - 1);
            processedTo.add(0, callerInfo);
        }

        if(pgToDepartment != null && pgToDepartment){
            // group type = department
            
        	int to_size = processedTo.size(); 
            // Cases:
            // (1) one-to-one : we saw that user might try to send group message to single own pin
            // (2) group message: remove own pin from it
            if (to_size > 1) {
            	
            	final String own_pin = com.ixlevan.android.provider.RcmProviderHelper.getPin(IxleVanApp.getAppContext());
            	// Scans from the end and stops at the first match, so at most one own-pin entry is
            	// removed and at least one recipient always remains.
            	for (int i = to_size - 1; i >= 0; i--) {
            		final CallerInfo callerInfo = processedTo.get(i);
            		if (!TextUtils.isEmpty(callerInfo.extensionNumber) && callerInfo.extensionNumber.equals(own_pin)) {
            			
            			// remove own pin from recipients
            			processedTo.remove(i);
            			break;
            		}
        		}
            }
            
            // remove recipients with duplicate extension numbers
            if (processedTo.size() > 1) {
                // The map serves as a set of seen extension numbers; null is a valid HashMap key,
                // so a second null extension also counts as a duplicate. For example, extensions
                // [101, 102, 101] reduce to [101, 102]; after a removal, i-- rechecks the element
                // that shifted into slot i.
                Map<String, String> resultMap = new HashMap<String, String>();
            	for (int i = 0; i < processedTo.size(); i++) {
	        		final CallerInfo callerInfo = processedTo.get(i);
	        		if (resultMap.containsKey(callerInfo.extensionNumber)) {
	        			processedTo.remove(i);
	        			i--;
	        			continue;
	        		}
        			resultMap.put(callerInfo.extensionNumber, callerInfo.extensionNumber);
        		}
            }
            
            // Department messages are always written in joined group form, even when only one
            // recipient is left after filtering.
            fillToContentValues(cv, processedTo);

            cv.put("REST_group_type", 1);
            isGroup = true;
        } else {
            final String own_pin = com.ixlevan.android.provider.RcmProviderHelper.getPin(IxleVanApp.getAppContext());
            
        	int to_size = processedTo.size(); 
            // Cases:
            // (1) one-to-one : we saw that user might try to send group message to single own pin
            // (2) group message: remove own pin from it
            if (to_size > 1) {
            	for (int i = to_size - 1; i >= 0; i--) {
            		final CallerInfo callerInfo = processedTo.get(i);
            		if (!TextUtils.isEmpty(callerInfo.extensionNumber) && callerInfo.extensionNumber.equals(own_pin)) {
            			
            			// remove own pin from recipients
            			processedTo.remove(i);
            			break;
            		}
        		}
            }
         
            // remove recipients with duplicate extension numbers
            if (processedTo.size() > 1) {
            	Map<String, String> resultMap = new HashMap<String, String>();
            	for (int i = 0; i < processedTo.size(); i++) {
	        		final CallerInfo callerInfo = processedTo.get(i);
	        		if (resultMap.containsKey(callerInfo.extensionNumber)) {
	        			processedTo.remove(i);
	        			i--;
	        			continue;
	        		}
        			resultMap.put(callerInfo.extensionNumber, callerInfo.extensionNumber);
        		}

            }
            
            if (processedTo.size() > 1) { // check if list of "to" callers contains more than one caller -> group type
                fillToContentValues(cv, processedTo);

                cv.put("REST_group_type", 1);
                isGroup = true;
            } else {
                // Index 0 always exists here, because to was non-empty and the own-pin step
                // removes an entry only when there were at least two.
                fillToContentValues(cv, processedTo.get(0));
                cv.put("REST_group_type", 0);
                isGroup = false;
            }
        }
    }

    /**
     * Joins recipient names and extension numbers with ";" in list order; for example, Ann/101 and
     * Bob/102 give ToName "Ann;Bob" and ToPhone "101;102". The extension string also fills
     * REST_to_extensionNumber and FromPhone_normalizedNumber, and the display-name keys come from
     * ContactGroupHelper instead of setDisplayName. An empty or null list writes nothing.
     */
    private void fillToContentValues(final ContentValues cv, final List<CallerInfo> callerInfoList){
        if(callerInfoList == null || callerInfoList.isEmpty()){
            return;
        }
        StringBuilder name = new StringBuilder(20);
        StringBuilder name1 = new StringBuilder(20);
        StringBuilder extns = new StringBuilder(20);

        for(int i = 0; i < callerInfoList.size() -1; i++){
            name.append(callerInfoList.get(i).name).append(";");
            name1.append(callerInfoList.get(i).name).append(", ");
            extns.append(callerInfoList.get(i).extensionNumber).append(";");
        }
        name.append(callerInfoList.get(callerInfoList.size()-1).name);
        name1.append(callerInfoList.get(callerInfoList.size()-1).name);
        extns.append(callerInfoList.get(callerInfoList.size()-1).extensionNumber);
        String name_ = name.toString();
        String extns_ = extns.toString();
        cv.put("ToPhone", extns_);
        cv.put("REST_to_extensionNumber", extns_);
        cv.put("FromPhone_normalizedNumber", extns_);
        cv.put("ToName", name_);
        String displayName = ContactGroupHelper.getDisplayNames(IxleVanApp.getAppContext(), callerInfoList);
        cv.put("bind_display_name", displayName);
        cv.put("display_name", PhoneNumberUtils2.normalizeNumber(displayName));
    }

    /**
     * Appends one row for each entry of the original to list, not processedTo, so own-pin and
     * duplicate recipients are kept here. Nothing is added unless recipients, to and id are all
     * present and to is non-empty.
     */
    public void fillRecipientsContentValues(final List<ContentValues> recipients){
        if(recipients != null && to != null && !to.isEmpty() && id != null){
            final long mailboxId = UserSettings.getInstance().getCurrentMailboxId();

            for(final CallerInfo recipient : to){

                final ContentValues cv = new ContentValues();
                cv.put("mailboxId",       mailboxId);
                cv.put("RCM_REST_MSG_ID", id);
                if(type != null) cv.put("RCM_REST_MSG_TYPE", type2int(type));
                if(conversationId != null) cv.put("REST_CONVERSATION_ID", conversationId);
                if(recipient.phoneNumber != null) cv.put("REST_PHONE_NUMBER", recipient.phoneNumber);
                if(recipient.extensionNumber != null) cv.put("REST_EXTENSIO_NNUMBER", recipient.extensionNumber);
                if(recipient.location != null) cv.put("REST_LOCATION", recipient.location);
                if(recipient.name != null) cv.put("REST_NAME", recipient.name);

                recipients.add(cv);
            }
        }
    }

    /**
     * The numeric ids match the codes type2int stores in MsgType, except that code 30 for Text has
     * no constant. findByOrdinal matches getValue rather than the enum ordinal and falls back to
     * ANY, so 30 or any unknown code gives ANY.
     */
    public enum MessageType{
        ANY(0),
        VOICE(1),
        FAX(2),
        GENERIC(3),
        CALL(4),
        EXT(5),
        SMS(10),
        PAGER(20),
        MULTIPLE(6);

        private final int id;

        MessageType(int id) { this.id = id; }
        public int getValue() { return id; }
        public static MessageType findByOrdinal(int i){
            for(MessageType e : values()){
                if( e.getValue() == i ){
                    return e;
                }
            }
            return ANY;
        }

        /**
         * Only VOICE, FAX, SMS and PAGER have their own label; all other constants share the
         * generic messages label.
         */
        public String getLabel(Context context){
            Resources resources = context.getResources();
            String label;
            switch (this){
                case VOICE:
                    label = resources.getString(R.string.message_type_label_voicemail);
                    break;
                case FAX:
                    label = resources.getString(R.string.message_type_label_fax);
                    break;
                case SMS:
                    label = resources.getString(R.string.message_type_label_sms);
                    break;
                case PAGER:
                    label = resources.getString(R.string.message_type_label_pager);
                    break;
                default:
                    label = resources.getString(R.string.message_type_label_messages);
                    break;
            }
            return label;
        }
    }

    public enum CompType{
        UNDEF(0),
        GSM(1),
        WAVE(2),
        AIFF(3),
        GIF(4),
        TIFF(5),
        R0Z(6);

        private final int id;

        CompType(int id) { this.id = id; }
        public int getValue() { return id; }
        /**
         * Matches on ordinal; the declared ids equal the ordinals 0 to 6, so this gives the same
         * result as matching getValue. Unmatched input gives UNDEF.
         */
        public static CompType findByOrdinal(int i){
            for(CompType e : values()){
                if( e.ordinal() == i ){
                    return e;
                }
            }
            return UNDEF;
        }
    }

    /**
     * Case-insensitive mapping to the MsgType code; for example, "voicemail" gives 1. Null and
     * unknown strings give 0, the value of MessageType.ANY.
     */
    private int type2int( final String type ){
        if("Fax".equalsIgnoreCase(type))
            return 2;
        else if("SMS".equalsIgnoreCase(type))
            return 10;
        else if("VoiceMail".equalsIgnoreCase(type))
            return 1;
        else if("Pager".equalsIgnoreCase(type))
            return 20;
        else if("Text".equalsIgnoreCase(type))
            return 30;
        else if("Multiple".equalsIgnoreCase(type))
            return 6;
        return 0;
    }

    /**
     * Only "Outbound" in any letter case gives 1; every other value, null included, counts as
     * incoming 0, and both fillMessageContentValues and setDisplayName rely on that 0.
     */
    private int direction2int( final String directionStr ){
        if("Outbound".equalsIgnoreCase(directionStr))
            return 1;
        else
            return 0;
    }

    private int readStatus2int( final String readStatusStr ){
        if("Read".equalsIgnoreCase(readStatusStr))
            return READ;
        else
            return UNREAD;
    }

    /**
     * "Deleted" gives 10 and "Purged" gives 20, case-insensitively; anything else, including null,
     * gives 0.
     */
    private int availability2int( final String availabilityStr ){
        if("Deleted".equalsIgnoreCase(availabilityStr))
            return 10;
        else if("Purged".equalsIgnoreCase(availabilityStr))
            return 20;
        else
            return 0;
    }

    /**
     * Fills the bind_* and display_name keys for a single-party row from values already in cv, so
     * it must run after the from, to and recipient keys are written. Incoming rows take the name
     * and number from the sender, outgoing rows from the recipient. The extension number is
     * preferred, and the phone number is used when it is empty.
     */
    private void setDisplayName(ContentValues cv){
        int direction =  direction2int( this.direction );
        int type      =  type2int( this.type );

        String name;
        String phone;
        if(direction == 0) {
            name = cv.getAsString("FromName");
        }else{
            name = cv.getAsString("ToName");
        }
        // When pgToDepartment is true, the recipient extension is used whatever the direction,
        // with no fallback to the phone number.
        if (pgToDepartment!=null && pgToDepartment) {
            phone= cv.getAsString("REST_to_extensionNumber");  
        } else if (direction == 0) {
            phone = cv.getAsString("REST_from_extensionNumber");
		    if (TextUtils.isEmpty(phone))
		    	phone = cv.getAsString("FromPhone");
		}else {
			phone = cv.getAsString("REST_to_extensionNumber");
			if (TextUtils.isEmpty(phone))
				phone = cv.getAsString("ToPhone");
		}
        
        //first try to parse number
        PhoneParser phoneParser = PhoneParserProvider.createParser(phone);
        // True only when a parser was created and is not empty; stored as 1 or 0, it later decides
        // whether the canonical number can serve as the display name.
        boolean isValidNumber = (phoneParser != null && !phoneParser.isEmpty());
        cv.put("FromPhone_isValidNumber", isValidNumber ? 1 : 0);

        // Stores the chosen number exactly as read from cv, without normalizing it.
        cv.put("FromPhone_normalizedNumber", phone); 
        //now match against contacts
        ContactProxyProvider.ContactMatchData.MatchedContact mc = null;
        // Without a number, no contact lookup is made; candidates matched by number are narrowed
        // by pickContact using the name.
        if(phone!=null) {
            //try match against contact data by name
            mc = MessagesSync.pickContact(ContactMatcher.matchContact(IxleVanApp.getAppContext(), phone).contacts, name, phone);
        }
        // A no-match placeholder with recordId -1 and isPrimary false lets the bind_* writes below
        // run the same way whether or not a contact was found.
        if(mc==null){
            mc = new ContactProxyProvider.ContactMatchData.MatchedContact();
            mc.isPrimary=false;
            mc.recordId = -1L;
            mc.displayName = null;
            mc.phoneLabel=null;
        }
        
        cv.put("bind_has_contact",      mc.isPrimary);
        cv.put("bind_id",               mc.recordId);
        cv.put("bind_contact_type",     mc.sourceType.ordinal());
        cv.put("bind_original_number",  mc.displayName);

        cv.put("bind_phone_type", 	mc.phoneLabel);
        // Only a primary match supplies the contact's full name; otherwise the fallback chain
        // below runs.
        String display_name = mc.isPrimary ? mc.fullName : "";

        if(TextUtils.isEmpty(display_name)){

            // pager messages get the inactive extension suffix
            boolean isDepartmentNumber = type == 20;
            if(direction == 0) {
                display_name = cv.getAsString("FromName");
            } else {
                display_name = cv.getAsString("ToName");
            }

            // Fallback order: the server name, then the parser's local canonical number when
            // valid, then the raw digits when not blank, then the localized no-caller-id text.
            // Pager messages (type 20) get the inactive-extension suffix, but only on the two
            // number-based branches.
            if( TextUtils.isEmpty( display_name )  ||  UserInfoUtils.isSpecialCallerName(display_name) ) {
                if (isValidNumber) {
                    display_name = phoneParser.getLocalCanonical();
                    
                    if(isDepartmentNumber)
                        display_name = display_name + IxleVanApp.getAppContext().getString(R.string.message_extension_inactive);
                } else {
                	if (phoneParser != null && phoneParser.getAsNumRaw() != null && phoneParser.getAsNumRaw().trim().length() > 0) {
                		display_name = phoneParser.getAsNumRaw();

                        if(isDepartmentNumber)
                            display_name = display_name + IxleVanApp.getAppContext().getString(R.string.message_extension_inactive);
                	} else {
                		display_name = IxleVanApp.getAppContext().getString(R.string.call_no_caller_id);
                	}
                }
            }
        }

        cv.put("bind_display_name",     display_name);
        cv.put("display_name", PhoneNumberUtils2.normalizeNumber(display_name));
        // bind_calling_code holds the default country code from PhoneParserProvider, not anything
        // derived from this message's number.
        String phoneNumRaw = PhoneParserProvider.getDefaultCountryCode();
        cv.put("bind_calling_code", phoneNumRaw);
    }

    /**
     * Builds a transcription-only update row with the status and the id and URI of the first
     * AudioTranscription attachment. Unlike fillMessageContentValues, it writes the id and URI
     * even when they are null or empty.
     */
    public ContentValues getTranscriptionContentValue(){
        ContentValues cv = new ContentValues();
        cv.put( "REST_transcription_status", vmtStatus.name());
        if(attachments != null && !attachments.isEmpty()){
            for(final MessageAttachmentInfo attachmentInfo : attachments){
                if(MessageAttachmentInfo.Type.AudioTranscription.equals(attachmentInfo.type)){
                    cv.put("REST_transcription_id", attachmentInfo.id);
                    cv.put("REST_transcription_content_uri", attachmentInfo.uri);
                    break;
                }
            }
        }

        return cv;
    }

    /**
     * Lists the parsed fields only; isGroup, vmtStatus and processedTo are left out.
     */
    @Override
    public String toString() {
        return "MessageInfo [id=" + id + ", uri=" + uri + ", type=" + type
                + ", direction=" + direction + ", from=" + from + ", to=" + to
                + ", creationTime=" + creationTime + ", lastModifiedTime="
                + lastModifiedTime + ", messageStatus=" + messageStatus
                + ", readStatus=" + readStatus + ", availability="
                + availability + ", attachments=" + attachments
                + ", conversationId=" + conversationId
                + ", deliveryErrorCode=" + deliveryErrorCode
                + ", faxPageCount=" + faxPageCount + ", faxResolution="
                + faxResolution + ", priority=" + priority
                + ", smsDeliveryTime=" + smsDeliveryTime
                + ", smsSendingAttemptsCount=" + smsSendingAttemptsCount
                + ", subject=" + subject + ", pgToDepartment=" + pgToDepartment
                + "]";
    }
}
