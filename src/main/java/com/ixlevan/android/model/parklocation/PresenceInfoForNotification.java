package com.ixlevan.android.model.parklocation;

/**
 * A presence change pushed by the notification service.
 */
public class PresenceInfoForNotification extends BasicPresenceInfo {
    private String extensionId;
    private int sequence;

    public String getExtensionId() {
        return extensionId;
    }

    public int getSequence() {
        return sequence;
    }
}
