/*
 * Wraps a single long MID, which reads as 0 until set.
 */
package com.ixlevan.android.model.voipPushInfo;

public class MailboxIds {

    long MID;

    public long getMID() {
        return MID;
    }

    public void setMID(long MID) {
        this.MID = MID;
    }
}
