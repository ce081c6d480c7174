/*
 * A plain mutable record for one message row. MessageAdapter reads type to pick the layout and
 * errorStatus to pick the error icon.
 */
package com.ixlevan.android.messages;

public class TextMessage {
    public long recordId;
    public long messageId;

    public String body;
    public String sender;
    public String senderName;

    public String imageUrl;
    public long timestamp;

    public int type;
    public int errorStatus;

    // Attachment info
    public String attachmentInfo;

    // special holder sender name
    public boolean showSenderName;
    public int senderType;
}
