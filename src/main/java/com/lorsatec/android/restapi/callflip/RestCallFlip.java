/*
 * Keeps one mailbox's forwarding-number table in the content provider in line with the server's
 * list. A static entry point throttles polling to once an hour and sends a request through the
 * account's REST session. The JSON reply is parsed into a page of records. On completion the code
 * marks every stored row unprocessed, updates or inserts rows from the page, deletes rows left
 * unprocessed and removes duplicates. Multi-page replies chain page requests that call back into
 * the parent while a static DB ownership lock, keyed by request id, stays held across pages; a
 * ReentrantLock guards each single DB pass.
 */
package com.lorsatec.android.restapi.callflip;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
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
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.ui.TextFormatUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.http.Header;

public class RestCallFlip extends RestRequest {
    private static final String LOG_TAG = "[RC]RestCallFlip";
    /**
     * Length of one wait slice in LOCK_DB, in milliseconds (one minute); a waiter wakes at least
     * this often to recheck ownership and its own timeout.
     */
    private static final long LOCK_WAKEUP_TIMEOUT = 60000;
    /**
     * 60000 × 15 = 900000 ms, fifteen minutes; used both as the age after which a current owner is
     * forced out and as the longest time one caller stays queued.
     */
    private static final long MAX_TIME_IN_LOCK_QUEUE = LOCK_WAKEUP_TIMEOUT * 15;

    /**
     * Count of current holders plus queued waiters for the DB ownership lock; it only feeds log
     * lines and dumpState, and decisions are made on sSyncId instead.
     */
    private static final AtomicLong sDBLockNumber = new AtomicLong(0);
    /**
     * Monitor guarding sSyncId and sSyncLockTime; sSyncId holds the getId() of the owning request,
     * with 0 meaning free, and sSyncLockTime is the elapsedRealtime at which ownership was taken.
     */
    private static final Object sSync = new Object();
    private static long sSyncId = 0;
    private static long sSyncLockTime = 0;

    /**
     * Serialises single DB passes; unlike the sSync ownership it is taken and released within one
     * callback, so it is not held between page requests.
     */
    private static final ReentrantLock sOpLock = new ReentrantLock();
    private static final AtomicLong sDBOpLockNumber = new AtomicLong(0);

    /**
     * Failure counters kept for diagnostics; all but sDBUnlockFails are reported by dumpState.
     */
    private static final AtomicLong sLockForcingOutFails = new AtomicLong(0);
    private static final AtomicLong sDBLockTimeoutFails = new AtomicLong(0);
    private static final AtomicLong sDBUnlockFails = new AtomicLong(0);
    private static final AtomicLong sDBOpUnlockFails = new AtomicLong(0);
    private static final AtomicLong sDBOpLockFails = new AtomicLong(0);

    /**
     * Sums only the time spent inside completion callbacks, while requestStartTime, set in the
     * constructor, lets sendNotification log total time including network waits.
     */
    private long processingTime;
    private long requestStartTime;
    private long account;
    private String logTag = mLogTag;
    /**
     * Row counts for one whole run across all pages, reported once in sendNotification.
     */
    private int deleted = 0, updated = 0, added = 0;

    // used to check the status of the last update
    public static boolean isGetComplete = true;
    /**
     * Set when any delete, insert or counted content update changed a row; unchanged rows that are
     * only re-marked processed do not set it.
     */
    private boolean wasDataUpdated;
    public boolean wasDataUpdated() {
        return wasDataUpdated;
    }

    /**
     * pagingMode is true from a valid multi-page first response until the last page is handled or
     * a failure ends the run; currentPage is the number of the page request now awaited and
     * totalPages comes from the first response.
     */
    private boolean pagingMode = false;
    private int currentPage = 1, totalPages = 1;

    /**
     * Makes sendNotification run its body at most once per instance, although several exit paths
     * call it.
     */
    private boolean notificationSent = false;

    /**
     * Limits applied by validation: totalPages 101 fails the first, and perPage 1000 with
     * totalPages 11 gives 11000, failing the record limit.
     */
    private static final int MAX_REQUESTS_PER_ACCOUNT = 100;
    private static final int MAX_RECORDS_PER_ACCOUNT = 10000;

    /**
     * First page as parsed by onResponse; read by onCompletion and validation.
     */
    private CallFlipPage callFlipPage;

    /**
     * Starts a fetch unless delayedOnly is set and the last poll is recent; a missing REST session
     * only logs, and any exception is logged and not rethrown.
     */
    public static void updateCallFlipList(Context context, long accountId, boolean delayedOnly) {
        try {
            boolean updateCall = true;
            if(delayedOnly) {
                long currentTime = System.currentTimeMillis();
                long lastCallFlipPoll = RcmProviderHelper.getRcmLastRestCallFlipPollTime(context, accountId);
                // Skip only when the last poll lies in the past and at most an hour ago; for
                // example a poll 30 minutes ago skips, 61 minutes ago updates, and a stored time
                // ahead of the clock fails the second test and updates.
                if(currentTime - lastCallFlipPoll <= AlarmManager.INTERVAL_HOUR && currentTime >= lastCallFlipPoll) {
                    updateCall = false;
                    Logger3.debug(LOG_TAG, "updateCallFlipList(): Don't need update.");
                } else {
                    Logger3.verbose(LOG_TAG, "updateCallFlipList(): ");
                }
            }

            if(updateCall) {
                // Cleared before the request is sent; onCompletion sets it back to true at its
                // end, and a failed send sets it here.
                isGetComplete = false;
                RestSession session = RestSession.get(accountId);
                if (session == null) {
                    Logger3.warn(LOG_TAG, "updateCallFlipList(): no rest session for mailboxId:" + accountId);
                } else {
                    Logger3.warn(LOG_TAG, "updateCallFlipList(): for mailboxId:" + accountId);
                    RestCallFlip request = new RestCallFlip(accountId);
                    // The poll time is stored before sending so further delayed calls within the
                    // hour skip while this request runs; on send failure it is reset to 0 so the
                    // next delayed call goes ahead.
                    setLastUpdateTime(System.currentTimeMillis(), accountId);
                    if (!session.sendRequest(request)) {
                        Logger3.warn(LOG_TAG, "updateCallFlipList(): request sending failed : " + RestApiErrorCodes.getMsg(request.getResult()));
                        setLastUpdateTime(0, accountId);
                        isGetComplete = true;
                    }
                }
            }
        } catch (Throwable th) {
            // Catches Throwable, so callers never get an exception from this method.
            Logger3.errorWithStack(LOG_TAG, "updateCallFlipList(): exception : " + th.toString(), th);
        }
    }

