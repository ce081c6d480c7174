/*
 * Parcelable result of one add-blocked-number request. RestAddBlockedNumber.onCompletion builds it
 * and sends it as the extra named by the TAG constant, in a broadcast whose action is the
 * NOTIFICATION constant. It carries the ids that identify the request and its mailbox, the result
 * code, whether the number ended up stored, the number sent and the server id from the reply.
 * writeToParcel and CREATOR must keep the same field order so a receiver can rebuild it.
 */
package com.lorsatec.android.restapi.blockednumber;

import android.os.Parcel;
import android.os.Parcelable;

import com.lorsatec.android.restapi.RestApiErrorCodes;

public class RestAddBlockedNumberCompletion implements Parcelable
{
	public final static String REST_ADD_BLOCKED_NUMBER_COMPLETION_NOTIFICATION = "com.ixlevan.android.restapi.blockednumber.REST_ADD_BLOCKED_NUMBER_COMPLETION_NOTIFICATION";
	public final static String REST_ADD_BLOCKED_NUMBER_COMPLETION_NOTIFICATION_TAG = "com.ixlevan.android.restapi.blockednumber.REST_ADD_BLOCKED_NUMBER_COMPLETION_NOTIFICATION_TAG";

	private long accountId;             // account-ID
	private long factoryId;             // RestAddBlockedNumber-object ID
	private long mailboxId;             // ID of mailbox initiated this request.
	private long requestId;             // ID assigned to request (can be use for manage request).

	/**
	 * Result code of the request; toString prints it as text through RestApiErrorCodes.getMsg.
	 */
	private int result;
	private boolean wasAdded;
	private String phoneNumber;
	/**
	 * Server id of the record taken from the reply, or null when no reply was parsed.
	 */
	private String restId;

	/**
	 * Package-private, so code outside this package gets instances only from CREATOR when a Parcel
	 * is read.
	 */
	RestAddBlockedNumberCompletion(long accountId,
	                               long factoryId,
	                               long mailBoxId,
	                               long requestId,
	                               int result,
	                               boolean added,
	                               String number,
	                               String restId)
	{
		this.accountId  = accountId;
		this.factoryId  = factoryId;
		this.mailboxId  = mailBoxId;
		this.requestId  = requestId;
		this.result     = result;
		this.wasAdded   = added;
		this.phoneNumber = number;
		this.restId = restId;
	}

	// accessors.
	public long getMailBoxId()          { return this.mailboxId; }
	public long getFactoryId()          { return this.factoryId; }
	public long getAccountId()          { return this.accountId; }
	public long getRequestId()          { return this.requestId; }
	public int getResult()             { return this.result; }
	public boolean wasAdded()           { return this.wasAdded; }
	public String getNumber()          { return this.phoneNumber; }
	public String getRestId()          { return this.restId; }

	@Override
	public int describeContents()
	{
		// Returns 0 because no file descriptors are written to the parcel.
		return 0;
	}

	/**
	 * Fields are written in constructor-argument order; the boolean goes as an int, 1 for true and
	 * 0 for false, and the reader turns any non-zero value back into true.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeLong(this.accountId);
		parcel.writeLong(this.factoryId);
		parcel.writeLong(this.mailboxId);
		parcel.writeLong(this.requestId);
		parcel.writeInt(this.result);
		parcel.writeInt(wasAdded ? 1 : 0);
		parcel.writeString(phoneNumber);
		parcel.writeString(restId);
	}

	/**
	 * Android uses this public static CREATOR to rebuild the object from the parcel on the
	 * receiving side.
	 */
	public static final Creator<RestAddBlockedNumberCompletion> CREATOR = new Creator<RestAddBlockedNumberCompletion>()
	{
		@Override
		public RestAddBlockedNumberCompletion createFromParcel(Parcel source)
		{
			return readCompletion(source);
		}

		@Override
		public RestAddBlockedNumberCompletion[] newArray(int size)
		{
			return newCompletionArray(size);
		}

		public RestAddBlockedNumberCompletion readCompletion(Parcel in)
		{
			// Java evaluates arguments left to right, so each read takes the next value in the
			// order writeToParcel wrote them: four longs, the result, the flag, then the two
			// strings.
			return new RestAddBlockedNumberCompletion(in.readLong(),
			                                          in.readLong(),
			                                          in.readLong(),
			                                          in.readLong(),
                                                      in.readInt(),
			                                          in.readInt() != 0,
			                                          in.readString(),
			                                          in.readString());
		}

		public RestAddBlockedNumberCompletion[] newCompletionArray(int size)
		{
			return new RestAddBlockedNumberCompletion[size];
		}
	};

	@Override
	public String toString()
	{
		// Used for debug logging of the sent notification.
		StringBuffer sb = new StringBuffer("RestAddBlockedNumberCompletion: ");
		sb.append("  accountId:")              .append(accountId);
		sb.append(";  factoryId:")              .append(factoryId);
		sb.append(";  mailboxId:")             .append(mailboxId);
		sb.append(";  requestId:")             .append(requestId);
		sb.append(";  wasAdded:")               .append(wasAdded);
		sb.append(";  number:")                .append(phoneNumber);
		sb.append(";  restId:")                .append(restId);
		sb.append(";  result:")                .append(RestApiErrorCodes.getMsg(result));
		return sb.toString();
	}
}
