/*
 * Polls the presence of one mailbox on a timer. AlarmManager broadcasts and network-state
 * broadcasts reach it through the inherited receivers, which call onAlarm, onNetworkOn and
 * onNetworkOff. refresh starts the cycle: with no network it clears the shared PresenceDataStore,
 * and with a network it either puts the fetch off to an alarm or fetches at once and schedules the
 * next alarm. Each fetch runs on an AsyncTask and stamps the mailbox's fetch time in the store,
 * which the throttle checks read back. The constructor registers both receivers, and only release
 * unregisters them.
 */
package com.ixlevan.android.presence;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.presence.PresenceAPI;
import com.ixlevan.android.utils.FeatureUtils;

public class ContactPresenceRefresher extends PresenceRefresher {
   private long mailboxId;
   private String presenceKey;
   private PresenceRefresher.AlarmReceiver alarmReceiver;
   private PresenceRefresher.StateChangeReceiver stateReceiver;
   private Context context;
   private boolean started;
   /**
    * Set when a fetch was put off by the 14-second throttle, so the next onAlarm restarts the
    * one-minute quick-polling window.
    */
   private volatile boolean pendingRefresh;
   /**
    * Cached network state: isNetworkAvailable only recomputes it while not started, and once
    * started only the network callbacks change it.
    */
   private boolean networkAvailable;
   /**
    * Start of the quick-polling window that scheduleNextRefresh measures from.
    */
   private volatile long lastRefreshTime;
   /**
    * Local copy of the store's fetch time for this mailbox, read again before each throttle check.
    */
   private volatile long lastFetchTime;

   /**
    * After assigning mailbox id, call {@link #refresh()} to start fetching and polling.
    * @param context Context
    * @param mailboxId Mailbox id
    * @param presenceKey Presence key
    */
   public ContactPresenceRefresher(Context context, long mailboxId, String presenceKey) {
      this.context = context;
      this.mailboxId = mailboxId;
      this.presenceKey = presenceKey;
      this.alarmReceiver = new PresenceRefresher.AlarmReceiver();
      this.stateReceiver = new PresenceRefresher.StateChangeReceiver();
      // The alarm action string must match the one built in scheduleAlarm and cancelAlarm, or
      // alarms would not reach onAlarm.
      this.context.registerReceiver(this.alarmReceiver, new IntentFilter("ACTION.REFRESH_CONTACT_PRESENCE"));
      this.context.registerReceiver(this.stateReceiver, new IntentFilter("com.ixlevan.android.intent.action.NETWORK_STATE_CHANGED"));
   }

   /**
    * Call this to (re-)start rotating
    */
   public void refresh() {
      // Stop any previous refresh so we can get things started from a fresh state
      if (started) {
         cancelAlarm();
      }

      // Offline, the store is reset and no alarm is set, but started still becomes true so a later
      // onNetworkOn resumes polling.
      if (!isNetworkAvailable()) {
         try {
            new ResetPresenceStoreTask().execute(this.context);
         } catch (Throwable tr) {
            Logger3.errorWithStack("[RC]ContactPresencesRefresher", ".onNetworkOff()", tr);
         }

         started = true;
         return;
      }

      started = true;

      long currentTime = System.currentTimeMillis();
      lastFetchTime = PresenceDataStore.getInstance().getFetchTime(mailboxId);

      // Throttle: if the last fetch was 5000 ms ago, the alarm fires in 15000 - 5000 = 10000 ms. A
      // mailbox never fetched reads 0, so the difference is huge and the fetch runs now.
      if (currentTime - lastFetchTime < 14000L) {
         scheduleAlarm(15000L - (currentTime - lastFetchTime));
         pendingRefresh = true;
         return;
      }
      pendingRefresh = false;
      // Opens a fresh quick window, so the scheduleNextRefresh below picks 15 s.
      setLastRefreshTime(System.currentTimeMillis());

      // fetchSinglePresence stamps the fetch time, so a refresh call right after this one is
      // throttled.
      fetchSinglePresence();
      scheduleNextRefresh();
   }

   /**
    * Stop refreshing. Call {@link #refresh} to resume.
    */
   public void stop() {
      // Receivers stay registered, and network broadcasts are ignored until refresh runs again.
      if (started) {
         cancelAlarm();
         started = false;
      }
   }

   /**
    * Permanently destroy the instance. This unregisters all broadcast receivers.
    */
   public void release() {
      // Null checks make a second release a no-op rather than a second unregister.
      if (alarmReceiver != null) {
         this.context.unregisterReceiver(alarmReceiver);
         alarmReceiver = null;
      }
      if (stateReceiver != null) {
         this.context.unregisterReceiver(stateReceiver);
         stateReceiver = null;
      }
   }

