/*
 * Answers an incoming call by passing a chosen local port and the call to RcPhoneManager.answer,
 * then reports success at once without waiting for a result. Only the call id goes into the
 * parcel. The receiving side finds the matching call in PhoneManager.calls() and draws a fresh
 * random port.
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
 * <p>An {@link RcCommand} that starts an active call.</p>
 */
public final class AnswerActionCommand extends LorsaTecCommand {

    private Random r = new Random();
    /**
     * The port falls between 20000 and 59999. r must be declared above this field, because field
     * initializers run in order and this one reads it. A copy built from a parcel runs these
     * initializers again, so it gets its own port.
     */
    private int localPort = 20000 + r.nextInt(40000);
    private RcTelephonyCall call;
    /**
     * <p>Instantiates a new answer action command.</p>
     */
    public AnswerActionCommand(RcTelephonyCall call){
        this.call = call;
    }
        
    /** {@inheritDoc} */
    @Override
    public void doExecute(final Intent intent, final Context context,
            final ResultReceiver resultReceiver, RcPhoneManager phoneManager) {
        Logger.d(String.format("%s: starting ANSWER call", TAG));
        final Bundle extras = new Bundle();
        // Success is notified right after answer returns, so it means only that the request was
        // handed on, not that the call was connected.
        phoneManager.answer(localPort, call);
        Logger.d(String.format("%s: send ANSWER call", TAG));
        this.notifySuccess(extras);
    }

    /** {@inheritDoc} */
    @Override
    public String getTag() {
        return TAG;
    }

    /** The Constant tag. */
    public static final String TAG = "AnswerActionCommand";

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeLong(call.getId());
    }

    /**
     * <p>Instantiates a new answer action command.</p>
     *
     * @param in the in
     */
    private AnswerActionCommand(final Parcel in) {

        long id = in.readLong();
        // If no id matches, call stays null. If several match, the last one wins, because the loop
        // does not stop early.
        for (TelephonyCall call : PhoneManager.calls()) {
            if(id == call.getId()){
                this.call = (RcTelephonyCall) call;
            }
        }
    }

    /** The Constant CREATOR. */
    public static final Parcelable.Creator<AnswerActionCommand> CREATOR = new Parcelable.Creator<AnswerActionCommand>() {

        /** {@inheritDoc} */
        @Override
        public AnswerActionCommand createFromParcel(final Parcel in) {
            return new AnswerActionCommand(in);
        }

        /** {@inheritDoc} */
        @Override
        public AnswerActionCommand[] newArray(final int size) {
            return new AnswerActionCommand[size];
        }
    };
}
