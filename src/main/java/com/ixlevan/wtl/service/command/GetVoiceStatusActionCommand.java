/*
 * Asks RcPhoneManager whether a tone needs to be played and stores that answer on the call as its
 * voice status. The parcel carries only the call id, which the receiving side resolves against
 * PhoneManager.calls(). Failures are logged and success is still notified.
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
 * <p>An {@link RcCommand} that gets the voice status of a call.</p>
 */
public class GetVoiceStatusActionCommand extends LorsaTecCommand {

	private RcTelephonyCall call;

    /**
     * The call given here is the one whose status gets set and whose id gets parcelled.
     */
    public GetVoiceStatusActionCommand(RcTelephonyCall call) {
        this.call = call;
    }

    @Override
    public void doExecute(final Intent intent, final Context context, 
    		final ResultReceiver resultReceiver, RcPhoneManager phoneManager) {

        final Bundle extras = new Bundle();

        try {
            // If needToPlayTone throws WtlException, setVoiceStatus is skipped and the call keeps
            // its previous voice status.
            call.setVoiceStatus(phoneManager.needToPlayTone());
        } catch (WtlException e) {
            Logger.e(TAG,"error executing",e);
        }

        // This also runs after a logged failure, so success here does not mean the status was
        // updated.
        notifySuccess(extras);
    }

    /** {@inheritDoc} */
    @Override
    public String getTag() {
        return TAG;
    }

    /** The Constant tag. */
    protected static final String TAG = "GetVoiceStatusActionCommand";

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Only the id is written; the call object is found again by id when the command is
        // unparcelled.
        dest.writeLong(call.getId());
    }

    /**
     * <p>Instantiates a new get voice status action command.</p>
     *
     * @param in the in
     */
    private GetVoiceStatusActionCommand(final Parcel in) {
        long id = in.readLong();
        for (TelephonyCall call : PhoneManager.calls()) {
            if(id == call.getId()){
                this.call = (RcTelephonyCall) call;
                // The loop stops at the first call with this id. If none match, call stays null.
                break;
            }
        }
    }

    /** The Constant CREATOR. */
    public static final Parcelable.Creator<GetVoiceStatusActionCommand> CREATOR = new Parcelable.Creator<GetVoiceStatusActionCommand>() {

        /** {@inheritDoc} */
        @Override
        public GetVoiceStatusActionCommand createFromParcel(final Parcel in) {
            return new GetVoiceStatusActionCommand(in);
        }

        /** {@inheritDoc} */
        @Override
        public GetVoiceStatusActionCommand[] newArray(final int size) {
            return new GetVoiceStatusActionCommand[size];
        }
    };
}
