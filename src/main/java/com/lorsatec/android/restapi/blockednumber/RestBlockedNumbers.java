/*
 * Keeps a per-mailbox local copy of the account's blocked phone numbers in step with a REST list
 * that may span several pages. A GET request parses the JSON reply into a page of records keyed by
 * phone number. On completion every stored row is first flagged unprocessed. Each page's records
 * are then matched against the stored rows, which are rewritten or inserted with the flag set;
 * after the last page every row still unflagged is deleted and duplicate numbers are pruned.
 * Follow-up pages come from a nested request that hands its result back to the parent. A static
 * owner lock is held from the first page's processing until the last page finishes, a short
 * operation lock guards each batch of database work, and a broadcast reports the outcome at most
 * once per instance.
 */
package com.lorsatec.android.restapi.blockednumber;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.text.TextUtils;

import com.google.gson.stream.JsonReader;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.RestRequestNavigation;
import com.lorsatec.android.restapi.RestRequestPaging;
import com.lorsatec.android.restapi.RestSession;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.ui.TextFormatUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;

/**
 * Each instance drives one sync for one mailbox. The fields below carry state from the first
 * response through every follow-up page callback, and only pagingMode is reset at the end.
 */
public class RestBlockedNumbers extends RestRequest {


    private static final String LOG_TAG = "[RC]RestBlockedNumbers";
    private String logTag;

    /**
     * Set to true whenever a delete, insert or content update touches at least one row; it is
     * passed in the completion broadcast.
     */
    private boolean wasDataUpdated;
    /**
     * Counters of rows removed, rewritten with changed content, and inserted, summed over all
     * pages; they are only logged by sendNotification.
     */
    private int deleted = 0;
    private int updated = 0;
    private int added = 0;
    /**
     * True only between a validated multi-page first response and the end of the sync;
     * onPageCompletion rejects any page callback that arrives while it is false.
     */
    private boolean pagingMode = false;
    /**
     * Mailbox id given to the constructor, used for page requests, the stored poll time and the
     * completion object; the database calls use getMailboxId() instead.
     */
    private long account;
    /**
     * Milliseconds spent inside the callbacks, summed over the first response and every page, so
     * network waits are excluded; requestStartTime is used only to log total elapsed time.
     */
    private long processingTime;
    private long requestStartTime;
    /**
     * currentPage is the page number the next page callback must carry; totalPages is copied from
     * the first page's paging data once paging mode is confirmed.
     */
    private int currentPage = 1;
    private int totalPages = 1;
    /**
     * Guards sendNotification so the broadcast goes out at most once; it is set only after a
     * successful send.
     */
    private boolean notificationSent = false;

    /**
     * Parsed body of the first response; it stays null if no body was parsed.
     */
    private BlockedNumbersPage blockedNumbersPage;


    public boolean wasDataUpdated() {
        return wasDataUpdated;
    }


    /**
     * Builds the first-page request for one mailbox and records its start time for the total-time
     * figure in the completion log.
     */
    public RestBlockedNumbers(long mailboxId) {
        super(HttpMethod.GET, "blocked-number(" + mailboxId + ")", LogHttp.HEADER_ONLY, LogHttp.ALL);
        logTag = mLogTag;
        account = mailboxId;
        requestStartTime = android.os.SystemClock.elapsedRealtime();
    }


    /**
     * Starts a sync if the mailbox has a REST session. The poll time is stored as now before
     * sending and reset to 0 if sending fails; once the request completes, sendNotification
     * overwrites it again. Any throwable is logged and swallowed, so callers get no failure
     * signal.
     */
    public static void updateBlockedNumbersList(Context context, long mailboxId) {
        try {
            RestSession session = RestSession.get(mailboxId);
            if (session == null) {
                Logger3.warn(LOG_TAG, "updateBlockedNumbersList(): no rest session for mailboxId:" + mailboxId);
            } else {
                RestBlockedNumbers securityLevel = new RestBlockedNumbers(mailboxId);
                RcmProviderHelper.saveRcmLastRestBlockedNumbersPollTime(context, System.currentTimeMillis(), mailboxId);
                if (!session.sendRequest(securityLevel)) {
                    Logger3.warn(LOG_TAG, "updateBlockedNumbersList(): request sending failed : " + RestApiErrorCodes.getMsg(securityLevel.getResult()));
                    RcmProviderHelper.saveRcmLastRestBlockedNumbersPollTime(context, 0, mailboxId);
                }
            }
        } catch (Throwable t) {
            Logger3.errorWithStack(LOG_TAG, "updateBlockedNumbersList(): exception : " + t.toString(), t);
        }
    }


