/*
 * Tablet variant of the alert list that sizes its root layout for the current orientation from
 * dimension resources. It applies the size at creation and again on each configuration change it
 * receives.
 */
package com.ixlevan.android.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixlevan.android.R;

public class EventAlertActivityForTablet extends EventAlertActivity {
    private LinearLayout rootLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so it is in effect before the base activity sets itself
        // up.
        disableEdgeTracking();
        super.onCreate(savedInstanceState);
        // rootView must be a LinearLayout in the layout set by the superclass, or this cast fails.
        rootLayout = (LinearLayout) findViewById(R.id.rootView);
        if (getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT) {
            applyPortraitSize();
        } else {
            applyLandscapeSize();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            applyPortraitSize();
        } else {
            applyLandscapeSize();
        }
    }

    private void applyPortraitSize() {
        // Changes the existing LayoutParams in place, taking width and height from the portrait
        // dimensions.
        ViewGroup.LayoutParams layoutParams = rootLayout
                .getLayoutParams();
        layoutParams.width = getResources().getDimensionPixelOffset(
                R.dimen.me_screen_protait_width);
        layoutParams.height = getResources().getDimensionPixelOffset(
                R.dimen.me_screen_protait_height);
    }

    private void applyLandscapeSize() {
        ViewGroup.LayoutParams layoutParams = rootLayout
                .getLayoutParams();
        layoutParams.width = getResources().getDimensionPixelOffset(
                R.dimen.me_screen_landscape_width);
        layoutParams.height = getResources().getDimensionPixelOffset(
                R.dimen.me_screen_landscape_height);
    }
}
