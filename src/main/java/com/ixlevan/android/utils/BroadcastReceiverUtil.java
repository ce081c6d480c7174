/*
 * Registers and unregisters five application-wide broadcast receivers against the application
 * context. Each instance is kept in a static field so the matching unregister call can find it.
 * registerReceivers and unregisterReceivers are synchronized on the class and run their five steps
 * in the same order. Each registration creates a fresh receiver and overwrites its field. Each
 * unregistration skips a null field, logs any exception from the framework and always clears the
 * field, so repeated unregister calls do nothing. Receivers for app-defined actions go through
 * registerAppReceiver, while the calendar and connectivity receivers are registered directly.
 */
package com.ixlevan.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.RcmStatusNotification;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.calendar.CalendarChangeReceiver;
import com.ixlevan.android.gcm.GcmService;
import com.ixlevan.android.wtl.support.VoipConfigurationChangedReceiver;
import com.ixlevan.android.wtl.support.VoipUnavailableReceiver;

public class BroadcastReceiverUtil {

    private static final String TAG = "[RC]BroadcastReceiverUtil";

    private static RcmStatusNotification.NotificationBroadcastReciever notificationReceiver;
    private static VoipUnavailableReceiver voipUnavailableReceiver;
    private static VoipConfigurationChangedReceiver voipConfigReceiver;
    private static CalendarChangeReceiver calendarReceiver;
    private static GcmService.GcmServiceReceiver gcmReceiver;

    /**
     * Pair each call with unregisterReceivers: a second call stores new instances in the fields,
     * and the earlier instances can then no longer be unregistered through this class.
     */
    public synchronized static void registerReceivers() {
        registerNotificationReceiver(IxleVanApp.getAppContext());
        registerVoipUnavailableReceiver(IxleVanApp.getAppContext());
        registerVoipConfigurationReceiver(IxleVanApp.getAppContext());
        registerCalendarChangeReceiver(IxleVanApp.getAppContext());
        registerGcmReceiver(IxleVanApp.getAppContext());
    }


    public synchronized static void unregisterReceivers() {
        unregisterNotificationReceiver(IxleVanApp.getAppContext());
        unregisterVoipUnavailableReceiver(IxleVanApp.getAppContext());
        unregisterVoipConfigurationReceiver(IxleVanApp.getAppContext());
        unregisterCalendarChangeReceiver(IxleVanApp.getAppContext());
        unregisterGcmReceiver(IxleVanApp.getAppContext());
    }

    /**
     * Routes the four VoIP call notification actions to a new RcmStatusNotification receiver,
     * which is registered as not exported where the platform supports that.
     */
    private static void registerNotificationReceiver(Context context) {
        // Register BroadcastReceiver for status notifications.
        notificationReceiver = new RcmStatusNotification.NotificationBroadcastReciever();
        IntentFilter notificationFilter = new IntentFilter();
        notificationFilter.addAction("com.ixlevan.android.intent.action.VOIP_CALLS_NUMBER_CHANGED");
        notificationFilter.addAction("com.ixlevan.android.intent.action.VOIP_NOTIFY_INCOMING_CALL");
        notificationFilter.addAction("com.ixlevan.android.intent.action.VOIP_STOP_NOTIFY_INCOMING_CALL");
        notificationFilter.addAction("com.ixlevan.android.intent.action.ACTION_VOIP_NOTIFY_ALL_CALLS_TERMINATED");
        registerAppReceiver(context, notificationReceiver,
                notificationFilter);
    }

