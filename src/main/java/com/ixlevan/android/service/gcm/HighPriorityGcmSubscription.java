/*
 * Implements the subscription hooks for the non-regular kind, keeping its record in
 * GeneralSettings with the false argument where the regular class passes true. The in-flight and
 * re-subscribe flags are static, so every instance of this class shares one pair while the regular
 * class has its own. An in-flight request of one kind therefore never blocks the other kind.
 */
package com.ixlevan.android.service.gcm;

import android.text.TextUtils;

import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.service.RestRequestFactory;
import com.ixlevan.android.service.response.GcmSubscribeResponse;

public class HighPriorityGcmSubscription extends GcmSubscriptionBase {
    /**
     * volatile makes a write from a callback thread visible to the next check on another thread.
     */
    private static volatile boolean requestExecuting = false;
    private static volatile boolean needReSubscription = false;

    public HighPriorityGcmSubscription(RestRequestFactory service) {
        super(service, "GcmSubscriptionHighPriority");
    }

    @Override
    void saveSubscribeResponse(GcmSubscribeResponse response) {
        String id = response.getId();
        String expiresIn = response.getExpiresIn();
        String expirationTime = response.getExpirationTime();
        GeneralSettings.getInstance().setSubscribeId(id, false);
        // Long.parseLong throws NumberFormatException on a missing or non-numeric value, in which
        // case the expiration time, request time and record reset below are never written.
        GeneralSettings.getInstance().setExpiredIn(Long.parseLong(expiresIn), false);
        GeneralSettings.getInstance().setExpirationTime(expirationTime, false);
        GeneralSettings.getInstance().setSubscribeLastRequestTime(System.currentTimeMillis(), false);
        // Storing a new subscription drops any pending unsubscribe record.
        GeneralSettings.getInstance().setGcmUnsubscribeInfo("", false);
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

    /**
     * A failed subscribe triggers no follow-up for this kind.
     */
    @Override
    void notifySubscribeFailed() { }

    @Override
    void saveUnsubscribeInfo(String string) {
        GeneralSettings.getInstance().setGcmUnsubscribeInfo(string, false);
    }

    @Override
    void clearSubscribeData() {
        GeneralSettings.getInstance().setSubscribeLastRequestTime(0, false);
        GeneralSettings.getInstance().setExpiredIn(0, false);
        GeneralSettings.getInstance().setSubscribeId("", false);
        GeneralSettings.getInstance().setExpirationTime("", false);
        // Also empties the single GCM token that subscribe() reads for either kind.
        GeneralSettings.getInstance().setGcmToken("");
    }

    @Override
    boolean isRegularSubscription() {
        // Makes the request factory build the non-regular kind of subscription.
        return false;
    }

    @Override
    String getSubscribeId() {
        return GeneralSettings.getInstance().getSubscribeId(false);
    }

    @Override
    boolean hasSubscribeId() {
        return !TextUtils.isEmpty(GeneralSettings.getInstance().getSubscribeId(false));
    }

    @Override
    long getSubscribeTime() {
        return GeneralSettings.getInstance().getSubscribeLastRequestTime(false);
    }

    @Override
    String getExpirationTime() {
        return GeneralSettings.getInstance().getExpirationTime(false);
    }

    @Override
    long getRenewInterval() {
        return GeneralSettings.getInstance().getExpiredIn(false);
    }

    @Override
    String getUnsubscribeInfo() {
        return GeneralSettings.getInstance().getGcmUnsubscribeInfo(false);
    }
}
