/*
 * Holds a conversation id, a status and an optional message id as a lookup key. equals compares
 * all three fields, while hashCode mixes only the conversation id and the status, so keys that
 * differ only by message id land in the same hash bucket but stay unequal.
 */
package com.ixlevan.android.messages;

public class ConversationKey {

    private long conversationId = 0;
    private int status = 0;
    private long messageId = 0;

    public ConversationKey(long conversationId,long messageId, int status) {
        super();
        this.setConversationId(conversationId);
        this.setStatus(status);
        this.setMessageId(messageId);
    }

    /**
     * Leaves messageId at its default of 0, so this key equals only keys whose message id is also
     * 0.
     */
    public ConversationKey(long conversationId, int status) {
        super();
        this.setConversationId(conversationId);
        this.setStatus(status);
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Folds the 64-bit id into 32 bits by XORing its high half into its low half. messageId is
        // not hashed, which still agrees with equals because equal keys always share both hashed
        // fields.
        result = prime * result + (int) (conversationId ^ (conversationId >>> 32));
        result = prime * result + status;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ConversationKey other = (ConversationKey) obj;
        if (conversationId != other.conversationId)
            return false;
        if (status != other.status)
            return false;
        if (messageId != other.messageId)
            return false;
        return true;
    }

}
