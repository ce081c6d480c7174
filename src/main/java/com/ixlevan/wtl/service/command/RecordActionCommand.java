/*
 * Carries a request to start or stop recording one call to the service side, where executing it
 * asks RcPhoneManager to record that call and then reports success with an empty bundle. Across a
 * Parcel it travels as a flag, the call id and an int key. The AsyncCommandResult is not written
 * itself; it is parked in CommandHandlerSrore.handlers under its hashCode, and the Parcel
 * constructor removes it by that key. On the reading side the call is found again by matching the
 * id against PhoneManager.calls(), and the raw id is kept as a fallback.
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
 * Command to trigger action to send/stop send MediaStreamRecord to the peer
 * side.
 * 
 */
public final class RecordActionCommand extends LorsaTecCommand {
    private static final String TAG = "RecordActionCommand";

    /**
     * Set by the public constructor, or after unparcelling by matching the id; stays null when no
     * live call has that id.
     */
    private RcTelephonyCall call;
    /**
     * Only assigned by the Parcel constructor, and used by doExecute when call is null.
     */
    private long callId;
    private boolean isRecording;

    private AsyncCommandResult asyncResult;

    public RecordActionCommand(boolean isRecording, RcTelephonyCall call,
            AsyncCommandResult result) {
        super();
        this.isRecording = isRecording;
        this.call = call;
        this.asyncResult = result;
    }

    @Override
    public void doExecute(Intent intent, Context context,
            ResultReceiver result, RcPhoneManager phoneManager) {
        Bundle bundle = new Bundle();

        // Uses the live call's id when one is held, otherwise the id read from the Parcel; the
        // async result is passed through unchanged.
        phoneManager.record(call != null ? call.getId() : callId, isRecording, asyncResult);

        Logger.d(String.format("%s: send RECORD: %b", TAG, isRecording));

        notifySuccess(bundle);
    }

    public static final Parcelable.Creator<RecordActionCommand> CREATOR = new Creator<RecordActionCommand>() {

        @Override
        public RecordActionCommand createFromParcel(Parcel source) {
            return new RecordActionCommand(source);
        }

        @Override
        public RecordActionCommand[] newArray(int size) {
            return new RecordActionCommand[size];
        }
    };

    private RecordActionCommand(Parcel source) {
        super();

        this.isRecording = source.readInt() != 0;
        long id = source.readLong();
        this.callId = id;
        // Every call is checked, so if two calls shared the id the later one would win.
        for (TelephonyCall call : PhoneManager.calls()) {
            if (id == call.getId()) {
                this.call = (RcTelephonyCall) call;
            }
        }
        
        // The handler is removed rather than read, so each parked entry is consumed by one read;
        // the key must come after the flag and the id to match writeToParcel.
        this.asyncResult = (AsyncCommandResult) CommandHandlerSrore.handlers.remove(source.readInt());
        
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
        dest.writeInt(this.isRecording ? 1 : 0);
        dest.writeLong(call.getId());
        // The order is flag as 1 or 0, then call id, then handler key, matching the Parcel
        // constructor.
        dest.writeInt(this.asyncResult.hashCode());
        CommandHandlerSrore.handlers.put(this.asyncResult.hashCode(), asyncResult);
    }
}
