/*
 * Tablet variant of the ring-out mode screen that sizes its root RelativeLayout from
 * orientation-specific dimension resources. It applies the size after the base onCreate has
 * inflated the layout, and again whenever the configuration changes.
 */
package com.ixlevan.android.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixlevan.android.R;

public class RingOutModeForTablet extends RingOutMode {

  private RelativeLayout rootLayout;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Invoked ahead of super.onCreate, before the base screen builds its layout.
    disableEdgeTracking();
    super.onCreate(savedInstanceState);
    // Here the root is cast to RelativeLayout, so the base layout's rootView must be one.
    rootLayout = (RelativeLayout) findViewById(R.id.rootView);

    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
      applyPortraitSize();
    } else {
      applyLandscapeSize();
    }
  }

  @Override
  public void onConfigurationChanged(android.content.res.Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // Portrait picks the portrait dimensions; every other orientation value picks landscape.
    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      applyPortraitSize();
    } else {
      applyLandscapeSize();
    }
  }

  private void applyPortraitSize() {
    // adjust height and width of this lay out
    ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
    params.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_width);
    params.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_height);
  }

  /**
   * Sets the landscape width and height, read as whole pixels, on the root layout's current
   * LayoutParams object.
   */
  private void applyLandscapeSize() {

    // adjust height and width of this lay out
    ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
    params.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_width);
    params.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_height);

  }
}
