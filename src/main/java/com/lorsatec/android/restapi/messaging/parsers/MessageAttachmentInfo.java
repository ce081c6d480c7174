/*
 * Parses one attachment object from a streaming JSON reader into public fields. The caller then
 * supplies the message id, conversation id and creation time through setters and builds an
 * mms_attachment row from the whole. The parse fills only what the JSON carries; those three
 * linking values never come from it.
 */
package com.lorsatec.android.restapi.messaging.parsers;

import android.content.ContentValues;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

/**
 * One entry of a message's "attachments": {"id","uri","type","contentType","vmDuration","fileName"}.
 */
public class MessageAttachmentInfo {

    /** MMS for "MmsAttachment", AudioTranscription for "AudioTranscription", Other for the rest. */
    public enum Type {AudioTranscription, MMS, Other}

    public Long id;
    public String uri;
    /**
     * Stays Other unless a "type" key maps to another constant.
     */
    public Type type = Type.Other;
    public String contentType;
    public Integer vmDuration;
    public String fileName;
    private Long messageId;
    private Long conversationId;
    private long creationTime;

    public MessageAttachmentInfo parse(JsonReader reader) throws IOException {
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A JSON null for any key is skipped, so the field keeps its default, e.g. "type":
            // null leaves Other.
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
            } else if ("id".equals(name)) {
                // Gson's nextLong also accepts a numeric string such as "42".
                id = reader.nextLong();
            } else if ("uri".equals(name)) {
                uri = reader.nextString();
            } else if ("type".equals(name)) {
                String t = reader.nextString();
                // Comparison is case-sensitive: "mmsattachment" maps to Other.
                type = "MmsAttachment".equals(t) ? Type.MMS : "AudioTranscription".equals(t) ? Type.AudioTranscription : Type.Other;
            } else if ("contentType".equals(name)) {
                contentType = reader.nextString();
            } else if ("vmDuration".equals(name)) {
                vmDuration = reader.nextInt();
            } else if ("fileName".equals(name)) {
                fileName = reader.nextString();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return this;
    }

    public void setMessageId(Long messageId) {
        this.messageId = messageId;
    }

    public void setConversationId(Long conversationId) {
        this.conversationId = conversationId;
    }

    public void setCreationTime(long creationTime) {
        this.creationTime = creationTime;
    }

    /** A row of the mms_attachment table, not yet downloaded (STATUS 0). */
    public ContentValues fillMessageContentValues4MMS() {
        // An unset messageId or conversationId goes in as null, and an unset creationTime as 0.
        ContentValues cv = new ContentValues();
        cv.put("ATT_ID", id);
        cv.put("MESSAGE_ID", messageId);
        cv.put("REST_conversationId", conversationId);
        cv.put("CREATION_TIME", creationTime);
        cv.put("URI", uri);
        cv.put("CONTENT_TYPE", contentType);
        cv.put("FILE_NAME", fileName);
        cv.put("STATUS", 1); // waiting for download
        return cv;
    }
}
