package com.ixlevan.android.model.ringout;

/**
 * The state of a RingOut call and of its two legs.
 */
public class Status {
    private String callStatus;
    private String callerStatus;
    private String calleeStatus;

    public String getCallStatus() {
        return callStatus;
    }

    public String getCallerStatus() {
        return callerStatus;
    }

    public String getCalleeStatus() {
        return calleeStatus;
    }
}
