/*
 * Drives registration for the library by turning register, unregister and proxy-switch decisions
 * into service commands (InitUac, Register, Unregister, DisposeUac), each sent with a fresh id
 * through WtlInstance's service helper. Private static handlers take success, failure, fatal-error
 * and in-progress outcomes, update the shared flags and notify the single callbacks and listener
 * lists. On a failure whose code the account lists, the handler fails over between the primary and
 * backup proxy sets with exponential backoff, and postpones the switch while calls are active. For
 * other codes it starts connection detection. Nearly all state is static, and delayed work runs on
 * one main-looper handler that also serves as the lock for listeners.
 */
package com.ixlevan.wtl.internal;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.AccountAuthority;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.RegistrationManager;
import com.ixlevan.wtl.service.command.DisposeUacActionCommand;
import com.ixlevan.wtl.service.command.InitUacActionCommand;
import com.ixlevan.wtl.service.command.RegisterActionCommand;
import com.ixlevan.wtl.service.command.UnregisterActionCommand;
import com.ixlevan.wtl.utils.AccountManagment;
import com.ixlevan.wtl.utils.AsyncSocketManager;
import com.ixlevan.wtl.utils.IAsyncSocketManagerListener;
import com.ixlevan.wtl.utils.InternetConnection;
import com.ixlevan.wtl.utils.ProxySet;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements RegistrationManager over static fields only, except userIncomingCallCallback, so
 * every instance shares one registration state, one set of listeners and one proxy-switch state.
 */
@SuppressWarnings("all")
public class RcRegistrationManager  implements RegistrationManager {
    private static String TAG = RcRegistrationManager.class.getSimpleName();

    /**
     * Incoming-call callbacks shared by all instances; the add paths skip null and duplicates, and
     * these paths take no lock, unlike the register listener lists.
     */
    private static List<IncomingCallCallback> incomingCallCallbacks =  new ArrayList<RegistrationManager.IncomingCallCallback>();
    /**
     * Persistent listeners, called on every success with expires > 0 and kept until
     * removeRegisterListener takes them out.
     */
    private static List<OnRegisterListener> registerListeners = new ArrayList<RegistrationManager.OnRegisterListener>();
    /**
     * One-shot listeners added with disposable=true; the next success with expires > 0 calls each
     * once and then clears the list.
     */
    private static  List<OnRegisterListener> registerTasks = new ArrayList<RegistrationManager.OnRegisterListener>();
    /**
     * Single registration callback, replaced rather than accumulated. It gets every success, with
     * expires and the justRegistered flag, and every processed failure, with its mapped code.
     */
    private static RegistrationCallback registrationCallbacks;
    /**
     * Single register listener; the next success with expires > 0, or NotifyRegisterCompleted,
     * calls it once and sets it to null.
     */
    private static  OnRegisterListener registerCallback;
    /**
     * Single unregister listener, called once and cleared either by a success with expires 0 or by
     * a failure that gets past the early returns in onRegisterationFailedHandler.
     */
    private static  OnUnregisterListener unregisterCallback;

    /**
     * Bound to the main looper, so every delayed retry, proxy switch and stack restart posted here
     * runs on the main thread; the same object is the monitor for the listener lists and single
     * callbacks.
     */
    static Handler handler = new Handler(Looper.getMainLooper());

    private static boolean isRegistrationInProgress = false;
    private static boolean isRegistred = false;

    /**
     * False only after a success with expires > 0; unregister(), a processed failure and a success
     * with expires 0 set it back to true. Other code reads it through get_check_reg_timer_by_fail.
     */
    private static boolean check_reg_timer_by_fail =true;
    /**
     * Value returned by getRegExpireInterval: derived from expires on success, 0 after
     * unregister(), and 150 whenever ScheduleNewRegistration or StartRewRegistration runs.
     */
    private static int reg_exipre_interval = 0;
    /**
     * Public and static; the register overloads that take an account store it here through this,
     * so the last account stored is the one every static switch, retry and restart path reads. A
     * null here stops those paths.
     */
    public static AccountAuthority useraccount = null;

    private static int last_reg_errorCode= 0;
    private static  long last_reg_fail_tick =0;
    private static String last_reg_reason;

    /**
     * True from the moment on_fatal_error stops the service until its reinitialisation runs 1000
     * ms later; while it is set, the failure handler only resets the flags.
     */
    private static boolean sip_stack_reseting = false;
    /**
     * Backoff in milliseconds shared by proxy switches and scheduled retries; 0 makes the next
     * computed delay 2000, and a success resets it to 0.
     */
    private static int resendDelay = 0;
    private static Object FailedRegisterLock = new Object();
    /**
     * The one code on_fatal_error logs with a socket message; every code, this one included, then
     * leads to the same stack reset.
     */
    private static final int FATAL_ERROR_MORE_SOCKET = 70500;

    /**
     * Connection detector, rebuilt on each failure whose code the account does not list; the
     * listener below is created once and reused for each new detector.
     */
    private static AsyncSocketManager mAsycSocketManager=null;
    private static IAsyncSocketManagerListener mAsyncSocketManagerListener=null;

    /**
     * Set when a proxy switch is posted and cleared by the switch runnable or by RestartUAC once
     * the init request is queued. While it is true, all register overloads send nothing and the
     * failure handler ignores failures.
     */
    public static boolean is_switching_proxy = false;
    /**
     * Set when a switch runnable gives up because calls are active or the target pair is empty;
     * checkAndResumePostpondProxySwitch uses it to retry the switch later.
     */
    private static boolean postpond_switch_proxy = false;

