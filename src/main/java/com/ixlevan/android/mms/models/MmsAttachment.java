package com.ixlevan.android.mms.models;

/**
 * One MMS attachment of a message: its server id, local file name and content type.
 */
public class MmsAttachment {
    private final String attachmentId;
    private final String fileName;
    private final String contentType;

    public MmsAttachment(String attachmentId, String fileName, String contentType) {
        this.attachmentId = attachmentId;
        this.fileName = fileName;
        this.contentType = contentType;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getContentType() {
        return contentType;
    }
}
