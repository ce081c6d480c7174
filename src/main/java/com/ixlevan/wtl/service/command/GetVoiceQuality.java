/*
 * Queries the voice quality of a call and stores the results on it: quality level, a talking
 * indicator, packets sent and received, and three network values. RcPhoneManager.getVoiceQuality
 * fills arrays supplied by the caller, and their slots are then copied onto the call in turn.
 * Errors are logged and success is still notified.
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

/**
 * <p>An {@link RcCommand} that get voice quality level of an active call.</p>
 */
public final class GetVoiceQuality extends LorsaTecCommand {

	private RcTelephonyCall call;

    public GetVoiceQuality(RcTelephonyCall call) {
        this.call = call;
    }

    @Override
    public void doExecute(final Intent intent,final Context context,final ResultReceiver resultReceiver,RcPhoneManager phoneManager) {

        final Bundle extras = new Bundle();

        // The four ints hold the quality level in slot 0, and slots 1 to 3 go to setNetworkInfo in
        // that order. There is one boolean for the indicator and two ints for the sent and
        // received packet counts. All start at zero or false.
        int[] intValues = {0, 0, 0,0};
        boolean[] voiceStatusIndicator = {false};
        int[] orderValues = {0, 0};
        try {
            // If this throws WtlException, none of the values below reach the call.
            phoneManager.getVoiceQuality(intValues, voiceStatusIndicator, orderValues);
            int qualityLevel = intValues[0];//     quality level
            call.setVoiceQualityLevel(qualityLevel);
            boolean isTalking = voiceStatusIndicator[0];//    voice status indicator
            call.setVoiceQualityIndicator(isTalking);
            call.mediaStatisticsInfo().setPacketsSent(orderValues[0]);
            call.mediaStatisticsInfo().setPacketsReceived(orderValues[1]);

            call.setNetworkInfo(intValues[1], intValues[2], intValues[3]);

        } catch (WtlException e) {
            Logger.e(TAG,"error executing",e);
        }

        // This is reached even after a WtlException, so callers see success whether or not the
        // query worked.
        this.notifySuccess(extras);
    }

    /** {@inheritDoc} */
    @Override
    public String getTag() {
        return TAG;
    }

    /** The Constant tag. */
    protected static final String TAG = "GetVoiceQuality";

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
     * <p>Instantiates a new get voice quality command.</p>
     *
     * @param in the in
     */
    private GetVoiceQuality(final Parcel in) {
        long id = in.readLong();
        // If nothing matches, call stays null. If several match, the last one wins, because the
        // loop does not break.
        for (TelephonyCall call : PhoneManager.calls()) {
            if(id == call.getId()){
                this.call = (RcTelephonyCall) call;
            }
        }

    }

    /** The Constant CREATOR. */
    public static final Parcelable.Creator<GetVoiceQuality> CREATOR = new Parcelable.Creator<GetVoiceQuality>() {

        /** {@inheritDoc} */
        @Override
        public GetVoiceQuality createFromParcel(final Parcel in) {
            return new GetVoiceQuality(in);
        }

        /** {@inheritDoc} */
        @Override
        public GetVoiceQuality[] newArray(final int size) {
            return new GetVoiceQuality[size];
        }
    };
}
