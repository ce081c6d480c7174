/*
 * Shows the calendar tab on phones: a title bar, a date header and a list of one day's event
 * instances, plus prompt screens for missing permission, no calendars and no events. Loading is a
 * two-step chain. checkCalendars starts LoadAvailableCalendarTask, whose result either shows the
 * no-source screen or clears the view and starts LoadInstanceDataTask; that task fills the
 * inherited events list, sets refreshCount and refreshes the view. onViewCreated must set the view
 * fields before onResume, the tasks or the title-bar callbacks touch them. Permission results
 * arrive through onPermissionResult and, after a trip to the system app settings, through
 * onActivityResult2 with request code 41.
 */
package com.ixlevan.android.calendar;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsatec.android.fragment.ActivityCallbacks;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.settings.SelectCalendarActivity;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.titlebar.RCMainTitleBar;
import com.ixlevan.android.utils.DeviceUtils;

import java.text.SimpleDateFormat;
import java.util.List;

public class CalendarPhoneFragment extends CalendarListAbstractFragment implements IxleVanMain.CalendarPermissionListener, LorsaTecTitleBar.TitleBarCallback {

    /**
     * Records whether the system wanted a rationale just before the last permission request.
     * onPermissionResult compares it with the state after a denial.
     */
    private boolean rationaleShown;

    /**
     * Set when the detail screen returns unchangedResultCode. The next onResume then skips one
     * reload and clears the flag.
     */
    private boolean viewInCalendarPressed = false;

    /**
     * Top panel holding the loading spinner, prompt text and start button. It is visible in every
     * state except a filled list.
     */
    private View topJoinLayout;
    private RelativeLayout loadingLayout;
    private TextView promptText;
    private Button startButton;
    private View dateLayout;
    private TextView currentTimeText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.calendar_phone_main_screen_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The whole root view is kept as emptyLayout, and every other view is looked up from it.
        // titleBar must be assigned before updateMoreIndicator, which returns early while it is
        // null.
        emptyLayout = view;
        titleBar = (RCMainTitleBar)view.findViewById(R.id.top_tilte);
        titleBar.setCurrentScreenName(activity.getResources().getString(R.string.calendar_screen_title));
        titleBar.setButtonsClickCallback(this);
        ((RCMainTitleBar)titleBar).setTitleOnClickListener(null);
        updateMoreIndicator();
        container = (LinearLayout) emptyLayout.findViewById(R.id.calendar_list_layout);
        loadingLayout = (RelativeLayout) emptyLayout.findViewById(R.id.loading_layout);
        topJoinLayout = emptyLayout.findViewById(R.id.top_to_join_enable_layout);
        dateLayout = emptyLayout.findViewById(R.id.ll_current_date);
        currentTimeText = (TextView) dateLayout.findViewById(R.id.currentTime);
        promptText = (TextView) emptyLayout.findViewById(R.id.calendar_prompt);
        startButton = (Button) emptyLayout.findViewById(R.id.btn_start);

