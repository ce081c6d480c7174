package com.ixlevan.wtl.internal;

import com.ixlevan.wtl.sdp.MediaInfo;

/**
 * Implemented on the Java side and invoked by the native layer. Because native code calls these by
 * name and signature, renaming a method or changing its parameter types breaks the callback at run
 * time, not at compile time.
 */
public interface TelephonyInternalCallbacks {

    /**
     * This is called from native layer of Telephony SDK, it should be used only by SDK native implementation.
     * This event is fired when outgoing call is connected
     * @param params is data describing the accepted call
     */
    void onAccepted(String params);

    /**
     * This is called from native layer of Telephony SDK, it should be used only by SDK native implementation.
     * This event is fired when sip call is terminated
     * @param reason is a reason of terminating call
     * @param duration is call duration.
     */
    void onTerminated(int reason, String duration);

    /**
     * This is called from native layer of Telephony SDK, it should be used only by SDK native implementation.
     * This event is issued with media status: connected when remote / local media is connected
     * @param remoteInfo is remote Media Info such as remote ip, port, coder and secure info
     * @param localInfo is local Media Info such as own ip, port and secure info
     */
    void onMedia(MediaInfo remoteInfo, MediaInfo localInfo, int enabled);

    /**
     * This is called from native layer of Telephony SDK, it should be used only by SDK native.
     * This event is issued before media recovery starts.
     */
    void willStartRecovery();

    /**
     * This is called from native layer of Telephony SDK, it should be used only by SDK native.
     * This event is issued with the result of the park location request.
     * @param status is the result status
     */
    void onParkLocationResult(int status);


    /**
     * This is called from native layer of Telephony SDK, it should be used only by SDK native implementation.
     * This event is fired when call control response is received
     * @param requestType is type of sending request
     * @param requestState is a state of response
     * @param requestData is a data of response such as error code, error reason, etc
     */
    void onCallControlStatus(String requestType, int requestState, String requestData);

}
