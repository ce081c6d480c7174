/*
 * Sends a POST that adds one phone number, with an optional name, to the server's blocked list,
 * then mirrors the server's reply into the local blocked_numbers table. The constructor checks the
 * number and getBody builds the JSON. onResponse passes a JSON reply to parseResponse, which fills
 * record. onCompletion runs last: it checks record, looks for a row by server id or number, and
 * then inserts, updates or leaves that row. It then broadcasts a RestAddBlockedNumberCompletion
 * with the final result whenever an application context is available. invalidResponse, record and
 * wasAdded carry state from the response callbacks to onCompletion.
 */
package com.lorsatec.android.restapi.blockednumber;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.blockednumber.RestBlockedNumbers.BlockedNumberRecord;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.ui.TextFormatUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.http.Header;
import org.apache.http.HttpMessage;

public class RestAddBlockedNumber extends RestRequest
{
	private static final String LOG_TAG = "[RC]RestAddBlockedNumber";

	/**
	 * Set by onResponse when the reply's content type is not JSON; onCompletion checks it before
	 * it trusts record.
	 */
	private boolean invalidResponse = false;
	/**
	 * Copied from the base class's mLogTag when the object is built; it prefixes the log messages
	 * of the instance methods.
	 */
	private String logTag = mLogTag;

	private long account;				// account ID
	private String number = null;		// blocked number to add.
	private String name = null;			// it is 'name'-field value for number - also it is name of number.
	/**
	 * Set true when the number is found already stored, or after the insert or update call returns
	 * without throwing; it is reported in the completion broadcast.
	 */
	private boolean wasAdded;			// 'number' was stored into DB - as result creating new records or data-updating for appropriate existed one

	/**
	 * Filled by parseResponse from the server reply; stays null if no JSON body was parsed, and
	 * then onCompletion skips all database work.
	 */
	private BlockedNumberRecord record;

	public String getNumber() { return number; };
	public boolean wasAdded() { return wasAdded; };
	public String getName() { return name; };

	/**
	 * A null or empty number throws IllegalArgumentException; name may be null or empty, and then
	 * getBody leaves it out.
	 */
	public RestAddBlockedNumber(long account, String number, String name)
	{
		super(HttpMethod.POST, "add-blocked-number(" + account + ")", LogHttp.ALL, LogHttp.ALL);

		this.account = account;

		if (TextUtils.isEmpty(number))
		{
			throw new IllegalArgumentException("RestAddBlockedNumber: invalid phone-number");
		}

		this.number = number;
		this.name = name;
	}

	@Override
	public void onHeaderForming(HttpMessage msg)
	{
		msg.addHeader("Content-Type", "application/json");
	}

	@Override
	public String getBody()
	{
		// Builds the body by hand, e.g. number "+100" and name "Desk" give {"phoneNumber":"+100",
		// "name":"Desk"}; both values go through escapeJson so a quote inside them does not end
		// the string early.
		StringBuilder sb = new StringBuilder();

		sb.append('{').append('\"').append("phoneNumber").append('\"').append(':').append('\"').append(escapeJson(number)).append('\"');

		// The name key is added only when name is non-empty, so a null or "" name sends just
		// phoneNumber.
		if (!TextUtils.isEmpty(name))
		{
			sb.append(", ").append('\"').append("name").append('\"').append(':').append('\"').append(escapeJson(name)).append('\"');
		}

		sb.append('}');

		return sb.toString();
	}

	// escapes characters that would break the JSON string literal
	private static String escapeJson(String value)
	{
		// Backslashes are doubled before quotes are escaped; in the other order the backslash
		// added for a quote would itself be doubled, turning a"b into a\\"b instead of a\"b.
		return value.replace("\\", "\\\\").replace("\"", "\\\"");
	}

