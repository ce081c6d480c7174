/*
 * Shows one day's calendar events in a pull-to-refresh list and lets the user join, dial in to or
 * call a meeting from a row. setupListView places the list in `container` and attaches `adapter`,
 * so both must be set before it runs. The adapter reads the static `events` list, which every
 * instance shares. For each row it fills a cached holder with text, a free-time banner, a height,
 * an icon and meeting buttons. Button taps start CalendarRedirectActivity with the meeting data as
 * intent extras. onDestroy releases the list and adapter, and onPause dismisses any running-late
 * popup.
 */
package com.ixlevan.android.calendar;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsatec.android.fragment.RCFragment;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.utils.TimeFormatUtils;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.PullToRefresh;
import com.ixlevan.android.utils.ui.widget.RCRoundButtonWithText;
import com.ixlevan.meetingparser.IMeetingParser;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Subclasses supply loading, refresh and empty-state handling through the abstract hooks, and the
 * shared row binding lives here.
 */
public abstract class CalendarListAbstractFragment extends RCFragment {
    boolean dataLoaded;
    BaseAdapter adapter;
    /**
     * Static, so every instance of every subclass reads and writes this one list, and adapter
     * positions index straight into it.
     */
    static List<EventInstance> events = new ArrayList<>();
    long lastUpdateTime;
    TextView noMessagesIndicator;
    /**
     * Number of days added to today by getStartOfDay and getEndOfDay; hasMeetingActions is true
     * only when it is 0, so meeting buttons appear only on today's list.
     */
    int dayOffset;
    static int selectedIndex;
    RunningLateCallback listener;
    static boolean loading;
    Handler handler;
    View emptyLayout;
    ProgressBar loadingProgress;
    PullToRefresh pullToRefresh;
    LinearLayout container;
    /**
     * Holds the most recent running-late dialog; each attendee tap replaces it and dismissPopup
     * closes it.
     */
    private Dialog popupWindow;
    static int refreshCount;

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so the fragment must
     * be built on a thread that has one.
     */
    public CalendarListAbstractFragment() {
        dataLoaded = false;
        lastUpdateTime = 0;
        dayOffset = 0;
        handler = new Handler();
    }

    /**
     * Hooks each concrete list implements for refresh, loading and empty states, and for exposing
     * its ListView.
     */
    abstract void setRefreshing(boolean refreshing);

    abstract void refreshEvents();

    abstract void showEmptyState();

    abstract void hideLoading();

    abstract void onEventsLoaded();

    abstract void clearEvents();

    abstract ListView getListView();

    /**
     * Needs `container` to be non-null and `adapter` to be set before the call. It builds the
     * pull-to-refresh view and fills the container with it, then takes the empty-state text and
     * progress bar from its empty indicator.
     */
    void setupListView()
    {
        LayoutInflater inflater = LayoutInflater.from(activity);

        // Inflated with no parent, so these layouts are never attached; they are only looked up
        // and hidden below.
        LinearLayout upLayout = (LinearLayout) inflater.inflate(R.layout.pull_up_refresh, null);
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.pull_down_refresh, null);
        LinearLayout downLayout = (LinearLayout) v.findViewById(R.id.down_layout);
        // With a null root the attach flag has no effect, and the inflated PullToRefresh itself is
        // returned.
        pullToRefresh = (PullToRefresh) inflater.inflate(R.layout.pull_to_refresh, null, true);
        pullToRefresh.setCalendarMode();
        pullToRefresh.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        container.addView(pullToRefresh);
        // Keeps the first event at the top of the list rather than anchoring the list to the
        // bottom.
        pullToRefresh.getListView().setStackFromBottom(false);
        pullToRefresh.getListView().setSelector(R.color.transparentColor);
        pullToRefresh.setAdapter(adapter);

