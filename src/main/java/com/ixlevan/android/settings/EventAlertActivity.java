/*
 * Lets the user choose how long before a calendar event its alert fires, from a single-choice list
 * built from array resources. The adapter reads each option and checks the one whose minutes match
 * the saved setting. Tapping a different row moves the check and saves the new minutes. A save
 * that reports a change queues a calendar sync, and each change is logged as an analytics event.
 * Choosing a negative value shows a one-time notice. Both back paths return RESULT_OK.
 */
package com.ixlevan.android.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.calendar.CalendarSettings;
import com.ixlevan.android.calendar.CalendarSyncService;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

import java.util.ArrayList;
import java.util.List;

public class EventAlertActivity extends SwipeBackActivity implements AdapterView.OnItemClickListener,
        HeaderViewBase.HeaderButtons {
    /**
     * Shared by the activity and the adapter, and set by both. It stays 0 when no option matches
     * the saved minutes, so the first row is then checked.
     */
    private int selectedIndex = 0;
    private AlertAdapter alertAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_alert);
        HeaderViewBase mHeader = (HeaderViewBase) findViewById(R.id.header);
        mHeader.setTitleLayoutOnClickListener(null);
        mHeader.setButtonsClickCallback(this);
        mHeader.setNameText(getString(R.string.calendar_setting_event_alert));
        ListView mListView = (ListView) findViewById(R.id.event_alert_listview);
        alertAdapter = new AlertAdapter();
        mListView.setAdapter(alertAdapter);
        g.a(mListView, this);
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed finishes the activity, because a result set
        // after finishing does not reach the caller.
        setResult(RESULT_OK);
        registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
        super.onBackPressed();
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
    public void onTitleClick() {

    }

    @Override
    public void onRightButtonClick() {

    }

    @Override
    public void onRightSecondButtonClick() {

    }

    @Override
    public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
        // Tapping the already checked row does nothing: no save, no sync and no event.
        if (alertAdapter != null && position != selectedIndex) {
            selectedIndex = position;
            alertAdapter.notifyDataSetChanged();
            AlertOption selectedOption = alertAdapter.getOption(position);
            // The notice appears only while isNoneSelected is false. show() does not wait, so the
            // minutes are saved below before the user has answered.
            if (selectedOption.reminderValue < 0
                    && !new CalendarSettings(this).isNoneSelected()) {
                AlertDialog dialog = AppAlertDialog.createKeyBlockingBuilder(this)
                        .setTitle(R.string.calendar_event_alert_select_none_dialog_title_notice)
                        .setMessage(R.string.calendar_event_alert_select_none_dialog_content)
                        .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new CalendarSettings(EventAlertActivity.this).markNoneSelected();
                                dialog.dismiss();
                            }
                        })
                        .create();
                // The notice cannot be dismissed by cancelling, so it ends only through OK, which
                // calls markNoneSelected and stops the notice from showing again.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
            // A sync is queued only when saveAlertMinutes returns true.
            boolean update = new CalendarSettings(this).saveAlertMinutes(selectedOption.reminderValue);
            if (update) {
                CalendarSyncService.enqueueSync(this);
            }
            FlurryEvents.logEventWithNamedParam("Calendar Integration - Time To Display Calendar Notification", "Option", selectedOption.optionName);
        }
    }

    private static class ViewHolder {
        CheckedTextView checkedText;
    }

    private class AlertAdapter extends BaseAdapter {
        List<AlertOption> options;

        /**
         * R.array.event_alert_array holds references to per-option arrays. Index 0 is the minutes,
         * 1 is the label resource and 2 is the analytics name. An option whose read throws is
         * logged and skipped, and the rest still load.
         */
        public AlertAdapter() {
            options = new ArrayList<AlertOption>();
            TypedArray optionTypes = getResources().obtainTypedArray(R.array.event_alert_array);
            CalendarSettings calendarSettings = new CalendarSettings(EventAlertActivity.this);
            int savedAlertMinutes = calendarSettings.getAlertMinutes();
            for (int i = 0; i < optionTypes.length(); i++) {
                try {
                    TypedArray singleOptionArray = getResources().obtainTypedArray(optionTypes.getResourceId(i, 0));
                    AlertOption option = new AlertOption();
                    option.reminderValue = singleOptionArray.getInteger(0, 0);
                    option.labelResId = singleOptionArray.getResourceId(1, 0);
                    option.optionName = singleOptionArray.getString(2);
                    options.add(option);
                    if (option.reminderValue == savedAlertMinutes) {
                        // Uses the list size rather than i, so a skipped entry does not shift the
                        // index. Example: with values 0, 5 and 15 and saved minutes 15,
                        // selectedIndex becomes 2. If values repeat, the last match wins.
                        selectedIndex = options.size() - 1;
                    }
                    singleOptionArray.recycle();
                } catch (Exception e) {
                    Logger3.errorWithStack("[RC]EventAlert", "Fail to initialize alert time", e);
                }
            }
            optionTypes.recycle();
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int position) {
            return getOption(position);
        }

        /**
         * Throws IndexOutOfBoundsException for a position outside the loaded options.
         */
        public AlertOption getOption(int index) {
            return options.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = getLayoutInflater().inflate(R.layout.event_alert_list_item, null);
                viewHolder.checkedText = (CheckedTextView) convertView.findViewById(R.id.event_alert_item);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            AlertOption option = getOption(position);
            viewHolder.checkedText.setText(option.labelResId);
            // The check is derived from selectedIndex on each bind, which is why
            // notifyDataSetChanged in onItemClick moves it.
            viewHolder.checkedText.setChecked(position == selectedIndex);
            convertView.setTag(viewHolder);
            return convertView;
        }
    }

    private static class AlertOption {
        int reminderValue;
        // used as label
        int labelResId;
        String optionName;
    }

}
