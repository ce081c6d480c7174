/*
 * Runs a full sync of the current extension's call log through a call-log-sync GET with syncType
 * FSync. onResponse parses the body into mCallLogSyncResponse, and onCompletion needs that field
 * whenever getResult() is 0. On success, onCompletion builds a call_log_token row from the
 * server's sync token and time. It queues the following on the shared
 * CallLogAPIRest.getInstance().OPS list: a delete of this mailbox's RCM_LOG_TYPE 0 rows, folder-0
 * inserts per usable record, folder-1 copies for failure-coded records and the token insert. It
 * then applies the batch and records the sync time. Every path ends by broadcasting the result
 * with the error code and status group.
 */
package com.lorsatec.android.restapi.calllog;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.CallLogAPI;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.calllog.parses.CallLogInfo;
import com.lorsatec.android.restapi.calllog.parses.CallLogSyncResponse;
import com.lorsatec.android.restapi.common.RestUtils;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.CallLogIcons;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.http.Header;

/**
 * Full-sync request for the extension call log; it holds the parsed response between onResponse
 * and onCompletion.
 */
public class RestRequestCallLogFSync extends RestRequest {

    private static final String  TAG = "[RC]RestRequestCallLogFSync";

    private static final boolean DEBUG = false;

    private static final HttpMethod HTTP_METHOD = HttpMethod.GET;

    /**
     * %1$s takes the status group and %2$d the record count, so pageSize 100 yields
     * "...statusGroup=All&recordCount=100...".
     */
    private static final String REQUEST_URL_PATH_CALL_LOG_FSYNC_TEMPLATE = "/restapi/v1.0/account/~/extension/~/call-log-sync?syncType=FSync&statusGroup=%1$s&recordCount=%2$d&dateFrom=2011-12-01"; 

    private String               mRequestUrlPath;
    
    private String 	 			 mAction = "";

    /**
     * The -1 default is replaced in the constructor; the value is used only for logging and the
     * broadcast extra.
     */
    private int                  mStatusGroup = -1;

    /**
     * Stays null until onResponse runs; the success path of onCompletion dereferences it and its
     * mSyncInfo without a check.
     */
    private CallLogSyncResponse  mCallLogSyncResponse;

     RestRequestCallLogFSync(Context context, int statusGroup, int pageSize) {
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);

    	mStatusGroup = statusGroup;
    	
        mAction = "com.ixlevan.android.intent.action.ACTION_GET_CALL_LOG_LIST_DONE";

