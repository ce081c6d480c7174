/*
 * Asks RcPhoneManager to dispose of the UAC and then reports success. The command carries no data,
 * so its parcel form is empty in both directions.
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
 * The command has no state: every instance, whether built directly or from a parcel, does the same
 * work.
 */
public final class DisposeUacActionCommand extends LorsaTecCommand {

    private static final String TAG="DisposeUacActionCommand";
    /**
     * <p>Instantiates a new dispose UAC action command.</p>
     */
    public DisposeUacActionCommand () {
    }
        
    /** {@inheritDoc} */
    @Override
    public void doExecute(final Intent intent, final Context context,
            final ResultReceiver resultReceiver, RcPhoneManager phoneManager) {

        final Bundle extras = new Bundle();
        // If disposeUac throws, notifySuccess is never reached and the exception passes to the
        // caller of doExecute.
        phoneManager.disposeUac();
        // Success is sent before the log line, right after disposeUac returns, so it confirms only
        // that the request was made.
        this.notifySuccess(extras);
        Logger.d(String.format("%s: Dispose UAC",TAG));
    }

    /** {@inheritDoc} */
    @Override
    public String getTag() {
        return TAG;
    }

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
     * <p>Instantiates a new dispose UAC action command.</p>
     *
     * @param in the in
     */
    private DisposeUacActionCommand(final Parcel in) {
    }

    /** The Constant CREATOR. */
    public static final Parcelable.Creator<DisposeUacActionCommand> CREATOR = new Parcelable.Creator<DisposeUacActionCommand>() {

        /** {@inheritDoc} */
        @Override
        public DisposeUacActionCommand createFromParcel(final Parcel in) {
            // Nothing is read from the parcel, which matches writeToParcel writing nothing.
            return new DisposeUacActionCommand(in);
        }

        /** {@inheritDoc} */
        @Override
        public DisposeUacActionCommand[] newArray(final int size) {
            return new DisposeUacActionCommand[size];
        }
    };
}
