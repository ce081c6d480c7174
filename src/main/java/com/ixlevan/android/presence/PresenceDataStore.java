/*
 * Holds one process-wide cache of presence info keyed by mailbox id, plus per-mailbox fetch times
 * and one favorites timestamp that the refreshers use as a throttle. updatePresences stores each
 * entry, writes the current user's own presence to the content provider, saves its DND status, and
 * then posts a message to a main-thread handler. The handler copies the listener list and calls
 * each listener, so listeners run on the main thread after the update returns. The instance
 * monitor guards the presence map, presenceLock guards the listeners, and timestampLock guards the
 * fetch times.
 */
package com.ixlevan.android.presence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.presence.parsers.PresenceInfo;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.DndManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Singleton store for presences by Mailbox id
 */
public class PresenceDataStore {
   /**
    * Guarded by this instance's monitor, through the synchronized methods.
    */
   private Hashtable<Long, PresenceInfo> presences = new Hashtable<Long, PresenceInfo>();
   /**
    * Guarded by presenceLock, which the handler also takes when copying.
    */
   private ArrayList<PresenceListener> listeners = new ArrayList<PresenceListener>();
   private Handler handler;
   private Object presenceLock = new Object();
   private Object timestampLock = new Object();
   /**
    * Wall-clock time of the last queued fetch for each mailbox. An absent key means never fetched.
    */
   private Hashtable<Long, Long> fetchTimes = new Hashtable<Long, Long>();
   /**
    * Zero means no favorites fetch since start or since the last clear.
    */
   private long lastFavoriteTime;

   public interface PresenceListener {
      public void onPresenceChanged();
   }

   /**
    * Delivers notifications on the main looper and holds the store only weakly.
    */
   private static class NotifyHandler extends Handler {
      private final WeakReference<PresenceDataStore> ownerRef;

      NotifyHandler(PresenceDataStore owner) {
         super(Looper.getMainLooper());
         ownerRef = new WeakReference<PresenceDataStore>(owner);
      }

      @Override
      public void handleMessage(Message msg) {
         PresenceDataStore owner = ownerRef.get();
         if (owner != null) {
            switch (msg.what) {
               // Message code 1 is the only one notifyListeners sends.
               case 1:
                  ArrayList<PresenceListener> snapshot;
                  synchronized (owner.presenceLock) {
                     // Copying under the lock lets a listener add or remove listeners during its
                     // callback without changing the list being iterated.
                     snapshot = new ArrayList<PresenceListener>(owner.listeners);
                  }
                  for (PresenceListener listener : snapshot) {
                     listener.onPresenceChanged();
                  }
                  break;
            }
         }
      }
   }

   private static PresenceDataStore instance;
   final static Object lock = new Object();

   /**
    * Created lazily under the static lock, so every caller gets the same instance and never null.
    */
   public static PresenceDataStore getInstance() {
      synchronized (lock) {
         if (instance == null) {
            instance = new PresenceDataStore();
         }
         return instance;
      }
   }

   private PresenceDataStore() {
      handler = new NotifyHandler(this);
   }

   public void addListener(PresenceListener listener) {
      synchronized (presenceLock) {
         // A listener already present is not added again, so it is called once per notification.
         if (listeners != null && !listeners.contains(listener)) {
            listeners.add(listener);
         }
      }
   }

   public void removeListener(PresenceListener listener) {
      synchronized (presenceLock) {
         if (listeners != null && listeners.contains(listener)) {
            listeners.remove(listener);
         }
      }
   }

   public synchronized void updatePresences(Collection<PresenceInfo> presences) {
      if (this.presences != null) {
         for (Iterator<PresenceInfo> itr = presences.iterator(); itr.hasNext(); ) {
            PresenceInfo presence = itr.next();
            // Replaces any earlier entry for that mailbox id, so when one collection holds the
            // same id twice, the later item wins.
            this.presences.put(presence.mailbox_id, presence);

            // Only the signed-in user's own presence is persisted and has its DND status saved.
            if (presence.mailbox_id == UserSettings.getInstance().getCurrentMailboxId()) {
               // update status in db
               saveToDatabase(presence);
                DndManager.getInstance().saveExtendedDndStatus(IxleVanApp.getAppContext(), presence.dndStatus);
            }
         }

         // Posted once per call even for an empty collection, as long as listeners exist.
         notifyListeners();
      }
   }

   /**
    * Ids not in the map are skipped, and no listener notification is sent.
    */
   public synchronized void removePresences(Long[] mailboxIds) {
      if (this.presences != null && mailboxIds != null) {
         for (Long mailboxId : mailboxIds) {
            if (this.presences.containsKey(mailboxId)) {
               this.presences.remove(mailboxId);
            }
         }
      }
   }

