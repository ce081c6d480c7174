/*
 * Runs a full sync of the account-wide call log with a REST GET. onResponse parses the JSON body
 * into mCallLogFilterResponse, and onCompletion reads that field whenever getResult() is 0. On
 * success, onCompletion queues the following on the shared CallLogAPIRest.getInstance().OPS list:
 * a delete of this mailbox's RCM_LOG_TYPE 1 rows, one folder-0 insert per usable record, and a
 * folder-1 copy for records with a failure code. After applying the batch it stores a new
 * call_log_token row whose token is built from the saved rows' REST_CSYNC_START range. Every path
 * ends by broadcasting mAction with the error code, the status group and a success flag.
 */
package com.lorsatec.android.restapi.calllog;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.CallLogAPI;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.calllog.parses.CallLogFilterResponse;
import com.lorsatec.android.restapi.calllog.parses.CallLogInfo;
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
 * Full-sync request for the company call log; it holds the parsed page between onResponse and
 * onCompletion.
 */
public class RestRequestAdminCallLogFSync extends RestRequest {

    private static final String  TAG = "[RC]RestRequestAdminCallLogFSync";

    private static final boolean DEBUG = false;

    private static final HttpMethod HTTP_METHOD = HttpMethod.GET;

    /**
     * Ends with "?" because the constructor appends the query parameters directly after it.
     */
    private static final String REQUEST_URL_PATH_ALL_COMPANY_CALL_LOG_TEMPLATE = "/restapi/v1.0/account/~/call-log?";
                        
    /**
     * Built once in the constructor and returned unchanged by getPath.
     */
    private StringBuilder    mRequestUrlPath;

    /**
     * Stays null until onResponse runs; the success path of onCompletion dereferences it without a
     * check.
     */
    private CallLogFilterResponse mCallLogFilterResponse;

    /**
     * Used only for logging and the broadcast extra; the stored token always uses status group 0.
     */
    private int mStatusGroup;
    
    private String 	       mAction = "com.ixlevan.android.intent.action.ACTION_GET_ALL_COMPANY_CALL_LOG_LIST_DONE";
    
    /**
     * Counts folder-1 inserts for the log line; as a field it is never reset, so it keeps adding
     * up across onCompletion calls on one instance.
     */
    private int missed_insert_count = 0;
    
    // requests the first page of the company call log, starting at 2011-12-01
     RestRequestAdminCallLogFSync(int pageIndex, int statusGroup) {
        // pageIndex is sent as perPage while page is always 1, so pageIndex 250 yields
        // "...call-log?page=1&perPage=250&dateFrom=...".
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);
        mStatusGroup = statusGroup;

        mRequestUrlPath = new StringBuilder();
        
        mRequestUrlPath.append(REQUEST_URL_PATH_ALL_COMPANY_CALL_LOG_TEMPLATE);

        mRequestUrlPath.append("page=1");

        mRequestUrlPath.append("&perPage=");
        mRequestUrlPath.append(pageIndex);

