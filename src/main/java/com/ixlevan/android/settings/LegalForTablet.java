/*
 * Tablet version of the legal screen that sets its root layout's width and height from
 * orientation-specific dimension resources, both at creation and when a configuration change
 * arrives.
 */
package com.ixlevan.android.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixlevan.android.R;

/**
 * @see com.ixlevan.android.settings.Legal
 */
public class LegalForTablet extends Legal {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        disableEdgeTracking();
        super.onCreate(savedInstanceState);
        // Must follow super.onCreate, which sets the content view that holds rootView.
        rootView = (LinearLayout) findViewById(R.id.rootView);
        // Portrait gets the portrait dimensions; every other orientation value falls to landscape.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            applyPortraitSize();
        } else {
            applyLandscapeSize();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only called when the activity handles the change itself; the size is reapplied for the
        // new orientation.
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            applyPortraitSize();
        } else {
            applyLandscapeSize();
        }
    }

    private LinearLayout rootView;

    /**
     * Private, so Legal.onCreate still calls its own initViews. This method only sets the
     * portrait size of rootView.
     */
    private void applyPortraitSize() {
        ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
        layoutParams.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_width);
        layoutParams.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_height);
    }

    /**
     * Writes the landscape dimensions into rootView's current LayoutParams object, truncated to
     * whole pixels.
     */
    private void applyLandscapeSize() {
        ViewGroup.LayoutParams layoutParams = rootView.getLayoutParams();
        layoutParams.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_width);
        layoutParams.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_height);
    }
}