	/**
	 * Database work happens only when the base result is 0 and a record was parsed. A reply that
	 * lacks id or phoneNumber sets -203, and any other failure there sets PROCESSING_ERROR, so the
	 * broadcast below carries the outcome.
	 */
	@Override
	public void onCompletion()
	{
		Logger3.info(LOG_TAG, logTag + "onCompletion : result = " + RestApiErrorCodes.getMsg(getResult()));

		Context context = IxleVanApp.getAppContext();
		// Without a context neither the provider nor the broadcast can be reached, so the method
		// only logs and sends no notification.
		if (context == null)
		{
			Logger3.error(LOG_TAG, logTag + ".onCompletion: Context is null.");
		}
		else
		{
			long mailboxId = getMailboxId();

			if (getResult() == 0 && record != null)
			{
				try
				{
					if (invalidResponse)
					{
						setResult(-203);
					}
					else if (TextUtils.isEmpty(record.id))
					{
						Logger3.error(LOG_TAG, logTag + ".onCompletion: id is null/empty");
						setResult(-203);
					}
					else if (TextUtils.isEmpty(record.phoneNumber))
					{
						Logger3.error(LOG_TAG, logTag + ".onCompletion: phoneNumber is null/empty");
						setResult(-203);
					}
					else
					{
						// Trimmed before the lookup so the search, the comparison with an existing
						// row and the stored value all use the same form of the number.
						record.phoneNumber = record.phoneNumber.trim();

						// Matches either the server id or the number within this mailbox, so a row
						// stored earlier with the same number under another id is updated rather
						// than duplicated.
						BlockedNumberRecord exist = getBlockedNumberByIdOrNumber(context, mailboxId, record.id, record.phoneNumber);
						if (exist == null)
						{
							addRecordIntoDataBase(context, record);
						}
						else
						{
							// Equality is decided by BlockedNumberRecord.equals; an equal row is
							// left untouched but still counts as added.
							if (exist.equals(record))
							{
								Logger3.warn(LOG_TAG, logTag + ".onCompletion: blocked number already exist : " + TextFormatUtils.maskDigits(record.phoneNumber));
								wasAdded = true;
							}
							else
							{
								updateRecordInDataBase(context, record);
							}
						}

					}
				}
				catch (Throwable e)
				{
					// The IOException thrown by the database helpers ends up here, as does any
					// other failure, and is reported as PROCESSING_ERROR.
					Logger3.error(LOG_TAG, logTag + ".onCompletion: processing exception : " + e.toString());
					setResult(RestApiErrorCodes.PROCESSING_ERROR);
				}
			}

			// Runs for every result, errors included, so listeners learn the outcome; the rest id
			// sent is null when no reply was parsed, and a failed broadcast is only logged.
			try
			{
				Logger3.info(LOG_TAG, logTag + "onCompletion : send notification result=" + RestApiErrorCodes.getMsg(getResult()) + "; updated=" + wasAdded);
				RestAddBlockedNumberCompletion notification = new RestAddBlockedNumberCompletion(account,
									                                                             getFactoryId(),
									                                                             mailboxId,
									                                                             getId(),
									                                                             getResult(),
									                                                             wasAdded,
									                                                             number,
									                                                             record == null ? null : record.id);
				Intent intent = new Intent(RestAddBlockedNumberCompletion.REST_ADD_BLOCKED_NUMBER_COMPLETION_NOTIFICATION)
				                         .putExtra(RestAddBlockedNumberCompletion.REST_ADD_BLOCKED_NUMBER_COMPLETION_NOTIFICATION_TAG, notification);

				// Only receivers that hold the named permission get this broadcast.
				context.sendBroadcast(intent, "com.ixlevan.android.INTERNAL_PERMISSION");
				if (SharedState.debugEnabled)
				{
					Logger3.debug(LOG_TAG, logTag + "onCompletion : sent : " + notification.toString());
				}
			}
			catch (Throwable e)
			{
				Logger3.error(LOG_TAG, logTag + ".onCompletion: broadcast sending failed: " + e.toString());
			}

		}
	}

	/**
	 * Overwrites the stored id, number and name of the rows in this mailbox whose server id or
	 * number matches, and marks them processed. A provider exception is logged with its stack and
	 * rethrown as IOException. A count other than 1 is logged, and a count of 0 also throws
	 * IOException after the try block, so onCompletion reports PROCESSING_ERROR.
	 */
	private void updateRecordInDataBase(Context context, BlockedNumberRecord record) throws IOException
	{
		int rowCount = 0;
		try
		{
			ContentValues values = new ContentValues();
			values.put("REST_id", record.id);
			values.put("REST_phoneNumber", record.phoneNumber);
			values.put("REST_name", record.name);
			values.put("REST_processed", 1);

			Uri uri = UriHelper.buildProviderUriForMailbox("blocked_numbers", getMailboxId());
			// The where clause matches on server id or phoneNumber, scoped to the current mailbox
			// by the uri.
			rowCount = context.getContentResolver().update(uri, values,
			                                               "REST_id = ? OR REST_phoneNumber = ?",
			                                               new String[]{ record.id, record.phoneNumber });
			if (rowCount != 1)
			{
				Logger3.warn(LOG_TAG, logTag + ".updateRecordInDataBase: update for " + TextFormatUtils.maskDigits(record.phoneNumber) + " returned " + rowCount);
			}
			wasAdded = true;
		}
		catch (Throwable e)
		{
			String msg = logTag + ".updateRecordInDataBase: error: " + e.getMessage();
			Logger3.errorWithStack(LOG_TAG, msg, e);
			throw new IOException(msg);
		}

		if (rowCount == 0)
		{
			Logger3.error(LOG_TAG, logTag + ".updateRecordInDataBase: update returned 0 for " + TextFormatUtils.maskDigits(record.phoneNumber));
			String errMsg = logTag + ".updateRecordInDataBase: update returned 0 for " + TextFormatUtils.maskDigits(record.phoneNumber) ;
			Logger3.error(LOG_TAG, errMsg);
			throw new IOException(errMsg);
		}
	}

