/*
 * Tablet variant of the mood editor that sizes the root view to orientation-specific dimensions,
 * both in onCreate and on each configuration change. Edge tracking is disabled before the parent
 * setup runs. The sizing runs after super.onCreate, since rootView is only looked up during the
 * parent's setup; each apply method changes the width and height on the view's existing
 * LayoutParams object.
 */
package com.ixlevan.android.profile;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;

import com.ixlevan.android.R;

public class EditMoodActivityForTablet extends EditMoodActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        disableEdgeTracking();
        super.onCreate(savedInstanceState);
        Configuration config = getResources().getConfiguration();
        // Any orientation other than portrait, including undefined, gets the landscape size.
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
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
        ViewGroup.LayoutParams params = rootView.getLayoutParams();
        params.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_width);
        params.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_height);
    }

    private void applyLandscapeLayout() {
        ViewGroup.LayoutParams params = rootView.getLayoutParams();
        params.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_width);
        params.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_height);
    }

    /**
     * Hands the resized root to the swipe-back handling as its content view.
     */
    public ViewGroup getSwipeContentView() {
        return rootView;
    }
}
