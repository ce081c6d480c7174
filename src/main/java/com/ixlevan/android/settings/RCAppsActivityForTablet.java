/*
 * Tablet variant of the apps screen that sizes its root LinearLayout from orientation-specific
 * dimension resources. The size is applied after the base onCreate inflates the layout, and again
 * on each configuration change.
 */
package com.ixlevan.android.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixlevan.android.R;

public class RCAppsActivityForTablet extends RCAppsActivity {

  private LinearLayout rootLayout;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Called before super.onCreate, before the base class inflates its layout.
    disableEdgeTracking();
    super.onCreate(savedInstanceState);

    // The root view exists only after super.onCreate has set the content view.
    rootLayout = (LinearLayout) findViewById(R.id.rootView);

    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      applyPortraitSize();
    } else {
      applyLandscapeSize();
    }

  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Any orientation that is not portrait falls through to the landscape dimensions.
    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      applyPortraitSize();
    } else {
      applyLandscapeSize();
    }
  }

  /**
   * Updates width and height in place on the root layout's current LayoutParams, using pixel
   * offsets from resources.
   */
  private void applyPortraitSize() {
    // adjust height and width of this lay out
    ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
    params.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_width);
    params.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_height);
  }

  private void applyLandscapeSize() {

    // adjust height and width of this lay out
    ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
    params.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_width);
    params.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_height);

  }
}
