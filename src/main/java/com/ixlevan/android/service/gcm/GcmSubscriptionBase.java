/*
 * Keeps one push subscription alive on a REST service. subscribe() and renewSubscription() send
 * requests built by the RestRequestFactory and store the result through abstract hooks, while
 * needsRenewal() and subscribeIfExpired() use stored times to decide when to send them.
 * Unsubscribing runs on an AsyncTask that first trades a refresh token for an access token, then
 * sends an HTTP DELETE; a retryable failure is stored as "subscribeId,refreshToken" so that
 * retryPendingUnsubscribe() can send it later. Subclasses own all state, including the in-flight
 * flag that makes subscribe, renew and needsRenewal back off while a request runs.
 */
package com.ixlevan.android.service.gcm;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.AccessTokenResult;
import com.lorsatec.android.restapi.CommonHttpRequest;
import com.lorsatec.android.restapi.CustomizedSSLSocketFactory;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.common.RestUtils;
import com.ixlevan.android.EnvConfig;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.gcm.GcmLog;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;
import com.ixlevan.android.service.response.GcmSubscribeResponse;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Common process for gcm subscription.
 */

public abstract class GcmSubscriptionBase {
    /**
     * Builds the subscribe and renew requests; the DELETE used for unsubscribing is built directly
     * in doUnsubscribe() instead.
     */
    private RestRequestFactory service = null;
    /**
     * Passed to every log call, so the logs of the two subclasses can be told apart.
     */
    private String logTag = null;

    public GcmSubscriptionBase(RestRequestFactory service, String logTag) {
        this.service = service;
        this.logTag = logTag;
    }

    /**
     * Subscribes to GCM push notifications with the stored GCM token.
     */
    public void subscribe() {
        // Returns before touching the in-flight flag, so a later call can still go ahead.
        if (!GcmSubscribeService.isGoogleServiceAvailable()) {
            GcmLog.logError(logTag, "Gcm google play service unavailable");
            return;
        }

        // A request already in flight wins: this call is dropped, not queued.
        if (isRequestExecuting()) {
            GcmLog.logError(logTag, "do subscribe isRequestExecuting == true");
            return;
        } else {
            GcmLog.logError(logTag, "do subscribe isRequestExecuting == " + isRequestExecuting());
        }

        String gcmToken = GeneralSettings.getInstance().getGcmToken();
        // With a null or empty token nothing is sent and the flag is never set.
        if (TextUtils.isEmpty(gcmToken)) {
            GcmLog.logError(logTag, "do subscribe  GcmSubscription token = null");
            return;
        }

        // Set before the request is built so that a second subscribe() or renewSubscription()
        // arriving meanwhile is dropped; every listener callback clears it again.
        setRequestExecuting(true);
        Context context = IxleVanApp.getAppContext();
        // The subclass decides, through isRegularSubscription(), which kind of subscription the
        // request asks for.
        RcRestRequest<GcmSubscribeResponse> req = service.createGcmSubscribeRequest(gcmToken, isRegularSubscription());
        req.registerOnRequestListener(new RcRestRequest.OnRequestListener<GcmSubscribeResponse>() {
            @Override
            public void onSuccess(RcRestRequest<GcmSubscribeResponse> request, GcmSubscribeResponse response) {
                GcmLog.logDebug(logTag, "doSubscribeRequest  success id=" + response.getId());
                // Stores the id, expiry and request time through the subclass; needsRenewal()
                // reads these values later.
                saveSubscribeResponse(response);
                // Cleared before unsubscribe(true) below, because the subscribe() that follows the
                // unsubscribe would otherwise be dropped by the in-flight check.
                setRequestExecuting(false);

                // If any re-subscription request attempted during subscription request, then re-subscribe
                if (isNeedReSubscription()) {
                    // Reset first, so the subscribe that follows does not trigger yet another
                    // unsubscribe when it succeeds.
                    setNeedReSubscription(false);
                    Logger3.info(logTag, "onSuccess(): mNeedReSubscription = true");
                    // Removes the fresh subscription and, because shouldReSubscribe is true,
                    // subscribes again once the token fetch or DELETE has finished.
                    unsubscribe(true);
                }
            }

            @Override
            public void onFail(RcRestRequest<GcmSubscribeResponse> request, int errorCode) {
                GcmLog.logError(logTag, "doSubscribeRequest onFail errorCode=" + errorCode);
                // Lets the subclass react to the failure before the flag is cleared.
                notifySubscribeFailed();
                setRequestExecuting(false);
            }

            @Override
            public void onComplete(RcRestRequest<GcmSubscribeResponse> request) {
                GcmLog.logDebug(logTag, "doSubscribeRequest onComplete");
                // Clears the flag again; clearing it twice does no harm.
                setRequestExecuting(false);
            }
        });
        GcmLog.logDebug(logTag, "doSubscribeRequest request");
        req.executeRequest(context);
    }

