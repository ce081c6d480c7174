/*
 * Makes one call the active call in RcPhoneManager, naming it only by its id. The id is all the
 * command parcels. The live call object is looked up in PhoneManager.calls() each time the command
 * executes, and success is reported only when that lookup finds a match.
 */
package com.ixlevan.wtl.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.internal.RcPhoneManager;
import com.ixlevan.wtl.internal.RcTelephonyCall;

/**
 * Command to change active call in RcPhoneManager
 */
public final class SetActiveCallActionCommand extends LorsaTecCommand {
    private static final String TAG = "SetActiveCallActionCommand";

    /**
     * Package-private, and the only value written to and read from the Parcel.
     */
    long callId;

    @Override
    public void doExecute(Intent intent, Context context,
            ResultReceiver result, RcPhoneManager phoneManager) {

        RcTelephonyCall call = null;

        Bundle bundle = new Bundle();

        // Each call is checked: a match replaces call and a miss keeps the previous value, so the
        // last match wins; for ids 3, 7, 7 and callId 7, call ends as the second call with id 7.
        for (TelephonyCall currentCall : PhoneManager.calls()) {
            call = callId == currentCall.getId() ? (RcTelephonyCall) currentCall
                    : call;
        }

        // With no match, neither setActiveCall nor notifySuccess runs.
        if (call != null) {
            Logger.d(String.format("%s: Set active call: %d", TAG, call.getId()));
            phoneManager.setActiveCall(call);
            notifySuccess(bundle);
        }
    }

    public SetActiveCallActionCommand(long id) {
        super();

        this.callId = id;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    public static final Parcelable.Creator<SetActiveCallActionCommand> CREATOR = new Creator<SetActiveCallActionCommand>() {

        @Override
        public SetActiveCallActionCommand createFromParcel(Parcel source) {
            return new SetActiveCallActionCommand(source);
        }

        @Override
        public SetActiveCallActionCommand[] newArray(int size) {
            return new SetActiveCallActionCommand[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.callId);
    }

    private SetActiveCallActionCommand(Parcel source) {
        super();
        this.callId = source.readLong();
    }

}
