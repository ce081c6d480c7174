/*
 * Tablet variant of the default-launch settings screen. After the parent activity builds its
 * content, it sets the root LinearLayout to a fixed width and height from dimension resources,
 * choosing the portrait or landscape pair by orientation, and repeats that choice on every
 * configuration change.
 */
package com.ixlevan.android.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixlevan.android.R;

public class ClearLaunchAsDefaultActivityForTablet extends
		ClearLaunchAsDefaultActivity {

	private LinearLayout rootLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate. rootView is looked up only after the parent has set the
		// content view, so that order must stay.
		disableEdgeTracking();
		super.onCreate(savedInstanceState);
		
		rootLayout = (LinearLayout) findViewById(R.id.rootView);
		
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
		    applyPortraitSize();
		}else{
		    applyLandscapeSize();
		}
	}
    
	/**
	 * Invoked instead of recreating the activity only when the manifest declares orientation
	 * changes as handled, so the size must be re-applied here.
	 */
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            applyPortraitSize();
        }else{
            applyLandscapeSize();
        }
        
    }
	
	/**
	 * Copies the portrait width and height, as whole pixels, into the root view's existing layout
	 * params. Landscape uses its own pair the same way.
	 */
	private void applyPortraitSize(){  
        ViewGroup.LayoutParams lp= rootLayout.getLayoutParams();
        lp.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_width);
        lp.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_height);
    }
    
    private void applyLandscapeSize() {
        ViewGroup.LayoutParams lp= rootLayout.getLayoutParams();
        lp.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_width);
        lp.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_height);
    }
}
