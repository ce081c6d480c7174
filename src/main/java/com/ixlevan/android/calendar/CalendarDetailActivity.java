/*
 * Shows one calendar event's details and keeps them current while the screen is open. onCreate
 * reads the event from the intent, starts an attendee load and binds every section. Each onResume
 * reloads the event in the background; a changed event is rebound, a missing one closes the
 * screen, and an unchanged one only has its attendees refreshed. The shared fields event,
 * attendees, organizerName and dateText feed the binding methods, and eventChanged decides which
 * result code the back paths return.
 */
package com.ixlevan.android.calendar;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.CalendarContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

import java.util.ArrayList;
import java.util.List;

public class CalendarDetailActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {

	/**
	 * Returned to the caller when no reload saw a change or deletion; changedResultCode (1003) is
	 * returned otherwise.
	 */
	public static int unchangedResultCode = 1002;
	private static int changedResultCode = 1003;
	private LayoutInflater inflater;
	private View rootView;
	private EventInstance event;
	private List<Attendee> attendees = new ArrayList<Attendee>();
	private String organizerName;
	private String dateText;
	/**
	 * Set only by LoadEventTask, when a reload finds the event changed or gone; read by both back
	 * paths.
	 */
	private boolean eventChanged = false;

	private class LoadEventTask extends AsyncTask<Void, Void, EventInstance> {

		private Context context;
		private long eventId;

		public LoadEventTask(Context context, long eventId) {
			this.context = context;
			this.eventId = eventId;
		}

		@Override
		protected EventInstance doInBackground(Void... params) {
			try {
				// Waits one second before the reload; an interrupt is only logged and the load
				// still runs.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				Logger3.error("CalendarDetailFragment", "sleep doInBackground");
			}
			return EventDisplayHelper.loadEvent(context, eventId);
		}

		@Override
		protected void onPostExecute(EventInstance e) {
			onEventLoaded(e);
		}

		/**
		 * A null result counts as a deleted event: the screen is flagged and closed. A result that
		 * differs by EventInstance.equals goes through setEvent, which starts its own attendee
		 * load, and then every section is rebound. An equal result only refreshes the attendees.
		 */
		protected void onEventLoaded(EventInstance e) {
			if (e != null) {
				if (!event.equals(e)) {
					// changed
					setEvent(e);
					populateDetails();
					eventChanged = true;
				} else {
					new LoadAttendeesTask().execute();
				}

			} else {
				// deleted
				eventChanged = true;
				finish();
			}
			super.onPostExecute(e);
		}
	}

	private class LoadAttendeesTask extends AsyncTask<Void, Void, List<Attendee>> {

		@Override
		protected List<Attendee> doInBackground(Void... params) {
			return loadAttendees(params);
		}

		@Override
		protected void onPostExecute(List<Attendee> attendeeList) {
			onAttendeesLoaded(attendeeList);
		}

		protected List<Attendee> loadAttendees(Void... params) {
			// event is read when the task runs, so the load uses whichever event is current at
			// that moment, not the one current when the task was created.
			return CalendarManager.getAttendees(CalendarDetailActivity.this, event.eventId);
		}

		protected void onAttendeesLoaded(List<Attendee> attendeeList) {
			super.onPostExecute(attendeeList);
			// The loaded list replaces the old one whole, and bindAttendees then redraws the
			// invitee and invite-from rows from it.
			attendees = attendeeList;
			bindAttendees();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.calendar_detail_activity_layout);
		HeaderViewBase headerView = (HeaderViewBase) findViewById(R.id.calendar_event_detail_header);
		headerView.setButtonsClickCallback(this);
		headerView.setTitleLayoutOnClickListener(null);

		rootView = findViewById(R.id.rootview);
		Intent i = getIntent();
		inflater = getLayoutInflater();

		// Must run before populateDetails and onResume, because both dereference event.
		loadEventFromIntent(i);
		populateDetails();
	}

