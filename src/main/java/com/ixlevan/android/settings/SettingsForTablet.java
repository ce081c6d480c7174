/*
 * Tablet variant of the settings screen that sizes its root view to fixed portrait or landscape
 * dimensions from resources, both on creation and after each orientation change.
 */
package com.ixlevan.android.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixlevan.android.R;

public class SettingsForTablet extends Settings {
    private RelativeLayout rootLayout;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        disableEdgeTracking();
        super.onCreate(savedInstanceState);
        // Looked up after super.onCreate, which must already have set a layout containing
        // rootView, because both resize methods below dereference it.
        rootLayout = (RelativeLayout) findViewById(R.id.rootView);
        // Any orientation other than portrait, including undefined or square, gets the landscape
        // size.
        int oriention = getResources().getConfiguration().orientation;
        if (oriention == Configuration.ORIENTATION_PORTRAIT) {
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
        // The params object of the root view is edited in place, with each dimension truncated to
        // whole pixels.
        ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
        params.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_width);
        params.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_height);
    }
    
    private void applyLandscapeLayout() {
        ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
        params.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_width);
        params.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_height);
    }
}
