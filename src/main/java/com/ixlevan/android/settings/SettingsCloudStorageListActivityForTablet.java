/*
 * Tablet version of the cloud storage list. It resizes its root layout from dimension resources
 * that match the current orientation, both at creation and on each configuration change.
 * Everything else is inherited unchanged.
 */
package com.ixlevan.android.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixlevan.android.R;

public class SettingsCloudStorageListActivityForTablet extends SettingsCloudStorageListActivity {
	private LinearLayout rootView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Runs before the parent's onCreate sets the content view and wires the list.
		disableEdgeTracking();
		super.onCreate(savedInstanceState);
		// The lookup must follow super.onCreate, because the layout holding R.id.rootView is set
		// there.
		rootView = (LinearLayout) findViewById(R.id.rootView);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			applyPortraitSize();
		} else {
			applyLandscapeSize();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Any orientation other than portrait, including undefined, gets the landscape sizes.
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			applyPortraitSize();
		} else {
			applyLandscapeSize();
		}
	}

	/**
	 * Overwrites width and height in rootView's existing layout params object with pixel values
	 * from resources.
	 */
	private void applyPortraitSize() {
		ViewGroup.LayoutParams params = rootView.getLayoutParams();

		params.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_width);
		params.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_height);
	}

	private void applyLandscapeSize() {
		ViewGroup.LayoutParams params = rootView.getLayoutParams();

		params.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_width);
		params.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_height);
	}
}
