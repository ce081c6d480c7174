/*
 * Reads RTCP statistics for a call from RcPhoneManager and copies them into the call's media
 * statistics: receive and send packet loss, jitter-buffer discard rate, and nominal and maximum
 * jitter buffer. On the receiving side the call is looked up in PhoneManager.usingCalls(). After
 * execution it is passed to removeUsingCall whether or not the read succeeded.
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
import com.ixlevan.wtl.internal.WtlException;

public class GetRTCPStatisticsActionCommand extends LorsaTecCommand {

    private RcTelephonyCall call;

    public GetRTCPStatisticsActionCommand(RcTelephonyCall call) {
        this.call = call;
    }

    @Override
    public void doExecute(final Intent intent, final Context context,
            final ResultReceiver resultReceiver,RcPhoneManager phoneManager) {

        final Bundle extras = new Bundle();

        // These output arrays are filled by getRTCPStatistics, and their sizes fix the slots used
        // below. Three doubles hold the losses and the discard rate, and two ints hold the
        // jitter-buffer sizes. All start at zero.
        int[] jbint = {0, 0};
        double[] jbdouble = {0, 0, 0};
        try {
            phoneManager.getRTCPStatistics(jbdouble, jbint);
            call.mediaStatisticsInfo().setRecvPacketLoss(jbdouble[0]);
            call.mediaStatisticsInfo().setSendPacketLoss(jbdouble[1]);
            call.mediaStatisticsInfo().setJBDiscardRate(jbdouble[2]);
            call.mediaStatisticsInfo().setNominalJB(jbint[0]);
            call.mediaStatisticsInfo().setMaxJB(jbint[1]);
            Logger.d(String.format("%s: get rtcp statistics, #id=%d %.1f %.1f %.1f %d %d"
                        ,TAG
                        ,call.getId()
                        ,jbdouble[0]  
                        ,jbdouble[1]  
                        ,jbdouble[2]  
                        ,jbint[0]
                        ,jbint[1]));
        } catch (WtlException e) {
            // The exception is only logged. If it comes from getRTCPStatistics, no statistic is
            // set on the call, yet success is still notified below.
            Logger.e(TAG,"error executing",e);
        }finally {
            // This runs even on failure, so every execution that enters the try hands the call to
            // removeUsingCall.
            PhoneManager.removeUsingCall(call);
        }

        this.notifySuccess(extras);
    }

    /** {@inheritDoc} */
    @Override
    public String getTag() {
        return TAG;
    }

    /** The Constant tag. */
    public static final String TAG = "GetRTCPStatisticsActionCommand";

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
     * <p>Instantiates a new get RTCP statistics action command.</p>
     *
     * @param in the in
     */
    private GetRTCPStatisticsActionCommand(final Parcel in) {
        long id = in.readLong();
        // The lookup uses usingCalls rather than calls, so the call must be registered there
        // before this command is unparcelled; otherwise call stays null.
        for (TelephonyCall call : PhoneManager.usingCalls()) {
            if(id == call.getId()){
                this.call = (RcTelephonyCall) call;
            }
        }
    }

    /** The Constant CREATOR. */
    public static final Parcelable.Creator<GetRTCPStatisticsActionCommand> CREATOR = new Parcelable.Creator<GetRTCPStatisticsActionCommand>() {

        /** {@inheritDoc} */
        @Override
        public GetRTCPStatisticsActionCommand createFromParcel(final Parcel in) {
            return new GetRTCPStatisticsActionCommand(in);
        }

        /** {@inheritDoc} */
        @Override
        public GetRTCPStatisticsActionCommand[] newArray(final int size) {
            return new GetRTCPStatisticsActionCommand[size];
        }
    };

}
