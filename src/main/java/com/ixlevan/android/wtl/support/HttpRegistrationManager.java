/*
 * Singleton that runs HTTP registration and turns its result into a SIP account that the WTL stack
 * then registers. startHttpRegistration creates an HttpRegisterImpl on first use, attaches a
 * listener and starts it once the database is open and the VoIP, user and 911 terms checks pass.
 * On success the listener builds an AccountAuthority, and applyAccount saves it and posts SIP
 * registration work to the main-thread handler. On failure it either schedules a retry with a
 * doubling delay or disposes WTL. Retries run DelayedRegistrationTask on the same handler, which
 * calls startHttpRegistration again, and dispose stops the register and removes that pending task
 * before dropping the instance.
 */
package com.ixlevan.android.wtl.support;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.sip.result.SipErrorCodes;
import com.lorsatec.android.sip.service.AccountInfo;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.EncryptionUtils;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.model.httpRegister.DSCPConfiguration;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.AccountAuthority;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.RegistrationManager;
import com.ixlevan.wtl.internal.RcRegistrationManager;
import com.ixlevan.wtl.service.command.DisposeUacActionCommand;
import com.ixlevan.wtl.utils.AccountManagment;

/**
 * HTTP registration manager.
 */
public class HttpRegistrationManager {

    /**
     * Held until dispose clears it; the next getInstance then builds a fresh manager, whose retry
     * delay starts again at 5 seconds.
     */
    private static HttpRegistrationManager instance;

    private static final String LOGTAG = "[RC]HttpRegistrationManager";

    /**
     * Null until the first startHttpRegistration on an open database; isHttpRegistrationActive
     * reports false while it is null.
     */
    private HttpRegister httpRegister;

    /**
     * UI thread handler.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Next retry delay in milliseconds, doubled by nextRetryDelay up to a 160000 ms cap and
     * changed only inside that synchronized method.
     */
    private volatile long retryDelay = 5000;

    /**
     * One shared Runnable, used as the key for postDelayed and removeCallbacks so that only one
     * retry is pending at a time, and as the lock object around the activity checks.
     */
    private DelayedRegistrationTask delayedRegistrationTask = new DelayedRegistrationTask();

    /**
     * Built with the application context when the singleton is created, so IxleVanApp must have
     * its context before the first getInstance call.
     */
    private ConnectionInfoManager networkChecker = new ConnectionInfoManager(IxleVanApp.getAppContext());

    /**
     * Synchronized on the class, so concurrent first callers share one instance.
     */
    public static synchronized HttpRegistrationManager getInstance() {
        if (instance == null) {
            instance = new HttpRegistrationManager();
        }
        return instance;
    }

    /**
     * Uses the same class lock as getInstance; the register is stopped and the pending retry
     * cancelled before the reference is dropped.
     */
    public static synchronized void dispose() {
        if (instance != null) {
            if (instance.httpRegister != null) {
                instance.httpRegister.stop();
            }
            instance.removeDelayHttpRegistration();
            instance = null;
        }
    }

    private HttpRegistrationManager() {
    }