    /**
     * Renews the subscription through the subscription API, or subscribes anew
     * when no subscription id is stored.
     */
    public void renewSubscription() {
        // Unlike subscribe(), this returns without logging.
        if (!GcmSubscribeService.isGoogleServiceAvailable()) return;

        if (isRequestExecuting()) {
            GcmLog.logError(logTag, "doRenewSubscriptionRequest isRequestExecuting == true");
            return;
        } else {
            GcmLog.logError(logTag, "doRenewSubscriptionRequest isRequestExecuting == " + isRequestExecuting());
        }

        String gcmToken = GeneralSettings.getInstance().getGcmToken();
        Context context = IxleVanApp.getAppContext();
        if (TextUtils.isEmpty(gcmToken)) {
            GcmLog.logError(logTag, "doRenewSubscriptionRequest token = null");
            return;
        }

        // Held while the stored id is read, and cleared at once on the fallback path below.
        setRequestExecuting(true);
        String subscribeId = getSubscribeId();
        if (TextUtils.isEmpty(subscribeId)) {
            GcmLog.logError(logTag, "doRenewSubscriptionRequest subscribeId = null, do subscribe instead of renew.");
            // Must be cleared before subscribe(), which drops any call made while the flag is set.
            setRequestExecuting(false);
            subscribe();
        } else {
            GcmLog.logDebug(logTag, "doRenewSubscriptionRequest subscribeId=" + subscribeId);
            // The renew request carries no token; the stored subscribe id is passed only when the
            // request is executed.
            RcRestRequest<GcmSubscribeResponse> req = service.createRenewSubscribeRequest();
            req.registerOnRequestListener(new RcRestRequest.OnRequestListener<GcmSubscribeResponse>() {
                @Override
                public void onSuccess(RcRestRequest<GcmSubscribeResponse> request, GcmSubscribeResponse response) {
                    GcmLog.logDebug(logTag, "renew subscribe  success id=" + response.getId());
                    // Uses the same hook as a new subscription, so a renewal also resets the
                    // request time and expiry that needsRenewal() checks.
                    saveSubscribeResponse(response);
                    setRequestExecuting(false);
                }

                @Override
                public void onFail(RcRestRequest<GcmSubscribeResponse> request, int errorCode) {
                    GcmLog.logError(logTag, "renew subscribe onFail register errorCode=" + errorCode);
                    // Cleared first so the fallback subscribe() is not dropped; a failed renewal
                    // therefore turns into a fresh subscription with the current token.
                    setRequestExecuting(false);
                    subscribe();
                }

                @Override
                public void onComplete(RcRestRequest<GcmSubscribeResponse> request) {
                    GcmLog.logDebug(logTag, "renew subscribe  onComplete send broadcast");
                    setRequestExecuting(false);
                }
            });
            GcmLog.logDebug(logTag, "RenewSubscriptionRequest request");
            req.executeRequest(context, subscribeId);
        }
    }

    /**
     * Subscribes when no subscription id is stored and the subscription needs renewal.
     */
    public void subscribeIfNoSubscribeId() {
        // A stored id means nothing is done, even if the subscription is stale; renewal of an
        // existing id is left to subscribeIfExpired(true).
        if (!hasSubscribeId()) {
            subscribeIfExpired(false);
        }
    }