    /**
     * From API 33 (TIRAMISU) the receiver is registered as not exported, so other apps cannot
     * deliver broadcasts to it; earlier versions use the two-argument call.
     */
    private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }


    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered;
     * that case is logged, and the field is still cleared in finally.
     */
    private static void unregisterNotificationReceiver(Context context) {
        try {
            if (notificationReceiver != null)
                context.unregisterReceiver(notificationReceiver);
        } catch (Exception e) {
            Logger3.errorWithStack(TAG, "unregisterRcmStatusNotificationBroadcastReceiver", e);
        } finally {
            notificationReceiver = null;
        }
    }


    /**
     * The VoIP and SIP register actions go to a new VoipUnavailableReceiver.
     */
    private static void registerVoipUnavailableReceiver(Context context) {

        // Register VoIP/Sip unavailable Receiver.
        voipUnavailableReceiver = new VoipUnavailableReceiver();
        IntentFilter voipUnavailableFilter = new IntentFilter();
        voipUnavailableFilter.addAction("com.ixlevan.android.intent.action.ACTION_VOIP_REGISTER");
        voipUnavailableFilter.addAction("com.ixlevan.android.intent.action.ACTION_SIP_REGISTER");
        registerAppReceiver(context, voipUnavailableReceiver,
                voipUnavailableFilter);

    }

    private static void unregisterVoipUnavailableReceiver(Context context) {
        try {
            if (voipUnavailableReceiver != null)
                context.unregisterReceiver(voipUnavailableReceiver);
        } catch (Exception e) {
            Logger3.errorWithStack(TAG, "unregisterVoipUnavailableReceiver", e);
        } finally {
            voipUnavailableReceiver = null;
        }
    }

    /**
     * The configuration, DSCP state, VoIP state and turn-off actions all go to one
     * VoipConfigurationChangedReceiver.
     */
    private static void registerVoipConfigurationReceiver(Context context) {
        voipConfigReceiver = new VoipConfigurationChangedReceiver();
        IntentFilter voipConfigurationFilter = new IntentFilter();
        voipConfigurationFilter.addAction("com.ixlevan.android.intent.action.VOIP_CONFIGURATION_CHANGED");
        voipConfigurationFilter.addAction("com.ixlevan.android.intent.action.VOIP_DSCP_STATE_CHANGED");
        voipConfigurationFilter.addAction("com.ixlevan.android.intent.action.VOIP_STATE_CHANGED");
        voipConfigurationFilter.addAction("com.ixlevan.android.intent.action.VOIP_TURN_OFF");
        registerAppReceiver(context, voipConfigReceiver,
                voipConfigurationFilter);

    }

    private static void unregisterVoipConfigurationReceiver(Context context) {
        try {
            if (voipConfigReceiver != null) {
                context.unregisterReceiver(voipConfigReceiver);
            }
        } catch (Exception e) {
            Logger3.errorWithStack(TAG, "unregisterVoipConfigurationChangeReceiver", e);
        } finally {
            voipConfigReceiver = null;
        }
    }

    /**
     * Registers only on API 26 (O) and later; on older versions nothing is registered and the
     * field stays null. The filter matches PROVIDER_CHANGED for content URIs of the
     * com.android.calendar authority with priority 1000, and it is registered without the flag
     * that registerAppReceiver adds.
     */
    private static void registerCalendarChangeReceiver(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            calendarReceiver = new CalendarChangeReceiver();

            IntentFilter calendarChangeFilter = new IntentFilter();
            calendarChangeFilter.addAction("android.intent.action.PROVIDER_CHANGED");
            calendarChangeFilter.addDataScheme("content");
            calendarChangeFilter.addDataAuthority("com.android.calendar", null);
            calendarChangeFilter.setPriority(1000);
            context.registerReceiver(calendarReceiver, calendarChangeFilter);
        }
    }

    /**
     * Mirrors the version check in registerCalendarChangeReceiver, so older versions never touch
     * the field.
     */
    private static void unregisterCalendarChangeReceiver(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            try {
                if (calendarReceiver != null) {
                    context.unregisterReceiver(calendarReceiver);
                }
            } catch (Exception e) {
                Logger3.errorWithStack(TAG, "unregisterCalendarChangeReceiver", e);
            } finally {
                calendarReceiver = null;
            }
        }
    }


    private static void registerGcmReceiver(Context context) {
        // Register receiver to handle network change.
        gcmReceiver = new GcmService.GcmServiceReceiver();
        // Listens for the connectivity change action and is registered directly rather than
        // through registerAppReceiver.
        IntentFilter gcmIntentfilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
        context.registerReceiver(gcmReceiver, gcmIntentfilter);

    }

    private static void unregisterGcmReceiver(Context context) {
        try {
            if (gcmReceiver != null) {
                context.unregisterReceiver(gcmReceiver);
            }
        } catch (Exception e) {
            Logger3.errorWithStack(TAG, "unregisterGcmServiceRegister", e);
        } finally {
            gcmReceiver = null;
        }
    }
}
