/*
 * Runs HTTP registration of the VoIP device through HttpRegisterService and turns the server
 * response into stored provider settings and a SIP account for the listener. start() installs a
 * callback and sends the request; the callback passes the result to onRegisterSuccess or
 * onRegisterFailure unless cancel() was called in the meantime. Success applies the SIP flags,
 * saves instance id, polling interval, error codes, DSCP values and the TLS certificate, and
 * builds the account from the first TLS or TCP entry. Failure feeds the error to retryPolicy and
 * either restarts at once or waits for SessionStateReceiver to see the session become AUTHORIZED.
 * The atomic flags are shared between callers, the service callback and the receiver.
 */
package com.ixlevan.android.wtl.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestErrorResponse;
import com.lorsatec.android.restapi.RestSessionState;
import com.lorsatec.android.restapi.RestSessionStateChange;
import com.lorsatec.android.sip.service.AccountInfo;
import com.lorsatec.android.sip.service.SipCredentials;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.model.httpRegister.DSCPConfiguration;
import com.ixlevan.android.model.httpRegister.SipFlags;
import com.ixlevan.android.model.httpRegister.SipInfo;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.register.HttpRegisterService;
import com.ixlevan.android.service.response.RestHttpRegisterResponse;
import com.ixlevan.android.voip.SipAccountConfig;
import com.ixlevan.android.voip.SipCredentialsSource;
import com.ixlevan.wtl.WtlInstance;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * HTTPRegister implementation.
 * Interacts with server and handle the responce.
 *
 */
public class HttpRegisterImpl implements HttpRegister {

    private static final String TAG = "[RC]RestHttpRegister";
    /**
     * True from start() until a response has been handled or the service refused the request;
     * isActive() reports it.
     */
    private AtomicBoolean registering = new AtomicBoolean(false);
    private AtomicBoolean handlingResponse = new AtomicBoolean(false);
    /**
     * Set by cancel() and checked only when a response arrives: a canceled response is dropped and
     * resetFlags() runs, so the request itself is not stopped.
     */
    private AtomicBoolean canceled = new AtomicBoolean(false);
    /**
     * Set when the receiver restarts after re-authorization, so that a failure of that restarted
     * request is not passed to retryPolicy again.
     */
    private AtomicBoolean retried = new AtomicBoolean(false);
    /**
     * Set when service.register() returns false; the next AUTHORIZED broadcast then starts
     * registration once and clears it.
     */
    private AtomicBoolean needsRegisterOnAuthorized = new AtomicBoolean(false);

    /**
     * Decides on failure whether to restart at once (handled, no re-authorization) or after the
     * session is authorized again (handled and re-authorizing).
     */
    private RegistrationErrorHandler retryPolicy = new RegistrationErrorHandler(IxleVanApp.getAppContext());
    private SessionStateReceiver stateReceiver = new SessionStateReceiver();

    HttpRegister.Listener listener;

    /**
     * Registers the receiver on the application context; stop() must be called to unregister it,
     * and is harmless to call twice because it nulls the field.
     */
    public HttpRegisterImpl() {
        IntentFilter filter = new IntentFilter("com.ixlevan.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION");
        IxleVanApp.getAppContext().registerReceiver(stateReceiver, filter);
    }

    @Override
    public boolean isActive() {
        return registering.get();
    }

    /**
     * Registers on external server
     *
     */
    @Override
    public void start() {
        Logger3.error(TAG, "startHttpRegister");
        registering.set(true);
        canceled.set(false);
        // Each start() replaces the service callback, so only the latest start() receives results.
        HttpRegisterService service = (HttpRegisterService) ServiceFactory.getInstance().getService(HttpRegisterService.class.getName());
        service.setListener(new HttpRegisterService.Callback() {
            @Override
            public void onResponse(RestHttpRegisterResponse responce) {
                Logger3.info(TAG, "onHttpRegisterSuccessed, isCanceled: " + canceled.get());
                if (canceled.get()) {
                    resetFlags();
                    return;
                }

                onRegisterSuccess(responce);
            }

            @Override
            public void onError(RestErrorResponse errorResponse) {
                Logger3.info(TAG, "onHttpRegisterFailed, isCanceled: " + canceled.get());
                if (canceled.get()) {
                    resetFlags();
                    return;
                }

                onRegisterFailure(errorResponse);
            }
        });
        // A false return means no request went out; registering is cleared and the receiver
        // retries on the next AUTHORIZED session state.
        if (!service.register(IxleVanApp.getAppContext(), "TLS")) {
            registering.set(false);
            needsRegisterOnAuthorized.set(true);
        }
    }

