package com.ixlevan.wtl.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.internal.RcPhoneManager;

/**
 * <p>An {@link RcCommand} that gets the audio device reference.</p>
 */
public final class GetAudioDeviceRefCommand extends LorsaTecCommand {

    /**
     * <p>Instantiates a new get audio device reference command.</p>
     */
    public GetAudioDeviceRefCommand(){
        
    }
        
    /** {@inheritDoc} */
    @Override
    public void doExecute(final Intent intent, final Context context,
            final ResultReceiver resultReceiver, RcPhoneManager phoneManager) {
        final Bundle extras = new Bundle();
        // The reference is stored in static PhoneManager state, not in extras. The bundle passed
        // to notifySuccess stays empty.
        PhoneManager.setAudioDeviceRef(phoneManager.GetAudioDeviceRef());
        // notifySuccess is called once the reference is stored. No exception is caught here.
        this.notifySuccess(extras);
    }

    /** {@inheritDoc} */
    @Override
    public String getTag() {
        return TAG;
    }

    /** The Constant tag. */
    protected static final String TAG = "GetAudioDeviceRefCommand";

    /** {@inheritDoc} */
    @Override
    public int describeContents() {
        return 0;
    }

    /** {@inheritDoc} */
    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
    }

    /**
     * <p>Instantiates a new get audio device reference command.</p>
     *
     * @param in the in
     */
    private GetAudioDeviceRefCommand(final Parcel in) {

    }

    /** The Constant CREATOR. */
    public static final Parcelable.Creator<GetAudioDeviceRefCommand> CREATOR = new Parcelable.Creator<GetAudioDeviceRefCommand>() {

        /** {@inheritDoc} */
        @Override
        public GetAudioDeviceRefCommand createFromParcel(final Parcel in) {
            // The command has no fields, so nothing is written to or read from the Parcel.
            return new GetAudioDeviceRefCommand(in);
        }

        /** {@inheritDoc} */
        @Override
        public GetAudioDeviceRefCommand[] newArray(final int size) {
            return new GetAudioDeviceRefCommand[size];
        }
    };
}
