/*
 * Shows one day's calendar events in a list on tablets and reports the selected event and a view
 * state to a RunningLateCallback listener. On resume, if calendar read permission is granted, a
 * CalendarCheckTask checks in the background whether no calendar is visible; if none is, the
 * listener gets CALENDAR_NO_SOURCE, otherwise the list is cleared and an EventLoadTask fetches the
 * day's instances. The loaded list is handed to the UI thread through handler, where a selection
 * index is chosen before the list replaces events; refreshEvents and setRefreshing(false) then
 * notify the listener and adjust the layout. Selection is shared among selectedIndex,
 * refreshCount, lastUpdateTime, each event's checked flag and the adapter's selectedEvent, and
 * requestReselect makes the next load keep the last selected start time.
 */
package com.ixlevan.android.calendar;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ixlevan.android.R;
import com.ixlevan.android.statistics.FlurryEvents;
import com.lorsatec.android.logging.Logger3;

import java.util.List;

public class CalendarListForTabletFragment extends CalendarListAbstractFragment {
    /**
     * True until the first background load runs; onViewCreated sets it again, so the first load
     * for a new view skips the one-second delay.
     */
    private boolean initialLoad = true;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.calendar_tablet_list_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The whole inflated root becomes emptyLayout, and container is looked up inside it;
        // container must be set before loadEvents or clearEvents make it visible.
        emptyLayout = view;
        initialLoad = true;
        this.container = (LinearLayout) emptyLayout.findViewById(R.id.calendar_list_layout);
        // A new adapter per view means selectedView and selectedEvent start empty after the view
        // is recreated.
        adapter = new TabletEventAdapter();
        setupListView();
    }

    @Override
    public void onResume() {
        super.onResume();
        boolean hasCalenderPermission =
                ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR)
                        == PackageManager.PERMISSION_GRANTED;
        // Without the permission no check or load runs and the listener is not called, so the
        // screen keeps its previous state.
        if (hasCalenderPermission) {
            checkCalendarSources();
        }
    }

    public void requestReselect() {
        // Makes the next published load reselect the event at lastUpdateTime instead of the
        // nearest one, and stops clearEvents from jumping to refreshCount; publishEvents sets it
        // back to false after refreshing.
        dataLoaded = true;
    }

    public void setListener(final RunningLateCallback listener) {
        this.listener = listener;
    }

    @Override
    void refreshEvents() {
        // An empty list reports CALENDAR_NO_SCHEDULE with no event; otherwise the event at
        // selectedIndex is reported, so selectedIndex must already index the new list, which
        // publishEvents ensures before calling this.
        if (events.size() == 0) {
            listener.onTimeSelected(null, getStartOfDay(), CalendarTabletFragment.ViewState.CALENDAR_NO_SCHEDULE);
        } else {
            listener.onTimeSelected(events.get(selectedIndex), getStartOfDay(), CalendarTabletFragment.ViewState.DISPLAY_CALENDAR_LIST);
        }
        adapter.notifyDataSetChanged();
    }

    private void checkCalendarSources() {
        CalendarCheckTask checkTask = new CalendarCheckTask();
        checkTask.execute();
    }

    private void loadEvents() {
        container.setVisibility(View.VISIBLE);
        EventLoadTask eventLoadTask = new EventLoadTask();
        eventLoadTask.execute();
    }

    @Override
    void showEmptyState() {
        // Called from AsyncTask callbacks, which can finish after the fragment is detached; then
        // nothing is reported.
        if (isAdded()) {
            listener.onTimeSelected(null, getStartOfDay(), CalendarTabletFragment.ViewState.CALENDAR_NO_SOURCE);
        }
    }

    @Override
    void hideLoading() {
        // Used when events exist: the list gets MATCH_PARENT in both directions, and its params
        // are only replaced when width or height differ, avoiding a needless layout pass.
        if (isAdded()) {
            noMessagesIndicator.setVisibility(View.GONE);
            LinearLayout.LayoutParams oldLayoutParams = (LinearLayout.LayoutParams) pullToRefresh.getListView().getLayoutParams();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            if (oldLayoutParams == null
                    || layoutParams.height != oldLayoutParams.height
                    || layoutParams.width != oldLayoutParams.width) {
                pullToRefresh.getListView().setLayoutParams(layoutParams);
            }
        }
    }

    @Override
    void onEventsLoaded() {
        // Reached from setRefreshing(false) only for an empty list: the list shrinks to
        // WRAP_CONTENT and noMessagesIndicator shows the no-event-today text.
        if (isAdded()) {
            LinearLayout.LayoutParams oldLayoutParams = (LinearLayout.LayoutParams) pullToRefresh.getListView().getLayoutParams();
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (oldLayoutParams == null
                    || layoutParams.height != oldLayoutParams.height
                    || layoutParams.width != oldLayoutParams.width) {
                pullToRefresh.getListView().setLayoutParams(layoutParams);
            }
            ColorStateList colorStateList = activity.getResources().getColorStateList(R.color.calendar_intro_color);
            int padding = activity.getResources().getDimensionPixelSize(R.dimen.calendar_no_event_icon_drawable_padding);
            noMessagesIndicator.setCompoundDrawablePadding(padding);
            noMessagesIndicator.setTextColor(colorStateList);
            noMessagesIndicator.setVisibility(View.VISIBLE);
            noMessagesIndicator.setText(R.string.calendar_no_event_today);
            Drawable drawable = activity.getResources().getDrawable(R.drawable.calendar_has_no_event_icon);
            // The drawable goes in the top slot, so the icon sits above the text.
            noMessagesIndicator.setCompoundDrawablesRelativeWithIntrinsicBounds(null,  drawable, null, null);
        }
    }

    @Override
    void clearEvents() {
        if (isAdded()) {
            // With no events yet, setRefreshing(true) reports CALENDAR_LOADING unless a load has
            // already set loading. With events, the list scrolls to refreshCount and reports that
            // event, unless a reselect was requested.
            if (events.size() == 0) {
                if (!loading) {
                    setRefreshing(true);
                }
            } else {
                container.setVisibility(View.VISIBLE);
                if (getListView() != null && !dataLoaded) {
                    getListView().setSelection(refreshCount);
                    listener.onTimeSelected(events.get(refreshCount), getStartOfDay(), CalendarTabletFragment.ViewState.DISPLAY_CALENDAR_LIST);
                }
            }
        }
    }

    @Override
    ListView getListView() {
        // Null until pullToRefresh exists, which callers such as clearEvents check.
        return pullToRefresh != null ? pullToRefresh.getListView() : null;
    }

    @Override
    void setRefreshing(boolean refresh) {
        if (isAdded()) {
            if (refresh) {
                listener.onTimeSelected(null, getStartOfDay(), CalendarTabletFragment.ViewState.CALENDAR_LOADING);
            } else {
                if (events.size() == 0) {
                    onEventsLoaded();
                } else {
                    hideLoading();
                    // For today (dayOffset 0) the scroll to refreshCount is posted through
                    // loadingProgress so it runs after the pending list update; for other days the
                    // list only jumps to the top when the first event is selected.
                    if (dayOffset == 0) {
                        loadingProgress.post(new Runnable() {
                            @Override
                            public void run() {
                                pullToRefresh.getListView().setSelection(refreshCount);
                            }
                        });
                    } else {
                        if (selectedIndex == 0) {
                            pullToRefresh.getListView().setSelection(0);
                        }
                    }
                }
            }
        }
    }

    // Reselects the event with the given time, falling back to the nearest event.
    private void selectEventAtTime(long timeMillis, List<EventInstance> events) {
        // Clears checked on each event up to the first whose startTime equals timeMillis exactly;
        // later events keep their flag. Example: start times 9:00, 10:00, 11:00 and timeMillis
        // 10:00 give selectedIndex = refreshCount = 1. No exact match falls back to the nearest
        // event.
        boolean found = false;
        int index = 0;
        for (EventInstance event : events) {
            long eventTime = event.startTime;
            event.checked = false;
            if (eventTime == timeMillis) {
                event.checked = true;
                selectedIndex = index;
                refreshCount = index;
                found = true;
                break;
            }
            index++;
        }
        if (!found) {
            selectNearestEvent(events);
        }
    }

    private void selectNearestEvent(List<EventInstance> events) {
        // The index comes from EventDisplayHelper.findNearestEventIndex for the current dayOffset,
        // and lastUpdateTime takes its start so a later reselect can find it again. The list must
        // be non-empty; publishEvents only calls this for a non-empty list.
        refreshCount = EventDisplayHelper.findNearestEventIndex(dayOffset, events);
        selectedIndex = refreshCount;
        events.get(selectedIndex).checked = true;
        lastUpdateTime = events.get(selectedIndex).startTime;
    }

    private void notifyEventSelected(EventInstance event) {
        // Only a CalendarTabletFragment parent is told about the event; under any other parent a
        // click just moves the local selection.
        Fragment fragment = getParentFragment();
        if (fragment != null && fragment instanceof CalendarTabletFragment) {
            CalendarTabletFragment calendarTabletActivity = (CalendarTabletFragment) fragment;
            calendarTabletActivity.showEvent(event, getStartOfDay());
        }
    }

    @Override
    public void onOrientationChanged() {
        // Rotating the screen dismisses any open popup.
        dismissPopup();
    }

    /**
     * Runs the visible-calendar query off the main thread and acts on its result in onPostExecute.
     */
    private class CalendarCheckTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            return checkCalendarAvailable(params);
        }

        @Override
        protected void onPostExecute(Boolean checkResult) {
            onCalendarCheckDone(checkResult);
        }

        protected Boolean checkCalendarAvailable(Void... params) {
            return CalendarManager.hasNoVisibleCalendars(activity);
        }

        protected void onCalendarCheckDone(Boolean result) {
            super.onPostExecute(result);
            // Each check resets dayOffset, so every resume goes back to today before loading.
            dayOffset = 0;
            // A true result means no calendar is visible, so no load is started.
            if (result) {
                showEmptyState();
            } else {
                // clearEvents runs first so the listener sees either the loading state or the
                // current event while the new load is in progress.
                clearEvents();
                loadEvents();
            }
        }
    }

    private class EventLoadTask extends AsyncTask<Void, Integer, List<EventInstance>> {

        @Override
        protected List<EventInstance> doInBackground(Void... params) {
            return loadEventsInBackground(params);
        }

        @Override
        protected void onPostExecute(List<EventInstance> result) {
            publishEvents(result);
        }

        protected List<EventInstance> loadEventsInBackground(Void... params) {
            // Every load after the first one is delayed by a second
            if (!initialLoad) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    Logger3.error("CalendarListAbstractFragment", "ex="+ex);
                }
            }
            // Set from the background thread; every later load on this view sleeps first.
            initialLoad = false;
            long startTime = getStartOfDay().getTimeInMillis();
            long endTime = getEndOfDay().getTimeInMillis();
            // Range runs from the start to the end of the day selected by dayOffset; the last
            // argument is true only for today.
            List<EventInstance> allEvents = CalendarManager.getEventInstances(activity, startTime, endTime, true, dayOffset == 0);
            EventDisplayHelper.prepareEventList(allEvents, getStartOfDay(), dayOffset);
            // Once set, clearEvents on an empty list no longer reports the loading state.
            loading = true;
            return allEvents;
        }

        protected void publishEvents(final List<EventInstance> loadedEvents) {
            super.onPostExecute(loadedEvents);
            // Posting to handler runs the swap in a later UI message rather than inside
            // onPostExecute.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The selection is picked here, on the UI thread, on the new list before it
                    // replaces events. An empty list resets both indices to 0, a normal load
                    // selects the nearest event, and after requestReselect the previously
                    // selected time is kept.
                    if (loadedEvents.size() == 0) {
                        refreshCount = 0;
                        selectedIndex = 0;
                    } else if (!dataLoaded){
                        selectNearestEvent(loadedEvents);
                    } else {
                        selectEventAtTime(lastUpdateTime, loadedEvents);
                    }
                    // The old list is emptied before events is pointed at the loaded list object.
                    events.clear();
                    events = loadedEvents;
                    // If detached, events is still replaced but the listener is not called and
                    // dataLoaded stays set for the next load.
                    if (isAdded()) {
                        refreshEvents();
                        setRefreshing(false);
                        dataLoaded = false;
                    }
                }
            });
        }
    }

    /**
     * Remembers the selected row's view and event so a click on another row can unselect the
     * previous one.
     */
    private class TabletEventAdapter extends EventListAdapter {

        private View selectedView;
        private EventInstance selectedEvent;


        @Override
        public View getView(int position, View view, ViewGroup parent) {

            // Views are recycled; a holder is only created for a newly inflated row and is read
            // back from the view's tag.
            if (view == null) {
                view = LayoutInflater.from(activity).inflate(R.layout.calendar_item, null, false);
                createViewHolder(view);
            }

            EventViewHolder holder = (EventViewHolder) view.getTag();
            final EventInstance event = getEventAt(position);
            // A position with no event yields a null view.
            if (event == null) {
                view = null;
            } else {
                // All-day rows show a title with both dividers, built from the event's end time
                // and the midnight tag, and hide the event container; they get no click handling.
                if (event.allDay) {
                    holder.titleView.setVisibility(View.VISIBLE);
                    holder.topDivider.setVisibility(View.VISIBLE);
                    holder.bottomDivider.setVisibility(View.VISIBLE);
                    String tag = activity.getResources().getString(R.string.calendar_midnight_tag);
                    holder.titleView.setText(EventDisplayHelper.formatFreeTime(activity, CalendarListForTabletFragment.this.formatTime(event.endTime), tag));
                    holder.container.setVisibility(View.GONE);
                } else {
                    bindEventView(event, holder, position);
                    // Rebinding a checked row restores its selected look and records it as
                    // selectedView and selectedEvent, so the selection survives scrolling and
                    // refreshes, and lastUpdateTime follows it.
                    if (event.checked) {
                        holder.eventLayout.setSelected(true);
                        selectedView = holder.eventLayout;
                        selectedEvent = event;
                        lastUpdateTime = selectedEvent.startTime;
                    } else {
                        holder.eventLayout.setSelected(false);
                    }
                    com.appdynamics.eumagent.runtime.g.a(holder.eventLayout, new View.OnClickListener() {
                        // The clicked row and event are always marked; only a different event than
                        // selectedEvent updates lastUpdateTime, moves the selection and notifies
                        // the parent, so tapping the selected event again does nothing more.
                        @Override
                        public void onClick(View view) {
                            FlurryEvents.logEventWithNamedParam("Calendar Integration - Calendar Screen Action", "Actions", "View the event details");
                            view.setSelected(true);
                            event.checked = true;
                            if (event != selectedEvent) {
                                lastUpdateTime = event.startTime;
                                updateSelection(event, view);
                                notifyEventSelected(event);
                            }
                        }
                    });
                }
            }
            return view;
        }

        private void updateSelection(EventInstance event, View view) {
            // With exactly one event the stored selection is left alone. Otherwise the first click
            // just stores the event and view, and later clicks uncheck the previous event,
            // unselect its view and store the new pair.
            if (events.size() != 1) {
                if (selectedEvent == null) {
                    selectedEvent = event;
                    selectedView = view;
                } else {
                    selectedEvent.checked = false;
                    selectedEvent = event;
                    if (selectedView != null) {
                        selectedView.setSelected(false);
                    }
                    selectedView = view;
                }
            }
        }
    }

}
