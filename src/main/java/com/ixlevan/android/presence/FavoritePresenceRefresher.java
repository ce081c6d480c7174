/*
 * Polls the favorite presence list with the same timer scheme as the contact refresher. It uses
 * its own alarm action, so the two refreshers' alarms do not replace each other. Its throttle
 * reads the store's single favorites timestamp, not a per-mailbox time. forceRefresh skips the
 * throttle and fetches at once. Going offline resets the whole shared PresenceDataStore, including
 * contact presences and their fetch times.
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

public class FavoritePresenceRefresher extends PresenceRefresher {
   private PresenceRefresher.AlarmReceiver alarmReceiver;
   private PresenceRefresher.StateChangeReceiver stateReceiver;
   private Context context;
   private boolean started;
   /**
    * Set when a fetch was put off by the throttle, so the next onAlarm restarts the quick-polling
    * window.
    */
   private volatile boolean pendingRefresh;
   /**
    * Only recomputed from FeatureUtils while not started, and set by the network callbacks after
    * that.
    */
   private boolean networkAvailable;
   /**
    * Start of the quick-polling window. Zero means no fetch has opened one yet.
    */
   private long lastRefreshTime;
   /**
    * Copy of the store's favorites timestamp, read again before each throttle check.
    */
   private long lastFetchTime;

   /**
    * Call {@link #refresh()} to start fetching and polling.
    */
   public FavoritePresenceRefresher(Context context) {
      lastRefreshTime = 0;
      lastFetchTime = 0;

      this.context = context;
      this.alarmReceiver = new PresenceRefresher.AlarmReceiver();
      this.stateReceiver = new PresenceRefresher.StateChangeReceiver();
      // This action string must match scheduleNextRefresh, scheduleAlarm and cancelAlarm.
      this.context.registerReceiver(this.alarmReceiver, new IntentFilter("ACTION.REFRESH_FAVORITE_PRESENCE_LIST"));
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

      // Offline, the store is reset and started is set, so onNetworkOn can resume later.
      if (!isNetworkAvailable()) {
         try {
            new ResetPresenceStoreTask().execute(this.context);
         } catch (Throwable tr) {
            Logger3.errorWithStack("[RC]FavoritePresencesRefresher", ".onNetworkOff()", tr);
         }

         started = true;
         return;
      }

      started = true;

      // The store's favorites time is 0 before any fetch and after a clear, so that case always
      // fetches now.
      lastFetchTime = PresenceDataStore.getInstance().getFavoriteTime();
      long currentTime = System.currentTimeMillis();

      // For example, 3000 ms since the last fetch gives an alarm in 12000 ms.
      if (currentTime - lastFetchTime < 14000L) {
         scheduleAlarm(15000L - (currentTime - lastFetchTime));
         pendingRefresh = true;
         return;
      }

      pendingRefresh = false;
      lastRefreshTime = System.currentTimeMillis();

      fetchFavorites();
      scheduleNextRefresh();
   }

   /**
    * Like refresh but without the 14-second throttle: it always fetches when online and restarts
    * the quick window.
    */
   public void forceRefresh() {
      if (started) {
         cancelAlarm();
      }

      if (!isNetworkAvailable()) {
         try {
            new ResetPresenceStoreTask().execute(this.context);
         } catch (Throwable tr) {
            Logger3.errorWithStack("[RC]FavoritePresencesRefresher", ".onNetworkOff()", tr);
         }

         started = true;
         return;
      }

      lastRefreshTime = System.currentTimeMillis();

      fetchFavorites();
      scheduleNextRefresh();

      // started is set after scheduling here, unlike refresh, with the same end state.
      started = true;
   }

   /**
    * Stop refreshing. Call {@link #refresh} to resume.
    */
   public void stop() {
      // Receivers stay registered, and network broadcasts are ignored until the next refresh.
      if (started) {
         cancelAlarm();
         started = false;
      }
   }

   /**
    * Permanently destroy the instance. This unregisters all broadcast receivers.
    */
   public void release() {
      // Null checks make repeated calls a no-op.
      if (alarmReceiver != null) {
         this.context.unregisterReceiver(alarmReceiver);
         alarmReceiver = null;
      }
      if (stateReceiver != null) {
         this.context.unregisterReceiver(stateReceiver);
         stateReceiver = null;
      }
   }

   @Override
   protected void onNetworkOn() {
      if (!started) {
         // Ignore network transitions when we aren't started
         return;
      }

      long currentTime = System.currentTimeMillis();
      lastFetchTime = PresenceDataStore.getInstance().getFavoriteTime();

      // Throttled path: marks the network available and defers the fetch to an alarm.
      if (currentTime - lastFetchTime < 14000L) {
         scheduleAlarm(15000L - (currentTime - lastFetchTime));
         pendingRefresh = true;
         started = true;
         setNetworkAvailable(true);
         return;
      }

      // Do fetch now
      lastRefreshTime = System.currentTimeMillis();

      // Stamps the favorites time in the store, which the next throttle check reads.
      fetchFavorites();
      // After we've called now or scheduled for it, set network available
      scheduleNextRefresh();
      // Set after the fetch and schedule, so a later onAlarm sees the network as up.
      setNetworkAvailable(true);
   }

   @Override
   protected void onNetworkOff() {
      if (!started) {
         // Ignore network transitions when we aren't started
         return;
      }

      // Cancels the alarm first, so no alarm fires against the cleared store.
      cancelAlarm();
      setNetworkAvailable(false);
      try {
         new ResetPresenceStoreTask().execute(this.context);
      } catch (Throwable tr) {
         Logger3.errorWithStack("[RC]FavoritePresencesRefresher", ".onNetworkOff()", tr);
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
         // The alarm was a deferred fetch, so the quick window restarts. Otherwise it keeps its
         // start and widens to 10 minutes one minute later.
         lastRefreshTime = System.currentTimeMillis();
      }
      pendingRefresh = false;

      fetchFavorites();
      scheduleNextRefresh();
   }

   private boolean isNetworkAvailable() {
      if (!started) {
         // FeatureUtils reports NONE when offline, and any other type counts as available.
         networkAvailable = (FeatureUtils.getNetworkType() != FeatureUtils.NetworkType.NONE);
      }
      return networkAvailable;
   }

   private void setNetworkAvailable(boolean networkAvailable) {
      this.networkAvailable = networkAvailable;
   }

   private void fetchFavorites() {
            try {
         new FavoritePresenceFetchTask().execute(this.context);
      } catch (Throwable tr) {
         Logger3.errorWithStack("[RC]FavoritePresencesRefresher", ".onNetworkOff()", tr);
      }
      // Stamped when the task is queued, not when it completes.
      PresenceDataStore.getInstance().touchFavoriteTime();
   }

   /**
    * Uses the quick interval within a minute of the last refresh, otherwise the regular interval.
    */
   private void scheduleNextRefresh() {
      // If we refreshed in the last 1 minute, use the faster refresh interval
      long delay;
      // Example: refreshed 20000 ms ago gives 15000 ms, and refreshed 90000 ms ago gives 600000
      // ms.
      delay = (System.currentTimeMillis() - lastRefreshTime) < 60000L
         ? 15000L
         : 600000L;

      long currentTime = SystemClock.elapsedRealtime();

      currentTime += delay;
      Intent i = new Intent("ACTION.REFRESH_FAVORITE_PRESENCE_LIST");
      PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
      AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

      // Cancelling before setting replaces any pending favorites alarm, so only one is ever
      // queued.
      mgr.cancel(pi);
      mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, currentTime, pi);
   }

   /**
    * Same scheduling as scheduleNextRefresh, but with a delay chosen by the caller.
    */
   private void scheduleAlarm(long delay) {
      long currentTime = SystemClock.elapsedRealtime();

      currentTime += delay;
      Intent i = new Intent("ACTION.REFRESH_FAVORITE_PRESENCE_LIST");
      PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
      AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

      mgr.cancel(pi);
      mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, currentTime, pi);
   }

   private void cancelAlarm() {
      Intent i = new Intent("ACTION.REFRESH_FAVORITE_PRESENCE_LIST");
      // Same action and request code 0 as when scheduling, so this matches the queued alarm.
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
         // Clears the whole shared store, not just favorites, and notifies listeners.
         PresenceDataStore store = PresenceDataStore.getInstance();
         if (store != null) {
            store.clear();
         }
         return null;
      }
   }

   private class FavoritePresenceFetchTask extends AsyncTask<Object, Void, Integer> {
      @Override
      protected Integer doInBackground(Object... params) {
         // Runs on a background thread, and its result is not used.
         PresenceAPI.refreshFavoritePresenceList(FavoritePresenceRefresher.this.context);
         return null;
      }
   }
}
