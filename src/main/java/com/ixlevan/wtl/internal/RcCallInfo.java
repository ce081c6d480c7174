/*
 * Mutable record of one call's SIP details, exposed through CallInfo: identifiers and tags,
 * parties and URIs, role, state flags, call-info type and value pairs, session ids, arrival times
 * and outbound proxy. Nearly every method stores or returns a field as given; isUnknown is the one
 * that computes. The package-private constructor and the package-private setCallId and
 * setDisplayName limit creation, call id and display name changes to classes in this package.
 */
package com.ixlevan.wtl.internal;

import android.text.TextUtils;

import com.ixlevan.wtl.client.CallInfo;

public class RcCallInfo implements CallInfo
{

	/**
	 * Null until setDisplayName runs; name() returns it unchanged.
	 */
	private String displayName = null;

	public static final String sf_Anonymous = "Anonymous";
	public static final long NONE = -1;

	/**
	 * Both arrival times read 0 until their setters are called.
	 */
	private long gcmArrivalTime = 0;
	private long sipArrivalTime = 0;
	
	private String callId;
	/**
	 * Defaults to 0 until setRole; read back through Role().
	 */
	private int role;
	private String fromTag;
	private String toTag;
	private String from;
	private String fromUri;
	private String toUri;
	private String to;
	/**
	 * These flags start false and change only through their setters.
	 */
	private boolean isIncoming;
	private boolean isParked;
	private boolean isTransfered;
	private boolean isFlipped;
	private boolean isQueueCall;

	/**
	 * Defaults to false; only setProcessed changes it.
	 */
	private boolean isProcessed;

	private String primaryCallInfoType;
	private String primaryCallInfoValue;

	private String additionalCallInfoType;
	private String additionalCallInfoValue;

    /**
     * Kept separate from sessionId, each with its own getter and setter.
     */
    private String sid;
    private String sessionId;
	
	/**
	 * Defaults to false; postPoneCallHold sets it and isCallHoldPostPoned reads it.
	 */
	private boolean callHoldPostPoned = false;
	
	/**
	 * Null until setOutBoundProxy is called.
	 */
	private String outBoundProxy;
	
	RcCallInfo()
	{
		// Only callId and the two tags start as empty strings, so their getters return "" before
		// being set; from, to, the URIs and the other strings start null.
		callId = "";
		fromTag = "";
		toTag = "";
	}

	@Override
	public String callId()
	{
		return callId;
	}

    @Override
	public String from()
	{
		return from;
	}

   @Override
	public String to()
	{
		return to;
	}

	@Override
	public  void setTo(String value)
   	{
       // Setters here store the value as given, with no trimming or check; null is accepted.
       to = value;
   	}

	void setCallId(String callId)
	{
		// Package-private, so classes outside this package cannot change the call id.
		this.callId = callId;
	}
	
	void setDisplayName(String displayName){
		this.displayName = displayName;
	}
	
    @Override
	public void setPrimaryCallInfoType(String type)
	{
        this.primaryCallInfoType = type;
	}
 
   @Override
	public String getPrimaryCallInfoType()
	{
		return this.primaryCallInfoType;
	}
	
   @Override
	public void setPrimaryCallInfoValue(String value)
	{
        this.primaryCallInfoValue = value;
	}
 
   @Override
	public String getPrimaryCallInfoValue()
	{
		return this.primaryCallInfoValue;
	}
	
   @Override
	public void setAdditionalCallInfoType(String type)
	{
        this.additionalCallInfoType = type;
	}
 
   @Override
	public String getAdditionalCallInfoType()
	{
		return this.additionalCallInfoType;
	}
	
   @Override
	public void setAdditionalCallInfoValue(String value)
	{
        this.additionalCallInfoValue = value;
	}
 
   @Override
	public String getAdditionalCallInfoValue()
	{
		return this.additionalCallInfoValue;
	}

	@Override
	public void setFrom(String value)
	{
		from = value;
	}

	@Override
	public boolean isIncoming()
	{
		return isIncoming;
	}

	@Override
	public boolean isProcessed()
	{
		return isProcessed;
	}

	@Override
	public void setProcessed(boolean isProcessed)
	{
		this.isProcessed = isProcessed;
	}

	public void setIncoming(boolean value)
	{
		isIncoming = value;
	}

	@Override
	public String name()
	{
		return displayName;
	}

	@Override
	public boolean isUnknown(String number)
	{
		// Looks only at the argument, not at this call's fields. null, "" and any case of
		// "Anonymous", such as "ANONYMOUS", count as unknown.
		return  TextUtils.isEmpty(number) ||  sf_Anonymous.equalsIgnoreCase(number);
	}

	@Override
	public void setFlipped(boolean bFlipped)
	{
		isFlipped = bFlipped;
	}

	@Override
	public boolean isFlipped()
	{
		return isFlipped;
	}

	@Override
	public boolean isParked() {
		return isParked;
	}

	
	@Override
	public boolean isTransfered() {
		return isTransfered;
	}
	
	@Override
	public void setParked(boolean value){
		isParked=value;
	}
	
	@Override
	public void setTransfered(boolean value){
		isTransfered=value;
	}

	@Override
	public void setToUri(String value) {
		this.toUri = value;
	}

	@Override
	public void setFromUri(String value){
		this.fromUri = value;
	}

	@Override
	public void setToTag(String value){
		this.toTag = value;
	}

	@Override
	public void setFromTag(String value){
		this.fromTag = value;
	}
	
	@Override
	public void setRole(int value){
		this.role = value;
	}

	@Override
	public String toUri(){
		return this.toUri;	
	}
	
	@Override
	public String fromUri(){
		return this.fromUri;	
	}

	@Override
	public String toTag(){
		return this.toTag;	
	}
	
	@Override
	public String fromTag(){
		return this.fromTag;	
	}
	
	@Override
	public int Role(){
		return this.role;	
	}

   @Override
    public void setSID(String  sid)
	{
		this.sid = sid;
	}
 
   @Override
	public String getSID()
	{
		return this.sid;
	}
   
   @Override
   public void setSessionId(String  sessionId)
   {
		this.sessionId = sessionId;
   }
   
   @Override	
   public String getSessionId()
   {
		return this.sessionId;
   }
	    
	@Override
	public void setGCMArrivalTime(long gcmArrivalTime)
	{
		// Stored as given; getGCMArrivalTime returns 0 until this is called.
		this.gcmArrivalTime = gcmArrivalTime;
	}
	
	@Override
	public void setSipArrivalTime(long sipArrivalTime)
	{
		this.sipArrivalTime = sipArrivalTime;
	}
	
	@Override
	public long getGCMArrivalTime()
	{
		return gcmArrivalTime;
	}
	
	
	@Override
	public long getSipArrivalTime()
	{
		return sipArrivalTime;
	}
	
	@Override
	public void postPoneCallHold(boolean value)
	{
		// Only records the flag; this class takes no other action on it.
		this.callHoldPostPoned = value;
	}
	
	@Override
	public boolean isCallHoldPostPoned()
	{
		return this.callHoldPostPoned;
	}
	
	@Override
	public void setOutBoundProxy(String outBoundProxy)
	{
		this.outBoundProxy = outBoundProxy;
	}
	
	@Override
	public String getOutBoundProxy()
	{
		return this.outBoundProxy;
	}

	@Override
	public boolean isQueueCall()
	{
		return this.isQueueCall;
	}

	@Override
	public void setIsQueueCall(boolean val)
	{
		// Defaults to false until this setter runs.
		this.isQueueCall = val;
	}

}