    /**
     * Runs after the first response. On a good result it takes the owner lock, then the operation
     * lock, and applies the page. A missing or empty record list deletes every stored row for the
     * mailbox, and a single page is applied and finished at once. A valid multi-page reply sends a
     * request for page two and returns still holding the owner lock, leaving release and broadcast
     * to onPageCompletion.
     */
    @Override
    public void onCompletion() {
        Logger3.info(LOG_TAG, logTag + ".onCompletion : result = " + RestApiErrorCodes.getMsg(getResult()));
        // Start of this callback's processing; the span is added to processingTime on every exit.
        long activityStartTime = SystemClock.elapsedRealtime();
        Context context = IxleVanApp.getAppContext();
        if (context == null) {
            Logger3.error(LOG_TAG, logTag + ".onCompletion: Context is null.");
        } else {
            long mailboxId = getMailboxId();
            // A non-zero result from the network stage skips all database work but still reaches
            // the broadcast below, which then stores a poll time of 0.
            if (getResult() == 0) {
                // LOCK_DB returns false only after waiting MAX_TIME_IN_LOCK_QUEUE; nothing is
                // released on this path because nothing was taken.
                if (!LOCK_DB()) {
                    Logger3.error(LOG_TAG, logTag + ".onCompletion: DB lock failed.");
                    setResult(RestApiErrorCodes.PROCESSING_ERROR);
                } else {
                    if (!LOCK_OP()) {
                        Logger3.error(LOG_TAG, logTag + ".onCompletion: DB operation lock failed.");
                        setResult(RestApiErrorCodes.PROCESSING_ERROR);
                    } else {
                        // Labeled block: each break skips the remaining steps, runs the finally
                        // that releases the operation lock, and continues to UNLOCK_DB and the
                        // broadcast.
                        processing:
                        {
                            try {
                                // A null page also lands here, so a reply with no parsed body is
                                // handled like an empty list from the server and clears every row
                                // for the mailbox.
                                if (blockedNumbersPage == null
                                        || blockedNumbersPage.records == null
                                        || blockedNumbersPage.records.isEmpty()) {
                                    Logger3.verbose(LOG_TAG, logTag + ".onCompletion: Remove previous records as server returns none.");

                                    // A null selection deletes every row under the mailbox URI.
                                    int delCount = context.getContentResolver()
                                            .delete(UriHelper.buildProviderUriForMailbox("blocked_numbers", mailboxId), null, null);
                                    if (delCount > 0) {
                                        deleted += delCount;
                                        wasDataUpdated = true;
                                    }
                                    break processing;
                                }
                                // false also covers a single-page response and any failed check.
                                // Only a response without further pages is then treated as the
                                // complete list, so stored rows absent from it are deleted at once.
                                pagingMode = validation();
                                if (pagingMode) {
                                    Logger3.info(LOG_TAG, logTag + ".onCompletion: paging mode.");
                                    totalPages = blockedNumbersPage.paging.totalPages;
                                } else {
                                    Logger3.debug(LOG_TAG, logTag + ".onCompletion: not paging mode.");
                                }

                                // Must run before processPage: it clears REST_processed on every
                                // stored row, so only rows matched or inserted during this sync
                                // carry the flag when the unflagged rows are deleted.
                                markForProcessing(context);
                                // Throws IOException on an empty page or a failed write; the catch
                                // below turns that into PROCESSING_ERROR, and no rows are deleted.
                                processPage(context, blockedNumbersPage);

                                if (!pagingMode) {
                                    // Reached when validation failed on a reply that still reports
                                    // more than one page, e.g. page 1 of 150, which exceeds the
                                    // 100-page cap. Page one's rows are already written, but the
                                    // other stored rows keep REST_processed = 0 and are not
                                    // deleted.
                                    if (blockedNumbersPage.paging != null && blockedNumbersPage.paging.totalPages > 1) {
                                        Logger3.error(LOG_TAG, logTag + ".onCompletion: multi-page response not accepted, stored records kept.");
                                        setResult(RestApiErrorCodes.PROCESSING_ERROR);
                                        break processing;
                                    }
                                    // Single-page case: the page is the whole list, so unmatched
                                    // rows go now.
                                    deleteUnProcessedItemsAndCheckConsistency(context);
                                    Logger3.info(LOG_TAG, logTag + ".onCompletion: done.");
                                    break processing;
                                }

                                // The session is needed again to send follow-ups; without one the
                                // sync ends with INVALID_SESSION_STATE after page one is applied
                                // and before anything is deleted.
                                RestSession session = RestSession.get(getMailboxId());
                                if (session == null) {
                                    Logger3.debug(LOG_TAG, logTag + ".onCompletion: session is null");
                                    setResult(RestApiErrorCodes.INVALID_SESSION_STATE);
                                    break processing;
                                }
                                // for new request we increase page number right here
                                currentPage = 2;
                                // Follows the server's nextPage URI rather than building a page
                                // query; validation already checked that it is non-empty.
                                BlockedNumberPageRequest req = new BlockedNumberPageRequest(account, blockedNumbersPage.navigation.nextPage, 2, this);
                                // If sending fails, the child's status is copied onto this request
                                // so the broadcast reports it.
                                if (!session.sendRequest(req)) {
                                    setStatusFrom(req);
                                } else {
                                    Logger3.info(LOG_TAG, logTag + ".onCompletion: request for second page sent");
                                    // Returns still owning the owner lock: the finally releases
                                    // only the operation lock, and UNLOCK_DB plus the broadcast
                                    // are deferred to the page callbacks.
                                    processingTime += SystemClock.elapsedRealtime() - activityStartTime;
                                    return;
                                }
                            } catch (Throwable t) {
                                // Any exception, including the IOException from the processing
                                // helpers, ends the sync with PROCESSING_ERROR; rows already
                                // written stay as they are.
                                Logger3.error(LOG_TAG, logTag + ".onCompletion: processing exception : " + t.toString());
                                setResult(RestApiErrorCodes.PROCESSING_ERROR);
                            } finally {
                                // Runs on every exit from the try, including the early return
                                // after page two is requested, so the operation lock is not held
                                // across a network wait.
                                if (!UNLOCK_OP()) {
                                    Logger3.error(LOG_TAG, logTag + ".onCompletion: DB operation unlock failed.");
                                    setResult(RestApiErrorCodes.PROCESSING_ERROR);
                                }
                            }
                        }
                    }
                    // Reached on every path that took the owner lock except the hand-over to page
                    // requests.
                    UNLOCK_DB();
                }
            }
            // Clearing paging mode makes any late page callback for this instance take the
            // not-in-paging-mode path.
            pagingMode = false;
            processingTime += SystemClock.elapsedRealtime() - activityStartTime;
            sendNotification(context);
        }
    }

    /**
     * Follow-up request for one page of the list. It fetches the absolute URI taken from the
     * previous page's navigation data, keeps its own parsed page, and routes its completion to the
     * parent, so all database work, counters and lock ownership stay keyed to the parent's id.
     */
    private static class BlockedNumberPageRequest extends RestRequest {

        String uri;
        int pageNumber;
        BlockedNumbersPage page;
        RestBlockedNumbers parent;

        public BlockedNumberPageRequest(long account, String incomingUri, int incomingPageNumber, RestBlockedNumbers parentRequest) {
            super(HttpMethod.GET, "blocked-number-page(" + account + ")", LogHttp.HEADER_ONLY, LogHttp.ALL);
            // Adds the page number to the inherited log tag so page requests can be told apart in
            // logs.
            this.mLogTag = mLogTag + "{page:" + incomingPageNumber + "}";
            uri = incomingUri;
            parent = parentRequest;
            pageNumber = incomingPageNumber;
        }

        @Override
        public void onCompletion() {
            this.parent.onPageCompletion(this);
        }

        /**
         * No path is supplied; getURI below gives the full address instead.
         */
        @Override
        public String getPath() {
            return null;
        }

        @Override
        public String getURI() {
            return uri;
        }

        /**
         * A non-JSON content type is only logged and parsing is attempted anyway; errors raised by
         * the JSON reader propagate out of this method.
         */
        @Override
        public void onResponse(Reader reader, InputStream is, String contentType, String contentEncoding, long length, Header[] headers) throws IOException {
            Logger3.info(RestBlockedNumbers.LOG_TAG + "Page", mLogTag + ".onResponse");
            if (contentType == null || !contentType.contains("application/json")) {
                Logger3.warn(RestBlockedNumbers.LOG_TAG + "Page", mLogTag + ".onResponse : Invalid content type");
            }
            page = RestBlockedNumbers.parseResponse(mLogTag, reader);
        }
    }

