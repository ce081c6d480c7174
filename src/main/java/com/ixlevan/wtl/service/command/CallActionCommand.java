/*
 * Places an outgoing call by passing the number, caller id and country id, with a random local
 * port and the call object, to RcPhoneManager.call. Success is notified as soon as that call
 * returns. The parcel carries the three strings and then the call id. The port is not carried, so
 * each side picks its own.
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

import java.util.Random;

/**
 * <p>An {@link RcCommand} that starts an out going call.</p>
 */
public final class CallActionCommand extends LorsaTecCommand {

    /** The phone number. */
    private String to;
    private Random r = new Random();
    private int localPort;
    private RcTelephonyCall call;
    private String callerId;
    private String countryId;
    /**
     * <p>Instantiates a new call action command.</p>
     *
     * @param to the phone number
     */
    public CallActionCommand(String to,String callerId,String countryId,RcTelephonyCall call){
        this.to = to;
        // This gives a port from 40000 to 59999, since nextInt(20000) yields 0 to 19999. For
        // example, a draw of 12345 becomes port 52345.
        this.localPort = 40000 + r.nextInt(20000);
        this.call = call;
        this.callerId = callerId;
        this.countryId = countryId;
    }
        
    /** {@inheritDoc} */
    @Override
    public void doExecute(final Intent intent, final Context context,
            final ResultReceiver resultReceiver, RcPhoneManager phoneManager) {

        final Bundle extras = new Bundle();
        phoneManager.call(to, callerId,countryId,localPort, call);
        Logger.d(String.format("%s: send INVITE",TAG));
        // Success here reflects only that the INVITE request was handed to the phone manager.
        this.notifySuccess(extras);
    }

    /** {@inheritDoc} */
    @Override
    public String getTag() {
        return TAG;
    }

    /** The Constant tag. */
    public static final String TAG = "CallActionCommand";

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // The write order must match the reads in the parcel constructor: to, callerId, countryId,
        // then the call id.
        dest.writeString(to);
        dest.writeString(callerId);
        dest.writeString(countryId);
        dest.writeLong(call.getId());
    }

    /**
     * <p>Instantiates a new call action command.</p>
     *
     * @param in the in
     */
    private CallActionCommand(final Parcel in) {
        to = in.readString();
        this.callerId = in.readString();
        this.countryId = in.readString();
        // The port is drawn again here because it was never written to the parcel.
        localPort = 40000 + r.nextInt(20000);

        long id = in.readLong();
        // A call id that is absent from PhoneManager.calls() leaves call null. If several calls
        // match, the last one is kept.
        for (TelephonyCall call : PhoneManager.calls()) {
            if(id == call.getId()){
                this.call = (RcTelephonyCall) call;
            }
        }
    }

    /** The Constant CREATOR. */
    public static final Parcelable.Creator<CallActionCommand> CREATOR = new Parcelable.Creator<CallActionCommand>() {

        /** {@inheritDoc} */
        @Override
        public CallActionCommand createFromParcel(final Parcel in) {
            return new CallActionCommand(in);
        }

        /** {@inheritDoc} */
        @Override
        public CallActionCommand[] newArray(final int size) {
            return new CallActionCommand[size];
        }
    };
}
