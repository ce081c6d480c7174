/*
 * Lists companion apps in a swipe-back screen with a formatted header title. The meetings entry
 * gets a click handler but is then hidden together with its divider, so the second entry is the
 * only one a user can reach. Tapping that entry builds a launcher task, starts its wait, and logs
 * an analytics event whose status is taken from isWaitEnabled. The left button and hardware back
 * both set RESULT_OK and record the dismiss method.
 */
package com.ixlevan.android.settings;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.ixlevan.android.R;
import com.ixlevan.android.communicate.thirdpartyapp.GlipAppLauncher;
import com.ixlevan.android.communicate.thirdpartyapp.MeetingAppLauncher;
import com.ixlevan.android.communicate.thirdpartyapp.TimedProgressTask;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

import java.util.HashMap;
import java.util.Map;

public class RCAppsActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.ring_central_apps);

    final HeaderViewBase header = (HeaderViewBase) findViewById(R.id.header);
    header.setButtonsClickCallback(this);
    header.setTitleLayoutOnClickListener(null);

    // The app name is placed into the title pattern's format placeholder.
    final String headerTitle = String.format(getString(R.string.settings_header_apps_title),
        getString(R.string.app_name_in_about));

    header.setNameText(headerTitle);
    // The activity title is set to the same text, so it matches the header.
    setTitle(headerTitle);

    final TextView meetingsAppTextView = (TextView) findViewById(R.id.rc_apps_meetings);
    final String meetingsAppShortName = String.format(getString(R.string.rc_apps_meetings), getString(R.string.app_name_in_about));
    meetingsAppTextView.setText(meetingsAppShortName);
    g.a(meetingsAppTextView, new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        FlurryEvents.logEventWithNamedParam("Launch Meeting", "Entries", "About");

        MeetingAppLauncher launcher = new MeetingAppLauncher(RCAppsActivity.this);
        launcher.launch();
      }
    });
    // The click handler stays attached, but a GONE view cannot be tapped, so meetings launching is
    // out of reach.
    meetingsAppTextView.setVisibility(View.GONE);
    findViewById(R.id.rc_apps_line).setVisibility(View.GONE);

    final TextView glipAppTextView = (TextView) findViewById(R.id.rc_apps_glip);
    glipAppTextView.setText(R.string.rc_apps_glip);
    g.a(glipAppTextView, new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        TimedProgressTask launchGlip = new GlipAppLauncher(RCAppsActivity.this);
        launchGlip.onWaitStarted();

        Map<String, String> properties = new HashMap<String, String>();
        if (launchGlip.isWaitEnabled()) {
          properties.put("Status", "Installed Glip");
        } else {
          properties.put("Status", "Not Installed Glip");
        }
        // Source is always "About", whichever status was recorded.
        properties.put("Source", "About");


        FlurryEvents.logEventWithProperties("Tap Glip Deep Link", properties);
      }
    });
  }

  @Override
  public void onBackPressed() {
    setResult(Activity.RESULT_OK);
    registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
    super.onBackPressed();
  }

  @Override
  public void onRightButtonClick() {
    // do nothing
  }

  @Override
  public void onRightSecondButtonClick() {
    // do nothing
  }

  @Override
  public void onLeftSecondButtonClick() {
    // do nothing
  }

  @Override
  public void onTitleClick() {
    // do nothing
  }

  @Override
  public void onLeftButtonClick() {
    // Same result and finish as hardware back, but it is recorded as BACK rather than
    // HARDWARE_BACK.
    setResult(Activity.RESULT_OK);
    registerListener(GoBackTracker.DismissMethod.BACK);
    finish();
  }
}
