/*
 * Sets up process-wide state when the process starts and provides the sign-out and restart paths
 * used across the app. onCreate initializes encryption, logging, the crash handler, contacts,
 * analytics, REST and telephony settings and the phone parser, then registers receivers for
 * offline launch and connectivity. The public migrateOldVersions runs the version-gated data
 * migrations and the second stage of startup, which ends with two tasks posted to the main looper.
 * The static logout and restart helpers run on one shared single-thread executor: they tear down
 * the user's session, then relaunch the login or main screen. Static flags hold call, restart,
 * survival, sign-out and VoIP state for the rest of the process.
 */
package com.ixlevan.android;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteFullException;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.flurry.android.FlurryAgent;
import com.lorsatec.android.cloud.storage.CloudStorageManager;
import com.lorsatec.android.cloud.storage.dropbox.DropboxRevokeTokenTask;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.locale.ExemptActivity;
import com.lorsatec.android.locale.LocaleManager;
import com.lorsatec.android.logging.AppLog;
import com.lorsatec.android.logging.DebugLog;
import com.lorsatec.android.logging.LogManager;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.RestSessionState;
import com.lorsatec.android.restapi.RestSessionStateChange;
import com.lorsatec.android.restapi.common.RestUtils;
import com.lorsatec.android.utils.UpgradeHelper;
import com.lorsatec.android.utils.media.RCMediaManager;
import com.ixlevan.android.account.AccountFeatures;
import com.ixlevan.android.calendar.CalendarAlarmUtil;
import com.ixlevan.android.calendar.CalendarManager;
import com.ixlevan.android.calllog.MissedCallNotifier;
import com.ixlevan.android.contacts.PersonalFavorites;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.faxout.FaxOutUtils;
import com.ixlevan.android.gcm.GcmLog;
import com.ixlevan.android.gcm.GcmService;
import com.ixlevan.android.messages.MessageHandler;
import com.ixlevan.android.messages.MessagesNotifier;
import com.ixlevan.android.model.clientInfo.ForceUpgradeObject;
import com.ixlevan.android.notifications.NotificationService;
import com.ixlevan.android.parklocations.ParkLocationStore;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.profile.ProfileImageOperator;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.SpecialNumberCache;
import com.ixlevan.android.service.clientInfo.FeatureSwitchHelper;
import com.ixlevan.android.http.HttpClientFactory;
import com.ixlevan.android.settings.ClearLaunchAsDefaultActivity;
import com.ixlevan.android.statistics.GetJarHandler;
import com.ixlevan.android.utils.BroadcastReceiverUtil;
import com.ixlevan.android.utils.CallLogPollPolicy;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.FrescoInitializer;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.NotificationUtils;
import com.ixlevan.android.utils.UpdatePolicy;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.reporting.AppdynamicsReporter;
import com.ixlevan.android.voip.OutgoingCallReceiver;
import com.ixlevan.android.voip.RuntimeAppInstallChecker;
import com.ixlevan.android.wtl.support.HttpRegistrationManager;
import com.ixlevan.android.wtl.support.NetworkChangeReceiver;
import com.ixlevan.android.wtl.support.UserAgentProvider;
import com.ixlevan.android.wtl.support.UserPresentsReciever;
import com.ixlevan.android.wtl.support.WtlCallbackHelper;
import com.ixlevan.android.wtl.support.WtlInitializer;
import com.ixlevan.phoneparser.PhoneParser;
import com.ixlevan.phoneparser.PhoneParserUtil;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.utils.AccountManagment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The Application class for IxleVan Application.  This class is instantiated
 * before any other classes when the process is created.
 */
public class IxleVanApp extends MultiDexApplication {
    /**
     * Only written and read through setLastStartTime and getLastStartTime; nothing else in this
     * class uses it.
     */
    private static long lastStartTime;

    static {
        // Runs once when the class loads, before onCreate. Any XMLReaderFactory.createXMLReader()
        // call that passes no class name then uses the xmlpull SAX2 driver named here.
        System.setProperty("org.xml.sax.driver", "org.xmlpull.v1.sax2.Driver");
    }

    /**
     * Set at the start of onCreate and set back to null at the end of onTerminate, so
     * getAppContext returns null outside that window. logout casts this value back to IxleVanApp,
     * so it must hold the Application object itself.
     */
    private static Context appContext = null;
    /**
     * Created inside the main-looper task that migrateOldVersions posts, so getMediaManager
     * returns null until that task has run.
     */
    private static RCMediaManager mediaManager = null;

    /**
     * Both flags are set in initRestSettings from the stored app version and read near the end of
     * migrateOldVersions, so initRestSettings must run first. If onCreate returns early, both stay
     * false.
     */
    private boolean legacyDbBefore802 = false;
    private boolean legacyDbBefore901 = false;

    private ForceUpgradeObject forceUpgradeObject;

    public ForceUpgradeObject getForceUpgradeObject() {
        return forceUpgradeObject;
    }

    public void setForceUpgradeObject(ForceUpgradeObject forceUpgradeObject) {
        this.forceUpgradeObject = forceUpgradeObject;
    }

    /**
     * Starts at 0 and changes only through setForceUpgradeValue, which logs each new value.
     */
    private int forceUpgradeValue = 0;

    public void setForceUpgradeValue(int forceUpgradeValue) {
    	AppLog.info("[RC]IxleVanApp", "setForceUpgradeValue(): " + forceUpgradeValue);

        this.forceUpgradeValue = forceUpgradeValue;
    }

    public int getForceUpgradeValue() {
        return this.forceUpgradeValue;
    }

    private WindowManager windowManager = null;
    private static boolean appRestarting = false;
    /**
     * The null check in migrateOldVersions registers this receiver at most once per Application
     * object. onTerminate unregisters it and sets it back to null.
     */
    private OutgoingCallReceiver outgoingCallReceiver = null;

    /**
     * Fetched once when the class loads. getCloudStorageManager, migrateOldVersions and
     * onTerminate all use this one shared instance.
     */
    private static CloudStorageManager cloudStorageManager = CloudStorageManager.getInstance();

