/*
 * Asks RcPhoneManager to stop sending media streams, then reports success with an empty bundle.
 * The command holds no fields, so it parcels to nothing and CREATOR rebuilds it from an empty
 * Parcel.
 */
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
 * Command to stop sending media stream to peer
 */
public class StopMediaStreamActionCommand extends LorsaTecCommand {
    /**
     * The tag differs from the class name, so getTag returns StopMediaActionCommand.
     */
    private static final String TAG = "StopMediaActionCommand";

    @Override
    public void doExecute(Intent intent, Context context,
            ResultReceiver result, RcPhoneManager phoneManager) {

        Bundle bundle = new Bundle();
        Logger.d("Stopping sending media stream for calls");
        // Takes no call id, so this command does not pick which call's stream stops.
        phoneManager.stopSendingMediaStream();

        // Reached only after stopSendingMediaStream returns; an exception from it would skip the
        // notification.
        notifySuccess(bundle);
    }

    public static final Parcelable.Creator<StopMediaStreamActionCommand> CREATOR = new Creator<StopMediaStreamActionCommand>() {

        @Override
        public StopMediaStreamActionCommand createFromParcel(Parcel source) {
            return new StopMediaStreamActionCommand(source);
        }

        @Override
        public StopMediaStreamActionCommand[] newArray(int size) {
            return new StopMediaStreamActionCommand[size];
        }
    };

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
    }

    private StopMediaStreamActionCommand(Parcel source) {
    }

    public StopMediaStreamActionCommand() {
    }

}
