/*
 * Keeps one process-wide database helper shared by a family of content providers, and lets callers
 * switch the database file it uses by broadcast. startProviders and startProvidersWithTempDb put
 * the request into the static start fields and then send a package-scoped START broadcast. Each
 * provider's start receiver counts deliveries; on the second one it closes the current helper,
 * opens the requested file and answers with STARTED, which fires the caller's one-shot callback.
 * Stopping works the same way with STOP and STOPPED, but it only closes the helper.
 * ensureDatabaseOpen opens a helper lazily when none is set, while storeTempDatabase copies the
 * temp database between a stop and a start and makes worker threads wait on a latch until it ends.
 */
package com.ixlevan.android.provider;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Looper;
import android.util.Base64;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.StreamUtils;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.reporting.AppException;
import com.ixlevan.android.utils.reporting.AppdynamicsReporter;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import javax.crypto.SecretKey;

public abstract class RCMProviderBase extends ContentProvider {
    /**
     * The helper used by every provider and by the static checks; null means no database is open
     * in this process. ensureDatabaseOpen and the start receiver set it, and the stop receiver
     * clears it.
     */
    private static RCMDbHelper dbHelper;
    /**
     * Fallback helper on the temp database path. getDatabaseHelper creates it lazily, only while
     * dbHelper is null, and then reuses it.
     */
    private static RCMDbHelper tempDbHelper;
    /**
     * Each storeTempDatabase call replaces this with a fresh one-count latch, counted down when
     * the store ends in success or a copy error. Non-main threads in ensureDatabaseOpen wait on
     * it.
     */
    private static CountDownLatch tempDbLatch;
    /**
     * Guards choosing, opening and replacing dbHelper, so two threads can't each build a helper.
     */
    private static Object dbLock = new Object();
    private static Object initLock = new Object();
    /**
     * Counts deliveries of both START and STOP broadcasts in one field; work runs only when it
     * reaches 2, after which it goes back to 0.
     */
    private static int startCount = 0;
    private static final Object startLock = new Object();
    /**
     * The START intent carries no extras, so the pending request is left in these fields. The flag
     * marks a request as pending; the fields below give temp-or-path, the encryption flag and the
     * Base64 key. All are written and read under startLock.
     */
    private static boolean startRequested = false;
    private static boolean startTempDb = false;
    private static String startDbPath;
    private static boolean startEncrypted = false;
    private static String startKey;

    public interface ProvidersStartedCallback {
        void onStarted();
    }

    public interface ProvidersStoppedCallback {
        void onStopped();
    }

    public interface TempStoreCallback {
        void onSuccess();

        void onError(Exception ex);
    }

    public interface DatabaseStoreCallback {
        void onStored();

        void onStoreFailed(Exception e);
    }

    /**
     * Volatile so a write from one thread is seen by others without a lock.
     */
    private static volatile boolean loginScreenReady;

    public static void setLoginScreenReady(boolean ready) {
        loginScreenReady = ready;
    }

    public static boolean isOldDatabaseUsed(Context context) {
        return hasLegacyDatabase(context);
    }

    /**
     * True when the open helper's database name equals the temp database path.
     */
    public static boolean isTempDatabaseUsed(Context context) {
        return isCurrentDatabase(context);
    }

    public static boolean isDatabaseConnected() {
        return isDatabaseOpen();
    }

    /**
     * Opens a helper only when none is set and the caller is not on the main thread.
     */
    public static void openDatabaseConnectionIfNeeded() {
        openDatabase();
    }

    /** Starts the providers on the database of the old location. */
    public static void startDefaultProviders(Context context, RCMProviderBase.ProvidersStartedCallback callback) {
        // A null key makes the start receiver open this file unencrypted.
        startProviders(context, context.getDatabasePath("rcm.db").getAbsolutePath(), null, callback);
    }

    public static void startProvidersWithDatabase(Context context, String dbFileName, SecretKey key, RCMProviderBase.ProvidersStartedCallback callback) {
        startProviders(context, dbFileName, key, callback);
    }

    /** Stores the temporary database as the user's new database and starts the providers on it. */
    public static void startProvidersWithNewDatabase(Context context, String dbFileName, SecretKey key, final DatabaseStoreCallback callback) {
        // onStored is reported only after the providers have restarted on the stored file; a
        // failed copy reaches onStoreFailed with the IOException.
        storeTempDatabase(context, dbFileName, key, new TempStoreCallback() {
            @Override
            public void onSuccess() {
                callback.onStored();
            }

            @Override
            public void onError(Exception ex) {
                callback.onStoreFailed(ex);
            }
        });
    }