    public static boolean isSupported() {
        return true;
    }

    public boolean isEnabled() {
        return true;
    }

    /**
     * The call to super is needed: MultiDexApplication installs the secondary dex files in
     * attachBaseContext, before any class held in them can load.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Creates a new receiver and stores it in networkChangeReceiver, overwriting the field on
     * every call. It is called once, at the end of onCreate, and onTerminate unregisters only the
     * instance held in that field.
     */
    private void registerConnectivityReceiver() {
        networkChangeReceiver = new NetworkChangeReceiver();
        IntentFilter connectMonFilter = new IntentFilter();
        connectMonFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectMonFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);//should receive change wifi status
        registerReceiver(networkChangeReceiver, connectMonFilter);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first so that helpers calling getAppContext during the rest of onCreate get a
        // non-null context.
        appContext = getApplicationContext();
        // a new process has read no mailbox values yet
        RcmProviderHelper.resetCachedValues();
        com.ixlevan.android.encryption.EncryptionUtils.init(this);

        // Logging is set up before EnvConfig migration and before the first DebugLog call below,
        // so every later step can log.
        initLogging();
        EnvConfig.migrateIfNeeded(this);

        DebugLog.debug("[rc]Performance", "IxleVanApp.onCreate begin, time=" + System.currentTimeMillis());

        ApplicationStateMonitor.getInstance().register(this);
        // The handler is bound to the main looper and created before the early return below. That
        // way getMainHandler is non-null even when startup stops at the settings probe.
        // OfflineLaunchReceiver sends its messages to this handler.
        mainHandler = new OfflineLaunchManager(Looper.getMainLooper(), getApplicationContext());

        CrashHandler.getInstance().install(this);

        ContactManager.init(getApplicationContext());

        // Reads the settings once as a probe. If the read throws, the error screen opens, the
        // message is reported and onCreate returns. Flurry, REST settings, the phone parser and
        // all receivers are then skipped for this process, which leaves offlineLaunchReceiver and
        // networkChangeReceiver null; onTerminate checks both for null.
        try {
            GeneralSettings.getInstance().hasCurrentUser();
        } catch (Exception e) {
            GeneralErrorActivity.launch(this);
            AppdynamicsReporter.logMessage(e.getMessage());
            return;
        }

        SharedState.debugEnabled =  FeatureSwitchHelper.getInstance().isDebugLogsEnabled();

        // Builds the Flurry agent with logging on, uncaught-exception capture off and a
        // continue-session interval of 10 ms.
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .withCaptureUncaughtExceptions(false)
                .withContinueSessionMillis(10L)
                .build(this, "YOUR_FLURRY_API_KEY");

        // A full SQLite database during initRestSettings only shows a long toast. Startup goes on,
        // so the rest of onCreate still runs.
        try {
            initRestSettings();
        } catch (SQLiteFullException e) {
            AppLog.info("[RC]IxleVanApp", "onCreate SqlLiteFullException occurs");

            Toast.makeText(getAppContext(), R.string.encryption_storage_error_text, Toast.LENGTH_LONG).show();
        }

        AppLog.info("[RC]IxleVanApp", "onCreate completed");

        DebugLog.debug("[rc]Performance", "IxleVanApp.onCreate phone parser init begin, time=" + System.currentTimeMillis());

        // Timed between the two performance debug lines, so the parser's data load shows up in the
        // log as its own interval.
        PhoneParserUtil.initData(getApplicationContext());

        DebugLog.debug("[rc]Performance", "IxleVanApp.onCreate phone parser init end, time=" + System.currentTimeMillis());

        // The receiver needs mainHandler, which is created above. Each broadcast it accepts
        // becomes a message on the main thread.
        offlineLaunchReceiver = new OfflineLaunchReceiver(mainHandler);

        IntentFilter offlineLaunchFilter = new IntentFilter("com.ixlevan.android.intent.action.ACTION_OFFLINE_LAUNCH");
        offlineLaunchFilter.addAction("com.ixlevan.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION");
        offlineLaunchFilter.addAction("com.ixlevan.android.intent.action.ACTION_OFFLINE_LAUNCH_REST_SUCCESS");
        offlineLaunchFilter.addAction("com.ixlevan.android.intent.action.ACTION_OFFLINE_LAUNCH_REST_FAILED");
        offlineLaunchFilter.addAction(OfflineLaunchManager.ACTION_OFFLINE_LAUNCH_LOGIN_EXCEPTION);
        offlineLaunchFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Priority only ranks receivers of ordered broadcasts. 1000 equals
        // IntentFilter.SYSTEM_HIGH_PRIORITY, so for the shared session-state action this receiver
        // ranks ahead of AuthFailureReceiver, whose priority is 800.
        offlineLaunchFilter.setPriority(1000);// for response the intent earlier

        registerReceiver(offlineLaunchReceiver, offlineLaunchFilter);

        DebugLog.debug("[rc]Performance", "IxleVanApp.onCreate end, time=" + System.currentTimeMillis());

        // Registered after OfflineLaunchReceiver. Both receive CONNECTIVITY_ACTION, each acting on
        // its own.
        registerConnectivityReceiver();

        FrescoInitializer.initialize(this);

	    NotificationUtils.updateChannelNames(this);

