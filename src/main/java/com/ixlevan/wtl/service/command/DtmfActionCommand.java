package com.ixlevan.wtl.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.internal.RcPhoneManager;

/**
 * <p>An {@link RcCommand} that sends DTMF digits.</p>
 */
public final class DtmfActionCommand extends LorsaTecCommand {

    /** The DTMF digits. */
    private String dtmf;

    /**
     * <p>Instantiates a new DTMF action command.</p>
     *
     * @param dtmf the DTMF digits
     */
    public DtmfActionCommand(String dtmf){
        // The digit string is stored as given. This class does not check its characters or length.
        this.dtmf = dtmf;
    }
        
    /** {@inheritDoc} */
    @Override
    public void doExecute(final Intent intent, final Context context,
            final ResultReceiver resultReceiver, RcPhoneManager phoneManager) {

        final Bundle extras = new Bundle();
        // The whole string goes to sendDtmf in one call, and the extras bundle is always empty.
        phoneManager.sendDtmf(dtmf);
        Logger.d(String.format("%s: Send DTMF",TAG));
        this.notifySuccess(extras);
    }

    /** {@inheritDoc} */
    @Override
    public String getTag() {
        return TAG;
    }

    /** The Constant tag. */
    private static final String TAG = "DtmfActionCommand";

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // writeString accepts null, so a null dtmf survives the round trip. The constructor reads
        // it back with readString at the same position.
        dest.writeString(dtmf);
    }

    /**
     * <p>Instantiates a new DTMF action command.</p>
     *
     * @param in the in
     */
    private DtmfActionCommand(final Parcel in) {

        dtmf = in.readString();
    }

    /** The Constant CREATOR. */
    public static final Parcelable.Creator<DtmfActionCommand> CREATOR = new Parcelable.Creator<DtmfActionCommand>() {

        /** {@inheritDoc} */
        @Override
        public DtmfActionCommand createFromParcel(final Parcel in) {
            return new DtmfActionCommand(in);
        }

        /** {@inheritDoc} */
        @Override
        public DtmfActionCommand[] newArray(final int size) {
            return new DtmfActionCommand[size];
        }
    };
}
