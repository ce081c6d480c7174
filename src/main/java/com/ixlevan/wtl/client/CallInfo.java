package com.ixlevan.wtl.client;

/**
 * Per-call SIP state that the telephony layer can read and update. Tags, URIs, display names,
 * session ids and the call-info type and value pairs all have setters, so values can change during
 * a call. Role() returns 0 for a remote-initiated call and any other value for a local one. name()
 * returns the call state as a String, not as an enum. The GCM and SIP arrival times are in
 * milliseconds, and comparing them shows whether the push or the INVITE came first.
 * postPoneCallHold and isCallHoldPostPoned track a hold or unhold that was deferred. Flags such as
 * parked, flipped, queue call, transferred and processed are plain booleans set by the callers.
 */
public interface CallInfo {

    /**
     * Returns a unique String ID for the given call connection. 
     * @return A unique String ID for the given call connection.
     */
    String callId();

    /**
     * Returns origin party local tag header.
     * @return Origin party local tag header
     */
    String fromTag();

    /**
     * Set origin party local tag header.
     * @param tag Origin party local tag header
     */
    void setFromTag(String tag);

    /**
     * Returns origin party remote tag header.
     * @return Origin party remote tag header
     */
    String toTag();

    /**
     * Set origin party remote tag header.
     * @param tag Origin party remote tag header
     */
    void setToTag(String tag);

    /**
     * If call direction is incoming.
     * @return True - call direction is incoming.
     */
    boolean isIncoming();

    /**
     * If call type is flipped.
     * @return True - call type is flipped.
     */
    boolean isFlipped();

    /**
     * Set if call type is flipped.
     * @param isFlip If call type is flipped.
     */
    void setFlipped(boolean isFlip);

    /**
     * Returns origin party from header.
     * @return From header
     */
    String fromUri();

    /**
     * Set origin party from header.
     * @param from Origin party from header
     */
    void setFromUri(String from);

    /**
     * Set origin party name.
     * @param from Origin party name
     */
    void setFrom(String from);

    /**
     * Get origin party name.
     * @return Origin party name
     */
    String from();

    /**
     * Returns destination party request uri.
     * @return Request-uri of the destination 
     */
    String toUri();

    /**
     * Set destination party request uri.
     * @param to Request-uri of the destination 
     */
    void setToUri(String to);

    /**
     * Set destination party name.
     * @param to The destination party name.
     */
    void setTo(String to);

    /**
     * Get destination party name.
     * @return The destination party name.
     */
    String to();

    /**
     * Whether call is initiated locally.
     *
     * @return 0 - remote initiated call, otherwise local initiated call
     */
    int Role();

    /**
     * Set whether call is inited from server.
     *
     * @param role the role id.
     */
    void setRole(int role);

    /**
     * Whether call is in park mode
     * @return true - parked, otherwise conntected
     */
    boolean isParked();

    /**
     * Puts call into park mode 
     */
    void setParked(boolean isParked);

    /**
     * Return session Identifier (SID) of currently active session 
     * @return  Session Identifier (SID) of currently active session
     */
    String getSID();

    /**
     * Set updated Identifier/
     * @param sid
     */
    void setSID(String sid);

    /**
     * Return session id
     * @return  Session id
     */
    String getSessionId();

    /**
     * Set session id
     * @param sessionId updated sessionId.
     */
    void setSessionId(String sessionId);

    /**
     * Returns call's state. 
     * @return The enum state of call. 
     */
    String name();

    /**
     * Return P-Asserted Identity
     * @return P-Asserted Identity
     */
    String getAdditionalCallInfoType();

    /**
     * Set Additional call information type
     * @param type PAI
     */
    void setAdditionalCallInfoType(String type);

    /**
     * Set Additional call information
     * @param value The additional value as flag+value information.
     */
    void setAdditionalCallInfoValue(String value);

    /**
     * Return Additional call information
     * @return Additional call information
     */
    String getAdditionalCallInfoValue();

    /**
     * Return Primary call information
     * @return Primary call information
     */
    String getPrimaryCallInfoType();

    /**
     * Set Primary call information type
     * @param type Primary call information
     */
    void setPrimaryCallInfoType(String type);

    /**
     * Set Primary call information
     * @param value Primary call information
     */
    void setPrimaryCallInfoValue(String value);

    /**
     * Get the call information contained value.
     * @return The call additional information value
     */
    String getPrimaryCallInfoValue();

    /**
     * Postpones hold/unhold command.
     * @param postNone Pospones the operation if need.
     */
    void postPoneCallHold(boolean postNone);

    /**
     * If call hold/unhold operation is postponed (due to SUBSCRIBE like problems). 
     * @return True - call hold/unhold operation is postponed. 
     */
    boolean isCallHoldPostPoned();


    /**
     * If call is queue call.
     * @return If call is queue call.
     */
    boolean isQueueCall();

    /**
     * Set whether call is queue call.
     * @param isQueueCall Whether call is queue call.
     */
    void setIsQueueCall(boolean isQueueCall);

    /**
     * Check if source ID is unknown.
     *
     * @param callerId The source ID for some caller.
     * @return True if source id is unknown
     */
    boolean isUnknown(String callerId);

    /**
     * Check if call is transeferred.
     * @return  Check if call is transeferred
     */
    boolean isTransfered();

    /**
     * Set call transfered state.
     * @param isTransfered Check if call is transeferred
     */
    void setTransfered(boolean isTransfered);

    /**
     * Sets the time when the GCM notification arrived. 
     * @param arriveTime The time in milliseconds the push arrived.
     */
    void setGCMArrivalTime(long arriveTime);

    /**
     * Gets the time when the GCM notification arrived. 
     * @return The time in milliseconds the push arrived.
     */
    long getGCMArrivalTime();

    /**
     * Sets the time when the SIP INVITE arrived. 
     * @param arriveTime The time in milliseconds the INVITE arrived.
     */
    void setSipArrivalTime(long arriveTime);

    /**
     * Gets the time when the SIP INVITE arrived. 
     * @return The time in milliseconds the INVITE arrived.
     */
    long getSipArrivalTime();

    /**
     * Checks if the call is processed.
     * @return True if the call is processed.
     */
    boolean isProcessed();

    /**
     * Sets the call as processed or not processed.
     * @param isProcessed The call status on processed basis.
     */
    void setProcessed(boolean isProcessed);

    /**
     * Get Outbound Proxy.
     * @return OutBound proxy for the call.
     */
    String getOutBoundProxy();

    /**
     * Set Outbound Proxy.
     * @param proxy OutBound proxy for the call.
     */
    void setOutBoundProxy(String proxy);
}
