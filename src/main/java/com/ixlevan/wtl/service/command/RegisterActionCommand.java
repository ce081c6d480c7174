/*
 * Asks RcPhoneManager to register, optionally rebuilding the transport layer first, then reports
 * success with an empty bundle. The single flag is the command's only state. It crosses a Parcel
 * as one int, 1 for true and 0 for false, so the Parcel constructor and writeToParcel must keep
 * that one-int layout in step.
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
 * Performs registration action.
 */
public final class RegisterActionCommand extends LorsaTecCommand {
    private static final String TAG = "RegisterActionCommand";

    /**
     * Defaults to false, so the no-argument constructor registers without recreating the
     * transport.
     */
    private boolean reCreateTransport = false;

    /**
     * Constructs object
     */
    public RegisterActionCommand() {
    }

    /**
     * Constructs object
     * 
     * @param reCreateTransport
     *            indicates whether reInit transport layer before registration
     *            should be performed
     */
    public RegisterActionCommand(boolean reCreateTransport) {

        this.reCreateTransport = reCreateTransport;
    }

    @Override
    public void doExecute(Intent intent, Context context,
            ResultReceiver result, RcPhoneManager phoneManager) {
        Bundle bundle = new Bundle();

        phoneManager.register(reCreateTransport);

        // Reported as soon as register returns; the log line follows it.
        notifySuccess(bundle);

        Logger.d(String.format("%s: Send REGISTER message", TAG));
    }

    private RegisterActionCommand(Parcel source) {
        super();
        // Any non-zero int reads as true, so the 1 written by writeToParcel comes back as true and
        // 0 as false.
        this.reCreateTransport = source.readInt() != 0;
    }

    @Override
    public String getTag() {
        return TAG;
    }

    public static final Parcelable.Creator<RegisterActionCommand> CREATOR = new Creator<RegisterActionCommand>() {

        @Override
        public RegisterActionCommand createFromParcel(Parcel source) {
            return new RegisterActionCommand(source);
        }

        @Override
        public RegisterActionCommand[] newArray(int size) {
            return new RegisterActionCommand[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.reCreateTransport ? 1 : 0);
    }
}
