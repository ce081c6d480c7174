package com.ixlevan.android.calendar;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixlevan.android.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Texts and section bindings of the calendar screens. Each detail section holds an eventTitle and
 * a location text view.
 */
public final class EventDisplayHelper {

    private EventDisplayHelper() {
    }

    /**
     * The instance (by its instance id) as it stands now in the device calendar, within a year of
     * today, or null when it was deleted.
     */
    public static EventInstance loadEvent(Context context, long instanceId) {
        long now = System.currentTimeMillis();
        long year = 366L * 24 * 3600000;
        for (EventInstance e : CalendarManager.getEventInstances(context, now - year, now + year, false, false)) {
            if (e.instanceId == instanceId) {
                return e;
            }
        }
        return null;
    }

    public static void bindTitleAndLocation(View view, String title, String location) {
        ((TextView) view.findViewById(R.id.eventTitle)).setText(title);
        bindSecondLine(view, location);
    }

    public static void bindCalendarType(View view, EventInstance event) {
        ((TextView) view.findViewById(R.id.eventTitle)).setText(R.string.calendar_detail_calendar_label);
        bindSecondLine(view, event.organizer);
    }

    /**
     * Lists the invitees and returns the organizer's name, which CalendarManager puts first.
     */
    public static String bindInvitees(View view, LayoutInflater inflater, List<Attendee> attendees) {
        StringBuilder names = new StringBuilder();
        for (Attendee a : attendees) {
            if (names.length() > 0) {
                names.append('\n');
            }
            names.append(nameOf(a));
        }
        ((TextView) view.findViewById(R.id.eventTitle)).setText(R.string.calendar_detail_invitees_label);
        bindSecondLine(view, names.toString());
        return attendees.isEmpty() ? null : nameOf(attendees.get(0));
    }

    public static void bindInviteFrom(View view, String organizerName) {
        ((TextView) view.findViewById(R.id.eventTitle)).setText(R.string.calendar_detail_invite_from_label);
        bindSecondLine(view, organizerName);
    }

    public static void bindNote(View view, Context context, EventInstance event) {
        view.setVisibility(TextUtils.isEmpty(event.description) ? View.GONE : View.VISIBLE);
        ((TextView) view.findViewById(R.id.eventTitle)).setText(context.getString(R.string.calendar_detail_note_label));
        bindSecondLine(view, event.description);
    }

    public static String formatDate(long time) {
        return DateFormat.getDateInstance(DateFormat.FULL).format(new Date(time));
    }

    public static String formatTime(long time) {
        return DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time));
    }

    public static String formatEndTime(EventInstance event) {
        return formatTime(event.endTime);
    }

    public static String formatFreeTime(Context context, String from, String to) {
        return context.getString(R.string.calendar_free_time, from, to);
    }

    /**
     * Marks the events that free time precedes (from midnight, or from the end of the events
     * before) and ends the day with a time bar row: an all-day row whose end is the last event's
     * end, shown as free time until midnight.
     */
    public static void prepareEventList(List<EventInstance> events, Calendar startOfDay, int dayOffset) {
        long busyUntil = startOfDay.getTimeInMillis();
        for (EventInstance e : events) {
            e.showFreeTime = e.startTime > busyUntil;
            busyUntil = Math.max(busyUntil, e.endTime);
        }
        Calendar endOfDay = (Calendar) startOfDay.clone();
        endOfDay.add(Calendar.DAY_OF_MONTH, 1);
        if (busyUntil < endOfDay.getTimeInMillis()) {
            EventInstance timeBar = new EventInstance();
            timeBar.allDay = true;
            timeBar.startTime = busyUntil;
            timeBar.endTime = busyUntil;
            events.add(timeBar);
        }
    }

    /**
     * The row to show first: today the first event that has not ended yet, other days the first.
     */
    public static int findNearestEventIndex(int dayOffset, List<EventInstance> events) {
        if (dayOffset == 0) {
            long now = System.currentTimeMillis();
            for (int i = 0; i < events.size(); i++) {
                if (events.get(i).endTime > now) {
                    return i;
                }
            }
            return Math.max(0, events.size() - 1);
        }
        return 0;
    }

    private static String nameOf(Attendee a) {
        return TextUtils.isEmpty(a.displayName) ? a.email : a.displayName;
    }

    private static void bindSecondLine(View view, String text) {
        TextView line = (TextView) view.findViewById(R.id.location);
        line.setText(text);
        line.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
    }
}