    /**
     * Cancels the progress
     *
     */
    public void cancel() {
        // Has the same effect as set(true); the flag stays set until a response arrives or start()
        // clears it.
        canceled.compareAndSet(false, true);
    }

    @Override
    public void stop() {
        cancel();
        if (stateReceiver != null) {
            IxleVanApp.getAppContext().unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    private void resetFlags() {
        canceled.set(false);
        registering.set(false);
    }

    /**
     * If applySipFlags reports country blocking or VoIP disabled, nothing is extracted, no result
     * 0 is sent and the listener is not called, but registering and retried are still cleared.
     */
    private void onRegisterSuccess(RestHttpRegisterResponse responce) {
        handlingResponse.compareAndSet(false, true);
        // Must run before toAccountInfo, which reads back the DSCP values this call saves.
        boolean isCanceled = applySipFlags(IxleVanApp.getAppContext(), responce.sipFlags);
        if (!isCanceled) {
            SipAccountConfig voipConfig = extractVoipConfig(responce);
            // Result 0 is broadcast even when no TLS or TCP entry produced a config.
            sendRegisterResult(0);

            if (listener != null) {
                // Without a TLS or TCP entry there is no config: the listener gets no account.
                listener.onCompleted(voipConfig == null ? null : toAccountInfo(voipConfig));
            }
        }
        registering.set(false);
        retried.set(false);
    }

    /**
     * handleRetry runs first so retryPolicy holds this error's verdict when it is checked at the
     * end, after the listener has already been told of the failure.
     */
    private void onRegisterFailure(RestErrorResponse errorResponse) {
        handlingResponse.compareAndSet(true, false);
        handleRetry(errorResponse);
        handleVoipUnavailable();
        sendRegisterResult(1);
        if (listener != null) {
            listener.onFailed();
        }
        registering.compareAndSet(true, false);
        handlingResponse.compareAndSet(true, false);

        // at this point error must be handled and I don't need to reAuthorise session
        if (retryPolicy.isHandled() && !retryPolicy.isReAuthorizing()) {
            Logger3.info(TAG, "onFailed need  retry and don't need reAuthorize");
            // Reset before start() so the restarted request begins with a clean policy.
            retryPolicy.reset();
            start();
        }
    }

    /**
     * Example: an error that needs re-authorization is handled here; the receiver then sets
     * retried and restarts. If that restarted request fails too, this branch resets the policy
     * instead of handling the new error. A null error with retried false changes nothing.
     */
    private void handleRetry(RestErrorResponse errorResponse) {
        if (retried.get()) {
            Logger3.info(TAG, "onFailed already retried");
            retryPolicy.reset();
            retried.set(false);
        } else if (errorResponse != null) {
            Logger3.info(TAG, "onFailed processError");
            retryPolicy.handleError(errorResponse);
        }
    }

    /**
     * When the server-side VoIP flag is off, VoIP is marked unavailable; otherwise only the
     * current state is logged.
     */
    private void handleVoipUnavailable() {
        if (!RcmProviderHelper.isVoipSipFlagEnabled(IxleVanApp.getAppContext())) {
            Logger3.verbose(TAG, "onFailed() setVoipzUnavailable");
            RcmProviderHelper.setVoipUnavailable(IxleVanApp.getAppContext(), true);
        } else {
            Logger3.verbose(TAG, "onFailed() isVoipUnavailable: " + RcmProviderHelper.isVoipUnavailable(IxleVanApp.getAppContext()));
        }
    }

    /**
     * responce.device must be non-null. An empty instance id leaves the previously saved one in
     * place.
     */
    private SipAccountConfig extractVoipConfig(RestHttpRegisterResponse responce) {
        SipAccountConfig voipConfig = null;
        Context context = IxleVanApp.getAppContext();
        if (RcmProviderHelper.isUserVoipEnabled(context)) {
            Logger3.verbose(TAG, "onFinished() before if(RCMProviderHelper.isVoipSwitchedOn_UserVoip(m_context))= true");
        }
        String serverInstanceId = responce.device.id;

        if (!TextUtils.isEmpty(serverInstanceId)) {
            // write data to DB
            RcmProviderHelper.saveHttpRegInstanceId(context, serverInstanceId);
        }

        // set poll time in RcProvider DB
        RcmProviderHelper.setPollingInterval(context, responce.pollingInterval);
        // Error codes are stored joined by ";", so {"408","503"} becomes "408;503"; a null or
        // empty array stores "" to clear old codes.
        if (responce.sipErrorCodes != null && responce.sipErrorCodes.length > 0) {
            RcmProviderHelper.setSipErrorCodes(context, TextUtils.join(";", responce.sipErrorCodes));
        } else {
            RcmProviderHelper.setSipErrorCodes(context, "");
        }

        SipInfo[] sipInfo = responce.sipInfo;
        if (sipInfo != null && sipInfo.length > 0) {

            SipInfo tlsSip = null;
            String backup = "";
            // The first TLS or TCP entry wins, while each UDP entry overwrites backup, so the last
            // UDP proxy is kept. For entries UDP p1, TLS p2, TCP p3, UDP p4, tlsSip is the TLS
            // entry and backup is p4.
            for (int i = 0; i < sipInfo.length; i++) {
                SipInfo info = sipInfo[i];
                if ((tlsSip == null) && ("TLS".equals(info.transport) || "TCP".equals(info.transport))) {
                    tlsSip = info;
                }
                if ("UDP".equals(info.transport)) {
                    backup = info.outboundProxy;
                }
            }

            if (tlsSip != null) {
                // The domain falls back to the chosen entry's own outbound proxy when there is no
                // UDP entry or its proxy is null or empty.
                voipConfig = toVoipConfig(tlsSip, (backup == null || backup.isEmpty()) ? tlsSip.outboundProxy : backup);
            }
        }
        return voipConfig;
    }

    /**
     * Applies sip flags.
     *
     */
    private boolean applySipFlags(Context context, SipFlags sipFlags) {
        Logger3.verbose(TAG, "HTTP-REG:SIP Flags, CountryBlocked:" + sipFlags.voipCountryBlocked + ", voipFeatureEnabled: " + sipFlags.voipFeatureEnabled + ", DSCPFeatureEnabled: " + sipFlags.dscpEnabled);
        boolean makeCanceled = false;
        // Boolean.valueOf yields true only for "true" in any letter case; null or empty counts as
        // not blocked.
        boolean voipCountryBlock = TextUtils.isEmpty(sipFlags.voipCountryBlocked) ? false : Boolean.valueOf(sipFlags.voipCountryBlocked);

        if (voipCountryBlock) {
            RcmProviderHelper.setVoipCountryBlocking(context, true);
            RcmProviderHelper.setVoipUnavailable(context, true);

            // Disposal is posted to the main looper and runs later, skipped if the instance is not
            // initialized or is already being disposed.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (WtlInstance.isInitialized()
                            && !WtlInstance.isDisposingState()) {
                        WtlInstance.dispose();
                    }
                }
            });

