/*
 * Shows paging groups by reusing the contacts-fragment machinery. loadContacts searches
 * ContactManager, initContentViews builds a PageGroupHolder over a RecyclerView, and initAdapter
 * wraps that holder in a FavoritesContactList. Tapping a row other than position 0 logs an
 * analytics event, dials the group through RingOutAgent, and closes the activity. A broadcast
 * receiver is registered in onViewCreated and unregistered in onDestroy. It closes the activity
 * when an incoming VoIP call notification or a notification click arrives. onStop halts loading
 * and the contact search before the base class stops.
 */
package com.ixlevan.android.parklocations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.device.CompanyContact;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.model.ContactListFactory;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.rcfragments.ContactsFragment;
import com.ixlevan.android.rcfragments.favorites.FavoritesContactList;
import com.ixlevan.android.rcfragments.favorites.PageGroupHolder;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.titlebar.RCTitleBarWithDropDownFilter;
import com.ixlevan.wtl.WtlInstance;

import java.util.HashMap;
import java.util.List;

public class PagingGroupListFragment extends ContactsFragment {

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	protected ContactListFactory.ContactListResult loadContacts(boolean skipUpdates, boolean empty,
			final boolean localyOnly, String filter, String... blockingStatus) {
		final List<Contact> result = ContactManager.getInstance().search(true, filter);
		// An empty or null filter gives an all-contacts result, and any other filter gives a
		// search result. The skipUpdates, empty, localyOnly and blockingStatus arguments are not
		// consulted.
		return TextUtils.isEmpty(filter) ? ContactListFactory.fromAll(result) : ContactListFactory.fromSearch(result);
	}

	@Override
	protected void onContentReady() {

	}

	@Override
	protected void onLoadingStarted() {

	}

	@Override
	protected void onLoadingFinished() {

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		setupTitleBar();
		registerReceiver();
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Position 0 is never dialled, so a click there is ignored.
		if (position == 0) {
			return;
		}
		// Rows are assumed to hold CompanyContact items; a null item places no call. For extension
		// 101 the dialled string is "*84*101".
		CompanyContact ori =  (CompanyContact) getItemAtPosition(position);
		if (ori != null) {
			logPagingCall("Page Group Screen");
			ringOutAgent.call("*84*" + ori.getExtensionNumber(), ori.getDisplayName());
			// The screen closes right after the call is handed to RingOutAgent.
			activity.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Unregistering runs after the base teardown. The null check in unregisterReceiver makes a
		// second call harmless.
		unregisterReceiver();
	}

	private void unregisterReceiver() {
		if (receiver != null) {
			activity.unregisterReceiver(receiver);
			// Clearing the field stops a later call from unregistering the same receiver twice.
			receiver = null;
		}
	}

	private void registerReceiver() {
		receiver = new VoipCallReceiver();
		IntentFilter intentFilter = new IntentFilter(WtlInstance.ACTION_VOIP_NOTIFY_INCOMING_CALL);
		// Either action, the VoIP incoming-call notify or the notification click, closes the
		// screen through the same receiver.
		intentFilter.addAction("CLICK_NOTIFICATION_ACTION");
		activity.registerReceiver(receiver, intentFilter);
	}

	private void setupTitleBar() {
		// titleBar must be an RCTitleBarWithDropDownFilter, or the casts below throw
		// ClassCastException. Every extra control is hidden, leaving only the title and a back
		// icon.
		titleBar.setText(R.string.paging_groups_screen_title);
		((RCTitleBarWithDropDownFilter) titleBar).setDropDownVisibility(View.GONE);
		((RCTitleBarWithDropDownFilter) titleBar).setRightFirstImageResVisiblility(View.GONE);
		((RCTitleBarWithDropDownFilter) titleBar).setRightImageVisibility(View.GONE);
		((RCTitleBarWithDropDownFilter) titleBar).setHeaderPhotoViewVisibility(View.GONE);
		((RCTitleBarWithDropDownFilter) titleBar).setRightSecondImageResVisiblility(View.GONE);
		((RCTitleBarWithDropDownFilter) titleBar).setLeftImageRes(R.drawable.ic_action_back);
	}

	@Override
	protected void initRingOutAgent() {
		ringOutAgent = new RingOutAgent(activity);
	}

	@Override
	protected void initContentViews(LinearLayout parent) {
		pageGroupHolder = new PageGroupHolder(this, 
				(RecyclerView) parent.findViewById(R.id.fav_list_view), parent.findViewById(R.id.fav_list_empty_view));
	}

	@Override
	protected void initAdapter() {
		// Reads pageGroupHolder, so initContentViews must already have run for the adapter to get
		// a non-null holder.
		favoritesList = new FavoritesContactList(getContext(), pageGroupHolder);
	}

	@Override
	public void onLeftButtonClick() {
		Logger3.verbose("[RC]PagingGroupListFragment", "tap cancel");
		activity.finish();
	}

	/**
	 * Static, so it can be called without an instance. The source string becomes the "Entries"
	 * property of a "Paging Call" Flurry event.
	 */
	public static void logPagingCall(String source) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("Entries", source);
		FlurryEvents.logEventWithProperties("Paging Call", map);
	}

	@Override
	public void onRestoreState(Bundle savedInstanceState) {
		super.onRestoreState(savedInstanceState);
	}

	@Override
	public void onStop() {
		// Loading and the contact search are stopped before super.onStop, so no results arrive
		// while the fragment is stopped.
		stopLoading();
		ContactManager.getInstance().stopSearch();
		super.onStop();
	}

	private VoipCallReceiver receiver;

	/**
	 * Any broadcast matching the filter finishes the hosting activity; the intent contents are not
	 * inspected.
	 */
	private class VoipCallReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			Logger3.verbose("[RC]PagingGroupListFragment", "receive voipincall or open notification");
			activity.finish();
		}

	}
}
