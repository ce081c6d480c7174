/*
 * Callback the store invokes whenever its park-location data changes.
 */
package com.ixlevan.android.parklocations;

public interface ParkLocationsListener {
	void onDataChanged();
}
