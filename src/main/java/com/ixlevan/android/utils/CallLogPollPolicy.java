/*
 * Turns numbered app events into call-log polling decisions: poll now, schedule a one-shot wakeup
 * alarm that broadcasts to CallLogRepeatingAlarmReceiver, or cancel that alarm. handleEvent first
 * checks the polling switch, the context, the mailbox id (except on logout) and the network. It
 * then reads the last poll time for the current default log type and picks a delay: 5 seconds
 * after events 2, 3 or 6, and 10 minutes after events 1 or 4. Events 1 and 4 also record a poll
 * first. The logType field, written in handleEvent, tells recordPoll which timestamp to save.
 */
package com.ixlevan.android.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.ApplicationStateMonitor;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;

public class CallLogPollPolicy {
	/**
	 * Created lazily and shared by every caller, so logType is also shared between calls.
	 */
	private static CallLogPollPolicy instance;

	/**
	 * The value -1 means the type has not been read yet. handleEvent overwrites it on each call
	 * that passes the early checks.
	 */
	private int logType=-1;
	
	private CallLogPollPolicy() {
	}

	/**
	 * Synchronized so that concurrent first calls create only one instance. The context argument
	 * is not used.
	 */
	public static synchronized CallLogPollPolicy getInstance(Context context) {
		if (instance == null) {
			instance = new CallLogPollPolicy();
		}
		return instance;
	}

	/**
	 * Events: 1 boot, 2 end call, 3 switch filter, 4 timer, 5 logout, 6 switch log type.
	 */
	public void handleEvent(Context context, int event) {
		if (RcmProviderHelper.getPollingStatus(context) == 0) {
			Logger3.error("[RC]CallLogPollPolicy", "Polling has been switched off");
			return;
		}

		String eventName = eventName(event);
		if (context == null) {
			Logger3.error("[RC]CallLogPollPolicy", "handleEvent : " + eventName + " : error: context is null.");
			return;
		}
		// Logout skips the mailbox check so it can still reach the cancel below after the mailbox
		// is cleared.
		if (event != 5) {
			UserSettings us = UserSettings.getInstanceFor(context);
			long mailboxId = us.getCurrentMailboxId();
			// A zero mailbox id cancels any pending alarm, so no further timer event arrives from
			// this policy.
			if (mailboxId == 0) {
				Logger3.error("[RC]CallLogPollPolicy", "handleEvent : " + eventName + " : invalid mailboxId : stop polling");
				cancelTimer(context);
				return;
			}
		}

		boolean network = FeatureUtils.isNetworkAvailable();

		long lastPollTime = 0;
		int type = RcmProviderHelper.getDefaultCallLogType(context);
		logType = type;
		// log type 1 is the admin call log
		if (type == 1) {
			lastPollTime = RcmProviderHelper.getRcmLastAdminCallLogPollTime(context);
		} else {
			lastPollTime = RcmProviderHelper.getRcmLastCallLogPollTime(context);
		}
		long currentTime = System.currentTimeMillis();

		Logger3.verbose("[RC]CallLogPollPolicy", "onEvent(), received : " + eventName 
				+ " : last-poll:" + lastPollTime 
				+ "; current:" +  currentTime  
				+ "; delta:" + (currentTime - lastPollTime)
				+ "; net:" + network);

		// With no network every event cancels the alarm, boot and timer included. Polling resumes
		// only when a later event finds the network up.
		if (!network) {
			Logger3.verbose("[RC]CallLogPollPolicy", "handleEvent : network not available : cancel timer if required.");
			cancelTimer(context);
		} else {
			switch (event) {
			case 3:
				// A switch is only acted on 30 seconds after the last poll. For example, a last
				// poll at 100000 and now at 125000 gives a delta of 25000, so nothing is
				// scheduled.
				if (currentTime - lastPollTime >= 30000L) {
					schedulePollTimer(context, 5000L);
				} else {
					Logger3.error("[RC]CallLogPollPolicy", "handleEvent : " + eventName + " within 30 seconds.");
				}
				break;
			case 6:
				Logger3.error("[RC]CallLogPollPolicy", "handleEvent  : " + logType);
				if (currentTime - lastPollTime >= 30000L) {
					schedulePollTimer(context, 5000L);
				} else {
					Logger3.error("[RC]CallLogPollPolicy", "handleEvent  :  " + eventName + " within 30 seconds.");
				}
				break;
			// Boot and timer record a poll, then re-arm the alarm for 600000 ms.
			case 4:
			case 1:
				recordPoll(context);
				schedulePollTimer(context, 600000L);
				break;
			case 2:
				schedulePollTimer(context, 5000L);
				break;
			case 5:
				cancelTimer(context);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Polls only while the app is in the foreground and a mailbox is set. The timestamp is saved
	 * before the update is requested, so the 30-second checks in handleEvent see it.
	 */
	private void recordPoll(Context context) {
		if (!ApplicationStateMonitor.getInstance().isForeground()) {
			return;
		}
		long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();

		if (mailboxId == 0) {
			return;
		}

		// This fallback runs if recordPoll is reached before handleEvent has stored a type.
		if (logType == -1) {
			logType = RcmProviderHelper.getDefaultCallLogType(context);
		}
		if (logType == 1) {
			RcmProviderHelper.saveRcmLastAdminCallLogPollTime(context, System.currentTimeMillis());
		} else {
			RcmProviderHelper.saveRcmLastCallLogPollTime(context, System.currentTimeMillis());
		}
		RCMService.scheduleCallLogUpdate(context, logType);

	}

	/**
	 * The alarm time is based on elapsedRealtime, so wall-clock changes do not shift it. For
	 * example, an elapsed time of 1000000 with a delay of 5000 fires at 1005000. Cancelling before
	 * setting leaves only one pending alarm.
	 */
	private static synchronized void schedulePollTimer(Context context, long delay) {
		long time = SystemClock.elapsedRealtime();
		time += delay;
		Logger3.info("[RC]CallLogPollPolicy", ".schedulePollTimer(): next " + delay);
		PendingIntent pollIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, CallLogRepeatingAlarmReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pollIntent);
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, time, pollIntent);
	}

	/**
	 * Maps event codes to log labels. Any code outside 1 to 6 becomes EVENT_UNKNOWN.
	 */
	private static String eventName(int event) {
		String eventName = "EVENT_UNKNOWN";
		switch (event) {
		case 1:
			eventName = "EVENT_BOOT";
			break;
		case 2:
			eventName = "EVENT_END_CALL";
			break;
		case 5:
			eventName = "EVENT_LOGOUT";
			break;
		case 3:
			eventName = "EVENT_SWITCH_FILTER";
			break;	
		case 4:
			eventName = "EVENT_TIMER";
			break;
		case 6:
			eventName = "EVENT_SWITCH_LOG_TYPE";
			break;
		default:
			break;
		}
		return eventName;
	}

	/**
	 * Must build the same PendingIntent as schedulePollTimer, or the cancel misses it.
	 */
	private static synchronized void cancelTimer(Context context) {
		Logger3.info("[RC]CallLogPollPolicy", "cancelTimer().");
		PendingIntent pollIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, CallLogRepeatingAlarmReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// After this no alarm is pending until some event calls schedulePollTimer again.
		am.cancel(pollIntent);
	}

	
}