	private void loadEventFromIntent(Intent i) {
		if (i == null) {
			Logger3.error("CalendarDetailFragment", "CalendarDetailActivity intent=null");
			return;
		}

		// The "calendar_event" extra is cast directly to EventInstance and becomes the current
		// event.
		Parcelable e = i.getParcelableExtra("calendar_event");
		event = (EventInstance) e;
		setEvent(event);

		com.appdynamics.eumagent.runtime.g.a((Button) rootView.findViewById(R.id.btn_view_calendar),
				new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The listener reads event on each click, so after onNewIntent it opens the
				// current event by its eventId in the provider's Events table.
				Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, event.eventId);
				Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
				startActivity(intent);
				FlurryEvents.logEventWithNamedParam("Calendar Integration - Event Details Screen", "Actions", "View in Calendar");
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This runs on every resume, the first one after onCreate included, so each return to the
		// screen rechecks the event using its instanceId.
		new LoadEventTask(this, event.instanceId).execute();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// This swaps in the new event and starts an attendee load, but does not call
		// populateDetails itself; the other sections are rebound only when a later reload finds a
		// difference.
		loadEventFromIntent(intent);
	}

	@Override
	public void onLeftButtonClick() {
		// back button
		Intent result = new Intent();
		// The result intent carries no data; only the code tells the caller whether to refresh.
		// For example, a reload that found an edit leaves eventChanged true, so 1003 is returned.
		int code = eventChanged ? changedResultCode : unchangedResultCode;
		setResult(code, result);
		finish();
	}

	@Override
	public void onRightButtonClick() {
	}

	@Override
	public void onRightSecondButtonClick() {
	}

	@Override
	public void onExtraButtonClick() {
	}

	@Override
	public void onLeftSecondButtonClick() {
	}

	@Override
	public void onBackPressed() {
		// back button
		Intent result = new Intent();
		// This mirrors the header back button so that system back reports the same code before
		// super finishes the activity.
		int code = eventChanged ? changedResultCode : unchangedResultCode;
		setResult(code, result);
		super.onBackPressed();
	}

	private void populateDetails() {
		View view = rootView.findViewById(R.id.title_location_layout);
		EventDisplayHelper.bindTitleAndLocation(view, event.title, event.location);

		view = rootView.findViewById(R.id.time_layout);
		bindTimeLayout(view);

		view = rootView.findViewById(R.id.calendar_type_layout);
		EventDisplayHelper.bindCalendarType(view, event);

		// On the first bind the list is still empty, so the invitee rows keep their layout
		// visibility until LoadAttendeesTask calls bindAttendees.
		if (attendees.size() != 0) {
			bindAttendees();
		}

		view = rootView.findViewById(R.id.note_layout);
		EventDisplayHelper.bindNote(view, this, event);
	}

	private void bindAttendees() {
		View view = rootView.findViewById(R.id.invitee_layout);
		if (attendees.size() == 0) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			// The organizer name comes from the invitee binding and feeds the invite-from row
			// below.
			organizerName = EventDisplayHelper.bindInvitees(view, inflater, attendees);
		}

		view = rootView.findViewById(R.id.calendar_invite_from_layout);
		Logger3.verbose("CalendarDetailFragment", "isOrganizer=" + event.isOrganizer + "mOrganizerName=" + organizerName);

		// The invite-from row appears only when there are attendees, the user is not the
		// organizer, and an organizer name was found. For example, three attendees with
		// isOrganizer false and a non-empty name show it; any one failing hides it.
		if (attendees.size() <= 0 || event.isOrganizer || TextUtils.isEmpty(organizerName)) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			EventDisplayHelper.bindInviteFrom(view, organizerName);
		}
	}

	private void bindTimeLayout(View view) {
		TextView title = (TextView) view.findViewById(R.id.eventTitle);
		TextView time = (TextView) view.findViewById(R.id.location);
		title.setVisibility(View.GONE);
		time.setVisibility(View.VISIBLE);
		// All-day events show the date with the all-day label on the next line; other events fill
		// the time format resource with the date, the start time and the end time.
		if (event.allDay) {
			time.setText(dateText + '\n' + getResources().getString(R.string.calendar_detail_all_day_text));
		} else {
			time.setText(String.format(getString(R.string.calendar_detail_time_display), dateText,
					EventDisplayHelper.formatTime(event.startTime), EventDisplayHelper.formatEndTime(event)));
		}
	}

	private void setEvent(EventInstance e) {
		event = e;
		// dateText always follows the event's start time, and every setEvent starts a fresh
		// attendee load.
		dateText = EventDisplayHelper.formatDate(event.startTime);

		new LoadAttendeesTask().execute();
	}

}
