/*
 * Shows a legal screen with a privacy policy item and a software licenses item, each opening its
 * own activity. On tablets the privacy policy screen is started for a result under
 * REQ_PRIVACY_POLICY, and a cancelled result closes this screen as well. The back paths set
 * RESULT_OK and record the dismiss method.
 */
package com.ixlevan.android.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

/**
 * Legal screen with the privacy policy and license items.
 */
public class Legal extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {
    private static final String TAG = "[RC]Legal";

    /**
     * Matched in onActivityResult to decide whether this screen should close after the tablet
     * privacy policy screen returns.
     */
    private static final int REQ_PRIVACY_POLICY = 31;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.legal);
        initViews();
    }

    /**
     * Both rows reuse a shared item layout: the name text is set and the label is hidden.
     */
    private void initViews() {
        HeaderViewBase headerView = (HeaderViewBase) findViewById(R.id.header);
        headerView.setButtonsClickCallback(this);
        headerView.setTitleLayoutOnClickListener(null);

        final View privacyPolicy = findViewById(R.id.about_privacy_policy);
        ((TextView) privacyPolicy.findViewById(R.id.name)).setText(R.string.settings_item_privacy_policy);
        privacyPolicy.findViewById(R.id.label).setVisibility(View.GONE);
        g.a(privacyPolicy, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger3.debug(TAG, "User: Privacy Policy");
                Intent intent = new Intent();
                // Only the tablet path waits for a result, so only it can close this screen
                // through onActivityResult.
                if (ActivityUtils.isTablet()) {
                    intent.setClass(Legal.this, PrivacyPolicyForTablet.class);
                    Legal.this.startActivityForResult(intent, REQ_PRIVACY_POLICY);
                } else {
                    intent.setClass(Legal.this, PrivacyPolicy.class);
                    Legal.this.startActivity(intent);
                }
            }
        });

        final View licenses_title = findViewById(R.id.about_licence);
        ((TextView) licenses_title.findViewById(R.id.name)).setText(R.string.licenses_title);
        licenses_title.findViewById(R.id.label).setVisibility(View.GONE);
        g.a(licenses_title, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger3.debug(TAG, "License");
                // Opens without a result, so leaving the license screen never closes this one.
                startActivity(new Intent(Legal.this, LicenseActivity.class));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every other request code or result code is ignored and the screen stays open.
        if (requestCode == REQ_PRIVACY_POLICY && resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    /**
     * onStart, onResume and finish only forward to the base class.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // Both back paths set RESULT_OK before leaving and differ only in the recorded dismiss
        // method and in how the screen closes.
        setResult(RESULT_OK);
        registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
        super.onBackPressed();
    }

    @Override
    public void onBackButtonClick() {
        setResult(RESULT_OK);
        registerListener(GoBackTracker.DismissMethod.BACK);
        finish();
    }

    /**
     * Header buttons other than back do nothing on this screen.
     */
    @Override
    public void onRightButtonClick() {

    }

    @Override
    public void onTitleClick() {

    }

    @Override
    public void onRightSecondButtonClick() {

    }

    @Override
    public void onExtraButtonClick() {

    }
}
