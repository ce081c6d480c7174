/*
 * Shows one calendar event's details inside a host activity. The host calls showEvent, which
 * stores the event and a date label formatted from the given day and starts a background attendee
 * load. When the load finishes, populateDetails binds every section, giving each the detail
 * background, but only while the fragment is still added. The view-calendar button opens the event
 * in the system calendar through the host activity.
 */
package com.ixlevan.android.calendar;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lorsatec.android.fragment.RCFragment;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.statistics.FlurryEvents;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class CalendarDetailFragment extends RCFragment {

	/**
	 * Captured in onAttach and used to load attendees, to start the calendar viewer and to bind
	 * the note.
	 */
	private Activity activity;
	private LayoutInflater inflater;
	private View rootView;
	/**
	 * This stays null until the first load finishes; populateDetails reads its size, so it runs
	 * only from onAttendeesLoaded.
	 */
	private List<Attendee> attendees;
	private EventInstance event;
	private String organizerName;
	private String dateText;

	private class LoadAttendeesTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			return loadAttendees(params);
		}

		@Override
		protected void onPostExecute(Void v) {
			onAttendeesLoaded(v);
		}

		protected Void loadAttendees(Void... params) {
			// The field is assigned on the background thread and read in onPostExecute on the main
			// thread after the load ends.
			attendees = CalendarManager.getAttendees(activity, event.eventId);
			return null;
		}

		protected void onAttendeesLoaded(Void v) {
			super.onPostExecute(v);
			populateDetails();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onAttach(Activity act) {
		super.onAttach(act);
		this.activity = act;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		rootView = this.inflater.inflate(R.layout.calendar_detail_fragment_layout, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		com.appdynamics.eumagent.runtime.g.a((Button) rootView.findViewById(R.id.btn_view_calendar),
				new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.eventId);
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
				// The request goes through the host activity, so any result comes back to the
				// activity, not to this fragment.
				activity.startActivityForResult(intent, 1002);
				FlurryEvents.logEventWithNamedParam("Calendar Integration - Event Details Screen", "Actions",
						"View in Calendar");
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private void populateDetails() {
		// The load finishes asynchronously and may end after the fragment is detached.
		// bindTimeLayout calls getResources and getString, which need an attached fragment, so the
		// whole bind is skipped then.
		if (!isAdded()) return;
		View view = rootView.findViewById(R.id.title_location_layout);
		view.setBackgroundResource(R.color.calendar_event_detail_screen_background);
		EventDisplayHelper.bindTitleAndLocation(view, event.title, event.location);

		view = rootView.findViewById(R.id.time_layout);
		view.setBackgroundResource(R.color.calendar_event_detail_screen_background);
		bindTimeLayout(view);

		view = rootView.findViewById(R.id.calendar_type_layout);
		view.setBackgroundResource(R.color.calendar_event_detail_screen_background);
		EventDisplayHelper.bindCalendarType(view, event);

		view = rootView.findViewById(R.id.invitee_layout);
		view.setBackgroundResource(R.color.calendar_event_detail_screen_background);
		if (attendees.size() == 0) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			organizerName = EventDisplayHelper.bindInvitees(view, inflater, attendees);
		}

		view = rootView.findViewById(R.id.calendar_invite_from_layout);
		view.setBackgroundResource(R.color.calendar_event_detail_screen_background);
		Logger3.verbose("CalendarDetailFragment", "isOrganizer=" + event.isOrganizer + "mOrganizerName=" + organizerName);

		// The invite-from row appears only when there are attendees, the user is not the
		// organizer, and an organizer name was found.
		if (attendees.size() <= 0 || event.isOrganizer || TextUtils.isEmpty(organizerName)) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			EventDisplayHelper.bindInviteFrom(view, organizerName);
		}

		view = rootView.findViewById(R.id.note_layout);
		view.setBackgroundResource(R.color.calendar_event_detail_screen_background);
		EventDisplayHelper.bindNote(view, activity, event);
	}

	private void bindTimeLayout(View view) {
		TextView title = (TextView) view.findViewById(R.id.eventTitle);
		TextView time = (TextView) view.findViewById(R.id.location);
		title.setVisibility(View.GONE);
		time.setVisibility(View.VISIBLE);
		// All-day events show the date label and the all-day text on two lines; others fill the
		// time format with the date, start time and end time.
		if (event.allDay) {
			time.setText(dateText + '\n' + getResources().getString(R.string.calendar_detail_all_day_text));
		} else {
			time.setText(String.format(getString(R.string.calendar_detail_time_display), dateText,
					EventDisplayHelper.formatTime(event.startTime), EventDisplayHelper.formatEndTime(event)));
		}
	}

	/**
	 * The date text comes from day, not from event.startTime. Calls made while the fragment is
	 * detached are dropped.
	 */
	public void showEvent(EventInstance event, Calendar day) {
		if (!isAdded()) return;
		// The pattern gives the full weekday, full month name, two-digit day and four-digit year
		// in the device's default locale.
		SimpleDateFormat format = new SimpleDateFormat("EEEE, MMMM dd, yyyy");
		String dateText = format.format(day.getTime());
		this.event = event;
		this.dateText = dateText;

		// Each call starts a new load, and every load that completes calls populateDetails with
		// whatever event is current by then.
		new LoadAttendeesTask().execute();
	}

}
