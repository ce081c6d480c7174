/*
 * Same screen as CalendarNotificationActivity under another class name, adding nothing.
 */
package com.ixlevan.android.calendar;

public class CalendarRedirectActivity extends CalendarNotificationActivity {

}