    public RcRegistrationManager() {

    }

    /**
     * Per-instance copy of the callback given to the first register overload; other code reads the
     * shared static list through getIncomingCallCallbacks, not this field.
     */
    IncomingCallCallback userIncomingCallCallback = null;

    /**
     * Stores the account in the static field and marks registration in progress before checking
     * initialisation. When the library is not initialised, nothing is sent and the callback is not
     * added. Otherwise a pending switch wins first. Next, an empty current proxy pair with a
     * usable other pair triggers an immediate switch, then an elapsed switch-back interval on the
     * backup set triggers a switch to primary. Only when none of these apply are the InitUac and
     * Register commands sent.
     */
    @Override
    public void register(final AccountAuthority useraccount,
                         final IncomingCallCallback incomingCallCallback) {
        this.useraccount = useraccount;
        setRegistrationInProgress(true);
        userIncomingCallCallback = incomingCallCallback;
        if (WtlInstance.isInitialized()){
                if (incomingCallCallback != null
                        && !incomingCallCallbacks.contains(incomingCallCallback)){
                        incomingCallCallbacks.add(incomingCallCallback);
                }
                // Returning here leaves isRegistrationInProgress true; the switch runnable or
                // RestartUAC goes on to register on its own.
                if (is_switching_proxy){
                    Logger.w("<TAS HA> -- Proxy switch is scheduled. No need to do register right now");
                    return;
                }else if (checkCurrentUsingProxyIsValid()){
                    return;
                }else if (checkSwitchbackInterval()){
                    Logger.w("<TAS HA> -- Switch back interval is reached and we're on Backup proxy set. Try to switch back to primary proxy set");
                    trySwitchToPrimaryProxySet(true);
                }else {
                        {
                                // InitUac with this account is queued before Register, the same
                                // order RestartUAC and StartRewRegistration use.
                                InitUacActionCommand initUacActionCommand = new InitUacActionCommand(useraccount);
                                int requestId = WtlInstance.getServiceHelper().createId();
                                Intent intent = WtlInstance.getServiceHelper().createIntent(WtlInstance.getContext(),
                                        initUacActionCommand, requestId);
                                WtlInstance.getServiceHelper().runRequest(requestId, intent);
                        }

                        // Uses the no-argument RegisterActionCommand; the force overload and
                        // RestartUAC pass a flag instead.
                        RegisterActionCommand registerActionCommand = new RegisterActionCommand();
                        {
                                int requestId = WtlInstance.getServiceHelper().createId();
                                Intent intent = WtlInstance.getServiceHelper().createIntent(WtlInstance.getContext(),
                                        registerActionCommand,requestId
                                );
                                WtlInstance.getServiceHelper().runRequest(requestId, intent);
                        }

                        Logger.d("First launch mode: false");
                }
        }

    }

    /**
     * Stores the listener as the single registerCallback, replacing any earlier one that has not
     * fired. Unlike the other overloads it does not check isInitialized and does not store the
     * account, so the proxy checks read the account saved by an earlier call. The account argument
     * reaches only the InitUac command.
     */
    @Override
    public void register(AccountAuthority useraccount,
                         OnRegisterListener registerListener) {

        this.registerCallback = registerListener;
        setRegistrationInProgress(true);
        if (is_switching_proxy){
                Logger.w("<TAS HA> -- Proxy switch is scheduled. No need to do register right now");
                return;
        }else if (checkCurrentUsingProxyIsValid()){
                return;
        }else if (checkSwitchbackInterval()){
                Logger.w("<TAS HA> -- Switch back interval is reached and we're on Backup proxy set. Try to switch back to primary proxy set");
                trySwitchToPrimaryProxySet(true);
        }else {
                {
                        InitUacActionCommand initUacActionCommand = new InitUacActionCommand(useraccount);
                        int requestId = WtlInstance.getServiceHelper().createId();
                        Intent intent = WtlInstance.getServiceHelper().createIntent(WtlInstance.getContext(),
                                initUacActionCommand, requestId);
                        WtlInstance.getServiceHelper().runRequest(requestId, intent);
                }

                RegisterActionCommand registerActionCommand = new RegisterActionCommand();
                {
                        int requestId = WtlInstance.getServiceHelper().createId();
                        Intent intent = WtlInstance.getServiceHelper().createIntent(WtlInstance.getContext(),
                                registerActionCommand,requestId
                        );
                        WtlInstance.getServiceHelper().runRequest(requestId, intent);
                }

                Logger.d("First launch mode: false");
        }
    }

    /**
     * Same decision chain as the first overload, but without an incoming-call callback. The force
     * value is passed to RegisterActionCommand, while RestartUAC passes true.
     */
    @Override
    public void register(AccountAuthority useraccount,
                         boolean force) {
            this.useraccount = useraccount;
            setRegistrationInProgress(true);
            if (WtlInstance.isInitialized()){
                    if (is_switching_proxy){
                            Logger.w("<TAS HA> -- Proxy switch is scheduled. No need to do register right now");
                            return;
                    }else if (checkCurrentUsingProxyIsValid()){
                            return;
                    }else if (checkSwitchbackInterval()){
                            Logger.w("<TAS HA> -- Switch back interval is reached and we're on Backup proxy set. Try to switch back to primary proxy set");
                            trySwitchToPrimaryProxySet(true);
                    }else {
                            {
                                    InitUacActionCommand initUacActionCommand = new InitUacActionCommand(useraccount);
                                    int requestId = WtlInstance.getServiceHelper().createId();
                                    Intent intent = WtlInstance.getServiceHelper().createIntent(WtlInstance.getContext(),
                                            initUacActionCommand, requestId);
                                    WtlInstance.getServiceHelper().runRequest(requestId, intent);
                            }

                            RegisterActionCommand registerActionCommand = new RegisterActionCommand(force);
                            {
                                    int requestId = WtlInstance.getServiceHelper().createId();
                                    Intent intent = WtlInstance.getServiceHelper().createIntent(WtlInstance.getContext(),
                                            registerActionCommand,requestId
                                    );
                                    WtlInstance.getServiceHelper().runRequest(requestId, intent);
                            }
                    }
            }
    }