    /**
     * Handles each follow-up page on the parent instance. A callback outside paging mode or with
     * an unexpected page number releases the owner lock and broadcasts without touching the data.
     * A good page is applied; the last page triggers deletion of unmatched rows, and any other
     * page requests the next one and returns still holding the owner lock.
     */
    private void onPageCompletion(BlockedNumberPageRequest req) {

        Logger3.info(LOG_TAG, logTag + ".onPageCompletion {page=" + req.pageNumber + "} with result = " + RestApiErrorCodes.getMsg(req.getResult()));
        long activityStartTime = SystemClock.elapsedRealtime();
        Context context = IxleVanApp.getAppContext();
        // Without a context no broadcast can be sent, so this path only ends paging mode and
        // releases the owner lock.
        if (context == null) {
            Logger3.error(LOG_TAG, logTag + ".onPageCompletion: Context is null.");
            pagingMode = false;
            UNLOCK_DB();
            return;
        }
        if (!pagingMode) {
            Logger3.error(LOG_TAG, logTag + ".onPageCompletion: however it is not in paging mode.");
            processingTime += SystemClock.elapsedRealtime() - activityStartTime;
            UNLOCK_DB();
            sendNotification(context);
        } else if (currentPage != req.pageNumber) {
            Logger3.error(LOG_TAG, logTag + ".onPageCompletion: unexpected page " + req.pageNumber);
            processingTime += SystemClock.elapsedRealtime() - activityStartTime;
            UNLOCK_DB();
            sendNotification(context);
        } else {
            // The owner lock taken in onCompletion is still held here, so only the operation lock
            // is needed.
            if (req.getResult() == 0) {
                if (!LOCK_OP()) {
                    Logger3.error(LOG_TAG, logTag + ".onPageCompletion: DB operation lock failed.");
                    setResult(RestApiErrorCodes.PROCESSING_ERROR);
                } else {
                    processing:
                    {
                        try {
                            // An empty follow-up page only logs a warning but still ends the sync:
                            // the code after the block releases both locks and broadcasts with the
                            // current result, and no unflagged rows are deleted.
                            if (req.page == null || req.page.records == null || req.page.records.isEmpty()) {
                                Logger3.warn(LOG_TAG, logTag + ".onPageCompletion: empty records.");
                                break processing;
                            }
                            processPage(context, req.page);
                            // With totalPages 3, page 2 goes on to request page 3, and page 3
                            // finishes the sync here.
                            if (currentPage >= totalPages) {
                                deleteUnProcessedItemsAndCheckConsistency(context);
                                Logger3.info(LOG_TAG, logTag + ".onPageCompletion: done.");
                                break processing;
                            }
                            if (req.page.navigation == null || TextUtils.isEmpty(req.page.navigation.nextPage)) {
                                Logger3.error(LOG_TAG, logTag + ".onPageCompletion: navigation is null or nextPage is null/empty.");
                                setResult(RestApiErrorCodes.PROCESSING_ERROR);
                                break processing;
                            }
                            RestSession session = RestSession.get(getMailboxId());
                            if (session == null) {
                                Logger3.debug(LOG_TAG, logTag + ".onPageCompletion: session is null");
                                setResult(RestApiErrorCodes.INVALID_SESSION_STATE);
                                break processing;
                            }
                            // Advanced before sending so the next callback's pageNumber equals
                            // currentPage.
                            currentPage++;
                            BlockedNumberPageRequest newReq = new BlockedNumberPageRequest(account, req.page.navigation.nextPage, currentPage, this);
                            if (!session.sendRequest(newReq)) {
                                setStatusFrom(newReq);
                            } else {
                                //success for this page, and sent request for next
                                Logger3.info(LOG_TAG, logTag + ".onPageCompletion: request sent for page " + currentPage);
                                processingTime += SystemClock.elapsedRealtime() - activityStartTime;
                                return;
                            }
                        } catch (Throwable t) {
                            Logger3.error(LOG_TAG, logTag + ".onPageCompletion: processing exception : " + t.toString());
                            setResult(RestApiErrorCodes.PROCESSING_ERROR);
                        } finally {
                            if (!UNLOCK_OP()) {
                                Logger3.error(LOG_TAG, logTag + ".onPageCompletion: DB operation unlock failed.");
                                setResult(RestApiErrorCodes.PROCESSING_ERROR);
                            }
                        }
                    }
                }
            } else {
                // A failed page request copies its status to the parent and ends the sync without
                // deleting rows.
                setStatusFrom(req);
            }
            // Common exit for every page that ends the sync: the last page, an empty page, or any
            // failure.
            pagingMode = false;
            processingTime += SystemClock.elapsedRealtime() - activityStartTime;
            UNLOCK_DB();
            sendNotification(context);
        }
    }

    /**
     * Returns true only for a first page that needs more pages within the limits: page 1, between
     * 2 and 100 pages in total, at most 10000 total elements, a positive perPage whose product
     * with totalPages is at most 10000, and a non-empty nextPage. A single-page reply and every
     * failed check give false. For example, perPage 100 over 5 pages gives 500 and passes; perPage
     * 200 over 60 pages gives 12000 and fails.
     */
    private boolean validation() {
        boolean validationSuccess = false;
        if (blockedNumbersPage == null) {
            Logger3.error(LOG_TAG, logTag + ".validation: page info is null");
        } else if (blockedNumbersPage.paging == null) { // for now if paging is not available that's a problem
            Logger3.error(LOG_TAG, logTag + ".validation: paging info is null");
        } else if (blockedNumbersPage.paging.page != 1) {
            Logger3.error(LOG_TAG, logTag + ".validation: invalid page " + blockedNumbersPage.paging.page);
        } else if (blockedNumbersPage.paging.totalPages <= 0) {
            Logger3.error(LOG_TAG, logTag + ".validation: invalid totalPages " + blockedNumbersPage.paging.totalPages);
        } else if (blockedNumbersPage.paging.page == blockedNumbersPage.paging.totalPages) {
            // just a single page is available
        } else if (blockedNumbersPage.paging.totalPages > MAX_REQUESTS_PER_ACCOUNT) {
            Logger3.error(LOG_TAG, logTag + ".validation: very huge paging.totalPages " + blockedNumbersPage.paging.totalPages);
        } else if (blockedNumbersPage.paging.totalElements > MAX_RECORDS_PER_ACCOUNT) {
            Logger3.error(LOG_TAG, logTag + ".validation: very huge paging.totalElements " + blockedNumbersPage.paging.totalElements);
        } else if (blockedNumbersPage.paging.perPage <= 0) {
            Logger3.error(LOG_TAG, logTag + ".validation: perPage is negative or zero ");
        } else if (blockedNumbersPage.paging.perPage * blockedNumbersPage.paging.totalPages > MAX_RECORDS_PER_ACCOUNT) {
            Logger3.error(LOG_TAG, logTag + ".validation: Very huge number of elements (perPage*totalPages) " + blockedNumbersPage.paging.perPage * blockedNumbersPage.paging.totalPages);
        } else if (blockedNumbersPage.navigation == null || TextUtils.isEmpty(blockedNumbersPage.navigation.nextPage)) {
            Logger3.error(LOG_TAG, logTag + ".onCompletion: navigation is null or nextPage is null/empty.");
        } else {
            validationSuccess = true;
        }
        return validationSuccess;
    }

