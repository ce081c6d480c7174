/*
 * Fetches RTCP-XR statistics for one dialog from RcPhoneManager and, when a non-empty string comes
 * back, sends it for the given session. The dialog is described by a role and five strings: call
 * ID, both URIs and both tags, while sessionId names where the statistics go. All seven values
 * cross a Parcel in one fixed order. A WtlException from either phone manager call is logged, and
 * success is reported regardless.
 */
package com.ixlevan.wtl.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.internal.RcPhoneManager;
import com.ixlevan.wtl.internal.RcTelephonyCall;
import com.ixlevan.wtl.internal.WtlException;

public class SendRTCPXRActionCommand extends LorsaTecCommand {
    public static final String TAG = "SendRTCPXRActionCommand";

    /**
     * Passed as-is to getRTCPXRStatistics; its meaning is decided inside the phone manager.
     */
    private int role;
    private String callID;
    private String toUri;
    private String fromUri;
    private String toTag;
    private String fromTag;
    /**
     * Used only for sending, not for fetching the statistics.
     */
    private String sessionId;

    private RcTelephonyCall call;

    public SendRTCPXRActionCommand(int role, String callID, String toUri,
            String fromUri, String toTag, String fromTag, String sessionId) {
        this.role = role;
        this.callID = callID;
        this.toUri = toUri;
        this.fromUri = fromUri;
        this.toTag = toTag;
        this.fromTag = fromTag;
        this.sessionId = sessionId;
    }

    @Override
    public void doExecute(Intent intent, Context context,
            ResultReceiver result, RcPhoneManager phoneManager) {
        Bundle bundle = new Bundle();

        try {
            String rtcpxrStats = phoneManager.getRTCPXRStatistics(this.role,
                    this.callID, this.toUri, this.fromUri, this.toTag,
                    this.fromTag);
            // An empty string counts as no statistics: nothing is sent and a warning is logged
            // instead.
            if (rtcpxrStats.length() > 0) {
                phoneManager.sendRTCPXRStatistics(this.sessionId, rtcpxrStats);
            } else {
                Logger.w(TAG, "failed to get RTCP-XR");
            }
        } catch (WtlException e) {
            Logger.e(TAG, "error executing", e);
        }

        // Reached after a send, after the empty-result warning and after a caught WtlException
        // alike, so the caller sees success in all three cases.
        notifySuccess(bundle);
    }

    public static final Parcelable.Creator<SendRTCPXRActionCommand> CREATOR = new Creator<SendRTCPXRActionCommand>() {

        @Override
        public SendRTCPXRActionCommand createFromParcel(Parcel source) {
            return new SendRTCPXRActionCommand(source);
        }

        @Override
        public SendRTCPXRActionCommand[] newArray(int size) {
            return new SendRTCPXRActionCommand[size];
        }
    };

    private SendRTCPXRActionCommand(Parcel source) {
        super();

        // Reads mirror writeToParcel: one int, then six strings in the same order; reordering
        // either side would mix up the fields.
        this.role = source.readInt();
        this.callID = source.readString();
        this.toUri = source.readString();
        this.fromUri = source.readString();
        this.toTag = source.readString();
        this.fromTag = source.readString();
        this.sessionId = source.readString();
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.role);
        dest.writeString(this.callID);
        dest.writeString(this.toUri);
        dest.writeString(this.fromUri);
        dest.writeString(this.toTag);
        dest.writeString(this.fromTag);
        dest.writeString(this.sessionId);
    }
}