    /**
     * Sends nothing unless needsRenewal() agrees; stillRenew chooses renewSubscription(), which
     * reuses the stored id, over subscribe(), which asks for a new one.
     */
    public void subscribeIfExpired(boolean stillRenew) {
        if (needsRenewal()) {
            if (stillRenew) {
                GcmLog.logDebug(logTag, "do renew due to time is longer then one hour or subscribe expired");
                renewSubscription();
            } else {
                GcmLog.logDebug(logTag, "do subscribe due to time is longer then one hour or subscribe expired");
                subscribe();
            }
        } else {
            GcmLog.logError(logTag, "doSubscribeRequestIfNeed time is less then one hour");
        }
    }

    /**
     * Check whether GCM subscription is expire or not.
     * 1. Base on timestamp to check whether subscribe is expiration.
     * 2. Base on saved expiredInRenewInterval to check whether renew is needed.
     */
    public boolean needsRenewal()
    {
        // An in-flight request counts as fresh, which also stops subscribeIfExpired() from
        // starting a second request.
        if (isRequestExecuting()) {
            return false;
        }

        long now = System.currentTimeMillis();
        long t = getSubscribeTime();

        // Stays 0 when no expiration time is stored, and 0 is always earlier than now, so a
        // missing expiration time always forces renewal.
        long expTime = 0;
        String sExpTime = getExpirationTime();
        if (!TextUtils.isEmpty(sExpTime))
            expTime = RestUtils.iso8601TimeToMilliseconds(sExpTime);
        // Compared directly with the millisecond gap since the last request, and capped at 3600000
        // below, so a stored 7200000 still triggers a request after 3600000 ms.
        long ttl = getRenewInterval();
        // renew at least once an hour
        if (ttl >= 3600000L)
            ttl = 3600000L;

        GcmLog.logDebug(logTag, "Check whether need to renew subscription: " +  t
                + "; needPolling=" + ((now - t) > ttl)
                + "; expirate=" + (expTime < now));

        // Any of three conditions triggers renewal: the subscription has expired, the last request
        // is older than the capped interval, or the last-request time lies in the future, as after
        // the clock is set back. Example: t = 1000000, ttl = 3600000 and now = 4700000 give a gap
        // of 3700000, which exceeds 3600000, so the result is true even if expTime is still ahead.
        return (expTime < now) || (now - t) > ttl || now < t;
    }


    /**
     * Try the unsubscribe request again.
     */
    public void retryPendingUnsubscribe() {
        // Holds "subscribeId,refreshToken" when an unsubscribe failed in a retryable way; an empty
        // value means nothing is pending.
        String unsubscribeInfo = getUnsubscribeInfo();
        if (!TextUtils.isEmpty(unsubscribeInfo)) {
            // The id comes first and the token second, matching the order in which doUnsubscribe()
            // and UnsubscribeTask write them.
            String[] items = unsubscribeInfo.split(",");
            String subscribeId = items[0];
            String refreshToken = items[1];
            // A retry never re-subscribes, whatever the original call asked for.
            startUnsubscribeTask(refreshToken, subscribeId, false);
        }
    }


    /**
     * After the access token is fetched, then do unsubscribe request.
     */
    public void unsubscribe(boolean shouldReSubscribe) {
        // Uses the user's current refresh token and the stored id; if either is empty, the task
        // logs the fact and stops.
        startUnsubscribeTask(UserSettings.getInstance().getRefreshToken(), getSubscribeId(), shouldReSubscribe);
    }

    /**
     * The unsubscribe task will fetch access token, asynchronous task.
     */
    public void startUnsubscribeTask(String tokenCache, String subscribeId, boolean needReSubscription) {
        // The AsyncTask takes only Strings, so the flag travels as "true" or "false" and
        // doInBackground() parses it back with Boolean.valueOf; the argument order is token, id,
        // flag.
        new UnsubscribeTask().execute(tokenCache, subscribeId, String.valueOf(needReSubscription));
    }