    /**
     * The elapsedRealtime start time is later used in sendNotification for the total-time figure.
     */
    public RestCallFlip(long accountId) {
        super(HttpMethod.GET, "flip-number(" + accountId + ")", LogHttp.HEADER_ONLY, LogHttp.ALL);
        account = accountId;
        requestStartTime = SystemClock.elapsedRealtime();
    }

    @Override
    public String getPath() {
        // A perPage of 1000 lets most lists arrive in one reply; when the server reports more
        // pages, onCompletion follows navigation.nextPage with CallFlipPageRequest.
        return "/restapi/v1.0/account/~/extension/~/forwarding-number?perPage=1000";
    }

    @Override
    public HttpPriority getHttpPriority() {
        return HttpPriority.HIGH;
    }

    /**
     * Runs after the first reply. On success it takes the DB ownership lock and the op lock, then
     * either clears the table on an empty reply, syncs a single page, or starts the page chain and
     * returns while still holding DB ownership. Every other path releases the locks, resets the
     * poll time on failure, marks the fetch complete, and sends the notification and broadcast.
     */
    @Override
    public void onCompletion() {
        Logger3.info(LOG_TAG, logTag + ".onCompletion : result = " + RestApiErrorCodes.getMsg(getResult()));
        final long currentTime = SystemClock.elapsedRealtime();
        final Context context = IxleVanApp.getAppContext();

        if (context == null) {
            Logger3.error(LOG_TAG, logTag + ".onCompletion: Context is null.");
        } else {
            // Called before any DB work, so it sees the HTTP result; a later PROCESSING_ERROR does
            // not change what is stored.
            storeResultCode(getResult(), context);

            final long mailboxId = getMailboxId();
            // Only a successful reply touches the DB; a failure goes straight to the poll-time
            // reset below.
            if (getResult() == 0) {
                // LOCK_DB can block this thread for up to MAX_TIME_IN_LOCK_QUEUE while another
                // request owns the table.
                if (!LOCK_DB()) {
                    Logger3.error(LOG_TAG, logTag + ".onCompletion: DB lock failed.");
                    setResult(RestApiErrorCodes.PROCESSING_ERROR);
                } else {
                    if (!LOCK_OP()) {
                        Logger3.error(LOG_TAG, logTag + ".onCompletion: DB operation lock failed.");
                        setResult(RestApiErrorCodes.PROCESSING_ERROR);
                    } else {
                        try {
                            // An absent or empty records list means the server has no numbers, so
                            // every row for the mailbox is deleted, with no mark or consistency
                            // pass.
                            if (callFlipPage == null || callFlipPage.records == null || callFlipPage.records.isEmpty()) {
                                Logger3.verbose(LOG_TAG, logTag + ".onCompletion: Remove previous records as server returns none.");
                                final ContentResolver contentResolver = context.getContentResolver();
                                final Uri uriDB = UriHelper.buildProviderUriForMailbox("forwarding_number", mailboxId);
                                final int deleteRes = contentResolver.delete(uriDB, null, null);
                                if (deleteRes > 0) {
                                    deleted += deleteRes;
                                    wasDataUpdated = true;
                                }
                            } else {
                                // A false result covers both a true single page and a first page
                                // that fails a limit; in both cases only this page is synced and
                                // unmatched rows are then deleted.
                                pagingMode = validation();
                                if (pagingMode) {
                                    Logger3.info(LOG_TAG, logTag + ".onCompletion: paging mode.");
                                    totalPages = callFlipPage.paging.totalPages;
                                } else {
                                    Logger3.debug(LOG_TAG, logTag + ".onCompletion: not paging mode.");
                                }
                                // Order matters: markForProcessing sets REST_PROCESSED to 0 on all
                                // rows, processPage sets 1 on every matched or inserted row, and
                                // the final delete removes rows still at 0.
                                markForProcessing(context);
                                processPage(context, callFlipPage);
                                if (!pagingMode) {
                                    deleteUnProcessedItemsAndCheckConsistency(context);
                                    Logger3.info(LOG_TAG, logTag + ".onCompletion: done.");
                                } else {
                                    final RestSession session = RestSession.get(getMailboxId());
                                    if (session == null) {
                                        Logger3.debug(LOG_TAG, logTag + ".onCompletion: session is null");
                                        setResult(RestApiErrorCodes.INVALID_SESSION_STATE);
                                    } else {
                                        // Page 1 is the reply just processed, so the awaited page
                                        // is 2; onPageCompletion rejects any other page number.
                                        currentPage = 2;
                                        // validation already checked that navigation.nextPage is
                                        // non-empty, so the URI is usable here.
                                        CallFlipPageRequest next = new CallFlipPageRequest(account, callFlipPage.navigation.nextPage, currentPage, this);
                                        if (!session.sendRequest(next)) {
                                            // Copies the failed send's status into this request,
                                            // so the code below sees a non-zero result and
                                            // releases the locks.
                                            setStatusFrom(next);
                                        } else {
                                            Logger3.info(LOG_TAG, logTag + ".onCompletion: request for second page sent");
                                            //keep processing time
                                            processingTime += SystemClock.elapsedRealtime() - currentTime;
                                            // The finally block still runs on this return and
                                            // releases the op lock, but DB ownership stays with
                                            // this request id for onPageCompletion, and
                                            // isGetComplete, the poll-time reset and the
                                            // notification are deferred to it.
                                            return; // DO NOT unlock DB, page processing
                                        }
                                    }
                                }
                            }
                        } catch (Throwable th) {
                            // Any failure from marking, processing or deleting becomes
                            // PROCESSING_ERROR, which later resets the poll time to 0.
                            Logger3.error(LOG_TAG, logTag + ".onCompletion: processing exception : " + th.toString());
                            setResult(RestApiErrorCodes.PROCESSING_ERROR);
                        } finally {
                            // UNLOCK_OP returns false when this request no longer owns the DB, for
                            // example after being forced out, and that is reported as a processing
                            // error.
                            if (!UNLOCK_OP()) {
                                Logger3.error(LOG_TAG, logTag + ".onCompletion: DB operation unlock failed.");
                                setResult(RestApiErrorCodes.PROCESSING_ERROR);
                            }
                        }
                    }
                    // Reached only after LOCK_DB succeeded, including when LOCK_OP failed, so
                    // ownership is released on every non-paging path.
                    UNLOCK_DB();
                }
            }
            // Any failure, from the network or from processing, clears the poll time so the next
            // delayed update runs at once.
            if (getResult() != 0) {
                setLastUpdateTime(0, mailboxId);
            }

            // Shared ending for every path that did not hand off to a page request.
            pagingMode = false;
            isGetComplete = true;
            processingTime += SystemClock.elapsedRealtime() - currentTime;
            sendNotification(context);
            // The broadcast carries the final result code under an extra key taken from a string
            // resource.
            context.sendBroadcast(new Intent("com.ixlevan.android.RESTCALLFLIP").putExtra(context.getString(R.string.call_flip_request_code), getResult()));
        }
    }

