/*
 * Tells RcPhoneManager to terminate the call, then reports success and logs. terminateCall takes
 * no arguments, so the command carries no state and its Parcel form is empty.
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
 * Terminates the call, stops media and clears resources.
 */
public final class TerminateCallActionCommand extends LorsaTecCommand {
    private static final String TAG = "TerminateCallActionCommand";

    @Override
    public void doExecute(Intent intent, Context context,
            ResultReceiver result, RcPhoneManager phoneManager) {

        Bundle bundle = new Bundle();
        // No call id is passed, unlike the record and transfer commands, so this command does not
        // itself select a call.
        phoneManager.terminateCall();

        // Success is sent before the log line, so the log does not gate the result.
        notifySuccess(bundle);

        Logger.d(String
                .format("%s: Terminate call, stop media, clear resources", TAG));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Empty because there are no fields; the Parcel constructor reads nothing to match.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<TerminateCallActionCommand> CREATOR = new Creator<TerminateCallActionCommand>() {

        @Override
        public TerminateCallActionCommand createFromParcel(Parcel source) {

            return new TerminateCallActionCommand(source);
        }

        @Override
        public TerminateCallActionCommand[] newArray(int size) {
            return new TerminateCallActionCommand[size];
        }
    };

    public TerminateCallActionCommand() {
        super();
    }

    @Override
    public String getTag() {
        return TAG;
    }

    /**
     * Reads nothing from the Parcel, in step with the empty writeToParcel.
     */
    private TerminateCallActionCommand(Parcel source) {
        super();
    }
}
