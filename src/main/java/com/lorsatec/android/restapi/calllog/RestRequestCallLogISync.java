/*
 * Runs an incremental call-log sync against the REST call-log-sync endpoint and writes the results
 * into the local provider. onResponse parses the JSON body into a sync response, and onCompletion
 * then handles either the error or the success path. On success it stores the new sync token in
 * the call_log_token table and compares the returned records with the stored REST call logs. It
 * then queues update or insert operations on an operation list held by the CallLogAPIRest
 * singleton and applies them in one batch. A broadcast carries the result code, the status group
 * and a success flag. The success path reads mCallLogSyncResponse, so onResponse must have run
 * first.
 */
package com.lorsatec.android.restapi.calllog;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.CallLogAPI;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestErrorResponse;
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
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.apache.http.Header;

public class RestRequestCallLogISync extends RestRequest {

    private static final String TAG = "[RC]RestRequestCallLogISync";
    /**
     * The %1$s slot takes the sync token as given. For example, token "abc" gives
     * "...call-log-sync?syncType=ISync&syncToken=abc".
     */
    private static final String REQUEST_URL_PATH_TEMPLATE_NO_RECORD_COUNT = "/restapi/v1.0/account/~/extension/~/call-log-sync?syncType=ISync&syncToken=%1$s";
    /**
     * The same path as above with %2$d for the record count. Token "abc" and count 100 give
     * "...syncToken=abc&recordCount=100".
     */
    private static final String REQUEST_URL_PATH_WITH_RECORD_COUNT_HISTORICAL_DATA = "/restapi/v1.0/account/~/extension/~/call-log-sync?syncType=ISync&syncToken=%1$s&recordCount=%2$d";
    private static final HttpMethod HTTP_METHOD = HttpMethod.GET;

    private static final boolean DEBUG = false;

    private final Context mContext;
    private String mSyncToken;
    /**
     * Stays 0 with the first constructor. A value above 0 selects the historical operation list,
     * the retry logic and the counter reset in onCompletion.
     */
    private int mRecordCount;
    private String mAction = "";
    /**
     * Per statusGroupToString, 0 means All and any other value means Missed. It is copied into the
     * broadcast and used in the match key for existing records.
     */
    private int mStatusGroup = -1;
    private String mRequestUrlPath;
    /**
     * Set only by onResponse and null until then. The success branch of onCompletion dereferences
     * it.
     */
    private CallLogSyncResponse mCallLogSyncResponse;


    /**
     * Builds the path without recordCount, so mRecordCount keeps its default 0 and the request
     * uses the normal-sync operation list.
     */
    RestRequestCallLogISync(Context context, String syncToken, int statusGroup) {
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);
        this.mContext = context;
        this.mSyncToken = syncToken;
        this.mStatusGroup = statusGroup;

        mAction = "com.ixlevan.android.intent.action.ACTION_EXPAND_CALL_LOG_LIST_DONE";

