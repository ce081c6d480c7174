/*
 * Immutable record of one session state change for a mailbox, carried between components as a
 * Parcelable. The public constructor sets every field. The Parcel constructor, reached through
 * CREATOR, rebuilds the fields in the exact order writeToParcel writes them, so the two must
 * change together.
 */
package com.lorsatec.android.restapi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Extra "com.ixlevan.android.restapi.REST_SESSION_STATE_TAG" of the session state broadcast.
 * error_type is the server's OAuth "error" or, without one, its "errorCode"; the original error type
 * is the OAuth "error" alone. statusCode is a RestApiErrorCodes code.
 */
public class RestSessionStateChange implements Parcelable {
    private final long mailboxId;
    private final RestSessionState state;
    private final String error_type;
    private final String originalErrorType;
    private final int statusCode;

    public RestSessionStateChange(long mailboxId, RestSessionState state, String errorType, String originalErrorType, int statusCode) {
        this.mailboxId = mailboxId;
        this.state = state;
        this.error_type = errorType;
        this.originalErrorType = originalErrorType;
        this.statusCode = statusCode;
    }

    protected RestSessionStateChange(Parcel in) {
        mailboxId = in.readLong();
        // The state travels as its ordinal, so reordering or inserting RestSessionState constants
        // changes which state an already written parcel decodes to, and an ordinal out of range
        // throws ArrayIndexOutOfBoundsException.
        state = RestSessionState.values()[in.readInt()];
        error_type = in.readString();
        originalErrorType = in.readString();
        statusCode = in.readInt();
    }

    public long getMailboxId() {
        return mailboxId;
    }

    public RestSessionState getState() {
        return state;
    }

    public String getError_type() {
        return error_type;
    }

    public String getOriginalErrorType() {
        return originalErrorType;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mailboxId);
        // Field order is long, int, string, string, int, which the reader expects exactly; the
        // state must be non-null because its ordinal is taken.
        dest.writeInt(state.ordinal());
        dest.writeString(error_type);
        dest.writeString(originalErrorType);
        dest.writeInt(statusCode);
    }

    @Override
    public int describeContents() {
        // None of the written values is a file descriptor, hence 0.
        return 0;
    }

    public static final Creator<RestSessionStateChange> CREATOR = new Creator<RestSessionStateChange>() {
        @Override
        public RestSessionStateChange createFromParcel(Parcel in) {
            return new RestSessionStateChange(in);
        }

        @Override
        public RestSessionStateChange[] newArray(int size) {
            return new RestSessionStateChange[size];
        }
    };

    @Override
    public String toString() {
        return "RestSessionStateChange{mailboxId=" + mailboxId + ", state=" + state + ", error_type=" + error_type
                + ", originalErrorType=" + originalErrorType + ", statusCode=" + statusCode + "}";
    }
}
