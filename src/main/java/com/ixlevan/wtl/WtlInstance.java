/*
 * Keeps one app-wide VoIP telephony stack as static state: the shared Context, the broadcast
 * action names, a dispose state machine and cached Wi-Fi and cellular signal levels. initialize
 * stores the context, starts PhoneManager, optionally registers the stored account, and registers
 * a phone-state receiver and a service-state receiver. dispose defers while any call exists;
 * otherwise it unregisters from the server and then disposes PhoneManager, with a 5000 ms fallback
 * if unregistering stalls. clearResoursces ends the cycle by resetting the state and running any
 * initialize that was queued while dispose was under way. Signal levels are read lazily, only
 * while a call is active, and are reported on a 0–4 scale, with -1 meaning unknown.
 */
package com.ixlevan.wtl;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.ixlevan.wtl.client.AccountAuthority;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.CallingMode;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.RegistrationManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.client.media.MediaSettings;
import com.ixlevan.wtl.service.RcTelephonyServiceHelper;
import com.ixlevan.wtl.utils.AccountManagment;
import com.ixlevan.wtl.utils.PhoneStateChangedReceiver;

import java.util.List;

public class WtlInstance {
    /**
     * PACKAGE and these action names are mutable because setBrandPackage rewrites them. Any intent
     * is built from whatever value the field holds at the moment it is sent.
     */
    public static String PACKAGE = "com.ixlevan.wtl";
    public static String USER_AGENT = "RCM";

    public static String ACTION_VOIP_CALLS_NUMBER_CHANGED = PACKAGE + ".intent.action.VOIP_CALLS_NUMBER_CHANGED";
    public static String ACTION_VOIP_NOTIFY_ALL_CALLS_TERMINATED = PACKAGE + ".intent.action.ACTION_VOIP_NOTIFY_ALL_CALLS_TERMINATED";
    public static String ACTION_VOIP_NOTIFY_INCOMING_CALL = PACKAGE + ".intent.action.VOIP_NOTIFY_INCOMING_CALL";
    public static String ACTION_VOIP_STOP_NOTIFY_INCOMING_CALL = PACKAGE + ".intent.action.VOIP_STOP_NOTIFY_INCOMING_CALL";
    public static String ACTION_VOIP_AUDIO_ROUTE_CHANGE = PACKAGE + ".intent.action.ACTION_VOIP_AUDIO_ROUTE_CHANGE";
    public static String ACTION_VOIP_DISMISS_INCOMING_CALL = PACKAGE + ".intent.action.ACTION_VOIP_DISMISS_INCOMING_CALL";
    public static String ACTION_VOIP_RESTART_STACK = PACKAGE + ".intent.action.ACTION_VOIP_RESTART_STACK";
    public static String ACTION_SET_IGNORE_INCOMING_CALL_STATE = PACKAGE + ".intent.action.ACTION_SET_IGNORE_INCOMING_CALL_STATE";

    /**
     * These extra keys are final, so they keep the default prefix even after setBrandPackage
     * changes PACKAGE.
     */
    public static final String EXTRA_VOIP_CALLS_NUMBER_CHANGED_TOTAL = PACKAGE + ".intent.extra.VOIP_CALLS_NUMBER_CHANGED_TOTAL";
    public static final String EXTRA_VOIP_CALLS_NUMBER_CHANGED_ON_HOLD = PACKAGE + ".intent.extra.VOIP_CALLS_NUMBER_CHANGED_ON_HOLD";
    public static final String EXTRA_VOIP_INCOMING_CALL_INFO = PACKAGE + ".intent.extra.EXTRA_VOIP_INCOMING_CALL_INFO";
    public static final String EXTRA_VOIP_INCOMING_CALL_NETWORK_TYPE = PACKAGE + ".intent.extra.EXTRA_VOIP_INCOMING_CALL_NETWORK_TYPE";

    public static final String EXTRA_VOIP_INCOMING_CALL_START_TIME = PACKAGE + ".intent.extra.EXTRA_VOIP_INCOMING_CALL_START_TIME";
    public static final String EXTRA_IGNORE_INCOMING_CALL_STATE = PACKAGE + ".intent.extra.EXTRA_IGNORE_INCOMING_CALL_STATE";