            // Result 2 marks country blocking; since makeCanceled is set, result 0 is not sent for
            // this response.
            sendRegisterResult(2);
            makeCanceled = true;
        } else {
            RcmProviderHelper.setVoipCountryBlocking(IxleVanApp.getAppContext(), false);
        }

        // Save sip flags
        if (!"true".equalsIgnoreCase(sipFlags.voipFeatureEnabled)) {
            RcmProviderHelper.setVoipEnabledSipFlagHttpReg(context, false);
            Logger3.error(TAG, "HTTPRegister. VoIP disabled on service. Stop SIP stack. ");
            makeCanceled = true;
        } else {
            RcmProviderHelper.setVoipEnabledSipFlagHttpReg(context, true);
        }

        DSCPConfiguration dscpInfo = new DSCPConfiguration();
        if (sipFlags.dscpEnabled) {
            dscpInfo.setDscpSignaling(sipFlags.dscpSignaling);
            dscpInfo.setDscpVideo(sipFlags.dscpVideo);
            dscpInfo.setDscpVoice(sipFlags.dscpVoice);
            dscpInfo.setDscpEnabled(true);
        } else {
            // Zeros are stored when DSCP is off so earlier server values do not linger.
            dscpInfo.setDscpSignaling(0);
            dscpInfo.setDscpVideo(0);
            dscpInfo.setDscpVoice(0);
            dscpInfo.setDscpEnabled(false);
        }
        RcmProviderHelper.saveServerDscpConfiguration(context, dscpInfo);

        return makeCanceled;
    }

    /**
     * Case-sensitive: only exactly "TLS" gives "secure"; "tls", "TCP" and "UDP" give "plain".
     */
    private String transportType(String transport) {
        return TextUtils.equals(transport, "TLS") ? "secure" : "plain";
    }

    /**
     * Besides building the config, this persists the SIP username and password and the chosen TLS
     * certificate with its version.
     */
    private SipAccountConfig toVoipConfig(SipInfo info, String domain) {
        //info : get the information from restful request
        SipAccountConfig voipConfig = new SipAccountConfig(IxleVanApp.getAppContext());
        voipConfig.setPassword(info.outboundProxy);
        RcmProviderHelper.saveSipPassword(IxleVanApp.getAppContext(), info.password);
        RcmProviderHelper.saveSipUsername(IxleVanApp.getAppContext(), info.username);
        // info.transport must be non-null here.
        String transport = info.transport.toLowerCase();

        //NOTE - NOTE
        //Here proxy = transport type
        voipConfig.setProxy(transport);

        String proxy = info.outboundProxy;

        // Example: outbound proxy "host:5091" with transport TLS gives "host:5091;transport=tls";
        // UDP or any other transport leaves the proxy unchanged.
        if ("tcp".equals(transport)) {
            proxy = proxy + ";transport=tcp";
        } else if ("tls".equals(transport)) {
            proxy = proxy + ";transport=tls";
        }

        //NOTE - NOTE
        //Here proxy = outboundproxy+transport
        voipConfig.setPort(proxy);
        voipConfig.setUserId(info.outboundProxyIPv6);

        voipConfig.setDomain(domain);
        voipConfig.setRegistrar(info.outboundProxyBackup);
        voipConfig.setAuthName(info.outboundProxyIPv6Backup);
        voipConfig.setTransportType(info.switchBackInterval);

        // Proxy can be null only when the outbound proxy is null and the transport is neither tcp
        // nor tls, since concatenation would otherwise produce a non-null string.
        if (proxy == null) {
            Logger3.error(TAG, "< !!!!!!!!!!!!!!!    ***********************   !!!!!!!!!!!!!!!!!!!!!");
            Logger3.error(TAG, "< HttpRegistration: Successfull PROXY IS NULL ");
            Logger3.error(TAG, "< !!!!!!!!!!!!!!!    ***********************   !!!!!!!!!!!!!!!!!!!!!");
        } else {
            if (SharedState.debugEnabled) {
                Logger3.error(TAG, "< HttpRegistration: Successfull (delete/add account) proxy: " + proxy);
            }
        }

        voipConfig.setPassword(info.domain);

        voipConfig.setSipProxy(transportType(info.transport));

        String cert = info.certificate;
        // A bare base64 body is wrapped as PEM: a CRLF after every 64 characters, plus header and
        // footer. A 130-character body becomes lines of 64, 64 and 2 characters.
        if ((cert != null) && (cert.length() > 0) && !cert.startsWith("-----BEGIN CERTIFICATE-----\r\n")) {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("-----BEGIN CERTIFICATE-----\r\n");
            stringBuilder.append(cert.replaceAll("(.{64})", "$1\r\n"));
            stringBuilder.append("\r\n-----END CERTIFICATE-----");
            cert = stringBuilder.toString();
        }
        // Version 0 is used for a certificate from the response or from the asset; a certificate
        // from the database keeps its stored version.
        int certVersion = 0;
        if (cert == null || cert.isEmpty()) {
            //NOTE - If no certificate, default certificate to be assigned!

            Logger3.warn(TAG, "HttpRegistration: No TLS Certificate in respond, get it from DB.");
            cert = RcmProviderHelper.getSipTlsCert(IxleVanApp.getAppContext());
            certVersion = RcmProviderHelper.getSipTlsCertVersion(IxleVanApp.getAppContext());
            if (cert == null || cert.isEmpty()) {
                Logger3.warn(TAG, "HttpRegistration: No TLS Certificate in DB, load the default certificate from asset file.");
                // read cert from asset
                AssetManager assetManager = IxleVanApp.getAppContext().getAssets();
                // Asset lines are rejoined with CRLF. On IOException cert keeps the database
                // value, which may be null or empty, and that value is still saved below.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(assetManager.open("rc-ops-sbc-ca.cert.pem")))) {
                    StringBuilder responseStrBuilder = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        responseStrBuilder.append(line).append("\r\n");
                    }
                    cert = responseStrBuilder.toString();
                    certVersion = 0;
                } catch (IOException e) {
                    Logger3.errorWithStack(TAG, "HttpRegistration: Read rc-ops-sbc-ca.cert.pem from Asset error", e);
                }
            }
        }
        // Saving the chosen certificate lets a later response without one reuse it from the
        // database.
        RcmProviderHelper.setSipTlsCert(IxleVanApp.getAppContext(), cert);
        RcmProviderHelper.setSipTlsCertVersion(IxleVanApp.getAppContext(), certVersion);
        voipConfig.setSipRealm(cert);
        //NOTE - NOTE
        //Here above SipRealm = certificate
        return voipConfig;
    }

    /**
     * Combines stored credentials, stored DSCP values, switch-back interval and error codes with
     * fields of the freshly built config.
     */
    private AccountInfo toAccountInfo(SipAccountConfig voipConfig) {
        AccountInfo info = new AccountInfo();
        SipCredentials acc = new SipCredentialsSource(IxleVanApp.getAppContext());
        DSCPConfiguration dscp = RcmProviderHelper.getServerDscpConfiguration(IxleVanApp.getAppContext());
        String accountData = "Register Ext:" + acc.getUserName() + " inst [" + acc.getServer() + "]";

        Logger3.verbose(TAG, "getAccountInfo " + accountData);
        // The account is built from these in HttpRegistrationManager: display name = SIP user,
        // domain = password, SIP server = authorization id, SIP user = host, transport = proxy,
        // outbound proxy = IPv6 proxy, auth id = backup proxy, owner id = IPv6 backup proxy,
        // caller id = pre-call options proxy, password = transport.
        info.setDisplayName(acc.getUserName());
        info.setAuthName(acc.getUserName());
        info.setDomain(acc.getPassword());
        info.setOutboundProxy(voipConfig.getUserId());
        info.setSipServer(acc.getServer());

        info.setToken(voipConfig.getSipProxy());
        info.setSipUser(voipConfig.getSipProvider());

        info.setAuthId(voipConfig.getDomain());
        info.setTransport(voipConfig.getPort());

        info.setOwnerId(voipConfig.getAuthName());
        info.setCallerId(voipConfig.getTransport());
        info.setPassword(voipConfig.getAuthRealm());

        // These come from the DSCP configuration saved by applySipFlags, so they are zero when the
        // last flags had DSCP off.
        info.setExpires(dscp.getDscpSignaling());
        info.setRetryCount(dscp.getDscpVoice());

        info.setPriority(RcmProviderHelper.getSwitchBackInterval(IxleVanApp.getAppContext()));
        info.setCodecs(RcmProviderHelper.getSipErrorCodes(IxleVanApp.getAppContext()));

        Logger3.verbose(TAG, "getAccountInfo SIP service: " + info.getSipServerUri()
                + " SIP proxy: " + info.getSipUserUri());
        return info;
    }

    /**
     * This file sends 0 for success, 1 for failure and 2 for country blocking.
     */
    private void sendRegisterResult(int resultCode) {
        Intent intent = new Intent("com.ixlevan.android.intent.action.ACTION_VOIP_REGISTER");
        intent.putExtra("com.ixlevan.android.intent.action.EXTRA_HTTP_REGISTER_RESULT", resultCode);
        IxleVanApp.getAppContext().sendBroadcast(intent);
    }

    /**
     * Acts only on AUTHORIZED; a missing state extra gives a null state and is ignored.
     */
    private class SessionStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && Objects.equals(intent.getAction(), "com.ixlevan.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION")) {
                Logger3.info(TAG, "onReceive(), needResend: " + retryPolicy.isHandled()
                        + ", needReAuth: " + retryPolicy.isReAuthorizing());
                RestSessionStateChange stateChange = intent.getParcelableExtra("com.ixlevan.android.restapi.REST_SESSION_STATE_TAG");
                RestSessionState newState = stateChange != null ? stateChange.getState() : null;
                Logger3.info(TAG, "onReceive(), new session state:" + newState);
                if (newState == RestSessionState.AUTHORIZED) {
                    // The re-authorization branch sets retried so that a failure of the restarted
                    // request is not handled as a new error; the deferred branch clears its flag
                    // so it fires once.
                    if (retryPolicy.isHandled() && retryPolicy.isReAuthorizing()) {
                        retried.compareAndSet(false, true);
                        retryPolicy.reset();
                        start();
                    } else if(needsRegisterOnAuthorized.get()) {
                        needsRegisterOnAuthorized.set(false);
                        retryPolicy.reset();
                        start();
                    }
                }
            }
        }
    }

    /**
     * Pairs each registration status with a numeric code and its log text.
     */
    public enum HttpRegisterResult {
        //RegisterStatus
        HTTP_REG_OK(0, "HTTPREG OK"),
        HTTP_REG_INVALID_CREDENTIAL(1,  "HTTPREG FAILED INVALID_CREDENTIAL"),
        HTTP_REG_FAILED(2,  "HTTPREG FAILED"),
        HTTP_REG_FAILED_ADDING_ACCOUNT(3, "HTTPREG FAILED ADDING_ACCOUNT"),
        HTTP_REG_UNKNOWN(4, "HTTPREG UNKNOWN STATUS");

        private final int code;
        private final String message;

        HttpRegisterResult(final int value, final String message) {
            code = value;
            this.message = message;
        }
    };
}
