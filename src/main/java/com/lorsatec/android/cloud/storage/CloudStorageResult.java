/*
 * Lists the outcome codes that storage, account, file and network operations report, and makes the
 * enum Parcelable so a result can travel in an Android Parcel. A result is parceled as its ordinal
 * alone and read back by indexing values().
 */
package com.lorsatec.android.cloud.storage;

import android.os.Parcel;
import android.os.Parcelable;

public enum CloudStorageResult implements Parcelable {

    OK,
    IN_PROGRESS,
    CANCELED,

    FOUND,
    NOT_FOUND,

    BROWSER_NOT_AVAILABLE,
    NOT_LINKED,
    ALREADY_LINKED_ERROR, // This account is already linked in the storage

    // Network errors
    NETWORK_NOT_AVAILABLE,
    NETWORK_NOT_AVAILABLE_AIRPLANE_ON,
    NETWORK_CONNECTION_ERROR,

    NO_PERMISSIONS,
    PROVIDER_ERROR,
    SERVICE_UNAVAILABLE,
    UNAUTHORIZED,
    APPLICATION_DISABLED,           // this error occurs when the application was disabled

    LOCAL_STORAGE_ERROR,
    INVALID_STATE_ERROR,
    INTERNAL_ERROR,

    FINISH_BY_USER;

    //region CREATOR effect

    public static final Parcelable.Creator<CloudStorageResult> CREATOR = new Parcelable.Creator<CloudStorageResult>() {

        @Override
        public CloudStorageResult createFromParcel(Parcel source) {
            // Reading indexes values() with the stored ordinal, so writer and reader need the same
            // constant order; an out-of-range number throws ArrayIndexOutOfBoundsException.
            return CloudStorageResult.values()[source.readInt()];
        }

        @Override
        public CloudStorageResult[] newArray(int size) {
            return new CloudStorageResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(ordinal());
    }
    //endregion
}
