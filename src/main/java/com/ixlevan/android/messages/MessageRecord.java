/*
 * Mutable record of one message as public fields: identifiers, parties and numbers, timing, status
 * codes, draft, location, conference, transcription and MMS attachment data. Callers read and
 * write the fields directly, and nothing here validates them or keeps them consistent with each
 * other. A static helper decides whether a transcription status counts as finished, and toString
 * joins nearly every field into one bracketed string.
 */
package com.ixlevan.android.messages;

import com.lorsatec.android.restapi.messaging.parsers.MessageInfo;
import com.ixlevan.android.provider.DatabaseTables;
import com.ixlevan.phoneparser.PhoneParser;

import java.util.Date;
import java.util.List;

public class MessageRecord {
  public long rowId;
  public long msgId;
  public long conversationId;
  public String displayName;
  public boolean isValidNumber;
  /**
   * Holds the parsed PhoneParser rather than a string, and toString prints it under the key pn
   * through its own toString.
   */
  public PhoneParser phoneNumber;
  public long timeInMillis;
  /**
   * Sits beside timeInMillis, but nothing in this class derives one from the other, so each has to
   * be set separately.
   */
  public Date dateTime;
  public int duration;
  public int readStatus;
  public int locallyDeleted;
  public String fileExtension;
  public MessageInfo.MessageType messageType;
  public int syncStatus;
  public String toName;
  public String fromName;
  public String toPhone;
  public String fromPhone;
  public String receiver;
  public int direction;
  public String fromExtPhone;
  public String toExtPhone;
  public String subject;
  public int availability;
  public String deliveryErrorCode;
  public boolean pagerToDepartment;
  public String oriNumber;
  public String draftToPhone; //for Message Draft
  public String draftFromPhone;//for Message Draft
  public String draftAttachPath;//for Message Draft
  public int restErrorCode;
  public String messageStatus;
  public int sendStatus;
  public String lookupKey;
  public long contactId;
  public long phoneId;
  /**
   * attachmentCount and isSelected are the only fields that toString leaves out.
   */
  public int attachmentCount;
  public boolean isSelected;


  // Location
  public String fromLocation;
  public String toLocation;
  public String fromPhoneNormalizedNumber;

  // Conference
  public boolean isConference;
  public String conferenceCode;
  public String conferenceDisplayCode;
  public List<String> conferenceList;

  public int transcriptionSyncStatus;
  public String transcriptionText;

  /**
   * May be null, and both isCompletedStatus and toString treat null as unset rather than throwing.
   */
  public DatabaseTables.TranscriptionStatus transcriptStatus;

  // MMS
  public String mmsAttachmentIds;

  /**
   * Counts both Completed and CompletedPartially as finished, while null or any other status gives
   * false. The null test comes first, so equals is never called on a null reference.
   */
  public static boolean isCompletedStatus(DatabaseTables.TranscriptionStatus status) {
    return status != null && (status.equals(DatabaseTables.TranscriptionStatus.Completed)
        || status.equals(DatabaseTables.TranscriptionStatus.CompletedPartially));
  }

  /**
   * Labels the output MessageItem and uses the keys _id, pn, lookup_key, contact_id and phone_id
   * instead of the field names. Null fields print as the text null, except transcriptStatus, which
   * prints its enum name or nothing.
   */
  @Override public String toString() {
    return "MessageItem [_id=" + rowId + ", msgId=" + msgId + ", displayName=" + displayName
        + ", isValidNumber=" + isValidNumber + ", pn=" + phoneNumber + ", timeInMillis="
        + timeInMillis + ", dateTime=" + dateTime + ", duration=" + duration + ", readStatus="
        + readStatus + ", locallyDeleted=" + locallyDeleted + ", fileExtension=" + fileExtension
        + ", messageType=" + messageType + ", syncStatus=" + syncStatus + ", toName=" + toName
        + ", fromName=" + fromName + ", toPhone=" + toPhone + ", fromPhone=" + fromPhone
        + ", receiver=" + receiver + ", direction=" + direction + ", fromExtPhone=" + fromExtPhone
        + ", toExtPhone=" + toExtPhone + ", subject=" + subject + ", conversationId="
        + conversationId + ", availability=" + availability + ", deliveryErrorCode="
        + deliveryErrorCode + ", pagerToDepartment=" + pagerToDepartment + ", fromLocation="
        + fromLocation + ", toLocation=" + toLocation + ", fromPhoneNormalizedNumber="
        + fromPhoneNormalizedNumber + ", oriNumber=" + oriNumber + ", draftToPhone=" + draftToPhone
        + ", draftFromPhone=" + draftFromPhone + ", draftAttachPath=" + draftAttachPath
        + ", restErrorCode=" + restErrorCode + ", messageStatus=" + messageStatus + ", sendStatus="
        + sendStatus + ", lookup_key=" + lookupKey + ", contact_id=" + contactId + ", phone_id="
        + phoneId + ", isConference=" + isConference + ", conferenceCode=" + conferenceCode
        + ", conferenceDisplayCode=" + conferenceDisplayCode + ", conferenceList=" + conferenceList
        + ", transcriptionSyncStatus=" + transcriptionSyncStatus + ", transcriptionText="
        + transcriptionText + ", mmsAttachmentIds=" + mmsAttachmentIds + ", transcriptStatus="
        + (transcriptStatus != null ? transcriptStatus.name() : "") + "]";
  }
}
