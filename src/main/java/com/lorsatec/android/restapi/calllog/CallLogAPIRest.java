/*
 * Turns call-log operations into REST requests sent through the current mailbox's RestSession,
 * with one shared instance. Each public entry point checks the network, checks the status group (0
 * or 1), builds a request object, sends it through RestSession.get(currentMailboxId) and wraps
 * either the request id or the request's own error code in a RestApiResult. Incremental syncs read
 * a stored sync token from the "call_log_token" provider table, and an empty token yields
 * FULL_SYNC_REQUIRED, which refreshNewCallLog answers with a full sync. onInvalidSyncToken blanks
 * a stored token so that later refreshes fall back the same way. Counters, each guarded by its own
 * lock, record repeated full, historical and admin sync requests.
 */
package com.lorsatec.android.restapi.calllog;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.lorsatec.android.restapi.CallLogAPI;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestApiResult;
import com.lorsatec.android.restapi.RestSession;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.UserInfoUtils;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class CallLogAPIRest extends CallLogAPI {
    private static final String TAG = "[RC]CallLogAPIRest";

    /**
     * Passed to the admin incremental request when iSyncAdminCallLogList gets a recordCount of 0
     * or less; it is public so other classes can compare against it.
     */
    public static final int ADMIN_LOG_ISYNC_NEW = 1;
    /**
     * Chosen instead of ADMIN_LOG_ISYNC_NEW when iSyncAdminCallLogList gets a positive
     * recordCount.
     */
    private static final int ADMIN_LOG_ISYNC_OLD = 2;

    /**
     * Holds one list of provider operations per sync kind, created empty in the anonymous
     * subclass's instance initializer. It is keyed by the F, N and H index constants, which are
     * inherited because this file has no static imports.
     */
    SparseArray<ArrayList<ContentProviderOperation>> OPS = new SparseArray<ArrayList<ContentProviderOperation>>() {
        {
            put(F_SYNC_OPS_IDX, new ArrayList<ContentProviderOperation>());
            put(N_SYNC_OPS_IDX, new ArrayList<ContentProviderOperation>());
            put(H_SYNC_OPS_IDX, new ArrayList<ContentProviderOperation>());
        }
    };
    
    /**
     * Counts full-sync requests; it is reset only by setFSyncTimes2Default, and only once it
     * reaches MISSED_REQUEST_COUNT_LIMITS.
     */
    private AtomicInteger f_SyncRequestTimes = new AtomicInteger(0);
    private AtomicInteger h_SyncRequestTimes = new AtomicInteger(0);
    private AtomicInteger a_SyncRequestTimes = new AtomicInteger(0);
    
    /**
     * Each counter has its own lock, so the check-then-set in setFSyncTimes2Default cannot
     * interleave with an increment of the same counter, while the three counters do not block one
     * another.
     */
    private final Object f_SyncLock = new Object();
    private Object h_SyncLock = new Object();
    private Object a_syncLock = new Object();
    /**
     * Serializes onInvalidSyncToken, so its read, compare and clear of the stored token run as one
     * step against other invalidation calls.
     */
    private Object mLock = new Object();
    

    /**
     * The path prefix for extension-level REST calls; it is package-private so other classes in
     * this package can build their URLs from it.
     */
    static final String REST_REQUEST_PATH_MAIN = "/restapi/v1.0/account/~/extension/~/";
    
    static final String REST_REQUEST_ACCOUNT_PATH_MAIN = "/restapi/v1.0/account/~/";

    /**
     * setFSyncTimes2Default compares against this exact value: a count of 3 is reset to 0, while a
     * count of 2 or 4 is left unchanged.
     */
    static final int MISSED_REQUEST_COUNT_LIMITS = 3;

    /**
     * Private, so sInstance is the only instance.
     */
    private CallLogAPIRest() {
    }
    
    public void incrementFSyncTimes(){
        synchronized (f_SyncLock) {
            f_SyncRequestTimes.incrementAndGet();
        }
    }
    
    public int getFSyncTimes(){
        synchronized (f_SyncLock) {
          return f_SyncRequestTimes.get();
        }
    }
     
    
    /**
     * Resets only on an exact match with the limit; if increments push the count past 3, this
     * method never resets it again.
     */
    public void setFSyncTimes2Default(){
        synchronized (f_SyncLock) {
            if (f_SyncRequestTimes.get() == MISSED_REQUEST_COUNT_LIMITS){
                f_SyncRequestTimes.set(0);
            }
        }
    }
    
    
    public void incrementHSyncTimes(){
        synchronized (h_SyncLock) {
            h_SyncRequestTimes.incrementAndGet();
        }
    }
    
    public int getHSyncTimes(){
        synchronized (h_SyncLock) {
            return h_SyncRequestTimes.get();
        }
    }
    
    /**
     * Unlike the full-sync counter, this reset is unconditional.
     */
    public void setHSyncTimes2Default(){
        synchronized (h_SyncLock) {
            h_SyncRequestTimes.set(0);
        }
    }
    
    public void incrementAdminHSyncTimes() {
        synchronized (a_syncLock) {
            a_SyncRequestTimes.incrementAndGet();
        }
    }
    
    public int getAdminHSyncTimes() {
        synchronized (a_syncLock) {
            return a_SyncRequestTimes.get();
        }
    }
    
    /**
     * Unconditional reset of the admin counter, guarded by its own lock.
     */
    public void setAdminHSyncTimes2Default() {
        synchronized (a_syncLock) {
            a_SyncRequestTimes.set(0);
        }
    }
    
    /**
     * Created once during class initialization, so every getInstance call returns this same
     * object.
     */
    private static final CallLogAPIRest sInstance = new CallLogAPIRest();

    public static CallLogAPIRest getInstance() {
        Logger3.verbose(TAG, "Get Instance...");
        return sInstance;
    }
    
    /**
     * callLogStatus is ignored, and every refresh here uses status group 0. Users of type 1 get
     * the general list first and the admin list only when the first result reports success with
     * error code 0. Otherwise, or for other user types, the general result is returned.
     */
    @Override
    public RestApiResult refreshCallLogAutomatically(Context context,
            int callLogStatus, int recordCount) {
        RestApiResult r;
        if (UserInfoUtils.getUserType(context) == 1) {
            // refresh general call log
            r = refreshNewCallLog(context, 0, recordCount, 0);
            // if everything is fine, refresh admin call log
            if (r != null && r.success && (r.errorCode) == 0) {
                r = refreshNewCallLog(context, 0, recordCount, 1);
            }
        } else {
            r = refreshNewCallLog(context, 0, recordCount, 0);
        }
        return r;
    }

    /**
     * callLogStatus and recordCount are ignored. Type 1 sends an admin full sync of
     * DEFAULT_REST_RECORD_COUNT records for group 0, and any other type tries an incremental sync
     * first. If anything throws, the error is only logged and ret is returned as it stands, which
     * is null when the throw happens before the first assignment.
     */
    @Override
    public RestApiResult refreshNewCallLog(final Context context,
            int callLogStatus, int recordCount, int callLogType) {
        RestApiResult ret = null;
        // Without a network no request is built, and the caller gets error -1.
        if (!NetworkUtils.isNetworkAvailable()) {
            Logger3.error(TAG, "refreshNewCallLog(): Network not available... ");
            ret = new RestApiResult(-1);
            return ret;
        }
        try {
            if (callLogType == 1) {
                ret = getAdminCallLogList(context, 0, DEFAULT_REST_RECORD_COUNT);
            } else {
                ret = expandCallLogList(context, 0);
                // no sync token yet: fall back to a full sync
                if (ret.errorCode == RestApiErrorCodes.FULL_SYNC_REQUIRED) {
                    ret = getCallLogList(context, 0, DEFAULT_REST_RECORD_COUNT);
                }
            }
        } catch(Throwable ex) {
            Logger3.error(TAG, "refreshNewCallLog() : " + ex.getMessage());
        }
        return ret;
    }

    /**
     * Loads further history for status group 0 or 1. A recordCount of 0 or less is replaced by
     * DEFAULT_REST_RECORD_COUNT before dispatch, and no full sync is started when the token is
     * missing: FULL_SYNC_REQUIRED is passed back to the caller.
     */
    @Override
    public RestApiResult refreshHistoricalCallLog(final Context context,
            final int callLogStatus, final int recordCount, int callLogType) {
        RestApiResult ret = null;
        if (!NetworkUtils.isNetworkAvailable()) {
            Logger3.error(TAG, "refreshHistoricalCallLog(): Network not available... ");
            ret = new RestApiResult(-1);
            return ret;
        }
        // Rejects any group other than 0 and 1 with -1304 before touching the token table.
        if (callLogStatus != 0
                && callLogStatus != 1) {
            Logger3.error(TAG,
                    "refreshHistoricalCallLog(): Error -1304; Invalid call log status group");
            ret = new RestApiResult(-1304);
            return ret;
        }
        try {
            if (callLogType == 1) {
                // With a positive DEFAULT_REST_RECORD_COUNT, both branches pass a positive count,
                // so iSyncAdminCallLogList always picks ADMIN_LOG_ISYNC_OLD from this method.
                if (recordCount > 0) {
                    ret = iSyncAdminCallLogList(context, callLogStatus, recordCount);
                } else {
                    ret = iSyncAdminCallLogList(context, callLogStatus, DEFAULT_REST_RECORD_COUNT);
                }
            } else {
                if (recordCount > 0) {
                    ret = expandCallLogList(context, callLogStatus, recordCount);
                } else {
                    ret = expandCallLogList(context, callLogStatus, DEFAULT_REST_RECORD_COUNT);
                }
            }
            // A missing or malformed token is rewrapped as a fresh FULL_SYNC_REQUIRED result, and
            // it is logged here because this path does not fall back to getCallLogList.
            if (ret.errorCode == RestApiErrorCodes.FULL_SYNC_REQUIRED) {
                Logger3.error(TAG,
                        "refreshHistoricalCallLog(): Error -1306; Call log sync token is empty ");
                ret = new RestApiResult(RestApiErrorCodes.FULL_SYNC_REQUIRED);
            }
        } catch (Throwable ex) {
            Logger3.error(TAG,
                    "refreshHistoricalCallLog() : " + ex.getMessage());
        }
        return ret;
    }

    /**
     * Starts a full sync for one status group. A successful result carries the id of the sent
     * request, not call-log data.
     */
    @Override
    public RestApiResult getCallLogList(final Context context,
            int callLogStatus, int recordCount) {
        Logger3.info(TAG, "getCallLogList(): Call log status group: "
                + callLogStatus + "; record count " + recordCount);
        RestApiResult ret = null;
        if (!NetworkUtils.isNetworkAvailable()) {
            Logger3.error(TAG, "getCallLogList(): Network not available... ");
            ret = new RestApiResult(-1);
            return ret;
        }
        if (callLogStatus != 0
                && callLogStatus != 1) {
            Logger3.error(TAG,
                    "getCallLogList(): Error -1304; Invalid call log status group");
            ret = new RestApiResult(-1304);
            return ret;
        }
        // The request is built before the session lookup, so its getResult holds the failure code
        // if sending fails.
        RestRequestCallLogFSync callLogRequest = new RestRequestCallLogFSync(
                context, callLogStatus, recordCount);
        // The session is looked up by the current mailbox id, and null means no usable session,
        // reported as INVALID_SESSION_STATE.
        RestSession rs = RestSession.get(UserSettings.getInstanceFor(context).getCurrentMailboxId());
        if (rs == null) {
            Logger3.error(TAG,
                    "getCallLogList() failed: error -202; Invalid Session State");
            ret = new RestApiResult(RestApiErrorCodes.INVALID_SESSION_STATE);
        } else {
            // A false return means the send failed, and the request object's own result code
            // becomes the returned error.
            if (!rs.sendRequest(callLogRequest)) {
                int err = callLogRequest.getResult();
                Logger3.error(TAG, "getCallLogList() failed: error code: "
                        + err);
                ret = new RestApiResult(err);
                return ret;
            }
            long request_id = callLogRequest.getId();
            ReleaseLogger.verbose(TAG, "getCallLogList() OK: request_id = " + request_id);
            ret = new RestApiResult(request_id);
        }
        return ret;
    }
    
    /**
     * The admin counterpart of getCallLogList. It uses RestRequestAdminCallLogFSync, whose
     * constructor takes recordCount before status and no Context.
     */
    @Override
    public RestApiResult getAdminCallLogList(final Context context, int callLogStatus, int recordCount) {
        Logger3.info(TAG, "getAdminCallLogList(): Call log status group: "
                + callLogStatus + "; record count " + recordCount);
        RestApiResult ret = null;
        if (!NetworkUtils.isNetworkAvailable()) {
            Logger3.error(TAG, "getAdminCallLogList(): Network not available... ");
            ret = new RestApiResult(-1);
            return ret;
        }
        if (callLogStatus != 0
                && callLogStatus != 1) {
            Logger3.error(TAG,
                    "getAdminCallLogList(): Error -1304; Invalid call log status group");
            ret = new RestApiResult(-1304);
            return ret;
        }
        RestRequestAdminCallLogFSync callLogRequest = new RestRequestAdminCallLogFSync(
                recordCount, callLogStatus);
        RestSession rs = RestSession.get(UserSettings.getInstanceFor(context).getCurrentMailboxId());
        if (rs == null) {
            Logger3.error(TAG,
                    "getAdminCallLogList() failed: error -202; Invalid Session State");
            ret = new RestApiResult(RestApiErrorCodes.INVALID_SESSION_STATE);
        } else {
            if (!rs.sendRequest(callLogRequest)) {
                int err = callLogRequest.getResult();
                Logger3.error(TAG, "getAdminCallLogList() failed: error code: "
                        + err);
                ret = new RestApiResult(err);
                return ret;
            }
            long request_id = callLogRequest.getId();
            ReleaseLogger.verbose(TAG, "getAdminCallLogList() OK: request_id = " + request_id);
            ret = new RestApiResult(request_id);
        }
        return ret;
    }

    /**
     * Asks iSyncCallLogList for a count of 0, which picks the request constructor without a record
     * count.
     */
    @Override
    public RestApiResult expandCallLogList(final Context context, final int callLogStatus) {
        Logger3.info(TAG, "expandCallLogList(int, int): call log status group: " + callLogStatus);
        if (!NetworkUtils.isNetworkAvailable()) {
            Logger3.error(TAG, "expandCallLogList(int, int): Network not available... ");
            return new RestApiResult(-1);
        }
        return iSyncCallLogList(context, callLogStatus, 0);
    }

    /**
     * recordCount is passed unchanged, so 0 or less selects ADMIN_LOG_ISYNC_NEW and a positive
     * value selects ADMIN_LOG_ISYNC_OLD. Exceptions from token parsing are not caught on this
     * path.
     */
    @Override
    public RestApiResult expandAdminCallLogList(final Context context,
            int callLogStatus, int recordCount) {
        Logger3.info(TAG, "expandAdminCallLogList(int, int): call log status group: " + callLogStatus);
        if (!NetworkUtils.isNetworkAvailable()) {
            Logger3.error(TAG, "expandCallLogList(int, int): Network not available... ");
            return new RestApiResult(-1);
        }
        return iSyncAdminCallLogList(context, callLogStatus, recordCount);
    }

    @Override
    public RestApiResult expandCallLogList(final Context context,
            final int callLogStatus, int recordCount) {
        Logger3.info(TAG, "expandCallLogList(int, int, int): call log status group: "
                + callLogStatus + "; record count = " + recordCount);
        if (!NetworkUtils.isNetworkAvailable()) {
            Logger3.error(TAG, "expandCallLogList(int, int, int): Network not available... ");
            return new RestApiResult(-1);
        }
        return iSyncCallLogList(context, callLogStatus, recordCount);
    }

    /**
     * Builds an incremental request from the stored general-type token. It returns -1304 for a bad
     * group, FULL_SYNC_REQUIRED when the token is null or empty, and otherwise the session
     * outcome, just as getCallLogList does.
     */
    private RestApiResult iSyncCallLogList(Context context,
            int callLogStatus, int recordCount) {
        if (callLogStatus != 0
                && callLogStatus != 1) {
            Logger3.error(TAG,
                    "iSyncCallLogList(): Error -1304; Invalid call log status group");
            return new RestApiResult(-1304);
        }
        // get sync token from database
        String syncToken = getSyncToken(context, callLogStatus, 0);
        if (TextUtils.isEmpty(syncToken)) {
            Logger3.error(TAG,
                    "iSyncCallLogList(): Error -1306; No Sync Token");
            return new RestApiResult(RestApiErrorCodes.FULL_SYNC_REQUIRED);
        }
        RestRequestCallLogISync callLogRequest;
        // A count of 0 or less means no explicit count, so the three-argument constructor is used.
        if (recordCount > 0) {
            callLogRequest = new RestRequestCallLogISync(context, syncToken,
                    callLogStatus, recordCount);
        } else {
            callLogRequest = new RestRequestCallLogISync(context, syncToken,
                    callLogStatus);
        }
        RestSession rs = RestSession.get(UserSettings.getInstanceFor(context).getCurrentMailboxId());
        RestApiResult ret = null;
        if (rs == null) {
            Logger3.error(TAG,
                    "iSyncCallLogList() failed, error code: -202, Invalid Session State");
            ret = new RestApiResult(RestApiErrorCodes.INVALID_SESSION_STATE);
        } else {
            if (!rs.sendRequest(callLogRequest)) {
                int err = callLogRequest.getResult();
                Logger3.error(TAG, "iSyncCallLogList() failed, error code: "
                        + err);
                ret = new RestApiResult(err);
                return ret;
            }
            long request_id = callLogRequest.getId();
            ReleaseLogger.verbose(TAG, "iSyncCallLogList() OK: request_id = " + request_id);
            ret = new RestApiResult(request_id);
        }
        return ret;
    }
    
    /**
     * Returns the REST_SYNC_TOKEN of the first matching row, or null when the query returns no
     * cursor or no rows. callLogStatus does not affect the query.
     */
    private String getSyncToken(Context context, int callLogStatus,
            int callLogType) {
        String syncToken = null;
        ContentResolver contentResolver = context.getContentResolver();
        long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        Uri tokenUri = UriHelper.buildProviderUriForMailbox(
                "call_log_token", mailboxId);
        // tokens are always looked up for status group 0
        Cursor s = contentResolver.query(tokenUri,
                new String[] { "REST_SYNC_TOKEN" },
                "RCM_STATUS_GROUP = ? AND RCM_CALL_LOG_TYPE = ?",
                new String[] { String.valueOf(0),
                        String.valueOf(callLogType) }, null);
        // The cursor is closed on both paths so it is released whether or not a row matched.
        if (s != null) {
            if (!s.moveToFirst()) {
                s.close();
            } else {
                syncToken = s.getString(0);
                s.close();
            }
        }
        return syncToken;
    }


    /**
     * Clears the stored token only if it still equals the token that failed. A newer token written
     * after the failing request was sent is therefore kept. A null or empty token, or a null
     * context, returns at once.
     */
    public void onInvalidSyncToken(Context context, String currentSyncToken, int callLogType) {
        if (TextUtils.isEmpty(currentSyncToken) || context == null) {
            return;
        }
        synchronized (mLock) {
            // Fixed at 0 to match getSyncToken, which only ever reads group 0 rows.
            final int callLogStatus = 0;
            long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
            ContentResolver contentResolver = context.getContentResolver();
            Uri tokenUri = UriHelper.buildProviderUriForMailbox(
                    "call_log_token", mailboxId);
            Cursor s = contentResolver.query(
                    tokenUri,
                    new String[] { "_id",
                            "REST_SYNC_TOKEN" },
                    "RCM_STATUS_GROUP = ? AND RCM_CALL_LOG_TYPE = ?",
                    new String[] { String.valueOf(callLogStatus),
                            String.valueOf(callLogType) }, null);
            if (s == null) {
                Logger3.warn(
                        TAG,
                        "onInvalidSyncToken(): call log token status group: "
                                + callLogStatus + ", no records");
                return;
            }
            if (!s.moveToFirst()) {
                s.close();
                Logger3.warn(
                        TAG,
                        "onInvalidSyncToken(): call log token status group: "
                                + callLogStatus + ", no records");
                return;
            }
            // Both column indexes come from the projection above, so getColumnIndex finds them.
            long token_id = s.getLong(s
                    .getColumnIndex("_id"));
            String storedSyncToken = s.getString(s
                    .getColumnIndex("REST_SYNC_TOKEN"));
            s.close();
            // An empty stored value means an earlier call already cleared it, so nothing is
            // written.
            if (TextUtils.isEmpty(storedSyncToken)) {
                Logger3.warn(
                        TAG,
                        "onInvalidSyncToken(): call log token status group: "
                                + callLogStatus
                                + ", invalid token already removed.");
                return;
            }
            if (TextUtils.equals(storedSyncToken, currentSyncToken)) {
                ContentValues values = new ContentValues();
                // The row is kept and only its token is blanked. getSyncToken then returns an
                // empty string, which TextUtils.isEmpty treats as missing, so the next sync
                // reports FULL_SYNC_REQUIRED.
                values.put("REST_SYNC_TOKEN", "");
                Uri uri = UriHelper.buildProviderUriForMailboxWithId(
                        "call_log_token", mailboxId,
                        token_id);
                // The update targets the single row by its _id, so other status groups or types
                // are not touched.
                int count = contentResolver.update(uri, values, null, null);
                Logger3.warn(
                        TAG,
                        "onInvalidSyncToken(): call log token status group: "
                                + callLogStatus
                                + "; invalid token removed, count: " + count);
            } else {
                Logger3.warn(
                        TAG,
                        "onInvalidSyncToken(): call log token status group: "
                                + callLogStatus
                                + "; invalid token not equal to stored.");
            }
        }
    }

    /**
     * Sends one delete request for all given ids. A null or empty id array returns -316 before any
     * session lookup.
     */
    @Override
    public RestApiResult deleteCallLog(Context context, String... callLogIds) {
        Logger3.info(TAG, "deleteCallLog...");
        RestApiResult ret = null;
        if (!NetworkUtils.isNetworkAvailable()) {
            Logger3.error(TAG, "deleteCallLog(): Network not available... ");
            ret = new RestApiResult(-1);
            return ret;
        }
        if (callLogIds==null || callLogIds.length<=0) {
            Logger3.error(TAG, "deleteCallLog() failed: error -316: empty call log list");
            ret = new RestApiResult(-316);
            return ret;
        }
        RestRequestDeleteCallLog request = new RestRequestDeleteCallLog(callLogIds);
        RestSession rs = RestSession.get(UserSettings.getInstanceFor(context).getCurrentMailboxId());
        if (rs == null) {
            Logger3.error(TAG,
                    "deleteCallLog() failed: error -202; Invalid Session State");
            ret = new RestApiResult(RestApiErrorCodes.INVALID_SESSION_STATE);
        } else {
          if (!rs.sendRequest(request)) {
              int err = request.getResult();
              Logger3.error(TAG, "deleteCallLog() failed: error: " + err);
              ret = new RestApiResult(err);
              return ret;
          }
          long request_id = request.getId();
          ReleaseLogger.verbose(TAG, "deleteCallLog() OK: request_id = " + request_id);
          ret = new RestApiResult(request_id);
        }
        return ret;
    }
    
    /**
     * The admin incremental sync. After the group check it requires user type 1 and returns -316
     * for any other user type, then reads the type-1 token.
     */
    private RestApiResult iSyncAdminCallLogList(
            Context context, int status,
            int recordCount) {
        if (status != 0 && status != 1) {
            Logger3.error(TAG, "iSyncAdminCallLogList(): Error -1304; Invalid call log status group");
            return new RestApiResult(-1304);
        }
        
        if (UserInfoUtils.getUserType(context) != 1) {
            Logger3.error(TAG,
                    "iSyncAdminCallLogList() failed: error -316; User isn't the admin");
            return new RestApiResult(-316);
        }
        
        RestApiResult ret = null;
        
        // get sync token from database
        String syncToken = getSyncToken(context, status, 1);
        if (TextUtils.isEmpty(syncToken)) {
            Logger3.error(TAG,
                    "iSyncAdminCallLogList(): Error -1306; No Sync Token");
            return new RestApiResult(RestApiErrorCodes.FULL_SYNC_REQUIRED);
        }
        // token has the form "key=value;key=value"
        String[] links = syncToken.split(";");
        
        // Any token that does not split into exactly two segments is treated like a missing token,
        // so the caller can fall back to a full sync.
        if (links.length != 2){
            Logger3.error(TAG, "iSyncAdminCallLogList(): Error -1306; Sync Token Error");
            return new RestApiResult(RestApiErrorCodes.FULL_SYNC_REQUIRED);
        }
  
        // Takes the text after the first "=" of each segment: "a=10;b=20" gives bodyLink 10 and
        // headLink 20. A segment with no "=" or a non-numeric value throws, and the exception
        // reaches the caller.
        long bodyLink = Long.parseLong(links[0].split("=")[1]);
        long headLink = Long.parseLong(links[1].split("=")[1]);
        
        RestRequestAdminCallLogISync callLogRequest = null;
        if (recordCount > 0) {
            // A positive count selects ADMIN_LOG_ISYNC_OLD, and the count is passed to the request
            // with the mode.
            callLogRequest = new RestRequestAdminCallLogISync(headLink, bodyLink,
                    recordCount, status, ADMIN_LOG_ISYNC_OLD);
        } else {
            // Here recordCount is 0 or less and is still passed as is, together with
            // ADMIN_LOG_ISYNC_NEW.
            callLogRequest = new RestRequestAdminCallLogISync(headLink, bodyLink,
                    recordCount, status, ADMIN_LOG_ISYNC_NEW);
        }
        RestSession rs = RestSession.get(UserSettings.getInstanceFor(context).getCurrentMailboxId());
        if (rs == null) {
            Logger3.error(TAG,
                    "iSyncAdminCallLogList() failed, error code: -202, Invalid Session State");
            ret = new RestApiResult(RestApiErrorCodes.INVALID_SESSION_STATE);
        } else {
            if (!rs.sendRequest(callLogRequest)) {
                int err = callLogRequest.getResult();
                Logger3.error(TAG, "iSyncAdminCallLogList() failed, error code: "
                        + err);
                ret = new RestApiResult(err);
                return ret;
            }
            long request_id = callLogRequest.getId();
            ReleaseLogger.verbose(TAG, "iSyncAdminCallLogList() OK: request_id = " + request_id);
            ret = new RestApiResult(request_id);
        }
        
        return ret;
        
    }
    

    /**
     * Checks airplane mode before general connectivity, so that case returns -2 rather than -1.
     * Any exception from sending becomes -999.
     */
    @Override
    public RestApiResult deleleCallLogByFilter(Context context, int filter) {
        RestApiResult ret = null;
        if (NetworkUtils.isAirplaneModeOn(context)) {
            Logger3.error(TAG, "deleleCallLogByFilter(): Airplane Mode network not available... ");
            return new RestApiResult(-2);
        }
        if (!NetworkUtils.isNetworkAvailable()) {
            Logger3.error(TAG, "deleleCallLogByFilter(): Network not available... ");
            return new RestApiResult(-1);

        }
        long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        try {
            ret = deleteCallLogsFromServer(context, mailboxId, filter);
        } catch (Exception ex) {
            Logger3.info(TAG, "deleteCallLogs() " + ex.getMessage());
            ret = new RestApiResult(-999);
        }
        return ret;
    }
    
    /**
     * Wraps the filter in one delete request and sends it through the current mailbox's session.
     * It returns INVALID_SESSION_STATE, the request's error code, or the request id, as the other
     * senders do.
     */
    private RestApiResult deleteCallLogsFromServer(Context context, long mailboxId, int filter)
            throws Exception {
        RestApiResult ret;
        RestRequestDeleteCallLogByFilter request = new RestRequestDeleteCallLogByFilter(filter);
        // The session is looked up again from the current mailbox id rather than from the
        // mailboxId argument.
        RestSession rs = RestSession.get(UserSettings.getInstanceFor(context).getCurrentMailboxId());
        if (rs == null) {
            Logger3.error(TAG, "deleteCallLogByFilter() failed: error -202; Invalid Session State");
            ret = new RestApiResult(RestApiErrorCodes.INVALID_SESSION_STATE);
        } else {
            // On failure, the error comes from the request's own result code, the same as in every
            // other sender in this class.
            if (!rs.sendRequest(request)) {
                int err = request.getResult();
                Logger3.error(TAG, "deleteCallLog() failed: error: " + err);
                ret = new RestApiResult(err);
                return ret;
            }
            long request_id = request.getId();
            ReleaseLogger.verbose(TAG, "deleteCallLog() OK: request_id = " + request_id);
            ret = new RestApiResult(request_id);
        }
        return ret;
    }
    
}
