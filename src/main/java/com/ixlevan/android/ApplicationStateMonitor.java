/*
 * Tracks which activities are started to decide whether the app is in the foreground, after
 * register adds this object as the Application's activity lifecycle callback. onActivityStarted
 * and onActivityStopped add or remove weakly held activities and then call updateState, which
 * treats a non-empty set as foreground. Only on a transition does updateState notify listeners,
 * run pending BLF and presence refreshes, reinitialise the service and check HTTP registration, in
 * that order. Each of those later steps does work only when entering the foreground. The pending
 * flags are set from outside through the setters and used up on the next foreground entry.
 */
package com.ixlevan.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.lorsatec.android.logging.Logger2;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.presence.PresenceAPI;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.wtl.support.HttpRegistrationManager;
import com.ixlevan.wtl.WtlInstance;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;

/**
 * This class provide the way to monitor the states of the application.
 * It is used keep track of the foreground / background transitions
 * of the application.
 */
public class ApplicationStateMonitor implements Application.ActivityLifecycleCallbacks {

    /**
     * INSTANCE is created on the first getInstance call, and JVM class initialisation makes that
     * creation happen once even with concurrent callers.
     */
    private static class SingletonHolder {
        public static final ApplicationStateMonitor INSTANCE = new ApplicationStateMonitor();
    }

    public interface ApplicationStateListener {
        void onEnterForeground();

        void onEnterBackground();
    }

    private boolean isForeground;
    private boolean blfRefreshPending;
    private boolean presenceRefreshPending;
    /**
     * Listeners are held weakly, and entries whose referent was collected are skipped when
     * notifying rather than removed.
     */
    private HashSet<WeakReference<ApplicationStateListener>> listeners;
    /**
     * Started activities are held weakly so tracking never keeps an activity alive; an empty set
     * means background.
     */
    private HashSet<WeakReference<Activity>> activities;

    public static ApplicationStateMonitor getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private ApplicationStateMonitor() {
        listeners = new HashSet<>();
        activities = new HashSet<>();
    }