    /**
     * Stores the poll time (now on success, 0 otherwise) and builds the completion from the ids,
     * the result and the update flag. It broadcasts that completion with a receiver permission, so
     * only receivers holding that permission get it. A thrown error is logged and leaves
     * notificationSent false, so a later call on the same instance tries again.
     */
    private void sendNotification(Context context) {
        if (!notificationSent) {
            try {
                Logger3.info(LOG_TAG, logTag + ".sendNotification"
                        + " result:" + RestApiErrorCodes.getMsg(getResult())
                        + "; wasUpdated:" + wasDataUpdated
                        + "; deleted:" + deleted
                        + "; updated:" + updated
                        + "; added:" + added
                        + "; totalTime:" + (SystemClock.elapsedRealtime() - requestStartTime)
                        + "; procTime:" + processingTime);
                RcmProviderHelper.saveRcmLastRestBlockedNumbersPollTime(
                        context,
                        getResult() == 0 ? System.currentTimeMillis() : 0L, account);
                RestBlockedNumbersCompletion completion = new RestBlockedNumbersCompletion(account, getFactoryId(), getMailboxId(), getId(), getResult(), wasDataUpdated);
                Intent intent = new Intent("com.ixlevan.android.restapi.blockednumber.REST_BLOCKED_NUMBERS_COMPLETION_NOTIFICATION")
                        .putExtra("com.ixlevan.android.restapi.blockednumber.REST_BLOCKED_NUMBERS_COMPLETION_NOTIFICATION_TAG", completion);
                context.sendBroadcast(intent, "com.ixlevan.android.INTERNAL_PERMISSION");
                if (SharedState.debugEnabled) {
                    Logger3.debug(LOG_TAG, ".sendNotification: sent : " + completion.toString());
                }
                notificationSent = true;
            } catch (Throwable t) {
                Logger3.error(LOG_TAG, logTag + ".sendNotification: broadcast sending failed: " + t.toString());
            }
        }
    }

    /**
     * Parses the first response and keeps it for onCompletion; the content type is checked only
     * for logging.
     */
    @Override
    public void onResponse(Reader reader, InputStream is, String contentType, String contentEncoding, long length, Header[] headers) throws IOException {
        Logger3.info(LOG_TAG, logTag + "onResponse");
        if (contentType == null || !contentType.contains("application/json")) {
            Logger3.warn(LOG_TAG, logTag + "onResponse : Invalid content type");
        }
        blockedNumbersPage = parseResponse(logTag, reader);
    }

    @Override
    public String getPath() {
        return "/restapi/v1.0/account/~/extension/~/blocked-number";
    }

    /**
     * Limits enforced by validation: at most 100 pages and 10000 records in a paged sync.
     */
    private static final int MAX_REQUESTS_PER_ACCOUNT = 100;
    private static final int MAX_RECORDS_PER_ACCOUNT = 10000;
    /**
     * Number of requests that hold or are waiting for the owner lock; it is incremented on
     * acquiring or on joining the wait, and decremented on release, timeout or eviction.
     */
    private static final AtomicLong sDBLockNumber = new AtomicLong(0);
    /**
     * Monitor guarding sSyncId and sSyncLockTime, also used for wait and notify among waiters.
     */
    private static final Object sSync = new Object();
    /**
     * Id of the request owning the lock, 0 when free. Ownership follows the request id rather than
     * a thread, so a lock taken in onCompletion can be released in a later page callback.
     */
    private static long sSyncId = 0;
    /**
     * Time the current owner took the lock, used to evict an owner that holds it past
     * MAX_TIME_IN_LOCK_QUEUE.
     */
    private static long sSyncLockTime = 0;
    /**
     * 15 minutes (900000 ms): both the eviction age for an owner and the longest a waiter stays
     * queued.
     */
    private static final long MAX_TIME_IN_LOCK_QUEUE = 1000 * 60 * 15;
    /**
     * Waiters recheck at least once a minute even if no notify arrives.
     */
    private static final long LOCK_WAKEUP_TIMEOUT = 1000 * 60;
    // control operational lock
    private static final ReentrantLock sOpLock = new ReentrantLock();
    /**
     * Counts callers inside or blocked in LOCK_OP; used only for diagnostics.
     */
    private static final AtomicLong sDBOpLockNumber = new AtomicLong(0);
    // statistics
    private static final AtomicLong sLockForcingOutFails = new AtomicLong(0);
    /**
     * Failure counters for diagnostics; each is only ever incremented.
     */
    private static final AtomicLong sDBLockTimeoutFails = new AtomicLong(0);
    private static final AtomicLong sDBUnlockFails = new AtomicLong(0);
    private static final AtomicLong sDBOpUnlockFails = new AtomicLong(0);
    private static final AtomicLong sDBOpLockFails = new AtomicLong(0);

    /**
     * Diagnostic snapshot of lock counts, current owner and failure counters; the values are read
     * without holding sSync, so they may not match each other exactly.
     */
    public static String dumpState() {
        return "RestBlockedNumbers locks:" + sDBLockNumber.get() + "; locker:" + sSyncId
                + "; opLocks:" + sDBOpLockNumber
                + "; failures ("
                + "forceOut:" + sLockForcingOutFails.get()
                + " timeout:" + sDBLockTimeoutFails.get()
                + " opLocks:" + sDBOpLockFails.get()
                + " opUnlocks:" + sDBOpUnlockFails.get()
                + ")";
    }


