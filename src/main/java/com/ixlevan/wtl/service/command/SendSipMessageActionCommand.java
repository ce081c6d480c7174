/*
 * Sends a SIP message to a destination through RcPhoneManager and reports success once the send
 * call returns. The destination and the text cross a Parcel as strings. The AsyncCommandResult is
 * parked in CommandHandlerSrore.handlers under its hashCode, and only that int is written. The
 * Parcel constructor removes the handler by the same key, so each write pairs with one read.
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
 * Command to send arbitrary message
 */
public final class SendSipMessageActionCommand extends LorsaTecCommand {
    private static final String TAG = "SendSipMessageActionCommand";

    public static final Parcelable.Creator<SendSipMessageActionCommand> CREATOR = new Creator<SendSipMessageActionCommand>() {

        @Override
        public SendSipMessageActionCommand createFromParcel(Parcel source) {
            return new SendSipMessageActionCommand(source);
        }

        @Override
        public SendSipMessageActionCommand[] newArray(int size) {
            return new SendSipMessageActionCommand[size];
        }
    };

    private String to;
    private String message;
    private AsyncCommandResult asyncResult;

    @Override
    public void doExecute(Intent intent, Context context,
            ResultReceiver result, RcPhoneManager phoneManager) {
        Bundle bundle = new Bundle();
        // Message comes first and destination second, the reverse of the field and constructor
        // order.
        phoneManager.sendSipMessage(message, to, asyncResult);
        notifySuccess(bundle);
        Logger.d(String.format("%s: Send sip message", TAG));
    }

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
        dest.writeString(to);
        dest.writeString(message);
        dest.writeInt(this.asyncResult.hashCode());
        // The reading side can reach the handler only through this map entry, since just its key
        // is in the Parcel.
        CommandHandlerSrore.handlers.put(this.asyncResult.hashCode(), asyncResult);

    }

    private SendSipMessageActionCommand(Parcel source) {
        this.to = source.readString();
        this.message = source.readString();
        // Reads destination, message, then the key, matching the write order; remove consumes the
        // map entry.
        this.asyncResult = (AsyncCommandResult) CommandHandlerSrore.handlers.remove(source.readInt());
    }

    public SendSipMessageActionCommand(String to, String message, AsyncCommandResult asyncResult) {
        this.to = to;
        this.message = message;
        this.asyncResult = asyncResult;
    }

}