    /**
     * Sets the interval to 0 and marks the timer-by-fail flag, then delegates with a null
     * listener. That overwrites any unregister listener still waiting, so no completion fires for
     * it.
     */
    @Override
    public void unregister() {
        reg_exipre_interval =0;
        check_reg_timer_by_fail =true;
        unregister(null);
    }

    @Override
    public boolean isRegistred() {
        return isRegistred;
    }

    /**
     * Static counterpart of isRegistred that needs no instance; it logs the state on each call.
     */
    public static boolean isSIPStackReady() {
        if(isRegistred){
            Logger.d("SIP stack is ready");
        }
        else {
            Logger.d("SIP stack is not ready");
        }
        return isRegistred;
    }

    @Override
    public boolean isRegistrationInProgress() {
        return isRegistrationInProgress;
    }

    /**
     * Set to true by the register overloads and by onRegistrationInProgressHandler; the success
     * and failure handlers clear it.
     */
    private void setRegistrationInProgress(boolean flag) {
        isRegistrationInProgress = flag;
    }

    /**
     * Overwrites any waiting unregister listener and sends UnregisterActionCommand without
     * checking isInitialized. The success handler with expires 0, or the failure handler,
     * completes the listener.
     */
    @Override
    public void unregister(OnUnregisterListener unregisterListener) {
        RcRegistrationManager.unregisterCallback = unregisterListener;
        {
                UnregisterActionCommand unregisterActionCommand = new UnregisterActionCommand();
                int requestId = WtlInstance.getServiceHelper().createId();
                Intent intent = WtlInstance.getServiceHelper().createIntent(WtlInstance.getContext(),
                        unregisterActionCommand,requestId
                );
                WtlInstance.getServiceHelper().runRequest(requestId, intent);
        }
    }

    @Override
    public void setRegistrationCallback(RegistrationCallback registrationCallback) {
        // Replaces the single callback; passing null stops both success and failure reports.
        registrationCallbacks = registrationCallback;

    }

    @Override
    public void setOnRegistredListener(OnRegisterListener onRegisterListener) {
        registerCallback = onRegisterListener;

    }

    /**
     * With disposable true the listener goes to the one-shot list, otherwise to the persistent
     * list. Each list ignores null and duplicates, but one listener can sit in both if it is added
     * once each way.
     */
    @Override
    public void addRegisterListener(OnRegisterListener registerListener,
                                    boolean disposable) {
        synchronized (handler) {
            if (registerListener != null){
                if (disposable){
                        if (!registerTasks.contains(registerListener)){
                                registerTasks.add(registerListener);
                        }
                }else {
                        if (!registerListeners.contains(registerListener)){
                                registerListeners.add(registerListener);
                        }
                }
            }

    }
    }

    @Override
    public void removeRegisterListener(OnRegisterListener registerListener) {
        // Checks the persistent list first and looks at the one-shot list only when the listener
        // is absent there, so a listener in both lists needs two calls. Null is ignored silently,
        // and any other unknown listener is only logged.
        synchronized (handler) {
                if (registerListener != null){
                        if (registerListeners.contains(registerListener)){
                                registerListeners.remove(registerListener);
                        }else if (registerTasks.contains(registerListener)){
                                registerTasks.remove(registerListener);
                        }else {
                                Logger.i("unknown register callback");
                        }
                }
        }
    }

    @Override
    public void addIncomingCallCallbacks(IncomingCallCallback incomingCallCallback) {
        if (incomingCallCallback != null && !incomingCallCallbacks.contains(incomingCallCallback)){
                incomingCallCallbacks.add(incomingCallCallback);
        }
    }

    /**
     * No null check; List.remove returns false when the callback is absent, without an error.
     */
    public void removeIncomingCallCallback(IncomingCallCallback incomingCallCallback) {
        incomingCallCallbacks.remove(incomingCallCallback);
    }


    /**
     * Clears the two single callbacks and the registered flag, but leaves the listener lists, the
     * account, the registration callback, the proxy-switch flags and any posted runnables as they
     * are.
     */
    public void dispose() {
        Logger.d("Start dispose RegistrationManager");
        registerCallback = null;
        unregisterCallback=null;
        isRegistred = false;
    }

    public void init() {
        Logger.d("Start initialize RegistrationManager");
    }

    /**
     * Returns the shared list itself, so changes the caller makes land in the same list the add
     * methods fill.
     */
    @Override
    public List<IncomingCallCallback> getIncomingCallCallbacks() {
        return incomingCallCallbacks;
    }