    /**
     * setBrandPackage does not reassign these two actions, so they keep the prefix PACKAGE had
     * when the class was loaded.
     */
    public static String ACTION_VOIP_SPEAKER_ON = PACKAGE + ".intent.action.ACTION_VOIP_SPEAKER_ON";
    public static String ACTION_VOIP_VOLUME_CHANGE = PACKAGE + ".intent.action.ACTION_VOIP_VOLUME_CHANGE";

    public static final int CALL_NOTIFICATION_ID = 1432;

    private static boolean isInitialized = false;
    /**
     * Read and written only through the synchronized getDisposeState and setDisposeState, because
     * main-looper callbacks, the timeout timer and outside callers all touch it.
     */
    private static DisposeState disposeState = DisposeState.NONE;

    private static INotificationChannelCreator mNotificationChannel;

    private static RcTelephonyServiceHelper serviceHelper;
    /**
     * Milliseconds that dispose waits for unregistering before it disposes PhoneManager anyway.
     */
    private static final int DISPOSE_TIMEOUT = 5000;

    private static PhoneStateChangedReceiver phoneStateChangedReceiver;

    /**
     * Both signal caches hold -1 until a reading arrives; after that they hold 0–4, or -1 again
     * when the cellular level cannot be determined.
     */
    private static int wifiSignal = -1;
    private static int lteSignal = -1;
    /**
     * Message code handled by lteHandler to start the lazy cellular signal subscription.
     */
    private static final int GET_LTE_SIGNAL = 3000;
    static Context context;
    private static TelephonyManager tm = null;
    private static CustomPhoneStateListener phoneStateListener = null;
    private static Handler lteHandler = null;
    /**
     * Computed on every initialize call by allowedGetSignal. It gates Wi-Fi readings and whether
     * lteHandler is created at all.
     */
    private static boolean mAllowGetSignal = false;
    /**
     * Holds at most one initialize request that is waiting for dispose to finish. clearResoursces
     * invokes it once and then clears it.
     */
    private static OnWtlDisposeListener disposeListener;
    private static OnWtlInitializedListener initializedListener = null;
    private static CallingMode callingMode = new CallingMode();

    public static boolean IsPhoneManageDisposed() {
        return phoneManageDisposed;
    }

    public static void setPhoneManageDisposed(boolean phoneManageDisposed) {
        WtlInstance.phoneManageDisposed = phoneManageDisposed;
    }

    private static boolean phoneManageDisposed = false;

    public static void initialize(Context context, boolean needRegister) {
        Logger.d("WtlInstance: start initialization");

        // Three cases follow. A deferred dispose is cancelled. A dispose under way queues this
        // call. Otherwise the stack is built from scratch.
        DisposeState currentDisposeState = getDisposeState();

        if (currentDisposeState == DisposeState.DELAY_DISPOSE) {
            // Because dispose was deferred, nothing was torn down. Resetting to NONE cancels the
            // deferral, and the running stack is reused without repeating any setup.
            setDisposeState(DisposeState.NONE);
        } else if (currentDisposeState == DisposeState.UNREGISTER_IN_PROGRESS ||
                   currentDisposeState == DisposeState.DISPOSE_IN_PROGRESS) {
            Logger.d("WtlInstance: waiting wtl dispose, dispose state == " + currentDisposeState.name());

            // A later initialize in the same window replaces this listener, so only the most
            // recent context and needRegister are replayed.
            disposeListener = new OnWtlDisposeListener() {
                @Override
                public void onDisposed() {
                    initialize(context, needRegister);
                }
            };
        } else {
            serviceHelper = new RcTelephonyServiceHelper();
            // The context must be stored before initTelephonyService and the receiver
            // registrations, because they read it through getContext().
            WtlInstance.context = context;
            PhoneManager.initialize();
            // The stack is marked initialized before registration starts, so a dispose issued
            // during registration passes its isInitialized guard.
            setInitialized(true);
            if (needRegister) {
                initTelephonyService();
            }

            // This receiver stays registered until dispose, which removes it immediately rather
            // than waiting for unregistration to complete.
            phoneStateChangedReceiver = new PhoneStateChangedReceiver();
            IntentFilter phoneStateIntentFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

            phoneStateIntentFilter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);

            getContext().registerReceiver(phoneStateChangedReceiver, phoneStateIntentFilter);

            Logger.d("Init WtlInstace ready");

            // The initialized listener fires once and is cleared. A listener set after this point
            // waits for the next fresh initialization.
            if(initializedListener != null) {
                initializedListener.onInitialized();
                initializedListener = null;
            }
            mServiceIsRunning = true;

            registerServiceStateReceiver();
        }
        // This step runs in every branch, including the waiting one. There, the static context
        // still holds the previous context, or null on the very first call, in which case signal
        // reading is disallowed.
        mAllowGetSignal = allowedGetSignal();

