/*
 * Downloads MMS attachments in the background, one at a time, as a started service driven by
 * action intents. The static helpers and downloadNext each send an intent, and handleIntent
 * dispatches it. The process-wide DownloadQueue holds pending items in high, medium and low lists,
 * filled from content-provider queries. sendRequest takes the next item and either finishes it at
 * once or sends a REST request; that request's callback, onDownloadComplete, writes the attachment
 * and message status, broadcasts completion and requests the next download. onStart counts each
 * start request and taskCompleted releases one, while mIsDownloading keeps a single download in
 * flight.
 */
package com.ixlevan.android.messages;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.messaging.RestRequestDownloadMMSAttachment;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.NoStopSelfIntentService;
import com.ixlevan.android.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements the REST download listener so that the request sent in sendRequest reports back to
 * onDownloadComplete on this instance.
 */
public class MMSAttachmentDownloadService extends NoStopSelfIntentService implements RestRequestDownloadMMSAttachment.MMSDownloadStatusListener {

    private static final String TAG = "[RC]MMSAttachmentDownloadService";



    /**
     * Action names that the static helpers put on start intents and that handleIntent dispatches
     * on; ACTION_DOWNLOAD_NEXT is only sent by the service to itself.
     */
    private static final String ACTION_START = "ACTION_START";
    private static final String ACTION_ADD = "ACTION_ADD";
    private static final String ACTION_CANCEL = "ACTION_CANCEL";
    private static final String ACTION_STOP = "ACTION_STOP";
    private static final String ACTION_DOWNLOAD_NEXT = "ACTION_DOWNLOAD_NEXT";

    private static final String ACTION_DELETE_BY_MESSAGE = "ACTION_DELETE_BY_MESSAGE";
    private static final String EXTRA_DELETE_ITEM = "EXTRA_DELETE_ITEM";
    private static final String ACTION_DELETE_BY_MMS_IDS = "ACTION_DELETE_BY_MMS_IDS";
    private static final String EXTRA_DELETE_ITEMS = "EXTRA_DELETE_ITEMS";

    private static final String EXTRA_ADD_ITEM = "EXTRA_ADD_ITEM";
    private static final String EXTRA_ADD_PRIORITY = "EXTRA_ADD_PRIORITY";

    /**
     * Number of start requests counted in onStart that taskCompleted has not yet released; the
     * service stops itself when it drops to zero.
     */
    private AtomicInteger mPendingTasks = new AtomicInteger();
    /**
     * True while one attachment is being handled, from sendRequest until onDownloadComplete or an
     * early exit resets it; sendRequest refuses to start a second one while it is set.
     */
    private volatile boolean mIsDownloading = false;
    /**
     * Latest start id seen in onStart, passed to stopSelf once the pending count reaches zero.
     */
    private volatile int mStartId = -1;

    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives as long as the service
     * instance.
     */
    private BroadcastReceiver mLogoutReceiver;

    public MMSAttachmentDownloadService() {
        super("MMSAttachmentDownloadService");
    }

    public static void start(Context context) {
        // startService can throw IllegalStateException when the platform refuses to start the
        // service, for instance from the background; the request is then logged and dropped, and
        // the helpers below handle it the same way.
        try {
            context.startService(new Intent(context, MMSAttachmentDownloadService.class).setAction(ACTION_START));
        } catch (IllegalStateException e) {
            Logger3.errorWithException(TAG, e);
        }
    }

    /**
     * A null or empty id list is ignored without starting the service; the priority travels as its
     * ordinal and is turned back into a priority by DownloadPriority.fromOrdinal.
     */
    public static void addItems(Context context, ArrayList<String> attachmentIds, DownloadPriority priority) {
        if (attachmentIds == null || attachmentIds.size() <= 0) {
            return;
        }

        try {
            context.startService(new Intent(context, MMSAttachmentDownloadService.class).setAction(ACTION_ADD)
                    .putStringArrayListExtra(EXTRA_ADD_ITEM, attachmentIds).
                            putExtra(EXTRA_ADD_PRIORITY, priority.ordinal()));
        } catch (IllegalStateException e) {
            Logger3.errorWithException(TAG, e);
        }
    }