    /**
     * Mutual exclusion across instances, keyed by getId(). A free lock is taken at once, and the
     * current owner gets true again without being counted twice. Any other caller waits on sSync,
     * waking on notify or every LOCK_WAKEUP_TIMEOUT, and gives up with false after
     * MAX_TIME_IN_LOCK_QUEUE from its own start. An owner that has held the lock longer than that
     * limit is evicted when another caller arrives.
     */
    private boolean LOCK_DB() {
        boolean result = false;
        long startTime = SystemClock.elapsedRealtime();
        long mySyncId = getId();
        synchronized (sSync) {
            if (sSyncId == 0) {
                sDBLockNumber.getAndIncrement();
                Logger3.debug(LOG_TAG, "LOCK_DB acquired by id:" + mySyncId
                        + "; locks:" + sDBLockNumber.get());
                sSyncId = mySyncId;
                sSyncLockTime = SystemClock.elapsedRealtime();
                result = true;
            } else if (sSyncId != mySyncId) {
                // After eviction, the old owner's UNLOCK_DB finds a different owner and only
                // counts a failure, and its LOCK_OP calls return false.
                if (SystemClock.elapsedRealtime() - sSyncLockTime > MAX_TIME_IN_LOCK_QUEUE) {
                    Logger3.error(LOG_TAG, "LOCK_DB current locker:" + sSyncId
                            + " is executing for long time - forcing out; locks:" + sDBLockNumber.get());
                    sSyncId = 0;
                    sLockForcingOutFails.getAndIncrement();
                    if (sDBLockNumber.decrementAndGet() < 0) {
                        sDBLockNumber.set(0);
                    }
                }
                // Counts this caller as queued; the count is kept when it later acquires the lock
                // and is dropped by UNLOCK_DB.
                sDBLockNumber.getAndIncrement();
                if (sSyncId != 0) {
                    Logger3.debug(LOG_TAG, "LOCK_DB waiting for id:" + mySyncId
                            + "; current:" + sSyncId
                            + "; locks:" + sDBLockNumber.get());

                }
                while (true) {
                    if (sSyncId == 0) {
                        sSyncId = mySyncId;
                        sSyncLockTime = SystemClock.elapsedRealtime();
                        result = true;
                        Logger3.debug(LOG_TAG, "LOCK_DB acquired after waiting for id:" + mySyncId
                                + "; locks:" + sDBLockNumber.get());
                        // break here will go to return
                        break;
                    }
                    // in any case wait
                    try {
                        // wait releases sSync while sleeping; an interrupt is swallowed and the
                        // loop just checks again.
                        sSync.wait(LOCK_WAKEUP_TIMEOUT);
                    } catch (InterruptedException e) {
                        // continue wait
                    }
                    // Measured from this call's start, so a waiter gives up after about 15 minutes
                    // even if the owner keeps changing.
                    if (SystemClock.elapsedRealtime() - startTime > MAX_TIME_IN_LOCK_QUEUE) {
                        sDBLockNumber.decrementAndGet();
                        sDBLockTimeoutFails.getAndIncrement();
                        Logger3.error(LOG_TAG, "LOCK_DB waiting timeout expired for id:" + mySyncId
                                + "; current:" + sSyncId
                                + "; locks:" + sDBLockNumber.get()
                                + "; reset to 0");
                        result = false;
                        break;
                    }
                }
            } else {
                // Re-entry by the current owner.
                result = true;
            }
            return result;
        } // sync
    }

    /**
     * Releases the owner lock only if this request owns it, then wakes a waiter; a call from a
     * non-owner, such as an evicted request, leaves the lock untouched and counts a failure.
     */
    private void UNLOCK_DB() {
        long mySyncId = getId();
        synchronized (sSync) {
            if (sSyncId != mySyncId) {
                Logger3.warn(LOG_TAG, "UNLOCK_DB for id:" + mySyncId + "; but owner is " + sSyncId);
                sDBUnlockFails.getAndIncrement();
            } else {
                sSyncId = 0;
                sDBLockNumber.getAndDecrement();
                Logger3.debug(LOG_TAG, "UNLOCK_DB released by id:" + mySyncId
                        + "; locks:" + sDBLockNumber.get());
                // notify wakes a single waiter; the others still recheck on their one-minute
                // timeout.
                sSync.notify();
            }
        }
    }

    /**
     * Takes the process-wide ReentrantLock, blocking without a timeout, and then confirms this
     * request still owns the owner lock. If ownership was lost, for example by eviction, the
     * ReentrantLock is released at once and false is returned, so a caller that lost ownership
     * does not start database work.
     */
    private boolean LOCK_OP() {
        long mySyncId = getId();
        boolean result = true;
        sDBOpLockNumber.getAndIncrement();
        sOpLock.lock();
        synchronized (sSync) {
            if (sSyncId != mySyncId) {
                //internal error!!!
                result = false;
            }
        }
        if (!result) {
            sDBOpLockFails.getAndIncrement();
            sDBOpLockNumber.getAndDecrement();
            sOpLock.unlock();
        }
        return result;
    }

    /**
     * Always releases the ReentrantLock, even when ownership was lost meanwhile, and returns false
     * in that case so the caller records PROCESSING_ERROR. An unlock by a thread that does not
     * hold the lock raises IllegalMonitorStateException, which is only logged.
     */
    private boolean UNLOCK_OP() {
        boolean result;
        long mySyncId = getId();
        synchronized (sSync) {
            if (sSyncId != mySyncId) {
                result = false;
            } else {
                result = true;
            }
        }
        if (!result) {
            sDBOpUnlockFails.getAndIncrement();
        }
        sDBOpLockNumber.getAndDecrement();
        try {
            sOpLock.unlock();
        } catch (IllegalMonitorStateException ex) {
            Logger3.error(LOG_TAG, "UNLOCK_OP : unexpected exception : " + ex.toString());
        }
        return result;
    }

    ////////////////////////////////////////////////
    // data structures
    ///////////////////////////////////////////////

    private static class BlockedNumbersPage {
        /**
         * paging and navigation stay null if they are absent from the JSON, and records stays null
         * if the array is missing.
         */
        RestRequestPaging paging;
        RestRequestNavigation navigation;
        /**
         * Keyed by the trimmed phone number, so a number listed twice in one page keeps only the
         * last record read.
         */
        HashMap<String /* phoneNumber */, BlockedNumberRecord> records;
    }

    /**
     * One blocked number, read either from JSON or from a stored row.
     */
    public static class BlockedNumberRecord {

        public String phoneNumber;
        public String id;
        public String name;
        /**
         * On page records it is set during matching so each record is classified once; on rows
         * read from the database it mirrors REST_processed.
         */
        boolean processed;

        /**
         * Equal when phone number, id and name all match, with two nulls counting as equal;
         * processed is ignored, so a stored row and a server record compare by content only.
         */
        @Override
        public boolean equals(Object object) {
            boolean result = false;
            if (object != null && object instanceof BlockedNumberRecord) {
                if (object == this) {
                    result = true;
                } else {
                    BlockedNumberRecord o = (BlockedNumberRecord) object;
                    if (TextUtils.equals(phoneNumber, o.phoneNumber)
                            && TextUtils.equals(id, o.id)
                            && TextUtils.equals(name, o.name)
                    ) {
                        result = true;
                    }
                }
            }
            return result;
        }

        /**
         * A constant hash stays consistent with equals for any field values.
         */
        @Override
        public int hashCode() {
            return 12487;
        }

        @Override
        public String toString() {
            return "BlockedNumber: "
                    + "  phoneNumber:" + getLogString(phoneNumber)
                    + "\n  name:" + getLogString(name)
                    + "\n  id:" + getLogString(id)
                    + "\n  processed:" + processed;
        }
    }

    /**
     * Maps null to "NULL" and whitespace-only text to "EMPTY" so logs show the difference; other
     * strings are returned untrimmed.
     */
    private static String getLogString(String str) {
        if (str == null) {
            str = "NULL";
        } else if (str.trim().length() == 0) {
            str = "EMPTY";
        }
        return str;
    }


