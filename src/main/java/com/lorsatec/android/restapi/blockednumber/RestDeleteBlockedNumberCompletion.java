/*
 * Holds the outcome of one request as an immutable value: four long identifiers, an int result
 * code, a deleted flag and a string id, all set once by the constructor and then only read through
 * getters. Instances travel as a Parcelable: writeToParcel flattens the fields in a fixed order
 * and CREATOR rebuilds them by reading that order back. The constructor is package-private, so
 * code outside this package gets instances only by unparceling.
 */
package com.lorsatec.android.restapi.blockednumber;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorsatec.android.restapi.RestApiErrorCodes;

public class RestDeleteBlockedNumberCompletion implements Parcelable {
    public static final String REST_DELETE_BLOCKED_NUMBER_COMPLETION_NOTIFICATION = "com.ixlevan.android.restapi.blockednumber.REST_DELETE_BLOCKED_NUMBER_COMPLETION_NOTIFICATION";
    public static final String REST_DELETE_BLOCKED_NUMBER_COMPLETION_NOTIFICATION_TAG = "com.ixlevan.android.restapi.blockednumber.REST_DELETE_BLOCKED_NUMBER_COMPLETION_NOTIFICATION_TAG";
    private long accountId;
    private long factoryId;
    private long mailboxId;
    private long requestId;
    /**
     * Raw result code with no range check here; toString turns it into text through
     * RestApiErrorCodes.getMsg.
     */
    private int result;
    private boolean wasDeleted;
    private String restId;

    public static final Parcelable.Creator<RestDeleteBlockedNumberCompletion> CREATOR = new Parcelable.Creator<RestDeleteBlockedNumberCompletion>() {
        public RestDeleteBlockedNumberCompletion createFromParcel(Parcel source) {
            return readCompletion(source);
        }

        public RestDeleteBlockedNumberCompletion[] newArray(int size) {
            return new RestDeleteBlockedNumberCompletion[size];
        }

        public RestDeleteBlockedNumberCompletion readCompletion(Parcel source) {
            // Java evaluates constructor arguments left to right, so the reads follow the
            // writeToParcel order: accountId, factoryId, mailboxId, requestId, result, the flag
            // int, then restId. Reordering either side shifts every later value into the wrong
            // field, and any nonzero flag int reads back as true.
            return new RestDeleteBlockedNumberCompletion(source.readLong(), source.readLong(), source.readLong(), source.readLong(), source.readInt(), source.readInt() != 0, source.readString());
        }
    };

    RestDeleteBlockedNumberCompletion(long accountId, long factoryId, long mailboxId, long requestId, int result, boolean wasDeleted, String restId) {
        this.accountId = accountId;
        this.factoryId = factoryId;
        this.mailboxId = mailboxId;
        this.requestId = requestId;
        this.result = result;
        this.wasDeleted = wasDeleted;
        this.restId = restId;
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

    public boolean wasDeleted() {
        return this.wasDeleted;
    }

    public String getRestId() {
        return this.restId;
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
        // The flag travels as int 1 or 0, which readCompletion turns back into a boolean with a !=
        // 0 test.
        dest.writeInt(this.wasDeleted ? 1 : 0);
        // Written last because readCompletion reads it last; a null restId is written as a null
        // string and reads back as null.
        dest.writeString(this.restId);
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("RestDeleteBlockedNumberCompletion: ");
        buf.append("  accountId:").append(this.accountId);
        buf.append(";  factoryId:").append(this.factoryId);
        buf.append(";  mailboxId:").append(this.mailboxId);
        buf.append(";  requestId:").append(this.requestId);
        buf.append(";  wasDeleted:").append(this.wasDeleted);
        buf.append(";  restId:").append(this.restId);
        buf.append(";  result:").append(RestApiErrorCodes.getMsg(this.result));
        return buf.toString();
    }
}
