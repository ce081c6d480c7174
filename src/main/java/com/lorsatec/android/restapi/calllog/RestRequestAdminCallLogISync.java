/*
 * Fetches one window of account-wide call-log records over REST, merges them into the local
 * call_log provider table for the current mailbox, and broadcasts the outcome at most once per
 * instance. The first response comes in through onResponse and onCompletion. In the
 * ADMIN_LOG_ISYNC_NEW mode, when that response reports more pages, CallLogPageRequest objects
 * fetch the following pages and hand each one back through onPageCompletion, which chains the next
 * request. Each page passes through storePerPageData, which adds update or insert operations to a
 * shared list and records a widened date window as a sync token; the list is applied in one batch
 * when the chain ends or fails. A static single-owner lock (LOCK_DB) spans the whole paged run,
 * and a static ReentrantLock with an ownership check (LOCK_OP/UNLOCK_OP) brackets the processing
 * of each page.
 */
package com.lorsatec.android.restapi.calllog;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.CallLogAPI;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.calllog.parses.CallLogFilterResponse;
import com.lorsatec.android.restapi.calllog.parses.CallLogInfo;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.account.AccountResetter;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.CallLogIcons;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;

/**
 * One instance serves one request and, in paging mode, the chain of page requests it spawns, so
 * its counters, token window and operation list carry over from page to page.
 */
public class RestRequestAdminCallLogISync extends RestRequest {
    private static final RestRequest.HttpMethod HTTP_METHOD = RestRequest.HttpMethod.GET;
    /**
     * 15 * 60 * 1000 = 900,000 ms. LOCK_DB uses it both to evict a holder that has kept the lock
     * longer than this and to give up its own wait after this long.
     */
    private static final long MAX_TIME_IN_LOCK_QUEUE = 15L * 60L * 1000L;// 15 mins
    /**
     * 60,000 ms slice for each sSync.wait, so a waiter rechecks the lock and its overall timeout
     * at least once a minute even if no notify reaches it.
     */
    private static final long LOCK_WAKEUP_TIMEOUT = 60L * 1000L;// 1 min
    private final static String TAG = "[RC]RestRequestAdminCallLogISync";
    private final static boolean DEBUG = false;
    /**
     * Keys of rows already stored, loaded once in onCompletion and then reused for every later
     * page, so rows inserted by earlier pages of the same run are not in it.
     */
    private HashSet<RestRequestAdminCallLogISync.CallLogKey>
      call_log_rest_objs = new HashSet<RestRequestAdminCallLogISync.CallLogKey>();

    /**
     * Running totals across all pages of the run; they are only logged.
     */
    private int updated_count = 0;
    private int insert_count = 0;

    /**
     * Counts only the extra missed-folder rows written for newly inserted records; onCompletion
     * uses a zero here to trigger a retry.
     */
    private int missed_insert_count = 0;
    /**
     * Accumulates elapsed-realtime milliseconds spent in onCompletion and onPageCompletion, summed
     * across pages.
     */
    private long processingTime;

    boolean isMissed = false;

    /**
     * Borrowed from CallLogAPIRest.OPS in onCompletion and filled by storePerPageData; it is
     * cleared after each applyBatch attempt.
     */
    private ArrayList<ContentProviderOperation> ops = null;

    /**
     * Set from the constructor's direction argument; statusGroupToString reads 0 as All and any
     * other value as Missed.
     */
    private int mStatusGroup;
    /**
     * Both token bounds start from the constructor times and only widen as storePerPageData sees
     * each record's REST_CSYNC_START.
     */
    private long mTokenFromTime;
    private long mTokenToTime;
    private int mRecordCount;
    private int mSyncType;

    /**
     * Set only after a broadcast goes out, so sendNotification sends at most one broadcast per
     * instance.
     */
    private boolean notificationSent = false;
    /**
     * True when the first response's validation reports further pages; it is cleared when the
     * paged run ends.
     */
    private boolean pagingMode = false;
    /**
     * Number of the page awaited next; onPageCompletion drops any page response whose number
     * differs.
     */
    private int currentPage = 1;

    private StringBuilder mRequestUrlPath;
    private static final String REQUEST_URL_PATH_ALL_COMPANY_CALL_LOG_TEMPLATE = "/restapi/v1.0/account/~/call-log?";
    private CallLogFilterResponse mCallLogFilterResponse;
    private String logTag;
    private String mAction = "com.ixlevan.android.intent.action.ACTION_GET_ALL_COMPANY_CALL_LOG_LIST_DONE";

    // debugging counters
    private static final AtomicLong sDBOpLockNumber = new AtomicLong(0);
    /**
     * Number of instances holding or waiting on the DB lock; it is used only in log output.
     */
    private static final AtomicLong sDBLockNumber = new AtomicLong(0);
    private static final AtomicLong sDBOpLockFails = new AtomicLong(0);
    private static final AtomicLong sDBUnlockFails = new AtomicLong(0);
    private static final AtomicLong sDBOpUnlockFails = new AtomicLong(0);
    /**
     * Shared by all instances; LOCK_OP blocks on it, so page processing is serialized across
     * threads.
     */
    private static final ReentrantLock sOpLock  = new ReentrantLock();
    // needed for synchronization between instances
    private static final Object sSync = new Object();
    /**
     * Id of the instance holding the DB lock, where 0 means free; read and written only inside
     * synchronized (sSync).
     */
    private static long sSyncId = 0;
    /**
     * Elapsed-realtime moment the current holder took the lock; LOCK_DB compares it with
     * MAX_TIME_IN_LOCK_QUEUE to evict a stale holder.
     */
    private static long sSyncLockTime = 0;
    private static final AtomicLong sLockForcingOutFails = new AtomicLong(0);
    private static final AtomicLong sDBLockTimeoutFails = new AtomicLong(0);