    /**
     * Creates the register and wires its callbacks; it is reached only from startHttpRegistration,
     * under the instance lock, while httpRegister is still null.
     */
    private void initHttpRegistration() {
        Logger3.info(LOGTAG, "parsed apiVersion:" + RcmProviderHelper.getRestServerVersion(IxleVanApp.getAppContext()));

        Logger3.error(LOGTAG, "initHttpRegister: RestHttpRegister");

        httpRegister = new HttpRegisterImpl();

        httpRegister.setListener(new HttpRegister.Listener() {

            @Override
            public void onCompleted(final AccountInfo httpRegAccountInfo) {
                    Logger3.info(LOGTAG, "onCompleted.");

                    // A completion without account data is handled as an account-adding failure:
                    // the stored account is removed and a retry is scheduled, or WTL is disposed.
                    if (httpRegAccountInfo == null) {
                        handleHttpRegFailure(HttpRegisterImpl.HttpRegisterResult.HTTP_REG_FAILED_ADDING_ACCOUNT, SipErrorCodes.StatusCode.PJSIP_SC_HTTP_REG_FAILED_ACCOUNT_STATUS_CODE_EXTENDED);
                    } else {


                        AccountAuthority newAccount = new AccountAuthority(httpRegAccountInfo.getDisplayName(), httpRegAccountInfo.getDomain(), httpRegAccountInfo.getSipServer(),
                                httpRegAccountInfo.getSipUser(), httpRegAccountInfo.getTransport(), httpRegAccountInfo.getOutboundProxy(), httpRegAccountInfo.getAuthId(),
                                httpRegAccountInfo.getOwnerId(), httpRegAccountInfo.getCallerId(), httpRegAccountInfo.getPassword(), AccountAuthority.MediaMode.PLAIN.name(), httpRegAccountInfo.getExpires(), httpRegAccountInfo.getRetryCount(), httpRegAccountInfo.getPriority(), httpRegAccountInfo.getCodecs());
                        // The token names the media mode, so "secure" becomes SECURE through
                        // toUpperCase and valueOf. A null token keeps the PLAIN mode passed to the
                        // constructor. An unknown value throws IllegalArgumentException, and the
                        // mode is then taken from the transport: SECURE for "tls" and PLAIN
                        // otherwise.
                        try {
                            if (httpRegAccountInfo.getToken() != null) {
                                newAccount.setMediaMode(AccountAuthority.MediaMode.valueOf(httpRegAccountInfo.getToken().toUpperCase()));
                            }
                        } catch (IllegalArgumentException e) {
                            Logger3.debugWithException(LOGTAG, "error set media mode", e);
                            if ("tls".equals(newAccount.getTransport())) {
                                newAccount.setMediaMode(AccountAuthority.MediaMode.SECURE);
                            } else {
                                newAccount.setMediaMode(AccountAuthority.MediaMode.PLAIN);
                            }
                        }
                        applyAccount(newAccount);
                    }
                }


            @Override
            public void onFailed() {
                    Logger3.error(LOGTAG, "HTTP Reg onFailed: " + NetworkUtils.getRegion(IxleVanApp.getAppContext()));

                    // Retries only while VoIP is fully enabled, the device is connected and
                    // encryption is not required; otherwise the SIP stack is torn down on the main
                    // thread.
                    if (RcmProviderHelper.isVoipFullyEnabled(IxleVanApp.getAppContext()) && networkChecker.isConnected() && !EncryptionUtils.isEncryptionRequired(IxleVanApp.getAppContext())) {
                        Logger3.error(LOGTAG, "HTTP Reg Failed: Failed. Delete account and delay HTTP Reg.");
                        // The retry is scheduled first, so the account applied below is used until
                        // the next HTTP attempt.
                        startDelayHttpRegistration();

                        Context context = IxleVanApp.getAppContext();
                        AccountAuthority newAccount = AccountManagment.getAccount(context);

                        String transportType = RcmProviderHelper.getTransportType(context);
                        // A fallback account is built from provider settings only when none is
                        // stored, a transport type is set and the SIP flag is on; a stored account
                        // is reapplied as it is.
                        if (!TextUtils.isEmpty(transportType) && RcmProviderHelper.isVoipSipFlagEnabled(context) && (newAccount == null)) {
                            Logger3.warn(LOGTAG, "HTTP Reg Failed: account exist in DB, save account to AccountManagment.");

                            String mediaMode = AccountAuthority.MediaMode.PLAIN.name();
                            if ("tls".equals(transportType)) {
                                mediaMode = AccountAuthority.MediaMode.SECURE.name();
                            }
                            // The PIN is appended as an extension unless it is empty or
                            // numerically zero. For example, account number "5551234" with PIN
                            // "12" gives login "5551234*12", while PIN "0" or "00" adds nothing.
                            String pin = RcmProviderHelper.getPin(context).trim();
                            String extension = "";
                            if (!TextUtils.isEmpty(pin) && (Integer.parseInt(pin) != 0)) {
                                extension = "*" + pin;
                            }
                            String login = RcmProviderHelper.getAccountNumber(context).trim() + extension;
                            String password = RcmProviderHelper.getSipPassword(context).trim();
                            DSCPConfiguration dscpConfig = RcmProviderHelper.getServerDscpConfiguration(context);
                            newAccount = new AccountAuthority(login, password, RcmProviderHelper.getHttpRegInstanceId(context), RcmProviderHelper.getSipProvider(context), RcmProviderHelper.getSipOutboundProxy(context),
                                    RcmProviderHelper.getSipOutboundProxyBackup(context), RcmProviderHelper.getSipOutboundProxyIpv6Backup(context),
                                    RcmProviderHelper.getPreCallOptionsProxy(context), transportType, mediaMode,
                                    dscpConfig.getDscpSignaling(), dscpConfig.getDscpVoice(),
                                    RcmProviderHelper.getSwitchBackInterval(context), RcmProviderHelper.getSipErrorCodes(context));
                        }

                        // With no account at all, VoIP is flagged unavailable instead of SIP
                        // registration being started.
                        if (newAccount != null) {
                            applyAccount(newAccount);
                        } else {
                            RcmProviderHelper.setVoipUnavailable(IxleVanApp.getAppContext(), true);
                        }
                    } else {
                        Logger3.error(LOGTAG, "HTTP Reg Failed: Failed. Stop stack.");

                        // Disposal is posted to the main-thread handler, and
                        // WtlInstance.isInitialized is checked only when the task runs.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (WtlInstance.isInitialized()) {
                                    WtlInstance.dispose();
                                }
                            }
                        });
                    }
                }

        });
    }

    /**
     * Synchronized like startHttpRegistration, so the check cannot interleave with the creation of
     * the register.
     */
    public synchronized boolean isHttpRegistrationActive() {
        return (httpRegister != null) ? httpRegister.isActive() : false;
    }

    public synchronized void startHttpRegistration() {

        // Nothing happens before the provider database is open; a later call, such as the delayed
        // retry, has to try again.
        if (RCMProviderBase.isDatabaseOpen()) {
            if (httpRegister == null) {
                initHttpRegistration();
            }

            Context context = IxleVanApp.getAppContext();

            // Starts only when the account flag is on, the user has VoIP or incoming calls
            // enabled, the 911 terms are accepted for the brand, and no registration is already
            // running, so repeated calls never start a second one.
            if (RcmProviderHelper.isVoipAccountFlagEnabled(context)
                    && (RcmProviderHelper.isUserVoipEnabled(context) || RcmProviderHelper.isUserIncomingCallsEnabled(context))
                    && GeneralSettings.getInstance().isTos911Accepted(UserInfoUtils.getBrandId2(context))
                    && !isHttpRegistrationActive()) {
                httpRegister.start();
            }
        }
    }

    /**
     * Handle HTTP registration failure.
     */
    private void handleHttpRegFailure(final HttpRegisterImpl.HttpRegisterResult status, final SipErrorCodes.StatusCode code) {
        Logger3.error("[RC]Validation", "HTTP Reg Failed:code:" + code.getCode() + "; " + NetworkUtils.getRegion(IxleVanApp.getAppContext()));

        // Same gate as onFailed, except that VoIP is checked with isVoipEnabledForTos; when it
        // passes, the stored account is deleted before the retry is scheduled.
        if (networkChecker.isConnected() && !EncryptionUtils.isEncryptionRequired(IxleVanApp.getAppContext()) && RcmProviderHelper.isVoipEnabledForTos(IxleVanApp.getAppContext())) {
            Logger3.error("[RC]Validation", "HTTP Reg Failed: Failed. Delete account and delay HTTP Reg.");

            removeAccount(IxleVanApp.getAppContext());
            startDelayHttpRegistration();
        } else {
            Logger3.error("[RC]Validation", "HTTP Reg Failed: Failed. Stop stack.");

            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (WtlInstance.isInitialized()) {
                        WtlInstance.dispose();
                    }
                }
            });
        }
    }

    /**
     * Saves the new account if it differs from the stored one, then posts SIP registration to the
     * main thread. The change flags and the switch-back decision are computed before saving,
     * because after saving the stored account would already equal the new one.
     */
    private void applyAccount(AccountAuthority newAccount) {
        boolean needSwitchBackToPrimaryProxies = false;
        AccountAuthority account = AccountManagment.getAccount(IxleVanApp.getAppContext());

        // Switching back to the primary proxies is needed only when the stored account is on the
        // backup proxy set with a non-positive interval and the new account's interval is also
        // non-positive, for example stored 0 and new -1; a positive new interval clears the need.
        if ((account != null) && (account.getSwitchBackInterval() <= 0) && !AccountManagment.shouldUsePrimaryProxy(IxleVanApp.getAppContext())) {
            Logger.w("<TAS HA> -- Current switch back interval is invalid And we're using backup proxy set");
            if ((newAccount.getSwitchBackInterval() <= 0)) {
                Logger.w("<TAS HA> -- New switch back interval is also invalid. Try to switch back primary proxy set");
                needSwitchBackToPrimaryProxies = true;
            }
        }


        boolean accountChanged = AccountManagment.isAccountChanged(IxleVanApp.getAppContext(), newAccount);
        boolean mediaModeChanged = AccountManagment.isAccountMediaModeChanged(IxleVanApp.getAppContext(), newAccount);
        if (accountChanged) {
            AccountManagment.saveAccount(IxleVanApp.getAppContext(), newAccount);
        } else {
            Logger3.verbose(LOGTAG, "Account is not changed, don't need to save again");
        }

        // The provisioning sync time is recorded for every applied account, including unchanged
        // ones.
        GeneralSettings.getInstance().setFetchSipProvisionLastSyncTime(System.currentTimeMillis());

        Logger3.info(LOGTAG, "onRequestComplete, starting SIP registration");
        {
            final boolean finalAccountChanged = accountChanged;
            final boolean finalNeedSwitchBackToPrimaryProxies = needSwitchBackToPrimaryProxies;
            final boolean finalMediaModeChanged = mediaModeChanged;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // VoIP and network state are read when the task runs on the main thread, not
                    // when it was posted.
                    boolean isVoIPEnable = RcmProviderHelper.isVoipFullyEnabled(IxleVanApp.getAppContext());
                    boolean isValidCurrentNetwork = networkChecker.isConnected();
                    if (isVoIPEnable && finalNeedSwitchBackToPrimaryProxies) {
                        Logger3.verbose(LOGTAG, "Need to switch back to primary proxy set");
                    } else {
                        Logger3.verbose(LOGTAG, ((isVoIPEnable && isValidCurrentNetwork) ? "Need" : "No need") + " to start SIP registration, because isVoIPEnable=" + isVoIPEnable + ", isValidCurrentNetwork=" + isValidCurrentNetwork);
                    }
                    // On the switch-back path, WTL is initialized with the primary proxies forced
                    // on if it is down or disposing; otherwise the running stack is asked to
                    // switch to the primary set.
                    if (isVoIPEnable && finalNeedSwitchBackToPrimaryProxies) {
                        if (isValidCurrentNetwork) {
                            PhoneManager.processPostponedGCMMessages(IxleVanApp.getAppContext());
                        }
                        if (!WtlInstance.isInitialized() || WtlInstance.isDisposingState()) {
                            Logger3.verbose(LOGTAG, "WTL instance is not initialized or is disposted. Initializing wtl ...");
                            AccountManagment.setUsePrimaryProxy(IxleVanApp.getAppContext(), true);
                            WtlInstance.initialize(IxleVanApp.getAppContext(), true);
                        } else {
                            RcRegistrationManager.trySwitchToPrimaryProxySet(true);
                        }
                    } else if (isVoIPEnable && isValidCurrentNetwork) {
                        PhoneManager.processPostponedGCMMessages(IxleVanApp.getAppContext());

                        Logger3.verbose(LOGTAG, "Start SIP registration");
                        if (!WtlInstance.isInitialized() || WtlInstance.isDisposingState()) {
                            Logger3.verbose(LOGTAG, "WTL instance is not initialized or is disposted. Initializing wtl ...");
                            WtlInstance.initialize(IxleVanApp.getAppContext(), true);
                        } else {
                            // The UAC is rebuilt through DisposeUacActionCommand only when no call
                            // is in progress and the account or its media mode changed; during a
                            // call the current UAC is kept.
                            if (PhoneManager.calls().size() == 0) {
                                if (finalMediaModeChanged || finalAccountChanged) {
                                    if (finalMediaModeChanged) {
                                        Logger3.verbose(LOGTAG, "Media Mode is changed, need to reinitialize UAC");
                                    } else if (finalAccountChanged) {
                                        Logger3.verbose(LOGTAG, "Account is changed, need to reinitialize UAC");
                                    }

                                    int requestId = WtlInstance.getServiceHelper().createId();
                                    Intent intent = WtlInstance.getServiceHelper().createIntent(WtlInstance.getContext(),
                                            new DisposeUacActionCommand(), requestId);
                                    WtlInstance.getServiceHelper().runRequest(requestId, intent);
                                }
                            }
                            // An unchanged account that is already registered only reports
                            // completion. Otherwise registration starts with the account read back
                            // from storage, which is the just-saved one when it changed.
                            if (PhoneManager.registrationManager().isRegistred() && !finalAccountChanged) {
                                Logger3.verbose(LOGTAG, "Account is already registered. Notify Register completed");
                                RcRegistrationManager.NotifyRegisterCompleted();
                            } else {
                                Logger3.verbose(LOGTAG, "Account is not registered or account is changed. Try to start registration process ...");
                                AccountAuthority account = AccountManagment.getAccount(IxleVanApp.getAppContext());
                                PhoneManager.registrationManager().register(account, (RegistrationManager.IncomingCallCallback) null);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Schedules at most one retry on the main thread and skips it while a registration is active;
     * removeCallbacks before postDelayed replaces any pending retry instead of adding a second
     * one.
     */
    protected void startDelayHttpRegistration() {
        long taskStartInterval = 0;
        boolean needStartTask = false;
        // Locks are taken in this order: delayedRegistrationTask first, then the instance lock
        // held by isHttpRegistrationActive and nextRetryDelay.
        synchronized (delayedRegistrationTask) {
            if (!isHttpRegistrationActive()) {
                needStartTask = true;
                taskStartInterval = nextRetryDelay();
            }
        }
        if (needStartTask) {
            Logger3.error(LOGTAG, "startDelayHttpRegistration HTTP Registration delay start Interval(sec):" + taskStartInterval);
            handler.removeCallbacks(delayedRegistrationTask);
            handler.postDelayed(delayedRegistrationTask, taskStartInterval);
        } else {
            Logger3.error(LOGTAG, "startDelayHttpRegistration HTTP Registration delay is in progress.");
        }
    }

    /**
     * Returns the current delay and doubles the stored one; once the stored value reaches 160000
     * it is pinned there and 160000 is returned on every later call.
     */
    private synchronized long nextRetryDelay() {
        /* delays grow 5 sec, 10 sec, 20 sec, 40 sec, 80 sec and stay at 160 sec */

        long result = 160000L;
        if (retryDelay >= 160000L) {
            retryDelay = 160000L;
        } else {
            result = retryDelay;
            retryDelay *=  2;
        }

        Logger3.error("[RC]Validation", "getHTTPRegDelayedTimeout:" + result + " next " + retryDelay);
        return result;
    }

    /**
     * The pending retry is cancelled in every case; the activity check only affects logging.
     */
    protected void removeDelayHttpRegistration() {
        boolean wasActive = false;
        synchronized (delayedRegistrationTask) {
            if (isHttpRegistrationActive()) {
                wasActive = true;
            }
        }
        if (wasActive) {
            Logger3.warn(LOGTAG, "removeDelayHttpRegistration: was is in progress");
        } else {
            Logger3.verbose(LOGTAG, "removeDelayHttpRegistration: was not is in progress");
        }
        handler.removeCallbacks(delayedRegistrationTask);
    }

    private void removeAccount(Context context) {
        AccountManagment.removeAccount(context);
    }

    /**
     * Posted by startDelayHttpRegistration onto the main-thread handler. The activity check only
     * selects the log level, because startHttpRegistration itself skips the start while a
     * registration is running.
     */
    private class DelayedRegistrationTask implements Runnable {

        @Override
        public void run() {
            boolean wasActive = false;
            synchronized (delayedRegistrationTask) {
                if (isHttpRegistrationActive()) {
                    wasActive = true;
                }
            }
            if (wasActive) {
                Logger3.verbose(LOGTAG, "HttpReg on delay (stopped)");
            } else {
                Logger3.warn(LOGTAG, "HttpReg on delay (was not is in progress)");
            }
            startHttpRegistration();
        }
    }
}