	    BroadcastReceiverUtil.registerReceivers();
    }

    /**
     * Turns broadcasts into numbered messages for the handler. The session-state action sends a
     * code picked from the new state and error type. Every other accepted action sends code 5 with
     * the action string in its data. The receiver itself keeps no state beyond the handler.
     */
    private class OfflineLaunchReceiver extends BroadcastReceiver {
        protected Handler handler;

        public OfflineLaunchReceiver(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent sends nothing. A session-state intent with no state-change extra also
            // sends nothing, because of the null check below.
            if (intent != null) {
                String action = intent.getAction();
                if ("com.ixlevan.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION".equals(action)) {
                    RestSessionStateChange stateChange = intent.getParcelableExtra("com.ixlevan.android.restapi.REST_SESSION_STATE_TAG");
                    if (stateChange != null) {
                        RestSessionState state = stateChange.getState();
                        if (state == RestSessionState.AUTHORIZATION_FAILED) {
                            String errorType = stateChange.getError_type();
                            // Example: AUTHORIZATION_FAILED with error type "invalid_grant" or
                            // "invalid_client" sends code 2. The same state with any other error
                            // type, null included, sends code 3. AUTHORIZED sends code 1, and any
                            // other state sends no message.
                            if ("invalid_grant".equals(errorType) || "invalid_client".equals(errorType)) {
                                Message msg = handler.obtainMessage(2);
                                handler.sendMessage(msg);
                            } else {
                                Message msg = handler.obtainMessage(3);
                                handler.sendMessage(msg);
                            }
                        } else if (state == RestSessionState.AUTHORIZED) {
                            Message msg = handler.obtainMessage(1);
                            handler.sendMessage(msg);
                        }
                    }
                } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                    if (NetworkUtils.isNetworkAvailable()) {
                        // validateSession is called only inside the log text. Its result is only
                        // logged, but the call still runs on every connectivity change while a
                        // network is available, because the string is built before verbose is
                        // called.
                        AppLog.verbose("[RC]IxleVanApp", "OfflineLaunchReceiver is session validate:" + RestUtils.validateSession(context));
                    }
                    sendNetworkStateChanged();
                }
                // The session-state action is left out here because it has already been sent as
                // code 1, 2 or 3 above. Example: CONNECTIVITY_ACTION leads to both a
                // NETWORK_STATE_CHANGED broadcast and a code-5 message whose "action_key" holds
                // that action.
                if (!"com.ixlevan.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION".equals(action)) {
                    Message msg = handler.obtainMessage(5);
                    Bundle bundle = new Bundle();
                    bundle.putString("action_key", action);
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }
    }

    public OfflineLaunchManager getMainHandler() {
        return mainHandler;
    }

    private OfflineLaunchManager mainHandler;
    private OfflineLaunchReceiver offlineLaunchReceiver;
    private NetworkChangeReceiver networkChangeReceiver;

    // Remembers which legacy DB versions the stored data comes from, for the later migration steps.
    private void initRestSettings() {
        final GeneralSettings generalSettings = GeneralSettings.getInstance();
        int appVersion = generalSettings.getAppVersion();
        // Example: stored version 801000000 sets both flags to true; 850000000 sets only
        // legacyDbBefore901; 0 also sets both to true, because these checks have no
        // greater-than-zero guard.
        legacyDbBefore802 = appVersion < 802000000;
        legacyDbBefore901 = appVersion < 901000000;

        LocaleManager.getInstance().init(this);

        // Sets a static flag on IxleVanMain to true on every process start, before the telephony
        // stack is reset below.
        IxleVanMain.setProcessKilled(true);

        // The process starts with no telephony stack: no state of an earlier stack is left.
        WtlInstance.clearResoursces();
        // The brand package, user agent and notification channel creator are set here, before any
        // WtlInstance.initialize call that migrateOldVersions or the restart helpers make.
        WtlInstance.setBrandPackage("com.ixlevan.android");
        WtlInstance.setUserAgent(UserAgentProvider.getUserAgent());
        WtlInstance.setNotificationChannelCreator(new NotificationUtils.DefaultNotificationChannelCreator());
    }

    private void initLogging() {
        LogManager.initialize(LogManager.AppType.APPLICATION);
    }

    /**
     * Runs the data migrations picked by the stored app version. It then registers the session
     * receivers, cancels old notifications, starts GCM and notification services, cloud storage
     * and the call and package receivers, and sets the VoIP switches. Its last step posts
     * telephony startup and the contact load to the main looper.
     */
    public void migrateOldVersions() {
        int appVersion = GeneralSettings.getInstance().getAppVersion();
        AppLog.info("[RC]IxleVanApp", "Favorite: current db version =" + appVersion);

        // When the phone parser has no settings key, it is rebuilt from the current dialing plan
        // with setSettingsKey(false); logout calls the same method with true.
        if (PhoneParser.isSettingsKeyEmpty()) {
            AppLog.info("[RC]IxleVanApp", "PhoneParseLib using current dialing plan to re-set the station info for Phone Parse lib");
            PhoneParserProvider.setSettingsKey(false);
        }

        // A version of 0 skips every migration below. The thresholds are separate ifs, not an
        // else-if chain. Example: 801500000 fails the 800000000 and 801000000 tests but passes
        // 802000000 and 803000000, so only the cloud favorite flag and the locale check run.
        // 790000000 runs all four blocks.
        if (appVersion > 0) {

            if (appVersion < 800000000) {
                PersonalFavorites.migrateStarredExtensions(this);
            }

            if (appVersion < 802000000) {
                UserSettings.getInstanceFor(this).setNeedCloudFavoriteMigration(true);
            }

            if (appVersion < 801000000) {
                updateBlockedNumbers();
                syncSimInfo();
                updateDraftFaxLocales();
            }

            if (appVersion < 803000000) {
                final ExemptActivity legacyLocale = LocaleManager.getInstance().getLegacyLocale(getApplicationContext());
                final ExemptActivity phoenixLocale = LocaleManager.getInstance().getPhoenixLocale();

                // A missing legacy locale also counts as a conflict, so the login screen is told
                // to show its conflict dialog.
                if (legacyLocale == null || !legacyLocale.equals(phoenixLocale)) {
                    LoginScreen.setConflictDialogShowing(true);
                }
            }
        }

        if (GeneralSettings.getInstance().getAppVersion() == 0) {
        }

        RcmStatusNotification.reset();

        AppLog.verbose("[RC]IxleVanApp", "onCreate");

        FileUtils.createNoMediaFiles();

        GetJarHandler.pushOpenEvent(getApplicationContext());

        // Sent once at startup so listeners get a network state before any connectivity change
        // arrives.
        sendNetworkStateChanged();

        final IntentFilter logoutFilter = new IntentFilter("com.ixlevan.android.intent.action.FORCE_LOGOUT");
        // With a broadcast permission set, Android delivers only from senders that hold the
        // internal permission. These receiver instances are not kept in fields, so onTerminate
        // does not unregister them.
        registerReceiver(new ForceLogoutReceiver(), logoutFilter, "com.ixlevan.android.INTERNAL_PERMISSION", null);

        final IntentFilter authFailedFilter = new IntentFilter("com.ixlevan.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION");
        // SYSTEM_HIGH_PRIORITY is 1000, so this gives 800, below OfflineLaunchReceiver's 1000 for
        // ordered deliveries of the same action.
        authFailedFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY - 200);
        registerReceiver(new AuthFailureReceiver(), authFailedFilter, "com.ixlevan.android.INTERNAL_PERMISSION", null);

        MessagesNotifier.cancelAllNotifications(getAppContext());
        FaxOutUtils.cancelNotifications(getAppContext());

        RestSession.initStatic();

        sendBroadcast(new Intent("com.ixlevan.android.intent.action.RC_APP_STARTED"));

        recordAppVersionLogin();
	    // Sends event code 1 to the update policy; logout sends code 6 to the same method.
	    UpdatePolicy.getInstance().handleEvent(getApplicationContext(), 1);
        //GCM Service
        GcmService.enqueueCommand(appContext, "start service");

	    NotificationService.sendCommand(appContext, "NS.DeviceReboot");

        // Cloud storage is initialized only when isLoaded is true. Any Throwable is logged, so a
        // failure here does not stop the receiver registration and telephony startup that follow.
        try {
            if (cloudStorageManager.isLoaded()) {
                cloudStorageManager.init(appContext);
            }
        } catch (Throwable ex) {
            AppLog.errorWithStack("[RC]IxleVanApp", "Error Cloud Manager initialization : " + ex.toString(), ex);
        }

        // Integer.MAX_VALUE ranks this receiver first among ordered receivers of
        // ACTION_NEW_OUTGOING_CALL.
        if (null == outgoingCallReceiver) {
            outgoingCallReceiver = new OutgoingCallReceiver();
            final IntentFilter outgoingFilter = new IntentFilter();
            outgoingFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
            outgoingFilter.setPriority(Integer.MAX_VALUE);
            registerReceiver(outgoingCallReceiver, outgoingFilter);
        }

        // One receiver object is registered with two filters. ACTION_PACKAGE_ADDED intents carry a
        // package: data URI, so that filter needs the "package" scheme to match. The runtime-check
        // intent has no data, and it would not match a filter with a data scheme, so it needs its
        // own filter.
        if (null == packageInstallReceiver) {
            packageInstallReceiver = new PackageInstallReceiver();
            final IntentFilter packageFilter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
            packageFilter.addDataScheme("package");
            registerReceiver(packageInstallReceiver, packageFilter);
            final IntentFilter rtFilter = new IntentFilter("RUNTIME_APP_INSTALL_CHECKING_ACTION");
            registerReceiver(packageInstallReceiver, rtFilter);
        }

        ClearLaunchAsDefaultActivity.setCallInterceptEnabled(appContext, RuntimeAppInstallChecker.isNativeCallInterruptEnabled(appContext));

        // Example: version 801000000 sets both switches here and then sets incoming calls to true
        // again below. 850000000 skips this block and sets only the incoming-calls switch.
        if (legacyDbBefore802) {
            RcmProviderHelper.setVoipSwitchedOnUserIncomingCalls(this, true);
            RcmProviderHelper.setVoipSwitchedOnUserWifi(this, true);
        }

        if (legacyDbBefore901) {
            RcmProviderHelper.setVoipSwitchedOnUserIncomingCalls(this, true);
        }

        // On upgrade the stored account is removed and the cached user info is saved back into
        // settings. The profile image is downloaded again only when account features allow it and
        // a cached image exists.
        if (UpgradeHelper.isUpgradeNeeded()){
            AccountManagment.removeAccount(this);
            GeneralSettings.getInstance().saveUserInfo(UserInfoUtils.getCachedUserInfo(this));
            if (AccountFeatures.isEnabled(RcmProviderHelper.getAccountFeatureFlags(this))
                    && ProfileImageOperator.hasCachedImage()) {
                ProfileImageOperator.downloadProfileImage(this, UserSettings.getInstance().getCurrentMailboxId());
            }
        }

        if (UpgradeHelper.shouldPromptMigration(this)){
            GcmLog.logDebug("[RC]IxleVanApp", "clear the GCM info due to the app is upgrade.");
            GcmService.enqueueCommand(getAppContext(), "logout");
        }

        // The task runs on the main thread after the current message has finished. The WTL
        // callbacks are registered before WtlInitializer.initialize, so they are in place when the
        // stack starts.
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                mediaManager = new RCMediaManager();
                initWtlCallbacks();
                WtlInitializer.initialize(IxleVanApp.this);
            }
        });

	    // Posted to the same looper with no delay, so it runs after the telephony task above.
	    // Contacts load only when the current mailbox id is valid.
	    final Handler calllogHandler = new Handler(Looper.getMainLooper());
	    calllogHandler.post(new Runnable() {
		    @Override
		    public void run() {
			    long mailboxId = UserSettings.getInstance().getCurrentMailboxId();
			    if (UserSettings.getInstance().isValidMailboxId(mailboxId)) {
				    ContactManager.getInstance().loadForMailbox(mailboxId);
			    }
		    }
	    });
    }

    /**
     * Acts only when a value is already stored and it is not "No SIM". It then stores the device
     * phone number, or "No SIM" when the device reports none. Example: a stored value with an
     * empty phone number becomes "No SIM", and an empty stored value stays as it is.
     */
    private void syncSimInfo() {
        String prevSim = GeneralSettings.getInstance().getDeviceImsi();
        if (!TextUtils.isEmpty(prevSim) && !"No SIM".equals(prevSim)) {
            // We have already saved the SIM ID, let's try to get phone number
            String simPhoneNumber = DeviceUtils.getPhoneNumber(this);
            if (TextUtils.isEmpty(simPhoneNumber)) {
                GeneralSettings.getInstance().setDeviceImsi("No SIM");
            } else {
                GeneralSettings.getInstance().setDeviceImsi(simPhoneNumber);
            }
        }
    }

    /**
     * Adds a leading "+" to blocked numbers of the current mailbox that lack one, using one batch
     * of updates. Example: "4085550100" becomes "+4085550100", while an empty number or one
     * already starting with "+" gets no update.
     */
    private void updateBlockedNumbers(){
        final ContentResolver resolver = getContentResolver();
        final String[] projection = new String[]{
                "_id",
                "REST_phoneNumber"
        };
        Cursor cursor = resolver.query(UriHelper.buildProviderUriForMailbox(
                "blocked_numbers", UserSettings.getInstance().getCurrentMailboxId()),
                projection, null, null, null);

        // A null or empty cursor is only closed. Otherwise any exception from reading or applying
        // the batch is logged, and finally closes the cursor either way.
        if (cursor != null && cursor.moveToFirst()){
            try {
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                do {
                    String number = cursor.getString(cursor.getColumnIndex("REST_phoneNumber"));
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    ContentValues values = new ContentValues();
                    if (!TextUtils.isEmpty(number) && !number.startsWith("+")){
                        number = "+" + number;
                        values.put("REST_phoneNumber", number);
                    }
                    // values is filled only when the number changed, so rows that need no change
                    // add no operation; the batch can be empty.
                    if (values.size() > 0){
                        operations.add(ContentProviderOperation.newUpdate(UriHelper.buildProviderUriForMailbox(
                                "blocked_numbers", UserSettings.getInstance().getCurrentMailboxId()))
                                .withValues(values)
                                .withSelection("_id = ? ", new String[]{String.valueOf(id)})
                                .build());
                    }
                } while (cursor.moveToNext());
                AppLog.verbose("[RC]IxleVanApp", "The amount of blocked number updated: " + operations.size());
                getContentResolver().applyBatch("com.ixlevan.android.provider.rcmprovider", operations);
            } catch (Exception e) {
                AppLog.errorWithException("[RC]IxleVanApp", e);
                e.printStackTrace();
            } finally {
                cursor.close();
            }
        } else {
            if (cursor != null){
                cursor.close();
            }
        }
    }

    /**
     * Rewrites the cover-page locale of outbox rows whose SEND_STATUS is 1. A language code
     * becomes a full locale: "fr" becomes "fr_CA"; "en" becomes "en_GB" when the current app
     * locale is Locale.UK; any other non-empty value becomes "en_US", so "de" becomes "en_US".
     * Rows with an empty locale are left as they are.
     */
    private void updateDraftFaxLocales() {

        final Uri targetUri = UriHelper.buildProviderUriForMailbox("outbox",
                UserSettings.getInstanceFor(this).getCurrentMailboxId());

        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(targetUri, new String[]{"_id",
                            "COVER_PAGE_LOCALE"},
                    "SEND_STATUS = ?",
                    new String[]{String.valueOf(1)}, null);

            // Closes the cursor on each path. The finally block closes it only if it is still
            // open, so it is never closed twice, and any Throwable is logged, not thrown.
            if (cursor != null && cursor.moveToFirst()) {
                ArrayList<ContentProviderOperation> operations = new ArrayList<>();
                do {
                    int id = cursor.getInt(cursor.getColumnIndex("_id"));
                    String locale = cursor.getString(cursor.getColumnIndex("COVER_PAGE_LOCALE"));
                    if (!TextUtils.isEmpty(locale)) {
                        String newLocale = "en_US";
                        ExemptActivity activity = LocaleManager.getInstance().getCurrentLocale();
                        // Locale.CANADA_FRENCH.getLanguage() is "fr" and
                        // Locale.ENGLISH.getLanguage() is "en", so only bare language codes match
                        // here.
                        if (Locale.CANADA_FRENCH.getLanguage().equals(locale)) {
                            newLocale = "fr_CA";
                        } else if (Locale.ENGLISH.getLanguage().equals(locale)
                                && Locale.UK.equals(activity.getLocale())) {
                            newLocale = "en_GB";
                        }
                        ContentValues values = new ContentValues();
                        values.put("COVER_PAGE_LOCALE", newLocale);
                        operations.add(ContentProviderOperation.newUpdate(targetUri)
                                .withValues(values)
                                .withSelection("_id = ? ", new String[]{String.valueOf(id)})
                                .build());
                    }
                } while (cursor.moveToNext());
                AppLog.verbose("[RC]IxleVanApp", "The amount of draf fax updated: " + operations.size());
                getContentResolver().applyBatch("com.ixlevan.android.provider.rcmprovider", operations);
                cursor.close();
            } else if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        } catch (Throwable t) {
            AppLog.error("[RC]IxleVanApp", " get document cursor form draft error: " + t.toString());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Refreshes the network state, then clears the incoming-call callback list before registering,
     * so callbacks left from an earlier run are dropped. Postponed GCM messages are processed
     * last, after the callbacks and VoIP push are in place.
     */
    private void initWtlCallbacks() {
        NetworkChangeReceiver.updateNetworkState();
        PhoneManager.registrationManager().getIncomingCallCallbacks().clear();
        WtlCallbackHelper.registerCallbacks(new Handler(Looper.getMainLooper()));
        Logger.d("init wtl callbacks");
        registerReceiver(new UserPresentsReciever(), new IntentFilter(Intent.ACTION_USER_PRESENT));
        PhoneManager.enableVoipPush(true);
        PhoneManager.processPostponedGCMMessages(this.getApplicationContext());
    }
    
    /**
     * Keys are versionCode strings. When the current version is not yet marked 1, all entries are
     * cleared and the current one is set. Example: {"7010":1} with version 7020 becomes
     * {"7020":1}. SharedPreferences applies clear() before the put, whatever the call order in the
     * editor.
     */
    private void recordAppVersionLogin() {
        try {
        	String version = String.valueOf(this.getPackageManager().getPackageInfo(this.getPackageName(),0).versionCode);
        	SharedPreferences app_preferences = this.getSharedPreferences("com.ixlevan.android.login_status",MODE_PRIVATE);
        	SharedPreferences.Editor editor = app_preferences.edit();
        	if(app_preferences.getInt(version, 0)!=1){
        		editor.clear();
        		editor.putInt(version, 1).apply();
        	}
        }catch (PackageManager.NameNotFoundException e){
        	AppLog.errorWithStack("[RC]IxleVanApp", "loginStatusHandle()", e);
        }
        
    }

    public static Context getAppContext() {
        return appContext;
    }

    /**
     * The locale is refreshed before the framework passes the new configuration on.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        LocaleManager.getInstance().refreshLocale();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        AppLog.warn("[RC]IxleVanApp", "onLowMemory");
    }

    /**
     * The platform calls onTerminate only in emulated process environments, so on devices none of
     * this teardown runs. appContext is cleared last because the steps before it use it.
     */
    @Override
    public void onTerminate() {
        super.onTerminate();

        NotificationService.sendCommand(appContext, "NS.ApplicationStopCmd");

        AppLog.warn("[RC]IxleVanApp", "onTerminate");

        try{
            if (cloudStorageManager != null){
                cloudStorageManager.shutdown();
            }
        } catch (Throwable ex){
            // ignored
        }

        // Both receivers share one try block, so if unregistering the outgoing-call receiver
        // throws, the package receiver stays registered and its field is not cleared.
        try {

            if (outgoingCallReceiver != null) {
                unregisterReceiver(outgoingCallReceiver);
                outgoingCallReceiver = null;
            }

            if (packageInstallReceiver != null) {
                unregisterReceiver(packageInstallReceiver);
                packageInstallReceiver = null;
            }
        } catch (Throwable ex) {
            AppLog.errorWithException("[RC]IxleVanApp", ex);
        }

        // Each of these receivers has its own try block, and finally clears the field even when
        // unregistering throws, so a later null check sees it as gone.
        try {
            if (networkChangeReceiver != null) {
                unregisterReceiver(networkChangeReceiver);
            }
        } catch (Throwable ex) {
            AppLog.errorWithException("[RC]IxleVanApp", ex);
        }finally{
            networkChangeReceiver = null;
        }

        try {
            if (offlineLaunchReceiver != null) {
                unregisterReceiver(offlineLaunchReceiver);
            }
        } catch (Throwable ex) {
            AppLog.errorWithException("[RC]IxleVanApp", ex);
        } finally {
            offlineLaunchReceiver = null;
        }
        
	    BroadcastReceiverUtil.unregisterReceivers();

        HttpRegistrationManager.dispose();

        appContext = null;
    }

    public RCMediaManager getMediaManager() {
        return mediaManager;
    }

    public static void setAppReady(boolean appReady) {
        IxleVanApp.appReady = appReady;
    }

    public static void setOfflineMode(boolean offlineMode) {
        IxleVanApp.offlineMode = offlineMode;
    }

    public void setRestartPending(boolean restartPending) {
        this.restartPending = restartPending;
    }

    public void setForceLogoutPending(boolean forceLogoutPending) {
        this.forceLogoutPending = forceLogoutPending;
    }

    /**
     * The cache is cleared and set to null. Later calls find null and do nothing, and this class
     * never creates the cache again.
     */
    public void clearVoipCallerIdCache() {
        AppLog.error("[RC]IxleVanApp", "clearVoipCallCallerIdInit()");

        if (callerIdCache != null) {
            callerIdCache.clear();
            callerIdCache = null;
        }
    }

    /**
     * Any exception from the broadcast is logged and not thrown, so callers such as onCreate's
     * receiver and migrateOldVersions go on.
     */
    public void sendNetworkStateChanged() {
        try {
            sendBroadcast(new Intent("com.ixlevan.android.intent.action.NETWORK_STATE_CHANGED"));
        } catch (Exception e) {
            AppLog.error("[RC]IxleVanApp", "Try to send out the network change broadcast, but meet exception: " + e);
        }

    }

    /**
     * One worker runs tasks one at a time, in the order they were submitted. When logout runs on
     * this thread, the alarm task it submits waits until the current task ends. In
     * restartApplication that means after restartApplicationUi has returned.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Marks the forced-restart status as 1 at once on the receiving thread, then signs out with
     * credentials cleared on the executor. The main screen is restarted only when the UI had been
     * launched after boot.
     */
    private class ForceLogoutReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            AppLog.warn("[RC]IxleVanApp", "ForceLogoutIntentReceiver...");

            RcmProviderHelper.setForcedRestartStatus(IxleVanApp.this, 1);

            // Read before the executor task runs logout, so the decision uses the state at the
            // moment the broadcast arrived.
            final boolean uiLaunchedAfterBoot = RcmProviderHelper.isUiLaunchedAfterBoot(IxleVanApp.this);

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    logout(true, IxleVanApp.this);
                    if (uiLaunchedAfterBoot) {
                        // Posted after the dispose that logout posts, so the stack is set up again
                        // after it, on the main thread.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                restartApplicationUi(true, null, null, null, false, false, IxleVanApp.this);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Acts only on the session-state action. Only an AUTHORIZATION_FAILED state with error type
     * "CMN-408" leads to the no-permission logout; other states and error types do nothing.
     */
    private class AuthFailureReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            if (!Objects.equals(intent.getAction(), "com.ixlevan.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION")) {
                return;
            }
            RestSessionStateChange stateChange = intent.getParcelableExtra("com.ixlevan.android.restapi.REST_SESSION_STATE_TAG");
            final String errorType = stateChange.getError_type();
            if (RestSessionState.AUTHORIZATION_FAILED == stateChange.getState() &&
                    "CMN-408".equals(errorType)) {
                logoutNoMobilePermission(context);
            }
        }
    }

    /**
     * Both steps run on the executor thread, not the caller's. A non-forced UI restart follows,
     * which sends RESTART_APP and opens LoginScreen with the given login values.
     */
    public static void restartApplication(final String phone, final String ext, final String password,
                                          final boolean autoLogin, final boolean clearCredentials, final boolean autoFill,
                                          final Context context) {
        AppLog.verbose("[RC]IxleVanApp", "restartApplication()");

        executor.execute(new Runnable() {
            @Override
            public void run() {
                logout(clearCredentials, context);
                restartApplicationUi(false, phone, ext, password, autoLogin, autoFill, context);
            }
        });
    }

    /**
     * Runs on the calling thread; the callers in this class call it on the executor. The
     * main-handler notice and WtlInstance.dispose are posted to the main looper and run after it
     * returns. The mailbox id is read before it is set to 0, so the credentials branch can tell
     * whether a user was signed in.
     */
    public static void logout(final boolean clearCredentials, final Context context) {
        AppLog.verbose("[RC]IxleVanApp", "Logout IxleVan clearCredentials = " + clearCredentials);
        AppLog.verbose("[RC]IxleVanApp", "PhoneParseLib Ixlevan App logout ");

        PhoneParserProvider.setSettingsKey(true);

        new DropboxRevokeTokenTask(false, null).execute();

        // Read before RestSession.destroyAll and clearRefreshToken, so the GCM logout is queued
        // only when a refresh token existed.
        String oauth_token = UserSettings.getInstance().getRefreshToken();

        HttpClientFactory.shutdown();

        if (!TextUtils.isEmpty(oauth_token)) {
            GcmService.enqueueCommand(getAppContext(), "logout");
        }

        // The alarm list is read now, on the calling thread, while the mailbox data still exists.
        // Only the cancelling is handed to the executor.
        final List alarms = CalendarManager.getScheduledAlarms(context);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                CalendarAlarmUtil.cancelAlarms(getAppContext(), alarms);
            }
        });

        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // app is null after onTerminate has cleared appContext, and then no message is
                // sent.
                IxleVanApp app = (IxleVanApp) getAppContext();
                if (app != null){
                    app.notifyHandler();
                }
            }
        });

        GeneralSettings.getInstance().clearRcmCookies();

        // cancelAll removes every notification this app has posted. The specific notifiers below
        // are also cancelled so each one resets its own state.
        NotificationManager notficationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notficationManager.cancelAll();

        RcmProviderHelper.saveGlobalExtModCounter(context, -1L);

        MessageHandler.clearQueue();

        long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();

        UserInfoUtils.clearCachedUserInfo();
        RestSession.destroyAll(true);

        SpecialNumberCache.clearCache();
        PersonalFavorites.clearChanges();

        Fresco.getImagePipeline().clearCaches();
        ParkLocationStore.getInstance().release();

        RcmProviderHelper.clearSyncStatusTable(context);//need to do it before clearing mailbox Id

        MessagesNotifier.cancelAllNotifications(context);
        MissedCallNotifier.getInstance().clearNotifications(context);

        RcmStatusNotification.getInstance().cancel(true);

        FaxOutUtils.cancelNotifications(IxleVanApp.getAppContext());

        HttpRegistrationManager.dispose();

        UserSettings.getInstanceFor(context).setCurrentMailboxId(0L);
        // With clearCredentials, the refresh token, its creation time and offline mode are reset
        // only when a mailbox was set. The credentials table and current user are cleared in both
        // cases. Without clearCredentials, only the mailbox id is reset.
        if (clearCredentials) {
            if (mailboxId != 0L) {
                UserSettings.getInstance().clearRefreshToken();
                UserSettings.getInstance().setRefreshTokenCreateTime(0L);
                UserSettings.getInstance().setCanBeOfflineMode(false);
            }

            RcmProviderHelper.clearUserCredentialsTable(context);
            GeneralSettings.getInstance().setCurrentUser(0L);
        }

        // Event codes 6 and 5 go to the update and call-log poll policies, beside code 1 sent at
        // startup.
        UpdatePolicy.getInstance().handleEvent(context, 6);
        CallLogPollPolicy.getInstance(context).handleEvent(context, 5);

        RcmProviderHelper.saveRestServerVersion(context, "");
        RcmProviderHelper.setServiceVersion(context, -1);
        // Sent as an ordered broadcast with no receiver permission, so registered receivers get it
        // one at a time in priority order.
        context.sendOrderedBroadcast(new Intent("com.ixlevan.android.intent.action.ACTION_LOGOUT"), null);

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (WtlInstance.isInitialized()){
                    WtlInstance.dispose();
                }
            }
        });

        // voipEnabled ends up equal to clearCredentials: true after a full sign-out, false after
        // one that keeps credentials.
        setVoipEnabled(clearCredentials);

        GeneralSettings.getInstance().setUserRestRefreshTokenLost(false);

        AppLog.verbose("[RC]IxleVanApp", "Clear user's cache info before logout");
        UserInfoUtils.clearCachedUserInfo();

        // Clears the cached mailbox values, as onCreate does at process start, so the next user's
        // values are read fresh.
        RcmProviderHelper.resetCachedValues();

        MixpanelHelper.getInstance().resetPeople();
    }

    /**
     * Sends message 4 when the handler exists. It does not exist before onCreate.
     */
    private void notifyHandler() {
        if (mainHandler != null) {
            mainHandler.sendEmptyMessage(4);
        }
    }

    /**
     * A forced restart opens IxleVanMain without sending RESTART_APP, and a non-forced one opens
     * LoginScreen after the broadcast. FLAG_ACTIVITY_NEW_TASK is set in both branches, which
     * Android needs when starting from a non-Activity context such as the application. Null phone,
     * ext and password become "", so the screen always gets non-null strings.
     */
    public static void restartApplicationUi(boolean forcedRestart, String phone, String ext, String password, boolean autoLogin, boolean autoFill, Context context) {

        AppLog.verbose("[RC]IxleVanApp", "restartApplicationUi(forced_restart = " + forcedRestart + ")...");

        if (!forcedRestart) {
            context.sendBroadcast(new Intent("com.ixlevan.android.intent.action.RESTART_APP"));
        }

        // The telephony stack is initialized here, before the activity starts, on whatever thread
        // calls this method.
        WtlInstance.initialize(IxleVanApp.getAppContext(), false);

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (forcedRestart) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(context, IxleVanMain.class);
        } else {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(context, LoginScreen.class);
        }

        intent.putExtra("phone",
                (phone == null ? "" : phone));
        intent.putExtra("ext",
                (ext == null ? "" : ext));
        intent.putExtra("password",
                (password == null ? "" : password));
        intent.putExtra("autologin", autoLogin);
        intent.putExtra("restart", true);
        intent.putExtra("autofill", autoFill);

        AppLog.info("[RC]IxleVanApp", "restartApplicationUi(): " + intent + " autoLogin:" + autoLogin);

        context.startActivity(intent);
    }

    /**
     * Does the same as the non-forced branch of restartApplicationUi, but always sends RESTART_APP
     * and always opens LoginScreen.
     */
    public static void restartApplicationUiGoToLoginScreen(String phone, String ext, String password, boolean autoLogin, boolean autoFill, Context context) {

        context.sendBroadcast(new Intent("com.ixlevan.android.intent.action.RESTART_APP"));

        WtlInstance.initialize(IxleVanApp.getAppContext(), false);

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, LoginScreen.class);

        intent.putExtra("phone",
                (phone == null ? "" : phone));
        intent.putExtra("ext",
                (ext == null ? "" : ext));
        intent.putExtra("password",
                (password == null ? "" : password));
        intent.putExtra("autologin", autoLogin);
        intent.putExtra("restart", true);
        intent.putExtra("autofill", autoFill);

        AppLog.info("[RC]IxleVanApp", "restartApplicationUiGoToLoginScreen(): " + intent + " autoLogin: " + autoLogin);

        context.startActivity(intent);
    }

    /**
     * Puts only the reset-password flag and the stored login number into the intent. There are no
     * autologin, autofill or restart extras here.
     */
    public static void restartApplicationUiGoToResetPassword(Context context) {

        AppLog.info("[RC]IxleVanApp", "restartApplicationUiGoToRestPassword(): ");

        context.sendBroadcast(new Intent("com.ixlevan.android.intent.action.RESTART_APP"));

        WtlInstance.initialize(IxleVanApp.getAppContext(), false);

        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setClass(context, LoginScreen.class);

        intent.putExtra("isGoToResetPassword", true);

        intent.putExtra("phone", RcmProviderHelper.getLoginNumber(context));

        context.startActivity(intent);
    }

    /**
     * Marks the forced-restart status as 3 at once. The executor then signs out with credentials
     * cleared and opens the login screen with the login number and extension read after logout
     * returns, an empty password, and autologin and autofill off.
     */
    public static void logoutNoMobilePermission(final Context context) {

        RcmProviderHelper.setForcedRestartStatus(context, 3);

        AppLog.warn("[RC]IxleVanApp", "No Mobile App permission, logout...");

        executor.execute(new Runnable() {
            @Override
            public void run() {
                logout(true, context);

                String phone = RcmProviderHelper.getLoginNumber(context);
                String ext = RcmProviderHelper.getLoginExt(context);
                restartApplicationUiGoToLoginScreen(phone, ext, "", false, false, context);
            }
        });
    }

    /**
     * Set separately by the call and conference setters. isInCallOrConference is true when either
     * one is true.
     */
    private static boolean inCall = false;
    private static boolean inConference = false;

    public static CloudStorageManager getCloudStorageManager() {
        return cloudStorageManager;
    }

    /**
     * Static flags that belong to the whole process, changed through the setters below. Apart from
     * those setters, nothing in this class reads or changes them.
     */
    public static boolean appReady = false;
    public static boolean offlineMode = false;
    public static boolean debugMode = false;
    public boolean restartPending = false;
    public boolean forceLogoutPending = false;
    /** Set when the sign-in showed the product tour or What's New. */
    public static boolean whatsNewLaunched = false;
    /** Messages opens on its "all" filter once when set. */
    public boolean showAllMessages = false;
    /** The text conversation the user opened last. */
    private static long currentConversationId = -1;

    public void setShowAllMessages(boolean showAllMessages) {
        this.showAllMessages = showAllMessages;
    }

    public static void setCurrentConversationId(long conversationId) {
        currentConversationId = conversationId;
    }

    /**
     * Written by logout through setVoipEnabled, with the value of its clearCredentials argument.
     */
    public static boolean voipEnabled = false;
    /**
     * Created with the Application object. clearVoipCallerIdCache sets it to null and nothing here
     * creates it again.
     */
    private LongSparseArray<String> callerIdCache = new LongSparseArray<String>();
    /**
     * Registered at most once by migrateOldVersions, for both the package-added filter and the
     * runtime-check filter. onTerminate unregisters it and sets it back to null.
     */
    private PackageInstallReceiver packageInstallReceiver = null;

    public static void setVoipEnabled(boolean voipEnabled) {
        IxleVanApp.voipEnabled = voipEnabled;
    }

    public static void setAppRestarting(boolean isAppRestarting) {
        appRestarting = isAppRestarting;
    }

    public static boolean isAppRestarting() {
        return appRestarting;
    }

    public static void setLastStartTime(long lastStartTime) {
        IxleVanApp.lastStartTime = lastStartTime;
    }

    public static long getLastStartTime() {
        return lastStartTime;
    }

    public static void setInCall(boolean inCall) {
        IxleVanApp.inCall = inCall;
    }

    public static boolean isInCall() {
        return inCall;
    }

    public static void setInConference(boolean inConference) {
        IxleVanApp.inConference = inConference;
    }

    public static boolean isInConference() {
        return inConference;
    }

    public static boolean isInCallOrConference() {
        return inCall || inConference;
    }

    private static boolean survivalMode = false;

    public static void setSurvivalMode(boolean enable) {
        Log.d("[RC]IxleVanApp", "setSurvivalMode(): " + enable);
        IxleVanApp.survivalMode = enable;
    }

    public static boolean isSurvivalMode() {
        return survivalMode;
    }

    /**
     * logout in this class does not change this flag. Only setLoggedOut does.
     */
    private static boolean loggedOut = false;

    public static void setLoggedOut(boolean enable) {
        IxleVanApp.loggedOut = enable;
    }

    public static boolean isLoggedOut() {
        return IxleVanApp.loggedOut;
    }
}