    /**
     * Treats expires > 0 as registered and 0 as unregistered. justRegistered is true only when the
     * state goes from false to true. For example, the first success with 3600 gives wasRegistred
     * false and justRegistered true, while a later refresh with 3600 gives justRegistered false.
     */
    private static void onRegisterSuccessHandler(int expires) {

        Logger.v("onRegisterSuccessHandler start");
        Logger.d("REGISTER success");
        int margin=0;
        isRegistrationInProgress =false;
        boolean wasRegistred = isRegistred;
        isRegistred = expires >0;
        boolean justRegistered = !wasRegistred && isRegistred;

        if(RcRegistrationManager.isRegistred) {

            check_reg_timer_by_fail =false;

       } else {
            check_reg_timer_by_fail =true;
       }

       //depend on if it's register all done or unregister all done, will notify registration state
        if(unregisterCallback!=null && expires == 0){
            synchronized (handler) {
                    unregisterCallback.onUnregisterComplete();
                    unregisterCallback=null;
            }
        }
        if(registerCallback != null && expires >0) {
            synchronized (handler) {
                    registerCallback.onRegisterComplete();
                    registerCallback = null;
            }
        }


        // Listeners run while the monitor is held. A listener that adds or removes register
        // listeners from inside onRegisterComplete changes the list being iterated, which
        // ArrayList's iterator rejects with ConcurrentModificationException. The loop variable
        // named handler hides the static Handler only inside the loop body.
        if (registerTasks != null && expires > 0) {
            synchronized (handler) {
                    for (OnRegisterListener handler : registerTasks) {
                        handler.onRegisterComplete();
                    }
                    registerTasks.clear();
            }
        }

       if(registerListeners!= null && expires >0) {
           synchronized (handler) {
                    for (OnRegisterListener handler : registerListeners) {
                        handler.onRegisterComplete();
                    }
           }
       }

        // Reported for every success, including expires 0.
        if(registrationCallbacks != null){
                registrationCallbacks.onRegistrationSuccess(expires, justRegistered);
        }

        //reset the resend delay
        resendDelay =0;

        //refresh the register event at some time early, 20 percent or at least 900 seconds ahead
        margin = (int)(expires * 0.2);
        // Refreshes 20 percent early, but at least 900 ahead when expires exceeds 900. For
        // example, expires 3600 gives a margin of 720, which is at most 900, so the interval is
        // 2700. Expires 7200 gives a margin of 1440 and an interval of 5760. Expires 600 gives
        // 480, and expires 0 gives 0.
        if(margin <= 900 && expires > 900){
            reg_exipre_interval = expires - 900;
        }else{
            reg_exipre_interval = expires - margin;
        }
        Logger.v("Report to Reg Watchdog with interval="+ reg_exipre_interval);

        Logger.v("onRegisterSuccessHandler stop");

    }

    /**
     * Fires the single register listener outside the success path. Because the listener is then
     * set to null, a later success does not call it again.
     */
    public static void NotifyRegisterCompleted() {
        synchronized (handler) {
            if (registerCallback != null) {
                registerCallback.onRegisterComplete();
                registerCallback = null;
            }
        }

    }

