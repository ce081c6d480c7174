/*
 * Runs background sync work in an Android service: outbox sync, message-list sync and loading of
 * message bodies over the REST API. Clients either bind and call LocalSyncBinder, or call
 * requestMsgBodies, which starts the service with an intent that onStart handles on a single
 * worker thread. Each kind of sync is a SyncJob kept in a field guarded by one shared lock, and a
 * new request usually cancels the job it replaces. onDestroy clears the running flag and cancels
 * every job under that lock. Body loading registers a broadcast receiver, queries the messages
 * whose bodies are still needed, requests each attachment, and waits on a monitor until the
 * receiver reports the result or the wait runs out.
 */
package com.ixlevan.android.contacts;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.lorsatec.android.restapi.MsgAPI;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestApiResult;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.faxout.OutboxSync;
import com.ixlevan.android.messages.MessageRecord;
import com.ixlevan.android.messages.MessagesSync;
import com.ixlevan.android.provider.DatabaseTables;
import com.ixlevan.android.provider.DatabaseTables.TranscriptionStatus;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.provider.UriHelper;

import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class LocalSyncService extends Service {

  private static final String TAG = "[RC]LocalSyncService";
  private static final String TAG_RESTSYNC = "[RC]RestLocalSyncService";

  /**
   * The same binder is returned to every client, so its methods always act on this service
   * instance's fields.
   */
  private final LocalSyncBinder binder = new LocalSyncBinder();
  /**
   * The single monitor guarding running and the job fields; it is also handed to each SyncJob, so
   * cancel, touch and advance serialize with the binder's checks.
   */
  private final Object lock = new Object();
  /**
   * Set false only in onDestroy, under lock; every binder method checks it first so no job starts
   * after destruction.
   */
  private boolean running = true;

  private SyncJob contactsSync;
  private SyncJob messagesSync;
  private SyncJob messagesRestSync;
  private SyncJob bodiesSync;
  private SyncJob outboxSync;

  private ExecutorService executor;

  private LogoutReceiver logoutReceiver;

  public LocalSyncService() {
    super();
    // A single thread, so intent commands from onStart run one at a time in arrival order.
    executor = Executors.newSingleThreadExecutor();
  }

  public void onCreate() {
    Logger3.debug(TAG, "onCreate()");
    // Stops the whole service when the logout broadcast arrives; onDestroy then cancels the jobs.
    logoutReceiver = new LogoutReceiver();
    registerReceiver(
        logoutReceiver, new IntentFilter("com.ixlevan.android.intent.action.ACTION_LOGOUT"));
    super.onCreate();
  }

  public IBinder onBind(Intent pIntent) {
    return binder;
  }

  public void onDestroy() {
    super.onDestroy();
    Logger3.debug(TAG, "onDestroy");
    // shutdown lets already queued commands finish but accepts no new ones.
    executor.shutdown();
    if (logoutReceiver != null) {
      unregisterReceiver(logoutReceiver);
      logoutReceiver = null;
    }
    // Holding lock here means a binder call in progress either finishes first or sees running as
    // false afterwards.
    synchronized (lock) {
      running = false;

      if (contactsSync != null) {
        // Cancelling only sets the job's flag; a running task notices it at its next check, and
        // the field is cleared so it cannot be reused.
        contactsSync.cancel();
        contactsSync = null;
      }

      if (messagesSync != null) {
        messagesSync.cancel();
        messagesSync = null;
      }

      if (messagesRestSync != null) {
        messagesRestSync.cancel();
        messagesRestSync = null;
      }

      if (bodiesSync != null) {
        bodiesSync.cancel();
        bodiesSync = null;
      }

      if (outboxSync != null) {
        outboxSync.cancel();
        outboxSync = null;
      }
    }
  }

  @Override
  public void onStart(final Intent intent, int startId) {
    Logger3.debug(TAG, "onStart()");
    // A sticky restart can deliver a null intent, which is ignored here.
    if (intent != null) {
      executor.execute(new Runnable() {
        @Override
        public void run() {
          try {
            // The database is opened before any command so the provider is ready when the body
            // query runs.
            RCMProviderBase.openDatabase();

            // A missing extras bundle throws here; the empty catch below swallows any exception so
            // the executor thread keeps serving later commands.
            final int sync_cmd = intent.getExtras().getInt("rc_sync_command");
            // Only command 24, the one requestMsgBodies sends, is handled; any other value is
            // ignored.
            if (sync_cmd == 24) {
              Logger3.debug(TAG_RESTSYNC, "MSG_BODIES_LOAD_VIA_REST_COMMAND");
              final long mailboxId = intent.getExtras().getLong("rc_sync_msg_bodies_mailboxid_tag");
              // This call only registers a job and starts a task, so the executor thread returns
              // quickly.
              binder.loadMsgBodiesViaRest(mailboxId);
            }
          } catch (Exception e) {
          }
        }
      });
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    onStart(intent, startId);
    // START_STICKY asks the system to recreate the service after it is killed; that restart's null
    // intent is handled by the check in onStart.
    return START_STICKY;
  }

  /**
   * Per-message record for one body request: the receiver thread writes done and success, and the
   * loading thread reads them after being woken through waitLock.
   */
  private static final class BodyLoadItem {
    int status;
    long messageId;
    long order;
    boolean success;
    boolean done;
  }

  /**
   * Static entry point that needs no binding; startService can throw IllegalStateException when
   * the app may not start services, and that case is only logged.
   */
  public static final void requestMsgBodies(final Context context, final long mailboxId) {
    Logger3.info(TAG_RESTSYNC, "Async loading of messages bodies requested for mailboxId : " + mailboxId);
    try {
      final Intent intent = new Intent(context, LocalSyncService.class);
      intent.putExtra("rc_sync_command", 24);
      intent.putExtra("rc_sync_msg_bodies_mailboxid_tag", mailboxId);
      context.startService(intent);
    } catch (IllegalStateException e) {
      Logger3.error(TAG_RESTSYNC, "Error start service");
    }
  }

  /**
   * Ids cycle from 1 up to 32766: when the counter reaches 32767 it resets to 1. They appear only
   * in SyncJob.toString for logging.
   */
  private static int requestCounter = 1;
  private static int maxRequestId = 1024 * 32 - 1;

  /**
   * Cancellation token and activity watchdog shared between the binder, which creates and touches
   * it, and the task that runs it.
   */
  public static final class SyncJob {

    public SyncJob(final Object mutex, final long mailboxId, final Context context, final int requestId) {
      super();
      this.lock = mutex;
      this.mailboxId = mailboxId;
      this.context = context;
      this.syncId = requestId;
      this.lastProgressTime = SystemClock.elapsedRealtime();
      // Both times start equal, so calling advance() without a touch in between cancels the job.
      this.lastActivityTime = this.lastProgressTime;
    }

    private volatile Object lock;
    private volatile long mailboxId;
    private volatile boolean cancelled = false;
    private volatile long lastProgressTime;
    private volatile long lastActivityTime;
    private volatile Context context;
    private volatile int syncId;

    public long getMailboxId() {
      return mailboxId;
    }

    /**
     * One-way: nothing in the class clears cancelled once it is set.
     */
    public void cancel() {
      synchronized (lock) {
        cancelled = true;
      }
    }

    /**
     * Records a new request for a live job; it returns false on a cancelled job so the caller
     * knows to create a new one.
     */
    public boolean touch() {
      synchronized (lock) {
        if (cancelled) {
          return false;
        }
        lastActivityTime = SystemClock.elapsedRealtime();
        return true;
      }
    }

    /**
     * Continues the job if it was touched since the last run; otherwise cancels it.
     */
    public boolean advance() {
      synchronized (lock) {
        if (cancelled) {
          return false;
        }
        // Example: created at t=100, both times are 100; touch at t=150 sets activity to 150 >
        // 100, so advance returns true and moves progress to 150; a second advance with no touch
        // finds 150 <= 150 and cancels.
        if (lastActivityTime <= lastProgressTime) {
          cancelled = true;
          return false;
        }
        lastProgressTime = lastActivityTime;
        return true;
      }
    }

    public boolean isCancelled() {
      synchronized (lock) {
        return cancelled;
      }
    }

    public Context getContext() {
      return context;
    }

    public String toString() {
      String result;
      // Any failure while formatting falls back to a fixed string, because this text is only used
      // in log lines.
      try {
        result = new StringBuffer("(id:").append(syncId).append("; mailbox:").append(mailboxId).append("; cancel:")
            .append(cancelled).append(")").toString();
      } catch (Throwable err) {
        result = "sync(null)";
      }
      return result;
    }

  };

  private static int nextRequestId() {
    int result = requestCounter;
    requestCounter++;
    if (requestCounter >= maxRequestId) {
      requestCounter = 1;
    }
    return result;
  }

  /**
   * Every method takes lock and returns without effect once running is false.
   */
  public class LocalSyncBinder extends Binder {

    public LocalSyncService getService() {
      return LocalSyncService.this;
    }

    public void syncOutbox(long mailboxid) {
      synchronized (lock) {
        if (!running) {
          return;
        }
        // The previous outbox job is only flagged as cancelled; the new job starts at once, and
        // OutboxSync gets the SyncJob to check.
        if (outboxSync != null) {
          outboxSync.cancel();
        }
        outboxSync = new SyncJob(lock, mailboxid, LocalSyncService.this, LocalSyncService.nextRequestId());
        // execute() uses AsyncTask's default executor.
        new OutboxSyncTask().execute(outboxSync);
      }

    }

    /**
     * Avoids duplicate body loads: a live job for the same mailbox is touched instead of replaced,
     * so the running task does one more pass when it calls advance(). A job for another mailbox is
     * cancelled and replaced. Example: with a live job for mailbox 5, a call for 5 returns after
     * touch, while a call for 7 cancels it and starts a new task.
     */
    public void loadMsgBodiesViaRest(final long mailboxId) {

      Logger3.info(TAG_RESTSYNC, "binder.loadMsgBodiesViaRest for mailboxId : " + mailboxId);
      // Zero and negative mailbox ids are rejected before any job state changes.
      if (mailboxId <= 0) {
        Logger3.error(TAG_RESTSYNC, "binder.loadMsgBodiesViaRest invalid mailboxId : " + mailboxId);
        return;
      }

      boolean startTask = false;
      SyncJob newJob = null;
      synchronized (lock) {
        if (!running) {
          return;
        }
        SyncJob sync = bodiesSync;
        if (sync != null && !sync.isCancelled()) {
          if (sync.getMailboxId() != mailboxId) {
            sync.cancel();
          }
          else if (sync.touch()) {
            Logger3.info(TAG_RESTSYNC, "binder.loadMsgBodiesViaRest.takeRequest for mailboxId : " + mailboxId);
            return;
          }
        }
        newJob = new SyncJob(lock, mailboxId, LocalSyncService.this, LocalSyncService.nextRequestId());
        bodiesSync = newJob;
        startTask = true;
      }
      // The task starts outside lock; a fresh cached pool per call keeps body loading from queuing
      // behind tasks on the serial executor.
      if (startTask) {
        new BodiesLoadTask().executeOnExecutor(Executors.newCachedThreadPool(), newJob);
      }

    }

    public void syncMessages(long mailboxId) {
      synchronized (lock) {
        if (!running) {
          return;
        }

        // The old job is only flagged; because of SERIAL_EXECUTOR its task still runs before the
        // new one, and MessagesSync gets each SyncJob to check.
        if (messagesSync != null) {
          messagesSync.cancel();
        }
        messagesSync = new SyncJob(lock, mailboxId, LocalSyncService.this, LocalSyncService.nextRequestId());
        new MessagesSyncTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, messagesSync);
      }
    }

    /**
     * Flags the current job but keeps the field, so a later syncMessages still cancels it again
     * harmlessly.
     */
    public void cancelMessagesSync() {
      synchronized (lock) {
        if (!running) {
          return;
        }
        if (messagesSync != null) {
          messagesSync.cancel();
        }
      }
    }
  }

  /**
   * Logs the start, delegates to MessagesSync, catches every Throwable so a failed sync only logs,
   * then logs the elapsed time.
   */
  private class MessagesSyncTask extends AsyncTask<SyncJob, Void, Void> {

    protected Void doInBackground(SyncJob... params) {
      SyncJob sync = params[0];
      long startTime;
      startTime = SystemClock.elapsedRealtime();

      try {
        ReleaseLogger.info(TAG, "Messages sync started " + sync.toString());
      } catch (Exception ignored) {
      }

      try {
        if (MessagesSync.syncMessages(sync)) {
          ReleaseLogger.verbose(TAG, "Messages updated.");
        }
      } catch (Throwable error) {
        Logger3.error(TAG, "Exception in MessagesSyncTask sync " + sync.toString());
        Logger3.errorWithStack(TAG, "Exception in MessagesSyncTask:", error);
      }

      try {
        // startTime is reused to hold the elapsed milliseconds.
        startTime = SystemClock.elapsedRealtime() - startTime;
        Logger3.info(TAG, "Messages sync finished [time=" + startTime + "] " + sync.toString());
      } catch (Exception ignored) {
      }
      return null;
    }

    protected void onProgressUpdate(Void... values) {
    }

    protected void onPostExecute(Void result) {
    }
  }

  /**
   * Same pattern as MessagesSyncTask, delegating to OutboxSync.
   */
  private class OutboxSyncTask extends AsyncTask<SyncJob, Void, Void> {

    protected Void doInBackground(SyncJob... params) {
      SyncJob sync = params[0];
      long startTime;
      startTime = SystemClock.elapsedRealtime();

      try {
        ReleaseLogger.info(TAG, "Outbox sync started " + sync.toString());
      } catch (Exception ignored) {
      }

      try {
        if (OutboxSync.syncOutbox(sync)) {
          ReleaseLogger.verbose(TAG, "Outbox updated.");
        }
      } catch (Throwable error) {
        Logger3.error(TAG, "Exception in OutboxSyncTask sync " + sync.toString());
        Logger3.errorWithStack(TAG, "Exception in OutboxSyncTask:", error);
      }

      try {
        startTime = SystemClock.elapsedRealtime() - startTime;
        Logger3.info(TAG, "Outbox sync finished [time=" + startTime + "] " + sync.toString());
      } catch (Exception ignored) {
      }
      return null;
    }

    protected void onProgressUpdate(Void... values) {
    }

    protected void onPostExecute(Void result) {
    }
  }

  /**
   * Holds the state shared between the background loop and its receiver: currentJob, currentItem,
   * and waitLock for wake-ups.
   */
  private class BodiesLoadTask extends AsyncTask<SyncJob, Void, Void> {

    private BodyLoadItem currentItem;

    private class AttachmentDoneReceiver extends BroadcastReceiver {
      public void onReceive(Context context, Intent intent) {

        if (context == null || intent == null) {
          return;
        }

        String action = intent.getAction();

        // currentJob is read once so every check below uses the same snapshot.
        SyncJob sync = currentJob;
        if (action.equals("com.ixlevan.android.intent.action.ACTION_GET_MESSAGE_ATTACHMENT_DONE")) {

          long msgId = intent.getLongExtra("com.ixlevan.android.intent.extra.EXTRA_MESSAGE_ID", 0);
          // When an extra is missing, the code falls back to -500 and success=false, so the
          // message is treated as failed.
          int resultCode = intent.getIntExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_ERROR_CODE", -500);
          boolean success = intent.getBooleanExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_SUCCESS", false);

          if (sync == null) {
            Logger3.error(TAG_RESTSYNC, ".loadMsgBodies.onReceive: sync is null");
            return;
          }
          else if (sync.isCancelled()) {
            Logger3.error(TAG_RESTSYNC, ".loadMsgBodies.onReceive: sync is not in valid state :" + sync.toString());
            return;
          }
          BodyLoadItem item = currentItem;
          if (item == null) {
            Logger3.error(TAG_RESTSYNC, ".loadMsgBodies.onReceive: item not valid sync:" + sync.toString());
          }
          else if (item.messageId != msgId) {
            Logger3.warn(TAG_RESTSYNC, ".loadMsgBodies.onReceive: another messageId sync:" + sync.toString());
          }
          else {
            // done and success are written before wakeWaiters takes waitLock; the waiting thread
            // reacquires waitLock after waking, so it sees both values.
            item.done = true;
            item.success = success;
            if (!success) {
              Logger3.warn(TAG_RESTSYNC, ".loadMsgBodies.onReceive: error loading body for messageId : " + msgId + "; result:"
                  + RestApiErrorCodes.getMsg(resultCode) + "; sync:" + sync.toString());
            }
            else {
              Logger3.info(TAG_RESTSYNC, ".loadMsgBodies.onReceive: body loaded for messageId : " + msgId + "; sync:" + sync.toString());
            }
            wakeWaiters();
          }
        }
        else if (action.equals("com.ixlevan.android.intent.action.ACTION_LOGOUT")) {
          Logger3.warn(TAG_RESTSYNC, "RestMsgBodiesNotificationReceiver action:" + "com.ixlevan.android.intent.action.ACTION_LOGOUT");

          // Turns VoIP back on, reversing the setVoipEnabled(false) made when the task started.
          IxleVanApp.setVoipEnabled(true);
          if (sync == null) {
            Logger3.error(TAG_RESTSYNC, ".loadMsgBodies.onReceive: ACTION_LOGOUT sync is null");
          }
          else {
            // Cancelling ends both the wait and the outer loops; wakeWaiters makes the wait return
            // at once instead of after its timeout.
            sync.cancel();
            wakeWaiters();
          }
          // For an ordered broadcast, this stops the logout intent from reaching receivers of
          // lower priority than this one's 1000.
          abortBroadcast();
        }
      }
    }

    private AttachmentDoneReceiver attachmentReceiver = null;
    SyncJob currentJob = null;
    private Object waitLock = new Object();
    /**
     * One counter for the whole task, so order keys stay unique and increasing across every pass.
     */
    private AtomicLong orderCounter = new AtomicLong(1);

    protected Void doInBackground(SyncJob... params) {
      SyncJob sync = params[0];
      long startTime = SystemClock.elapsedRealtime();

      // currentJob is published before the receiver is registered, so any broadcast it gets can
      // find the job.
      currentJob = sync;
      IxleVanApp.setVoipEnabled(false);
      attachmentReceiver = new AttachmentDoneReceiver();

      IntentFilter intentFilter = new IntentFilter();
      // Priority 1000 puts this receiver ahead of lower-priority ones for ordered broadcasts; the
      // permission argument limits senders to holders of that permission.
      intentFilter.setPriority(1000);
      intentFilter.addAction("com.ixlevan.android.intent.action.ACTION_GET_MESSAGE_ATTACHMENT_DONE");
      intentFilter.addAction("com.ixlevan.android.intent.action.ACTION_LOGOUT");
      LocalSyncService.this.registerReceiver(attachmentReceiver, intentFilter, "com.ixlevan.android.INTERNAL_PERMISSION", null);

      Logger3.info(TAG_RESTSYNC, "MsgBodiesLoadingTask started " + sync.toString());
      Throwable error = null;
      try {
        // Runs one pass, then repeats while advance() reports that loadMsgBodiesViaRest touched
        // the job during the pass.
        do {
          loadMessageBodies(sync);
        } while (sync.advance());
      } catch (Throwable err) {
        error = err;
      }

      if (error != null) {
        Logger3.errorWithStack(TAG_RESTSYNC, "Exception in MsgBodiesLoadingTask : " + sync.toString(), error);
      }

      // Unregistering is guarded so a failure there does not skip the cleanup and logging that
      // follow.
      try {
        if (attachmentReceiver != null) {
          LocalSyncService.this.unregisterReceiver(attachmentReceiver);
        }
      } catch (Throwable e) {
      }

      attachmentReceiver = null;
      currentJob = null;

      startTime = SystemClock.elapsedRealtime() - startTime;
      Logger3.info(TAG_RESTSYNC, "MsgBodiesLoadingTask finished [time=" + startTime + "] sync:" + sync.toString());

      // In the shown code only the logout branch sets VoIP back on, so the service stops itself
      // here after a logout and otherwise keeps running.
      if (IxleVanApp.voipEnabled) {
        stopSelf();
        Logger3.error(TAG_RESTSYNC, "Stop Service");
      }

      return null;
    }

    protected void onProgressUpdate(Void... values) {
    }

    protected void onPostExecute(Void result) {
    }

    /**
     * notifyAll ends the timed wait in loadMessageBodies early, as soon as a result or a cancel
     * arrives.
     */
    private void wakeWaiters() {
      try {
        synchronized (waitLock) {
          try {
            waitLock.notifyAll();
          } catch (Throwable err) {
          }
        }
      } catch (Throwable err) {
      }
    }

    /**
     * Builds a map of the bodies still needed for the job's mailbox, keyed by order. Rows come
     * oldest first, so the newest message gets the largest key.
     */
    private TreeMap<Long, BodyLoadItem> collectLoadJobs(SyncJob sync) {

      ContentResolver resolver = sync.getContext().getContentResolver();
      TreeMap<Long, BodyLoadItem> result = new TreeMap<Long, BodyLoadItem>();

      String[] projection = { "_id",
          "mailboxId",
          "MsgID",
          "MsgType",
          "CreateDate",
          "Status",
          "sync_status",
          "REST_transcription_sync_status",
          "REST_transcription_content_uri",
          "REST_transcription_status",
      };

      Uri uri = UriHelper.buildProviderUriForMailbox("messages", sync.getMailboxId());
      // Selects rows whose message sync_status is not 2 and whose REST_error_code is not 404, or
      // whose transcription is unsynced, has a non-empty URI (COALESCE treats NULL as empty) and
      // is Completed or CompletedPartially; both cases also need REST_availability=0 and
      // RCM_REST_API=1.
      String where =
          "MsgType=1 AND ((sync_status<>2 AND REST_error_code<>404)"
              + " OR (REST_transcription_sync_status<>2"
              + " AND COALESCE (REST_transcription_content_uri, '') <> ''"
              + " AND (REST_transcription_status='"
              + TranscriptionStatus.Completed
              + "' OR REST_transcription_status='"
              + TranscriptionStatus.CompletedPartially
              + "')))"
              + " AND REST_availability=0 AND RCM_REST_API = 1";

      final Cursor cursor = resolver.query(uri, projection, where, null, "CreateDate ASC ");

      // A null cursor or an empty result gives an empty map.
      if (cursor != null) {
        if (!cursor.moveToFirst()) {
          cursor.close();
          return result;
        }

        do {
          int msgSyncState = cursor.getInt(cursor.getColumnIndex("sync_status"));
          int trSyncState = cursor.getInt(cursor.getColumnIndex("REST_transcription_sync_status"));
          String trUri = cursor.getString(cursor.getColumnIndex("REST_transcription_content_uri"));
          TranscriptionStatus trStatus;
          try {
            trStatus = DatabaseTables.parseTranscriptionStatus(cursor.getString(cursor.getColumnIndex("REST_transcription_status")));
          } catch (IllegalArgumentException e) {
            // An unrecognised status string is treated as NotAvailable, so one bad row does not
            // abort the scan.
            trStatus = TranscriptionStatus.NotAvailable;
          }
          long msgId = cursor.getLong(cursor.getColumnIndex("MsgID"));

          // The query accepts any sync_status other than 2, but only 0, 1 and 3 are loaded here; a
          // row with sync_status 4 and no usable transcription is only logged.
          boolean msgNeeded = (msgSyncState == 0
              || msgSyncState == 3
              || msgSyncState == 1);

          boolean trNeeded = (!TextUtils.isEmpty(trUri))
              && (trSyncState == 0
              || trSyncState == 3
              || trSyncState == 1)
              && MessageRecord.isCompletedStatus(trStatus);

          if (!msgNeeded && !trNeeded) {
            if (SharedState.debugEnabled) {
              Logger3.warn(TAG_RESTSYNC, ".loadMsgBodies.loadJobs: Invalid sync-state for messageId : " + msgId + "; messages status:" + msgSyncState
                  + "; sync:" + sync.toString());
            }
          }
          else {
            BodyLoadItem item = new BodyLoadItem();

            item.messageId = msgId;
            item.status = msgSyncState;
            item.done = false;
            item.success = false;
            item.order = orderCounter.getAndIncrement();

            result.put(item.order, item);
            if (SharedState.debugEnabled) {
              Logger3.info(TAG_RESTSYNC, ".loadMsgBodies.loadJobs: Need load body for messageId : " + item.messageId + "; messages status:"
                  + item.status + "; sync:" + sync.toString());
            }
          }
        } while (cursor.moveToNext());
        cursor.close();
      }
      return result;
    }

    /**
     * Works through the collected messages newest first, requesting each attachment and waiting
     * for its done broadcast, until the map is empty or the job is cancelled.
     */
    private void loadMessageBodies(SyncJob sync) {
      Logger3.info(TAG_RESTSYNC, ".loadMsgBodies started for sync:" + sync.toString());

      TreeMap<Long, BodyLoadItem> loadJobs = collectLoadJobs(sync);

      // Checked after the query so a job cancelled meanwhile makes no network requests.
      if (sync.isCancelled()) {
        Logger3.warn(TAG_RESTSYNC, ".loadMsgBodies: Terminated sync:" + sync.toString());
        return;
      }

      if (loadJobs == null || loadJobs.isEmpty()) {
        Logger3.info(TAG_RESTSYNC, ".loadMsgBodies: No messages for loading bodies; sync:" + sync.toString());
        return;
      }

      Logger3.verbose(TAG_RESTSYNC, ".loadMsgBodies: Number of messages to load bodies : " + loadJobs.size() + "; sync:" + sync.toString());
      do {

        BodyLoadItem item;
        RestApiResult result = null;
        // lastKey gives the newest message: rows created t1<t2<t3 get keys 1,2,3 and load in the
        // order 3,2,1.
        long pageJobId = loadJobs.lastKey();

        item = loadJobs.get(pageJobId);
        loadJobs.remove(pageJobId);

        if (item == null) {
          sync.cancel();
          Logger3.error(TAG, ".loadMsgBodies: item is null; sync:" + sync.toString());
          // In a do-while, continue jumps to the loop condition, which ends the loop because the
          // job was just cancelled.
          continue;
        }

        if (SharedState.debugEnabled) {
          Logger3.debug(TAG_RESTSYNC, ".loadMsgBodies: Request body for messageId:" + item.messageId + "; sync:" + sync.toString());
        }

        // Set before the request so a broadcast that arrives quickly can still be matched to this
        // item.
        currentItem = item;
        try {
          MsgAPI msgAPI = MsgAPI.getInstance();
          result = msgAPI.getMessageAttachment(sync.getContext(), item.messageId);
        } catch (Throwable err) {
          Logger3.errorWithStack(TAG_RESTSYNC, ".loadMsgBodies: getMessageAttachment exception :" + err.toString(), err);
          result = null;
        }

        // A failed request skips the message without waiting; it still matches the query and can
        // be picked up on a later pass.
        if (result == null) {
          currentItem = null;
          Logger3.error(TAG_RESTSYNC, ".loadMsgBodies: sync sending unsuccess, result is null; sync:" + sync.toString());
          continue;
        }

        if (!result.success) {
          currentItem = null;
          Logger3.error(TAG_RESTSYNC, ".loadMsgBodies: sync sending unsuccess; status:" + RestApiErrorCodes.getMsg(result.errorCode) + "; sync:"
              + sync.toString());
          continue;
        }

        if (SharedState.debugEnabled) {
          Logger3.debug(TAG_RESTSYNC, ".loadMsgBodies: Waiting body for messageId:" + item.messageId + "; sync:" + sync.toString());
        }

        // Wait for the attachment-done broadcast, giving up after an hour in total
        long waitStartTime = SystemClock.elapsedRealtime();
        synchronized (waitLock) {
          do {
            if (SystemClock.elapsedRealtime() - waitStartTime > 3600 * 1000) {
              sync.cancel();
              Logger3.error(TAG_RESTSYNC, ".loadMsgBodies: timeout expiration sync:" + sync.toString());
              currentItem = null;
              if (sync.isCancelled()) {
                break;
              }
              continue;
            }

            try {
              // Skips waiting if the broadcast already arrived, before this thread took waitLock,
              // or if the job is cancelled.
              if (!item.done && !sync.isCancelled()) {
                // wait releases waitLock so the receiver can notify, and returns on notify, after
                // 120 seconds, or spuriously; the checks that follow only log and then break, so
                // the item is not waited on again.
                waitLock.wait(120 * 1000);
              }
            } catch (Throwable err) {
            }

            BodyLoadItem pItem = currentItem;

            if (pItem == null) {
              Logger3.error(TAG_RESTSYNC, ".loadMsgBodies: pItem == null; sync:" + sync.toString());
            }
            else if (!pItem.done) {
              if (SharedState.debugEnabled) {
                Logger3.debug(TAG_RESTSYNC, ".loadMsgBodies: " + pItem.messageId + " still loading; sync:" + sync.toString());
              }
            }
            else {
              if (SharedState.debugEnabled) {
                Logger3.debug(TAG_RESTSYNC, ".loadMsgBodies: " + pItem.messageId + " body loading request completed with status:" + pItem.success
                    + "; sync:" + sync.toString());
              }
            }

            break;
          } while (true);
          // Cleared so a late broadcast for this message is logged as having no valid item.
          currentItem = null;
        }
      } while (!sync.isCancelled() && !loadJobs.isEmpty());
      currentItem = null;
      Logger3.info(TAG, ".loadMsgBodies finished for sync:" + sync.toString());
    }

  }

  /**
   * Registered in onCreate for the logout action; stopping the service leads to onDestroy, which
   * cancels every job.
   */
  private class LogoutReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      Logger3.error(TAG, "LogoutReceiver");
      LocalSyncService.this.stopSelf();
    }
  };

}
