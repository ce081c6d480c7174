package com.ixlevan.wtl.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.internal.RcPhoneManager;
import com.ixlevan.wtl.internal.RcTelephonyCall;

/**
 * <p>An {@link RcCommand} that gets the VBR status of a call.</p>
 */
public final class GetVBRStatus extends LorsaTecCommand {
	private RcTelephonyCall call;
    private String vbrStatus=null;

	/**
	 * <p>
	 * Instantiates a new get VBR status command.
	 * </p>
	 */
	public GetVBRStatus(RcTelephonyCall call) {
		this.call=call;
	}

	/** {@inheritDoc} */
	@Override
	public void doExecute(final Intent intent, final Context context,
			final ResultReceiver resultReceiver, RcPhoneManager phoneManager) {
		final Bundle extras = new Bundle();
		// The status is kept both in this command and on the call, and extras stays empty. No
		// exception is caught here.
		vbrStatus = phoneManager.getVBRStatus();
        call.setVBRStatus(vbrStatus);
		this.notifySuccess(extras);
	}

	/** {@inheritDoc} */
	@Override
	public String getTag() {
		return TAG;
	}

	/** The Constant tag. */
	protected static final String TAG = "GetVBRStatus";

	/** {@inheritDoc} */
	@Override
	public int describeContents() {
		return 0;
	}

	/** {@inheritDoc} */
	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
        // Only the call id is parcelled. vbrStatus is not, so a rebuilt command starts with it
        // null.
        dest.writeLong(call.getId());
	}

	/**
	 * <p>
	 * Instantiates a new get VBR status command.
	 * </p>
	 * 
	 * @param in
	 *            the in
	 */
	private GetVBRStatus(final Parcel in) {
	    long id = in.readLong();
        // Keeps the last matching call from PhoneManager.calls(). With no match, call stays null.
        for (TelephonyCall call : PhoneManager.calls()) {
            if(id == call.getId()){
                this.call = (RcTelephonyCall) call;
            }
        }
	}

	/** The Constant CREATOR. */
	public static final Parcelable.Creator<GetVBRStatus> CREATOR = new Parcelable.Creator<GetVBRStatus>() {

		/** {@inheritDoc} */
		@Override
		public GetVBRStatus createFromParcel(final Parcel in) {
			return new GetVBRStatus(in);
		}

		/** {@inheritDoc} */
		@Override
		public GetVBRStatus[] newArray(final int size) {
			return new GetVBRStatus[size];
		}
	};
}