    public void register(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    public boolean isForeground() {
        return isForeground;
    }

    private void updateState() {

        // Passing null matches only references whose activity was collected, so stale entries are
        // pruned before emptiness is tested; otherwise a collected activity would keep the app
        // counted as foreground.
        untrackActivity(null);

        boolean newState = !activities.isEmpty();
        // Acts only on a real transition, so repeated starts while already in the foreground
        // trigger no refreshes.
        if (isForeground != newState) {
            isForeground = newState;
            notifyStateChanged();
            handleForegroundRefresh();
            reInitService();
            checkHttpRegister();
        }

    }

    private void notifyStateChanged() {
        Logger2.debug("[RC]ApplicationState", "Application State Changed: enter "
                + (isForeground ? "foreground" : "background"));
        for (WeakReference<ApplicationStateListener> listenerRef : listeners) {
            if (listenerRef.get() != null) {
                if (isForeground)
                    listenerRef.get().onEnterForeground();
                else
                    listenerRef.get().onEnterBackground();
            }
        }
        // refresh the presence state when enter foreground
        if (isForeground) {
            Logger2.debug("[RC]ApplicationState", "Do presence API request.");
            requestPresenceStatus();
        }
    }

    private void trackActivity(Activity activity) {
        // Compares by identity because WeakReference does not override equals, so the HashSet
        // alone would accept the same activity twice.
        for (WeakReference<Activity> activityRef : activities) {
            if (activityRef.get() == activity)
                return;
        }
        activities.add(new WeakReference<Activity>(activity));
    }

    private void untrackActivity(Activity activity) {
        // also drops references whose activity has been collected
        Iterator<WeakReference<Activity>> iter = activities.iterator();
        while (iter.hasNext()) {
            WeakReference<Activity> activityRef = iter.next();
            // Either a collected referent or the given activity causes removal, done through the
            // iterator so the set can be changed while it is being walked.
            if (activityRef.get() == null || activityRef.get() == activity) {
                iter.remove();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger2.debug("[RC]ApplicationState", "Start activity " + activity.getClass().getName());
        // The old instance's stop during a configuration change is skipped below, so it stays
        // tracked until onActivityDestroyed removes it and the set does not empty mid-rotation.
        if (!activity.isChangingConfigurations()) {
            trackActivity(activity);
            // Adding an activity can only move the app from background to foreground, so the state
            // is re-evaluated only when it is currently background.
            if (!isForeground)
                updateState();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger2.debug("[RC]ApplicationState", "Stop activity " + activity.getClass().getName());

        if (!activity.isChangingConfigurations()) {
            untrackActivity(activity);
            // Removing an activity can only move the app from foreground to background, so
            // re-evaluation is needed only while it is foreground.
            if (isForeground)
                updateState();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Removes the destroyed activity without calling updateState, so isForeground is
        // re-evaluated only on start and stop events.
        untrackActivity(activity);
    }

    public void setBlfRefreshPending(boolean blfRefreshPending) {
        this.blfRefreshPending = blfRefreshPending;
    }

    public void setPresenceRefreshPending(boolean presenceRefreshPending) {
        this.presenceRefreshPending = presenceRefreshPending;
    }

    private void refreshBlf() {
        RestApis.syncBlfList();
    }

    private void refreshPresence() {
        requestPresenceStatus();
        RestApis.fetchBlfListPresence();
    }

    /**
     * Refreshes the current user's presence using the mailbox id from UserSettings and the account
     * user id read through the app context.
     */
    private void requestPresenceStatus() {
        UserSettings userSettings = UserSettings.getInstance();
        long mailboxId = userSettings.getCurrentMailboxId();
        PresenceAPI.refreshSinglePresenceStatus(IxleVanApp.getAppContext(), mailboxId, UserInfoUtils.getAccountUserId(IxleVanApp.getAppContext()));
    }

    private void handleForegroundRefresh() {
        // Each pending flag is cleared after its refresh runs, so a request raised while in the
        // background is honoured once, on the next foreground entry.
        if (isForeground) {
            // if pending, refresh blf list
            if (blfRefreshPending) {
                Logger2.debug("[RC]ApplicationState", "Enter foreground, do BLF refresh ");
                refreshBlf();
                setBlfRefreshPending(false);
            }
            // if pending, refresh the current user's presence status and the presence of the blf list
            if (presenceRefreshPending) {
                Logger2.debug("[RC]ApplicationState", "Enter foreground, do presence refresh ");
                refreshPresence();
                setPresenceRefreshPending(false);
            }
        }
    }

    private void reInitService() {
        if (isForeground) {
            WtlInstance.reInitServiceIfNeeded();
        }
    }


    /**
     * When ForeGround && FetchSipProvision_LastSyncTime  > MinPollingInterval
     *    => HttpRegister - 从BG to FG的时候
     *
     */
    private void checkHttpRegister() {

        // Do HttpRegister when FG and FetchSipProvision_LastSyncTime > MinPollingInterval
        if (isForeground){

            Logger3.verbose("[RC]ApplicationState", "Checking whether need to do HttpRegister when from BG to FG.");

            // Elapsed milliseconds since the stored SIP provisioning sync time; a stored 0 gives
            // the current epoch time, which exceeds the one-hour cap and so starts registration.
            long lastSyncInterval = System.currentTimeMillis() - GeneralSettings.getInstance().getFetchSipProvisionLastSyncTime();
            long defaultPollinTimeMillisecond = 60*60*1000; // 60 miniutes
            long minPollingIntervalSeconds = RcmProviderHelper.getPollingInterval(IxleVanApp.getAppContext());
            // The provider value is in seconds and is converted here to milliseconds for the
            // comparison below.
            long minPollingIntervalMillisecond = minPollingIntervalSeconds*1000;

            // The threshold is clamped to one hour: a non-positive or larger value becomes
            // 3,600,000 ms, so 7200 s becomes one hour while 600 s stays 600,000 ms.
            if (
                    (minPollingIntervalMillisecond <= 0)
                    || (minPollingIntervalMillisecond >= defaultPollinTimeMillisecond)
                    ) {
                minPollingIntervalMillisecond = defaultPollinTimeMillisecond;
            }

            // Example: with a 600 s interval and a last sync 15 minutes ago, 900,000 > 600,000 and
            // HTTP registration starts; a sync 5 minutes ago does not.
            if (lastSyncInterval > minPollingIntervalMillisecond){
                Logger3.verbose("[RC]ApplicationState", "startRegistHttpRegisterWhenFromBGToFG");
                HttpRegistrationManager.getInstance().startHttpRegistration();
            }
        }
    }
}
