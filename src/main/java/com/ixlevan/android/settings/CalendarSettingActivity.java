/*
 * Calendar settings screen. Each time the screen resumes, it shows either the settings rows or a
 * no-permission view, depending on whether READ_CALENDAR is granted. The Get Started button
 * requests the permission with code 103. When it is granted, the settings appear and a calendar
 * sync is queued. When the system refuses without a dialog, the app details settings open with
 * code 104, and the permission is checked again on return. The event alert row's label comes from
 * nested array resources that map alert minutes to string resources.
 */
package com.ixlevan.android.settings;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.ixlevan.android.R;
import com.ixlevan.android.calendar.CalendarSettings;
import com.ixlevan.android.calendar.CalendarSyncService;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

import java.util.HashMap;

public class CalendarSettingActivity extends SwipeBackActivity implements View.OnClickListener,
        HeaderViewBase.HeaderButtons {

    /**
     * Request codes for the tablet screens. The permission request (103) and the app settings
     * screen (104) use literal codes.
     */
    private final int selectCalendarRequestCode = 101;
    private final int eventAlertRequestCode = 102;

    private View appsScrollView;
    private View noPermissionView;
    private TextView eventAlertView;
    /**
     * Rationale state captured just before the permission request. onRequestPermissionsResult
     * compares it with the state after a denial to tell the denial cases apart.
     */
    private boolean showRationale;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_calendar_setting);

        // initialize the header view widget
        HeaderViewBase header = (HeaderViewBase) findViewById(R.id.header);
        header.setTitleLayoutOnClickListener(null);
        header.setButtonsClickCallback(this);
        header.setNameText(getString(R.string.settings_calendar_item_title));

        initViews();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
            showCalendarSettings();
        } else {
            showNoPermission();
        }
    }

    /**
     * Hides the label when no alert entry matches the saved minutes (-1).
     */
    private void updateEventAlertLabel() {
        if (eventAlertView != null) {
            int eventAlertRes = findEventAlertLabelRes();
            if (eventAlertRes > 0) {
                eventAlertView.setVisibility(View.VISIBLE);
                eventAlertView.setText(eventAlertRes);
            } else {
                eventAlertView.setVisibility(View.GONE);
            }
        }
    }

    private void showCalendarSettings() {
        appsScrollView.setVisibility(View.VISIBLE);
        noPermissionView.setVisibility(View.GONE);

        updateEventAlertLabel();
    }

    private void showNoPermission() {
        appsScrollView.setVisibility(View.GONE);
        noPermissionView.setVisibility(View.VISIBLE);
    }

    private void initViews() {
        appsScrollView = findViewById(R.id.apps_scroll);

        noPermissionView = findViewById(R.id.no_permission_layout);
        g.a(noPermissionView.findViewById(R.id.btn_start), this);

        View selectCalendarView = findViewById(R.id.select_calendar);
        selectCalendarView.findViewById(R.id.data).setVisibility(View.GONE);
        ((TextView) selectCalendarView.findViewById(R.id.name)).setText(R.string.calendar_setting_select_calendar);
        g.a(selectCalendarView, this);

        // This local view is the whole row; the field with the same name keeps only the row's data
        // TextView, which updateEventAlertLabel sets.
        View eventAlertView = findViewById(R.id.event_alert);
        this.eventAlertView = ((TextView) eventAlertView.findViewById(R.id.data));
        ((TextView) eventAlertView.findViewById(R.id.name)).setText(R.string.calendar_setting_event_alert);
        g.a(eventAlertView, this);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_start:
                // Read before the request, because after a "don't ask again" denial the value
                // changes to false.
                showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_CALENDAR);
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CALENDAR},
                        103);
                break;
            case R.id.select_calendar:
                openSelectCalendar();
                break;
            case R.id.event_alert:
                openEventAlert();
                break;
        }
    }

    private void openSelectCalendar() {
        if (ActivityUtils.isTablet()) {
            Intent intent = new Intent(this, SelectCalendarActivityForTablet.class);
            intent.putExtra("ENTRY", "Application Setting");
            // On tablets the screen is started for a result, so onActivityResult can close this
            // one when it returns canceled. On phones it is started without a result.
            this.startActivityForResult(intent, selectCalendarRequestCode);
        } else {
            Intent intent = new Intent(this, SelectCalendarActivity.class);
            intent.putExtra("ENTRY", "Application Setting");
            this.startActivity(intent);
        }
    }

    private void openEventAlert() {
        Intent startIntent = new Intent();
        if (ActivityUtils.isTablet()) {
            startIntent.setClass(this, EventAlertActivityForTablet.class);
            startActivityForResult(startIntent, eventAlertRequestCode);
        } else {
            startIntent.setClass(this, EventAlertActivity.class);
            startActivity(startIntent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == selectCalendarRequestCode || requestCode == eventAlertRequestCode) {
            if (resultCode == RESULT_CANCELED) {
                finish();
            }
        } else if (requestCode == 104) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CALENDAR)
                    == PackageManager.PERMISSION_GRANTED) {
                showCalendarSettings();
                CalendarSyncService.enqueueSync(this);
            }
        }
    }

    @Override
    public void onBackButtonClick() {
        setResult(RESULT_OK);
        registerListener(GoBackTracker.DismissMethod.BACK);
        finish();
    }

    @Override
    public void onLeftButtonClick() {

    }

    @Override
    public void onRightButtonClick() {

    }

    @Override
    public void onRightSecondButtonClick() {

    }

    @Override
    public void onTitleClick() {

    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length == 0) {
            return;
        }

        switch (requestCode) {
            case 103: {
                HashMap<String, String> params = new HashMap<>();
                params.put("Entries", "Get Started");
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showCalendarSettings();
                    CalendarSyncService.enqueueSync(this);
                    params.put("Permission", "Allow");
                } else {
                    boolean currentShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_CALENDAR);
                    if (showRationale || currentShowRationale) {
                        if (currentShowRationale) {
                            params.put("Permission", "Don't Allow");
                        } else {
                            params.put("Permission", "Don't show again");
                        }
                    } else {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.parse("package:" + getPackageName());
                        intent.setData(uri);
                        this.startActivityForResult(intent, 104);
                        params.put("Permission", "Don't show again");
                    }
                }

                // One event is logged for each result, with the entry point and the outcome.
                FlurryEvents.logEventWithProperties("Calendar Integration - Request Permission", params);
            }
            break;
        }
    }

    private int findEventAlertLabelRes() {
        TypedArray eventAlerts = getResources().obtainTypedArray(R.array.event_alert_array);

        CalendarSettings calendarSettings = new CalendarSettings(this);
        int alertMinutes = calendarSettings.getAlertMinutes();
        int eventAlertRes = -1;
        for (int i = 0; i < eventAlerts.length(); i++) {
            try {
                TypedArray eventAlert = getResources().obtainTypedArray(eventAlerts.getResourceId(i, 0));
                try {
                    if (eventAlert.getInteger(0, 0) == alertMinutes) {
                        eventAlertRes = eventAlert.getResourceId(1, -1);
                        break;
                    }
                } finally {
                    // Each nested array is recycled in the finally block, even after the break on
                    // a match or an exception.
                    eventAlert.recycle();
                }
            } catch (Exception e) {
                continue;
            }
        }

        // The outer array is recycled only after the loop has finished with all its items.
        eventAlerts.recycle();
        return eventAlertRes;
    }
}