   public synchronized PresenceInfo getPresence(long mailboxId) {
      PresenceInfo presence = null;
      if (this.presences != null) {
         // A missing mailbox logs an error and returns null.
         if (!this.presences.containsKey(mailboxId)) {
            Logger3.error("PresenceDataStore", "getPresenceStatus not contain: " + mailboxId);
         }
         else {
            presence = this.presences.get(mailboxId);
         }
      }

      return presence;
   }

   public long getFetchTime(long mailboxId) {
      long time = 0L;

      synchronized (timestampLock) {
         if (fetchTimes.containsKey(mailboxId)) {
            // Returns 0 for a mailbox never fetched, which the refreshers treat as long ago.
            time = fetchTimes.get(mailboxId);
         }
      }
      return time;
   }

   public void setFetchTime(long mailboxId) {
      synchronized (timestampLock) {
         fetchTimes.put(mailboxId, System.currentTimeMillis());
      }
   }

   public void touchFavoriteTime() {
      // Not under timestampLock, unlike the per-mailbox times.
      lastFavoriteTime = System.currentTimeMillis();
   }
   public long getFavoriteTime() {
      return lastFavoriteTime;
   }

   /**
    * Resets presences, per-mailbox fetch times and the favorites time, then notifies listeners.
    */
   public synchronized void clear() {
      synchronized (this) {
         if (presences != null) {
            presences.clear();
         }
      }

      synchronized (timestampLock) {
         if (fetchTimes != null) {
            fetchTimes.clear();
         }
      }

      lastFavoriteTime = 0;
      notifyListeners();
   }

   public void notifyListeners() {
      if (listeners != null) {
         if (listeners.size() != 0) {
            // Only posts; listeners run later on the main thread, once for each message posted.
            handler.sendEmptyMessage(1);
         }
      }
   }

   /**
    * Looks up the presence row for this EXT_MAILBOXID under the current mailbox's URI, then
    * updates it if found or inserts a new row with the owner mailbox id, external id and pin. Null
    * status strings are stored as empty strings, and the custom message is stored as UTF-8 bytes
    * or as null.
    */
   private void saveToDatabase(PresenceInfo presence) {
      Context ctx = IxleVanApp.getAppContext();
      Cursor cursor = null;
      try {
         long mailboxId = UserSettings.getInstanceFor(ctx).getCurrentMailboxId();
         Uri presenceUri = UriHelper.buildProviderUriForMailbox("presence", mailboxId);
         String col = "EXT_MAILBOXID";
         cursor = ctx.getContentResolver().query(presenceUri, new String[]{col}, "EXT_MAILBOXID=" + presence.mailbox_id, null, null);
         if (cursor != null) {
            ContentValues values = new ContentValues();

            values.put("PRESENCE_STATUS", presence.presenceStatus == null ? "" : presence.presenceStatus);
            values.put("TELEPHONY_STATUS", presence.telephonyStatus == null ? "" : presence.telephonyStatus);
            values.put("DND_STATUS", presence.dndStatus == null ? "" : presence.dndStatus);
            values.put("USER_STATUS", presence.userStatus == null ? "" : presence.userStatus);
            byte[] customMessage = null;
            if (presence.customMessage != null) {
               // A failure here is caught by the Throwable handler below, like any other error in
               // this method.
               customMessage = presence.customMessage.getBytes("utf-8");
            }
            values.put("CUSTOM_MESSAGE_BYTE", customMessage);

            if (cursor.moveToFirst()) {
               // Update matches rows by EXT_MAILBOXID through the unscoped presence URI.
               int countUpdate = ctx.getContentResolver().update(UriHelper.buildProviderUri("presence"), values, "EXT_MAILBOXID = ?", new String[]{presence.mailbox_id + ""});
               Logger3.verbose("[RC]PresenceDataStore", " update row count: " + countUpdate);
            }
            else {
               // insert
               values.put("mailboxId", Long.valueOf(mailboxId));
               values.put("EXT_MAILBOXID", Long.valueOf(presence.mailbox_id));
               values.put("EXT_PIN", presence.pin);
               ctx.getContentResolver().insert(UriHelper.buildProviderUri("presence"), values);
               Logger3.verbose("[RC]PresenceDataStore", " inserted 1 ");
            }
            cursor.close();
         }
      }
      catch (Throwable tr) {
         // Errors are logged and not rethrown, so updatePresences goes on to the DND save and
         // notification.
         Logger3.errorWithStack("[RC]PresenceDataStore", "updateDataBase: error: " + tr.getMessage(), tr);
      }
      finally {
         try {
            // Closes the cursor when an exception skipped the close inside the try.
            if (cursor != null && !cursor.isClosed()) {
               cursor.close();
            }
         }
         catch (Throwable t) {
         }
      }
   }
}
