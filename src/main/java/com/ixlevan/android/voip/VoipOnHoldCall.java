/*
 * Holds the display fields of one on-hold call and carries them across a Parcel. writeToParcel and
 * the private Parcel constructor must write and read the same fields in the same order and with
 * the same types. profileImage travels as a Gson JSON string; null is written as a null string and
 * read back as null.
 */
package com.ixlevan.android.voip;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.ixlevan.android.model.extensioninfo.ProfileImage;

/**
 * One held call as the on-hold call list shows it.
 */
public class VoipOnHoldCall implements Parcelable {
    public String displayName;
    public long callStartTime;
    public String extMailboxId;
    public ProfileImage profileImage;
    public String toNumber;
    public long callId;

    public VoipOnHoldCall() {
    }

    private VoipOnHoldCall(Parcel in) {
        displayName = in.readString();
        callStartTime = in.readLong();
        extMailboxId = in.readString();
        String image = in.readString();
        // A null string means no image was written.
        profileImage = image == null ? null : new Gson().fromJson(image, ProfileImage.class);
        toNumber = in.readString();
        callId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(displayName);
        out.writeLong(callStartTime);
        out.writeString(extMailboxId);
        out.writeString(profileImage == null ? null : new Gson().toJson(profileImage));
        out.writeString(toNumber);
        out.writeLong(callId);
    }

    @Override
    public int describeContents() {
        // No field holds a file descriptor, so no special contents are reported.
        return 0;
    }

    public static final Creator<VoipOnHoldCall> CREATOR = new Creator<VoipOnHoldCall>() {
        @Override
        public VoipOnHoldCall createFromParcel(Parcel in) {
            return new VoipOnHoldCall(in);
        }

        @Override
        public VoipOnHoldCall[] newArray(int size) {
            return new VoipOnHoldCall[size];
        }
    };
}