    /**
     * Identity of a stored call-log row, used to decide whether an incoming record becomes an
     * update or an insert.
     */
    class CallLogKey {
        String callLogId;
        int direction;
        int statusGroup;
        int folder;

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // The enclosing request instance is part of the hash and of equality, so keys built by
            // different request instances never match; both sides of a lookup are created by the
            // same instance.
            result = prime * result + getOwner().hashCode();
            result = prime * result + direction;
            result = prime * result + ((callLogId == null) ? 0 : callLogId.hashCode());
            result = prime * result + statusGroup;
            result = prime * result + folder;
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
            RestRequestAdminCallLogISync.CallLogKey other = (RestRequestAdminCallLogISync.CallLogKey) obj;
            if (!getOwner().equals(other.getOwner())) {
                return false;
            }
            if (direction != other.direction)
                return false;
            if (callLogId == null) {
                if (other.callLogId != null)
                    return false;
            } else if (!callLogId.equals(other.callLogId))
                return false;
            if (statusGroup != other.statusGroup)
                return false;
            if (folder != other.folder)
                return false;
            return true;
        }

        private RestRequestAdminCallLogISync getOwner() {
            return RestRequestAdminCallLogISync.this;
        }
    }

    /**
     * Initialize start time and end time.
     */
    RestRequestAdminCallLogISync(final long endTime, final long startTime, final int recordCount,
                                 final int direction, final int syncType) {
        // startTime and endTime are epoch milliseconds; a value of 0 is replaced by the current
        // time when the date strings are built.
        super(HTTP_METHOD, TAG, LogHttp.ALL, LogHttp.ALL);

        this.mStatusGroup = direction;
        this.mRecordCount = recordCount;
        this.logTag = mLogTag;
        this.mSyncType = syncType;
        this.mRequestUrlPath = new StringBuilder(REQUEST_URL_PATH_ALL_COMPANY_CALL_LOG_TEMPLATE);
        this.mTokenFromTime = startTime;
        this.mTokenToTime = endTime;
        // Both strings are prepared up front, but each branch below uses only one of them.
        String dateFrom = startTime != 0 ? AccountResetter.formatTimestamp(startTime) : AccountResetter.formatTimestamp(System.currentTimeMillis());
        String dateTo = endTime != 0 ? AccountResetter.formatTimestamp(endTime) : AccountResetter.formatTimestamp(System.currentTimeMillis());
        // NEW mode asks for everything from the formatted endTime up to now with no paging
        // parameters; e.g. endTime 0 gives the current time for both bounds. Any other mode asks
        // for records up to the formatted startTime, limited to page 1 with recordCount entries
        // per page.
        if (mSyncType == CallLogAPIRest.ADMIN_LOG_ISYNC_NEW) {
            String today = AccountResetter.formatTimestamp(System.currentTimeMillis());
            mRequestUrlPath.append("dateTo=")
                    .append(today)
                    .append("&dateFrom=")
                    .append(dateTo);
        } else {
            mRequestUrlPath.append("dateTo=")
                    .append(dateFrom)
                    .append("&page=1&perPage=")
                    .append(recordCount);
        }

    }

    @Override
    public String getPath() {
        // The path is fixed when the instance is created; later pages use
        // CallLogPageRequest.getURI instead.
        return this.mRequestUrlPath.toString();
    }

    @Override
    public void onResponse(Reader reader, InputStream stream, String contentType,
                           String charset, long expirationTime, Header[] headers) throws IOException {
        Logger3.info(TAG, "onResponse(): call log status group: " + statusGroupToString(this.mStatusGroup));
        // The parsed body is kept in mCallLogFilterResponse; its paging block is also read later
        // by onPageCompletion to detect the last page.
        JsonReader jstream = new JsonReader(reader);
        this.mCallLogFilterResponse = new CallLogFilterResponse().parse(jstream);
    }

    /**
     * onCompletion()
     * Save perPage data to db.
     * verify if it is in paging mode. if yes send off request for next page.
     * else
     * send broadcast
     */
    @Override
    public void onCompletion() {
        Logger3.info(TAG, "onCompletion(): call log status group: " + statusGroupToString(this.mStatusGroup));

        // A nonzero result from the transport skips locking and storing entirely, and the
        // broadcast carries that code with success false.
        int error_code = getResult();
        long preProcessingTime = SystemClock.elapsedRealtime();
        Context context = IxleVanApp.getAppContext();
        CallLogAPIRest callLogApi = CallLogAPIRest.getInstance();
        // Save new call logs data from each REST response page into database.
        if (error_code != 0) {
            Logger3.warn(TAG, "onCompletion(): initial error_code: " + error_code);
            sendNotification(context, error_code, mStatusGroup, false);
            Logger3.info(TAG, "onCompletion(): finish");
            return;
        }
        // A positive recordCount selects the H-sync operation list, otherwise the N-sync list;
        // both come from the CallLogAPIRest instance.
        ops = (mRecordCount > 0)
                ? callLogApi.OPS.get(CallLogAPI.H_SYNC_OPS_IDX)
                : callLogApi.OPS.get(CallLogAPI.N_SYNC_OPS_IDX);

        Long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        // Blocks up to MAX_TIME_IN_LOCK_QUEUE while another instance holds the lock; on failure
        // nothing is stored and the failure is broadcast right away.
        if (!LOCK_DB()) {
            Logger3.error(TAG, logTag + ".onCompletion: DB lock failed.");
            setResult(RestApiErrorCodes.PROCESSING_ERROR);
            sendNotification(context, getResult(), mStatusGroup, false);
            return;
        } else if (!LOCK_OP()) {
            // LOCK_OP acquires sOpLock even when it returns false, so UNLOCK_OP must release it
            // here; execution then falls through to apply the empty batch, release the DB lock and
            // broadcast the error.
            Logger3.error(TAG, "[RC]RestRequestAdminCallLogISync.onCompletion: DB operation lock failed.");
            UNLOCK_OP();
            setResult(RestApiErrorCodes.PROCESSING_ERROR);
        } else {
            try {
                try {
                    CallLogFilterResponse response_ext = new CallLogFilterResponse();
                    //Validate the successful response
                    this.pagingMode = response_ext.validation(this.mCallLogFilterResponse, TAG);
                    // Loaded while holding the DB lock, so the snapshot matches what this run will
                    // update.
                    call_log_rest_objs = getOldCallLogInfo(context, mailboxId);
                    storePerPageData(context, this.mCallLogFilterResponse, ops, mailboxId);
                    // Only the NEW mode follows further pages; in any other mode just the first
                    // page is stored.
                    if (mSyncType == CallLogAPIRest.ADMIN_LOG_ISYNC_NEW && this.pagingMode) {
                        RestSession session = RestSession.get(getMailboxId());
                        if (session == null) {
                            Logger3.debug(TAG, logTag + ".onCompletion: session is null");
                            setResult(RestApiErrorCodes.INVALID_SESSION_STATE);
                        } else {
                            // Page 1 is the response just stored, so the chain starts at page 2
                            // with the nextPage link from the first response.
                            currentPage = 2;
                            CallLogPageRequest pageRequest = new CallLogPageRequest(mCallLogFilterResponse.navigation.nextPage, this.currentPage, this);
                            if (session.sendRequest(pageRequest)) {
                                Logger3.info(TAG, logTag + ".onCompletion: request for second page sent");
                                this.processingTime = this.processingTime + (SystemClock.elapsedRealtime() - preProcessingTime);
                                // Returns with the DB lock still held so the rest of the run stays
                                // exclusive; the finally block still releases the op lock, and
                                // onPageCompletion later applies the batch, calls UNLOCK_DB and
                                // broadcasts.
                                return;
                            }
                            // The page request could not be sent, so its status becomes this
                            // request's result and the pages stored so far are applied below.
                            setStatusFrom(pageRequest);
                        }
                    }
                } catch (Throwable e) {
                    Logger3.error(TAG, logTag + ".onCompletion: processing exception : " + e.toString());
                    setResult(RestApiErrorCodes.PROCESSING_ERROR);
                }
            } finally {
                // Runs after the early return above as well, so the op lock is released between
                // pages even while the DB lock stays held.
                if (!UNLOCK_OP()) {
                    Logger3.error(TAG, logTag + ".onCompletion: DB operation unlock failed.");
                    setResult(RestApiErrorCodes.PROCESSING_ERROR);
                }
            }
        }

        Logger3.verbose(TAG, "onCompletion(): " +
                updated_count + " updated call logs;");
        Logger3.verbose(TAG, "onCompletion(): " +
                insert_count + " new call logs; status group: " +
                statusGroupToString(0));
        Logger3.verbose(TAG, "onCompletion(): " +
                missed_insert_count + " new call logs; status group: " +
                statusGroupToString(1));

        // Reached only when no further page request is pending; the collected operations are
        // applied in one batch and success reflects only whether applyBatch threw.
        boolean success = false;
        try {
            ContentResolver resolver = context.getContentResolver();
            // apply the collected call log operations.
            resolver.applyBatch("com.ixlevan.android.provider.rcmprovider", ops);
            success = true;
        } catch (Exception e) {
            Logger3.error(TAG, "Apply Batch Error: " + e.getMessage());
        } finally {
            // The DB lock is released even when applyBatch fails, and the list is emptied so the
            // shared list starts empty next time.
            UNLOCK_DB();
            ops.clear();
        }

        // A missed-group history request with a positive count that inserted no new missed row
        // triggers a retry: the counter goes 1, 2, and each time another request is started
        // without broadcasting; at 3 it falls through to the broadcast.
        if (this.mStatusGroup == 1 &&
                this.mRecordCount > 0 &&
                this.missed_insert_count == 0) {
            callLogApi.incrementAdminHSyncTimes();
            Logger3.verbose(TAG, "onCompletion(): Missed data is not got, request times: " + callLogApi.getAdminHSyncTimes());
            if (callLogApi.getAdminHSyncTimes() < 3){
                // Returns with notificationSent still false; the DB lock was already released
                // above.
                callLogApi.expandAdminCallLogList(context, 1, this.mRecordCount);
                return;
            }
        }

        // Every history request that reaches this point resets the retry counter, whatever its
        // outcome.
        if (this.mRecordCount > 0) {
            callLogApi.setAdminHSyncTimes2Default();
        }

        //Send broadcast
        sendNotification(context, getResult(), this.mStatusGroup, success);
        Logger3.info(TAG, "onCompletion(): finish call log; status group : " +
                statusGroupToString(this.mStatusGroup));
    }

    /**
     * Continue a partially-processed request when another page is complete.
     */
    private void onPageCompletion(CallLogPageRequest pageRequest) {
        // Runs on the completion of each page request; the DB lock taken in onCompletion is still
        // held here and is released on every path below.
        Logger3.info(TAG, logTag + ".onPageCompletion " +
                "{page=" + pageRequest.page + "} with result = "
                + RestApiErrorCodes.getMsg(pageRequest.getResult()));

        long preProcessingTime = SystemClock.elapsedRealtime();
        Context context = IxleVanApp.getAppContext();
        // Returns without applying the collected operations or broadcasting, but still frees the
        // DB lock.
        if (context == null) {
            Logger3.error(TAG, logTag + ".onPageCompletion: Context is null.");
            this.pagingMode = false;
            UNLOCK_DB();
            return;
        }
        // A page reported outside a paged run is not stored; the lock is freed and the page's
        // result is broadcast with success false.
        if (!pagingMode) {
            Logger3.error(TAG, logTag + ".onPageCompletion: however it is not in paging mode.");
            this.processingTime = this.processingTime + (SystemClock.elapsedRealtime() - preProcessingTime);
            UNLOCK_DB();
            sendNotification(context, pageRequest.getResult(), this.mStatusGroup, false);
            return;
        }
        // Guards against a page response arriving out of order: for example, while page 3 is
        // awaited, a page 2 completion ends the run without storing its data.
        if (currentPage != pageRequest.page) {
            Logger3.error(TAG, logTag + ".onPageCompletion: unexpected page " + pageRequest.page);
            this.processingTime = this.processingTime + (SystemClock.elapsedRealtime() - preProcessingTime);
            UNLOCK_DB();
            sendNotification(context, pageRequest.getResult(), this.mStatusGroup, false);
            return;
        }
        if (pageRequest.getResult() == 0) {
            // As in onCompletion, a failed LOCK_OP still leaves sOpLock held, so UNLOCK_OP
            // releases it before the error is recorded.
            if (!LOCK_OP()) {
                Logger3.error(TAG, logTag + ".onPageCompletion: DB operation lock failed.");
                UNLOCK_OP();
                setResult(RestApiErrorCodes.PROCESSING_ERROR);
            } else {
                try {
                    storePerPageData(context, pageRequest.response, ops,
                            UserSettings.getInstanceFor(context).getCurrentMailboxId());

                    // Reads the first page's paging block kept in mCallLogFilterResponse, not this
                    // page's: pageStart 1, pageEnd 30, perPage 100 gives 30 < 100, so no further
                    // page is requested; pageEnd 100 gives 100 < 100 false.
                    Boolean isLastPage = ((this.mCallLogFilterResponse.paging.pageEnd -
                            this.mCallLogFilterResponse.paging.pageStart + 1)
                            < this.mCallLogFilterResponse.paging.perPage);
                    // A further page is requested only when this page carries a non-empty nextPage
                    // link and the check above did not find a last page.
                    if (pageRequest.response.navigation != null &&
                            !TextUtils.isEmpty(pageRequest.response.navigation.nextPage) &&
                            !isLastPage) {
                        RestSession session = RestSession.get(getMailboxId());
                        if (session == null) {
                            Logger3.debug(TAG, logTag + ".onPageCompletion: session is null");
                            setResult(RestApiErrorCodes.INVALID_SESSION_STATE);
                        } else {
                            // Incremented before the request is built, so the next
                            // onPageCompletion expects this number.
                            this.currentPage ++;
                            CallLogPageRequest nextpageRequest = new CallLogPageRequest(pageRequest.response.navigation.nextPage, this.currentPage, this);
                            if (session.sendRequest(nextpageRequest)) {
                                Logger3.info(TAG, logTag + ".onPageCompletion: request sent for page " + this.currentPage);
                                this.processingTime = this.processingTime + (SystemClock.elapsedRealtime() - preProcessingTime);
                                return;
                            } else {
                                // send broadcast
                                setStatusFrom(nextpageRequest);
                            }
                        }
                    } else {
                        Logger3.error(TAG, logTag + ".onPageCompletion: navigation is null or nextPage is null/empty.");
                        setResult(RestApiErrorCodes.PROCESSING_ERROR);
                    }
                } catch (Throwable e) {
                    Logger3.error(TAG, logTag + ".onPageCompletion: processing exception : " + e.toString());
                    setResult(RestApiErrorCodes.PROCESSING_ERROR);
                } finally {
                    if (!UNLOCK_OP()) {
                        Logger3.error(TAG, logTag + ".onPageCompletion: DB operation unlock failed.");
                        setResult(RestApiErrorCodes.PROCESSING_ERROR);
                    }
                }
            }
        } else {
            // A failed page transfer copies its status into this request; the pages stored before
            // it are still applied below.
            setStatusFrom(pageRequest);
            // send broadcast below
        }

        Logger3.verbose(TAG, logTag + ".onCompletion(): " +
                updated_count + " updated call logs;");
        Logger3.verbose(TAG, logTag + ".onCompletion(): " +
                insert_count + " new call logs; status group: " +
                statusGroupToString(0));
        Logger3.verbose(TAG, logTag + ".onCompletion(): " +
                missed_insert_count + " new call logs; status group: " +
                statusGroupToString(1));

        // Runs for every page outcome that does not chain another request, so operations gathered
        // across all stored pages are applied together.
        boolean success = false;
        try {
            ContentResolver resolver = context.getContentResolver();
            // apply the collected call log operations.
            resolver.applyBatch("com.ixlevan.android.provider.rcmprovider", ops);
            success = true;
        } catch (Exception e) {
            Logger3.error(TAG, "Apply Batch Error: " + e.getMessage());
        } finally {
            // Here the list is cleared before the DB lock is released.
            ops.clear();
            UNLOCK_DB();
        }
        // Cleared so that any late page completion is treated as outside a paged run.
        this.pagingMode = false;

        this.processingTime = this.processingTime + (SystemClock.elapsedRealtime() - preProcessingTime);
        // Reports this request's own result, which any page failures above have overwritten.
        sendNotification(context, getResult(), this.mStatusGroup, success);
    }

    /**
     * local page request for paging mode.
     */
    private static class CallLogPageRequest extends RestRequest {
        /**
         * Page number stamped at creation and compared with owner.currentPage when the page
         * completes.
         */
        int page;
        /**
         * Absolute next-page link taken from the previous response's navigation block.
         */
        String uri;
        /**
         * The parent request that stores the data and owns the locks, counters and operation list.
         */
        RestRequestAdminCallLogISync owner;
        /**
         * Stays null if no body is parsed; onPageCompletion reads it only when the page result is
         * 0.
         */
        CallLogFilterResponse response;

        public CallLogPageRequest(String uri, int page, RestRequestAdminCallLogISync owner) {
            // mLogTag is replaced so the log lines for each page show its page number.
            super(HTTP_METHOD, "[RC]RestPhoneNumbersPageRequest", LogHttp.ALL, LogHttp.ALL);
            mLogTag = "[RC]RestRequestAdminCallLogISync{page:" + page + "}";
            this.uri = uri;
            this.owner = owner;
            this.page = page;
        }

        /**
         * Forward processing back to the parent.
         */
        @Override
        public void onCompletion() {
            // All storing, locking and broadcasting happens in the owner; this class only carries
            // the page data back.
            this.owner.onPageCompletion(this);
        }

        @Override
        public String getPath() {
            // Returns null because getURI supplies the full next-page link instead of a path.
            return null;
        }

        @Override
        public String getURI() {
            return uri;
        }

        @Override
        public void onResponse(Reader reader, InputStream stream, String contentType,
                               String charset, long expirationTime, Header[] headers)
                throws IOException {
            Logger3.info("[RC]RestPhoneNumbersPageRequest", mLogTag + ".onResponse");
            // Warn when the response is not JSON.
            if (contentType == null || !contentType.contains("application/json")) {
                Logger3.warn("[RC]RestPhoneNumbersPageRequest", mLogTag + ".onResponse : Invalid content type");
            }
            JsonReader jstream = new JsonReader(reader);
            // A content type other than JSON is only logged; the body is still parsed as JSON.
            response = new CallLogFilterResponse().parse(jstream);
        }
    }

    private String statusGroupToString(int statusGroup) {
        // 0 maps to All and every other value, not only 1, maps to Missed.
        return (statusGroup == 0) ? "All" : "Missed";
    }

    /**
     * Obtain lock for operations on database.
     */
    private boolean LOCK_OP() {
        // Blocks on the shared sOpLock, then checks that this instance also owns the DB lock; on
        // false the ReentrantLock is still held, so callers must call UNLOCK_OP either way.
        long opId = this.getId();
        sDBOpLockNumber.getAndIncrement();
        sOpLock.lock();
        boolean locked = true;
        // sSyncId is read under sSync because LOCK_DB and UNLOCK_DB change it under the same
        // monitor.
        synchronized (sSync) {
            if (sSyncId != opId) {// unexpected
                locked = false;
            }
        }
        if (!locked) {
            sDBOpLockFails.getAndIncrement();
        }
        return locked;
    }

    /**
     * Obtain lock for synchronized operations.
     * Ensures that only 1 ISync instance can process at a moment.
     * waits for current instance to finish
     */
    private boolean LOCK_DB() {
        // Returns true at once if the lock is free or already held by this instance. Otherwise it
        // evicts a holder older than 15 minutes, then waits in 1-minute slices until the lock is
        // free or 15 minutes of its own waiting have passed.
        boolean locked = true;
        long waitBegTime = SystemClock.elapsedRealtime();
        long isyncId = this.getId();
        synchronized (sSync) {
            // Free lock: the holder is recorded and the timestamp starts the holder's 15-minute
            // limit.
            if (sSyncId == 0) {// ok
                sDBLockNumber.getAndIncrement();
                Logger3.debug(TAG, "LOCK_DB acquired by id:" + isyncId +
                        "; locks:" + sDBLockNumber.get());
                sSyncId = isyncId;
                sSyncLockTime = SystemClock.elapsedRealtime();
                return true;
            } else if (sSyncId == isyncId) {// already held by this instance
                return true;
            } else if (SystemClock.elapsedRealtime() - sSyncLockTime > MAX_TIME_IN_LOCK_QUEUE) {
                // current locker is busy for too long time - forcing out
                Logger3.error(TAG, "LOCK_DB current locker:" + sSyncId +
                        " is executing for long time - forcing out" +
                        "; locks:" + sDBLockNumber.get());
                // Marks the lock free so the wait loop below takes it on its first pass, and drops
                // the evicted holder from the counter.
                sSyncId = 0;
                sLockForcingOutFails.getAndIncrement();
                // counter is not incremented yet - will be incremented later
                if (sDBLockNumber.decrementAndGet() < 0) {// sanity check
                    // Keeps the counter from going negative after several evictions.
                    sDBLockNumber.set(0);
                }
            }
            // make ready for waiting
            sDBLockNumber.getAndIncrement();

            // Only a busy lock is logged; after an eviction sSyncId is already 0 and the loop
            // returns at once.
            if (sSyncId != 0) {
                Logger3.debug(TAG, "LOCK_DB waiting for id:" + isyncId +
                        "; current:" + sSyncId +
                        "; locks:" + sDBLockNumber.get());
            }
            // waiting
            while (true) {
                // Rechecked after every wakeup, because notify from UNLOCK_DB wakes only one
                // waiter and the others rely on the 1-minute timeout.
                if (sSyncId == 0) {// ok
                    sSyncId = isyncId;
                    sSyncLockTime = SystemClock.elapsedRealtime();
                    Logger3.debug(TAG, "LOCK_DB acquired after waiting for id:" + isyncId +
                            "; locks:" + sDBLockNumber.get());
                    return true;
                }

                // some other instance
                try {
                    // wait releases the sSync monitor so the holder can enter UNLOCK_DB; an
                    // interrupt is swallowed and simply leads to the next check.
                    sSync.wait(LOCK_WAKEUP_TIMEOUT);
                } catch (InterruptedException e) {
                }

                // timeout
                if (SystemClock.elapsedRealtime() - waitBegTime > MAX_TIME_IN_LOCK_QUEUE) {
                    // Gives up after 15 minutes measured from waitBegTime, undoing the increment
                    // made before waiting; eviction of a stale holder is checked only on entry,
                    // not inside this loop.
                    sDBLockNumber.decrementAndGet();
                    sDBLockTimeoutFails.getAndIncrement();
                    Logger3.error(TAG, "LOCK_DB waiting timeout expired for id:" + isyncId +
                            "; current:" + sSyncId +
                            "; locks:" + sDBLockNumber.get() + "; reset to 0");
                    locked = false;
                    break;
                }
            }
        }

        return locked;
    }

    /**
     * Releases lock for DB operators
     */
    private boolean UNLOCK_OP() {
        // The returned flag tells whether this instance still owns the DB lock; sOpLock is
        // released regardless.
        long curid = this.getId();
        boolean locked = true;
        synchronized (sSync) {
            if (sSyncId != curid) {// unexpected
                locked = false;
            }
        }

        if (!locked) {
            sDBOpUnlockFails.getAndIncrement();
        }

        // The counter is decremented before the unlock attempt, whether or not the unlock
        // succeeds.
        sDBOpLockNumber.getAndDecrement();
        try {
            // ReentrantLock.unlock throws IllegalMonitorStateException when the calling thread
            // does not hold the lock; it is logged instead of propagating.
            sOpLock.unlock();
        } catch (java.lang.IllegalMonitorStateException e) {
            Logger3.error(TAG, "UNLOCK_OP : unexpected exception : " + e.toString());
        }
        return locked;
    }

    /**
     * Releases external lock
     */
    private void UNLOCK_DB() {
        // Only the recorded owner can release; a call from any other instance is logged and
        // counted, and leaves the lock as it is.
        long curSyncId = this.getId();
        synchronized (sSync) {
            if (sSyncId != curSyncId) {//unexpected
                Logger3.warn(TAG, "UNLOCK_DB for id:" + curSyncId + "; but owner is " + sSyncId);
                sDBUnlockFails.getAndIncrement();
            } else {
                // release lock
                sSyncId = 0;
                sDBLockNumber.getAndDecrement();
                Logger3.debug(TAG, "UNLOCK_DB released by id:" + curSyncId +
                        "; locks:" + sDBLockNumber.get());
                // Wakes one thread blocked in LOCK_DB's wait; any others find the lock on their
                // next timed wakeup.
                sSync.notify();// notify waiting others
            }
        }
    }

    private void sendNotification(Context context,
                                  int error_code, int category, boolean success) {

        // Later calls are ignored once a broadcast has gone out, so early error paths and the
        // final report never both broadcast.
        if (this.notificationSent) {
            return;
        }

        Intent iAction = new Intent(this.mAction);
        iAction.putExtra("com.ixlevan.android.intent.extra.EXTRA_CALL_LOG_API_ERROR_CODE", error_code);
        iAction.putExtra("com.ixlevan.android.intent.extra.EXTRA_CALL_LOG_STATUS_GROUP", category);
        iAction.putExtra("com.ixlevan.android.intent.extra.EXTRA_CALL_LOG_SUCCESS", success);
        try {
            if (getResult() == 0) {
                long currentTime = System.currentTimeMillis();
            }
            if (error_code == 0) {
                // The admin last-sync timestamp is saved only when the caller's error code is 0,
                // independent of the success flag.
                RcmProviderHelper.saveAdminCallLogLastSyncTimestamp(context, System.currentTimeMillis());
            }
            // notificationSent is set only after sendBroadcast returns, so a failed send leaves
            // later calls free to try again.
            context.sendBroadcast(iAction);
            this.notificationSent = true;
        } catch (Throwable e) {
            Logger3.error(TAG, logTag + ".onCompletion: broadcast sending failed: " + e.toString());
        }
    }

    /**
     * Gets existing call log from database
     */
    private HashSet<RestRequestAdminCallLogISync.CallLogKey> getOldCallLogInfo(Context context, Long mailboxId) {
        // Keys all rows of this mailbox with a REST id whose RCM_REST_API and RCM_LOG_TYPE are
        // both 1; an empty set means every incoming record will be inserted.
        HashSet<RestRequestAdminCallLogISync.CallLogKey> getOldCallLogInfo = new HashSet<>();
        Cursor callLogCursor = context.getContentResolver().query(
                UriHelper.buildProviderUriForMailbox("call_log", mailboxId.longValue()),
                new String[]{
                        "REST_CALL_LOG_ID",
                        "RCM_FOLDER",
                        "REST_CSYNC_DIRECTION",
                        "RCM_LOG_TYPE"},
                "REST_CALL_LOG_ID IS NOT NULL AND RCM_REST_API = ? AND RCM_LOG_TYPE = ?",
                new String[]{String.valueOf(1), String.valueOf(1)},
                null);

        // moveToNext on a fresh cursor moves to the first row, so a cursor with no rows skips the
        // loop and yields an empty set.
        if (callLogCursor != null && callLogCursor.moveToNext()) {
            do {
                RestRequestAdminCallLogISync.CallLogKey key = new RestRequestAdminCallLogISync.CallLogKey();
                key.callLogId = callLogCursor.getString(0);
                // Column order follows the projection: RCM_FOLDER goes into statusGroup,
                // REST_CSYNC_DIRECTION into direction, and RCM_LOG_TYPE into folder, which the
                // selection fixes at 1.
                key.statusGroup = callLogCursor.getInt(1);
                key.direction = callLogCursor.getInt(2);
                key.folder = callLogCursor.getInt(3);
                getOldCallLogInfo.add(key);
            } while (callLogCursor.moveToNext());
        }
        // The cursor is closed after the rows are read; an empty result still reaches this close.
        if (callLogCursor != null && !callLogCursor.isClosed()) {
            callLogCursor.close();
        }
        return getOldCallLogInfo;
    }

    /**
     * Separates update and insert call logs for single page.
     * Updates the sync token.
     */
    private void storePerPageData(Context context, CallLogFilterResponse response4stored,
                                  ArrayList<ContentProviderOperation> OPS, Long mailboxID) {

        // Turns each record into operations on OPS, to be applied later in one batch, and widens
        // the token window; the token row itself is written right away, not through OPS.
        for (CallLogInfo rest_call_log : response4stored.mCallLogList) {

            // Built to match keys from getOldCallLogInfo: statusGroup is compared with the stored
            // RCM_FOLDER and folder with the stored RCM_LOG_TYPE, which is always 1.
            RestRequestAdminCallLogISync.CallLogKey rest_obj = new RestRequestAdminCallLogISync.CallLogKey();
            rest_obj.callLogId = rest_call_log.id;
            rest_obj.statusGroup = this.mStatusGroup;
            rest_obj.direction = rest_call_log.direction_ini;
            rest_obj.folder = 1;
            // update call log
            if (this.call_log_rest_objs.contains(rest_obj)) {
                // Records whose values come back null are skipped and neither counted nor used for
                // the token window.
                ContentValues vals = rest_call_log.fillCallLogContentValues();
                if (vals == null) {
                    continue;
                }
                vals = rest_call_log.fillCallLogContentValues4Bind(vals);
                // Widens the token window; e.g. a window of 1000..5000 with a synctime of 7000
                // becomes 1000..7000. A missing REST_CSYNC_START unboxes null and throws, which
                // the callers turn into PROCESSING_ERROR.
                Long synctime = vals.getAsLong("REST_CSYNC_START");
                if (synctime > this.mTokenToTime) {
                    this.mTokenToTime = synctime;
                }
                if (synctime < this.mTokenFromTime) {
                    this.mTokenFromTime = synctime;
                }

                // The update matches the row by REST id and mailbox in every folder, so an
                // existing call and its missed-folder copy both receive the new values.
                OPS.add(ContentProviderOperation.newUpdate(UriHelper.buildProviderUri("call_log"))
                        .withValues(vals)
                        .withSelection(
                                "RCM_REST_API = ? AND REST_CALL_LOG_ID = ?  AND mailboxId = ?",
                                new String[]{
                                        String.valueOf(1),
                                        rest_call_log.id,
                                        String.valueOf(mailboxID)
                                }).build());
                this.updated_count++;
            } else {
                // New record: values are built again from the record, without the update path's
                // changes.
                ContentValues vals = rest_call_log.fillCallLogContentValues();
                if (vals == null) {
                    continue;
                }
                Long synctime = vals.getAsLong("REST_CSYNC_START");
                if (synctime > this.mTokenToTime) {
                    this.mTokenToTime = synctime;
                }
                if (synctime < this.mTokenFromTime) {
                    this.mTokenFromTime = synctime;
                }

                // insert into call log table
                vals.put("mailboxId", mailboxID);
                // The main copy goes to folder 0 (All); a missed call gets a second copy in folder
                // 1 below.
                vals.put("RCM_FOLDER", Integer.valueOf(0));
                vals.put("RCM_LOG_TYPE", Integer.valueOf(1));

                vals = rest_call_log.fillCallLogContentValues4Bind(vals);
                OPS.add(ContentProviderOperation.newInsert(UriHelper.buildProviderUri("call_log"))
                        .withValues(vals)
                        .build());
                this.insert_count++;

                // The missed test uses the result and direction already in the bound values; a
                // missing entry unboxes null and throws.
                Integer syncResult = (Integer) vals.get("REST_CSYNC_RESULT");
                Integer syncDirection = (Integer) vals.get("REST_CSYNC_DIRECTION");
                this.isMissed = CallLogIcons.isFailureCode(syncResult.intValue(), syncDirection.intValue());
                if (this.isMissed) {
                    // Values are rebuilt for the second insert so it does not carry the folder 0
                    // setting put on the first copy.
                    vals = rest_call_log.fillCallLogContentValues();
                    if (vals == null) {
                        continue;
                    }
                    vals.put("mailboxId", mailboxID);
                    vals.put("RCM_FOLDER", Integer.valueOf(1));
                    vals.put("RCM_LOG_TYPE", Integer.valueOf(1));
                    vals = rest_call_log.fillCallLogContentValues4Bind(vals);
                    OPS.add(ContentProviderOperation.newInsert(UriHelper.buildProviderUri("call_log"))
                            .withValues(vals)
                            .build());
                    this.missed_insert_count++;
                }
            }
        }

        // insert or update records in call log token table
        if (response4stored.mCallLogList.size() > 0) {
            // Stored as raw millisecond bounds, e.g. dateFrom=1000;dateTo=7000; an empty page
            // writes no token.
            String token = "dateFrom=" + this.mTokenFromTime +
                    ";dateTo=" + this.mTokenToTime;

            ContentValues toke = new ContentValues();
            toke.put("mailboxId", mailboxID);
            toke.put("REST_SYNC_TOKEN", token);
            toke.put("RCM_CALL_LOG_TYPE", Integer.valueOf(1));
            toke.put("REST_SYNC_TIME", Long.valueOf(System.currentTimeMillis()));
            // One token row per mailbox for status group 0 and log type 1 is kept, whatever
            // mStatusGroup is: an existing row is updated in place, otherwise a new one is
            // inserted.
            Cursor cursor = context.getContentResolver().query(
                    UriHelper.buildProviderUriForMailbox("call_log_token", mailboxID.longValue()),
                    new String[]{"_id"},
                    "RCM_STATUS_GROUP = ? AND RCM_CALL_LOG_TYPE = ?",
                    new String[]{String.valueOf(0),
                            String.valueOf(1)}, null);
            if (cursor != null && cursor.moveToFirst()) {
                long tokenID = cursor.getLong(0);
                if (!cursor.isClosed()) {
                    cursor.close();
                }
                // The update URI is built from the current mailbox in UserSettings, while the
                // selection uses the mailboxID argument.
                context.getContentResolver().update(
                        UriHelper.buildProviderUriForMailbox(
                                "call_log_token",
                                UserSettings.getInstanceFor(context).getCurrentMailboxId()),
                        toke,
                        "mailboxId = ? AND _id = ? ",
                        new String[]{
                                String.valueOf(mailboxID),
                                String.valueOf(tokenID),
                        });
            } else {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                // A new token row is filed under status group 0 so the query above finds it on the
                // next page or run.
                toke.put("RCM_STATUS_GROUP", Integer.valueOf(0));
                context.getContentResolver().insert(
                        UriHelper.buildProviderUri("call_log_token"),
                        toke);
            }
        }
    }
}