    /**
     * Does not drop queued items: handleIntent maps this to cancelAll, which demotes everything to
     * low priority.
     */
    public static void cancelDownloads(Context context) {
        try {
            context.startService(new Intent(context, MMSAttachmentDownloadService.class).setAction(ACTION_CANCEL));
        } catch (IllegalStateException e) {
            Logger3.errorWithException(TAG, e);
        }
    }

    /**
     * Schedules the next download through the service's own intent stream rather than calling
     * sendRequest directly, so the request is counted in onStart like any other.
     */
    private void downloadNext() {
        try {
            startService(new Intent(this, MMSAttachmentDownloadService.class).setAction(ACTION_DOWNLOAD_NEXT));
        } catch (IllegalStateException e) {
            Logger3.errorWithException(TAG, e);
        }
    }

    /**
     * Clears the queue and stops the service without going through the pending-task count.
     */
    public static void stop(Context context) {
        try {
            context.startService(new Intent(context, MMSAttachmentDownloadService.class).setAction(ACTION_STOP));
        } catch (IllegalStateException e) {
            Logger3.errorWithException(TAG, e);
        }
    }

    /**
     * Deletes the stored attachment rows and their files for the given id; an empty id is ignored.
     */
    public static void deleteByMessage(Context context, String conversationId) {
        if (TextUtils.isEmpty(conversationId)) {
            return;
        }

        try {
            context.startService(new Intent(context, MMSAttachmentDownloadService.class).setAction(ACTION_DELETE_BY_MESSAGE).
                    putExtra(EXTRA_DELETE_ITEM, conversationId));
        } catch (IllegalStateException e) {
            Logger3.errorWithException(TAG, e);
        }
    }

