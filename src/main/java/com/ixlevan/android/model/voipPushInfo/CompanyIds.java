/*
 * Pairs a long CID with an array of MailboxIds. The getter returns the stored array itself, not a
 * copy.
 */
package com.ixlevan.android.model.voipPushInfo;

public class CompanyIds {

    private long CID;
    private MailboxIds[] MIDS;

    public long getCID() {
        return CID;
    }

    public void setCID(long CID) {
        this.CID = CID;
    }

    public MailboxIds[] getMIDS() {
        return MIDS;
    }

    public void setMIDS(MailboxIds[] MIDS) {
        this.MIDS = MIDS;
    }
}
