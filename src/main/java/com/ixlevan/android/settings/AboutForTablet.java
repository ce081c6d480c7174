/*
 * Tablet variant of the About screen that gives the root layout a fixed width and height from
 * dimension resources, with one size for portrait and another for landscape. The size is applied
 * once after About builds its views, and again on each configuration change this activity
 * receives.
 */
package com.ixlevan.android.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixlevan.android.R;

public class AboutForTablet extends About {
	private RelativeLayout rootView;
	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		// Called before super.onCreate, so it takes effect before About sets up the screen.
		disableEdgeTracking();
		super.onCreate( savedInstanceState );
		// rootView is looked up only after super.onCreate has set the About layout.
		rootView = (RelativeLayout) findViewById(R.id.rootView);
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			applyPortraitLayout();
		} else {
			applyLandscapeLayout();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			applyPortraitLayout();
		} else {
			applyLandscapeLayout();
		}
	}
	
	private void applyPortraitLayout() {
		ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
		layoutParams.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_width);
		layoutParams.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_height);
	}
	
	private void applyLandscapeLayout() {
		ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
		layoutParams.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_width);
		layoutParams.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_height);
	}
}
