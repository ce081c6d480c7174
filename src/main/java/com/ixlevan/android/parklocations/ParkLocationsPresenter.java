/*
 * Connects ParkLocationStore to a ParkLocationsView. attach registers this presenter as the
 * store's single listener, and each data change runs refresh, which pushes a fresh list to the
 * view. bindBadge turns a location's presence into an icon or a text label. onTransfer and
 * onLocationUpdated pass straight through to the view. Store changes reach the view only after
 * attach has been called.
 */
package com.ixlevan.android.parklocations;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.rcfragments.ParkLocationsFragment;

public class ParkLocationsPresenter implements ParkLocationsListener {

	private ParkLocationsView view;
	private ParkLocationStore store;

	public ParkLocationsPresenter(ParkLocationsView view) {
		this.view = view;
		store = ParkLocationStore.getInstance();
	}

	public void attach() {
		store.setListener(this);
	}

	/**
	 * On IxleVanMain a text badge replaces the icon; elsewhere only the icon shows. Both are
	 * hidden while the store is updating or presence is unknown. Text uses INVISIBLE to keep its
	 * space, while the icon uses GONE.
	 */
	public void bindBadge(Activity activity, ImageView statusIcon, TextView statusText, ParkLocation parkLocation) {
		if (activity instanceof IxleVanMain) {
			statusIcon.setVisibility(View.GONE);
			if (parkLocation == null || parkLocation.getPresenceStatus() == null || store.isUpdating()) {
				statusText.setVisibility(View.INVISIBLE);
			} else {
				String title = statusText(activity, parkLocation);
				if (!TextUtils.isEmpty(title)) {
					statusText.setText(title);
					statusText.setVisibility(View.VISIBLE);
				} else {
					statusText.setVisibility(View.INVISIBLE);
				}
			}
		} else {
			if (parkLocation == null || parkLocation.getPresenceStatus() == null || store.isUpdating(
			)) {
				statusIcon.setVisibility(View.GONE);
			} else {
				int imgId = iconResFor(parkLocation.getPresenceStatus());
				statusIcon.setVisibility(View.VISIBLE);
				statusIcon.setImageResource(imgId);
			}
		}
	}

	/**
	 * Matches case-insensitively. "Available" gives the no-call text and "Offline" the disabled
	 * text. Any other status gives a pick-up text naming the caller, or an empty string when there
	 * is no caller name, which bindBadge shows as INVISIBLE.
	 */
	private String statusText(Context context, ParkLocation parkLocation) {
		String status = parkLocation.getPresenceStatus();
		if ("Available".equalsIgnoreCase(status)) {
			return context.getString(R.string.no_call_parked);
		} else if ("Offline".equalsIgnoreCase(status)) {
			return context.getString(R.string.disabled);
		} else {
			return  TextUtils.isEmpty(parkLocation.getCallerName())? "" : context.getString(R.string.pick_up_call_from, parkLocation.getCallerName());
		}
	}

	public void onTransfer(ParkLocationsFragment.ParkLocationViewHolder viewHolder, ParkLocation location) {
		view.showTransfer(viewHolder, location);
	}

	public void onLocationUpdated(ParkLocation parkLocation) {
		view.showLocation(parkLocation);
	}

	public void refresh() {
		Logger3.verbose("ParkLocationsPresenter", "refreshListData");
		// May make the store reload from the database when its map is empty.
		view.showLocations(store.getLocations());
	}

	/**
	 * Any status other than Available or Offline, including Busy or an unknown value, gets the
	 * busy icon.
	 */
	private int iconResFor(String status) {
		if ("Available".equalsIgnoreCase(status)) {
			return R.drawable.icon_park_available;
		} else if ("Offline".equalsIgnoreCase(status)) {
			return R.drawable.icon_park_disabled;
		} else {
			return R.drawable.icon_park_busy;
		}
	}

	@Override
	public void onDataChanged() {
		refresh();
	}
}