        if (mAllowGetSignal) {
            // The handler is created once and survives dispose. Because dispose nulls tm, the next
            // GET_LTE_SIGNAL message subscribes again.
            if (lteHandler == null) {
                lteHandler = new Handler(Looper.getMainLooper())
                {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case GET_LTE_SIGNAL:
                                // Here context is the parameter captured from the initialize call
                                // that created the handler, not the static field. The subscription
                                // is made only once, and the listener then updates lteSignal
                                // asynchronously.
                                if(null == tm) {
                                    tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                                    phoneStateListener = new CustomPhoneStateListener();
                                    tm.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
                                }

                                // If no TelephonyManager is available, the cached value is reset
                                // to unknown. Since tm stays null, the next message tries again.
                                if(null == tm)
                                {
                                    Logger.d("Cannot get the TelephonyManager");
                                    lteSignal = -1;
                                }
                                break;
                        }
                    }
                };
            }
        }
    }



    /**
     * Only these eight actions are rebuilt. ACTION_VOIP_SERVICE_STATE and the speaker and volume
     * actions keep the old prefix, and receivers already registered keep their old filters.
     */
    public static void setBrandPackage(String packageName) {

        PACKAGE = packageName;
        ACTION_VOIP_CALLS_NUMBER_CHANGED = PACKAGE + ".intent.action.VOIP_CALLS_NUMBER_CHANGED";
        ACTION_VOIP_NOTIFY_ALL_CALLS_TERMINATED = PACKAGE + ".intent.action.ACTION_VOIP_NOTIFY_ALL_CALLS_TERMINATED";
        ACTION_VOIP_NOTIFY_INCOMING_CALL = PACKAGE + ".intent.action.VOIP_NOTIFY_INCOMING_CALL";
        ACTION_VOIP_STOP_NOTIFY_INCOMING_CALL = PACKAGE + ".intent.action.VOIP_STOP_NOTIFY_INCOMING_CALL";
        ACTION_VOIP_AUDIO_ROUTE_CHANGE = PACKAGE + ".intent.action.ACTION_VOIP_AUDIO_ROUTE_CHANGE";
        ACTION_VOIP_DISMISS_INCOMING_CALL = PACKAGE + ".intent.action.ACTION_VOIP_DISMISS_INCOMING_CALL";
        ACTION_VOIP_RESTART_STACK = PACKAGE + ".intent.action.ACTION_VOIP_RESTART_STACK";
        ACTION_SET_IGNORE_INCOMING_CALL_STATE = PACKAGE + ".intent.action.ACTION_SET_IGNORE_INCOMING_CALL_STATE";
    }

    public static void setUserAgent(String userAgent) {
        USER_AGENT = userAgent;
    }

    public static String getUserAgent() {
        return USER_AGENT;
    }

    /**
     * Repeats PhoneManager setup and account registration without touching the context, the
     * receivers or the dispose state.
     */
    public static void reinit() {
        Logger.d("WtlInstance: reinit");
        PhoneManager.initialize();
        setInitialized(true);
        initTelephonyService();
    }

    /**
     * Acts only on API 26 and later, and only after the service-state broadcast reported the
     * service as stopped. The flag is set before posting, so repeated calls queue at most one
     * restart until another stopped report arrives.
     */
    public static void reInitServiceIfNeeded() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !mServiceIsRunning) {
            mServiceIsRunning = true;

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final int taskId = getServiceHelper().createId();
                    final Intent intent = getServiceHelper().createRestartIntent(context);
                    Logger.i("try to restart telephony service");
                    getServiceHelper().runRequest(taskId, intent);
                }
            });
        }
    }

    /**
     * Teardown order is: defer if any call exists, mark UNREGISTER_IN_PROGRESS, request
     * unregistration, arm the timeout, then drop the receivers and the signal listener
     * immediately.
     */
    public static void dispose() {
        Logger.d("Wtlinstance: dispose start");

        if(!isInitialized()) {
            Logger.d("Wtlinstance: is not initialized!");
            return;
        }

        // Every entry in the call list counts here, whatever its state. hasACall, by contrast,
        // ignores finished and terminated calls.
        int callNumbers = PhoneManager.calls().size();
        if(callNumbers > 0)
        {
            // Deferring only sets DELAY_DISPOSE and returns, so the receivers and registration
            // stay active.
            delayDispose();
            return;
        }

        // The state is set before unregister is called, so the timeout can tell whether the
        // completion callback has already run.
        setDisposeState(DisposeState.UNREGISTER_IN_PROGRESS);
        PhoneManager.registrationManager().unregister(new RegistrationManager.OnUnregisterListener() {
            @Override
            public void onUnregisterComplete() {
                // The completion callback is moved onto the main looper before PhoneManager is
                // disposed there.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.d("Wtlinstance: unregister complete, start disposing");
                        setDisposeState(DisposeState.DISPOSE_IN_PROGRESS);
                        PhoneManager.dispose();
                    }
                });
            }
        });

        // new Handler() binds to the calling thread's Looper, so dispose must be called from a
        // thread that has one. If unregistering has not completed after DISPOSE_TIMEOUT,
        // PhoneManager is disposed directly and the state stays UNREGISTER_IN_PROGRESS.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (getDisposeState() == DisposeState.UNREGISTER_IN_PROGRESS) {
                    Logger.d("Wtlinstance: unregister timer handled with timeout: " + DISPOSE_TIMEOUT);
                    PhoneManager.dispose();
                }
            }
        }, DISPOSE_TIMEOUT);

        try {

            // Unregistering a receiver that is not registered throws IllegalArgumentException.
            // That exception is logged here rather than aborting the rest of the teardown.
            getContext().unregisterReceiver(phoneStateChangedReceiver);
        } catch (IllegalArgumentException e) {
            Logger.e("Wtlinstance", "unregisterReceiver(phoneStateChangedReceiver)", e);
        }
        unRegisterServiceStateReceiver();
        // Stops signal-strength callbacks. Clearing tm and phoneStateListener makes the next
        // GET_LTE_SIGNAL message subscribe afresh.
        if (null != tm && null != phoneStateListener) {
            tm.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        tm = null;
        phoneStateListener = null;
    }

    private static void delayDispose() {
        setDisposeState(DisposeState.DELAY_DISPOSE);
    }

    public static boolean isInitialized() {
        return isInitialized;
    }

    public static Context getContext() {
        return context;
    }

    /**
     * The dispose state is reset to NONE before the queued listener runs, so the replayed
     * initialize takes the fresh-start branch.
     */
    public static void clearResoursces() {
        Logger.d("WtlInstance: clear resources");
        PhoneManager.calls().clear();
        setDisposeState(DisposeState.NONE);
        setInitialized(false);
        if(disposeListener != null)
        {
            disposeListener.onDisposed();
            disposeListener = null;
        }
    }

    /**
     * With a stored account, registration starts without an incoming-call callback. Without one, a
     * stack-restart broadcast is scheduled instead.
     */
    private static void initTelephonyService() {

        Logger.d("WtlInstance: start init telephony service");
        AccountAuthority accountAuthority = AccountManagment.getAccount(getContext());
        if (accountAuthority != null) {
            Logger.d("WTlInstance: pre call options proxy from account manager: " + accountAuthority.getPreCallOptionsProxy());
            PhoneManager.registrationManager().register(accountAuthority, (RegistrationManager.IncomingCallCallback) null);

        } else {
            WtlInstance.processRestart(getContext());
        }
    }

    public static RcTelephonyServiceHelper getServiceHelper() {
        return serviceHelper;
    }

    /**
     * NONE moves to UNREGISTER_IN_PROGRESS, then DISPOSE_IN_PROGRESS, and returns to NONE in
     * clearResoursces. DELAY_DISPOSE marks a dispose skipped because calls existed.
     */
    enum DisposeState {
        NONE,
        UNREGISTER_IN_PROGRESS,
        DISPOSE_IN_PROGRESS,
        DELAY_DISPOSE
    }

    /**
     * Returns true for a deferred dispose as well as for one actually in progress.
     */
    public static boolean isDisposingState() {
        return getDisposeState() != DisposeState.NONE;
    }

    public static boolean isDelayingDispose() {
        return getDisposeState() == DisposeState.DELAY_DISPOSE;
    }

    public static CallingMode mode() {
        return callingMode;
    }

    /**
     * After 5000 ms, broadcasts ACTION_VOIP_RESTART_STACK through the given context. The action
     * name is read when the runnable runs, so a setBrandPackage call in between takes effect.
     */
    public static void processRestart(final Context appContext) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.d("handle processRestart in WtlInstance");
                Intent rcStackIntent = new Intent(ACTION_VOIP_RESTART_STACK);
                appContext.sendBroadcast(rcStackIntent);
            }
        }, 5000);
    }

    private static void setInitialized(boolean isInitialized) {
        Logger.d("WTLInstance: set initialized: " + isInitialized);
        WtlInstance.isInitialized = isInitialized;
    }

    private static synchronized void setDisposeState(DisposeState disposeState) {
        Logger.d("WtlInstance: set dispose state = " + disposeState.name());
        WtlInstance.disposeState = disposeState;
    }

    private static synchronized DisposeState getDisposeState() {
        return disposeState;
    }

    public static void AudioRouteChangeEventBroadcast(boolean onSpeaker, int audioState) {

        // Audio-route and volume broadcasts are sent only when MediaSettings reports the Java
        // audio device or volume adjustment. The route intent carries the "on" and "route" extras.
        if (MediaSettings.IsUseJavaAudioDevice() || MediaSettings.isNeedAdjustVolume()) {
            Intent AudioRouteChangeEventIntent = new Intent(ACTION_VOIP_SPEAKER_ON);
            AudioRouteChangeEventIntent.putExtra("on", onSpeaker);
            AudioRouteChangeEventIntent.putExtra("route", audioState);
            context.sendBroadcast(AudioRouteChangeEventIntent);
        }
    }

    public static void VolumeChangeEventBroadcast() {
        if (MediaSettings.IsUseJavaAudioDevice() || MediaSettings.isNeedAdjustVolume()) {
            Intent VolumeChangeEventIntent = new Intent(ACTION_VOIP_VOLUME_CHANGE);
            context.sendBroadcast(VolumeChangeEventIntent);

        }
    }

    public static void setOnInitializedListener(OnWtlInitializedListener initializedListener) {
        WtlInstance.initializedListener = initializedListener;
    }


    private static BroadcastReceiver wifiReceiver = null;

    public static WifiManager mWiFiManager;
    private static ConnectivityManager mConnManager;

    /**
     * Returns -1 when there is no context, signal reading is disallowed, or no call is active.
     * Otherwise it returns the cached wifiSignal, which is -1 on the first call, because that call
     * only registers the RSSI receiver and updates arrive later.
     */
    public static int getWiFiSignalLevel() {
        int retWifiSingal = -1;

        if (context != null) {
            if (mAllowGetSignal) {
                if (hasACall()) {
                    if (null == wifiReceiver) {

                        mWiFiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                        mConnManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

                        wifiReceiver = new BroadcastReceiver() {

                            @Override
                            public void onReceive(Context context, Intent intent) {

                                // RSSI broadcasts are ignored unless Wi-Fi is enabled, a call is
                                // active, and the active network is Wi-Fi and connected or
                                // connecting.
                                if ((null != mWiFiManager) && (mWiFiManager.isWifiEnabled())) {
                                    if ((null != mConnManager) && (hasACall())) {
                                        NetworkInfo mWifi = mConnManager.getActiveNetworkInfo();
                                        if ((null != mWifi) && (mWifi.getType() == ConnectivityManager.TYPE_WIFI)
                                                && mWifi.isConnectedOrConnecting())
                                        {

                                            List<ScanResult> results = mWiFiManager.getScanResults();
                                            ScanResult scanResult =  null;
                                            // The scan entry matching the connected BSSID is used.
                                            // If none matches, the method returns and the previous
                                            // wifiSignal is kept.
                                            for (ScanResult result : results) {
                                                if (result.BSSID.equals(mWiFiManager.getConnectionInfo().getBSSID())) {
                                                    scanResult = result;
                                                    break;
                                                }
                                            }
                                            if (null == scanResult) {
                                                return;
                                            }
                                            int numberOfLevels = scanResult.level;
                                            int wifiLevel = WifiManager.calculateSignalLevel(
                                                    mWiFiManager.getConnectionInfo().getRssi(), numberOfLevels);
                                            // The zero check prevents division by zero and leaves
                                            // wifiSignal unchanged. Percentages of 100 or more map
                                            // to 4, 75 to 99 map to 3, 50 to 74 map to 2, 25 to 49
                                            // map to 1, and lower values map to 0. For example, 74
                                            // gives 2.
                                            if (0 != scanResult.level) {
                                                int signalPercentage = (wifiLevel * 100) / scanResult.level;
                                                wifiSignal = 0;
                                                if (signalPercentage >= 100) {
                                                    wifiSignal = 4;
                                                } else if (signalPercentage >= 75) {
                                                    wifiSignal = 3;
                                                } else if (signalPercentage >= 50) {
                                                    wifiSignal = 2;
                                                } else if (signalPercentage >= 25) {
                                                    wifiSignal = 1;
                                                }
                                            } else {
                                                Logger.d("Error: result.level = " + scanResult.level);
                                            }

                                            Logger.d("onSignalStrengthsChanged: WiFi Signal Level =" + wifiSignal + "/4");
                                        }
                                    }
                                }
                            }
                        };
                        IntentFilter filter = new IntentFilter(WifiManager.RSSI_CHANGED_ACTION);
                        context.registerReceiver(wifiReceiver, filter);
                    }
                    retWifiSingal = wifiSignal;
                }
            }
        }

        return retWifiSingal;
    }

    public static void unregisterWiFiSignalLevel() {
    }

    /**
     * Returns the cached value immediately, because the message is handled later on the main
     * looper. The first call therefore returns -1. Without lteHandler, which exists only when
     * signal reading is allowed, the method just returns the cache.
     */
    public static int getLTESignalStrength() {
        if(lteHandler != null)
        {
            lteHandler.sendEmptyMessage(GET_LTE_SIGNAL);
        }

        return lteSignal;
    }

    /**
     * Updates lteSignal only while a call is active. Between calls, the last value is kept.
     */
    static class CustomPhoneStateListener extends PhoneStateListener {
        public CustomPhoneStateListener() {
        }

        /*
         * Get the Signal strength from the provider, each time there is an update
         */
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            if (hasACall()) {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From API 23 the platform's own 0–4 level is used directly.
                        lteSignal = signalStrength.getLevel();
                        Logger.d("onSignalStrengthsChanged: lteSignal=" + lteSignal);
                    } else {
                        int gsmLevel = 0;
                        int cdmaLevel = 0;
                        int evdoLevel = 0;

                        // Get the GSM signal level
                        if (signalStrength.isGsm()) {
                            gsmLevel = getGSMSignalLeve(signalStrength.getGsmSignalStrength());
                        } else if (signalStrength.getCdmaDbm() < 0) {
                            cdmaLevel = getCdmaLevel(signalStrength.getCdmaDbm(), signalStrength.getCdmaEcio());
                        } else {

                            evdoLevel = getEvdoLevel(signalStrength.getEvdoDbm(), signalStrength.getEvdoSnr());
                        }
                        if (gsmLevel > 0) {
                            if(lteSignal != gsmLevel){
                                lteSignal = gsmLevel;
                            }
                            Logger.d("onSignalStrengthsChanged: lteSignal gms=" + lteSignal);
                        } else if (cdmaLevel > 0) {
                            if(lteSignal != cdmaLevel){
                                lteSignal = cdmaLevel;
                            }
                            Logger.d("onSignalStrengthsChanged: lteSignal cdma=" + lteSignal);
                        } else if (evdoLevel > 0) {
                            if(lteSignal != evdoLevel){
                                lteSignal = evdoLevel;
                            }
                            Logger.d("onSignalStrengthsChanged: lteSignal evdo=" + lteSignal);
                        } else {
                            lteSignal = -1;

                            Logger.d("onSignalStrengthsChanged: lteSignal unknown=" + lteSignal);
                        }
                    }
                } catch (SecurityException securityException) {
                    securityException.printStackTrace();
                } catch (IllegalArgumentException illegalArgumentException) {
                    illegalArgumentException.printStackTrace();
                }
            }
        }
    }

    /**
     * Values of 2 or less, and 99, map to 0. Values from 3 to 4 map to 1, 5 to 7 map to 2, 8 to 11
     * map to 3, and 12 or more map to 4. For example, 10 gives 3.
     */
    private static int getGSMSignalLeve(int signalStrength) {
        int retVal = 0;
        if (signalStrength <= 2 || signalStrength == 99) {
            retVal = 0;
        } else if (signalStrength >= 12) {
            retVal = 4;
        } else if (signalStrength >= 8) {
            retVal = 3;
        } else if (signalStrength >= 5) {
            retVal = 2;
        } else {
            retVal = 1;
        }
        return retVal;
    }

    /**
     * Returns the weaker of the dBm level and the Ec/Io level. For example, dBm -80 gives 3 and
     * Ec/Io -120 gives 2, so the result is 2.
     */
    private static int getCdmaLevel(int dBm, int cdmaIcon) {

        int cdmaLevel = 0;
        int ecioLevel = 0;

        // dbm
        if (dBm >= -75)
            cdmaLevel = 4;
        else if (dBm >= -85)
            cdmaLevel = 3;
        else if (dBm >= -95)
            cdmaLevel = 2;
        else if (dBm >= -100)
            cdmaLevel = 1;
        else
            cdmaLevel = 0;

        // Ecio
        if (cdmaIcon >= -90)
            ecioLevel = 4;
        else if (cdmaIcon >= -110)
            ecioLevel = 3;
        else if (cdmaIcon >= -130)
            ecioLevel = 2;
        else if (cdmaIcon >= -150)
            ecioLevel = 1;
        else
            ecioLevel = 0;

        return (cdmaLevel < ecioLevel) ? cdmaLevel : ecioLevel;
    }

    /**
     * Returns the weaker of the dBm level and the SNR level. For example, dBm -70 gives 3 and SNR
     * 2 gives 1, so the result is 1.
     */
    private static int getEvdoLevel(int dBm, int cdmaIcon) {

        int evdoLevel = 0;
        int evdoEcioLevel = 0;


        // dbm
        if (dBm >= -65)
            evdoLevel = 4;
        else if (dBm >= -75)
            evdoLevel = 3;
        else if (dBm >= -90)
            evdoLevel = 2;
        else if (dBm >= -105)
            evdoLevel = 1;
        else
            evdoLevel = 0;

        // Ecio
        if (cdmaIcon >= 7)
            evdoEcioLevel = 4;
        else if (cdmaIcon >= 5)
            evdoEcioLevel = 3;
        else if (cdmaIcon >= 3)
            evdoEcioLevel = 2;
        else if (cdmaIcon >= 1)
            evdoEcioLevel = 1;
        else
            evdoEcioLevel = 0;

        int level = (evdoLevel < evdoEcioLevel) ? evdoLevel : evdoEcioLevel;

        return level;
    }

    /**
     * True as soon as any call is in a state other than FINISHED or TERMINATED. An empty call list
     * gives false.
     */
    private static boolean hasACall()
    {
        boolean ret;
        for (TelephonyCall voipCall : PhoneManager.calls()) {
            CallState voipCallState = voipCall.state();
            if((voipCallState != CallState.FINISHED) && (voipCallState != CallState.TERMINATED)){
                ret = true;
                return ret;
            }
        }

        ret = false;
        return ret;
    }

    /**
     * False when the context is null or, on API 23 and later, when coarse location permission is
     * not granted. Below API 23, a non-null context is enough.
     */
    private static boolean allowedGetSignal()
    {
        boolean ret = false;
        if(null == context) {
            Logger.d("Not Allow getting Wireless Signal because contect is null");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Logger.d("Not Allow getting Wireless Signal because ACCESS_COARSE_LOCATION is not granted");
        } else {
            Logger.d("Allow getting Wireless Signal");
            ret = true;
        }
        return ret;
    }

    public interface OnWtlInitializedListener {
        void onInitialized();
    }

    public interface OnWtlDisposeListener {
        void onDisposed();
    }

    /**
     * Gson maps the JSON keys to the field names exactly as written, for example
     * {"sip_backup_ports":{"sip_tcp_port":…}}. A parse failure, a null result or a missing
     * sip_backup_ports returns without changing anything. Otherwise the two ports and the four
     * timer intervals are stored.
     */
    public static void updateVoIPSettings(Context ctx, String jsonStr) {
        Gson gson = new Gson();
        VoIPSettings obj ;
        try{
            obj = gson.fromJson(jsonStr, VoIPSettings.class);
            if(obj== null || obj.sip_backup_ports == null)
            {
                return;
            }
        }catch (Exception e)
        {
            Logger.w("Failed to parse json string: %s error: %s", jsonStr, e.toString());
            return;
        }


        Logger.d("start to update voip settings");

        AccountManagment.updateBackupPort(ctx,obj.sip_backup_ports.sip_tcp_port,obj.sip_backup_ports.sip_tls_port);
        AccountManagment.updateTimerInterval(ctx,obj.sip_backup_ports.primary_tcp_timer_interval,obj.sip_backup_ports.backup_tcp_timer_interval,
                obj.sip_backup_ports.primary_tls_timer_interval,obj.sip_backup_ports.backup_tls_timer_interval);

    }

    public class SipBackupPorts{
        public int sip_tcp_port;
        public int sip_tls_port;
        public int primary_tcp_timer_interval;
        public int backup_tcp_timer_interval;
        public int primary_tls_timer_interval;
        public int backup_tls_timer_interval;
    }

    public class VoIPSettings {
        public SipBackupPorts sip_backup_ports;
    }

    /**
     * Starts as true. It is set from the "state" extra of ACTION_VOIP_SERVICE_STATE, which
     * defaults to true when absent, and reInitServiceIfNeeded reads it.
     */
    private static boolean mServiceIsRunning = true;
    /**
     * Built once at class load from PACKAGE and never rebuilt, so setBrandPackage does not change
     * the action the receiver filters on.
     */
    public static String ACTION_VOIP_SERVICE_STATE = PACKAGE + ".intent.action.ACTION_VOIP_SERVICE_STATE";
    private static TelephonyServiceStateReceiver serviceStateReceiver = null;

    private static void registerServiceStateReceiver() {
        Logger.i("registering service state receiver");
        IntentFilter serviceStateFilter = new IntentFilter(ACTION_VOIP_SERVICE_STATE);
        serviceStateReceiver = new TelephonyServiceStateReceiver();

        // From API 33, the receiver is registered as not exported, so only broadcasts from this
        // app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getContext().registerReceiver(serviceStateReceiver, serviceStateFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getContext().registerReceiver(serviceStateReceiver, serviceStateFilter);
        }
    }

    private static void unRegisterServiceStateReceiver() {
        Logger.i("unregistering service state receiver");
        try {
            if(serviceStateReceiver != null) {
                getContext().unregisterReceiver(serviceStateReceiver);
            }
        } catch (IllegalArgumentException e) {
            Logger.e("Wtlinstance", "unregisterReceiver(serviceStateReceiver)", e);
        }
    }

    public static class TelephonyServiceStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            mServiceIsRunning = intent.getBooleanExtra("state", true);
            Logger.d("Telephony Service is %s", mServiceIsRunning ? "running" : "stopped");
        }
    }

    public static void setNotificationChannelCreator(INotificationChannelCreator creator) {
        mNotificationChannel = creator;
    }

    /**
     * Delegates to the registered creator when one is set. Otherwise it returns a default channel
     * id built from PACKAGE at call time.
     */
    public static String getOngoingCallChannelId(Context ctx) {
        if (mNotificationChannel != null) {
            return mNotificationChannel.getOngoingCallChannel(ctx);
        } else {
            return PACKAGE + ".notification.channel.id.calling";
        }
    }
}