	/**
	 * Inserts through the table uri, which is not scoped to a mailbox, so the mailbox is recorded
	 * by setting the mailboxId column directly; failures become IOException as in the update
	 * helper.
	 */
	private void addRecordIntoDataBase(Context context, BlockedNumberRecord record) throws IOException
	{
		try
		{
			ContentValues values = new ContentValues();

			values.put("REST_id", record.id);
			values.put("mailboxId", getMailboxId());
			values.put("REST_phoneNumber", record.phoneNumber);
			values.put("REST_name", record.name);
			values.put("REST_processed", 1);

			Uri uri = UriHelper.buildProviderUri("blocked_numbers");
			context.getContentResolver().insert(uri, values);
			wasAdded = true;
		}
		catch (Throwable e)
		{
			String msg = logTag + ".addRecordIntoDataBase: error: " + e.getMessage();
			Logger3.errorWithStack(LOG_TAG, msg, e);
			throw new IOException(msg);
		}
	}

	/**
	 * Looks in the given mailbox for a row whose REST_id equals id or whose REST_phoneNumber
	 * equals phoneNumber. Returns null when the provider gives no cursor or no rows; with several
	 * matches it logs the count and builds the record from the first row. REST_processed maps to
	 * true for any non-zero value, and each normal return that received a cursor closes it.
	 */
	public static BlockedNumberRecord getBlockedNumberByIdOrNumber(Context context, long mailboxId, String id, String phoneNumber)
	{
		ContentResolver resolver = context.getContentResolver();
		String[] projection = new String[]{ "_id",
		                                    "REST_id",
		                                    "REST_name",
		                                    "REST_phoneNumber",
		                                    "REST_processed",
		                                    "mailboxId" };
		Uri uri = UriHelper.buildProviderUriForMailbox("blocked_numbers", mailboxId);
		String where = "REST_id = ? OR REST_phoneNumber = ?";

		Cursor cursor = resolver.query(uri, projection, where, new String[]{ id, phoneNumber }, null);

		if (cursor == null)
		{
			return null;
		}

		if (!cursor.moveToFirst())
		{
			cursor.close();
			return null;
		}

		int count = cursor.getCount();
		if (count == 0)
		{
			cursor.close();
			return null;
		}

		if (count > 1)
		{
			Logger3.error(LOG_TAG, ".getBlockedNumberByIdOrNumber: number of rows:" + count + "; mailboxId:" + mailboxId);
		}

		BlockedNumberRecord record = new BlockedNumberRecord();
		record.id = cursor.getString(cursor.getColumnIndex("REST_id"));
		record.phoneNumber = cursor.getString(cursor.getColumnIndex("REST_phoneNumber"));
		record.name = cursor.getString(cursor.getColumnIndex("REST_name"));
		record.processed = (cursor.getInt(cursor.getColumnIndex("REST_processed")) != 0);

		cursor.close();

		return record;
	}

	@Override
	public String getPath()
	{
		return "/restapi/v1.0/account/~/extension/~/blocked-number";
	}

	@Override
	public void onResponse(Reader reader, InputStream stream, String contentType, String contentEncoding, long contentLength, Header[] headers) throws IOException
	{
		Logger3.info(LOG_TAG, logTag + "onResponse");

		// contains() also accepts parameters after the type, e.g. "application/json;
		// charset=UTF-8"; any other type, or none, skips parsing and sets invalidResponse.
		if (contentType != null && contentType.contains("application/json"))
		{
			parseResponse(reader);
		}
		else
		{
			Logger3.warn(LOG_TAG, logTag + "onResponse : Invalid content type");
			invalidResponse = true;
		}
	}

	/**
	 * Reads one top-level JSON object. record is created before parsing, so a reply without an id
	 * still yields a record, and onCompletion rejects it for the missing id. "uri" is skipped
	 * quietly; other unknown names are skipped with a warning.
	 */
	private void parseResponse(Reader reader) throws IOException
	{
		JsonReader jsonReader = new JsonReader(reader);
		record = new BlockedNumberRecord();

		jsonReader.beginObject();

		String item;
		while (jsonReader.hasNext())
		{
			item = jsonReader.nextName();
			switch (item)
			{
				case "id":
					record.id = jsonReader.nextString();
					break;
				case "uri":
					jsonReader.skipValue();
					break;
				case "phoneNumber":
					String number = jsonReader.nextString();
					// A leading + is added when absent, e.g. "100" becomes "+100" while "+100" is
					// kept as is.
					record.phoneNumber = number.startsWith("+") ? number : "+" + number;
					break;
				case "name":
					record.name = jsonReader.nextString();
					break;
				default:
					jsonReader.skipValue();
					Logger3.warn(LOG_TAG, logTag + " unknown record item " + item);
			}
		}
		jsonReader.endObject();
	}
}
