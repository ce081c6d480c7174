/*
 * Shows a help screen whose only item opens the accessibility disclaimer. Both the hardware back
 * and the header back set RESULT_OK and record which back path was used before the screen closes.
 */
package com.ixlevan.android.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.ixlevan.android.R;
import com.ixlevan.android.accessibility.AccessibilityDisclaimer;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

/**
 * Help screen with the accessibility item.
 */
public class Help extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.help);
        initViews();
    }

    /**
     * The accessibility row reuses a shared item layout: its label is hidden and its name text is
     * set. Its click listener starts AccessibilityDisclaimer without asking for a result.
     */
    private void initViews() {
        HeaderViewBase headerView = (HeaderViewBase) findViewById(R.id.header);
        headerView.setButtonsClickCallback(this);
        headerView.setTitleLayoutOnClickListener(null);
        final View accessibility = findViewById(R.id.help_accessibility);
        accessibility.findViewById(R.id.label).setVisibility(View.GONE);
        final TextView name = (TextView) accessibility.findViewById(R.id.name);
        name.setText(R.string.accessibility);
        g.a(accessibility, new View.OnClickListener() {

            @Override

            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Help.this, AccessibilityDisclaimer.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Both back paths set RESULT_OK first, so a caller waiting for a result sees success. They
     * differ only in the recorded dismiss method and in whether base back handling or finish
     * closes the screen.
     */
    @Override
    public void onBackPressed() {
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
     * Header buttons other than back do nothing here.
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

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a cancelled result for request code 33 closes this screen; other results are
        // ignored after the base handling.
        if (requestCode == 33 &&
                resultCode == RESULT_CANCELED) {
            finish();
        }
    }
}
