/*
 * Holds the outcome of one request as an immutable value: four long identifiers, an int result
 * code and a flag for whether data was updated, set once by the public constructor and read back
 * through getters. Being Parcelable, writeToParcel flattens the fields in a fixed order and
 * CREATOR rebuilds an instance by reading that same order. toString formats every field for
 * logging and shows the result code as text from RestApiErrorCodes.
 */
package com.lorsatec.android.restapi.callflip;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorsatec.android.restapi.RestApiErrorCodes;

public class RestCallFlipCompletion implements Parcelable {
    public static final String REST_CALL_FLIP_COMPLETION_NOTIFICATION = "com.ixlevan.android.restapi.account.REST_CALL_FLIP_COMPLETION_NOTIFICATION";
    public static final String REST_CALL_FLIP_COMPLETION_NOTIFICATION_TAG = "com.ixlevan.android.restapi.account.REST_CALL_FLIP_COMPLETION_NOTIFICATION_TAG";
    public static final String REST_CALL_BACK_ACTION = "com.ixlevan.android.RESTCALLFLIP";
    
    private long accountId;
    private long factoryId;
    private long mailboxId;
    private long requestId;
    private int result;
    private boolean wasDataUpdated;

    public static final Parcelable.Creator<RestCallFlipCompletion> CREATOR = new Parcelable.Creator<RestCallFlipCompletion>() {
        public RestCallFlipCompletion createFromParcel(Parcel source) {
            return readCompletion(source);
        }

        public RestCallFlipCompletion[] newArray(int size) {
            return new RestCallFlipCompletion[size];
        }

        public RestCallFlipCompletion readCompletion(Parcel source) {
            // Arguments are evaluated left to right, so the reads follow the writeToParcel order
            // of the four longs, then result, then the flag. A mismatch between the two sides
            // would shift values into the wrong fields, and any nonzero flag int becomes true.
            return new RestCallFlipCompletion(source.readLong(), source.readLong(), source.readLong(), source.readLong(), source.readInt(), source.readInt() != 0);
        }
    };

    public RestCallFlipCompletion(long accountId, long factoryId, long mailboxId, long requestId, int result, boolean wasDataUpdated) {
        this.accountId = accountId;
        this.factoryId = factoryId;
        this.mailboxId = mailboxId;
        this.requestId = requestId;
        this.result = result;
        this.wasDataUpdated = wasDataUpdated;
    }

    public long getMailBoxId() {
        return this.mailboxId;
    }

    public long getFactoryId() {
        return this.factoryId;
    }

    public long getAccountId() {
        return this.accountId;
    }

    public long getRequestId() {
        return this.requestId;
    }

    public int getResult() {
        return this.result;
    }

    public boolean wasDataUpdated() {
        return this.wasDataUpdated;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.accountId);
        dest.writeLong(this.factoryId);
        dest.writeLong(this.mailboxId);
        dest.writeLong(this.requestId);
        dest.writeInt(this.result);
        // The flag is the last value written and travels as int 1 or 0 for the != 0 test in
        // readCompletion.
        dest.writeInt(this.wasDataUpdated ? 1 : 0);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("RestCallFlipCompletion: ");
        buf.append("  accountId:").append(this.accountId);
        buf.append(";  factoryId:").append(this.factoryId);
        buf.append(";  mailboxId:").append(this.mailboxId);
        buf.append(";  requestId:").append(this.requestId);
        buf.append(";  wasDataUpdated:").append(this.wasDataUpdated);
        // Unlike the other fields, result is printed as the text RestApiErrorCodes.getMsg gives
        // for it rather than as the raw int.
        buf.append(";  result:").append(RestApiErrorCodes.getMsg(this.result));
        return buf.toString();
    }
}
