package com.ixlevan.android.calendar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;

import com.ixlevan.android.R;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;

import com.ixlevan.android.status.PermissionControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;

/** The "join now" alert: the sync stores an alert row and its alarm; the alarm posts the notification, whose Join opens the meeting. */
@RunWith(RobolectricTestRunner.class)
public class JoinNowAlertTest {
    @Test
    public void syncSchedulesTheAlertAndItsAlarmPostsTheNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALENDAR);
        Robolectric.setupContentProvider(CalendarManagerTest.DeviceCalendar.class, "com.android.calendar");
        long start = System.currentTimeMillis() + 40 * 60000;
        CalendarManagerTest.DeviceCalendar.start = start;
        UserSettings.getInstanceFor(app).setCurrentMailboxId(101L);
        RcmProviderHelper.setCalendarEnabled(app, 101L, true);
        PermissionControl.getInstance().clearCache(); // as a sign-in's permission fetch does
        new CalendarSettings(app).saveIgnoreList(Collections.singleton(2L));

        Robolectric.setupService(CalendarSyncService.class).onHandleWork(new Intent());

        // one row for the visible calendar's event, its alarm 30 minutes (the default) before the start
        List<EventTimes> alerts = CalendarManager.getScheduledAlarms(app);
        assertEquals(1, alerts.size());
        assertEquals(100L, alerts.get(0).instanceId);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(start - 30 * 60000, alarm.getTriggerAtMs());

        // the alarm reaches the receiver, which queues the notification job
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(app.getSystemService(JobScheduler.class).getPendingJob(1003));

        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        Robolectric.setupService(CalendarNotificationService.class).onHandleWork(fired);
        List<Notification> posted = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
        Notification notification = posted.get(posted.size() - 1);
        assertEquals("Join", notification.actions[0].title.toString());
        assertEquals(2, notification.actions.length);

        // its Join button opens the meeting link
        Intent join = shadowOf(notification.actions[0].actionIntent).getSavedIntent();
        Activity screen = Robolectric.buildActivity(CalendarNotificationActivity.class, join).create().get();
        assertEquals("https://meet.example.com/j/123456", shadowOf(screen).getNextStartedActivity().getDataString());

        // with one meeting button, Reply offers the running-late mail to the attendees
        assertEquals("Reply", notification.actions[1].title.toString());
        Activity reply = Robolectric.buildActivity(CalendarNotificationActivity.class,
                shadowOf(notification.actions[1].actionIntent).getSavedIntent()).create().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_min_5).performClick();
        assertArrayEquals(new String[]{"boss@example.com", "ann@example.com"},
                shadowOf(reply).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(reply.isFinishing());
    }

    /** A Join whose meeting link is missing closes its screen rather than leaving it blank. */
    @Test
    public void aJoinWithoutItsLinkClosesTheScreen() {
        Intent join = new Intent(RuntimeEnvironment.getApplication(), CalendarNotificationActivity.class)
                .setAction("calendar_notification_action_join");
        Activity screen = Robolectric.buildActivity(CalendarNotificationActivity.class, join).create().get();
        assertTrue(screen.isFinishing());
    }
}