        // the request always asks for the "All" status group
        mRequestUrlPath = String.format(REQUEST_URL_PATH_CALL_LOG_FSYNC_TEMPLATE, "All", pageSize);
    }

    @Override
    public String getPath() {
        return mRequestUrlPath;
    }

    @Override
    public void onResponse(Reader aReader, InputStream aInputStream, String responseCharset,
            String aContentType, long aContentLength, Header[] mHttpHeaders) throws IOException {
        Logger3.verbose(TAG, "onResponse(): call log status group: " + statusGroupToString(mStatusGroup));
        
        final JsonReader jr = new JsonReader(aReader);

        // The parser reads the whole body here; any IOException it raises propagates out of
        // onResponse.
        mCallLogSyncResponse = new CallLogSyncResponse().parse(jr);
    }

    @Override
    public void onCompletion() {
        Logger3.verbose(TAG, "onCompletion(): call log status group: " + statusGroupToString(mStatusGroup));
        
        final Intent intent = new Intent(mAction);

        // check REST result before broadcasting result
        final int result = getResult();

        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CALL_LOG_API_ERROR_CODE", result);
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CALL_LOG_STATUS_GROUP", mStatusGroup);
        
        final Context context = IxleVanApp.getAppContext();

        // On any REST error nothing is queued or written and a failure broadcast is sent at once.
        if (result != 0) { // REST issue
            Logger3.error(TAG, "onCompletion(): error code: " + result);
            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", false);
            context.sendBroadcast(intent);
            return;
        }
        // ok, REST has been run successfully //////////////////////////////////
        boolean applyBatchSuccess = false;
        final long accountId = UserSettings.getInstanceFor(context).getCurrentMailboxId();

        // The token row is built from the server's sync info before any operation is queued, and
        // the token insert is added to the batch last.
        final ContentValues cv = new ContentValues();
        cv.put("mailboxId", accountId);
        cv.put("REST_SYNC_TOKEN", mCallLogSyncResponse.mSyncInfo.syncToken);
        cv.put("RCM_CALL_LOG_TYPE", 0);

        // A result of 0 is treated as unusable, so REST_SYNC_TIME is left out of the row.
        final long timestamp = RestUtils.iso8601TimeToMilliseconds(mCallLogSyncResponse.mSyncInfo.syncTime); 
        if(timestamp != 0) {
            cv.put("REST_SYNC_TIME", timestamp);
        }

	    // Group 0 matches the selection of the token delete queued below.
	    cv.put("RCM_STATUS_GROUP", 0);
	    
        // delete everything if this is FSync
        final String whereClause = "mailboxId = " + accountId + " AND RCM_LOG_TYPE = 0";

        final CallLogAPIRest api = CallLogAPIRest.getInstance();
        // Queued first so that, in batch order, old rows are deleted before the new ones are
        // inserted.
        api.OPS.get(CallLogAPI.F_SYNC_OPS_IDX).add(ContentProviderOperation.newDelete(UriHelper.buildProviderUri("call_log")).withSelection(whereClause, null).build());

        int callLogNum = 0;

        // insert new call-log
        callLogNum = mCallLogSyncResponse.mCallLogList.size();
        
        // Local counter, so each onCompletion call starts again from 0.
        int missed_insert_count = 0;
        
        for (final CallLogInfo callLog : mCallLogSyncResponse.mCallLogList) {
            // Purged records get no row but are still counted in callLogNum.
            if ("Purged".equalsIgnoreCase(callLog.availability)) {
                continue;
            }

            ContentValues ctvCallLog = callLog.fillCallLogContentValues();
            if (ctvCallLog == null) {
                continue;
            }

            ctvCallLog.put("mailboxId", accountId);
            ctvCallLog.put("RCM_FOLDER", 0);
            ctvCallLog.put("RCM_LOG_TYPE", 0);

            // The insert and the missed-call check both use the bound values.
            ContentValues cvForBind = callLog.fillCallLogContentValues4Bind(ctvCallLog);
            final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(UriHelper
                    .buildProviderUri("call_log"));
            builder.withValues(cvForBind);
            api.OPS.get(CallLogAPI.F_SYNC_OPS_IDX).add(builder.build());
            
            {
                final Integer REST_CSYNC_RESULT = (Integer) cvForBind.get("REST_CSYNC_RESULT");
                final Integer REST_CSYNC_DIRECTION = (Integer) cvForBind.get("REST_CSYNC_DIRECTION");
                // The result and direction codes decide whether a folder-1 copy is queued.
                boolean isMissedType = CallLogIcons.isFailureCode(REST_CSYNC_RESULT, REST_CSYNC_DIRECTION);

                // a missed call is stored once more in the missed folder
                if (isMissedType) {
                    ctvCallLog = callLog.fillCallLogContentValues();
                    if (ctvCallLog == null) {
                        // Only the copy is skipped here; the folder-0 insert is already queued.
                        continue;
                    }

                    ctvCallLog.put("mailboxId", accountId);
                    ctvCallLog.put("RCM_FOLDER", 1);
                    ctvCallLog.put("RCM_LOG_TYPE", 0);

                    missed_insert_count++;
                    cvForBind = callLog.fillCallLogContentValues4Bind(ctvCallLog);
                    final ContentProviderOperation.Builder builder2 = ContentProviderOperation.newInsert(UriHelper
                            .buildProviderUri("call_log"));
                    builder2.withValues(cvForBind);
                    api.OPS.get(CallLogAPI.F_SYNC_OPS_IDX).add(builder2.build());
                }
            }
        }

        // The "All" figure is the full response size, including purged and skipped records.
        Logger3.info(TAG, "onCompletion(): " + callLogNum + " new call logs; status group: " + statusGroupToString(0));

        Logger3.info(TAG, "onCompletion(): " + missed_insert_count + " new call logs; status group: " + statusGroupToString(1));
        
        // delete the existing token
        api.OPS
                .get(1)
                .add(
                        ContentProviderOperation.newDelete(
                                UriHelper.buildProviderUri("call_log_token"))
                                .withSelection(
                                        "RCM_STATUS_GROUP = ? AND mailboxId = ? AND RCM_CALL_LOG_TYPE = ?",
                                        new String[] { String.valueOf(0),
                                                String.valueOf(accountId),
                                                String.valueOf(0) }).build());

        // stores new token at DB
	    api.OPS.get(CallLogAPI.F_SYNC_OPS_IDX).add(ContentProviderOperation.newInsert(UriHelper.buildProviderUri("call_log_token"))
                .withValues(cv).build());

        // These two calls run after applyBatch, so they take effect only when the batch succeeds.
        try {
            // Rows and the new token go in one batch, so the token is written only if the
            // operations before it do not throw.
            context.getContentResolver().applyBatch("com.ixlevan.android.provider.rcmprovider", api.OPS.get(CallLogAPI.F_SYNC_OPS_IDX));
            api.setFSyncTimes2Default();
            RcmProviderHelper.saveCallLogLastSyncTimestamp(context, System.currentTimeMillis());
            
            applyBatchSuccess = true;
        } catch (Exception aException) {
            Logger3.error(TAG, "Apply Batch Error: " + aException.getMessage());
            applyBatchSuccess = false;
        } finally {
            // Cleared on both outcomes so a later sync never replays these operations.
            api.OPS.get(CallLogAPI.F_SYNC_OPS_IDX).clear();
        }

        // broadcast the result
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", applyBatchSuccess);

        // Sent on both outcomes; receivers read the success extra to tell them apart.
        context.sendBroadcast(intent);
    }

    /**
     * Returns "All" for 0 and "Missed" for any other value, including the -1 default.
     */
    private String statusGroupToString(int statusGroup) {
        return 0 == statusGroup ? "All" : "Missed";
    }
}
