/*
 * Starts the Me/Settings activity, choosing the tablet or phone variant, passes the requested
 * state as an extra and logs a settings visit.
 */
package com.ixlevan.android.settings;

import android.content.Context;
import android.content.Intent;

import com.ixlevan.android.profile.MeScreenActivity;
import com.ixlevan.android.profile.MeScreenActivityForTablet;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.ui.ActivityUtils;

public class MeScreenLauncher
{

    /**
     * Open Me/Settings view
     *
     * @param meScreenState value for the 'action_trans_tab_state' extra
     */
    public static void openMeScreen(Context context, String meScreenState)
    {
        Intent intentMeScreenActivity = new Intent();
        // The activity class depends only on ActivityUtils.isTablet(); both variants receive the
        // same extra.
        if (ActivityUtils.isTablet())
        {
            intentMeScreenActivity
                    .setClass(context, MeScreenActivityForTablet.class);
        } else
        {
            intentMeScreenActivity.setClass(context, MeScreenActivity.class);
        }
        intentMeScreenActivity.putExtra(
                "action_trans_tab_state",
                meScreenState);
        // The analytics event is logged after startActivity returns, so nothing is logged if
        // starting the activity throws.
        context.startActivity(intentMeScreenActivity);
        FlurryEvents.logEventWithNamedParam("Settings Visited", "Menu Item", "Main");
    }
}
