/*
 * Screen contract the presenter drives: replace the whole list, redraw one updated location, or
 * show a transfer for a row.
 */
package com.ixlevan.android.parklocations;

import com.ixlevan.android.rcfragments.ParkLocationsFragment;

import java.util.List;

public interface ParkLocationsView {

	void showLocations(List<ParkLocation> realLocations);

	void showTransfer(ParkLocationsFragment.ParkLocationViewHolder viewHolder, ParkLocation location);

	void showLocation(ParkLocation location);
}