    /**
     * Writes only when result is 0, under the resource string plus the mailbox id from
     * UserSettings, which may differ from this request's account; a failure leaves any earlier
     * value untouched.
     */
    private void storeResultCode(int result, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.ixlevan.android.login_status", Context.MODE_PRIVATE);
        if (result == 0) {
            String key = context.getString(R.string.call_flip_request_code) + UserSettings.getInstance().getCurrentMailboxId();
            sharedPreferences.edit()
                    .putInt(key, result)
                    .apply();
        }
    }
    /**
     * Fetches one later page from the absolute address in the previous page's navigation;
     * onResponse parses the body into page, and onCompletion hands itself back to the owning
     * RestCallFlip.
     */
    private static class CallFlipPageRequest extends RestRequest {
        RestCallFlip owner;
        String uri;
        int pageNumber;
        CallFlipPage page;

        @Override
        public String getURI() {
            // The full address comes from the server's nextPage value, which is why getPath
            // returns null.
            return uri;
        }

        @Override
        public String getPath() {
            return null;
        }

        public CallFlipPageRequest(long account, String uri, int currentPage, RestCallFlip parent) {
            super(HttpMethod.GET, "forwarding-number-page(" + account + ")", LogHttp.HEADER_ONLY, LogHttp.ALL);
            // Adds the page number to this request's log tag, for example "{page:3}", so each
            // page's log lines can be told apart.
            mLogTag += "{page:" + currentPage + "}";
            this.uri = uri;
            owner = parent;
            pageNumber = currentPage;
        }

        @Override
        public void onCompletion() {
            // All state changes and lock handling for the page happen in the owner, which still
            // holds DB ownership from the previous step.
            owner.onPageCompletion(this);
        }

        @Override
        public void onResponse(Reader in, InputStream inRaw, String typeAndSubtype, String charSet, long contentLength, Header[] headers) throws IOException {
            Logger3.info("[RC]RestCallFilpPageRequest", mLogTag + ".onResponse");
            // A wrong or missing content type is only logged; parsing is still attempted and may
            // throw from the JSON reader.
            if (typeAndSubtype == null || !typeAndSubtype.contains("application/json")) {
                Logger3.warn("[RC]RestCallFilpPageRequest", mLogTag + ".onResponse : Invalid content type");
            }
            final CallFlipPage page = parseResponse(mLogTag, in);
            this.page = page;
        }
    }

    /**
     * A time of 0 makes the hourly check in updateCallFlipList pass, so the next delayed call
     * fetches again.
     */
    private static void setLastUpdateTime(long time, long mailboxId) {
        RcmProviderHelper.saveRcmLastRestCallFlipPollTime(IxleVanApp.getAppContext(), time, mailboxId);
    }