        this.mRequestUrlPath = String.format(REQUEST_URL_PATH_TEMPLATE_NO_RECORD_COUNT, mSyncToken);

    }

    /**
     * Builds the path with recordCount. A positive count makes onCompletion use the historical
     * operation list and allows the missed-group retry.
     */
    RestRequestCallLogISync(Context context, String syncToken, int statusGroup, int recordCount) {
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);
        this.mContext = context;
        this.mSyncToken = syncToken;
        this.mStatusGroup = statusGroup;
        mAction = "com.ixlevan.android.intent.action.ACTION_EXPAND_CALL_LOG_LIST_DONE";

        this.mRecordCount = recordCount;
        this.mRequestUrlPath = String.format(REQUEST_URL_PATH_WITH_RECORD_COUNT_HISTORICAL_DATA, mSyncToken, mRecordCount);


    }

    @Override
    public String getPath() {
        return mRequestUrlPath;
    }

    @Override
    public void onResponse(Reader response, InputStream rawResponse, String contentType, String contentEncoding, long contentLength, Header[] headers) throws IOException {
        Logger3.info(TAG, "onResponse(): call log status group: " + statusGroupToString(mStatusGroup));

        JsonReader json = new JsonReader(response);
        // Keeps the whole parsed response for onCompletion, which reads its sync info and record
        // list.
        this.mCallLogSyncResponse = new CallLogSyncResponse().parse(json);
    }

    @Override
    public void onCompletion() {
        Logger3.info(TAG, "onCompletion(): call log status group: " + statusGroupToString(mStatusGroup));
        Intent intent = new Intent(mAction);
        int code = getResult();
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CALL_LOG_API_ERROR_CODE", code);
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CALL_LOG_STATUS_GROUP", mStatusGroup);

        // Provider calls and broadcasts use the application context. The token update and insert
        // below use mContext, which the constructor received.
        Context context = IxleVanApp.getAppContext();
        CallLogAPIRest callLogAPIRest = CallLogAPIRest.getInstance();

        if (code != 0) { // error
            Logger3.warn(TAG, "onCompletion(): initial error_code: " + code);
            // Any HTTP 400 deletes the stored token rows of call log type 0 and restarts the list
            // load at offset 0. Only an InvalidParameter error on "syncToken" also turns the code
            // into FULL_SYNC_REQUIRED and notifies onInvalidSyncToken.
            if (getHttpCode() == 400) {
                Logger3.verbose(TAG, "onCompletion(): ISync Failed, Http Status Code: 400");
                RestErrorResponse restErrorResponse = getErrorResponse();
                if ((restErrorResponse != null) && (!TextUtils.isEmpty(restErrorResponse.errorCode))
                        && (restErrorResponse.errorCode.startsWith(RestErrorResponse.Codes.InvalidParameter.name()))
                        && ("syncToken".equals(restErrorResponse.parameterName))) {
                    code = RestApiErrorCodes.FULL_SYNC_REQUIRED; // complete sync is required
                    Logger3.error(TAG, "onCompletion(): full synchronization is required; call log status group: " + mStatusGroup);
                    // The callback's failure is only logged, so the token deletion and reload
                    // below still run.
                    try {
                        callLogAPIRest.onInvalidSyncToken(context, mSyncToken, 0);
                    } catch (Throwable t) {
                        Logger3.debugWithException(TAG, "onCompletion(): onInvalidSyncToken, error : " + t.toString(), t);
                    }
                }
                // delete the stored call log sync token

                context.getContentResolver().delete(
                        UriHelper.buildProviderUriForMailbox(
                                "call_log_token", UserSettings.getInstance().getCurrentMailboxId()
                        ),
                        "RCM_CALL_LOG_TYPE = ? ",
                        new String[]{String.valueOf(0)}
                );

                // reload the call log list
                CallLogAPI.getInstance().getCallLogList(context, 0, CallLogAPI.DEFAULT_REST_RECORD_COUNT);


            }
            Logger3.error(TAG, "onCompletion(), final error_code: " + code);
            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", false);
            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CALL_LOG_API_ERROR_CODE", code);

            // A 400 sends no broadcast from this request. The only follow-up is the reload started
            // above.
            if (getHttpCode() != 400) {
                context.sendBroadcast(intent);
            }

            Logger3.info(TAG, "onCompletion(): finish");

        } else { // successful
            ArrayList<ContentProviderOperation> provOps;

            // Historical and normal syncs each collect their operations in their own list slot of
            // the shared OPS container.
            if (mRecordCount > 0) {
                provOps = callLogAPIRest.OPS.get(CallLogAPI.H_SYNC_OPS_IDX);
            } else {
                provOps = callLogAPIRest.OPS.get(CallLogAPI.N_SYNC_OPS_IDX);
            }


            UserSettings userSettings = UserSettings.getInstanceFor(context);
            long mailboxId = userSettings.getCurrentMailboxId();
            ContentValues values = new ContentValues();
            values.put("mailboxId", mailboxId);
            values.put("REST_SYNC_TOKEN", mCallLogSyncResponse.mSyncInfo.syncToken);
            values.put("RCM_CALL_LOG_TYPE", 0);
            long syncTime = RestUtils.iso8601TimeToMilliseconds(mCallLogSyncResponse.mSyncInfo.syncTime);
            // A zero parse result leaves REST_SYNC_TIME out of the values, so an update keeps the
            // old time and an insert sets none.
            if (syncTime != 0) {
                values.put("REST_SYNC_TIME", syncTime);
            }

            // The token row is looked up, and later inserted, under status group 0 and call log
            // type 0, whatever mStatusGroup is.
            Cursor callLogTokenCursor = context.getContentResolver().query(
                    UriHelper.buildProviderUriForMailbox("call_log_token", mailboxId),
                    new String[]{"_id"},
                    "RCM_STATUS_GROUP = ? AND RCM_CALL_LOG_TYPE = ?",
                    new String[]{String.valueOf(0), String.valueOf(0)}
                    , null
            );

            // The cursor is closed before the update. The update matches by mailbox and the _id
            // just read, so only that one row changes.
            if ((callLogTokenCursor != null) && callLogTokenCursor.moveToFirst()) {
                long id = callLogTokenCursor.getLong(0);
                callLogTokenCursor.close();
                if (mContext != null) {
                    mContext.getContentResolver().update(
                            UriHelper.buildProviderUriForMailbox("call_log_token"
                                    , UserSettings.getInstanceFor(mContext).getCurrentMailboxId())
                            , values
                            , "mailboxId = ? AND _id = ? "
                            , new String[]{String.valueOf(mailboxId), String.valueOf(id)
                            });
                } else {
                    Logger3.error(TAG, "Update call log token, but the context is null");
                }
            } else {
                // No existing row was found, so a new row is inserted with RCM_STATUS_GROUP set to
                // 0 to match the lookup's selection on the next sync.
                if (callLogTokenCursor != null) {
                    callLogTokenCursor.close();
                }
                values.put("RCM_STATUS_GROUP", 0);
                if (mContext != null) {
                    mContext.getContentResolver().insert(
                            UriHelper.buildProviderUriForMailbox("call_log_token"
                                    , UserSettings.getInstanceFor(mContext).getCurrentMailboxId())

                            , values
                    );
                } else {
                    Logger3.error(TAG, "Insert call log token, but the context is null");
                }
            }

            // The sync timestamp is saved here and again just before applyBatch.
            RcmProviderHelper.saveCallLogLastSyncTimestamp(mContext, System.currentTimeMillis());

            int newCount = 0, newCount2 = 0;

            // Collects a key for each stored REST call log of log type 0, so returned records can
            // be split into updates and inserts.
            final Set<CallLogKey> callLogIds = new HashSet<>();
            final String mappings_SELECTION = "REST_CALL_LOG_ID IS NOT NULL AND RCM_REST_API = ? AND RCM_LOG_TYPE = ?";
            final String[] mappings_SELECTION_ARGS = {String.valueOf(Integer.valueOf(1)), String.valueOf(Integer.valueOf(0))};
            final String[] mappings_PROJECTION = {"REST_CALL_LOG_ID", "RCM_FOLDER", "REST_CSYNC_DIRECTION"};
            final Cursor cursor = context.getContentResolver().query(UriHelper.buildProviderUriForMailbox("call_log", mailboxId), mappings_PROJECTION, mappings_SELECTION, mappings_SELECTION_ARGS,
                    null);
            if (cursor != null && cursor.moveToNext()) {
                do {
                    final CallLogKey pair = new CallLogKey();
                    pair.callLogId = cursor.getString(0);
                    pair.statusGroup = cursor.getInt(1);
                    pair.direction = cursor.getInt(2);

                    callLogIds.add(pair);
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }

            int updated = 0;
            // The key takes mStatusGroup instead of a stored folder. A stored row with RCM_FOLDER
            // 0 and direction 1 matches only when this request's group is 0 and direction_ini is
            // 1. Any other record takes the insert branch.
            for (CallLogInfo callLogInfo : mCallLogSyncResponse.mCallLogList) {
                CallLogKey callLogKey = new CallLogKey();
                callLogKey.callLogId = callLogInfo.id;
                callLogKey.statusGroup = mStatusGroup;
                callLogKey.direction = callLogInfo.direction_ini;
                if (callLogIds.contains(callLogKey)) {
                    final ContentValues cv = callLogInfo.fillCallLogContentValues();
                    if (cv != null) {
                        final ContentValues callValues = callLogInfo.fillCallLogContentValues4Bind(cv);
                        // The selection matches by REST id and mailbox only, so every stored row
                        // with that id in the mailbox gets the new values, whatever its folder.
                        provOps.add(ContentProviderOperation.newUpdate(
                                UriHelper.buildProviderUri("call_log"))
                                .withValues(callValues)
                                .withSelection("RCM_REST_API = ? AND REST_CALL_LOG_ID = ?  AND mailboxId = ?",
                                        new String[]{String.valueOf(1), callLogInfo.id, String.valueOf(mailboxId)})
                                .build());
                        ++updated;
                    }
                } else {
                    // New records go into folder 0 with log type 0. A null from
                    // fillCallLogContentValues skips the record entirely.
                    final ContentValues cv = callLogInfo.fillCallLogContentValues();
                    if (cv != null) {
                        cv.put("mailboxId", mailboxId);
                        cv.put("RCM_FOLDER", 0);
                        cv.put("RCM_LOG_TYPE", 0);

                        final ContentValues callValues = callLogInfo.fillCallLogContentValues4Bind(cv);

                        provOps.add(ContentProviderOperation.newInsert(UriHelper.buildProviderUri("call_log")).withValues(callValues).build());
                        ++newCount;
                        // Both casts expect the bind step to have put int values under these keys.
                        int callResult = (int) callValues.get("REST_CSYNC_RESULT");
                        int direction = (int) callValues.get("REST_CSYNC_DIRECTION");
                        // For a failed call, any stored inbound record (direction 1) with the same
                        // session id is deleted at once, outside the batch. The record is then
                        // queued a second time into folder 1.
                        if (CallLogIcons.isFailureCode(callResult, direction)) {


                            // Remove the stored inbound record of this session
                            callValues.put("mailboxId", mailboxId);
                            callValues.put("RCM_FOLDER", 1);
                            callValues.put("RCM_LOG_TYPE", 0);

                            context.getContentResolver().delete(
                                    UriHelper.buildProviderUriForMailbox("call_log", mailboxId),
                                    "REST_CYSNC_SESSION_ID = ? AND REST_CSYNC_DIRECTION = ?"
                                    , new String[]{String.valueOf(callLogInfo.sessionId), String.valueOf(1)});

                            // Insert failed call to 'Missed' folder
                            provOps.add(ContentProviderOperation.newInsert(UriHelper.buildProviderUri("call_log")).withValues(callValues).build());

                            ++newCount2;
                        }

                    }
                }

            }

            Logger3.verbose(TAG, "onCompletion(): " + updated + " updated call logs;");
            // newCount counts inserts into the All folder. newCount2 counts the extra copies
            // queued for the Missed folder.
            Logger3.verbose(TAG, "onCompletion(): " + newCount + " new call logs; status group: " + statusGroupToString(0));
            Logger3.verbose(TAG, "onCompletion(): " + newCount2 + " new call logs; status group: " + statusGroupToString(1));


            // A historical Missed request that queued no Missed copies retries through
            // expandCallLogList while the counter is below 3. It returns without applying or
            // clearing provOps, so queued operations stay in the shared list. For example, the
            // counter goes 0→1 and 1→2 with retries, and 2→3 falls through to apply the batch.
            if ((mStatusGroup == 1) && (mRecordCount > 0) && newCount2 == 0) {
                callLogAPIRest.incrementHSyncTimes();
                Logger3.verbose(TAG, "onCompletion(): " + "Missed data is not got," + " request times: " + callLogAPIRest.getHSyncTimes());

                if (callLogAPIRest.getHSyncTimes() < 3) {
                    callLogAPIRest.expandCallLogList(mContext, 1, mRecordCount);

                    return;
                }
            }

            try {
                if (mRecordCount > 0) {
                    // Resets the retry counter once a historical sync reaches the apply step.
                    callLogAPIRest.setHSyncTimes2Default();

                }

                RcmProviderHelper.saveCallLogLastSyncTimestamp(context, System.currentTimeMillis());

                // Applies all queued updates and inserts in one call to the provider authority. An
                // exception is caught below and reported as failure.
                context.getContentResolver().applyBatch("com.ixlevan.android.provider.rcmprovider", provOps);

                intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", true);

            } catch (Exception ex) {
                Logger3.error(TAG, "Apply Batch Error: " + ex.getMessage());
                intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", false);
            } finally {
                // The shared list is emptied whether the batch succeeded or failed, so the next
                // sync starts with no leftover operations.
                provOps.clear();
            }

            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CALL_LOG_API_ERROR_CODE", code);

            context.sendBroadcast(intent);

            Logger3.info(TAG, "onCompletion(): finish call log; status group : " + statusGroupToString(mStatusGroup));
        }
    }

    /**
     * Maps 0 to "All" and every other value to "Missed". For example, the default -1 logs as
     * "Missed".
     */
    private String statusGroupToString(int statusGroup) {
        String result = "All";
        if (statusGroup != 0) {
            result = "Missed";
        }
        return result;
    }

    /**
     * Set key for matching returned records against stored ones. Equality and hash cover the outer
     * request, direction, id and status group. All keys here come from the same request, so the
     * outer check always agrees.
     */
    class CallLogKey {
        String callLogId;
        int statusGroup;
        int direction;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The outer instance's hash is mixed in, which keeps hashCode consistent with the
            // outer check in equals.
            result = prime * result + getOuter().hashCode();
            result = prime * result + direction;
            result = prime * result + ((callLogId == null) ? 0 : callLogId.hashCode());
            result = prime * result + statusGroup;
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            CallLogKey other = (CallLogKey) obj;
            if (!getOuter().equals(other.getOuter()))
                return false;
            if (direction != other.direction)
                return false;
            if (callLogId == null) {
                if (other.callLogId != null)
                    return false;
            } else if (!callLogId.equals(other.callLogId))
                return false;
            if (statusGroup != other.statusGroup)
                return false;
            return true;
        }

        private RestRequestCallLogISync getOuter() {
            return RestRequestCallLogISync.this;
        }

    }

}