        RelativeLayout emptyIndicator = pullToRefresh.getEmptyIndicator();
        noMessagesIndicator = (TextView) emptyIndicator.findViewById(R.id.no_messages_indicator);
        noMessagesIndicator.setVisibility(View.GONE);
        // getDimensionPixelSize has already converted to pixels, so the size is applied as raw px;
        // a scaled unit would scale it a second time.
        noMessagesIndicator.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.font_size_medium));
        loadingProgress = (ProgressBar) emptyIndicator.findViewById(R.id.listview_loading);
        downLayout.setVisibility(View.GONE);
        LinearLayout pullRefreshLayout = (LinearLayout) upLayout.findViewById(R.id.pull_up_refresh_layout);
        pullRefreshLayout.setVisibility(View.GONE);
    }

    /**
     * Midnight in local time, moved by dayOffset days; for example, at 14:30 with dayOffset 1 the
     * result is tomorrow at 00:00:00.000.
     */
    Calendar getStartOfDay()
    {
        Calendar date = Calendar.getInstance();
        date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        // The six-field set leaves milliseconds alone, so they are cleared here; otherwise the
        // current millisecond would remain.
        date.set(Calendar.MILLISECOND, 0);

        // add(DATE) carries over month and year ends, so offset 1 on a month's last day gives the
        // first of the next month.
        date.add(Calendar.DATE, dayOffset);
        return date;
    }

    /**
     * Last millisecond of the same shifted day, so together with getStartOfDay it gives an
     * inclusive range over the whole day.
     */
    Calendar getEndOfDay()
    {
        Calendar date = Calendar.getInstance();
        date.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH),
                date.get(Calendar.DAY_OF_MONTH), 23, 59, 59);
        date.set(Calendar.MILLISECOND, 999);
        date.add(Calendar.DATE, dayOffset);
        return date;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        Logger3.verbose("CalendarListAbstractFragment", "calendar list fragment onDestroy()");

        // Unregisters the receiver, detaches the adapter and listeners, and then releases the
        // view. Nulling the field makes a second onDestroy skip this block, and setupListView must
        // run again before the list is used.
        if (this.pullToRefresh != null) {
            this.pullToRefresh.unregisterUpdateReceiver();
            this.pullToRefresh.setAdapter(null);
            this.pullToRefresh.setOnCreateContextMenuListener(null);
            this.pullToRefresh.setOnItemClickListener(null);
            this.pullToRefresh.release();
            this.pullToRefresh = null;
        }

        adapter = null;
    }



    /**
     * Wraps epoch milliseconds in a Calendar in the default time zone and formats the resulting
     * Date; used for row start times and free-time bounds.
     */
    String formatTime(long time)
    {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        return TimeFormatUtils.formatDateTime(c.getTime());
    }

    /**
     * bindEventView passes true for accepted or organizer events and false otherwise, so this flag
     * reflects acceptance, not whether a location exists.
     */
    private void setAvailabilityTextColor(EventViewHolder holder, boolean shouldShowAsBusy) {
        if (shouldShowAsBusy) {
            holder.locationView.setTextColor(getResources().getColor(R.color.calendar_no_event_color));
            holder.descriptionView.setTextColor(getResources().getColor(R.color.calendar_no_event_color));
            holder.attendeeView.setTextColor(getResources().getColor(R.color.calendar_no_event_color));
        } else {
            holder.locationView.setTextColor(getResources().getColor(R.color.calendar_free_time_color));
            holder.descriptionView.setTextColor(getResources().getColor(R.color.calendar_free_time_color));
            holder.attendeeView.setTextColor(getResources().getColor(R.color.calendar_free_time_color));
        }
    }
    /**
     * The null check comes first, so a null parser is never dereferenced. The result is true for
     * today's list when any of join, call or dial-in is possible.
     */
    private boolean hasMeetingActions(final IMeetingParser parser) {
        return parser != null && dayOffset == 0
            && (parser.canJoin("android", UserInfoUtils.getDefaultBrandId())
                    || parser.canMakeCall() || parser.canDialIn());
    }

    /**
     * Callers reach this only after hasMeetingActions passed, so `parser` is non-null here. The
     * accept button appears only when the meeting is joinable. The decline button appears only for
     * special accounts, preferring dial-in over call.
     */
    private void bindMeetingButtons(EventViewHolder holder, final IMeetingParser parser, boolean shouldShowAsBusy) {
        setMeetingIcon(holder, parser, shouldShowAsBusy);
        if (parser.canJoin("android", UserInfoUtils.getDefaultBrandId()))
        {
            holder.acceptButton.setVisibility(View.VISIBLE);
            // The listener captures this row's parser at bind time; because rows are recycled,
            // each bind gives the button a fresh listener for the current event.
            com.appdynamics.eumagent.runtime.g.a(holder.acceptButton, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startJoinRedirect(activity, parser.getJoinOpenUriArray("android", UserInfoUtils.getDefaultBrandId()),
                                    parser.getMeetingAppName());
                }
            });
        }
        else
        {
            holder.acceptButton.setVisibility(View.GONE);
        }

        // Other accounts never get the decline button, even when dial-in or calling is possible.
        if(UserInfoUtils.isSpecialAccount(activity))
        {
            if(parser.canDialIn())
            {
                holder.declineButton.setVisibility(View.VISIBLE);
                holder.declineButton.setText(R.string.calendar_notification_action_dial_in);
                com.appdynamics.eumagent.runtime.g.a(holder.declineButton, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both lists are read when the button is clicked and copied into arrays
                        // sized to match, because the redirect extras take String arrays.
                        String[] callNumbers = parser.getCallNumbers().toArray(new String[parser.getCallNumbers().size()]);
                        String[] dialInfoArray = parser.getDialInfos().toArray(new String[parser.getDialInfos().size()]);
                        String meetingCode = parser.getDialInPostfix();
                        startDialInRedirect(activity, callNumbers, dialInfoArray, meetingCode);
                    }
                });
            }
            else if(parser.canMakeCall())
            {
                holder.declineButton.setVisibility(View.VISIBLE);
                holder.declineButton.setText(R.string.calendar_notification_action_call);
                com.appdynamics.eumagent.runtime.g.a(holder.declineButton, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String[] callNumbers = parser.getCallNumbers().toArray(new String[parser.getCallNumbers().size()]);
                        String[] dialInfoArray = parser.getDialInfos().toArray(new String[parser.getDialInfos().size()]);
                        startCallRedirect(activity, callNumbers, dialInfoArray);
                    }
                });
            }
            else {
                holder.declineButton.setVisibility(View.GONE);
            }
        }
        else
        {
            holder.declineButton.setVisibility(View.GONE);
        }

        // Join alone uses the item margin; join together with another button uses the round-button
        // margin. When the accept button is hidden, its params stay unchanged.
        RelativeLayout.LayoutParams mParams = (RelativeLayout.LayoutParams) holder.acceptButton.getLayoutParams();
        int bottomMargin = getResources().getDimensionPixelSize(R.dimen.calendar_item_button_margin_bottom);
        if (holder.acceptButton.getVisibility() == View.VISIBLE
                && holder.declineButton.getVisibility() == View.GONE) {
            int rightMargin = getResources().getDimensionPixelSize(R.dimen.calendar_item_button_margin_right);
            mParams.setMargins(0, 0, rightMargin, bottomMargin);
            holder.acceptButton.setLayoutParams(mParams);
        }
        else if(holder.acceptButton.getVisibility() == View.VISIBLE && holder.declineButton.getVisibility() == View.VISIBLE)
        {
            int rightMargin = getResources().getDimensionPixelSize(R.dimen.calendar_roundbutton_margin_right);
            // Comparing first skips setLayoutParams, which requests a new layout, when the margin
            // already matches.
            if(mParams.rightMargin != rightMargin )
            {
                mParams.setMargins(0, 0, rightMargin, bottomMargin);
                holder.acceptButton.setLayoutParams(mParams);
            }
        }
    }

    /**
     * Order of preference is video join, then dial-in, then phone, then pin. The icon is made
     * visible first because a recycled row may still be hidden from an earlier setPinIcon.
     */
    private void setMeetingIcon(EventViewHolder holder, IMeetingParser parser, boolean shouldShowAsBusy) {
        holder.colorIcon.setVisibility(View.VISIBLE);

        if (parser != null)
        {
            if(parser.canJoin("android", UserInfoUtils.getDefaultBrandId())) {
                holder.colorIcon.setImageResource(R.drawable.calendar_ico_video_conf);
            } else if(parser.canDialIn()) {
                holder.colorIcon.setImageResource(R.drawable.calendar_ico_conf);
            } else if (parser.canMakeCall()) {
                holder.colorIcon.setImageResource(R.drawable.calendar_ico_phone);
            } else {
                setPinIcon(holder, shouldShowAsBusy);
            }
        }
        else
            setPinIcon(holder, shouldShowAsBusy);
    }

    /**
     * Here shouldShowAsBusy means the event has a location, so events without one show no icon at
     * all.
     */
    private void setPinIcon(EventViewHolder holder, boolean shouldShowAsBusy) {
        if (shouldShowAsBusy)
            holder.colorIcon.setImageResource(R.drawable.calendar_ico_pin);
        else
            holder.colorIcon.setVisibility(View.GONE);
    }

    /**
     * The third argument receives the parser's meeting app name at the call site. All three
     * redirects use request code 1002, so their results arrive under one code.
     */
    private void startJoinRedirect(Activity activity, ArrayList<String> joinNumbers, String meetingID)
    {
        Intent intent = new Intent(activity, CalendarRedirectActivity.class);
        intent.setAction("calendar_notification_action_join");
        CalendarNotificationService.putMeetingExtras(intent, joinNumbers, meetingID);
        intent.putExtra("from_notification", false);
        activity.startActivityForResult(intent, 1002);
    }

    /**
     * An inner class, so it can use the fragment's activity, the shared events list and the
     * private binding helpers; subclasses supply getView.
     */
    abstract class EventListAdapter extends BaseAdapter
    {
        /**
         * Does the view lookups once and stores the holder as the view's tag so a recycled row can
         * reuse it. locationView is bound to R.id.eventTitle, and bindEventView writes the event
         * title into it.
         */
        EventViewHolder createViewHolder(View view)
        {
            EventViewHolder holder = new EventViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.free_time_text_view);
            holder.locationView = (TextView) view.findViewById(R.id.eventTitle);
            holder.descriptionView = (TextView) view.findViewById(R.id.location);
            holder.attendeeView = (TextView) view.findViewById(R.id.end_time);
            holder.timeView = (TextView) view.findViewById(R.id.start_time);
            holder.acceptButton = (RCRoundButtonWithText) view.findViewById(R.id.join);
            holder.declineButton = (RCRoundButtonWithText) view.findViewById(R.id.dial_in);

            holder.calendarNameView = (TextView) view.findViewById(R.id.reply);
            holder.colorIcon = (ImageView) view.findViewById(R.id.typeBtn);
            holder.topDivider = view.findViewById(R.id.free_time_text_view_top_line);
            holder.bottomDivider = view.findViewById(R.id.free_time_text_view_bottom_line);

            holder.eventLayout = (RelativeLayout) view.findViewById(R.id.event_background);

            holder.spacer = view.findViewById(R.id.calendar_event_color);
            holder.container = (LinearLayout) view.findViewById(R.id.calendar_item_layout);
            view.setTag(holder);
            return holder;
        }

        /**
         * Each visibility is set in both branches because recycled rows keep their old state. The
         * free-time banner spans from the previous event's end to this event's start. For example,
         * a previous end of 10:00 and a start of 11:30 give a banner built from the formatted
         * 10:00 and 11:30.
         */
        void bindEventView(final EventInstance event, EventViewHolder holder, int position)
        {
            if (event.showFreeTime)
            {
                holder.titleView.setVisibility(View.VISIBLE);
                holder.topDivider.setVisibility(View.VISIBLE);
                holder.bottomDivider.setVisibility(View.VISIBLE);

                String midnight = activity.getResources().getString(R.string.calendar_midnight_tag);

                // The first row has no earlier event, so its free time runs from the midnight tag
                // instead.
                if (position == 0) {
                    holder.titleView.setText(EventDisplayHelper.formatFreeTime(activity, midnight, formatTime(event.startTime)));
                } else {
                    EventInstance prev = getEventAt(position - 1);
                    holder.titleView.setText(EventDisplayHelper.formatFreeTime(activity, formatTime(prev.endTime), formatTime(event.startTime)));
                }
            }
            else
            {
                holder.titleView.setVisibility(View.GONE);
                holder.topDivider.setVisibility(View.GONE);
                holder.bottomDivider.setVisibility(View.GONE);
            }

            final IMeetingParser parser = event.meetingParser;
            holder.container.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(event.title))
            {
                holder.locationView.setText(R.string.calendar_event_empty_name);
            }
            else
            {
                holder.locationView.setText(event.title);
            }

            // True when a location exists; it only chooses between the pin icon and no icon, while
            // the text colors follow acceptance.
            boolean shouldShowAsBusy = !TextUtils.isEmpty(event.location);
            boolean hasAttendee = event.attendees != null && event.attendees.size() > 0;

            boolean hasMeetingActions = hasMeetingActions(parser);

            // All-day rows hide the free-time banner even when showFreeTime is set. They show the
            // all-day label instead of a time, and they never show the attendee line.
            if(event.allDay)
            {
                holder.titleView.setVisibility(View.GONE);
                holder.topDivider.setVisibility(View.GONE);
                holder.bottomDivider.setVisibility(View.GONE);
                holder.timeView.setText(R.string.calendar_all_day_text);
                holder.attendeeView.setVisibility(View.GONE);
                if (TextUtils.isEmpty(event.location)) {
                    holder.descriptionView.setVisibility(View.GONE);
                } else {
                    holder.descriptionView.setVisibility(View.VISIBLE);
                    holder.descriptionView.setText(event.location);
                }
                // Rows with meeting buttons or an attendee link get the taller height; plain
                // all-day rows get the all-day height.
                if (hasMeetingActions || hasAttendee) {
                    int allDayEventHeight = getResources().getDimensionPixelSize(R.dimen.calendar_event_with_join_button_height);
                    holder.container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, allDayEventHeight));
                }
                else {
                    int eventHeight = getResources().getDimensionPixelSize(R.dimen.calendar_all_day_event_height);
                    holder.container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, eventHeight));
                }

                if(hasMeetingActions(parser)) {
                    bindMeetingButtons(holder,parser, shouldShowAsBusy);
                }
                else {
                    // The icon is still set, and both buttons are hidden so a recycled row loses
                    // buttons from an earlier event.
                    setMeetingIcon(holder, parser, shouldShowAsBusy);
                    holder.acceptButton.setVisibility(View.GONE);
                    holder.declineButton.setVisibility(View.GONE);
                }
            }
            else
            {
                // Without a location, the end time moves up into the description line and the
                // attendee line is hidden. With a location, the location fills the description
                // line and the end time fills the attendee line.
                holder.descriptionView.setVisibility(View.VISIBLE);
                holder.attendeeView.setVisibility(View.VISIBLE);
                holder.timeView.setText(formatTime(event.startTime));

                String endsAtText = getString(R.string.calendar_ends_at);
                if (TextUtils.isEmpty(event.location)) {
                    holder.attendeeView.setVisibility(View.GONE);
                    holder.descriptionView.setText(endsAtText + " " + EventDisplayHelper.formatEndTime(event));
                } else {
                    holder.descriptionView.setText(event.location);
                    holder.attendeeView.setText(endsAtText + " " + EventDisplayHelper.formatEndTime(event));
                }

                if (hasMeetingActions || hasAttendee) {
                    int eventHeight = getResources().getDimensionPixelSize(R.dimen.calendar_event_with_join_button_height);
                    holder.container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, eventHeight));
                }
                else {
                    int eventHeight = getResources().getDimensionPixelSize(R.dimen.calendar_event_not_with_join_button_height);
                    holder.container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, eventHeight));
                }
                if(hasMeetingActions(parser)) {
                    bindMeetingButtons(holder, parser,shouldShowAsBusy);
                }
                else {
                    setMeetingIcon(holder, parser, shouldShowAsBusy);
                    holder.acceptButton.setVisibility(View.GONE);
                    holder.declineButton.setVisibility(View.GONE);
                }
            }

            // The calendar-name view becomes a tap target only for events with attendees, and a
            // tap opens the running-late popup placed relative to the tapped view.
            if (hasAttendee)
            {
                holder.calendarNameView.setVisibility(View.VISIBLE);
                com.appdynamics.eumagent.runtime.g.a(holder.calendarNameView, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        showRunningLatePopup(event, view);

                    }
                });

            }
            else
            {
                holder.calendarNameView.setVisibility(View.GONE);
            }

            // A color of 0 skips tinting, leaving the spacer's background drawable as it is.
            if (event.color != 0)
            {
                GradientDrawable gd = (GradientDrawable) holder.spacer.getBackground();
                // the stored color has no alpha channel, make it opaque
                int alpha = 0xFF000000;
                // For example, 0x3366CC + 0xFF000000 gives 0xFF3366CC, which is fully opaque.
                gd.setColor(alpha + event.color);
            }

            // Organizers count as accepted even when `accepted` is false.
            if (event.accepted == false && event.isOrganizer == false)
            {
                holder.eventLayout.setBackgroundResource(R.drawable.calendar_event_not_accepted_item_background);
                setAvailabilityTextColor(holder, false);
            }
            else
            {
                holder.eventLayout.setBackgroundResource(R.drawable.calendar_event_accepted_item_background);
                setAvailabilityTextColor(holder, true);
            }
        }

        @Override
        public Object getItem(int position)
        {
            return getEventAt(position);
        }

        @Override
        public int getCount()
        {
            // Counts the shared static list, so the adapter reflects whatever was last stored
            // there by any instance.
            return events.size();
        }

        /**
         * Throws IndexOutOfBoundsException for a position outside the list; the free-time banner
         * calls it with position - 1 only when position is above 0.
         */
        public EventInstance getEventAt(int position)
        {
            return events.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Ids are positions, so they do not follow an event when the list is reloaded or
            // reordered.
            return position;
        }
    }



    /**
     * Closes any earlier popup first. The visible frame's top is taken as the status bar height,
     * and the width is halved on tablets. x centers the fixed-width popup within that width. The
     * popup goes above the view unless the space above, less the header, is under divider +
     * height. For example, with y=300, header 56, divider 8 and height 200, 244 is not under 208,
     * so y becomes 300-8-200=92.
     */
    private void showRunningLatePopup(EventInstance event, View view) {

        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }

        Rect rectgle= new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(rectgle);
        int StatusBarHeight= rectgle.top;

        int width;
        if(ActivityUtils.isTablet())
            width = rectgle.right/2;
        else
            width = rectgle.right;

        int[] location = new int[2];
        view.getLocationOnScreen(location);

        Rect drawingRect = new Rect();
        view.getDrawingRect(drawingRect);
        int x = (width - getResources().getDimensionPixelSize(R.dimen.running_late_pop_window_width))/2;
        int y = location[1] - StatusBarHeight;
        int divider = getResources().getDimensionPixelSize(R.dimen.running_late_pop_window_divider);
        int height = getResources().getDimensionPixelSize(R.dimen.running_late_pop_window_height);
        if( y -  getResources().getDimensionPixelSize(R.dimen.header_hight) < divider + height)
            y = y + drawingRect.height() + divider;
        else
            y = y - divider - height;

        popupWindow = new RunningLateDialog(getActivity(), x,y ,event);

        // Shows the dialog after 100 ms, and only if the fragment is still added. The field is
        // read when the delay ends, so a newer tap's dialog is the one shown.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(isAdded() && popupWindow!=null && !popupWindow.isShowing())
                {
                    popupWindow.show();
                }
            }
        }, 100);
    }

    /**
     * Null-safe, and does nothing when no dialog is showing.
     */
    void dismissPopup()
    {
        if(popupWindow!=null && popupWindow.isShowing())
            popupWindow.dismiss();
    }

    /**
     * The phone numbers, display numbers and meeting code travel as extras; the code is the
     * parser's dial-in postfix.
     */
    private void startDialInRedirect(Activity activity, String[] callNumbers, String[] displayNumbers, String meetingCode)
    {
        Intent intent = new Intent(activity, CalendarRedirectActivity.class);
        intent.setAction("calendar_notification_action_dialin");
        intent.putExtra("phone_number", callNumbers);
        intent.putExtra("display_number", displayNumbers);
        intent.putExtra("meeting_code", meetingCode);
        intent.putExtra("from_notification", false);
        activity.startActivityForResult(intent, 1002);
    }

    /**
     * Same extras as the dial-in redirect but with the call action and no meeting code.
     */
    private void startCallRedirect(Activity activity, String[] callNumbers, String[] dialInfoArray) {
        Intent intent = new Intent(activity, CalendarRedirectActivity.class);
        intent.setAction("calendar_notification_action_call");
        intent.putExtra("phone_number", callNumbers);
        intent.putExtra("display_number", dialInfoArray);
        intent.putExtra("from_notification", false);
        activity.startActivityForResult(intent, 1002);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the running-late dialog so it does not stay over the paused fragment.
        dismissPopup();
    }
}
