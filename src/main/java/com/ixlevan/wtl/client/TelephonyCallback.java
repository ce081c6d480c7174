/*
 * Receives call events: media routed, confirmed, finished with a code, control status, and park
 * results.
 */
package com.ixlevan.wtl.client;

public interface TelephonyCallback {
    public void onMediaRouted();
    public void onConfirmed();
    public void onFinished(int code, boolean isIncoming);
    public void onCallControlStatus(String phone, int code, String status);
    public void onParkLocationResult(int status);
}