    /**
     * Logs the code, sets sip_stack_reseting, stops the service helper and posts a
     * reinitialisation with true after 1000 ms, which clears the flag when it runs.
     */
    private static void on_fatal_error(int reasonCode)
    {
        switch(reasonCode){
            case(FATAL_ERROR_MORE_SOCKET):
                Logger.v("Fatal Error: No more sockets are available. Code=" + reasonCode);
                break;
            default:
                break;
        }

        Logger.v("Going to reset the SIP stack, due to the Fatal Error Code=" +reasonCode);
        sip_stack_reseting = true;
        WtlInstance.getServiceHelper().stop();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.v("Starting SIP stack");
                handler.removeCallbacks(this);
                WtlInstance.initialize(WtlInstance.getContext(), true);
                sip_stack_reseting = false;
            }
        }, 1000);
    }

    /**
     * Early returns come in this order: a disposing instance, then a pending proxy switch, both
     * before any flag changes. A stack reset comes only after the flags are cleared. Past those,
     * it completes the unregister listener, reports the mapped code, and then either fails over or
     * starts connection detection.
     */
    private static void onRegisterationFailedHandler(int errorCode, String reason) {
        if(WtlInstance.isDisposingState())
        {
            Logger.w("<TAS HA> -- Wtl instance is disposing. Don't process registration failed");
            return;
        }


        if( is_switching_proxy ){
                Logger.w("<TAS HA> -- Proxy set switch is triggered.Don't process further registration failed");
                return ;
        }

        Logger.v("onRegisterationFailedHandler start");
        String errorPhrase =reason;
        int reportedErrorCode =0;

        isRegistrationInProgress =false;
        isRegistred =false;
        check_reg_timer_by_fail=true;

        // The flags are already cleared, so during a reset the state reads as not registered,
        // while callbacks, failover and detection stay untouched.
        if(sip_stack_reseting)
        {
            Logger.v( "onRegisterationFailedHandler will not run until sip reset is done");
            return;
        }

        // Completing on failure too releases a caller waiting on unregister even when the request
        // fails.
        if(unregisterCallback != null) {
                unregisterCallback.onUnregisterComplete();
                unregisterCallback=null;
        }

        if(registrationCallbacks != null){
            reportedErrorCode = errorCode;
            // Only 5999 is rewritten, to 503; the mapping affects just what the callback sees, and
            // the raw errorCode still drives the failover decision below.
            switch(errorCode) {
                case (5999): {
                    reportedErrorCode = 503;
                    break;
                }
                default: {
                    break;
                }
            }

            registrationCallbacks.onRegistrationFailed(reportedErrorCode, errorPhrase);
        }

        Logger.w("<TAS HA> -- REGISTER failure, #error: %d", errorCode);
        // A code the account lists moves registration to the other proxy set, chosen by the stored
        // preference. It uses the delayed path, so the backoff delay applies and a switch that is
        // already pending is not doubled.
        if(useraccount!=null && useraccount.hasErrorCode(errorCode)){
                Logger.w("<TAS HA> -- Error code is in the SipErrorCode List");
                if (AccountManagment.shouldUsePrimaryProxy(WtlInstance.getContext())){
                        trySwitchToBackupProxySet(false);
                }else {
                        trySwitchToPrimaryProxySet(false);
                }

        }else {
                if (useraccount != null){
                        Logger.w("<TAS HA> -- Error code is NOT in the SipErrorCode List. Start connection detector");
                        ProxySet primary = new ProxySet(useraccount.getProxy(),
                                useraccount.getProxyIPv6());
                        ProxySet backup = new ProxySet(useraccount.getBackupProxy(),
                                useraccount.getBackupIpv6Proxy());
                        // Each unlisted failure replaces the detector: the old one is cleared
                        // before a new one is built from the account's four proxy addresses, the
                        // IP version from RcPhoneManager and the current preference. With a null
                        // account nothing is started.
                        if (mAsyncSocketManagerListener == null){
                                mAsyncSocketManagerListener = new AsyncSocketManagerImpl();
                        }
                        if (mAsycSocketManager != null){
                                mAsycSocketManager.clear();
                        }
                        boolean use_ipv6 = RcPhoneManager.isUsingIpv6();
                        mAsycSocketManager = new AsyncSocketManager(primary, backup,
                                use_ipv6, AccountManagment.shouldUsePrimaryProxy(WtlInstance.getContext()), mAsyncSocketManagerListener);
                        mAsycSocketManager.startConnectionDetection();
                }
        }

        Logger.v("onRegisterationFailedHandler stop");
    }


    /**
     * Returns true only after it has posted an immediate switch. That happens when both addresses
     * of the pair in use are null or empty and the other pair has at least one address. When both
     * pairs are empty it returns false, so the caller registers anyway. For example, with primary
     * in use, getProxy "" and getProxyIPv6 null, and a backup IPv4 address set, it switches to
     * backup and returns true.
     */
    private static boolean checkCurrentUsingProxyIsValid(){
            boolean isInvalid = false;
            if (useraccount != null){
                if (AccountManagment.shouldUsePrimaryProxy(WtlInstance.getContext())){
                        if ((useraccount.getProxy() == null
                                || useraccount.getProxy().isEmpty())
                                && (useraccount.getProxyIPv6() == null
                                || useraccount.getProxyIPv6().isEmpty())){
                                if ((useraccount.getBackupProxy() != null
                                        && !useraccount.getBackupProxy().isEmpty())
                                        || (useraccount.getBackupIpv6Proxy() != null
                                        && !useraccount.getBackupIpv6Proxy().isEmpty())){
                                        Logger.w("<TAS HA> -- Primary proxy pair is invalid. Switch to backup proxy pair");
                                        trySwitchToBackupProxySet(true);
                                        isInvalid = true;
                                }else {
                                        Logger.w("<TAS HA> -- Both primary proxy pair and backup proxy pair is invalid");
                                        isInvalid = false;
                                }
                        }

                }else {
                        if ((useraccount.getBackupProxy() == null
                                || useraccount.getBackupProxy().isEmpty())
                                && (useraccount.getBackupIpv6Proxy() == null
                                || useraccount.getBackupIpv6Proxy().isEmpty())){
                                if ((useraccount.getProxy() != null
                                        && !useraccount.getProxy().isEmpty())
                                        || (useraccount.getProxyIPv6() != null
                                        && !useraccount.getProxyIPv6().isEmpty())){
                                        Logger.w("<TAS HA> -- Backup proxy pair is invalid. Switch to primary proxy pair");
                                        trySwitchToPrimaryProxySet(true);
                                        isInvalid = true;
                                }else {
                                        Logger.w("<TAS HA> -- Both primary proxy pair and backup proxy pair is invalid");
                                        isInvalid = false;
                                }
                        }
                }
            }
            return isInvalid;
    }

    /**
     * True only when the backup set is in use, the account is set, the interval is positive, the
     * stored timestamp is not negative and the wall-clock seconds strictly exceed timestamp plus
     * interval. For example, timestamp 1000 and interval 600 give false at 1600 and true at 1601.
     * Because the check uses System.currentTimeMillis, a clock change on the device shifts the
     * result.
     */
    public static boolean checkSwitchbackInterval(){
            boolean isReached = false;
            if (AccountManagment.shouldUsePrimaryProxy(WtlInstance.getContext())){
                    Logger.w("<TAS HA> -- Current proxy set is primary. No need to check switch back interval");
                    return false;
            }
            if (useraccount == null){
                    Logger.w("<TAS HA> -- User account is null. Cannot get switch back interval");
                    return false;
            }
            int interval = useraccount.getSwitchBackInterval();
            if (interval <= 0){
                    Logger.w("<TAS HA> -- Switch back interval is invalid.");
                    return false;
            }
            long currentTimeSec = System.currentTimeMillis() / 1000;
            long lastSwitchTimeSec = AccountManagment.lastSwitchToBackupTimestamp(WtlInstance.getContext());
            if (lastSwitchTimeSec < 0){
                    Logger.w("<TAS HA> -- Last switch time stamp is invalid");
                    return false;
            }

            Logger.w("<TAS HA> -- Current timestamp %d Switch to backup timestamp %d Switch back interval %d",
                    currentTimeSec, lastSwitchTimeSec, interval);
            long secSinceLastSwitch = currentTimeSec - lastSwitchTimeSec;
            Logger.w("<TAS HA> -- Time since switched to backup proxy set: %d sec", secSinceLastSwitch);
            if (currentTimeSec > lastSwitchTimeSec + interval){
                    isReached = true;
            }

            return isReached;
    }

    /**
     * With now=true it skips the pending-switch guard and posts at once. With now=false it waits
     * for the backoff delay and does nothing while another switch is pending. The primary
     * preference is stored only inside the runnable, just before RestartUAC.
     */
    public static void trySwitchToPrimaryProxySet(boolean now){
            if (AccountManagment.shouldUsePrimaryProxy(WtlInstance.getContext())){
                    Logger.w("<TAS HA> -- We're already using primary proxy set");
                    return;
            }
            if (useraccount == null){
                    Logger.w("<TAS HA> -- User account is null. Cannot switch to primary proxy set");
                    return;
            }
            if ((useraccount.getProxy() == null
                    || useraccount.getProxy().isEmpty())
                    && (useraccount.getProxyIPv6() == null
                    || useraccount.getProxyIPv6().isEmpty())){
                    // With no primary address there is nothing to switch to, so it re-registers on
                    // the current set after the backoff delay.
                    Logger.w("<TAS HA> -- Primary proxy pair is invalid. Cannot switch to primary proxy set");
                    ScheduleNewRegistration();
                    return;
            }

            if (is_switching_proxy && !now){
                    Logger.w("<TAS HA> -- Switch proxy set is in scheduled. Don't trigger another switch to primary proxy set");
                    return ;
            }

            if (!now){
                    // Successive calls without a success grow the delay through 2000, 4000, 8000,
                    // 16000, 32000 and then 60000 ms.
                    resendDelay = calculateResendDelay(resendDelay);
                    Logger.w("<TAS HA> -- Try to switch to primary proxy set in %d ms", resendDelay);
                    is_switching_proxy = true;
                    handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                    // State is checked again at run time because the account, the
                                    // stored preference and the active calls can change during the
                                    // delay.
                                    if (useraccount == null){
                                            Logger.w("<TAS HA> -- Cannot switch proxy. User account is null");
                                    } else if (AccountManagment.shouldUsePrimaryProxy(WtlInstance.getContext())){
                                            Logger.w("<TAS HA> -- We're already using primary proxy set");
                                            postpond_switch_proxy = false;
                                            is_switching_proxy =false;
                                    }else if ((useraccount.getProxy() == null
                                            || useraccount.getProxy().isEmpty())
                                            && (useraccount.getProxyIPv6() == null
                                            || useraccount.getProxyIPv6().isEmpty())){
                                            Logger.w("<TAS HA> -- Primary proxy is invalid");
                                            is_switching_proxy =false;
                                            postpond_switch_proxy = true;
                                            StartRewRegistration();
                                    }else {
                                            // When calls are active, the switch is marked
                                            // postponed for checkAndResumePostpondProxySwitch, and
                                            // StartRewRegistration registers again right away on
                                            // the set still in use.
                                            if (!PhoneManager.calls().isEmpty()){
                                                    Logger.w("<TAS HA> -- There're active calls. Postpone switch proxy set");
                                                    postpond_switch_proxy = true;
                                                    is_switching_proxy = false;
                                                    StartRewRegistration();
                                            }else {
                                                    postpond_switch_proxy =false;
                                                    // The new preference is stored before RestartUAC
                                                    // queues the dispose, init and register commands.
                                                    setUsePrimaryProxy(true);
                                                    RestartUAC();
                                            }
                                    }
                            }
                    }, resendDelay);
            }else {
                    // Even the immediate path goes through the handler, so the switch runs after
                    // the caller returns; register callers return straight after
                    // checkCurrentUsingProxyIsValid reports true.
                    Logger.w("<TAS HA> -- Switch to primary proxy set now");
                    is_switching_proxy = true;
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                    if (useraccount == null){
                                            Logger.w("<TAS HA> -- Cannot switch proxy. User account is null");
                                    } else if (AccountManagment.shouldUsePrimaryProxy(WtlInstance.getContext())){
                                            Logger.w("<TAS HA> -- We're already using primary proxy set");
                                            postpond_switch_proxy = false;
                                            is_switching_proxy =false;
                                    } else if ((useraccount.getProxy() == null
                                            || useraccount.getProxy().isEmpty())
                                            && (useraccount.getProxyIPv6() == null
                                            || useraccount.getProxyIPv6().isEmpty())){
                                            Logger.w("<TAS HA> -- Primary proxy is invalid");
                                            is_switching_proxy =false;
                                            postpond_switch_proxy = true;
                                            StartRewRegistration();
                                    }else {
                                            if (!PhoneManager.calls().isEmpty()){
                                                    Logger.w("<TAS HA> -- There're active calls. Postpone switch proxy set");
                                                    postpond_switch_proxy = true;
                                                    is_switching_proxy = false;
                                                    StartRewRegistration();
                                            }else {
                                                    postpond_switch_proxy = false;
                                                    setUsePrimaryProxy(true);
                                                    RestartUAC();
                                            }
                                    }
                            }
                    });
            }
    }

    /**
     * Mirrors trySwitchToPrimaryProxySet with the direction reversed: it checks the backup pair
     * and stores false as the primary preference.
     */
    public static void trySwitchToBackupProxySet(boolean now) {

            if (!AccountManagment.shouldUsePrimaryProxy(WtlInstance.getContext())){
                    Logger.w("<TAS HA> -- We're already using backup proxy set");
                    return;
            }
            if (useraccount == null){
                    Logger.w("<TAS HA> -- User account is null. Cannot switch to backup proxy set");
                    return;
            }
            if ((useraccount.getBackupProxy() == null
                    || useraccount.getBackupProxy().isEmpty())
                    && (useraccount.getBackupIpv6Proxy() == null
                    || useraccount.getBackupIpv6Proxy().isEmpty())){
                    Logger.w("<TAS HA> -- Backup pair is invalid. Cannot switch to backup proxy set");
                    ScheduleNewRegistration();
                    return;
            }

            if (is_switching_proxy && !now){
                    Logger.w("<TAS HA> -- Switch proxy set is in scheduled. Don't trigger another switch to backup proxy set");
                    return;
            }

            if (!now){
                // Shares resendDelay with primary switches and ScheduleNewRegistration, so the
                // backoff keeps growing across all three until a success resets it.
                resendDelay = calculateResendDelay(resendDelay);
                Logger.w("<TAS HA> -- Try to switch to backup proxy set in %d ms", resendDelay);
                is_switching_proxy = true;
                handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                                if (useraccount == null){
                                        Logger.w("<TAS HA> -- Cannot switch proxy. User account is null");
                                }else if (!AccountManagment.shouldUsePrimaryProxy(WtlInstance.getContext())){
                                        Logger.w("<TAS HA> -- We're already using backup proxy set");
                                        postpond_switch_proxy = false;
                                        is_switching_proxy =false;
                                        return;
                                }else if ((useraccount.getBackupProxy() == null
                                        || useraccount.getBackupProxy().isEmpty())
                                        && (useraccount.getBackupIpv6Proxy() == null
                                        || useraccount.getBackupIpv6Proxy().isEmpty())){
                                        Logger.w("<TAS HA> -- Backup proxy is invalid");
                                        is_switching_proxy =false;
                                        postpond_switch_proxy = true;
                                        StartRewRegistration();
                                }else {
                                        if (!PhoneManager.calls().isEmpty()){
                                                Logger.w("<TAS HA> -- There're active calls. Postpone switch proxy set");
                                                postpond_switch_proxy = true;
                                                is_switching_proxy = false;
                                                StartRewRegistration();
                                        }else {
                                                postpond_switch_proxy =false;
                                                setUsePrimaryProxy(false);
                                                RestartUAC();
                                        }
                                }
                        }
                }, resendDelay);
            }else {
                    Logger.w("<TAS HA> -- Try to switch to backup proxy set now");
                    // The immediate path sets is_switching_proxy before posting.
                    is_switching_proxy = true;
                    handler.post(new Runnable() {
                            @Override
                            public void run() {
                                    if (useraccount == null){
                                            Logger.w("<TAS HA> -- Cannot switch proxy. User account is null");
                                    }
                                    else if (!AccountManagment.shouldUsePrimaryProxy(WtlInstance.getContext())){
                                            Logger.w("<TAS HA> -- We're already using backup proxy set");
                                            postpond_switch_proxy = false;
                                            is_switching_proxy =false;
                                    }else if ((useraccount.getBackupProxy() == null
                                            || useraccount.getBackupProxy().isEmpty())
                                            && (useraccount.getBackupIpv6Proxy() == null
                                            || useraccount.getBackupIpv6Proxy().isEmpty())){
                                            Logger.w("<TAS HA> -- Backup proxy is invalid");
                                            is_switching_proxy =false;
                                            postpond_switch_proxy = true;
                                            StartRewRegistration();
                                    }else {
                                            if (!PhoneManager.calls().isEmpty()){
                                                    Logger.w("<TAS HA> -- There're active calls. Postpone switch proxy set");
                                                    postpond_switch_proxy = true;
                                                    is_switching_proxy = false;
                                                    StartRewRegistration();
                                            }else {
                                                    postpond_switch_proxy = false;
                                                    setUsePrimaryProxy(false);
                                                    RestartUAC();
                                            }
                                    }
                            }
                    });
            }
    }

    /**
     * Starts at 2000 when previousDelay is 0, otherwise doubles up to a 60000 cap. For example,
     * 16000 becomes 32000, and 32000 doubles to 64000, which is capped to 60000.
     */
    private static int calculateResendDelay(int previousDelay){
            int delay = 60000;
            if (previousDelay == 0)
            {
                    delay = 2000;
            }
            else
            {
                    int doubledDelay = 2 * previousDelay;
                    delay = doubledDelay > 60000 ? 60000 : doubledDelay;
            }

            return delay;
    }

    /**
     * Queues dispose, then init with the current account, then a forced register, in that order.
     * With a null account it returns without sending anything.
     */
    private static void RestartUAC(){

            Logger.w("<TAS HA> -- Try to restart UAC");
            if (useraccount == null){
                    Logger.w("<TAS HA> -- Cannot restart UAC. User account is null");
                    return;
            }
            {
                DisposeUacActionCommand disposeUacActionCommand = new DisposeUacActionCommand();
                int requestId = WtlInstance.getServiceHelper().createId();
                Intent intent = WtlInstance.getServiceHelper().createIntent(WtlInstance.getContext(),
                        disposeUacActionCommand, requestId);
                WtlInstance.getServiceHelper().runRequest(requestId, intent);
            }

            {
                InitUacActionCommand initUacActionCommand = new InitUacActionCommand(useraccount);
                int requestId = WtlInstance.getServiceHelper().createId();
                Intent intent = WtlInstance.getServiceHelper().createIntent(WtlInstance.getContext(),
                        initUacActionCommand, requestId);
                WtlInstance.getServiceHelper().runRequest(requestId, intent);
                // Clearing the flag here lets the register overloads send commands and the failure
                // handler process failures again from this point on.
                is_switching_proxy = false;
            }

            RegisterActionCommand registerActionCommand = new RegisterActionCommand(true);
            {
                int requestId = WtlInstance.getServiceHelper().createId();
                Intent intent = WtlInstance.getServiceHelper().createIntent(WtlInstance.getContext(),
                        registerActionCommand, requestId);
                WtlInstance.getServiceHelper().runRequest(requestId, intent);
            }

    }

    /**
     * Stored through AccountManagment; every shouldUsePrimaryProxy check in this class reads this
     * value.
     */
    private static void setUsePrimaryProxy(boolean flag){
            AccountManagment.setUsePrimaryProxy(WtlInstance.getContext(), flag);
    }

    /**
     * When a switch was postponed, it retries at once toward the set opposite the one stored. The
     * runnable clears the flag, or sets it again if calls are still active or the target pair is
     * empty.
     */
    public static void checkAndResumePostpondProxySwitch(){
            if (!postpond_switch_proxy){
                    Logger.w("<TAS HA> -- No proxy switch postponded");
                    return;
            }
            Logger.w("<TAS HA> -- proxy switch postponded. Resume it");
            if (AccountManagment.shouldUsePrimaryProxy(WtlInstance.getContext())){
                        trySwitchToBackupProxySet(true);
            }else {
                        trySwitchToPrimaryProxySet(true);
            }
    }

    /**
     * Grows the backoff, and only when a connection is reported does it post a Register command
     * with no InitUac. The runnable does nothing if the library is not initialised or has no
     * context. The interval is set to 150 whether or not anything was posted.
     */
    public static void ScheduleNewRegistration()
    {
        resendDelay = calculateResendDelay(resendDelay);

        Logger.w("<TAS HA> -- RCRegistrationManager: scheduled a new Register with delay(" + resendDelay + ")");

        if(InternetConnection.isConnected())
        {
            //start new register after the resend delay
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    {
                        handler.removeCallbacks(this);

                        if (!WtlInstance.isInitialized() || WtlInstance.getContext() == null)
                            return;
                        {
                            RegisterActionCommand registerActionCommand = new RegisterActionCommand();
                            int requestId = WtlInstance.getServiceHelper().createId();
                            Intent intent = WtlInstance.getServiceHelper().createIntent(WtlInstance.getContext(),
                                    registerActionCommand, requestId
                            );
                            WtlInstance.getServiceHelper().runRequest(requestId, intent);

                        }
                    }
                }
            }, resendDelay);
        }


        reg_exipre_interval =150;
    }

    /**
     * Unlike ScheduleNewRegistration it adds no backoff, and it sends InitUac before Register,
     * reading the static account at run time. Without a connection it only sets the interval to
     * 150.
     */
    private static void StartRewRegistration()
    {
        Logger.w("<TAS HA> -- RCRegistrationManager: Start new Registration");


        if(!InternetConnection.isConnected())
        {
            reg_exipre_interval =150;
            return;
        }

        //start new register on the main looper
        handler.post(new Runnable() {
            @Override
            public void run() {
              {
                handler.removeCallbacks(this);

                if (!WtlInstance.isInitialized() || WtlInstance.getContext() == null)
                    return;
                {
                    InitUacActionCommand initUacActionCommand = new InitUacActionCommand(useraccount);
                    int requestId = WtlInstance.getServiceHelper().createId();
                    Intent intent = WtlInstance.getServiceHelper().createIntent(WtlInstance.getContext(),
                            initUacActionCommand, requestId);
                    WtlInstance.getServiceHelper().runRequest(requestId, intent);
                }
                {

                    RegisterActionCommand registerActionCommand = new RegisterActionCommand();
                    int requestId = WtlInstance.getServiceHelper().createId();
                    Intent intent = WtlInstance.getServiceHelper().createIntent(WtlInstance.getContext(),
                            registerActionCommand, requestId
                    );
                    WtlInstance.getServiceHelper().runRequest(requestId, intent);
                }
                }
            }
          });

        reg_exipre_interval =150;
    }


    /**
     * Read and written from outside this class; the handlers in this class also set it, as noted
     * on the field.
     */
    public static int getRegExpireInterval() {
        return reg_exipre_interval;
    }

    public static void setRegExpireInterval(int reg_expire_interval) {
        reg_exipre_interval = reg_expire_interval;
    }


    /**
     * True when not registered, as set by the unregister, failure and success handlers.
     */
    public static boolean get_check_reg_timer_by_fail(){
        return check_reg_timer_by_fail;
    }

    /**
     * Exposes whether a fatal-error restart of the stack is under way.
     */
    public static boolean get_sip_statck_reset_status(){
        return sip_stack_reseting;
    }

    /**
     * Sets the same flag the register overloads set, from an in-progress report rather than from a
     * request.
     */
    private static void onRegistrationInProgressHandler(){

        isRegistrationInProgress =true;
        Logger.d("<TAS HA> -- Sip Registration is in progress");
    }


}