    /**
     * Sends the unsubscribe request with an already fetched access token.
     * 1. If the unSubscribe request succeeds or fails for good, clear the unSubscribeInfo.
     * 2. If the unSubscribe request fails with a retryable error, save the subscribeId and token
     * to the unSubscribeInfo for a later retry.
     * 3. If requested, re-subscribe afterwards.
     */
    private void doUnsubscribe(String accessToken, String tokenCache, String subscribeId, boolean shouldReSubscribe) {
        // Runs on the AsyncTask's background thread and is reached only after a successful token
        // fetch.
        Context context = IxleVanApp.getAppContext();
        // With an empty id no request is sent, nothing is saved and no re-subscription happens.
        if (TextUtils.isEmpty(subscribeId)) {
            GcmLog.logError(logTag, "GcmSubscribeService subscribeId = null");
        } else {
            GcmLog.logDebug(logTag, "doUnsubscribeRequest subscribeId=" + subscribeId);
            // For the id "abc", the target is the REST base URL followed by
            // "/restapi/v1.0/subscription/abc".
            String url = EnvConfig.getRestUrl(context) + "/restapi/v1.0/subscription/" + subscribeId;
            DefaultHttpClient client = null;
            try {
                HttpRequestBase request = new HttpDelete(url);
                request.addHeader("Accept", "application/json");
                request.addHeader("Authorization", "Bearer " + accessToken);
                request.addHeader("Accept-Encoding", "gzip,deflate");
                // A new client is created for each call; its connection manager is shut down in
                // the finally block.
                client = new DefaultHttpClient();
                SchemeRegistry registry = client
                        .getConnectionManager().getSchemeRegistry();
                // From API level 21, the library's default SSL factory handles https on port 443;
                // older devices use CustomizedSSLSocketFactory instead.
                if (Build.VERSION.SDK_INT >= 21) {
                    registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
                } else {
                    registry.register(new Scheme("https", new CustomizedSSLSocketFactory(), 443));

                }
                HttpResponse response = g.a(client, request);
                int code = response.getStatusLine().getStatusCode();
                switch (code)
                {
                    // These success codes clear any pending record, so a later
                    // retryPendingUnsubscribe() does nothing.
                    case HttpStatus.SC_OK:
                    case HttpStatus.SC_CREATED:
                    case HttpStatus.SC_NO_CONTENT:
                    case HttpStatus.SC_MULTI_STATUS:
                        GcmLog.logDebug(logTag, "doUnsubscribeRequest success error code=" + code);
                        saveUnsubscribeInfo("");
                        break;
                    // Timeouts, server errors and 429 are treated as temporary: the id and refresh
                    // token are saved so the DELETE can be retried later with a new access token.
                    case HttpStatus.SC_REQUEST_TIMEOUT:
                    case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                    case HttpStatus.SC_BAD_GATEWAY:
                    case HttpStatus.SC_SERVICE_UNAVAILABLE:
                    case HttpStatus.SC_GATEWAY_TIMEOUT:
                    case 429:
                        //will execute this request again
                        GcmLog.logDebug(logTag, "doUnsubscribeRequest will execute this request again error=" + code);
                        saveUnsubscribeInfo(subscribeId + "," + tokenCache);
                        break;
                    // Any other status, such as 401 or 404, clears the record, so the request is
                    // dropped for good.
                    default:
                        //fail and will not request again
                        GcmLog.logDebug(logTag, "doUnsubscribeRequest failed and will not request again error code=" + code);
                        saveUnsubscribeInfo("");
                        break;
                }
                // Re-subscription follows any HTTP status. An exception other than a protocol
                // error keeps the request for a retry and re-subscribes too, as a token fetch that
                // needs a retry does.
                if (shouldReSubscribe) {
                    GcmLog.logDebug(logTag, "doUnsubscribeRequest needReSubscription");
                    subscribe();
                }
                Logger3.verbose(logTag, "doUnsubscribeRequest code=" + code);
            } catch (ClientProtocolException e) {
                Logger3.errorWithStack(logTag, "getClientInfo error", e);
            } catch (Exception e) {
                Logger3.errorWithStack(logTag, "getClientInfo error", e);
                // Any other exception, including I/O failures, keeps the request for a later
                // retry.
                saveUnsubscribeInfo(subscribeId + "," + tokenCache);
                if (shouldReSubscribe) {
                    GcmLog.logDebug(logTag, "doUnsubscribeRequest needReSubscription");
                    subscribe();
                }
            } finally {
                if (client != null) {
                    // Releases the client's connections whatever the outcome.
                    client.getConnectionManager().shutdown();
                }
            }
        }
    }