    /**
     * Returns the stored REST id for an exact phone-number match in the mailbox, which must be in
     * the stored form that readRecordsArray prefixes with "+" and trims. Returns null for an empty
     * number, a null cursor or no match; if several rows match, an error is logged and the first
     * row's id is returned.
     */
    public static String getRestIdOfBlockedNumber(final Context context, long mailboxId, final String phoneNumber) {
        String restId = null;
        if (TextUtils.isEmpty(phoneNumber)) {
            Logger3.verbose(LOG_TAG, ".getRestIdOfBlockedNumber: number parameter is not valid.");
        } else {
            ContentResolver cr = context.getContentResolver();
            String[] projection = new String[]{"_id", "mailboxId", "REST_id", "REST_phoneNumber"};
            Cursor cur = cr.query(UriHelper.buildProviderUriForMailbox("blocked_numbers", mailboxId),
                    projection,
                    "REST_phoneNumber = ?",
                    new String[]{phoneNumber},
                    null);
            if (cur != null) {
                // do/while(false) works as a breakable block, so the cursor is closed on every
                // path below.
                do {
                    if (!cur.moveToFirst()) {
                        break;
                    }
                    int numb = cur.getCount();
                    if (numb == 0) {
                        break;
                    }
                    if (numb > 1) {
                        Logger3.error(LOG_TAG, ".getRestIdOfBlockedNumber: number of rows:" + numb + "; mailboxId:" + mailboxId);
                    }
                    int colIndex = cur.getColumnIndex("REST_id");
                    restId = cur.getString(colIndex);
                } while (false);
                cur.close();
            }
        }
        return restId;
    }

    /**
     * Reads every stored row of the mailbox into records, including the REST_processed flag;
     * returns an empty list when the cursor is null or has no rows.
     */
    public static List<BlockedNumberRecord> getBlockedNumbers(final Context context, long mailboxId) {
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[]{"_id", "mailboxId", "REST_id", "REST_phoneNumber",
                "REST_name", "REST_processed"};
        Cursor cur = cr.query(UriHelper.buildProviderUriForMailbox("blocked_numbers", mailboxId),
                projection,
                null,
                null,
                null);
        ArrayList<BlockedNumberRecord> records = new ArrayList<>();
        if (cur != null) {
            do {
                if (!cur.moveToFirst()) {
                    break;
                }
                do {
                    BlockedNumberRecord r = new BlockedNumberRecord();
                    int colIndex = cur.getColumnIndex("REST_id");
                    r.id = cur.getString(colIndex);
                    colIndex = cur.getColumnIndex("REST_phoneNumber");
                    r.phoneNumber = cur.getString(colIndex);
                    colIndex = cur.getColumnIndex("REST_name");
                    r.name = cur.getString(colIndex);
                    colIndex = cur.getColumnIndex("REST_processed");
                    // Any non-zero REST_processed counts as processed.
                    r.processed = cur.getInt(colIndex) == 0 ? false : true;
                    records.add(r);
                } while (cur.moveToNext());
            } while (false);
            cur.close();
        }
        return records;
    }


    /**
     * True only when the query returns a cursor with at least one row; a null cursor gives false.
     */
    public static boolean hasBlockedNumbers(final Context context, long mailboxId) {
        boolean hasBlockedNumbers = false;
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[]{"_id", "mailboxId"};
        Cursor cur = cr.query(UriHelper.buildProviderUriForMailbox("blocked_numbers", mailboxId),
                projection,
                null,
                null,
                null);
        if (cur != null) {
            int count = cur.getCount();
            Logger3.debug(LOG_TAG, ".hasBlockedNumbers: mailboxId:" + mailboxId + "; count:" + count);
            cur.close();
            hasBlockedNumbers = count > 0;
        }
        return hasBlockedNumbers;
    }

    //block implementation

    private void deleteUnProcessedItemsAndCheckConsistency(Context context) throws IOException {
        // delete all items in data base not marked as processed
        int recCount = 0;
        // Deletes every row still flagged 0, meaning every stored number that no page of this sync
        // matched. A failed delete is only logged, because checkConsistency still runs; it only
        // logs rows left unflagged.
        try {
            recCount = context.getContentResolver().delete(UriHelper.buildProviderUriForMailbox("blocked_numbers", getMailboxId()),
                    "REST_processed = 0", null);
            if (recCount > 0) {
                deleted += recCount;
                wasDataUpdated = true;
                Logger3.verbose(LOG_TAG, logTag + ".deleteUnProcessedItems: number of deleted items is " + recCount);

            }
        } catch (Throwable t) {
            Logger3.debugWithException(LOG_TAG, logTag + ".deleteUnProcessedItems: error: " + t.getMessage(), t);
            // don't report up, there is consistency verification below
        }
        checkConsistency(context);
    }

    /**
     * Resets REST_processed to 0 on all mailbox rows. Any failure is rethrown as IOException, so
     * the caller stops before applying the page.
     */
    private void markForProcessing(Context context) throws IOException {
        try {
            ContentValues vals = new ContentValues();
            vals.put("REST_processed", 0);
            int count = context.getContentResolver().update(UriHelper.buildProviderUriForMailbox("blocked_numbers", getMailboxId()), vals, null, null);
            Logger3.info(LOG_TAG, logTag + ".markForProcessing: current records number in the data-base is " + count);
        } catch (Throwable t) {
            String message = logTag + ".markForProcessing: error: " + t.getMessage();
            Logger3.debugWithException(LOG_TAG, message, t);
            throw new IOException(message);
        }
    }

