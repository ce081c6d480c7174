/*
 * Transfers a call to a destination through RcPhoneManager and reports success. Across a Parcel it
 * sends the destination string and the call id. The reading side looks the id up in
 * PhoneManager.calls() to recover the live call. It also keeps the raw id, so execution still has
 * an id to pass when no call matched.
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
 * Command to transfer a call to another destination.
 */
public final class TransferActionCommand extends LorsaTecCommand {
    protected static final String TAG = "TransferActionCommand";

    private String to;
    private RcTelephonyCall call;
    /**
     * Set only by the Parcel constructor; an instance from the public constructor leaves it at 0.
     */
    private long callId;

    public TransferActionCommand(String to, RcTelephonyCall call) {
        super();
        this.to = to;
        this.call = call;
    }

    @Override
    public void doExecute(Intent intent, Context context,
            ResultReceiver result, RcPhoneManager phoneManager) {
        Bundle bundle = new Bundle();

        // Uses the live call's id when one is held, otherwise the id read from the Parcel.
        phoneManager.transfer(call != null ? call.getId() : this.callId, this.to);

        Logger.d(String.format("%s: send TRANSFER", TAG));

        notifySuccess(bundle);
    }

    public static final Parcelable.Creator<TransferActionCommand> CREATOR = new Creator<TransferActionCommand>() {

        @Override
        public TransferActionCommand createFromParcel(Parcel source) {
            return new TransferActionCommand(source);
        }

        @Override
        public TransferActionCommand[] newArray(int size) {
            return new TransferActionCommand[size];
        }
    };

    private TransferActionCommand(Parcel source) {
        super();

        this.to = source.readString();
        long id = source.readLong();
        this.callId = id;
        // Last match wins; with no match call stays null and callId still carries the id.
        for (TelephonyCall call : PhoneManager.calls()) {
            if (id == call.getId()) {
                this.call = (RcTelephonyCall) call;
            }
        }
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
        dest.writeString(this.to);
        // The call object's id is written, not callId, so the writing side must hold a call.
        dest.writeLong(call.getId());
    }
}
