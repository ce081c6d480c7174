/*
 * Tests how CallLogPollPolicy schedules the call log poll alarm. setUp gives the device an active,
 * connected Wi-Fi network and sets the polling status to 1 before taking the policy instance. Each
 * test then sets the current mailbox id, passes event codes to handleEvent and reads the result
 * from the shadow AlarmManager.
 */
package com.ixlevan.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;

import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Runs on Robolectric, so AlarmManager and ConnectivityManager are shadows whose state the tests
 * set and read.
 */
@RunWith(RobolectricTestRunner.class)
public class CallLogPollPolicyTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ShadowAlarmManager alarms;
    private CallLogPollPolicy policy;

    @Before
    public void setUp() {
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        RcmProviderHelper.setPollingStatus(context, 1);
        policy = CallLogPollPolicy.getInstance(context);
    }

    @Test
    public void anEndedCallPollsTheCallLogFiveSecondsLaterUntilLogout() {
        UserSettings.getInstanceFor(context).setCurrentMailboxId(101L);
        // now is taken before handleEvent. Robolectric's clock does not advance on its own, so the
        // trigger time must be exactly now plus 5000 ms.
        long now = SystemClock.elapsedRealtime();

        policy.handleEvent(context, 2);

        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
        assertEquals(now + 5000L, alarm.triggerAtTime);
        assertEquals(CallLogRepeatingAlarmReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // Event 5 removes the scheduled alarm, after which the shadow holds none.
        policy.handleEvent(context, 5);
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void noPollIsScheduledWithoutAMailboxOrANetwork() {
        // With mailbox id 0 no alarm is scheduled; with a mailbox but no active network (null
        // network info), none is scheduled either.
        UserSettings.getInstanceFor(context).setCurrentMailboxId(0L);
        policy.handleEvent(context, 2);
        assertNull(alarms.getNextScheduledAlarm());

        UserSettings.getInstanceFor(context).setCurrentMailboxId(101L);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        policy.handleEvent(context, 2);
        assertNull(alarms.getNextScheduledAlarm());
    }
}
