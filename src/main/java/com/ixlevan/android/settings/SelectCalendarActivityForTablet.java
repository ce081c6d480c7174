/*
 * Tablet variant of the calendar picker that sizes its root layout to fixed dimensions for the
 * current orientation, both at creation and on each configuration change, and restyles the save
 * button.
 */
package com.ixlevan.android.settings;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.LinearLayout;

import com.ixlevan.android.R;

public class SelectCalendarActivityForTablet extends SelectCalendarActivity
{

private LinearLayout rootLayout;

@Override
public void onCreate( Bundle savedInstanceState )
{
    // Called before the base onCreate builds the views.
    disableEdgeTracking();
    super.onCreate( savedInstanceState );
    // Looked up after super.onCreate, which has already set the content view.
    rootLayout = (LinearLayout) findViewById( R.id.rootView );
    Configuration configuration = getResources().getConfiguration();
    TextView saveButton = ( TextView ) findViewById( R.id.btnTopRight );
    saveButton.setBackgroundDrawable( null );
    saveButton.setTextColor( getResources().getColor( R.color.tablet_title_bar_pop_up_dialog_title_text_color ) );

    // Orientation 1 is Configuration.ORIENTATION_PORTRAIT; any other value, including undefined,
    // uses the landscape sizes.
    if ( configuration.orientation == 1 )
    {
        applyPortraitSize();
    }
    else
    {
        applyLandscapeSize();
    }
}


@Override
public void onConfigurationChanged( Configuration newConfig )
{
    super.onConfigurationChanged( newConfig );
    if ( newConfig.orientation == 1 )
    {
        applyPortraitSize();
    }
    else
    {
        applyLandscapeSize();
    }
}

private void applyPortraitSize()
{
    // Changes the existing layout params object in place with pixel sizes from dimension
    // resources.
    ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
    params.width = getResources().getDimensionPixelOffset( R.dimen.me_screen_protait_width );
    params.height = getResources().getDimensionPixelOffset( R.dimen.me_screen_protait_height );

}

private void applyLandscapeSize()
{
    ViewGroup.LayoutParams params = rootLayout.getLayoutParams();
    params.width = getResources().getDimensionPixelOffset( R.dimen.me_screen_landscape_width );
    params.height = getResources().getDimensionPixelOffset( R.dimen.me_screen_landscape_height );
}

}
