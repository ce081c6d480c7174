/*
 * Callback receiving an event, a chosen Calendar start time and a view state.
 */
package com.ixlevan.android.calendar;

import java.util.Calendar;

public interface RunningLateCallback {
    void onTimeSelected(EventInstance event, Calendar starttime, CalendarTabletFragment.ViewState callback);
}