    /**
     * Applies one page. processPageContent sorts the records, then matched rows are rewritten with
     * REST_processed = 1 and new records are bulk-inserted with the flag already set. Only changed
     * and inserted rows move the counters, and a null context or empty page throws IOException.
     */
    private void processPage(Context context, BlockedNumbersPage page) throws IOException {
        if (context == null || page == null || page.records == null || page.records.isEmpty()) {
            String message = logTag + ".processPage: invalid parameters.";
            Logger3.error(LOG_TAG, message);
            throw new IOException(message);
        }
        ArrayList<BlockedNumberRecord> unchanged = new ArrayList<>();
        ArrayList<BlockedNumberRecord> changed = new ArrayList<>();
        ArrayList<BlockedNumberRecord> toAdd = new ArrayList<>();
        processPageContent(context, page.records, unchanged, changed, toAdd);

        // Unchanged rows are still written, because this write is what sets REST_processed = 1 and
        // keeps them from being deleted.
        if (!unchanged.isEmpty()) {
            for (BlockedNumberRecord rec : unchanged) {
                Logger3.debug(LOG_TAG, logTag + ".processPage: mark as processed (not changed) " + TextFormatUtils.maskDigits(rec.phoneNumber));
                updateRecordInDataBase(context, rec, false);
            }
        }
        if (!changed.isEmpty()) {
            for (BlockedNumberRecord rec : changed) {
                Logger3.debug(LOG_TAG, logTag + ".processPage: update content " + TextFormatUtils.maskDigits(rec.phoneNumber));
                updateRecordInDataBase(context, rec, true);
            }
        }
        if (!toAdd.isEmpty()) {
            ArrayList<ContentValues> list = new ArrayList<>();
            for (BlockedNumberRecord rec : toAdd) {
                ContentValues val = new ContentValues();
                val.put("mailboxId", getMailboxId());
                val.put("REST_phoneNumber", rec.phoneNumber);
                val.put("REST_name", rec.name);
                val.put("REST_id", rec.id);
                val.put("REST_processed", 1);
                list.add(val);
            }
            if (!list.isEmpty()) {
                try {
                    // Inserts go to the provider URI without the mailbox segment; each row carries
                    // its mailbox in the mailboxId value instead.
                    int count = context.getContentResolver().bulkInsert(UriHelper.buildProviderUri("blocked_numbers"), list.toArray(new ContentValues[list.size()]));
                    // A short insert count is only logged; added still reflects the count actually
                    // returned.
                    if (count != list.size()) {
                        Logger3.error(LOG_TAG, logTag + ".processPage: adding incorrect, shall be added  " + list.size() + ", but added " + count);
                        // don't report error just yet
                    }
                    if (count > 0) {
                        Logger3.debug(LOG_TAG, logTag + ".processPage: added number : " + count);
                        added += count;
                        wasDataUpdated = true;
                    }
                } catch (Throwable t) {
                    String message = logTag + ".processPage: (add) error: " + t.getMessage();
                    Logger3.errorWithStack(LOG_TAG, message, t);
                    throw new IOException(message);
                }
            }
        }
    }

    /**
     * Scans all mailbox rows after the deletion and only logs rows still flagged 0. For a phone
     * number stored more than once, the first row in cursor order is kept and each later row is
     * deleted by _id; three rows with one number leave one. Deletion errors are logged and
     * skipped.
     */
    private void checkConsistency(Context context) throws IOException {
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[]{"_id", "mailboxId", "REST_id", "REST_phoneNumber",
                "REST_name", "REST_processed"};
        Cursor cur = cr.query(UriHelper.buildProviderUriForMailbox("blocked_numbers", getMailboxId()),
                projection,
                null,
                null,
                null);
        if (cur == null) {
            // nothing to check - okay
        } else {
            do {
                if (!cur.moveToFirst()) {
                    cur.close();
                    break;
                }
                int recCount = 0;
                ArrayList<Long> toDelete = new ArrayList<>();
                ArrayList<String> scanned = new ArrayList<>();
                do {
                    BlockedNumberRecord r = new BlockedNumberRecord();
                    long uniqueId = cur.getLong(cur.getColumnIndex("_id"));
                    r.id = cur.getString(cur.getColumnIndex("REST_id"));
                    r.phoneNumber = cur.getString(cur.getColumnIndex("REST_phoneNumber"));
                    r.name = cur.getString(cur.getColumnIndex("REST_name"));
                    r.processed = cur.getInt(cur.getColumnIndex("REST_processed")) == 0 ? false : true;
                    recCount++;
                    if (!r.processed) {
                        // shall be just now marked as updated
                        Logger3.error(LOG_TAG, logTag + ".checkConsistency: not in processed state : " + TextFormatUtils.maskDigits(r.phoneNumber));
                    }
                    if (scanned.contains(r.phoneNumber)) {
                        Logger3.error(LOG_TAG, logTag + ".checkConsistency: duplicate detected : " + TextFormatUtils.maskDigits(r.phoneNumber));
                        toDelete.add(uniqueId);
                    } else {
                        scanned.add(r.phoneNumber);
                    }
                } while (cur.moveToNext());
                cur.close();
                if (!toDelete.isEmpty()) {
                    for (Long id : toDelete) {
                        try {
                            // _id is read from the cursor as a long, so the selection built here
                            // is a plain number comparison.
                            String where = "_id=" + id;
                            context.getContentResolver().delete(UriHelper.buildProviderUriForMailbox("blocked_numbers", getMailboxId()), where, null);
                        } catch (Throwable t) {
                            Logger3.debugWithException(LOG_TAG, logTag + ".checkConsistency: deletion error: " + t.getMessage(), t);
                        }
                    }
                } else {
                    Logger3.debug(LOG_TAG, logTag + ".checkConsistency: done, number of records is " + recCount);
                }
            } while (false);
        }
    }

    // incoming page should contain at least one record
    private void processPageContent(Context context, final HashMap<String, BlockedNumberRecord> pageMap, List<BlockedNumberRecord> unchanged, List<BlockedNumberRecord> toChange, List<BlockedNumberRecord> toAdd) throws IOException {

        // Sorts a page's records into unchanged, changed and new by walking every stored row of
        // the mailbox. For each row, the unclassified page record with the same phone number, if
        // any, is marked processed and compared by equals. The walk stops early once all page
        // records are classified, and any left over become additions. Example: stored +111 "A" and
        // +222; the page holds +111 "A" with the same id, plus +333. +111 is unchanged, +222
        // matches nothing and keeps flag 0, and +333 is added.
        ContentResolver cr = context.getContentResolver();
        String[] projection = new String[]{"_id", "mailboxId", "REST_id", "REST_phoneNumber",
                "REST_name", "REST_processed"};
        Cursor cur = cr.query(UriHelper.buildProviderUriForMailbox("blocked_numbers", getMailboxId()),
                projection,
                null,
                null,
                null);
        // A null or empty result means nothing is stored yet, so every record of the page is
        // added.
        if (cur == null) {
            // nothing corresponds to the number,let's add it all
            markAllForAdding(pageMap, toAdd);
        } else {
            del_block:
            {
                if (!cur.moveToFirst()) {
                    markAllForAdding(pageMap, toAdd);
                    cur.close();
                    break del_block;
                }
                boolean done;

                do {
                    BlockedNumberRecord r = new BlockedNumberRecord();
                    r.id = cur.getString(cur.getColumnIndex("REST_id"));
                    r.phoneNumber = cur.getString(cur.getColumnIndex("REST_phoneNumber"));
                    r.name = cur.getString(cur.getColumnIndex("REST_name"));
                    r.processed = cur.getInt(cur.getColumnIndex("REST_processed")) == 0 ? false : true;
                    BlockedNumberRecord rec;
                    done = true;
                    for (Map.Entry<String, BlockedNumberRecord> entry : pageMap.entrySet()) {
                        rec = entry.getValue();
                        if (!rec.processed && rec.phoneNumber.equals(r.phoneNumber)) {
                            // Every row was reset to 0 before the first page, so a set flag here
                            // means an earlier page of this sync already matched this row; the
                            // record is still classified and will rewrite the row.
                            if (r.processed) {
                                Logger3.warn(LOG_TAG, logTag + ".processPageContent : a record in db already marked as processed (duplication in response), num: " + TextFormatUtils.maskDigits(r.phoneNumber));
                            }
                            rec.processed = true;
                            // Phone numbers already match and processed is ignored, so only a
                            // different id or name lands in toChange.
                            if (rec.equals(r)) {
                                unchanged.add(rec);
                            } else {
                                toChange.add(rec);
                            }
                        }
                        // done stays true only when every page record has been classified.
                        if (!entry.getValue().processed) {
                            done = false;
                        }
                    }
                    if (done) { // everything processed!!!
                        break;
                    }

                } while (cur.moveToNext());
                cur.close();
                if (!done) {
                    for (BlockedNumberRecord rec : pageMap.values()) {
                        if (!rec.processed) {
                            rec.processed = true; // so any futher processing of other pages does not make them as toAdd constantly!
                            toAdd.add(rec);
                        }
                    }
                }
            }
        }
    }

