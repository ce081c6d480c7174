/*
 * Declares the call-log operations, each taking a Context and returning a RestApiResult: paging,
 * refreshing new and historical entries, expanding, deleting by id or filter, and admin listing.
 * Callers get an implementation only through getInstance, which hands back
 * CallLogAPIRest.getInstance(). The public constants hold a default record count, index values and
 * action name strings for implementations and callers to share.
 */
package com.lorsatec.android.restapi;

import android.content.Context;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.calllog.CallLogAPIRest;

/**
 * Do not use CallLogAPIRest directly. Please use CallLogAPI.getInstance() to get needed instance.
 *
 */
public abstract class CallLogAPI {
	
	private final static String TAG = "[RC]CallLogAPI";
	
    /**
     * Three distinct index values, 1 to 3, keep their names as they stand.
     */
    public static final int F_SYNC_OPS_IDX = 1;
    public static final int N_SYNC_OPS_IDX = 2;
    public static final int H_SYNC_OPS_IDX = 3;
    /**
     * Default number of records per REST page.
     */
    public static final int DEFAULT_REST_RECORD_COUNT = 50;
    public static final int JEDI_PERIOD_VALUE = 30;
    /**
     * Action name strings, kept as exact text so that senders and receivers match.
     */
    public static final String ACTION_DELETE_CALL_LOG_DONE = "com.ixlevan.android.intent.action.ACTION_DELETE_CALL_LOG_DONE";
    public static final String ACTION_DELETE_CALL_LOG_FILTER_DONE = "com.ixlevan.android.intent.action.ACTION_DELETE_CALL_LOG_FILTER_DONE";
    public static final String ACTION_SYNC_CALL_LOG_LIST_DONE = "com.ixlevan.android.intent.action.ACTION_SYNC_CALL_LOG_LIST_DONE";
    public static final String ACTION_GET_CALL_LOG_LIST_DONE = "com.ixlevan.android.intent.action.ACTION_GET_CALL_LOG_LIST_DONE";
    public static final String ACTION_EXPAND_CALL_LOG_LIST_DONE = "com.ixlevan.android.intent.action.ACTION_EXPAND_CALL_LOG_LIST_DONE";
    public static final String ACTION_GET_ALL_COMPANY_CALL_LOG_LIST_DONE = "com.ixlevan.android.intent.action.ACTION_GET_ALL_COMPANY_CALL_LOG_LIST_DONE";

    

    public abstract RestApiResult getCallLogList(Context context, int page, int pageSize);

    public abstract RestApiResult refreshNewCallLog(Context context, int days, int page, int pageSize);

    public abstract RestApiResult refreshHistoricalCallLog(Context context, int days, int page, int pageSize);

    public abstract RestApiResult expandCallLogList(Context context, int expandDeep);

    public abstract RestApiResult expandCallLogList(Context context, int expandDeep, int pageSize);

    public abstract RestApiResult refreshCallLogAutomatically(Context context, int days, int pageSize);
    
    /**
     * Varargs, so the signature also accepts zero ids.
     */
    public abstract RestApiResult deleteCallLog(Context context, String... callLogIds);
    
    public abstract RestApiResult deleleCallLogByFilter(Context context, int filterType);

    public abstract RestApiResult getAdminCallLogList(Context context, int page, int pageSize);

    public abstract RestApiResult expandAdminCallLogList(Context context, int expandDeep, int pageSize);

    /**
     * Writes a verbose log line on every call before returning the REST implementation.
     */
    public static CallLogAPI getInstance() {

		Logger3.verbose(TAG, "Fetch Call Logs via REST ...");

        return CallLogAPIRest.getInstance();
    }

}