    /**
     * Fetches an access token from the refresh token off the main thread, then either records the
     * outcome or passes the token to doUnsubscribe().
     */
    private class UnsubscribeTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... args) {
            String tokenCache = args[0];
            String subscribeId = args[1];
            boolean needReSubscription = Boolean.valueOf(args[2]);

            // An empty token or id cancels the task without saving a retry record and without
            // re-subscribing.
            if (TextUtils.isEmpty(tokenCache) || TextUtils.isEmpty(subscribeId)) {
                GcmLog.logError(logTag, "DoLogoutUnSubscribeTask, due to refreshToken or subscribeId is empty, cancel the unsubscribe task");
            } else {
                // A blocking network call, which is why it runs inside doInBackground().
                AccessTokenResult accessTokenResult = CommonHttpRequest.getAccessTokenViaRefreshToken(tokenCache, RestSession.getTokenExpirationInterval());
                // A permanent token failure drops any pending unsubscribe but still carries out
                // the requested re-subscription.
                if (accessTokenResult.getResponseState() == CommonHttpRequest.ResponseState.DONOT_NEED_RETRY) {
                    saveUnsubscribeInfo("");
                    GcmLog.logError(logTag, "DoLogoutUnSubscribeTask fetch access token failed will clear unsubscribeInfo");
                    if (needReSubscription) {
                        GcmLog.logDebug(logTag, "DoLogoutUnSubscribeTask needReSubscription");
                        subscribe();
                    }
                } else if (accessTokenResult.getResponseState() == CommonHttpRequest.ResponseState.NEED_RETRY) {
                    // A temporary failure stores the same "subscribeId,refreshToken" record that a
                    // retryable DELETE failure stores.
                    GcmLog.logError(logTag, "DoLogoutUnSubscribeTask fetch access token failed will not clear unsubscribeInfo");
                    String unsubscribeInfo = subscribeId + "," + tokenCache;
                    saveUnsubscribeInfo(unsubscribeInfo);
                    if (needReSubscription) {
                        GcmLog.logDebug(logTag, "DoLogoutUnSubscribeTask needReSubscription");
                        subscribe();
                    }
                } else if (accessTokenResult.getResponseState() == CommonHttpRequest.ResponseState.SUCCESS) {
                    // Re-subscription is left to doUnsubscribe(); a response state other than the
                    // three checked here leads to no action at all.
                    doUnsubscribe(accessTokenResult.getAccessToken(), tokenCache, subscribeId, needReSubscription);
                }
            }
            return null;
        }
    }

    // Abstract methods, sub class should implement.
    abstract void saveSubscribeResponse(GcmSubscribeResponse response);

    /**
     * The in-flight guard read by subscribe(), renewSubscription() and needsRenewal(); the request
     * listeners clear it.
     */
    abstract void setRequestExecuting(boolean executing);

    abstract boolean isRequestExecuting();

    /**
     * Read only in subscribe()'s success callback, which resets it before re-subscribing.
     */
    abstract boolean isNeedReSubscription();

    abstract void setNeedReSubscription(boolean needReSubscription);

    /**
     * Called when a subscribe fails, before the in-flight flag is cleared.
     */
    abstract void notifySubscribeFailed();

    /**
     * An empty string clears the pending record; any other value has the form
     * "subscribeId,refreshToken" that retryPendingUnsubscribe() splits.
     */
    abstract void saveUnsubscribeInfo(String string);

    abstract void clearSubscribeData();

    /**
     * Passed to the factory whenever a subscribe request is created.
     */
    abstract boolean isRegularSubscription();

    abstract String getSubscribeId();

    abstract boolean hasSubscribeId();

    /**
     * needsRenewal() subtracts this from System.currentTimeMillis(), and also renews if it is
     * later than now.
     */
    abstract long getSubscribeTime();

    /**
     * ISO 8601 text converted by RestUtils; an empty value forces renewal.
     */
    abstract String getExpirationTime();

    /**
     * needsRenewal() caps this value at 3600000.
     */
    abstract long getRenewInterval();

    /**
     * Split by retryPendingUnsubscribe(), which expects the id before the comma.
     */
    abstract String getUnsubscribeInfo();

}