    public RCMProviderBase() {
    }

    @Override
    public boolean onCreate() {
        // Providers are made as their process starts: no database of this process is open yet.
        dbHelper = null;
        tempDbHelper = null;
        // Each provider instance registers its own pair of receivers, so one START or STOP
        // broadcast is delivered once per registered provider; the shared counter in the receivers
        // depends on that.
        BroadcastReceiver startReceiver = new RCMProviderBase.ProviderStartReceiver();
        BroadcastReceiver stopReceiver = new RCMProviderBase.ProviderStopReceiver();
        // From API 33 the RECEIVER_NOT_EXPORTED flag keeps other apps from delivering these
        // actions to the receivers; older versions register without flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.getContext().registerReceiver(startReceiver, new IntentFilter("com.ixlevan.androidintent.action.ACTION_PROVIDER_START"), Context.RECEIVER_NOT_EXPORTED);
            this.getContext().registerReceiver(stopReceiver, new IntentFilter("com.ixlevan.androidintent.action.ACTION_PROVIDER_STOP"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.getContext().registerReceiver(startReceiver, new IntentFilter("com.ixlevan.androidintent.action.ACTION_PROVIDER_START"));
            this.getContext().registerReceiver(stopReceiver, new IntentFilter("com.ixlevan.androidintent.action.ACTION_PROVIDER_STOP"));
        }
        // No database is opened here; opening waits for a start broadcast or ensureDatabaseOpen.
        return true;
    }

    public static boolean hasLegacyDatabase(Context context) {
        // Example: rcm.db exists and dbHelper is open on it, giving true. If dbHelper is on the
        // temp path, the result is false even though rcm.db exists.
        return context.getDatabasePath("rcm.db").exists() && !isCurrentDatabase(context);
    }

    private static void runMigratedDatabase(Context appContext) {
        Logger3.info("[RC]RCMProviderBase", " runMigratedDatabase ");
        // The migrated database is rcm.db under FileUtils.getDbFilePath, not the default database
        // directory that ensureDatabaseOpen checks.
        File db = new File(FileUtils.getDbFilePath(appContext));
        File oldFile = new File(db, "rcm.db");
        String oldPath = oldFile.getAbsolutePath();
        Logger3.info("[RC]RCMProviderBase", " NOT encrypted");
        // If that file isn't there yet, the temp database is copied in first; the helper below is
        // opened on the path whatever the copy's outcome.
        copyTempDatabaseIfMissing(oldPath, appContext);
        dbHelper = new RCMDbHelper(appContext, oldPath, false, "");
    }

    private static void copyTempDatabaseIfMissing(String oldPath, Context appContext) {
        File oldFile = new File(oldPath);
        // Acts only when the target is missing, so an existing migrated database is never
        // overwritten.
        if (!oldFile.exists()) {
            com.appdynamics.eumagent.runtime.f.a("storing temp database");
            Logger3.warn("[RC]RCMProviderBase", "Temp DB not stored.");
            File tempDbFile = new File(FileUtils.getTempDbPath(appContext));
            File newFile = new File(oldPath);

            try {
                // With no temp file, nothing is written: the failure is reported, flagged in
                // settings and logged with the current user, and the method returns normally.
                if (tempDbFile.exists()) {
                    StreamUtils.copyFile(tempDbFile, newFile);
                } else {
                    Exception ex = new AppException("checkTempDatabaseStored. Temp DB not exists");
                    AppdynamicsReporter.reportException(ex);
                    GeneralSettings.getInstance().markInternalError();
                    Logger3.error("[RC]RCMProviderBase", "checkTempDatabaseStored. Temp DB not exists " + FileUtils.getTempDbPath(appContext) + " mailboxId " + GeneralSettings.getInstance().getCurrentUser());
                }
            } catch (IOException copyError) {
                // Copy errors are reported and swallowed, so the caller still opens the path.
                AppdynamicsReporter.reportException(new AppException("Can't store temp DB.", copyError));
                GeneralSettings.getInstance().markInternalError();
                Logger3.error("[RC]RCMProviderBase", "checkTempDatabaseStored. Error copy temp DB.");
            }
        }

    }

    private static void runNonMigratedDatabase(Context appContext) {
        Logger3.info("[RC]RCMProviderBase", "runNonMigratedDatabase()");
        // Opens the legacy file in the default database directory, unencrypted.
        String oldPath = appContext.getDatabasePath("rcm.db").getAbsolutePath();
        dbHelper = new RCMDbHelper(appContext, oldPath, false, "");
    }

    private static void runNonMigratedTempDatabase(Context appContext) {
        Logger3.info("[RC]RCMProviderBase", "runNonMigratedTempDatabase()");
        File file = new File(FileUtils.getTempDbPath(appContext));
        // Deleting the earlier temp file means each call starts from an empty temp database;
        // anything stored there before is gone.
        if (file.exists()) {
            file.delete();
        }

        dbHelper = new RCMDbHelper(appContext, FileUtils.getTempDbPath(appContext), false, "");
        // Opens the new database at once instead of waiting for the first query.
        dbHelper.getReadableDatabase();
    }

    public static void stopProviders(final Context context, final RCMProviderBase.ProvidersStoppedCallback callback) {
        Logger3.info("[RC]RCMProviderBase", "stopProviders");
        // Registered before STOP is sent so the reply can't arrive unseen; it unregisters itself
        // on delivery, so the callback fires once.
        BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger3.info("[RC]RCMProviderBase", "ProvidersStopped");
                context.unregisterReceiver(this);
                callback.onStopped();
            }
        };
        context.registerReceiver(notificationReceiver, new IntentFilter("com.ixlevan.androidintent.action.ACTION_PROVIDER_STOPPED"));
        Intent broadcastIntent = new Intent("com.ixlevan.androidintent.action.ACTION_PROVIDER_STOP");
        broadcastIntent.setPackage(context.getPackageName());
        context.sendBroadcast(broadcastIntent);
    }

    public static void startProvidersWithTempDb(final Context context, final RCMProviderBase.ProvidersStartedCallback callback) {
        Logger3.info("[RC]RCMProviderBase", "start providers with tempDb");
        BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger3.info("[RC]RCMProviderBase", "ProviderStarted");
                context.unregisterReceiver(this);
                callback.onStarted();
            }
        };
        context.registerReceiver(notificationReceiver, new IntentFilter("com.ixlevan.androidintent.action.ACTION_PROVIDER_STARTED"));
        // The request is written before the broadcast so receivers read a complete request. A temp
        // start clears any path and key left by an earlier request.
        synchronized (startLock) {
            startRequested = true;
            startTempDb = true;
            startDbPath = null;
            startEncrypted = false;
            startKey = null;
        }
        Intent broadcastIntent = new Intent("com.ixlevan.androidintent.action.ACTION_PROVIDER_START");
        broadcastIntent.setPackage(context.getPackageName());
        context.sendBroadcast(broadcastIntent);
    }

    public static void startProviders(final Context context, String dbFileName, SecretKey key, final RCMProviderBase.ProvidersStartedCallback callback) {
        Logger3.info("[RC]RCMProviderBase", "start providers");
        BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger3.info("[RC]RCMProviderBase", "ProviderStarted");
                context.unregisterReceiver(this);
                callback.onStarted();
            }
        };
        context.registerReceiver(notificationReceiver, new IntentFilter("com.ixlevan.androidintent.action.ACTION_PROVIDER_STARTED"));
        synchronized (startLock) {
            startRequested = true;
            startTempDb = false;
            startDbPath = dbFileName;
            // A null key means unencrypted; otherwise the key's raw bytes are passed as a Base64
            // string, the form the start receiver hands to RCMDbHelper.
            startEncrypted = key != null;
            startKey = key != null ? keyToBase64(key) : null;
        }
        Intent broadcastIntent = new Intent("com.ixlevan.androidintent.action.ACTION_PROVIDER_START");
        broadcastIntent.setPackage(context.getPackageName());
        context.sendBroadcast(broadcastIntent);
    }

    private static String keyToBase64(SecretKey key) {
        // Flag 0 is Base64.DEFAULT, so the text may contain line breaks.
        return Base64.encodeToString(key.getEncoded(), 0);
    }

    public static void storeTempDatabase(final Context context, final String dbFileName, final SecretKey key, final RCMProviderBase.TempStoreCallback callback) {
        // Set before stopping, so from here on worker threads calling ensureDatabaseOpen block
        // until this store finishes; a later call replaces the latch.
        tempDbLatch = new CountDownLatch(1);
        Logger3.info("[RC]RCMProviderBase", "storeTempDatabase " + dbFileName + " ||| " + (key != null));
        stopProviders(context, new RCMProviderBase.ProvidersStoppedCallback() {
            @Override
            public void onStopped() {
                // This runs after the stop receiver has closed dbHelper, so the copy happens while
                // the shared helper no longer has the temp file open.
                File oldDB = new File(FileUtils.getTempDbPath(context));
                File newDB = new File(dbFileName);

                try {
                    // A missing temp file is only logged; providers still start on dbFileName and
                    // success is reported.
                    if (oldDB.exists()) {
                        StreamUtils.copyFile(oldDB, newDB);
                    } else {
                        Logger3.error("[RC]RCMProviderBase", "Error store temp DB " + FileUtils.getTempDbPath(context) + " mailboxId " + GeneralSettings.getInstance().getCurrentUser());
                    }

                    // The latch is released only once the new helper is open, so waiting threads
                    // find dbHelper set on the stored file.
                    RCMProviderBase.startProviders(context, dbFileName, key, new RCMProviderBase.ProvidersStartedCallback() {
                        @Override
                        public void onStarted() {
                            GeneralSettings.getInstance().resetMigrationState();
                            RCMProviderBase.tempDbLatch.countDown();
                            callback.onSuccess();
                        }
                    });
                } catch (IOException copyError) {
                    // On a copy failure dbHelper stays null after the stop. The latch is released
                    // so waiters continue, and ensureDatabaseOpen then picks a database by its own
                    // rules.
                    AppdynamicsReporter.reportException(new AppException("Can't store temp DB.", copyError));
                    GeneralSettings.getInstance().markInternalError();
                    RCMProviderBase.tempDbLatch.countDown();
                    callback.onError(copyError);
                }

            }
        });
    }

    public static void openDatabase() {
        ensureDatabaseOpen(false);
    }

    public static void ensureDatabaseOpen(boolean reinit) {
        // The main thread never waits on the latch, so a store in progress can't block it; worker
        // threads do wait. An interrupt ends the call with nothing opened.
        if (tempDbLatch != null && Looper.myLooper() != Looper.getMainLooper()) {
            try {
                tempDbLatch.await();
            } catch (InterruptedException interrupted) {
                Logger3.errorWithStack("[RC]RCMProviderBase", "error await tmp db operations", interrupted);
                return;
            }
        }

        Context context = IxleVanApp.getAppContext();
        // On the main thread with no helper, the method only warns and opens nothing, leaving
        // opening to worker threads.
        if (dbHelper == null && Looper.myLooper() == Looper.getMainLooper()) {
            Logger3.warn("[RC]RCMProviderBase", "working with db from main thread when dbHelper is null");
        } else {
            boolean opened = false;
            synchronized (dbLock) {
                // Checked again under the lock so only one thread picks and opens the database.
                if (dbHelper == null) {
                    Logger3.info("[RC]RCMProviderBase", "dbHelper null. Trying to open database");
                    opened = true;
                    Logger3.info("[RC]RCMProviderBase", "db open flags: old db exists: " + context.getDatabasePath("rcm.db").exists() + " ||| current user available: " + GeneralSettings.getInstance().hasCurrentUser());
                    // The choice depends on whether rcm.db exists in the default directory and
                    // whether settings hold a current user. If the file is missing and there is a
                    // user, the migrated file is used; if it exists, the legacy file is used; if
                    // it is missing with no user, a fresh temp database is used.
                    if (!context.getDatabasePath("rcm.db").exists() && GeneralSettings.getInstance().hasCurrentUser()) {
                        runMigratedDatabase(context);
                    } else if (context.getDatabasePath("rcm.db").exists()) {
                        runNonMigratedDatabase(context);
                    } else {
                        runNonMigratedTempDatabase(context);
                    }
                }
            }

            // migrateOldVersions runs only when this call itself opened a helper, under initLock
            // so two runs can't overlap. The app context must be the IxleVanApp instance for the
            // cast to work.
            if (opened || reinit) {
                synchronized (initLock) {
                    if (opened) {
                        Logger3.info("[RC]RCMProviderBase", "init application");
                        IxleVanApp app = (IxleVanApp) context;
                        app.migrateOldVersions();
                    }
                }
            }

        }
    }

    protected RCMDbHelper getDatabaseHelper() {
        // Returns the shared helper when one is open; otherwise it falls back to a helper on the
        // temp path, so queries made before any start still have a database.
        if (dbHelper != null) {
            return dbHelper;
        } else {
            synchronized (dbLock) {
                if (tempDbHelper == null) {
                    tempDbHelper = new RCMDbHelper(this.getContext(), FileUtils.getTempDbPath(this.getContext()), false, "");
                }
            }

            return tempDbHelper;
        }
    }

    public static boolean isDatabaseOpen() {
        return dbHelper != null;
    }

    public static boolean isCurrentDatabase(Context context) {
        // A null helper or a null database name gives false.
        return dbHelper != null && dbHelper.getDatabaseName() != null && dbHelper.getDatabaseName().equals(FileUtils.getTempDbPath(context));
    }

    private class ProviderStartReceiver extends BroadcastReceiver {
        private ProviderStartReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The request is copied under startLock so the work below uses one consistent request
            // even if another start call rewrites the fields.
            boolean temp;
            String dbFileName;
            boolean encrypted;
            String key;
            synchronized (RCMProviderBase.startLock) {
                // With no pending request the delivery returns before counting, so such START
                // deliveries don't move the counter.
                if (!RCMProviderBase.startRequested) {
                    return;
                }
                temp = RCMProviderBase.startTempDb;
                dbFileName = RCMProviderBase.startDbPath;
                encrypted = RCMProviderBase.startEncrypted;
                key = RCMProviderBase.startKey;
            }
            // The shared counter makes only every second delivery do the work, then resets it.
            ++RCMProviderBase.startCount;
            Logger3.info("[RC]RCMProviderBase", "provider start on receive " + RCMProviderBase.startCount);
            // Example: with two providers registered, one START broadcast raises the count to 1
            // and then 2, and the second delivery does the work.
            if (RCMProviderBase.startCount == 2) {
                Logger3.info("[RC]RCMProviderBase", " ProviderStartReceiver ");
                // The request is cleared first, so later START deliveries return early unless a
                // new start call has set it again.
                synchronized (RCMProviderBase.startLock) {
                    RCMProviderBase.startRequested = false;
                    RCMProviderBase.startDbPath = null;
                    RCMProviderBase.startKey = null;
                }
                synchronized (RCMProviderBase.dbLock) {
                    // The previous helper is closed before switching, so the old file is released
                    // before the new helper is built.
                    if (RCMProviderBase.dbHelper != null) {
                        RCMProviderBase.dbHelper.close();
                        RCMProviderBase.dbHelper = null;
                    }
                    if (temp) {
                        // A temp start recreates an empty temp database, discarding the old temp
                        // file.
                        RCMProviderBase.runNonMigratedTempDatabase(context);
                    } else {
                        // A non-temp start opens the requested path with the encryption flag and
                        // the Base64 key from the request.
                        RCMProviderBase.dbHelper = new RCMDbHelper(RCMProviderBase.this.getContext(), dbFileName, encrypted, key);
                    }
                }

                Intent startedIntent = new Intent("com.ixlevan.androidintent.action.ACTION_PROVIDER_STARTED");
                startedIntent.setPackage(RCMProviderBase.this.getContext().getPackageName());
                // STARTED fires each waiting caller's one-shot callback, and the counter reset
                // readies it for the next START or STOP.
                if (temp) {
                    RCMProviderBase.this.getContext().sendBroadcast(startedIntent);
                    RCMProviderBase.startCount = 0;
                } else {
                    RCMProviderBase.this.getContext().sendBroadcast(startedIntent);
                    RCMProviderBase.startCount = 0;
                }
            }

        }
    }

    /**
     * Unlike the start receiver, it has no pending-request check, so every STOP delivery counts.
     * On the second it closes and clears the helper, replies STOPPED and resets the counter.
     */
    private class ProviderStopReceiver extends BroadcastReceiver {
        private ProviderStopReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            ++RCMProviderBase.startCount;
            if (RCMProviderBase.startCount == 2) {
                if (RCMProviderBase.dbHelper != null) {
                    RCMProviderBase.dbHelper.close();
                    RCMProviderBase.dbHelper = null;
                }

                Intent stoppedIntent = new Intent("com.ixlevan.androidintent.action.ACTION_PROVIDER_STOPPED");
                stoppedIntent.setPackage(RCMProviderBase.this.getContext().getPackageName());
                RCMProviderBase.this.getContext().sendBroadcast(stoppedIntent);
                RCMProviderBase.startCount = 0;
            }

        }
    }
}
