/*
 * Tablet form of DialingPlanActivity that gives the root layout a fixed size for each orientation
 * and restyles the title bar's right text. onCreate calls prepareWindow before the superclass sets
 * up the screen, then finds rootView and applies the portrait or landscape size.
 * onConfigurationChanged applies the size again whenever the orientation changes, and any
 * orientation other than portrait gets the landscape size.
 */
package com.ixlevan.android.ibo;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixlevan.android.R;

public class DialingPlanTabletActivity extends DialingPlanActivity {
    private RelativeLayout rootLayout;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        prepareWindow();
        super.onCreate(savedInstanceState);
        rootLayout = (RelativeLayout) findViewById(R.id.rootView);
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            setPortraitSize();
        } else {
            setLandscapeSize();
        }
        // When the right text is enabled, it uses the dialing-plan color selector and a
        // transparent background instead of the defaults.
        if(isRightTextEnabled()){
            titleBar.setRightTextColor(
                    getResources().getColorStateList(R.color.dialing_plan_action_text_color_selector));
            titleBar.setRightTextBackground(android.R.color.transparent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            setPortraitSize();
        } else {
            setLandscapeSize();
        }
    }

    /**
     * Edits the existing LayoutParams object in place and does nothing if rootView was not found;
     * setLandscapeSize works the same way with the landscape dimensions.
     */
    private void setPortraitSize() {
        if (rootLayout != null) {
            ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
            params.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_width);
            params.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_height);
        }
    }

    private void setLandscapeSize() {
        if (rootLayout != null) {
            ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
            params.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_width);
            params.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_height);
        }
    }
}
