/*
 * Asks RcPhoneManager to unregister and reports success with an empty bundle. It has no fields, so
 * writeToParcel writes nothing and the private Parcel constructor reads nothing.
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

public final class UnregisterActionCommand extends LorsaTecCommand {
    private static final String TAG = "UnregisterActionCommand";

    public UnregisterActionCommand() {
        super();
    }

    @Override
    public void doExecute(Intent intent, Context context,
            ResultReceiver result, RcPhoneManager phoneManager) {
        Bundle bundle = new Bundle();
        // Success is reported only after unregister returns without throwing.
        phoneManager.unregister();
        notifySuccess(bundle);

        // Logged after success is sent, with a literal prefix equal to TAG.
        Logger.d("UnregisterActionCommand: Unregister all sessions");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Nothing to write, in step with the Parcel constructor that reads nothing.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<UnregisterActionCommand> CREATOR = new Creator<UnregisterActionCommand>() {

        @Override
        public UnregisterActionCommand createFromParcel(Parcel source) {

            return new UnregisterActionCommand(source);
        }

        @Override
        public UnregisterActionCommand[] newArray(int size) {
            return new UnregisterActionCommand[size];
        }
    };

    @Override
    public String getTag() {
        return TAG;
    }

    private UnregisterActionCommand(Parcel source) {
        super();
    }
}
