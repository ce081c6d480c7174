/*
 * Describes one MMS attachment download as a Parcelable record: its mailbox, message and
 * attachment ids, file name and URI, content type, size, times and status. Equality and hashing
 * use only the three ids plus the file name and URI, so records that differ only in status, size
 * or times count as the same download. The parcel carries every field except id and addedTime.
 */
package com.ixlevan.android.messages;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixlevan.android.model.AbstractModel;

public class MMSAttachmentDownloadInfo extends AbstractModel implements  Parcelable {

    /**
     * Neither id nor addedTime is written by writeToParcel, so a copy rebuilt from a parcel has
     * both at 0.
     */
    private long id;
    private long addedTime;

    private long mailboxId;
    private long messageId;
    private long attachmentId ;
    /**
     * contentType and size have no accessors here; only the Parcel constructor fills them.
     */
    private String contentType;
    private String fileName;
    private String fileUri;
    private int size;
    private long createTime;
    private int status;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getAddedTime() {
        return addedTime;
    }

    public void setAddedTime(long addedTime) {
        this.addedTime = addedTime;
    }

    public long getMailboxId() {
        return mailboxId;
    }

    public void setMailboxId(long mailboxId) {
        this.mailboxId = mailboxId;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public long getAttachmentId() {
        return attachmentId;
    }

    public void setAttachmentId(long attachmentId) {
        this.attachmentId = attachmentId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String filePath) {
        this.fileName = filePath;
    }

    public String getFileUri() {
        return fileUri;
    }

    public void setFileUri(String fileUri) {
        this.fileUri = fileUri;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror the Parcel constructor read for read; a new field must go at
        // the same position in both.
        dest.writeLong(mailboxId);
        dest.writeLong(messageId);
        dest.writeLong(attachmentId);
        dest.writeString(contentType);
        dest.writeString(fileName);
        dest.writeString(fileUri);
        dest.writeInt(size);
        dest.writeLong(createTime);
        dest.writeInt(status);
    }

    public static final Parcelable.Creator<MMSAttachmentDownloadInfo> CREATOR = new Parcelable.Creator<MMSAttachmentDownloadInfo>() {

        @Override
        public MMSAttachmentDownloadInfo createFromParcel(Parcel source) {
            return new MMSAttachmentDownloadInfo(source);
        }

        @Override
        public MMSAttachmentDownloadInfo[] newArray(int size) {
            return new MMSAttachmentDownloadInfo[size];
        }
    };

    public MMSAttachmentDownloadInfo() {

    }

    /**
     * Reads fields in the order writeToParcel wrote them; any mismatch would shift every later
     * value into the wrong field.
     */
    protected MMSAttachmentDownloadInfo(Parcel in) {
        this.mailboxId = in.readLong();
        this.messageId = in.readLong();
        this.attachmentId = in.readLong();
        this.contentType = in.readString();
        this.fileName = in.readString();
        this.fileUri = in.readString();
        this.size = in.readInt();
        this.createTime = in.readLong();
        this.status = in.readInt();
    }

    /**
     * TextUtils.equals treats two null strings as equal, so records without a file name or URI can
     * still match on their ids.
     */
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj != null && obj instanceof MMSAttachmentDownloadInfo) {
            MMSAttachmentDownloadInfo other = (MMSAttachmentDownloadInfo) obj;
            if (getAttachmentId() == other.getAttachmentId()
                    && TextUtils.equals(fileName,other.fileName)
                && TextUtils.equals(fileUri,other.fileUri)
                    && getMailboxId() == other.getMailboxId()
                    && getMessageId() == other.getMessageId()) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Folds each long into an int by XORing its high and low halves, then combines the same
        // five fields as equals with multiplier 31, so equal records get equal hash codes; null
        // strings add 0. For attachmentId 2^32 + 5, the fold gives 5 ^ 1 = 4.
        int result = (int) (attachmentId ^ (attachmentId >>> 32));
        result = 31 * result + (fileName != null ? fileName.hashCode() : 0);
        result = 31 * result + (fileUri != null ? fileUri.hashCode() : 0);
        result = 31 * result + (int) (mailboxId ^ (mailboxId >>> 32));
        result = 31 * result + (int) (messageId ^ (messageId >>> 32));
        return result;
    }

    @Override
    public String toString() {
        // Lists addedTime but neither id nor status.
        return "MMSAttachmentDownloadInfo{" +
                "mailboxId=" + mailboxId +
                ", messageId=" + messageId +
                ", attId=" + attachmentId +
                ", contentType='" + contentType + '\'' +
                ", fileName='" + fileName + '\'' +
                ", fileUri='" + fileUri + '\'' +
                ", size=" + size +
                ", createTime=" + createTime +
                ", addedTime=" + addedTime +
                '}';
    }
}
