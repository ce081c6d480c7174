/*
 * A background job that reconciles stored reminder rows with the calendar events of the coming
 * week, then registers their alarms. It stops early without READ_CALENDAR permission, without a
 * current mailbox, or when the calendar feature check fails. A negative alert setting clears every
 * stored row and alarm. Otherwise stored rows and event occurrences are matched by instance id:
 * stale rows are deleted and their alarms cancelled, and new or changed occurrences get fresh
 * rows. The stored rows are then read again and passed to CalendarAlarmUtil.scheduleAlarms, all in
 * one pass of onHandleWork.
 */
package com.ixlevan.android.calendar;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.SafeJobIntentService;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RCMProviderBase;
import com.ixlevan.android.status.PermissionControl;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CalendarSyncService extends SafeJobIntentService {

  /**
   * Every request uses job id 1004 and an empty intent, since onHandleWork reads nothing from the
   * intent.
   */
  public static void enqueueSync(Context context) {
    if (context != null) {
      SafeJobIntentService.enqueueWork(context, CalendarSyncService.class,
          1004, new Intent());
    }
  }

  @Override
  protected void onHandleWork(Intent intent) {
    try {
      RCMProviderBase.openDatabase();
      long now = System.currentTimeMillis();
      // The sync time is recorded before any permission check, so it advances even when the run
      // stops early.
      GeneralSettings.getInstance().setCalendarLastSyncTime(now);

      if (ActivityCompat.checkSelfPermission(this,
          Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
        return;
      }

      long mailboxId = UserSettings.getInstanceFor(this).getCurrentMailboxId();
      if (mailboxId == 0 ||
          !PermissionControl.getInstance().isRestCalendarEnabled(this)) {
        return;
      }

      // The window starts at local midnight today and ends 168 hours later. A run at 15:00 covers
      // today's 00:00 up to 00:00 seven days on.
      Calendar calendar = Calendar.getInstance();
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MILLISECOND, 0);
      long start = calendar.getTimeInMillis();
      long triggerTime = TimeUnit.HOURS.toMillis(24 * 7);
      long end = start + triggerTime;

      CalendarSettings settings = new CalendarSettings(this);
      // Minutes become milliseconds, so a 15-minute setting gives 900000. A negative value is
      // taken as alerts turned off.
      int reminderInMs = settings.getAlertMinutes() * 60000;

      List<EventTimes> timesList = CalendarManager
          .getScheduledAlarms(this);

      if (reminderInMs < 0) {
        CalendarAlarmUtil.deleteAlarmEntries(this, timesList);
        CalendarAlarmUtil.cancelAlarms(this, timesList);
        return;
      }

      List<EventInstance> instances = CalendarManager.queryEventInstances(
          this, start, end, true, true);

      List<EventTimes> deleteEntries = new ArrayList<>();
      List<EventTimes> addEntries = new ArrayList<>();

      // A stored row matches an instance when its instanceId equals the instance id. It is dropped
      // if unmatched, if the start or alarm time changed, or if its alarm time has already passed.
      long currentTime = Calendar.getInstance().getTimeInMillis();
      // Stored alarms whose event is gone, changed or already due are removed
      for (EventTimes times : timesList) {
        boolean delete = true;
        for (EventInstance instance : instances) {
          if (instance.instanceId == times.instanceId) {
            delete = false;
            if (instance.startTime != times.startTime ||
                (instance.startTime - reminderInMs) != times.alarmTime ||
                times.alarmTime <= currentTime) {
              // A changed row is deleted here and re-added in the next loop. An unchanged row
              // whose alarm has passed is deleted and not re-added.
              deleteEntries.add(times);
            }
            break;
          }
        }

        if (delete) {
          deleteEntries.add(times);
        }
      }

      // New or changed events get a fresh alarm entry
      for (EventInstance instance : instances) {
        boolean add = true;
        for (EventTimes times : timesList) {
          if (instance.instanceId == times.instanceId) {
            add = false;
            if (instance.startTime != times.startTime ||
                (instance.startTime - reminderInMs) != times.alarmTime) {
              // Changed occurrences are re-added without the future check used for new ones.
              // scheduleAlarm later skips any whose alarm time has already passed.
              addEntries.add(createAlarmEntry(instance, reminderInMs));
            }
            break;
          }
        }

        // For example, an event at 10:00 with a 15-minute reminder is added only while the current
        // time is before 09:45.
        if (add && instance.startTime - reminderInMs > currentTime) {
          addEntries.add(createAlarmEntry(instance, reminderInMs));
        }

      }

      CalendarAlarmUtil.deleteAlarmEntries(this, deleteEntries);

      CalendarAlarmUtil.addAlarmEntries(this, addEntries);
      // Alarms are cancelled by the old rows' alarmId, which the deleted entries still hold.
      CalendarAlarmUtil.cancelAlarms(this, deleteEntries);


      //Add alarm for current scheduled
      timesList = CalendarManager.getScheduledAlarms(this);
      CalendarAlarmUtil.scheduleAlarms(this, timesList, mailboxId);
      // The job holds its worker for ten more seconds before finishing.
      Thread.sleep(10 * 1000);
    } catch (Exception e) {
      // Any failure ends this run with a log entry only. The next run starts again from whatever
      // rows are stored.
      Logger3.errorWithStack("[RC]CalendarSyncService", "onHandleWork", e);
    }
  }

  /**
   * instanceId holds the instance id, startTime the event start and alarmTime the alarm time
   * (start minus reminderInMs). Status 1 is stored as "source".
   */
  public EventTimes createAlarmEntry(EventInstance instance, int reminderInMs) {
    EventTimes eventTimes = new EventTimes();
    eventTimes.instanceId = instance.instanceId;
    eventTimes.startTime = instance.startTime;
    eventTimes.alarmTime = instance.startTime - reminderInMs;
    eventTimes.status = 1;
    return eventTimes;
  }
}
