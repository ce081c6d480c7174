/*
 * Decides when to poll the server and keeps one AlarmManager wakeup alarm armed for the next poll.
 * Events reach handleEvent from callers using the EVENT_ constants or from EventReceiver, which
 * the first getInstance call registers for screen-on and connectivity broadcasts. handleEvent
 * checks the polling switch, the mailbox and the network, then may call performUpdate, which
 * stamps the poll time and hands off to RCMService. It then re-arms the alarm with a delay from
 * computePollInterval. The last-poll and last-message-sent times live in the provider through
 * RcmProviderHelper and drive every timing decision.
 */
package com.ixlevan.android.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.PowerManager;
import android.os.SystemClock;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.common.RestUtils;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.ibo.IboUtils;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.status.PermissionControl;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class UpdatePolicy
{
    /**
     * Created lazily by getInstance and never reset, so EventReceiver is registered once per
     * process.
     */
    private static UpdatePolicy instance;

    private UpdatePolicy()
    {

    }

    /**
     * Synchronized so that concurrent first calls cannot create two instances or register
     * EventReceiver twice.
     */
    public synchronized static UpdatePolicy getInstance()
    {
        if (instance == null)
        {
            instance = new UpdatePolicy();
            new EventReceiver().registerReceiver();
        }

        return instance;
    }

    public void handleEvent(final Context context, int eventId)
    {
        // Checked before anything else: while polling status is 0, every event returns here, so
        // even EVENT_LOGOUT leaves a pending alarm in place.
        if (RcmProviderHelper.getPollingStatus(context) == 0)
        {
            Logger3.error("[RC]UpdatePolicy-poll", "Polling has been switched off");
            return;
        }

        final String eventName = eventName(eventId);

        if (context == null)
        {
            Logger3.error("[RC]UpdatePolicy-poll", "handleEvent : " + eventName + " : error: context is null.");
            return;
        }

        final UserSettings settings = UserSettings.getInstanceFor(context);
        final long mailboxId = settings.getCurrentMailboxId();

        // Mailbox id 0 stops polling by cancelling the alarm until a later event re-arms it.
        if (mailboxId == 0)
        {
            Logger3.error("[RC]UpdatePolicy-poll", "handleEvent : " + eventName + " : invalid mailboxId : stop polling");
            cancelTimer(context);
            return;
        }

        boolean networkConnected = FeatureUtils.isNetworkConnected();

        final long lastMessageSent = RcmProviderHelper.getRcmLastMessageSent(context);
        final long lastPollTime = RcmProviderHelper.getRcmLastPollTime(context);
        final long now = System.currentTimeMillis();

        Logger3.verbose("[RC]UpdatePolicy-poll", "onEvent(), received : " + eventName + " : last-poll:" + lastPollTime + "; current:" + now + "; delta:"
                + (now - lastPollTime) + "; last sent:" + lastMessageSent + "; delta:" + (now - lastMessageSent) + "; net:" + networkConnected);

        // While offline, every event drops the alarm; only a message send is recorded, so the
        // short send-based intervals can apply once the network returns.
        if (!networkConnected)
        {
            Logger3.verbose("[RC]UpdatePolicy-poll", "handleEvent : network not available : cancel timer if required.");
            cancelTimer(context);
            // Sends less than 20 s after the stored time are ignored, so the stored time marks the
            // start of a burst. For example, sends at 0 s, 15 s and 25 s store 0 s and 25 s.
            if (eventId == EVENT_MESSAGE_SENT && now - lastMessageSent >= 20000L)
            {
                Logger3.verbose("[RC]UpdatePolicy-poll", "handleEvent : EVENT_MESSAGE_SENT : storing time.");
                RcmProviderHelper.saveRcmLastMessageSent(context, now);
            }
            return;
        }

        switch (eventId)
        {
        // Boot triggers no immediate update; the first poll comes two minutes later.
        case EVENT_BOOT:
            schedulePollTimer(context, 120000L);
            break;
        case EVENT_MESSAGE_SENT:
            // Uses the same 20 s throttle: a send within 20 s of the stored one neither updates
            // the time nor re-arms the alarm.
            if (now - lastMessageSent >= 20000L)
            {
                RcmProviderHelper.saveRcmLastMessageSent(context, now);
                schedulePollTimer(context, computePollInterval(context));
            }
            break;
        case EVENT_DATA_NETWORK_ON:
            // With a 120000 ms interval, a last poll 100000 ms ago gives a delta of 20000. A last
            // poll 110000 ms ago gives 10000, which is raised to the 20000 floor. A last poll
            // 130000 ms ago, or one stamped in the future, triggers an update at once.
            final long nextUpdateTime = computePollInterval(context);
            if (now > lastPollTime && now - lastPollTime < nextUpdateTime) // we have last update info
            {
                long delta = nextUpdateTime - (now - lastPollTime);
                delta = delta < 20000L ? 20000L : delta;
                Logger3.verbose("[RC]UpdatePolicy-poll", "handleEvent : EVENT_DATA_NETWORK_ON : reschedule timer for : " + delta);
                schedulePollTimer(context, delta);
            }
            else // we do not have valid info. Perform the update now
            {
                performUpdate(context, eventId);
                schedulePollTimer(context, computePollInterval(context));
            }
            break;

        // A timer event always updates and re-arms, so the alarm chain continues until something
        // cancels it.
        case EVENT_TIMER:
            performUpdate(context, eventId);
            schedulePollTimer(context, computePollInterval(context));
            break;
        case EVENT_LOGOUT:
            cancelTimer(context);
            break;
        case EVENT_START:
            // Updates on start only when overdue or when the stored poll time lies in the future,
            // for example after the device clock moved back. Otherwise the existing alarm is left
            // untouched.
            if (now < lastPollTime || now - lastPollTime > computePollInterval(context))
            {
                performUpdate(context, eventId);
                schedulePollTimer(context, computePollInterval(context));
            }
            break;
        case EVENT_LOGIN:
            Logger3.verbose("[RC]UpdatePolicy", "EVENT_LOGIN");
            performUpdate(context, eventId);
            schedulePollTimer(context, computePollInterval(context));
            break;
        case EVENT_BACKLIGHT_ON:
            // Checks polling mode through the application context; with polling mode off, a
            // screen-on event does nothing.
            if (RcmProviderHelper.isRcmPollingEnabled(IxleVanApp.getAppContext()))
            {
                performUpdate(context, eventId);
                schedulePollTimer(context, computePollInterval(context));
            }
            break;
        }
    }

    /**
     * Returns the delay in ms before the next poll. Polling mode off gives 1 h, and messaging off
     * gives 10 min. A send within 2 min gives 20 s and one within 5 min gives 30 s. Otherwise the
     * delay is 10 min with the screen off and the 2 min default with it on. For example, a send 3
     * minutes ago gives 30000.
     */
    private long computePollInterval(final Context context)
    {
        long nextUpdateTime = 120000L;
        final boolean pollingModeOn = RcmProviderHelper.isRcmPollingEnabled(context);

        if (!pollingModeOn)
        {
            nextUpdateTime = 3600000L;

            Logger3.info("[RC]UpdatePolicy-poll", " Next delta : " + nextUpdateTime + " polling state = false");
            return nextUpdateTime;
        }

        boolean messagingEnabled = false;

        // Messaging counts as enabled when either pager receiving or inbound SMS is permitted.
        if (PermissionControl.getInstance().isPagerReceivingEnabled(context) || PermissionControl.getInstance().isInboundSmsEnabled(context))
        {
            messagingEnabled = true;
        }

        final long lastMessageSent = RcmProviderHelper.getRcmLastMessageSent(context);
        final long now = System.currentTimeMillis();

        final android.os.PowerManager pm = (android.os.PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Screen state only matters in the last messaging branch, where a screen that is off
        // stretches an idle 2-minute interval to 10 minutes.
        final boolean screenOn = pm.isScreenOn();

        if (messagingEnabled)
        {
            if (now - lastMessageSent <= 120000L)
            {
                nextUpdateTime = 20000L;
            }
            else if (now - lastMessageSent <= 300000L)
            {
                nextUpdateTime = 30000L;
            }
            else if (!screenOn)
            {
                nextUpdateTime = 600000L;
            }
        }
        else
        {
            nextUpdateTime = 600000L;
        }

        Logger3.info("[RC]UpdatePolicy-poll", " Next delta : " + nextUpdateTime + " (" + BucketUtils.formatDuration(nextUpdateTime) + ") " + "Messaging enabled : "
                + messagingEnabled + " Last Message sent : " + lastMessageSent + " Current time : " + now + " Screen on : " + screenOn + " polling state = "
                + pollingModeOn);

        return nextUpdateTime;
    }

    private void performUpdate(Context context, int eventId)
    {
        Logger3.info("[RC]UpdatePolicy-poll", "performUpdate().");

        // Both guards return without stamping the poll time, but callers still re-arm the alarm,
        // so a blocked update is retried at the next interval.
        if (com.ixlevan.android.ibo.IboUtils.isDialingPlanSelectionRequired())
        {
            Logger3.info("[RC]UpdatePolicy", "dialing plan not selected. Updates disabled");
            return;
        }

        if (RestUtils.validateSession(context) == false)
        {
            Logger3.error("[RC]UpdatePolicy", "Invalid session, return directly");
            return;
        }

        // Update timestamp
        RcmProviderHelper.saveRcmLastPollTime(context, System.currentTimeMillis());
        // The poll time is written before the service is asked to update, so it marks when the
        // attempt was scheduled, not when it finished.
        RCMService.scheduleUpdate(context, eventId);
    }

    /**
     * Event ids for handleEvent; an id missing from its switch does nothing after the network
     * check.
     */
    public static final int EVENT_BOOT = 1;
    public static final int EVENT_MESSAGE_SENT = 2;
    public static final int EVENT_BACKLIGHT_ON = 3;
    public static final int EVENT_DATA_NETWORK_ON = 4;
    public static final int EVENT_TIMER = 5;
    public static final int EVENT_LOGOUT = 6;
    public static final int EVENT_START = 7;
    public static final int EVENT_LOGIN = 8;

    /**
     * Used only for log text; any unlisted id returns "EVENT_UNKNOWN".
     */
    public static String eventName(int id)
    {
        String result;
        switch (id)
        {
        case EVENT_BOOT:
            result = "EVENT_BOOT";
            break;
        case EVENT_MESSAGE_SENT:
            result = "EVENT_MESSAGE_SENT";
            break;
        case EVENT_BACKLIGHT_ON:
            result = "EVENT_BACKLIGHT_ON";
            break;
        case EVENT_DATA_NETWORK_ON:
            result = "EVENT_DATA_NETWORK_ON";
            break;
        case EVENT_LOGOUT:
            result = "EVENT_LOGOUT";
            break;
        case EVENT_START:
            result = "EVENT_START";
            break;
        case EVENT_LOGIN:
            result = "EVENT_LOGIN";
            break;
        case EVENT_TIMER:
            result = "EVENT_TIMER";
            break;
        default:
            result = "EVENT_UNKNOWN";
            break;
        }
        return result;
    }

    /**
     * delta is in ms on the elapsed-realtime clock, so wall-clock changes do not shift the alarm,
     * and the wakeup type wakes the device.
     */
    private synchronized static void schedulePollTimer(final Context context, long delta)
    {
        final long time = SystemClock.elapsedRealtime() + delta;
        Logger3.info("[RC]UpdatePolicy-poll", ".schedulePollTimer(): next " + BucketUtils.formatDuration(delta));

        // Request code 0 with the same explicit intent here, in scheduleNextPoll and in
        // cancelTimer produces matching PendingIntents, so each call replaces or cancels the same
        // alarm.
        final PendingIntent pollIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, RepeatingAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first leaves at most one pending poll alarm.
        am.cancel(pollIntent);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pollIntent);
    }

    /**
     * Same as schedulePollTimer, but the delay is computed from the current state.
     */
    public synchronized static void scheduleNextPoll(Context context)
    {
        // getInstance may register EventReceiver as a side effect. The delay reflects polling
        // mode, messaging and screen state at the moment of this call.
        long delta = getInstance().computePollInterval(context);
        final long time = SystemClock.elapsedRealtime() + delta;
        Logger3.info("[RC]UpdatePolicy-poll", ".schedulePollTimer(): next " + BucketUtils.formatDuration(delta));

        final PendingIntent pollIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, RepeatingAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pollIntent);
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pollIntent);
    }

    /**
     * Public entry to schedulePollTimer with a delay in ms chosen by the caller.
     */
    public synchronized static void scheduleDelayedPoll(Context context, long delta)
    {
        schedulePollTimer(context, delta);
    }

    /**
     * Writes the polling flag only when it changes, then re-arms the alarm. Without
     * rescheduleUpdate, delay is ignored and the interval is computed after the flag write, so
     * disabling polling yields a one-hour alarm.
     */
    public synchronized static void updatePollingState(Context context, boolean enabled, boolean rescheduleUpdate, long delay)
    {
        boolean currentMode = RcmProviderHelper.isRcmPollingEnabled(context);
        if (enabled && !currentMode)
        {
            RcmProviderHelper.setRcmPollingEnabled(context, true);
        }
        else if (!enabled && currentMode)
        {
            RcmProviderHelper.setRcmPollingEnabled(context, false);
        }

        if (rescheduleUpdate)
        {
            scheduleDelayedPoll(context, delay);
        }
        else
        {
            scheduleNextPoll(context);
        }
    }

    /**
     * Builds the same PendingIntent as schedulePollTimer so the cancel matches; with no alarm
     * pending it has no effect.
     */
    private synchronized static void cancelTimer(Context context)
    {
        Logger3.info("[RC]UpdatePolicy-poll", "cancelTimer().");
        final PendingIntent pollIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, RepeatingAlarmReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT);

        final AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pollIntent);
    }

    private static class EventReceiver extends BroadcastReceiver
    {
        /**
         * A single shared worker thread runs broadcasts in arrival order, so handleEvent calls
         * from this receiver never overlap and stay off the main thread.
         */
        private static Executor executor = Executors.newSingleThreadExecutor();

        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            executor.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    // Opens the provider database before handleEvent reads stored times and flags
                    // through RcmProviderHelper.
                    RCMProviderBase.openDatabase();
                    if (intent.getAction().equals(Intent.ACTION_SCREEN_ON))
                    {
                        final UpdatePolicy scheduller = UpdatePolicy.getInstance();
                        scheduller.handleEvent(context, UpdatePolicy.EVENT_BACKLIGHT_ON);
                    }
                    else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION) && FeatureUtils.isNetworkConnected())
                    {
                        // Connectivity changes count only when FeatureUtils reports a connection,
                        // so losing the network is not handled by this receiver.
                        Logger3.error("[RC]PollPolicy.EventReceiver", "EventReceiver : onReceive : CONNECTIVITY_ACTION ");

                        final UpdatePolicy scheduller = UpdatePolicy.getInstance();
                        scheduller.handleEvent(context, UpdatePolicy.EVENT_DATA_NETWORK_ON);
                    }
                }
            });
        }

        private void registerReceiver()
        {
            IntentFilter backlightFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            backlightFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            // Registered on the application context, which keeps it active for the life of the
            // process.
            IxleVanApp.getAppContext().registerReceiver(this, backlightFilter);
        }
    }

}