   /**
    * Tell the refresher which mailbox to fetch presences for
    *
    * @param mailboxId Mailbox id
    */
   public void setMailboxId(long mailboxId) {
      // Takes effect on the next fetch, because the fetch task reads the field when it runs.
      this.mailboxId = mailboxId;
   }

   @Override
   protected void onNetworkOn() {
      if (!started) {
         // Ignore network transitions when we aren't started
         return;
      }

      long currentTime = System.currentTimeMillis();
      lastFetchTime = PresenceDataStore.getInstance().getFetchTime(mailboxId);

      // Same throttle as refresh, so a network that comes back shortly after a fetch does not
      // fetch again at once.
      if (currentTime - lastFetchTime < 14000L) {
         setNetworkAvailable(true);
         scheduleAlarm(15000L - (currentTime - lastFetchTime));
         pendingRefresh = true;
         started = true;
         return;
      }

      setNetworkAvailable(true);
      setLastRefreshTime(System.currentTimeMillis());

      fetchSinglePresence();
      scheduleNextRefresh();
   }

   @Override
   protected void onNetworkOff() {
      if (!started) {
         // Ignore network transitions when we aren't started
         return;
      }

      // The reset clears presences and fetch times for every mailbox in the shared store, so the
      // next onNetworkOn finds no fetch time and fetches at once.
      cancelAlarm();
      setNetworkAvailable(false);

      try {
         new ResetPresenceStoreTask().execute(this.context);
      } catch (Throwable tr) {
         Logger3.errorWithStack("[RC]ContactPresencesRefresher", ".onNetworkOff()", tr);
      }
   }

   @Override
   protected void onAlarm() {
      if (!isNetworkAvailable()) {
         // There won't be an alarm if we aren't started, no need to check that
         return;
      }

      // Clear update-after-interval flag
      if (pendingRefresh) {
         setLastRefreshTime(System.currentTimeMillis());
      }
      pendingRefresh = false;

      fetchSinglePresence();
      scheduleNextRefresh();
   }

   private boolean isNetworkAvailable() {
      if (!started) {
         networkAvailable = (FeatureUtils.getNetworkType() != FeatureUtils.NetworkType.NONE);
      }
      return networkAvailable;
   }

   private void setNetworkAvailable(boolean networkAvailable) {
      this.networkAvailable = networkAvailable;
   }

   private void setLastRefreshTime(long time) {
      lastRefreshTime = time;
   }

   private void fetchSinglePresence() {
      try {
         new ContactPresenceFetchTask().execute(this.context);
      } catch (Throwable tr) {
         Logger3.errorWithStack("[RC]ContactPresencesRefresher", ".onNetworkOff()", tr);
      }

      // Stamped when the task is queued, not when the request completes.
      PresenceDataStore.getInstance().setFetchTime(mailboxId);
   }

   /**
    * Uses the quick interval within a minute of the last refresh, otherwise the regular interval.
    */
   private void scheduleNextRefresh() {
      // Under 60 s since lastRefreshTime gives 15 s, otherwise 600000 ms (10 minutes).
      boolean hitQuickUpdateTime = (System.currentTimeMillis() - lastRefreshTime) < 60000L;
      scheduleAlarm(hitQuickUpdateTime ? 15000L : 600000L);
   }

   /**
    * Uses the elapsed-realtime clock with wakeup. Cancelling and then setting replaces any alarm
    * already pending for this action and request code 0.
    */
   private void scheduleAlarm(long delay) {
      Logger3.verbose("[RC]ContactPresencesRefresher", "scheduleTimer: " + delay);

      long currentTime = SystemClock.elapsedRealtime();

      currentTime += delay;
      Intent i = new Intent("ACTION.REFRESH_CONTACT_PRESENCE");
      PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
      AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

      mgr.cancel(pi);
      mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, currentTime, pi);
   }

   private void cancelAlarm() {
      Intent i = new Intent("ACTION.REFRESH_CONTACT_PRESENCE");
      PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
      if (pi != null) {
         AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
         mgr.cancel(pi);
      }
   }

   /**
    * Reset store
    */
   private class ResetPresenceStoreTask extends AsyncTask<Object, Void, Integer> {
      @Override
      protected Integer doInBackground(Object... params) {
         // Clears every mailbox's presences and fetch times and notifies listeners.
         PresenceDataStore store = PresenceDataStore.getInstance();
         if (store != null) {
            store.clear();
         }
         return null;
      }
   }

   private class ContactPresenceFetchTask extends AsyncTask<Object, Void, Integer> {
      @Override
      protected Integer doInBackground(Object... params) {
         // Runs on a background thread and reads mailboxId and presenceKey from the outer instance
         // at that moment.
         PresenceAPI.refreshSinglePresenceStatus(ContactPresenceRefresher.this.context, ContactPresenceRefresher.this.mailboxId, ContactPresenceRefresher.this.presenceKey);
         return null;
      }
   }
}
