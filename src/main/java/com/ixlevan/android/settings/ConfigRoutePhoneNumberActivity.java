/*
 * Shows and edits one string kept in the default shared preferences under KEY_ROUTE_PHONE_NUMBER.
 * The field is filled when the screen is created and written back when the header's back button is
 * pressed.
 */
package com.ixlevan.android.settings;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.ixlevan.android.R;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

/**
 * Developer screen: the phone number that test calls are routed to, kept in the default
 * preferences like the other configuration screens' values.
 */
public class ConfigRoutePhoneNumberActivity extends SwipeBackActivity implements HeaderViewBase.HeaderButtons {
    static final String KEY_ROUTE_PHONE_NUMBER = "config_route_phone_number";

    private EditText numberInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.config_route_phone_number);
        HeaderViewBase header = (HeaderViewBase) findViewById(R.id.header);
        header.setText(R.string.config_menu_configure_route_label);
        header.setButtonsClickCallback(this);
        numberInput = (EditText) findViewById(R.id.config_route_phone_number_input);
        // An unset preference shows as an empty field.
        numberInput.setText(PreferenceManager.getDefaultSharedPreferences(this).getString(KEY_ROUTE_PHONE_NUMBER, ""));
    }

    @Override
    public void onBackButtonClick() {
        // This is the only place the class saves the field. apply() updates the in-memory
        // preferences at once and writes to disk in the background, so finish() need not wait.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(KEY_ROUTE_PHONE_NUMBER, numberInput.getText().toString()).apply();
        finish();
    }
}
