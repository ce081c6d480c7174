/*
 * Boot receiver that, on BOOT_COMPLETED or LOCKED_BOOT_COMPLETED, enqueues a calendar sync on the
 * calling thread and then starts one background thread for the rest. That thread opens the
 * database, clears the UI-launched-after-boot flag, and stops if no mailbox is set. Otherwise it
 * starts HTTP registration, hands event 1 to UpdatePolicy, and sends commands to the notification
 * and GCM services, in that order.
 */
package com.ixlevan.android.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.calendar.CalendarSyncService;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.gcm.GcmService;
import com.ixlevan.android.notifications.NotificationService;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.wtl.support.HttpRegistrationManager;

/**
 * This class is used for starting the update service on handset startup
 * 
 *
 */
public class OnBootReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent intent) {
		// Both boot actions take the same path; any other action is ignored.
		if (  "android.intent.action.BOOT_COMPLETED".equals(intent.getAction()) || "android.intent.action.LOCKED_BOOT_COMPLETED".equals(intent.getAction())) {
			Logger3.info("[RC]OnBootReceiver", "onReceive(): System boot event received");

            // start calendar sync service if needed
            CalendarSyncService.enqueueSync(context);

			// run all the time - consume intent ASAP

			new Thread(new Runnable() {
				@Override
				public void run() {
					// Opened first because the provider and settings calls below run right after
					// it on this thread.
					RCMProviderBase.ensureDatabaseOpen(true);

					// reset UI launched after boot
					RcmProviderHelper.setUiLaunchedAfterBoot(context, false);

					// get current mailboxId
					long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
					// A zero id ends the thread here; the flag reset above has already happened,
					// but registration, the timer and the service commands are skipped.
					if (mailboxId == 0L) {
						Logger3.info("[RC]OnBootReceiver", "onReceive(): No mailbox ID; return");
						return;
					}

					Logger3.info("[RC]OnBootReceiver", "onReceive(): start HTTP registration");
					HttpRegistrationManager.getInstance().startHttpRegistration();
					
					Logger3.info("[RC]OnBootReceiver", "onReceive(): starting timer.");
					// start timer
					UpdatePolicy pollingPolicy = UpdatePolicy.getInstance();
					pollingPolicy.handleEvent(context, 1);

					// trigger devicereboot to NS
					NotificationService.sendCommand(context, "NS.DeviceReboot");
					GcmService.enqueueCommand(context, "start service");
				}
			}, "[RC]OnBootReceiver-thread").start();
		}
	}
}
