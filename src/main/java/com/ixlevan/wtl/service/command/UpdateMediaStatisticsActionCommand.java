/*
 * Asks RcPhoneManager to refresh media statistics and reports success even when that call throws a
 * WtlException, which is only logged. No state is carried, so its Parcel form is empty.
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
import com.ixlevan.wtl.internal.WtlException;

public class UpdateMediaStatisticsActionCommand extends LorsaTecCommand {
    public static final String TAG = "UpdateMediaStatisticsActionCommand";

    public UpdateMediaStatisticsActionCommand() {
        super();
    }

    @Override
    public void doExecute(Intent intent, Context context,
            ResultReceiver result, RcPhoneManager phoneManager) {
        Bundle bundle = new Bundle();

        // Catching WtlException lets notifySuccess still run; any other exception propagates and
        // skips it.
        try {
            phoneManager.updateMediaStatistics();
        } catch (WtlException e) {
            Logger.e(TAG, "error executing", e);
        }

        // The bundle stays empty, so no statistics are returned through it.
        notifySuccess(bundle);
    }

    public static final Parcelable.Creator<UpdateMediaStatisticsActionCommand> CREATOR = new Creator<UpdateMediaStatisticsActionCommand>() {

        @Override
        public UpdateMediaStatisticsActionCommand createFromParcel(
                Parcel source) {

            return new UpdateMediaStatisticsActionCommand(source);
        }

        @Override
        public UpdateMediaStatisticsActionCommand[] newArray(int size) {
            return new UpdateMediaStatisticsActionCommand[size];
        }
    };

    private UpdateMediaStatisticsActionCommand(Parcel source) {
        super();
    }

    @Override
    public String getTag() {
        return TAG;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes nothing; the Parcel constructor reads nothing to match.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
