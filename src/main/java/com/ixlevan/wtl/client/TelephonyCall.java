package com.ixlevan.wtl.client;

import com.ixlevan.wtl.client.media.MediaControls;
import com.ixlevan.wtl.client.media.MediaStatisticsInfo;
import com.ixlevan.wtl.internal.NetworkQualityReport;
import com.ixlevan.wtl.service.command.AsyncCommandResult;

public interface TelephonyCall {

    /**
     * A constant of -1 named as the invalid id value.
     */
    public final static long INVALID_ID = -1;

    /**
     * Return media manager for this call.
     * @return Media manager.
     */
    public MediaControls getMedia();

    /**
     * Checks whether the associated call is successfully connected.
     * @return Returns true if call is connected, otherwise false.
     *
     */
    public boolean isConnected();

    /**
     * Set the call to hold
     * @param hold
     */
    public void setHold(boolean hold);

    /**
     * Set the call active.
     */
    public void activeCall();

    /**
     * Disconnect the call.
     */
    public void hangUp();

    /**
     * Transfer the call.
     * @param to To party uri.
     */
    public void transfer(String to);

    /**
     * Initialize the call to the @to user name throw the @from user name Account;
     * @param to String to user name
     * @param from String from user name
     * @param direction String
     */
    public void invite(String to, String from, String direction);

    /**
     * The tags and pai match the CallInfo fields of the call being taken over.
     */
    public void callSwitchOver(String callId, String to, String from, String fromTag, String toTag, String pai);

    public void pickupFromParkLocation(String location, String to, String from, String fromTag, String toTag, String pai);

    /**
     * Operations that take an AsyncCommandResult report completion through it instead of a return
     * value.
     */
    public void parkToParkLocation(String location, AsyncCommandResult cmdResult);

    public void answer();

    public long getCallStartTime();

    public CallInfo callInfo();

    public void park(AsyncCommandResult cmdResult);

    public boolean isCallSwitchOver();

    public void sendToVoiceMail();

    public void flip(String phone, AsyncCommandResult cmdResult);

    public boolean isSecured();

    public void updateMediaStatistics();
    /**
     * Get statistics information from media module
     *
     * @return statistics information.
     */
    public MediaStatisticsInfo mediaStatisticsInfo();
    public void getRTCPStatistics();
    public String getCodecName();
    public String getNetworkInfoString();
    public boolean getVoiceQualityIndicator();
    public String getVBRStatus();
    public int getVoiceQualityLevel();
    public void setNetworkQualityReport(NetworkQualityReport networkQualityReport);
    public NetworkQualityReport getNetworkQualityReport();
    public void sendRTCPXRStatistics();

    public long getCallDuration();

    public void record(boolean value, AsyncCommandResult cmdResult);

    public void sendSipMessage(String mimeType, String message, AsyncCommandResult cmdResult);

    public boolean isPlayingTone();
    public boolean isCallFromGCM();

    public CallState state();

    public long getId();

    public void deactiveCall();
    public void subscribe(TelephonyCallback cb);

    public void subscribeGlobal(TelephonyCallback cb);

    public String getPrcHeader();
}
