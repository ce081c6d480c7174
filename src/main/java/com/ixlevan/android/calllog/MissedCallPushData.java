/*
 * Holds the string fields of one missed-call push, filled from the push map by
 * MissedCallNotifier.buildPushData with one field per key; a field stays null when its key is
 * absent.
 */
package com.ixlevan.android.calllog;

public class MissedCallPushData {
    /**
     * Used to look up the handled incoming call when measuring push delay, and reported in the
     * stats event.
     */
    private String sid;
    private String srvLvl;
    private String srvLvlExt;
    private String sessionId;
    /**
     * Shown as the fallback notification title when contact matching yields no single name.
     */
    private String fromName;
    private String toName;
    private String toUrl;
    private String action;
    private String uuid;
    /**
     * Kept as the raw string from the push and passed to the stats event unparsed.
     */
    private String timestamp;
    private String to;
    private String event;
    private String subscriptionId;
    private String extensionId;
    private String serverId;
    /**
     * Read from the "_from" key; this is the number matched against contacts and placed in the
     * Call action.
     */
    private String from;
    /**
     * Set only when the push map contains "reason"; otherwise it stays null and the stats event
     * reports an empty reason.
     */
    private String reason;
    private String telephonySessionId;

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public void setSrvLvl(String srvLvl) {
        this.srvLvl = srvLvl;
    }

    public void setSrvLvlExt(String srvLvlExt) {
        this.srvLvlExt = srvLvlExt;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public String getToName() {
        return toName;
    }

    public void setToName(String toName) {
        this.toName = toName;
    }

    public void setToUrl(String toUrl) {
        this.toUrl = toUrl;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public void setExtensionId(String extensionId) {
        this.extensionId = extensionId;
    }

    public void setServerId(String serverId) {
        this.serverId = serverId;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getTelephonySessionId() {
        return telephonySessionId;
    }

    public void setTelephonySessionId(String telephonySessionId) {
        this.telephonySessionId = telephonySessionId;
    }
}
