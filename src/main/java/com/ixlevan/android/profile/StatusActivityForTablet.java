/*
 * Lets the user pick one of four presence states and hands the choice back to the activity that
 * launched it. The starting state comes from the launch intent's "presence_status" extra, stored
 * as an enum ordinal, and showStatus marks it with a check. Tapping a state row updates the shared
 * status field, redraws the checks, writes the ordinal back into the same intent with RESULT_OK
 * and finishes. The top-left button finishes without a result. The root view's width and height
 * come from portrait or landscape dimension resources, chosen at creation and again on each
 * configuration change.
 */
package com.ixlevan.android.profile;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.ixlevan.android.R;
import com.ixlevan.android.utils.PresenceHelper;

public class StatusActivityForTablet extends SwipeBackActivity implements View.OnClickListener {
    /**
     * Currently selected state. It is seeded from the launch intent in onCreate, replaced by each
     * state-row tap, and its ordinal is what onClick returns to the caller.
     */
    private PresenceHelper.PresenceState status;
    private ImageView availableCheck;
    private ImageView busyCheck;
    private ImageView invisibleCheck;
    private ImageView doNotDisturbCheck;
    private LinearLayout rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		disableEdgeTracking();
        setContentView(R.layout.presence_status_change_layout);
        rootView = (LinearLayout) findViewById(R.id.root_view);
        g.a((ImageButton) findViewById(R.id.btnTopLeftImage), this);

        // Sizes the root view for the starting orientation. Any orientation other than portrait
        // gets the landscape dimensions, and onConfigurationChanged repeats the same check.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            onDataChanged();
        } else {
            applyLandscapeSize();
        }
        g.a(findViewById(R.id.layout_available), this);
        availableCheck = (ImageView) findViewById(R.id.iv_available_check);
        g.a(findViewById(R.id.layout_busy), this);
        busyCheck = (ImageView) findViewById(R.id.iv_busy_check);
        g.a(findViewById(R.id.layout_invisible), this);
        invisibleCheck = (ImageView) findViewById(R.id.iv_invisible_check);
        g.a(findViewById(R.id.layout_do_not_disturb), this);
        doNotDisturbCheck = (ImageView) findViewById(R.id.iv_do_not_disturb_check);

        Intent intent = getIntent();
        // The extra is an index into values(). When it is absent it defaults to AVAILABLE's
        // ordinal, and a value outside the enum's range throws ArrayIndexOutOfBoundsException.
        // This must come after the four check views are looked up, because showStatus dereferences
        // them.
        status = PresenceHelper.PresenceState.values()[intent.getIntExtra("presence_status", PresenceHelper.PresenceState.AVAILABLE.ordinal())];
        showStatus(status);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            onDataChanged();
        } else {
            applyLandscapeSize();
        }
    }

    // Applies the portrait dimensions to the root view.
    private void onDataChanged() {
        ViewGroup.LayoutParams lp = rootView.getLayoutParams();
        lp.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_width);
        lp.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_protait_height);
    }

    /**
     * Landscape counterpart of onDataChanged, reading the landscape width and height dimensions
     * instead.
     */
    private void applyLandscapeSize() {
        ViewGroup.LayoutParams lp = rootView.getLayoutParams();
        lp.width = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_width);
        lp.height = getResources().getDimensionPixelOffset(R.dimen.me_screen_landscape_height);
    }

    /**
     * For each handled state, one check is made VISIBLE and the other three are set to GONE. Only
     * the visible check gets the "checked" accessibility description, and the other three
     * descriptions are cleared to empty strings. OFFLINE is shown on the invisible row. A state
     * with no case here leaves every check as it was.
     */
    private void showStatus(PresenceHelper.PresenceState status) {

        switch (status) {

            case AVAILABLE:
                availableCheck.setVisibility(View.VISIBLE);
                busyCheck.setVisibility(View.GONE);
                doNotDisturbCheck.setVisibility(View.GONE);
                invisibleCheck.setVisibility(View.GONE);
                availableCheck.setContentDescription(getString(R.string.accessibility_checked));
                busyCheck.setContentDescription("");
                invisibleCheck.setContentDescription("");
                doNotDisturbCheck.setContentDescription("");
                break;
            case BUSY:
                availableCheck.setVisibility(View.GONE);
                busyCheck.setVisibility(View.VISIBLE);
                doNotDisturbCheck.setVisibility(View.GONE);
                invisibleCheck.setVisibility(View.GONE);
                busyCheck.setContentDescription(getString(R.string.accessibility_checked));
                availableCheck.setContentDescription("");
                invisibleCheck.setContentDescription("");
                doNotDisturbCheck.setContentDescription("");
                break;

            case OFFLINE:
                availableCheck.setVisibility(View.GONE);
                busyCheck.setVisibility(View.GONE);
                doNotDisturbCheck.setVisibility(View.GONE);
                invisibleCheck.setVisibility(View.VISIBLE);
                invisibleCheck.setContentDescription(getString(R.string.accessibility_checked));
                availableCheck.setContentDescription("");
                busyCheck.setContentDescription("");
                doNotDisturbCheck.setContentDescription("");
                break;

            case DONOTDISTURB:
                availableCheck.setVisibility(View.GONE);
                busyCheck.setVisibility(View.GONE);
                doNotDisturbCheck.setVisibility(View.VISIBLE);
                invisibleCheck.setVisibility(View.GONE);
                doNotDisturbCheck.setContentDescription(getString(R.string.accessibility_checked));
                availableCheck.setContentDescription("");
                busyCheck.setContentDescription("");
                invisibleCheck.setContentDescription("");
                break;

            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
        // The launching intent is reused as the result intent, so its other extras go back to the
        // caller too, with only presence_status overwritten.
        Intent intent = getIntent();
        switch (v.getId()) {
            case R.id.layout_available:
                status = PresenceHelper.PresenceState.AVAILABLE;
                showStatus(status);
                break;
            case R.id.layout_busy:
                status = PresenceHelper.PresenceState.BUSY;
                showStatus(status);
                break;
            case R.id.layout_do_not_disturb:

                status = PresenceHelper.PresenceState.DONOTDISTURB;
                showStatus(status);
                break;
            case R.id.layout_invisible:
                status = PresenceHelper.PresenceState.OFFLINE;
                showStatus(status);
                break;
            // Returns before setResult, so closing with this button sends no new status back.
            case R.id.btnTopLeftImage:
                finish();
                return;
            default:
                break;
        }
        // Reached from every state row and from any unmatched id. For example, tapping the busy
        // row stores BUSY.ordinal() and returns RESULT_OK, while an unmatched id sends back the
        // unchanged current status.
        intent.putExtra("presence_status", status.ordinal());
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

}
