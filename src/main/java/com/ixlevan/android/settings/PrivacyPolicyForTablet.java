/*
 * Tablet variant of the privacy policy screen that sets the root layout's width and height from
 * dimension resources chosen by orientation. It sizes the layout once in onCreate and again in
 * onConfigurationChanged.
 */
package com.ixlevan.android.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ixlevan.android.R;

public class PrivacyPolicyForTablet extends PrivacyPolicy {

  private LinearLayout rootLayout;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Runs before super.onCreate, ahead of the base class setting the content view.
    disableEdgeTracking();
    super.onCreate(savedInstanceState);

    // The lookup must come after super.onCreate, because the layout is only inflated there; before
    // that findViewById returns null.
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

    // Any orientation other than portrait, including undefined, gets the landscape size.
    if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
      applyPortraitSize();
    } else {
      applyLandscapeSize();
    }
  }

  /**
   * Writes the portrait dimensions, as whole pixels, into the root layout's existing LayoutParams
   * object.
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
