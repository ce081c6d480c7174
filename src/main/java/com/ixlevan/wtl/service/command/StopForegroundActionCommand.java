/*
 * Has no state to carry, so its Parcel form is empty and CREATOR builds an instance without
 * reading anything. RcPhoneManager is handed to doExecute but never called.
 */
package com.ixlevan.wtl.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.ixlevan.wtl.internal.RcPhoneManager;

/**
 * Command to stop foreground mode; executing it only reports success.
 */

public class StopForegroundActionCommand extends LorsaTecCommand {
    public static final String TAG = "StopForegroundActionCommand";

    /**
     * None of the four arguments is used.
     */
    @Override
    public void doExecute(Intent intent, Context context,
            ResultReceiver result, RcPhoneManager phoneManager) {

        Bundle bundle = new Bundle();
        notifySuccess(bundle);
    }

    public static final Parcelable.Creator<StopForegroundActionCommand> CREATOR = new Creator<StopForegroundActionCommand>() {

        @Override
        public StopForegroundActionCommand createFromParcel(Parcel source) {
            return new StopForegroundActionCommand(source);
        }

        @Override
        public StopForegroundActionCommand[] newArray(int size) {
            return new StopForegroundActionCommand[size];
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

    /**
     * Left empty because there are no fields; adding one would need a matching read in the Parcel
     * constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    private StopForegroundActionCommand(Parcel source) {
    }

    /**
     * Public no-argument constructor; the Parcel constructor is private to CREATOR.
     */
    public StopForegroundActionCommand() {
    }

}
