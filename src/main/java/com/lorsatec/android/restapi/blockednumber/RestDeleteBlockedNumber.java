/*
 * Sends a DELETE for one blocked number, identified by its server id, then removes the matching
 * row from the local blocked_numbers table of the request's mailbox. An HTTP 404 counts as success
 * because getResult reports 0 for it, so a number already gone on the server is still removed
 * locally. onCompletion then broadcasts a RestDeleteBlockedNumberCompletion with the final result,
 * the deleted flag and the server id, provided an application context is available. The reply body
 * is ignored.
 */
package com.lorsatec.android.restapi.blockednumber;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.provider.UriHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.http.Header;

public class RestDeleteBlockedNumber extends RestRequest
{
	private static final String LOG_TAG = "[RC]RestDeleteBlockedNumber";

	private String logTag = mLogTag;

	private long account;
	private String restId = null;
	/**
	 * Set true once the local delete call returns without throwing, even if no row matched; it is
	 * sent in the completion broadcast.
	 */
	private boolean wasDeleted;

	public String getRestId() { return restId; };
	public boolean wasDeleted() { return wasDeleted; };

	/**
	 * A null or empty id throws IllegalArgumentException, since the id becomes the last segment of
	 * the request path.
	 */
	public RestDeleteBlockedNumber(long account, String id)
	{
		super(HttpMethod.DELETE, "delete-blocked-number(" + account + ")", LogHttp.HEADER_ONLY, LogHttp.ALL);

		this.account = account;

		if (TextUtils.isEmpty(id))
		{
			throw new IllegalArgumentException("RestDeleteBlockedNumber: invalid id.");
		}

		this.restId = id;
	}

	@Override
	public void onCompletion()
	{
		Logger3.info(LOG_TAG, logTag + ".onCompletion : result = " + RestApiErrorCodes.getMsg(getResult()));

		Context context = IxleVanApp.getAppContext();
		if (context == null)
		{
			// Without a context neither the provider nor the broadcast can be reached, so the
			// method only logs and sends no notification.
			Logger3.error(LOG_TAG, logTag + ".onCompletion: Context is null.");
		}
		else
		{
			long mailboxId = getMailboxId();

			// getResult already maps a 404 to 0, so a number missing on the server also takes this
			// branch.
			if (getResult() == 0)
			{
				try
				{
					Uri uri = UriHelper.buildProviderUriForMailbox("blocked_numbers", getMailboxId());

					int rowCount = context.getContentResolver().delete(uri,
					                                                   "REST_id = ?",
					                                                   new String[]{ restId });

					// Zero or several deleted rows are only logged; wasDeleted is still set.
					if (rowCount != 1)
					{
						Logger3.warn(LOG_TAG, logTag + ".onCompletion: the number of deleted items is " + rowCount);
					}

					wasDeleted = true;
				}
				catch (Throwable e)
				{
					Logger3.error(LOG_TAG, logTag + ".onCompletion: processing exception : " + e.toString());
					// After this, getResult returns PROCESSING_ERROR even for a 404, because the
					// override passes that code through unchanged.
					setResult(RestApiErrorCodes.PROCESSING_ERROR);
				}
			}
			else if (getResult() == RestApiErrorCodes.HTTP_ERROR && getHttpCode() == 404)
			{
				Logger3.debug(LOG_TAG, logTag + "onCompletion : record not found.");
				setResult(0);

				try
				{
					Uri uri = UriHelper.buildProviderUriForMailbox("blocked_numbers", getMailboxId());

					context.getContentResolver().delete(uri,
					                                    "REST_id = ?",
					                                    new String[]{ restId });

					wasDeleted = true;
				}
				catch (Throwable e)
				{
					// local cleanup is best-effort; errors are ignored
				}
			}

			// Runs for every result, so listeners receive the final code; a failure to broadcast
			// is only logged.
			try
			{
				Logger3.info(LOG_TAG, logTag + "onCompletion : sending notification result=" + RestApiErrorCodes.getMsg(getResult()) + "; deleted=" + wasDeleted);
				RestDeleteBlockedNumberCompletion notification = new RestDeleteBlockedNumberCompletion(account,
						                                                                               getFactoryId(),
						                                                                               mailboxId,
						                                                                               getId(),
						                                                                               getResult(),
						                                                                               wasDeleted,
						                                                                               restId);
				Intent intent = new Intent("com.ixlevan.android.restapi.blockednumber.REST_DELETE_BLOCKED_NUMBER_COMPLETION_NOTIFICATION")
							           .putExtra("com.ixlevan.android.restapi.blockednumber.REST_DELETE_BLOCKED_NUMBER_COMPLETION_NOTIFICATION_TAG", notification);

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

	@Override
	public String getPath()
	{
		// restId is non-empty because of the constructor check, e.g. id "42" gives a path that
		// ends in /blocked-number/42.
		return "/restapi/v1.0/account/~/extension/~/blocked-number/" + restId;
	}

	@Override
	public void onResponse(Reader reader, InputStream stream, String contentType, String contentEncoding, long contentLength, Header[] headers) throws IOException
	{
		// The reply body is not read; success is judged from the HTTP result alone.
		Logger3.debug(LOG_TAG, logTag + "onResponse");
	}

	// an HTTP 404 means the number is already gone on the server, so it counts as success
	@Override
	public int getResult()
	{
		int result;
		// For example, HTTP 404 with a base result of HTTP_ERROR gives 0. A base result of
		// PROCESSING_ERROR, set after a failed local delete, is returned as is, so that failure
		// stays visible. Each call that sees a 404 logs a warning.
		if (getHttpCode() == 404 && super.getResult() != RestApiErrorCodes.PROCESSING_ERROR)
		{
			result = 0;
			Logger3.warn(LOG_TAG, "getResult(): error code = 404 File not found: treat as success");
		}
		else
		{
			result = super.getResult();
		}
		return result;
	}
}
