/*
 * Lets the user choose between a personal and a company call log filter with two check rows, of
 * which exactly one is checked. The starting choice comes from the "Call Log tpye" intent extra,
 * where 0 means personal and any other value means company. The right header button stores 0 for
 * personal or 1 for company and finishes the activity. The other header buttons do nothing here.
 */
package com.ixlevan.android.calllog;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

public class SetFilterActivity extends SwipeBackActivity implements
        HeaderViewBase.HeaderButtons {
    /**
     * Holds the value read from the intent. The saved value comes from the checkboxes instead.
     */
    private int callLogType = 0;
    private CheckedTextView personalCheck;
    private CheckedTextView companyCheck;
    private HeaderViewBase headerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_filters_layout);

        headerView = (HeaderViewBase) findViewById(R.id.extension_groups_header);
        personalCheck = (CheckedTextView) findViewById(R.id.set_personal);
        companyCheck = (CheckedTextView) findViewById(R.id.set_company);

        initViews();
    }

    private void initViews() {

        headerView.setButtonsClickCallback(this);
        headerView.setTitleLayoutOnClickListener(null);

        callLogType = getIntent().getIntExtra("Call Log tpye", 0);

        personalCheck.setText(R.string.call_log_filter_name_personal);
        companyCheck.setText(R.string.call_log_filter_name_company);

        // Any non-zero type, not only 1, checks the company row.
        if (callLogType == 0) {
            personalCheck.setChecked(true);
            companyCheck.setChecked(false);
        } else {
            personalCheck.setChecked(false);
            companyCheck.setChecked(true);
        }

        g.a(personalCheck, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clicking the already-checked row does nothing. Clicking the unchecked row
                // toggles both, which moves the single check across.
                if (!((CheckedTextView) v).isChecked()) {
                    personalCheck.toggle();
                    companyCheck.toggle();
                }
            }
        });

        g.a(companyCheck, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!((CheckedTextView) v).isChecked()) {
                    personalCheck.toggle();
                    companyCheck.toggle();
                }
            }
        });
    }

    @Override
    public void onRightButtonClick() {
        saveCallLogType();
        finish();
    }

    @Override
    public void onBackButtonClick() {

    }

    /**
     * The stored type follows the checked row, not the callLogType field, which is only written to
     * the log.
     */
    private void saveCallLogType() {
        Logger3.info("[RC]SetFilterActivity", "saveCallLogTypes type : " + callLogType);
        if (personalCheck.isChecked()) {
            RcmProviderHelper.setDefaultCallLogType(this, 0);
        } else {
            RcmProviderHelper.setDefaultCallLogType(this, 1);
        }
    }

    @Override
    public void onLeftButtonClick() {

    }

    @Override
    public void onRightSecondButtonClick() {

    }

    @Override
    public void onTitleClick() {

    }

    @Override
    public void onBackPressed() {
        // The hardware back path does not call saveCallLogType, so a changed selection is not
        // stored.
        registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
        super.onBackPressed();
    }
}