        mRequestUrlPath.append("&dateFrom=2011-12-01");
    }

    @Override
    public String getPath() {
        return mRequestUrlPath.toString();
    }

    @Override
    public void onResponse(Reader aReader, InputStream aInputStream, String responseCharset,
            String aContentType, long aContentLength, Header[] mHttpHeaders) throws IOException {
        Logger3.verbose(TAG, "onResponse(): call log status group: " + statusGroupToString(mStatusGroup));
        
        // The parser reads the whole body here; any IOException it raises propagates out of
        // onResponse.
        final JsonReader jr = new JsonReader(aReader);

        mCallLogFilterResponse = new CallLogFilterResponse().parse(jr);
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

        // On any REST error the database is left untouched and a failure broadcast is sent at
        // once.
        if (result != 0) { // REST issue
            Logger3.error(TAG, "onCompletion(): error code: " + result);
            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", false);
            context.sendBroadcast(intent);
            return;
        }
        // ok, REST has been run successfully //////////////////////////////////
        boolean applyBatchSuccess = false;
        // The mailbox id scopes the delete, every inserted row and the token row, so only the
        // current mailbox's data is replaced.
        final long accountId = UserSettings.getInstanceFor(context).getCurrentMailboxId();

        // delete everything if this is FSync
        final String whereClause = "mailboxId = " + accountId + " AND RCM_LOG_TYPE = 1";

        final CallLogAPIRest api = CallLogAPIRest.getInstance();
        // Queued before the inserts because applyBatch runs operations in list order, so old rows
        // are removed before the new ones are added.
        api.OPS.get(CallLogAPI.F_SYNC_OPS_IDX).add(ContentProviderOperation.newDelete(UriHelper.buildProviderUri(
                "call_log")).withSelection(whereClause, null).build());

        int callLogNum = 0;

        // insert new call-log
        callLogNum = mCallLogFilterResponse.mCallLogList.size();
        for (final CallLogInfo callLog : mCallLogFilterResponse.mCallLogList) {
            // Purged records get no row but are still counted in callLogNum, which uses the list
            // size taken above.
            if ("Purged".equalsIgnoreCase(callLog.availability)) {
                continue;
            }

            ContentValues ctvCallLog = callLog.fillCallLogContentValues();
            // Records that cannot be turned into values are skipped; nothing is queued for them.
            if (ctvCallLog == null) {
                continue;
            }

            ctvCallLog.put("mailboxId", accountId);
            ctvCallLog.put("RCM_FOLDER", 0);
            ctvCallLog.put("RCM_LOG_TYPE", 1);

            // The insert and the missed-call check both use the bound values, not ctvCallLog.
            ContentValues cvForBind = callLog.fillCallLogContentValues4Bind(ctvCallLog);
            final ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(UriHelper
                    .buildProviderUri("call_log"));
            builder.withValues(cvForBind);
            api.OPS.get(CallLogAPI.F_SYNC_OPS_IDX).add(builder.build());
            
            {
                Integer REST_CSYNC_RESULT = (Integer) cvForBind.get("REST_CSYNC_RESULT");
                Integer REST_CSYNC_DIRECTION = (Integer) cvForBind.get("REST_CSYNC_DIRECTION");
                // The result and direction codes decide whether this record also gets a folder-1
                // row.
                final boolean isMissedType = CallLogIcons.isFailureCode(REST_CSYNC_RESULT, REST_CSYNC_DIRECTION);

                // a missed call is stored once more in the missed folder
                if (isMissedType) {
                    // If the values cannot be rebuilt, only the copy is skipped; the folder-0
                    // insert is already queued.
                    ctvCallLog = callLog.fillCallLogContentValues();
                    if (ctvCallLog == null) {
                        continue;
                    }

                    ctvCallLog.put("mailboxId", accountId);
                    ctvCallLog.put("RCM_FOLDER", 1);
                    ctvCallLog.put("RCM_LOG_TYPE", 1);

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
                                                String.valueOf(1) }).build());

        // These two calls run after applyBatch, so they take effect only when the batch succeeds.
        try {
            // An exception from the batch, the query or the token insert below jumps to the catch,
            // so the broadcast reports failure.
            context.getContentResolver().applyBatch("com.ixlevan.android.provider.rcmprovider", api.OPS.get(CallLogAPI.F_SYNC_OPS_IDX));
            api.setFSyncTimes2Default();
            RcmProviderHelper.saveCallLogLastSyncTimestamp(context, System.currentTimeMillis());

            applyBatchSuccess = true;

            // Stays null if the query returns no cursor or no row, and is then stored as a null
            // token.
            String syncToken = null;

            // let's provide new sync token
            final Cursor cursor = context.getContentResolver().query(
                    UriHelper.buildProviderUriForMailbox("call_log", accountId),
                    new String[] { "MAX(REST_CSYNC_START)", "MIN(REST_CSYNC_START)" },
                    "RCM_FOLDER = ? AND RCM_LOG_TYPE = ?",
                    new String[] { String.valueOf(0), String.valueOf(1) }, null);

            // The token is derived from rows that exist only after applyBatch, so this query must
            // follow it. It reads the All folder (0), matching the stored status group. For example,
            // starts of 1000 and 5000 give "dateFrom=1000;dateTo=5000".
            if (cursor != null && cursor.moveToNext()) {
                // Column 0 is the MAX and column 1 the MIN, following the projection order.
                final long max_REST_CSYNC_START = cursor.getLong(0);
                long min_REST_CSYNC_START = cursor.getLong(1);

                syncToken = "dateFrom=" + min_REST_CSYNC_START + ";dateTo=" + max_REST_CSYNC_START;
            }
            // Closed on every path that gets a cursor, before the token row is written.
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            // let's store a new sync token assuming new FSync has been done successfully
            final ContentValues cv = new ContentValues();
            cv.put("mailboxId", accountId);
            cv.put("REST_SYNC_TOKEN", syncToken);
            cv.put("RCM_CALL_LOG_TYPE", 1);

            // Group 0 matches the selection of the token delete queued above.
            cv.put("RCM_STATUS_GROUP", 0);

            final long timestamp = System.currentTimeMillis();
            if (timestamp != 0) {
                cv.put("REST_SYNC_TIME", timestamp);
            }

            // This insert runs outside the batch, after the call-log rows are already written.
            context.getContentResolver().insert(
                    UriHelper.buildProviderUri("call_log_token"), cv);

            RcmProviderHelper.saveAdminCallLogLastSyncTimestamp(context, System.currentTimeMillis());
        } catch (Exception aException) {
            Logger3.error(TAG, "Apply Batch Error: " + aException.getMessage());
            // A failure after applyBatch succeeded resets the flag, so a partial sync is reported
            // as unsuccessful.
            applyBatchSuccess = false;
        } finally {
            // The shared list is cleared on success and on failure, so a later sync never replays
            // these operations.
            api.OPS.get(CallLogAPI.F_SYNC_OPS_IDX).clear();
        }

        // broadcast the result
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", applyBatchSuccess);

        // Sent on both outcomes; receivers distinguish them by the success extra.
        context.sendBroadcast(intent);
    }

    /**
     * Returns "All" for 0 and "Missed" for any other value, including negatives.
     */
    private String statusGroupToString(int statusGroup) {
        return 0 == statusGroup ? "All" : "Missed";
    }
}
