/*
 * Checks that the periodic poll set up at sign-in fetches new data. After signing in against a
 * LocalRestServer, the test queues one SMS and one missed inbound call at the server. It then
 * fires the pending intents of the scheduled alarms aimed at RepeatingAlarmReceiver or
 * CallLogRepeatingAlarmReceiver and waits for job 1005 to be pending. Finally it confirms nothing
 * was stored yet, runs RCMService.onHandleWork directly with the two scheduleUpdate extras, and
 * waits until both the message and the call row appear in the provider.
 */
package com.ixlevan.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.gson.JsonParser;
import com.ixlevan.android.LoginScreenTest;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.UriHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import localserver.LocalAccount;
import localserver.LocalRestServer;

/** The background poll after the sign-in: its alarms start RCMService, which fetches new messages and calls. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundPollTest {
    /**
     * The sender's number for both the queued message and the missed call.
     */
    private static final String ANN = "+16505550111";
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalRestServer server;

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Counts the rows of the given table in the current mailbox that match one selection argument;
     * the finally block closes the cursor even if getCount throws.
     */
    private int rows(String table, String where, String arg) {
        Cursor c = app.getContentResolver().query(UriHelper.buildProviderUriForMailbox(table,
                UserSettings.getInstance().getCurrentMailboxId()), null, where, new String[]{arg}, null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void thePollAlarmsFetchNewMessagesAndCalls() throws Exception {
        server = LocalRestServer.start(0);
        LocalAccount me = server.addAccount(new LocalAccount("+16505550100", "101", "secret"));
        LoginScreenTest.signedIn(server, me);
        server.receiveMessage(me, "SMS", ANN, "Poll me");
        server.addCall(me, JsonParser.parseString("{\"direction\":\"Inbound\",\"action\":\"Phone Call\",\"result\":\"Missed\","
                + "\"from\":{\"phoneNumber\":\"" + ANN + "\"},\"to\":{\"phoneNumber\":\"" + me.phone + "\"}}").getAsJsonObject());

        // the alarms go off
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // Jobs left over from the sign-in are cancelled first, so the job found below must have
        // been scheduled by the alarms fired here.
        jobs.cancelAll();
        boolean poll = false;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            String receiver = shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName();
            if (receiver.equals(RepeatingAlarmReceiver.class.getName()) || receiver.equals(CallLogRepeatingAlarmReceiver.class.getName())) {
                alarm.operation.send();
                poll = true;
            }
        }
        // Fails if no scheduled alarm was aimed at either receiver.
        assertTrue(poll);
        for (int i = 0; i < 150 && jobs.getPendingJob(1005) == null; i++) {
            LoginScreenTest.idle(100);
        }
        assertNotNull(jobs.getPendingJob(1005));

        // Neither the message nor the call is stored before the service work runs, so the rows
        // found later come from onHandleWork.
        assertEquals(0, rows("messages", "REST_subject = ?", "Poll me") + rows("call_log", "RCM_FOLDER = ?", "1"));

        // the system runs the job's work: the message poll and the call log poll
        RCMService service = Robolectric.setupService(RCMService.class);
        // The work is run by calling onHandleWork directly: first with the extras for the message
        // poll, then with those for the call log poll.
        service.onHandleWork(new Intent().putExtra("com.ixlevan.android.utils.RCMService.scheduleUpdate", 1));
        service.onHandleWork(new Intent().putExtra("com.ixlevan.android.utils.RCMService.scheduleUpdate", 2)
                .putExtra("com.ixlevan.android.utils.RCMService.scheduleUpdate.callLogType", 0));
        // Up to 300 waits of idle(100), about 30 seconds, until both rows exist.
        for (int i = 0; i < 300 && (rows("messages", "REST_subject = ?", "Poll me") == 0
                || rows("call_log", "RCM_FOLDER = ?", "1") == 0); i++) {
            LoginScreenTest.idle(100);
        }
        assertEquals(1, rows("messages", "REST_subject = ?", "Poll me"));
        assertEquals(1, rows("call_log", "RCM_FOLDER = ?", "1"));
    }
}