    /**
     * Handles each later page. Each early exit releases DB ownership, and only a successful send
     * of the next page keeps it and returns. The last page, or any failure, ends paging, releases
     * ownership and sends the notification, while the broadcast and isGetComplete reset done in
     * onCompletion are not repeated here.
     */
    private void onPageCompletion(CallFlipPageRequest pageRequest) {
        Logger3.info(LOG_TAG, logTag + ".onPageCompletion {page=" + pageRequest.pageNumber + "} with result = " + RestApiErrorCodes.getMsg(pageRequest.getResult()));
        final long currentTime = SystemClock.elapsedRealtime();
        final Context context = IxleVanApp.getAppContext();
        if (context == null)
        {
            Logger3.error(LOG_TAG, logTag + ".onPageCompletion: Context is null.");
            // Without a context the run stops, releasing ownership with no notification.
            pagingMode = false;
            UNLOCK_DB();
            return;
        }
        // A page arriving after paging ended is ignored, but ownership is still released.
        if (!pagingMode) {
            Logger3.error(LOG_TAG, logTag + ".onPageCompletion: however it is not in paging mode.");
            processingTime += SystemClock.elapsedRealtime() - currentTime;
            UNLOCK_DB();
            sendNotification(context);
            return;
        }
        // A page whose number is not the one awaited is rejected, so processing stays in order.
        if (currentPage != pageRequest.pageNumber) {
            Logger3.error(LOG_TAG, logTag + ".onPageCompletion: unexpected page " + pageRequest.pageNumber);
            processingTime += SystemClock.elapsedRealtime() - currentTime;
            UNLOCK_DB();
            sendNotification(context);
            return;
        }
        // A failed page fetch is copied into the parent's status through setStatusFrom in the else
        // branch.
        if (pageRequest.getResult() == 0) {
            // Takes the op lock anew for this page; it fails if this request was forced out of DB
            // ownership while the page was in flight.
            if (!LOCK_OP()) {
                Logger3.error(LOG_TAG, logTag + ".onPageCompletion: DB operation lock failed.");
                setResult(RestApiErrorCodes.PROCESSING_ERROR);
            } else {
                try {
                    if (pageRequest.page == null || pageRequest.page.records == null || pageRequest.page.records.isEmpty()) {
                        // An empty page is only logged; control falls through to the shared
                        // ending, which ends paging and releases the DB.
                        Logger3.warn(LOG_TAG, logTag + ".onPageCompletion: empty records.");
                    } else {
                        processPage(context, pageRequest.page);
                        // For example with totalPages 3, page 2 gives 2 < 3 and requests page 3,
                        // while page 3 gives 3 >= 3 and runs the final delete and duplicate check.
                        if (currentPage >= totalPages) {
                            deleteUnProcessedItemsAndCheckConsistency(context);
                            Logger3.info(LOG_TAG, logTag + ".onPageCompletion: done.");
                        }
                        else {
                            if (pageRequest.page.navigation == null || TextUtils.isEmpty(pageRequest.page.navigation.nextPage)) {
                                Logger3.error(LOG_TAG, logTag + ".onPageCompletion: navigation is null or nextPage is null/empty.");
                                setResult(RestApiErrorCodes.PROCESSING_ERROR);
                            } else {
                                final RestSession session = RestSession.get(getMailboxId());
                                if (session == null) {
                                    Logger3.debug(LOG_TAG, logTag + ".onPageCompletion: session is null");
                                    setResult(RestApiErrorCodes.INVALID_SESSION_STATE);
                                } else {
                                    // Incremented before the request is built so the new request
                                    // and the next pagingMode check agree on the awaited number.
                                    currentPage++;
                                    CallFlipPageRequest next = new CallFlipPageRequest(account, pageRequest.page.navigation.nextPage, currentPage, this);
                                    if (!session.sendRequest(next)) {
                                        setStatusFrom(next);
                                    } else {
                                        Logger3.info(LOG_TAG, logTag + ".onPageCompletion: request sent for page " + currentPage);
                                        //keep processing time
                                        processingTime += SystemClock.elapsedRealtime() - currentTime;
                                        // As in onCompletion, the finally block releases the op
                                        // lock while DB ownership is kept for the next page.
                                        return; // DO NOT unlock DB, page processing
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable th) {
                    Logger3.error(LOG_TAG, logTag + ".onPageCompletion: processing exception : " + th.toString());
                    setResult(RestApiErrorCodes.PROCESSING_ERROR);
                } finally {
                    if (!UNLOCK_OP()) {
                        Logger3.error(LOG_TAG, logTag + ".onPageCompletion: DB operation unlock failed.");
                        setResult(RestApiErrorCodes.PROCESSING_ERROR);
                    }
                }
            }
        } else
            setStatusFrom(pageRequest);

        // Shared ending for the last page, an empty page and every failure.
        pagingMode = false;
        processingTime += SystemClock.elapsedRealtime() - currentTime;
        UNLOCK_DB();
        sendNotification(context);
    }

    /**
     * Returns true only for a valid first page that starts multi-page mode; the checks run in
     * order and the first match decides. For example page 1 with totalPages 1 hits the single-page
     * branch and returns false with no error, while page 1 with totalPages 4, perPage 1000 and a
     * non-empty nextPage returns true.
     */
    private boolean validation() {
        boolean retVal = false;
        if (callFlipPage == null) {
            Logger3.error(LOG_TAG, logTag + ".validation: page info is null");
        } else if (callFlipPage.paging == null) {
            Logger3.error(LOG_TAG, logTag + ".validation: paging info is null");
        } else if (callFlipPage.paging.page != 1) {
            Logger3.error(LOG_TAG, logTag + ".validation: invalid page " + callFlipPage.paging.page);
        } else if (callFlipPage.paging.totalPages <= 0) {
            Logger3.error(LOG_TAG, logTag + ".validation: invalid totalPages " + callFlipPage.paging.totalPages);
        } else if (callFlipPage.paging.page == callFlipPage.paging.totalPages) { // single page, no paging mode
        } else if (callFlipPage.paging.totalPages > MAX_REQUESTS_PER_ACCOUNT) {
            Logger3.error(LOG_TAG, logTag + ".validation: very huge paging.totalPages " + callFlipPage.paging.totalPages);
        } else if (callFlipPage.paging.totalElements > MAX_RECORDS_PER_ACCOUNT) {
            Logger3.error(LOG_TAG, logTag + ".validation: very huge paging.totalElements " + callFlipPage.paging.totalElements);
        } else if (callFlipPage.paging.perPage <= 0) {
            Logger3.error(LOG_TAG, logTag + ".validation: perPage is negative or zero ");
        } else if (callFlipPage.paging.perPage * callFlipPage.paging.totalPages > MAX_RECORDS_PER_ACCOUNT) {
            // The product is the most records the reported pages can hold; 1000 per page over 11
            // pages gives 11000, above the 10000 limit.
            Logger3.error(LOG_TAG, logTag + ".validation: Very huge number of elements (perPage*totalPages) " + (callFlipPage.paging.perPage * callFlipPage.paging.totalPages));
        } else if (callFlipPage.navigation == null || TextUtils.isEmpty(callFlipPage.navigation.nextPage)) {
            Logger3.error(LOG_TAG, logTag + ".onCompletion: navigation is null or nextPage is null/empty.");
        } else {
            retVal = true;
        }
        return retVal;
    }

    /**
     * Finishes a run once: saves the poll time as now on success or 0 on failure, replacing the
     * value stored before sending, then builds the completion object and logs it when debug is
     * enabled.
     */
    private void sendNotification(Context context) {
        if (!notificationSent) {
            try {
                Logger3.info(LOG_TAG, logTag + ".sendNotification result:" + RestApiErrorCodes.getMsg(getResult()) + "; wasUpdated:" + wasDataUpdated + "; deleted:" + deleted + "; updated:" + updated + "; added:" + added + "; totalTime:" + (SystemClock.elapsedRealtime() - requestStartTime) + "; procTime:" + processingTime);
                if (getResult() != 0)
                    RcmProviderHelper.saveRcmLastRestCallFlipPollTime(context, 0, account);
                else
                    RcmProviderHelper.saveRcmLastRestCallFlipPollTime(context, System.currentTimeMillis(), account);
                // The completion carries the account, factory id, mailbox id, request id, result
                // and whether data changed.
                RestCallFlipCompletion notification = new RestCallFlipCompletion(account, getFactoryId(), getMailboxId(), getId(), getResult(), wasDataUpdated);
                if (SharedState.debugEnabled) {
                    Logger3.debug(LOG_TAG, ".sendNotification: sent : " + notification.toString());
                }
                // Set only after the steps above succeed; if one throws, the flag stays false and
                // a later call on this instance runs them again.
                notificationSent = true;
            } catch (Throwable th) {
                Logger3.error(LOG_TAG, logTag + ".sendNotification: broadcast sending failed: " + th.toString());
            }
        }
    }

    /**
     * Parses the first reply into callFlipPage for onCompletion; a bad content type is only
     * logged.
     */
    @Override
    public void onResponse(Reader in, InputStream inRaw, String typeAndSubtype, String charSet, long contentLength, Header[] headers) throws IOException {
        Logger3.info(LOG_TAG, logTag + "onResponse");
        if (typeAndSubtype == null) {
            Logger3.warn(LOG_TAG, logTag + "onResponse : Invalid content type");
        } else if (!typeAndSubtype.contains("application/json")) {
            Logger3.warn(LOG_TAG, logTag + "onResponse : Invalid content type");
        }
        callFlipPage = parseResponse(logTag, in);
    }

    /**
     * Gives a readable value for logs: null becomes "NULL", a blank string such as "  " becomes
     * "EMPTY", and anything else is returned as is.
     */
    private static String getLogString(String str) {
        str = (str == null) ? "NULL" : ( (str.trim().length() == 0) ? "EMPTY" : str );
        return str;
    }

    /**
     * One forwarding-number entry, filled either from JSON or from a DB row; processed marks a
     * page record already matched or queued, and for DB rows it mirrors REST_PROCESSED.
     */
    public static class CallFlipRecord {
        public String label;
        public String phoneNumber;
        public int flipNumber = -1;
        public boolean callFlip;
        public boolean callForwarding;
        boolean processed;

        /**
         * Compares phone number, label, flip number and both feature flags, but not processed, so
         * a DB row and a page record with the same content are equal; TextUtils.equals treats two
         * nulls as equal.
         */
        @Override
        public boolean equals(Object o) {
            boolean retVal = true;
            if (o == null || !(o instanceof CallFlipRecord)) {
                retVal = false;
            }
            else  if (o != this) {
                final CallFlipRecord other = (CallFlipRecord) o;
                if (!TextUtils.equals(phoneNumber, other.phoneNumber))
                    retVal = false;
                else if (!TextUtils.equals(label, other.label))
                    retVal = false;
                else if  (flipNumber != other.flipNumber)
                    retVal = false;
                else if  (callFlip != other.callFlip)
                    retVal = false;
                else if  (callForwarding != other.callForwarding)
                    retVal = false;
            }
            return retVal;
        }

        @Override
        public int hashCode() {
            // A constant hash stays consistent with equals because equal records share it; the
            // lists in this class use contains, which relies on equals.
            return 12987;
        }

        /**
         * Includes the raw phone number, so this text is not masked the way the log lines with
         * maskDigits are.
         */
        public String toString() {
            StringBuilder out = new StringBuilder().append("CallFlip: ");
            out.append("  phoneNumber:").append(getLogString(phoneNumber));
            out.append("\n  label:").append( getLogString(label));
            out.append("\n  flipNumber:").append(flipNumber);
            out.append("\n  CallFlip:").append(callFlip);
            out.append("\n  CallForwarding:").append(callForwarding);
            out.append("\n  processed:").append(processed);
            return out.toString();
        }

    }

    /**
     * records is keyed by trimmed phone number plus label, so "555" with no label gives the key
     * "555null"; paging and navigation are null when the reply lacks them.
     */
    private static class CallFlipPage {
        HashMap<String, CallFlipRecord> records;
        RestRequestPaging paging;
        RestRequestNavigation navigation;
    }

    /**
     * A failed delete is logged and swallowed so the duplicate check still runs; only
     * checkConsistency can throw from here.
     */
    private void deleteUnProcessedItemsAndCheckConsistency(Context context) throws IOException {
        try {
            final int deletedItems = context.getContentResolver().delete(UriHelper.buildProviderUriForMailbox("forwarding_number", getMailboxId()), "REST_PROCESSED = 0", null);
            if (deletedItems > 0) {
                deleted += deletedItems;
                wasDataUpdated = true;
                Logger3.verbose(LOG_TAG, logTag + ".deleteUnProcessedItems: number of deleted items is " + deletedItems);
            }
        } catch (Throwable th) {
            Logger3.debugWithException(LOG_TAG, logTag + ".deleteUnProcessedItems: error: " + th.getMessage(), th);
        }
        checkConsistency(context);
    }

    /**
     * A failure is rethrown as IOException, so the caller turns it into PROCESSING_ERROR before
     * any page record is written.
     */
    private void markForProcessing(Context context) throws IOException {
        try {
            ContentValues forProcessing = new ContentValues();
            forProcessing.put("REST_PROCESSED", 0);
            final int recordsNumber = context.getContentResolver().update(UriHelper.buildProviderUriForMailbox("forwarding_number", getMailboxId()), forProcessing, null, null);
            Logger3.info(LOG_TAG, logTag + ".markForProcessing: current records number in the data-base is " + recordsNumber);
        } catch (Throwable th) {
            String errDesc = logTag + ".markForProcessing: error: " + th.getMessage();
            Logger3.debugWithException(LOG_TAG, errDesc, th);
            throw new IOException(errDesc);
        }
    }

    /**
     * Splits the page records into unchanged, changed and new, then writes them in that order:
     * updates one row at a time and inserts in one bulk call; an empty page or any write error
     * throws IOException.
     */
    private void processPage(Context context, CallFlipPage page) throws IOException {
        if (context == null || page == null || page.records == null || page.records.isEmpty()) {
            String errMsg = logTag + ".processPage: invalid parameters.";
            Logger3.error(LOG_TAG, errMsg);
            throw new IOException(errMsg);
        }

        // processPageContent fills these three lists; each page record ends up in exactly one of
        // them.
        List<CallFlipRecord> unchangedRecords = new ArrayList<CallFlipRecord>();
        List<CallFlipRecord> updateInDbContentRecords = new ArrayList<CallFlipRecord>();
        List<CallFlipRecord> addToDbRecords = new ArrayList<CallFlipRecord>();

        processPageContent(context, page.records, unchangedRecords, updateInDbContentRecords, addToDbRecords);
        if (!unchangedRecords.isEmpty()) {
            for (CallFlipRecord record : unchangedRecords) {
                Logger3.debug(LOG_TAG, logTag + ".processPage: mark as processed (not changed) " + TextFormatUtils.maskDigits(record.phoneNumber));
                // Unchanged rows are still updated, to set REST_PROCESSED to 1 so the final delete
                // keeps them, but they are not counted as updated.
                updateRecordInDataBase(context, record, false);
            }
        }
        if (!updateInDbContentRecords.isEmpty()) {
            for (CallFlipRecord record : updateInDbContentRecords) {
                Logger3.debug(LOG_TAG, logTag + ".processPage: update content " + TextFormatUtils.maskDigits(record.phoneNumber));
                updateRecordInDataBase(context, record, true);
            }
        }
        if (!addToDbRecords.isEmpty()) {
            final ArrayList<ContentValues> valuesForInsertion = new ArrayList<ContentValues>();
            for (CallFlipRecord record : addToDbRecords) {
                final ContentValues values = new ContentValues();
                // Inserts go to a URI without a mailbox, so the mailbox id is written into each
                // row.
                values.put("mailboxId", getMailboxId());
                values.put("REST_LABEL", record.label);
                values.put("REST_NUMBER", record.phoneNumber);
                values.put("REST_FLIP_NUMBER", record.flipNumber);
                values.put("REST_FEATURES_CALL_FLIP", (record.callFlip ? 1 : 0));
                values.put("REST_FEATURES_CALL_FORWARDING", (record.callForwarding ? 1 : 0));
                values.put("REST_PROCESSED", 1);
                valuesForInsertion.add(values);
            }
            if (!valuesForInsertion.isEmpty()) {
                try {
                    final String msg = logTag + ".processPage:";
                    ContentValues[] values = valuesForInsertion.toArray(new ContentValues[0]);
                    final int addResult = context.getContentResolver().bulkInsert(UriHelper.buildProviderUri("forwarding_number"), values);
                    // A short insert count is only logged; whatever was inserted is still counted.
                    if (addResult != valuesForInsertion.size())
                        Logger3.error(LOG_TAG, msg + " adding incorrect, shall be added  " + valuesForInsertion.size() + ", but added " + addResult);
                    if (addResult > 0) {
                        Logger3.debug(LOG_TAG, msg + " added number : " + addResult);
                        added = added + addResult;
                        wasDataUpdated = true;
                    }
                } catch (Throwable th) {
                    final String msgErr = logTag + ".processPage: (add) error: " + th.getMessage();
                    Logger3.errorWithStack(LOG_TAG, msgErr, th);
                    throw new IOException(msgErr);
                }
            }
        }
    }

    /**
     * collect list of duplicates and delete them
     */
    private void checkConsistency(Context context) throws IOException {
        // Loads every row of the mailbox, keeps the first of each group of equal records and
        // deletes the others by _id; equality here is CallFlipRecord.equals, so _id and processed
        // do not count.
        final ContentResolver contentResolver = context.getContentResolver();
        final String[] projection = {"_id", "mailboxId", "REST_LABEL",
                "REST_NUMBER", "REST_FLIP_NUMBER",
                "REST_FEATURES_CALL_FLIP", "REST_FEATURES_CALL_FORWARDING",
                "REST_PROCESSED"};
        final Uri uriDB = UriHelper.buildProviderUriForMailbox("forwarding_number", getMailboxId());

        // A null cursor skips the check without error.
        Cursor cursor = contentResolver.query(uriDB, projection, null, null, null);

        if (cursor != null) {
            if (!cursor.moveToFirst()) {
                cursor.close();
            } else {
                ArrayList<Long> duplicatedIds = new ArrayList<Long>();
                ArrayList<CallFlipRecord> store = new ArrayList<CallFlipRecord>();
                int records = 0;

                do {
                    final CallFlipRecord record = new CallFlipRecord();
                    long id = cursor.getLong(cursor.getColumnIndex("_id"));
                    record.label = cursor.getString(cursor.getColumnIndex("REST_LABEL"));
                    record.phoneNumber = cursor.getString(cursor.getColumnIndex("REST_NUMBER"));
                    record.flipNumber = cursor.getInt(cursor.getColumnIndex("REST_FLIP_NUMBER"));
                    record.callFlip = (0 != cursor.getInt(cursor.getColumnIndex("REST_FEATURES_CALL_FLIP")));
                    record.callForwarding = (0 != cursor.getInt(cursor.getColumnIndex("REST_FEATURES_CALL_FORWARDING")));
                    record.processed = (0 != cursor.getInt(cursor.getColumnIndex("REST_PROCESSED")));
                    ++records;

                    // A row still unprocessed at this point is only logged, not removed.
                    if (!record.processed) {
                        Logger3.error(LOG_TAG, logTag + ".checkConsistency: not in processed state : " + TextFormatUtils.maskDigits(record.phoneNumber));
                    }
                    // contains scans the whole list, so with two rows holding the same number,
                    // label, flip number and features, the second one found is queued for
                    // deletion.
                    if (!store.contains(record)) {
                        store.add(record);
                    } else {
                        Logger3.error(LOG_TAG, logTag + ".checkConsistency: duplicate detected : " + TextFormatUtils.maskDigits(record.phoneNumber));
                        duplicatedIds.add(id);
                    }
                } while (cursor.moveToNext());

                cursor.close();

                if (!duplicatedIds.isEmpty()) {
                    for(Long id : duplicatedIds) {
                        try {
                            // A failed delete for one id is logged and the loop goes on with the
                            // rest.
                            context.getContentResolver().delete(UriHelper.buildProviderUriForMailbox("forwarding_number", getMailboxId()), "_id=" + id, null);
                        } catch (Throwable th) {
                            Logger3.debugWithException(LOG_TAG, logTag + ".checkConsistency: deletion error: " + th.getMessage(), th);
                        }
                    }
                } else {
                    Logger3.debug(LOG_TAG, logTag + ".checkConsistency: done, number of records is " + records);
                }
            }
        }
    }

    /**
     * Walks the stored rows and, for each, looks for page records not yet matched with the same
     * phone number and label. A match equal in all fields goes to unchanged, otherwise to update.
     * The walk stops once every page record is matched, and the records left over go to add.
     */
    private void processPageContent(Context context, HashMap<String, CallFlipRecord> pageRecords, List<CallFlipRecord> unchangedRecords, List<CallFlipRecord> updateInDbContentRecords, List<CallFlipRecord> addToDbRecords) throws IOException {
        final ContentResolver contentResolver = context.getContentResolver();
        final String[] projection = {"_id", "mailboxId", "REST_LABEL",
                "REST_NUMBER", "REST_FLIP_NUMBER",
                "REST_FEATURES_CALL_FLIP", "REST_FEATURES_CALL_FORWARDING",
                "REST_PROCESSED"};
        final Uri uriDB = UriHelper.buildProviderUriForMailbox("forwarding_number", getMailboxId());

        Cursor cursor = contentResolver.query(uriDB, projection, null, null, null);

        // A null cursor is handled like an empty table, so every page record is added.
        if (cursor == null) {
            markAllForAdding(pageRecords, addToDbRecords); //empty table
        } else if (!cursor.moveToFirst()) { //empty table
            markAllForAdding(pageRecords, addToDbRecords);
            cursor.close();
        } else {
            boolean alreadyAddedAll;
            try {
            do {
                final CallFlipRecord record = new CallFlipRecord();
                record.phoneNumber = cursor.getString(cursor.getColumnIndex("REST_NUMBER"));
                record.label = cursor.getString(cursor.getColumnIndex("REST_LABEL"));
                record.flipNumber =  cursor.getInt(cursor.getColumnIndex("REST_FLIP_NUMBER"));
                record.callFlip = (0 != cursor.getInt(cursor.getColumnIndex("REST_FEATURES_CALL_FLIP")));
                record.callForwarding = (0 != cursor.getInt(cursor.getColumnIndex("REST_FEATURES_CALL_FORWARDING")));
                record.processed = (0 != cursor.getInt(cursor.getColumnIndex("REST_PROCESSED")));
                for (CallFlipRecord otherRecord : pageRecords.values()) {
                    if  (otherRecord.processed)
                        continue;
                    // Page records always have a non-empty phone number because readRecordsArray
                    // drops those without one, so equals is called on a non-null value; labels may
                    // be null and use TextUtils.equals.
                    if (!otherRecord.phoneNumber.equals(record.phoneNumber) || !TextUtils.equals(otherRecord.label, record.label))
                        continue;
                    // A stored row already at 1 was matched by an earlier page of this run, so the
                    // same number and label came back twice.
                    if (record.processed) {
                        Logger3.warn(LOG_TAG, logTag + ".processPageContent : a record in db already marked as processed (duplication in response), num: " + TextFormatUtils.maskDigits(record.phoneNumber));
                    }
                    otherRecord.processed = true;
                    // Number and label already match, so this decides on flip number and features
                    // alone.
                    if (otherRecord.equals(record)) {
                        unchangedRecords.add(otherRecord);
                    } else {
                        updateInDbContentRecords.add(otherRecord);
                    }
                }
                // Stops reading rows as soon as every page record has been matched.
                alreadyAddedAll = true;
                for(CallFlipRecord otherRecord : pageRecords.values())
                    if (!otherRecord.processed) {
                        alreadyAddedAll = false;
                        break;
                    }
            } while ((cursor.moveToNext()) && (!alreadyAddedAll));
            } finally {
                cursor.close();
            }

            // Page records with no matching row are new; they are flagged processed before queuing
            // so a later pass does not queue them again.
            if (!alreadyAddedAll) {
                for(CallFlipRecord record : pageRecords.values())
                    if (!record.processed) {
                        record.processed = true;
                        addToDbRecords.add(record);
                    }
            }
        }
    }

    /**
     * An empty or null map throws, which processPage's caller treats as a processing error.
     */
    private void markAllForAdding(HashMap<String, CallFlipRecord> pageRecords, List<CallFlipRecord> addToDbRecords) throws IOException {
        if (pageRecords == null || pageRecords.isEmpty()) {
            final String msgErr = logTag + ".markAllForAdding - nothing to be added";
            Logger3.error(LOG_TAG, msgErr);
            throw new IOException(msgErr);
        }
        addToDbRecords.addAll(pageRecords.values());
    }

    /**
     * Writes a record's fields and sets REST_PROCESSED to 1 on rows matching its number and label.
     * Zero matched rows, or any provider error, throws IOException and aborts the page; more than
     * one match is only logged.
     */
    private void updateRecordInDataBase(final Context context, final CallFlipRecord record, boolean increaseUpdatedNumber) throws IOException {
        int numberOfRecords = 0;
        try {
            final Uri updateUri = UriHelper.buildProviderUriForMailbox("forwarding_number", getMailboxId());
            ContentValues values = new ContentValues();
            values.put("REST_LABEL", record.label);
            values.put("REST_NUMBER", record.phoneNumber);
            values.put("REST_FLIP_NUMBER", record.flipNumber);
            values.put("REST_FEATURES_CALL_FLIP", record.callFlip);
            values.put("REST_FEATURES_CALL_FORWARDING", record.callForwarding);
            values.put("REST_PROCESSED", 1);
            // A null label uses IS NULL, because in SQL an equals test against NULL matches no
            // row; the argument array has one or two entries to fit.
            String selection = (record.label == null) ? "REST_NUMBER = ? AND REST_LABEL IS NULL " : "REST_NUMBER = ? AND REST_LABEL = ? ";
            String[] selectionPar = (record.label == null) ? new String[] {record.phoneNumber} : new String[] {record.phoneNumber, record.label};
            numberOfRecords = context.getContentResolver().update(updateUri, values, selection, selectionPar);
            if (numberOfRecords != 1) {
                Logger3.warn(LOG_TAG, logTag + ".updateRecordInDataBase: update for " + TextFormatUtils.maskDigits(record.phoneNumber) + " returned " + numberOfRecords);
            }
            // Unchanged records pass false, so only real content changes count as updates.
            if (increaseUpdatedNumber) {
                updated += numberOfRecords;
                wasDataUpdated = true;
            }
        } catch (Throwable th) {
            String msgErr = logTag + ".updateRecordInDataBase: error: " + th.getMessage();
            Logger3.errorWithStack(LOG_TAG, msgErr, th);
            throw new IOException(msgErr);
        }
        if (numberOfRecords == 0) {
            Logger3.error(LOG_TAG, logTag + ".updateRecordInDataBase: update returned 0 for " + TextFormatUtils.maskDigits(record.phoneNumber));
            String msgErr = logTag + ".updateRecordInDataBase: update returned 0 for " + TextFormatUtils.maskDigits(record.phoneNumber);
            Logger3.error(LOG_TAG, msgErr);
            throw new IOException(msgErr);
        }
    }

    /**
     * Reads one top-level JSON object as a stream, fills records, paging and navigation, and skips
     * every other key, logging those other than "uri".
     */
    private static CallFlipPage parseResponse(String logTag, Reader in) throws IOException {
        CallFlipPage result = new CallFlipPage();
        JsonReader reader = new JsonReader(in);
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();

            switch (name) {
                case "records":
                    result.records = readRecordsArray(logTag, reader);
                    break;
                case "paging":
                    result.paging = RestRequestPaging.onPagingElementResponse(reader);
                    break;
                case "navigation":
                    result.navigation = RestRequestNavigation.onNavigationElementResponse(reader);
                    break;
                case "uri":
                    reader.skipValue();
                    break;
                default:
                    reader.skipValue();
                    Logger3.warn(LOG_TAG, logTag + " unknown/unprocessed item " + name);
                    break;
            }
        }
        reader.endObject();
        return result;
    }

    /**
     * Reads the records array into a map. Entries without a phone number are dropped, and a later
     * entry with the same trimmed number and label replaces the earlier one, so the map holds at
     * most one record per key.
     */
    private static HashMap<String, CallFlipRecord> readRecordsArray(String logTag, JsonReader reader) throws IOException {
        HashMap<String, CallFlipRecord> retVal = new HashMap<String, CallFlipRecord>();
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginObject();
            final CallFlipRecord record = new CallFlipRecord();
            while (reader.hasNext()) {
                final String name = reader.nextName();
                switch (name) {
                    case "label":
                        record.label = reader.nextString();
                        if (TextUtils.isEmpty(record.label)) {
                            Logger3.warn(LOG_TAG, logTag + ".response: records : label specified, but empty");
                        }
                        break;
                    case "phoneNumber":
                        record.phoneNumber = reader.nextString();
                        if (TextUtils.isEmpty(record.phoneNumber)) {
                            Logger3.warn(LOG_TAG, logTag + ".response: records : phoneNumber specified, but empty");
                        }
                        break;
                    case "flipNumber":
                        // flipNumber stays at -1 when the reply omits it.
                        record.flipNumber = reader.nextInt();
                        break;
                    case "features":
                        reader.beginArray();
                        while (reader.hasNext()) {
                            // An error reading one feature is logged and the loop moves on to the
                            // next element.
                            try {
                                final String feature = reader.nextString();
                                if (TextUtils.isEmpty(feature)) {
                                    Logger3.warn(LOG_TAG, logTag + ".response: records : invalid value of a feature");
                                }
                                else if ("CallFlip".equals(feature)) {
                                    record.callFlip = true;
                                }
                                else if ("CallForwarding".equals(feature)) {
                                    record.callForwarding = true;
                                }
                                else {
                                    Logger3.warn(LOG_TAG, logTag + ".response: records : unknown feature :" + feature);
                                }
                            } catch (Throwable th) {
                                Logger3.warn(LOG_TAG, logTag + ".response: records : invalid format of a feature: " + th.toString());
                            }
                        }
                        reader.endArray();
                        break;
                    default:
                        reader.skipValue();
                        Logger3.warn(LOG_TAG, logTag + " unknown record item " + name);
                        break;
                }
            }
            reader.endObject();
            if (TextUtils.isEmpty(record.phoneNumber)) {
                Logger3.error(LOG_TAG, logTag + " phoneNumber is null/empty");
            } else {
                // Trimmed before building the key, so "555 " and "555" with the same label land on
                // one entry.
                record.phoneNumber = record.phoneNumber.trim();
                retVal.put(record.phoneNumber + record.label, record);
            }
        }
        reader.endArray();
        return retVal;
    }

    /**
     * A text snapshot of the lock counters and current owner id, for diagnostics.
     */
    public static String dumpState() {
        return "RestCallFlip locks:" + sDBLockNumber.get() +
                "; locker:" + sSyncId +
                "; opLocks:" + sDBOpLockNumber +
                "; failures (forceOut:" + sLockForcingOutFails.get() +
                " timeout:" + sDBLockTimeoutFails.get() +
                " opLocks:" + sDBOpLockFails.get() +
                " opUnlocks:" + sDBOpUnlockFails.get() + ")";
    }

    /**
     * Takes ownership of the DB table for this request id. It is free when sSyncId is 0, already
     * held when sSyncId equals the id, and otherwise the caller waits in one-minute slices. An
     * owner older than fifteen minutes is forced out first. A waiter that passes fifteen minutes
     * since its own start gives up and returns false.
     */
    private boolean LOCK_DB() {
        final long startTime = SystemClock.elapsedRealtime();
        boolean retVal = true;
        final long msgId = getId();

        synchronized (sSync) {
            /**
             * if there is no owner, lock DB
             */
            if (sSyncId == 0) {
                sDBLockNumber.getAndIncrement();
                Logger3.debug(LOG_TAG, "LOCK_DB acquired by id:" + msgId + "; locks:" + sDBLockNumber.get());
                sSyncId = msgId;
                sSyncLockTime = SystemClock.elapsedRealtime();
            } else if (sSyncId == msgId) {
                //everything is OK
            } else {
                /**
                 * if there is an owner and message was executing for a long time, drop current owner and lock
                 */
                if (SystemClock.elapsedRealtime() - sSyncLockTime > MAX_TIME_IN_LOCK_QUEUE) {
                    // For example an owner that took the lock at minute 0 is cleared by a caller
                    // arriving after minute 15; the counter drop is clamped at 0.
                    Logger3.error(LOG_TAG, "LOCK_DB current locker:" + sSyncId + " is executing for long time - forcing out; locks:" + sDBLockNumber.get());
                    sSyncId = 0;
                    sLockForcingOutFails.getAndIncrement();
                    if (sDBLockNumber.decrementAndGet() < 0) {
                        sDBLockNumber.set(0);
                    }
                }

                // Counts this caller as queued; the count is lowered again on timeout or, once it
                // owns the lock, by UNLOCK_DB.
                sDBLockNumber.getAndIncrement();
                if (sSyncId != 0) {
                    Logger3.debug(LOG_TAG, "LOCK_DB waiting for id:" + msgId + "; current:" + sSyncId + "; locks:" + sDBLockNumber.get());
                }
                while (true) {
                    if (sSyncId == 0) {
                        sSyncId = msgId;
                        sSyncLockTime = SystemClock.elapsedRealtime();
                        Logger3.debug(LOG_TAG, "LOCK_DB acquired after waiting for id:" + msgId + "; locks:" + sDBLockNumber.get());
                        break;
                    }
                    try {
                        // wait releases sSync so the owner can run UNLOCK_DB; notify there wakes
                        // one waiter, and the loop rechecks sSyncId on every wake-up, whether
                        // notified, timed out or interrupted.
                        sSync.wait(LOCK_WAKEUP_TIMEOUT);
                    } catch (InterruptedException e) {
                    }
                    // The limit is measured from this call's start, so a caller waits at most
                    // about fifteen minutes plus one wait slice.
                    if (SystemClock.elapsedRealtime() - startTime > MAX_TIME_IN_LOCK_QUEUE) {
                        sDBLockNumber.decrementAndGet();
                        sDBLockTimeoutFails.getAndIncrement();
                        Logger3.error(LOG_TAG, "LOCK_DB waiting timeout expired for id:" + msgId + "; current:" + sSyncId + "; locks:" + sDBLockNumber.get() + "; reset to 0");
                        retVal = false;
                        break;
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Releases ownership only when this request id is the owner; otherwise it counts a failure and
     * changes nothing.
     */
    private void UNLOCK_DB() {
        final long msgId = getId();

        synchronized (sSync) {
            if (sSyncId != msgId) {
                Logger3.warn(LOG_TAG, "UNLOCK_DB for id:" + msgId + "; but owner is " + sSyncId);
                sDBUnlockFails.getAndIncrement();
            } else {
                sSyncId = 0;
                sDBLockNumber.getAndDecrement();
                Logger3.debug(LOG_TAG, "UNLOCK_DB released by id:" + msgId + "; locks:" + sDBLockNumber.get());
                // Wakes one thread waiting in LOCK_DB so it can claim the now-free lock.
                sSync.notify();
            }
        }
    }

    /**
     * The ReentrantLock is taken before the ownership check, and it is released again before this
     * returns false. A false result means the caller no longer owns the DB lock, for example after
     * being forced out.
     */
    private boolean LOCK_OP() {
        final long msgId = getId();
        boolean retVal = true;
        sDBOpLockNumber.getAndIncrement();
        // The op lock is taken before entering sSync, so no thread waits for it while holding the
        // sSync monitor.
        sOpLock.lock();
        synchronized (sSync) {
            if (sSyncId != msgId) {
                retVal = false;
            }
        }
        if (!retVal) {
            sDBOpLockFails.getAndIncrement();
            sDBOpLockNumber.getAndDecrement();
            sOpLock.unlock();
        }
        return retVal;
    }

    /**
     * Returns false when this request no longer owns the DB, but still lowers the counter and
     * releases the op lock so other passes are not blocked.
     */
    private boolean UNLOCK_OP() {
        final long msgId = getId();
        boolean retVal = true;
        synchronized (sSync) {
            if (sSyncId != msgId) {
                retVal = false;
            }
        }
        if (!retVal) {
            sDBOpUnlockFails.getAndIncrement();
        }
        sDBOpLockNumber.getAndDecrement();
        try {
            // ReentrantLock.unlock throws IllegalMonitorStateException when the calling thread
            // does not hold the lock; that is logged instead of thrown.
            sOpLock.unlock();
        } catch (IllegalMonitorStateException e) {
            Logger3.error(LOG_TAG, "UNLOCK_OP : unexpected exception : " + e.toString());
        }
        return retVal;
    }
}