    /**
     * Queues every page record for insertion; an empty or null map raises IOException instead of
     * inserting nothing.
     */
    private void markAllForAdding(HashMap<String, BlockedNumberRecord> pageRecords, List<BlockedNumberRecord> toAdd) throws IOException {
        if (pageRecords == null || pageRecords.isEmpty()) {
            String message = logTag + ".markAllForAdding - nothing to be added";
            Logger3.error(LOG_TAG, message);
            throw new IOException(message);
        }
        toAdd.addAll(pageRecords.values());
    }

    /**
     * Rewrites every row with the record's phone number and sets REST_processed = 1. More than one
     * matching row only logs a warning, and checkConsistency later removes the extra rows. Zero
     * rows or any provider error throws IOException, which ends the sync with PROCESSING_ERROR.
     */
    private void updateRecordInDataBase(Context context, BlockedNumberRecord r, boolean changed) throws IOException {
        int count;
        try {
            ContentValues vals = new ContentValues();
            vals.put("REST_id", r.id);
            vals.put("REST_phoneNumber", r.phoneNumber);
            vals.put("REST_name", r.name);
            vals.put("REST_processed", 1);

            count = context.getContentResolver().update(UriHelper.buildProviderUriForMailbox("blocked_numbers", getMailboxId()), vals,
                    "REST_phoneNumber = ?",
                    new String[]{r.phoneNumber});
            if (count != 1) {
                Logger3.warn(LOG_TAG, logTag + ".updateRecordInDataBase: update for " + TextFormatUtils.maskDigits(r.phoneNumber) + " returned " + count);
            }
            // Only changed records count toward updated; count can exceed 1 when the number is
            // stored more than once.
            if (changed) {
                updated += count;
                wasDataUpdated = true;
            }
        } catch (Throwable t) {
            String message = logTag + ".updateRecordInDataBase: error: " + t.getMessage();
            Logger3.errorWithStack(LOG_TAG, message, t);
            throw new IOException(message);
        }
        // Checked after the try, so this IOException is not rewrapped by the catch above.
        if (count == 0) {
            // let's take it as error every time - there will be more info by this is error log-type
            Logger3.error(LOG_TAG, logTag + ".updateRecordInDataBase: update returned 0 for " + TextFormatUtils.maskDigits(r.phoneNumber));
            String message = logTag + ".updateRecordInDataBase: update returned 0 for " + TextFormatUtils.maskDigits(r.phoneNumber);
            // report error up - should not happen
            Logger3.error(LOG_TAG, message);
            throw new IOException(message);
        }

    }

    ///////////////////////////////
    //// PARSING
    ////////////////////////////////

    private static BlockedNumbersPage parseResponse(final String logTag, final Reader reader) throws IOException {
        // Reads one top-level JSON object with a Gson JsonReader. paging, navigation and records
        // are parsed; uri and unknown names are skipped, the unknown ones with a warning. Any of
        // the three fields absent from the JSON stays null.
        BlockedNumbersPage page = new BlockedNumbersPage();
        JsonReader jr = new JsonReader(reader);

        jr.beginObject();
        while (jr.hasNext()) {
            String name = jr.nextName();
            switch (name) {
                case "paging":
                    page.paging = RestRequestPaging.onPagingElementResponse(jr);
                    break;
                case "navigation":
                    page.navigation = RestRequestNavigation.onNavigationElementResponse(jr);
                    break;
                case "records":
                    page.records = readRecordsArray(logTag, jr);
                    break;
                // don't process this
                case "uri":
                    jr.skipValue();
                    break;
                default:
                    jr.skipValue();
                    Logger3.warn(LOG_TAG, logTag + " unknown/unprocessed item " + name);
            }
        }
        jr.endObject();


        return page;
    }


    /**
     * Reads the records array into a map keyed by phone number. id, phoneNumber and name are read
     * as strings and other names are skipped. Records without a phone number are logged and
     * dropped, and a later record with the same number replaces an earlier one.
     */
    private static HashMap<String, BlockedNumberRecord> readRecordsArray(final String logTag, final JsonReader jr) throws IOException {
        HashMap<String, BlockedNumberRecord> records = new HashMap<>();
        jr.beginArray();
        while (jr.hasNext()) {
            jr.beginObject();
            BlockedNumberRecord record = new BlockedNumberRecord();
            while (jr.hasNext()) {
                String name = jr.nextName();

                switch (name) {
                    case "id":
                        record.id = jr.nextString();
                        break;
                    case "phoneNumber":
                        String num = jr.nextString();
                        // The "+" is added before trimming, so "123" becomes "+123", but a value
                        // with a leading space gets the "+" in front of the space.
                        if (!num.startsWith("+")) {
                            num = "+" + num;
                        }
                        record.phoneNumber = num;
                        break;
                    case "name":
                        record.name = jr.nextString();
                        break;
                    // the below is not necessary
                    case "uri":
                        jr.skipValue();
                        break;
                    // so far nothing except these will be processed
                    default:
                        // don't throw exception - just ignore unknown field
                        jr.skipValue();
                        Logger3.warn(LOG_TAG, logTag + " unknown record item " + name);
                }
            }
            jr.endObject();
            // don't throw exception - just ignore record without phone number
            if (TextUtils.isEmpty(record.phoneNumber)) {
                // not valid record?
                Logger3.error(LOG_TAG, logTag + " phoneNumber is null/empty");
            } else {
                // Trimming here makes the map key and the stored value the same string that
                // processPageContent and updateRecordInDataBase match on.
                record.phoneNumber = record.phoneNumber.trim();
                records.put(record.phoneNumber, record);
            }
        }
        jr.endArray();
        return records;
    }
}
