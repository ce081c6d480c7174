/*
 * Lets the user choose which extension groups to show, user extensions and department extensions,
 * as two checkboxes backed by the bitmask groupType. onCreate loads the stored value from
 * RcmProviderHelper and syncs the UI through onSelectionCountChanged. Each checkbox tap recomputes
 * the mask with onDataChanged and feeds it back into the same method. The left header button
 * switches between all and none, and the header back button saves the mask before closing. When
 * launched with selector type 4, a broadcast receiver also closes the screen once the current call
 * finishes, and onDestroy unregisters it.
 */
package com.ixlevan.android.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

/**
 * Group choice is a two-bit value: 1 user, 2 department, 3 both, 0 none. It is stored only through
 * the header's back button.
 */
public class ExtensionGroupsActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {


    private HeaderViewBase header;
    private CheckedTextView userExtensionsButton;
    private CheckedTextView departmentExtensionsButton;
    /**
     * Set only in onSelectionCountChanged. It is true for mask 3, and it picks both the left
     * header label and what the left button does.
     */
    private boolean allSelected;
    private CallFinishedReceiver callFinishedReceiver;

    /**
     * Holds 3 until onCreate replaces it with the stored value.
     */
    private int groupType = 3;




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.extension_groups_layout);
        header = (HeaderViewBase) findViewById(R.id.extension_groups_header);
        userExtensionsButton = (CheckedTextView) findViewById(R.id.button_user_extensions_group);
        departmentExtensionsButton = (CheckedTextView) findViewById(R.id.button_department_extensions_group);
        allSelected = true;
        bindListeners();
        registerCallFinishedReceiver(getIntent());
        // Loads the persisted mask and syncs both checkboxes and the header label to it.
        onSelectionCountChanged(RcmProviderHelper.getExtensionGroupsType(this));

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (callFinishedReceiver != null) {
            unregisterReceiver(callFinishedReceiver);
            callFinishedReceiver = null;
        }
    }


    /**
     * For a value outside 0..3 no case matches: the checkboxes are untouched and allSelected keeps
     * its old value, but groupType still takes the value. Example: 2 checks only the department
     * box, so the left label offers select all.
     */
    private void onSelectionCountChanged(int count) {
        groupType = count;
        switch (count) {
            case 0:
                userExtensionsButton.setChecked(false);
                departmentExtensionsButton.setChecked(false);
                allSelected = false;
                break;
            case 1:
                userExtensionsButton.setChecked(true);
                departmentExtensionsButton.setChecked(false);
                allSelected = false;
                break;
            case 2:
                userExtensionsButton.setChecked(false);
                departmentExtensionsButton.setChecked(true);
                allSelected = false;
                break;
            case 3:
                userExtensionsButton.setChecked(true);
                departmentExtensionsButton.setChecked(true);
                allSelected = true;
                break;
        }
        if (allSelected) {
            header.setLeftText(R.string.group_top_left_hide_all);
        } else {
            header.setLeftText(R.string.group_top_left_select_all);
        }
    }

    // Group type flags: 1 = user extensions, 2 = department extensions
    private int onDataChanged() {
        int count = 0;
        count += userExtensionsButton.isChecked() ? 1 : 0;
        count += departmentExtensionsButton.isChecked() ? 2 : 0;
        return count;
    }

    private void bindListeners() {
        header.setButtonsClickCallback(this);
        com.appdynamics.eumagent.runtime.g.a(userExtensionsButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The toggle must run before onDataChanged reads isChecked, so the new state is
                // counted in the mask.
                userExtensionsButton.toggle();
                onSelectionCountChanged(onDataChanged());
            }
        });
        com.appdynamics.eumagent.runtime.g.a(departmentExtensionsButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                departmentExtensionsButton.toggle();
                onSelectionCountChanged(onDataChanged());
            }
        });
    }

    private void registerCallFinishedReceiver(Intent intent) {
        int callerPurpose = intent.getIntExtra("com.ixlevan.android.intent.extra.CONTACT_SELECTOR_TYPE", -1);
        // Only callers that pass selector type 4 get the receiver. For all others
        // callFinishedReceiver stays null, which onDestroy checks before unregistering.
        if (callerPurpose == 4) {
            callFinishedReceiver = new CallFinishedReceiver();
            IntentFilter callFinishedFilter = new IntentFilter("com.ixlevan.android.intent.action.ACTION_CURRENT_CALL_FINISHED");
            registerReceiver(callFinishedReceiver, callFinishedFilter);
        }
    }

    @Override
    public void onBackButtonClick() {
        // Writes the current mask before closing, including 0 when neither group is checked.
        saveGroupSelection();
        finish();
    }

    @Override
    public void onRightButtonClick() {

    }

    @Override
    public void onTitleClick() {

    }

    public void onTitleRightClick() {

    }

    @Override
    public void onLeftButtonClick() {
        // Example: both checked (3) becomes 0 and both boxes clear; any partial choice (0, 1 or 2)
        // becomes 3 with both checked.
        if (allSelected) {
            groupType = 0;
        } else {
            groupType = 3;
        }
        onSelectionCountChanged(groupType);
    }

    private void saveGroupSelection() {
        Logger3.info("[RC]ExtensionGroupsActivity", "saveExtensionGroups type : " + groupType);
        RcmProviderHelper.setExtensionGroupsType(this, groupType);
    }


    @Override
    public void onBackPressed() {
        // Records the dismissal as a hardware back before the default handling, which finishes
        // without calling saveGroupSelection.
        registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
        super.onBackPressed();
    }

    private class CallFinishedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any non-null intent matching the call-finished action closes the screen.
            if (intent != null) {
                finish();
            }
        }
    }
}