        // First start-button behavior: with permission granted, calendars are rechecked. Otherwise
        // the current rationale state is stored before asking, for onPermissionResult to use.
        // showEmptyState later swaps in a different listener.
        com.appdynamics.eumagent.runtime.g.a(startButton, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int hasPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR);
                if(hasPermission == PackageManager.PERMISSION_GRANTED) {
                    checkCalendars();
                }
                else {
                    rationaleShown = ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CALENDAR);
                    ((IxleVanMain) activity).requestCalendarPermission();
                }
            }
        });

        // A dayOffset of 0 means today. The adapter must exist before setupListView runs.
        adapter = new InstanceListAdapter();
        dayOffset = 0;
        setupListView();
    }

    @Override
    public void onActivityResult2(int requestCode, int resultCode, Intent data) {
        super.onActivityResult2(requestCode, resultCode, data);
        // 41 is the request code onPermissionResult uses to open the app's system settings. On
        // return, permission is checked again; if it is now granted, calendars are rechecked and a
        // sync is queued. For any other request code, unchangedResultCode (as from the detail
        // screen started with 1002) marks that the next resume should not reload.
        if(requestCode == 41) {
            int hasPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR);
            if(hasPermission == PackageManager.PERMISSION_GRANTED) {
                checkCalendars();
                CalendarSyncService.enqueueSync(activity);
            }
        }
        else if (resultCode == CalendarDetailActivity.unchangedResultCode) {
            viewInCalendarPressed = true;
        }

    }

    @Override
    public void onMoreClicked() {
        // Switches to the More tab through the callbacks set in onAttach, then logs Calendar as
        // the entry tab.
        activityCallbacks.handleResult(IxleVanMain.MenuTab.More.ordinal(), null);
        FlurryEvents.logEventWithNamedParam("More Button Clicked", "Entry", IxleVanMain.getTabTitle(IxleVanMain.MenuTab.Calendar.ordinal()));
    }

    @Override
    public void onLeftButtonClicked() {
        onTitleClicked();
    }

    @Override
    public void onRightButtonClicked() {

    }

    @Override
    public void onTitleClicked() {
        if (IxleVanMain.getActivity() != null) {
            ((IxleVanMain) IxleVanMain.getActivity()).restorePreviousTab();
        }
    }

    @Override
    public boolean canGoBack() {
        boolean result = false;
            // When Calendar is not one of the visible tabs, back returns to the previous tab and
            // reports the event as handled. Otherwise the parent decides.
            if (IxleVanMain.getActivity() != null && !((IxleVanMain) activity).isTabVisible(IxleVanMain.MenuTab.Calendar.ordinal())) {
                ((IxleVanMain) IxleVanMain.getActivity()).restorePreviousTab();
                result = true;
            } else {
            result = super.canGoBack();
        }
        return result;
    }

    private class InstanceListAdapter extends EventListAdapter {

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are inflated once and then reused. createViewHolder stores the holder as the
            // view's tag, which the next line reads back.
            if(convertView == null) {
                convertView = LayoutInflater.from(activity).inflate(R.layout.calendar_item, null, false);
                createViewHolder(convertView);
            }

            EventViewHolder viewHolder = (EventViewHolder) convertView.getTag();
            final EventInstance instance = getEventAt(position);
            if(instance == null) {
                return null;
            }
            // Instances flagged allDay are drawn as a text bar built from endTime and the midnight
            // tag, with the event container hidden. Every other instance is bound as a normal row
            // that opens its details when tapped.
            if (instance.allDay) {
                viewHolder.titleView.setVisibility(View.VISIBLE);
                viewHolder.topDivider.setVisibility(View.VISIBLE);
                viewHolder.bottomDivider.setVisibility(View.VISIBLE);
                String midnightText = activity.getResources().getString(R.string.calendar_midnight_tag);
                String timebarText = formatTime(instance.endTime);
                viewHolder.titleView.setText(EventDisplayHelper.formatFreeTime(activity, timebarText, midnightText));
                viewHolder.container.setVisibility(View.GONE);
            } else {
                bindEventView(instance, viewHolder, position);
                com.appdynamics.eumagent.runtime.g.a(viewHolder.eventLayout, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        FlurryEvents.logEventWithNamedParam("Calendar Integration - Calendar Screen Action", "Actions", "View the event details");
                        Intent intent = new Intent(activity, CalendarDetailActivity.class);
                        intent.putExtra("calendar_event", instance);
                        // Request code 1002; the result comes back through onActivityResult2.
                        activity.startActivityForResult(intent, 1002);
                    }
                });
            }
                return convertView;
            }
        }

    @Override
    public void onResume() {
        super.onResume();
        boolean hasPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
        Logger3.verbose("CalendarPhoneFragment", "CalendarPhoneFragment onresume hasCalendarPermission="
                + hasPermission
                + "isViewInCalendarBtnPressed=" + viewInCalendarPressed);
        // With permission, calendars are rechecked on every resume unless this is the return from
        // an unchanged detail screen; in that case the flag is cleared and the list is kept.
        // Without permission, the top panel is shown.
        if(hasPermission) {
            if(!viewInCalendarPressed) {
                checkCalendars();
            }
            else {
                viewInCalendarPressed = false;
            }

        }
        else {
            topJoinLayout.setVisibility(View.VISIBLE);
        }

        // With TalkBack on and this tab showing, the tab name is announced. One second later,
        // focus moves to the title bar's left image button, but only if the fragment is still
        // attached.
        if (!isHidden() && DeviceUtils.isTalkBackEnabled()) {
            titleBar.announceForAccessibility(getString(R.string.tab_name_calendar));

            titleBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()){
                        ImageButton imageButton = (ImageButton) titleBar.findViewById(R.id.btnTopLeftImage);
                        imageButton.requestFocus();
                        imageButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }

                }
            }, 1000);

        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement ActivityCallbacks, or this cast throws
        // ClassCastException.
        activityCallbacks = (ActivityCallbacks)activity;
    }

    private void checkCalendars() {
        // Each call creates a new task, because an AsyncTask instance can execute only once.
        LoadAvailableCalendarTask task =  new LoadAvailableCalendarTask();
        task.execute();
    }

    @Override
    void refreshEvents() {
        showDateHeader();
        adapter.notifyDataSetChanged();
    }

    private void loadInstances() {
        LoadInstanceDataTask task = new LoadInstanceDataTask();
        task.execute();
    }


    @Override
    void setRefreshing(boolean refreshing) {
        // Calls made while detached are ignored. true shows only the spinner in the top panel.
        // false with no events shows the no-events prompt. false with events hides the panel and,
        // for today only, scrolls the list to refreshCount in a posted runnable, so the selection
        // runs after the current main-thread work.
        if(isAdded()) {
            if (refreshing) {
                showPermissionPrompt(true);
            }
            else {
                if(events.size() == 0){
                    onEventsLoaded();
                }
                else {
                    hideLoading();
                    if (dayOffset == 0) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (getListView() != null) {
                                    getListView().setSelection(refreshCount);
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    private void showPermissionPrompt(boolean showJoinButton) {
        // true shows the loading state, hiding the prompt and button; false only hides the panel.
        if(showJoinButton) {
            topJoinLayout.setVisibility(View.VISIBLE );
            loadingLayout.setVisibility(View.VISIBLE );
            promptText.setVisibility(View.GONE);
            startButton.setVisibility(View.GONE);
        }
        else {
            topJoinLayout.setVisibility(View.GONE);
        }
    }

    @Override
    void showEmptyState() {
        // No-source screen: everything except the top panel is hidden. The start button is
        // relabeled and given a listener that opens SelectCalendarActivity, replacing the
        // permission listener from onViewCreated for the rest of this view's life.
        if(isAdded()) {
            dateLayout.setVisibility(View.GONE);
            container.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
            topJoinLayout.setVisibility(View.VISIBLE);
            promptText.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.VISIBLE);
            promptText.setText(R.string.calendar_select_source_text);
            startButton.setText(R.string.calendar_select_source_btn_text);
            Drawable drawable = activity.getResources().getDrawable(R.drawable.calendar_enable_screen_icon);
            promptText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null);
            com.appdynamics.eumagent.runtime.g.a(startButton, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(activity, SelectCalendarActivity.class);
                    intent.putExtra("ENTRY", "No Calendar Source screen");
                    activity.startActivity(intent);
                }
            });
        }

    }

    @Override
    void hideLoading() {
        if(isAdded()){
            topJoinLayout.setVisibility(View.GONE);
            container.setVisibility(View.VISIBLE);
        }
    }

    @Override
    void onEventsLoaded() {
        // No-events screen: the prompt text and its icon are shown, and the start button ends up
        // hidden.
        if(isAdded()) {
            container.setVisibility(View.GONE);
            topJoinLayout.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            promptText.setVisibility(View.VISIBLE);
            startButton.setVisibility(View.VISIBLE);
            promptText.setText(R.string.calendar_no_event_today);
            Drawable drawable = activity.getResources().getDrawable(R.drawable.calendar_has_no_event_icon);
            promptText.setCompoundDrawablesRelativeWithIntrinsicBounds(null, drawable, null, null);
            startButton.setVisibility(View.GONE);
        }
    }

    @Override
    ListView getListView() {
        // Add null check, in case some time NPE
        return  pullToRefresh != null ? pullToRefresh.getListView() : null;
    }

    @Override
    void clearEvents() {
        // Runs before a load. An empty list shows the spinner only while loading is false;
        // onInstancesLoaded sets it true and nothing here clears it, so later empty reloads show
        // no spinner. A non-empty list stays visible, scrolled to the last refreshCount, with the
        // date header.
        if(isAdded()) {
            if (events.size() == 0) {
                if(!loading) {
                    setRefreshing(true);
                }
            } else {
              container.setVisibility(View.VISIBLE);
              topJoinLayout.setVisibility(View.GONE);
                if (getListView() != null) {
                    getListView().setSelection(refreshCount);
                    showDateHeader();
                }


            }
        }
    }

    private void showDateHeader() {
        dateLayout.setVisibility(View.VISIBLE);
        currentTimeText.setText(formatCurrentDate());
    }

    private String formatCurrentDate() {
        // Full weekday name, full month name, two-digit day and four-digit year in the default
        // locale, for the day returned by getStartOfDay.
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, MMMM dd, yyyy");
        return dateFormat.format(getStartOfDay().getTime());
    }

    /**
     * Queries one day's instances off the main thread, then hands the list to onInstancesLoaded on
     * the main thread.
     */
    private class LoadInstanceDataTask extends AsyncTask<Void, Void, List<EventInstance>> {

        @Override
        protected List<EventInstance> doInBackground(Void... params) {
            return loadInstances(params);
        }

        @Override
        protected void onPostExecute(List<EventInstance> result) {
            onInstancesLoaded(result);
        }

        protected List<EventInstance> loadInstances(Void... params) {
            // The query window runs from getStartOfDay to getEndOfDay, and the last flag is true
            // only for today. refreshCount is written here on the background thread and later read
            // as the list's scroll position.
            long begin = getStartOfDay().getTimeInMillis();
            long end = getEndOfDay().getTimeInMillis();
            List<EventInstance> instanceItems = CalendarManager.getEventInstances(activity, begin, end, true, dayOffset==0);
            EventDisplayHelper.prepareEventList(instanceItems, getStartOfDay(), dayOffset);
            refreshCount = EventDisplayHelper.findNearestEventIndex(dayOffset, instanceItems);
            return instanceItems;
        }

        protected void onInstancesLoaded(List<EventInstance> instanceItems) {
            // The result replaces the events list, after the old list is cleared. The list is
            // stored even when detached, but UI updates run only while attached.
            super.onPostExecute(instanceItems);
            Logger3.verbose("CalendarPhoneFragment", "LoadInstanceDataTask instanceItems.size=" + instanceItems.size());

            loading = true;
            events.clear();
            events = instanceItems;
            if(isAdded()) {
                refreshEvents();
                setRefreshing(false);
            }
        }

    }

    private class LoadAvailableCalendarTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
           return queryAvailableCalendars(params);
        }

        protected Boolean queryAvailableCalendars(Void... params) {
            // True means no visible calendar, which leads to the no-source screen.
            return CalendarManager.hasNoVisibleCalendars(activity);
        }

        protected void onAvailabilityChecked(Boolean noAvailableCalendar) {
            super.onPostExecute(noAvailableCalendar);
            // Each recheck resets the view to today. clearEvents runs before loadInstances, so the
            // spinner or the current list shows while the query runs.
            dayOffset = 0;
            Logger3.verbose("CalendarPhoneFragment", "LoadAvailableCalendarTask noAvailableCalendar=" + noAvailableCalendar);

            if(noAvailableCalendar) {
                showEmptyState();
            }
            else {
                    clearEvents();
                    loadInstances();
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onAvailabilityChecked(result);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onPermissionResult(boolean success) {
        // If granted, calendars are rechecked, a sync is queued and ALLOW is logged. If denied,
        // neverAskAgain holds when no rationale was due before the request and none is due after
        // it. Example: a first denial turns the rationale flag from false to true, so DENY is
        // logged. A denial with "don't ask again" ticked turns it from true to false, so
        // NEVER_ASK_AGAIN is logged. A later request then sees false both before and after, and
        // the app settings screen opens with request code 41.
        if(success) {
            checkCalendars();
            CalendarSyncService.enqueueSync(activity);
            FlurryEvents.logCalendarPermission(FlurryEvents.PermissionChoice.ALLOW);
        } else {
            //check if rationale not shown, that means turn on don't aks again in permission dialog
            boolean neverAskAgain =
                    !this.rationaleShown
                            && !this.activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR);

            if(neverAskAgain) {
                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + activity.getPackageName());
                intent.setData(uri);
                activity.startActivityForResult(intent, 41);

            } else {
                boolean isDoNotAskAgainCheck = !this.activity.shouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR);
                if (isDoNotAskAgainCheck) {
                    FlurryEvents.logCalendarPermission(FlurryEvents.PermissionChoice.NEVER_ASK_AGAIN);
                } else {
                    FlurryEvents.logCalendarPermission(FlurryEvents.PermissionChoice.DENY);
                }
            }
        }
    }

    @Override
    public void release() {
        // The indicator is refreshed after the parent's release.
        super.release();
        updateMoreIndicator();
    }

    private void updateMoreIndicator() {
        // This can run before onViewCreated has set titleBar.
        if (titleBar == null) {
            Logger3.verbose("CalendarPhoneFragment", "Try to update more indicator, but the title bar is null");
            return;
        }
        if (activity instanceof IxleVanMain) {
            // When Calendar is not a visible tab, the left image is shown, the right image hidden,
            // and GONE is dispatched unless this fragment is hidden. Otherwise the more icon and
            // its accessibility text follow IxleVanMain.hasMoreIndicator, and VISIBLE is
            // dispatched.
            if (!((IxleVanMain)activity).isTabVisible(IxleVanMain.MenuTab.Calendar.ordinal())) {
                titleBar.setLeftImageVisible();
                titleBar.setRightImageVisibility(View.GONE);
                if (!isHidden()) { // restored hidden with the main screen: another tab is shown
                    dispatchToActivity(View.GONE);
                }
            } else {
                if (((IxleVanMain) activity).showInternalErrorIfNeeded() != null && activity != null) {
                    if (IxleVanMain.hasMoreIndicator()) {
                        titleBar.setRightImageRes(R.drawable.ic_action_more_indicator);
                        titleBar.setRightImageContentDesc(getString(R.string.accessibility_more) + ", " + getString(R.string.accessibility_new_item));
                    } else {
                        titleBar.setRightImageRes(R.drawable.ic_action_more);
                        titleBar.setRightImageContentDesc(getString(R.string.accessibility_more));
                    }
                    titleBar.setRightImageVisibility(View.VISIBLE);
                    titleBar.setRightImageId(R.id.top_menu_more_item);
                } else {
                    titleBar.setRightImageVisibility(View.GONE);
                }
                titleBar.updateRightImage();
                dispatchToActivity(View.VISIBLE);

            }
        }
    }
}
