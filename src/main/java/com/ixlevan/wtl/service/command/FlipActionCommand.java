/*
 * Flips a call to a target through RcPhoneManager.flip and passes along an AsyncCommandResult so
 * the eventual outcome can be reported back. A callback object cannot be written into a parcel. So
 * writeToParcel files it in CommandHandlerSrore.handlers under its hashCode and writes only that
 * key, and the parcel constructor removes it again with the same key. Success is notified as soon
 * as flip returns.
 */
package com.ixlevan.wtl.service.command;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.ResultReceiver;

import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.internal.RcPhoneManager;
import com.ixlevan.wtl.internal.RcTelephonyCall;

/**
 * <p>An {@link RcCommand} that flips an active call to a target.</p>
 */
public final class FlipActionCommand extends LorsaTecCommand {

    private String target;
    private RcTelephonyCall call;
    /**
     * Holds the id read from a parcel, so the flip can still name the call when no matching call
     * object is found.
     */
    private long callId;
    private AsyncCommandResult asyncResult;
    
    private static final String TAG="FlipActionCommand";

    public FlipActionCommand (String target, RcTelephonyCall call, AsyncCommandResult cmdResult) {
        this.target = target;
        this.call = call;
        this.asyncResult = cmdResult;
    }

    /** {@inheritDoc} */
    @Override
    public void doExecute(final Intent intent, final Context context,
            final ResultReceiver resultReceiver, RcPhoneManager phoneManager) {

        final Bundle extras = new Bundle();
        // Uses the live call's id when one is present, and otherwise the parcelled id.
        phoneManager.flip(call != null ? call.getId() : callId,target,asyncResult);
        Logger.d(String.format("%s: flip call to target: %s",TAG,target));
        this.notifySuccess(extras);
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
        // The write order (target, then call id, then callback key) must match the read order in
        // the parcel constructor.
        dest.writeString(target);
        dest.writeLong(call.getId());
        dest.writeInt(asyncResult.hashCode());
        // The map entry stays until a parcel constructor removes it. Two callbacks with equal
        // hashCode share one key, and the later put replaces the earlier one.
        CommandHandlerSrore.handlers.put(asyncResult.hashCode(), asyncResult);
    }

    /**
     * <p>Instantiates a new flip action command.</p>
     *
     * @param in the in
     */
    private FlipActionCommand(final Parcel in) {
        this.target = in.readString();

        long id = in.readLong();
        this.callId = id;
        for (TelephonyCall call : PhoneManager.calls()) {
            if(id == call.getId()){
                this.call = (RcTelephonyCall) call;
            }
        }
        // 反序列化
        asyncResult = (AsyncCommandResult) CommandHandlerSrore.handlers.remove(in.readInt());
    }

    /** The Constant CREATOR. */
    public static final Parcelable.Creator<FlipActionCommand> CREATOR = new Parcelable.Creator<FlipActionCommand>() {

        /** {@inheritDoc} */
        @Override
        public FlipActionCommand createFromParcel(final Parcel in) {
            return new FlipActionCommand(in);
        }

        /** {@inheritDoc} */
        @Override
        public FlipActionCommand[] newArray(final int size) {
            return new FlipActionCommand[size];
        }
    };
}
