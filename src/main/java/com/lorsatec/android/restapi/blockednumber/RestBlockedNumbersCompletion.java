/*
 * Parcelable result of a refresh of the blocked-number list. It is carried as the extra named by
 * the TAG constant in a broadcast whose action is the NOTIFICATION constant. It holds the account,
 * factory, mailbox and request ids, the result code and whether the local table was refreshed.
 * writeToParcel and CREATOR handle the same six values in the same order, which lets a receiver
 * rebuild it.
 */
package com.lorsatec.android.restapi.blockednumber;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorsatec.android.restapi.RestApiErrorCodes;

public class RestBlockedNumbersCompletion implements Parcelable
{
	public final static String REST_BLOCKED_NUMBERS_COMPLETION_NOTIFICATION = "com.ixlevan.android.restapi.blockednumber.REST_BLOCKED_NUMBERS_COMPLETION_NOTIFICATION";
	public final static String REST_BLOCKED_NUMBERS_COMPLETION_NOTIFICATION_TAG = "com.ixlevan.android.restapi.blockednumber.REST_BLOCKED_NUMBERS_COMPLETION_NOTIFICATION_TAG";

	private long accountId;         // account-ID
	private long factoryId;         // RestBlockedNumbers-object ID
	private long mailboxId;         // ID of mailbox initiated this request.
	private long requestId;         // ID assigned to request (can be use for manage request).

	/**
	 * Result code of the request; toString prints it as text through RestApiErrorCodes.getMsg.
	 */
	private int result;
	private boolean wasDataUpdated; // table 'blocked_numbers' is updates from list of block numbers received from server (refresh data).

	/**
	 * Package-private, so code outside this package gets instances only through CREATOR.
	 */
	RestBlockedNumbersCompletion(long accountId,
	                             long factoryId,
	                             long mailBoxId,
	                             long requestId,
	                             int result,
	                             boolean updated)
	{
		this.accountId  = accountId;
		this.factoryId  = factoryId;
		this.mailboxId  = mailBoxId;
		this.requestId  = requestId;
		this.result     = result;
		this.wasDataUpdated = updated;
	}

	// accessors.
	public long getMailBoxId() { return this.mailboxId; }
	public long getFactoryId() { return this.factoryId; }
	public long getAccountId() { return this.accountId; }
	public long getRequestId() { return this.requestId; }
	public int getResult() { return this.result; }
	public boolean wasDataUpdated() { return this.wasDataUpdated; }

	@Override
	public int describeContents()
	{
		// Returns 0 because no file descriptors are written to the parcel.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeLong( this.accountId );
		parcel.writeLong( this.factoryId );
		parcel.writeLong( this.mailboxId );
		parcel.writeLong( this.requestId );

		parcel.writeInt( this.result );
		// The boolean is stored as an int, 1 or 0, and read back as "not zero".
		parcel.writeInt( wasDataUpdated ? 1 : 0);
	}

	/**
	 * Android uses this public static CREATOR to rebuild the object from the parcel on the
	 * receiving side.
	 */
	public static final Creator<RestBlockedNumbersCompletion> CREATOR = new Creator<RestBlockedNumbersCompletion>()
	{
		@Override
		public RestBlockedNumbersCompletion createFromParcel(Parcel source)
		{
			return readCompletion(source);
		}

		@Override
		public RestBlockedNumbersCompletion[] newArray(int size)
		{
			return newCompletionArray(size);
		}

		public RestBlockedNumbersCompletion readCompletion(Parcel in)
		{
			// Arguments are evaluated left to right, consuming the four longs, then the result,
			// then the flag, which matches the write order.
			return new RestBlockedNumbersCompletion(in.readLong(),
			                                        in.readLong(),
			                                        in.readLong(),
			                                        in.readLong(),
			                                        in.readInt(),
			                                        in.readInt() != 0);
		}

		public RestBlockedNumbersCompletion[] newCompletionArray(int size)
		{
			return new RestBlockedNumbersCompletion[size];
		}
	};

	@Override
	public String toString()
	{
		// Used when logging the notification; the result appears as its message text.
		StringBuffer sb = new StringBuffer("RestBlockedNumbersCompletion: ");
		sb.append("  accountId:")                .append(accountId);
		sb.append(";  factoryId:")               .append(factoryId);
		sb.append(";  mailboxId:")               .append(mailboxId);
		sb.append(";  requestId:")               .append(requestId);
		sb.append(";  wasDataUpdated:")          .append(wasDataUpdated);
		sb.append(";  result:")                  .append(RestApiErrorCodes.getMsg(result));
		return sb.toString();
	}
}
