/*
 * Mirrors the high-priority hooks for the regular subscription, storing its record in
 * GeneralSettings with the true argument and keeping its own static in-flight and re-subscribe
 * flags. Unlike the high-priority class, it also updates the polling state through UpdatePolicy.
 * The second argument is false after a subscription is stored and true after a subscribe fails.
 */
package com.ixlevan.android.service.gcm;

import android.text.TextUtils;

import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.response.GcmSubscribeResponse;
import com.ixlevan.android.utils.UpdatePolicy;

public class RegularGcmSubscription extends GcmSubscriptionBase {
    /**
     * Static and volatile, so all instances of this class share these flags and see each other's
     * writes across threads.
     */
    private static volatile boolean requestExecuting = false;
    private static volatile boolean needReSubscription = false;

    public RegularGcmSubscription(RestRequestFactory service) {
        super(service,"GcmSubscriptionRegular");
    }

    @Override
    void saveSubscribeResponse(GcmSubscribeResponse response) {
        String id = response.getId();
        String expiresIn = response.getExpiresIn();
        String expirationTime = response.getExpirationTime();
        GeneralSettings.getInstance().setSubscribeId(id, true);
        // A non-numeric or missing expiresIn throws here, leaving the expiration time, request
        // time, pending record and polling state unchanged.
        GeneralSettings.getInstance().setExpiredIn(Long.parseLong(expiresIn), true);
        GeneralSettings.getInstance().setExpirationTime(expirationTime, true);
        GeneralSettings.getInstance().setSubscribeLastRequestTime(System.currentTimeMillis(), true);
        // Any pending unsubscribe record is dropped once a new subscription is stored.
        GeneralSettings.getInstance().setGcmUnsubscribeInfo("", true);

        // Runs last, only after every subscription field has been saved.
        UpdatePolicy.updatePollingState(IxleVanApp.getAppContext(), false, false, 0);
    }

    @Override
    void setRequestExecuting(boolean executing) {
        requestExecuting = executing;
    }

    @Override
    boolean isRequestExecuting() {
        return requestExecuting;
    }

    @Override
    boolean isNeedReSubscription() {
        return needReSubscription;
    }

    @Override
    void setNeedReSubscription(boolean shouldReSubscribe) {
        needReSubscription = shouldReSubscribe;
    }

    @Override
    void notifySubscribeFailed() {
        // Called from subscribe()'s failure callback, before the in-flight flag is cleared.
        UpdatePolicy.updatePollingState(IxleVanApp.getAppContext(), true, false, 0);
    }

    @Override
    void saveUnsubscribeInfo(String string) {
        GeneralSettings.getInstance().setGcmUnsubscribeInfo(string, true);
    }

    @Override
    void clearSubscribeData() {
        GeneralSettings.getInstance().setSubscribeLastRequestTime(0, true);
        GeneralSettings.getInstance().setExpiredIn(0, true);
        GeneralSettings.getInstance().setSubscribeId("", true);
        GeneralSettings.getInstance().setExpirationTime("", true);
        // The token is shared with the high-priority class, so clearing it here stops subscribe()
        // for both kinds until a new token is stored.
        GeneralSettings.getInstance().setGcmToken("");
    }

    @Override
    boolean isRegularSubscription() {
        // Makes the request factory build the regular kind of subscription.
        return true;
    }

    @Override
    String getSubscribeId() {
        return GeneralSettings.getInstance().getSubscribeId(true);
    }

    @Override
    boolean hasSubscribeId() {
        return !TextUtils.isEmpty(GeneralSettings.getInstance().getSubscribeId(true));
    }

    @Override
    long getSubscribeTime() {
        return GeneralSettings.getInstance().getSubscribeLastRequestTime(true);
    }

    @Override
    String getExpirationTime() {
        return GeneralSettings.getInstance().getExpirationTime(true);
    }

    @Override
    long getRenewInterval() {
        return GeneralSettings.getInstance().getExpiredIn(true);
    }

    @Override
    String getUnsubscribeInfo() {
        return GeneralSettings.getInstance().getGcmUnsubscribeInfo(true);
    }
}