    /**
     * The list is sent as a Serializable extra and read back with getSerializableExtra in
     * handleIntent.
     */
    public static void deleteByMmsIds(Context context, ArrayList<String> attachmentIds) {
        if (attachmentIds == null || attachmentIds.size() <= 0) {
            return;
        }
        try {
            context.startService(new Intent(context, MMSAttachmentDownloadService.class).setAction(ACTION_DELETE_BY_MMS_IDS).
                    putExtra(EXTRA_DELETE_ITEMS, attachmentIds));
        } catch (IllegalStateException e) {
            Logger3.errorWithException(TAG, e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mLogoutReceiver = new LogoutReceiver();
        // A logout broadcast clears the queue and stops the service; see LogoutReceiver.
        registerReceiver(mLogoutReceiver, new IntentFilter("com.ixlevan.android.intent.action.ACTION_LOGOUT"));
    }

    @Override
    public void onDestroy() {
        // The null check lets onDestroy run even if no receiver is held.
        if (mLogoutReceiver != null) {
            unregisterReceiver(mLogoutReceiver);
            mLogoutReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    /**
     * Declaration order matters: ordinals 0, 1 and 2 are what addItems sends and what fromOrdinal
     * reads.
     */
    public enum DownloadPriority {
        low, medium, high;

        /**
         * Maps an ordinal back to a priority and falls back to low for anything unknown: 2 gives
         * high, 1 gives medium, and 0, 5 or -1 give low.
         */
        public static DownloadPriority fromOrdinal(int ordinal) {
            return ordinal == high.ordinal() ? high : (ordinal == medium.ordinal() ? medium : low);
        }
    }

    /**
     * The queue is static and outlives this service instance, so it is cleared here before
     * stopping; otherwise queued items would survive the logout.
     */
    private class LogoutReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger3.error(TAG, "LogoutReceiver");
            DownloadQueue.getInstance().clear();
            MMSAttachmentDownloadService.this.stopSelf();
        }
    }

    /**
     * Process-wide singleton holding pending downloads in three lists. Every method is
     * synchronized on the instance, so calls from different threads see consistent lists. enqueue
     * keeps an item in at most one list, as judged by contains.
     */
    private static class DownloadQueue {
        private static DownloadQueue instance = new DownloadQueue();
        List<MMSAttachmentDownloadInfo> lowQueue = new LinkedList<MMSAttachmentDownloadInfo>();
        List<MMSAttachmentDownloadInfo> mediumQueue = new LinkedList<MMSAttachmentDownloadInfo>();
        List<MMSAttachmentDownloadInfo> highQueue = new LinkedList<MMSAttachmentDownloadInfo>();

        private DownloadQueue() {
        }

        private static DownloadQueue getInstance() {
            return instance;
        }

        /**
         * High priority always wins: the item is moved to the high list with a fresh added time,
         * taken out of the other two lists, and the high list is re-sorted newest first. Medium
         * skips items already in high or medium and pulls them out of low. Low only adds items
         * found in no list.
         */
        private synchronized void enqueue(List<MMSAttachmentDownloadInfo> infoList, DownloadPriority priority) {
            if (infoList == null || infoList.size() <= 0) {
                return;
            }
            if (priority == DownloadPriority.high) {
                for (MMSAttachmentDownloadInfo info : infoList) {
                    if (info == null) {
                        continue;
                    }
                    if (highQueue.contains(info)) {
                        highQueue.remove(info);
                    }
                    // A re-added item gets the current time, so with the descending sort below it
                    // moves to the head of the high list and is downloaded next.
                    info.setAddedTime(System.currentTimeMillis());
                    highQueue.add(info);
                    if (mediumQueue.contains(info)) {
                        mediumQueue.remove(info);
                    }
                    if (lowQueue.contains(info)) {
                        lowQueue.remove(info);
                    }

                    // Sorts by added time, newest first. For added times 200 and 100 the
                    // difference is 100, compare returns -1, and 200 comes first. The list is
                    // re-sorted after each insertion.
                    Collections.sort(highQueue, new Comparator() {
                        @Override
                        public int compare(Object o, Object o2) {
                            return compareByAddedTime((MMSAttachmentDownloadInfo) o, (MMSAttachmentDownloadInfo) o2);
                        }

                        public int compareByAddedTime(MMSAttachmentDownloadInfo info1, MMSAttachmentDownloadInfo info2) {
                            long time = info1.getAddedTime() - info2.getAddedTime();
                            if (time > 0)
                                return -1;
                            else if (time < 0)
                                return 1;
                            return 0;
                        }
                    });
                }
            } else if (priority == DownloadPriority.medium) {
                for (MMSAttachmentDownloadInfo info : infoList) {
                    if (info == null || highQueue.contains(info) || mediumQueue.contains(info)) {
                        continue;
                    }
                    mediumQueue.add(info);
                    if (lowQueue.contains(info)) {
                        lowQueue.remove(info);
                    }
                    // Sorts by creation time, newest first, using the same sign rule as the high
                    // list, so attachments of later messages are fetched before older ones.
                    Collections.sort(mediumQueue, new Comparator() {
                        @Override
                        public int compare(Object o, Object o2) {
                            return compareByCreateTime((MMSAttachmentDownloadInfo) o, (MMSAttachmentDownloadInfo) o2);
                        }

                        public int compareByCreateTime(MMSAttachmentDownloadInfo info1, MMSAttachmentDownloadInfo info2) {
                            long time = info1.getCreateTime() - info2.getCreateTime();
                            if (time > 0)
                                return -1;
                            else if (time < 0)
                                return 1;
                            return 0;
                        }
                    });
                }
            } else if (priority == DownloadPriority.low) {
                for (MMSAttachmentDownloadInfo info : infoList) {
                    // Items already queued at any level keep their place, so a low request never
                    // demotes them.
                    if (info == null || highQueue.contains(info) || mediumQueue.contains(info) || lowQueue.contains(info)) {
                        continue;
                    }
                    lowQueue.add(info);
                    Collections.sort(lowQueue, new Comparator() {
                        @Override
                        public int compare(Object o, Object o2) {
                            return compareByCreateTime((MMSAttachmentDownloadInfo) o, (MMSAttachmentDownloadInfo) o2);
                        }

                        public int compareByCreateTime(MMSAttachmentDownloadInfo info1, MMSAttachmentDownloadInfo info2) {
                            long time = info1.getCreateTime() - info2.getCreateTime();
                            if (time > 0)
                                return -1;
                            else if (time < 0)
                                return 1;
                            return 0;
                        }
                    });
                }
            }
        }

        /**
         * Returns and removes the head of the first non-empty list, checking high, then medium,
         * then low; null means nothing is queued.
         */
        private synchronized MMSAttachmentDownloadInfo next() {
            MMSAttachmentDownloadInfo attInfo = null;
            if (highQueue.size() > 0) {
                attInfo = highQueue.get(0);
                highQueue.remove(0);
            } else if (mediumQueue.size() > 0) {
                attInfo = mediumQueue.get(0);
                mediumQueue.remove(0);
            } else if (lowQueue.size() > 0) {
                attInfo = lowQueue.get(0);
                lowQueue.remove(0);
            }
            return attInfo;
        }

        private synchronized void clear() {
            highQueue.clear();
            mediumQueue.clear();
            lowQueue.clear();
        }

        /**
         * Demotes every queued item to low instead of dropping it. Each list is copied and cleared
         * before enqueue, because a low enqueue skips items still present in high or medium. The
         * nested enqueue call re-enters this instance's lock, which Java allows.
         */
        private synchronized void requeueAll() {
            if (!highQueue.isEmpty()) {
                ArrayList<MMSAttachmentDownloadInfo> items = new ArrayList<MMSAttachmentDownloadInfo>(highQueue);
                highQueue.clear();
                enqueue(items, DownloadPriority.low);
            }
            if (!mediumQueue.isEmpty()) {
                ArrayList<MMSAttachmentDownloadInfo> items = new ArrayList<MMSAttachmentDownloadInfo>(mediumQueue);
                mediumQueue.clear();
                enqueue(items, DownloadPriority.low);
            }
        }

        /**
         * Removes the item from whichever list holds it, as judged by contains; absent items are
         * ignored.
         */
        private synchronized void remove(MMSAttachmentDownloadInfo info) {
            if (highQueue.contains(info)) {
                highQueue.remove(info);
            }
            if (mediumQueue.contains(info)) {
                mediumQueue.remove(info);
            }
            if (lowQueue.contains(info)) {
                lowQueue.remove(info);
            }
        }
    }

    /**
     * Counts each start request and records its id before calling the superclass. It is
     * synchronized on the same monitor as taskCompleted, so the increment and the stop decision do
     * not interleave.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        synchronized (this) {
            mPendingTasks.incrementAndGet();
            mStartId = startId;
        }
        super.onStart(intent, startId);
    }

    /**
     * Each action releases its start request through taskCompleted once its work is done, with two
     * exceptions. ACTION_STOP stops the service at once. For ACTION_DOWNLOAD_NEXT, sendRequest or
     * the later download callback does the release.
     */
    @Override
    protected void handleIntent(Intent intent, int startId) {
        if (intent != null) {
            Logger3.info(TAG, "onHandleIntent(): action:" + intent.getAction() + " id:" + startId);
            if (ACTION_START.equals(intent.getAction())) {

                // Loads every attachment the provider reports as not loaded into the low list,
                // which also requests the next download.
                queueNotLoaded();

                taskCompleted();
            } else if (ACTION_ADD.equals(intent.getAction())) {

                ArrayList<String> mmsIds = intent.getStringArrayListExtra(EXTRA_ADD_ITEM);
                // A missing priority extra defaults to low.
                int priority = intent.getIntExtra(EXTRA_ADD_PRIORITY, DownloadPriority.low.ordinal());
                enqueueAttachments(mmsIds, DownloadPriority.fromOrdinal(priority));

                taskCompleted();
            } else if (ACTION_CANCEL.equals(intent.getAction())) {

                cancelAll();

                taskCompleted();
            } else if (ACTION_STOP.equals(intent.getAction())) {
                // ACTION_STOP stops without calling taskCompleted, so the pending count is not
                // decremented here.
                DownloadQueue.getInstance().clear();
                this.stopSelf();
            } else if (ACTION_DELETE_BY_MESSAGE.equals(intent.getAction())) {
                String conversationId = intent.getStringExtra(EXTRA_DELETE_ITEM);
                deleteByMessageId(conversationId);
                taskCompleted();
            } else if (ACTION_DELETE_BY_MMS_IDS.equals(intent.getAction())) {
                ArrayList<String> mmsIds = (ArrayList<String>) intent.getSerializableExtra(EXTRA_DELETE_ITEMS);
                deleteByAttachmentIds(mmsIds);
                taskCompleted();
            } else if (ACTION_DOWNLOAD_NEXT.equals(intent.getAction())) {
                sendRequest();
            } else {
                taskCompleted();
                Logger3.error(TAG, "onHandleIntent: unknown action:" + intent.getAction());
            }
        } else {
            taskCompleted();
            Logger3.error(TAG, "onHandleIntent: intent == null");
        }
    }

    /**
     * Releases one start request and calls stopSelf with the latest start id only when none
     * remain. Example: starts with ids 4 and 5 give a count of 2; the first completion leaves 1
     * and does nothing, and the second reaches 0 and calls stopSelf(5). stopSelf(int) does not
     * stop the service if a newer start has arrived since.
     */
    private synchronized void taskCompleted() {
        int pending = mPendingTasks.decrementAndGet();
        if (pending == 0) {
            Logger3.info(TAG, "taskCompleted(): stopSelf id:" + mStartId);
            stopSelf(mStartId);
        }
    }

    /**
     * Called by the REST request, or directly from sendRequest for failures and for files already
     * on disk. Results for a mailbox other than the current one are not written. Either way the
     * in-flight flag is cleared, the next download is requested and this download's start request
     * is released.
     */
    @Override
    public void onDownloadComplete(MMSAttachmentDownloadInfo info, boolean success, boolean delay) {
        if (info != null && info.getMailboxId() == UserSettings.getInstance().getCurrentMailboxId()) {
            Logger3.error(TAG, "onDownloadComplete" + info.toString() + "isSuccess" + success);
            try {
                // attachment status 2: loaded, 3: failed
                updateAttachmentStatus(info.getAttachmentId(), success ? 2 : 3);
                syncMessageAttachments(info.getMessageId(), info.getId());

            } catch (Exception e) {
                Logger3.errorWithException(TAG, e);
            } finally {

                // Cleared before requesting the next download so that the coming sendRequest is
                // not turned away as busy.
                mIsDownloading = false;

                // With delay set, the calling thread waits five seconds before asking for the next
                // item; an interrupted sleep is ignored and the finally block still requests it.
                if (delay) {
                    try {
                        Thread.sleep(5000);
                    } catch (Exception e) {
                    } finally {
                        downloadNext();
                    }
                } else {
                    downloadNext();
                }

            }
        } else {
            mIsDownloading = false;
            downloadNext();
        }
        // Releases the DOWNLOAD_NEXT start request that began this download; downloadNext has
        // already been requested above.
        taskCompleted();
    }

    /**
     * Sets the STATUS column of one attachment row through the content provider; the URI built
     * from the attachment id selects the row.
     */
    private void updateAttachmentStatus(long mmsId, int status) {
        Uri uri = UriHelper.buildMessageUriWithId("update_mms_attachment_by_att_id", mmsId);
        ContentValues cv = new ContentValues();
        cv.put("STATUS", status);
        getContentResolver().update(uri, cv, null, null);
    }

    /**
     * Re-reads every attachment of the message and derives the message sync_status from them. All
     * loaded gives 2 and a broadcast. Any failed gives 3, fails the remaining waiting ones and
     * broadcasts. Otherwise nothing changes while downloads are still pending. Example: statuses 2
     * and 1 leave the message alone, while 2, 3 and 1 mark it failed and turn the 1 into 3. A
     * message with no attachment rows counts as loaded.
     */
    private void syncMessageAttachments(long messageId, long id) {
        Cursor cursor = null;
        try {
            Uri uri = UriHelper.buildMessageUriWithId("query_mms_attachments_by_message_id", messageId);
            cursor = getContentResolver().query(uri, projection, null, null, null);

            List<MMSAttachmentDownloadInfo> list = new ArrayList<>();

            while (cursor != null && cursor.moveToNext()) {
                MMSAttachmentDownloadInfo info = readInfo(cursor);
                list.add(info);
            }

            boolean hasError = false;
            boolean loaded = true;
            // loaded ends true only if every row has status 2; any other status clears it, and
            // status 3 also sets hasError.
            for (MMSAttachmentDownloadInfo info : list) {
                if (info.getStatus() == 2) {
                    continue;
                }

                if (info.getStatus() == 3) {
                    hasError = true;
                    loaded = false;
                }

                loaded = false;
            }

            if (loaded) {
                MessageUtils.updateMessageIntField(this, messageId, "sync_status", 2);
                // id is the REST_conversationId value read from the row, and the broadcast carries
                // it as the conversation id.
                sendDownloadCompleteBroadcast(id);
            } else if (hasError) {
                MessageUtils.updateMessageIntField(this, messageId, "sync_status", 3);
                // pending attachments of a failed message are dropped and marked failed as well
                for (MMSAttachmentDownloadInfo info : list) {
                    // Only waiting rows are touched; rows with status 2 keep it.
                    if (info.getStatus() == 1)

                    {

                        DownloadQueue.getInstance().remove(info);
                        updateAttachmentStatus(info.getAttachmentId(), 3);
                    }
                }

                sendDownloadCompleteBroadcast(id);
            }
        } catch (Exception e) {
            Logger3.errorWithException(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void sendDownloadCompleteBroadcast(long id) {
        // Listeners receive the conversation id as a long extra.
        Intent intent = new Intent("com.ixlevan.android.intent.action.ACTION_MMS_ATTACHMENT_DOWNLOAD_COMPLETE");
        intent.putExtra("com.ixlevan.android.intent.extra.CONVERSATION_ID", id);
        sendBroadcast(intent);
    }

    /**
     * This is the startup scan. It queues at low priority, so enqueueFromUri takes only status-1
     * rows and failed ones are not retried.
     */
    private void queueNotLoaded() {
        Uri uri = UriHelper.buildMessageUri("query_mms_attachments_by_status_not_loaded");
        enqueueFromUri(uri, DownloadPriority.low);
    }

    /**
     * Low priority queries one attachment id at a time. Other priorities join the ids with
     * semicolons into one query, so 11 and 12 become 11;12.
     */
    private void enqueueAttachments(ArrayList<String> mmsIds, DownloadPriority priority) {
        if (mmsIds == null || mmsIds.size() == 0) {
            return;
        }

        if (DownloadPriority.low == priority) {
            for (String id : mmsIds) {
                Uri uri = UriHelper.buildMessageUriWithEncodedId("query_mms_attachments_by_att_ids", id);
                enqueueFromUri(uri, priority);
            }
        } else {
            String ids = TextUtils.join(";", mmsIds);
            Uri uri = UriHelper.buildMessageUriWithEncodedId("query_mms_attachments_by_att_ids", ids);
            enqueueFromUri(uri, priority);
        }
    }

    /**
     * Cancelling only demotes queued items; a download already in flight is not stopped.
     */
    private synchronized void cancelAll() {
        DownloadQueue.getInstance().requeueAll();
    }

    /**
     * Each id is deleted on its own, and deleteByAttachmentId logs its own failures, so one bad id
     * does not stop the rest.
     */
    private synchronized void deleteByAttachmentIds(ArrayList<String> attachmentIds) {
        for (String attId : attachmentIds) {
            deleteByAttachmentId(attId);
        }
    }

    /**
     * Looks up the attachments of the message and deletes each one by its ATT_ID column, which is
     * index 1 in projection.
     */
    private synchronized void deleteByMessageId(String messageId) {
        Cursor cursor = null;
        try {
            Uri uri = UriHelper.buildMessageUriWithEncodedId("query_mms_attachments_by_message_id", messageId);
            cursor = getContentResolver().query(uri, projection, null, null, null);
            while (cursor != null && cursor.moveToNext()) {
                deleteByAttachmentId(String.valueOf(cursor.getLong(1)));
            }
        } catch (Exception ex) {
            Logger3.errorWithStack(TAG, "deleteByMessageId", ex);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes the attachment row, then the attachment's directory from FileUtils.getSubDirPath,
     * the same directory sendRequest checks for an existing file. Errors are logged and not
     * rethrown.
     */
    private void deleteByAttachmentId(String attachmentId) {
        try {
            Uri uri = UriHelper.buildMessageUriWithEncodedId("delete_mms_attachment_by_att_id", attachmentId);
            getContentResolver().delete(uri, null, null);

            String basePath = FileUtils.getSubDirPath(attachmentId);
            File sdcardFile = new File(basePath);
            Logger3.info(TAG, "deleteByAttachmentId(): " + sdcardFile.getAbsolutePath());
            deleteRecursively(sdcardFile);
        } catch (Exception ex) {
            Logger3.errorWithStack(TAG, "deleteByAttachmentId", ex);
        }
    }

    /**
     * Reads matching rows and queues those waiting for download. On high priority, failed rows are
     * reset to waiting in the database, and their messages get sync_status 0, once per message
     * thanks to the HashSet. A next download is requested even if nothing was queued.
     */
    private synchronized void enqueueFromUri(Uri uri, DownloadPriority priority) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, projection, null, null, null);

            List<MMSAttachmentDownloadInfo> downloadList = new ArrayList<>();
            HashSet<Long> conversationsToUpdate = new HashSet<Long>();
            while (cursor != null && cursor.moveToNext()) {
                MMSAttachmentDownloadInfo info = readInfo(cursor);
                // status 1: waiting for download; failed ones (3) are retried only on high priority
                if (info.getStatus() == 1) {
                    downloadList.add(info);
                } else if (info.getStatus() == 3 && priority == DownloadPriority.high) {
                    updateAttachmentStatus(info.getAttachmentId(), 1);
                    conversationsToUpdate.add(info.getMessageId());
                    info.setStatus(1);
                    downloadList.add(info);
                }
            }
            if (!conversationsToUpdate.isEmpty()) {
                Iterator<Long> it = conversationsToUpdate.iterator();
                while (it.hasNext()) {
                    Long id = it.next();
                    MessageUtils.updateMessageIntField(this, id, "sync_status", 0);
                }
            }

            DownloadQueue.getInstance().enqueue(downloadList, priority);
            downloadNext();
        } catch (Exception e) {
            Logger3.errorWithException(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Column indexes follow the order of projection, so changing one requires changing the other.
     */
    private MMSAttachmentDownloadInfo readInfo(Cursor cursor) {
        MMSAttachmentDownloadInfo info = new MMSAttachmentDownloadInfo();
        info.setStatus(cursor.getInt(0));
        info.setAttachmentId(cursor.getLong(1));
        info.setMessageId(cursor.getLong(2));
        info.setFileName(cursor.getString(3));
        info.setFileUri(cursor.getString(4));
        info.setCreateTime(cursor.getLong(5));
        info.setMailboxId(cursor.getLong(6));
        info.setId(cursor.getLong(7));
        return info;
    }

    /**
     * Starts at most one download at a time. An item from another mailbox is dropped and the next
     * one is requested. An item without a file name or URI fails at once. A file already present
     * in the attachment's directory counts as success without a request. Otherwise the REST
     * request is sent, and the in-flight flag stays set until its callback.
     */
    private synchronized void sendRequest() {
        if (mIsDownloading) {
            Logger3.info(TAG, "sendRequest(): mIsDownloading return");
            // The busy case still releases this start request; the running download requests the
            // next item itself when it finishes.
            taskCompleted();
        } else {
            mIsDownloading = true;
            MMSAttachmentDownloadInfo info = DownloadQueue.getInstance().next();
            if (info != null) {
                if (info.getMailboxId() != UserSettings.getInstance().getCurrentMailboxId()) {
                    // The item from another mailbox is discarded rather than requeued.
                    mIsDownloading = false;
                    taskCompleted();
                    downloadNext();
                } else if (TextUtils.isEmpty(info.getFileName()) || TextUtils.isEmpty(info.getFileUri())) {
                    onDownloadComplete(info, false, false);
                } else {
                    String saveDir = FileUtils.getSubDirPath(String.valueOf(info.getAttachmentId()));
                    File file = new File(saveDir, info.getFileName());
                    if (file.exists()) {
                        onDownloadComplete(info, true, false);
                    } else {
                        RestRequestDownloadMMSAttachment request = new RestRequestDownloadMMSAttachment(info, this);
                        RestSession session = RestSession.createSession(UserSettings.getInstance().getCurrentMailboxId());
                        // A missing session or a refused send is reported as a failed download,
                        // which also clears the busy flag and releases the start request.
                        if (session == null || !session.sendRequest(request)) {
                            onDownloadComplete(info, false, false);
                        }
                        Logger3.error(TAG, "Send request" + info.toString());
                    }
                }
            } else {
                Logger3.info(TAG, "run(): info == null ");
                // With an empty queue, the busy flag is cleared and the request is released
                // without scheduling anything.
                mIsDownloading = false;
                taskCompleted();
            }
        }
    }

    /**
     * Deletes children depth first, then the file or directory itself; a null result from
     * listFiles is skipped.
     */
    private void deleteRecursively(File file) {
        if (file == null) {
            return;
        }
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                if (files != null) {
                    for (int i = 0; i < files.length; ++i) {
                        deleteRecursively(files[i]);
                    }
                }
            }
            file.delete();
        }
    }

    /**
     * readInfo depends on this column order, and so does deleteByMessageId, which reads index 1 as
     * the attachment id.
     */
    private static final String[] projection = new String[]{
            "STATUS",
            "ATT_ID",
            "MESSAGE_ID",
            "FILE_NAME",
            "URI",
            "CREATION_TIME",
            "mailboxId",
            "REST_conversationId",
    };
}
