/*
 * Shows VoIP toggles for outgoing calls, calls over the cellular network and incoming calls.
 * onResume reads the stored values into snapshot fields with getSettings, builds the toggles from
 * them with buildLayout, and registers a receiver for VoIP calling changes. onPause writes back
 * only the toggles that differ from the snapshot, through saveSettings, and unregisters the
 * receiver. Turning outgoing calls on requires the emergency terms to be accepted, and a terms
 * dialog opens first when they are not. The cellular and incoming toggles are enabled only while
 * outgoing calls are on.
 */
package com.ixlevan.android.settings;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

import java.util.HashMap;
import java.util.Map;

public class VoipSettings extends SwipeBackActivity implements HeaderViewBase.HeaderButtons{
    private static final String LOG_TAG_NAME = "[RC]VoipSettings";

    /**
     * Assigned in buildLayout; each one stays null if its settings item is missing from the
     * layout.
     */
    private ToggleButton outgoingCallsToggle = null,
                         cellularToggle      = null,
                         incomingCallsToggle = null;

    /**
     * Snapshot of the stored values. saveSettings compares the toggles against it to find what
     * changed.
     */
    private boolean sipEnabled, incomingCallsEnabled, wifiEnabled, cellularEnabled, encryptionReady;

    /**
     * Created in onResume and unregistered in onPause, so it receives broadcasts only while the
     * screen is resumed.
     */
    private CallingChangeReceiver callingChangeReceiver;

    public VoipSettings() {
        super();

        sipEnabled            = false;
        incomingCallsEnabled  = false;
        wifiEnabled           = false;
        cellularEnabled       = false;
        // Defaults that hold until getSettings first reads the stored values.
        encryptionReady       = true;
    }

    private void getSettings() {
        Logger3.info(LOG_TAG_NAME, " getSettings ");
        sipEnabled = RcmProviderHelper.isUserVoipEnabled(this);
        // encryptionReady records whether the emergency terms are accepted for the current brand;
        // outgoing calls show as on only when both it and sipEnabled are true.
        encryptionReady = GeneralSettings.getInstance().isTos911Accepted(UserInfoUtils.getBrandId2(this));

        incomingCallsEnabled = RcmProviderHelper.isUserIncomingCallsEnabled(this);
        wifiEnabled = RcmProviderHelper.isUserWifiVoipEnabled(this);
        cellularEnabled = RcmProviderHelper.isUser3g4gVoipEnabled(this);

        logSettings();
    }

    /**
     * Applies the outgoing state to the toggles and stores the VoIP flag at once, rather than
     * waiting for saveSettings. The cellular and incoming toggles keep their checked state and are
     * only enabled or disabled.
     */
    private void turnVoipSettings(boolean isOn) {
        Logger3.verbose(LOG_TAG_NAME, "turnVoipSettings() is on=" + isOn);
        outgoingCallsToggle.setChecked(isOn);
        cellularToggle.setEnabled(isOn);
        incomingCallsToggle.setEnabled(isOn);

        RcmProviderHelper.setUserVoipFlag(this, isOn);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_voip);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // getSettings must run before buildLayout, which reads the snapshot fields to set the
        // toggles.
        getSettings();
        buildLayout();

        callingChangeReceiver  = new CallingChangeReceiver();
        IntentFilter filter_voip_calling_change = new IntentFilter("com.ixlevan.android.intent.action.VoIPCallingChange");
        registerReceiver(callingChangeReceiver, filter_voip_calling_change);

        ((HeaderViewBase)findViewById(R.id.header)).setButtonsClickCallback(this);
    }

    private void buildLayout() {
        Logger3.verbose(LOG_TAG_NAME, "buildLayout() ");

        { // outgoing calls
            // This block runs first because the cellular and incoming blocks below enable their
            // toggles from outgoingCallsToggle.
            final View outgoingCallsSettingsItem = findViewById(R.id.voip_calls_on_off);
            if (outgoingCallsSettingsItem != null) {
                final TextView outgoingCallsHeaderView = (TextView) outgoingCallsSettingsItem.findViewById(R.id.settings_voip_toggle_item_header);
                // On devices without mobile network support the cellular row is hidden; the header
                // text is the same in both branches.
                if (!NetworkUtils.isMobileNetworkSupported(this)) {
                    findViewById(R.id.voip_over_3G_4G_on_off).setVisibility(View.GONE);
                    outgoingCallsHeaderView.setText(getString(R.string.settings_voip_calls_on_off_title));
                } else {
                    outgoingCallsHeaderView.setText(getString(R.string.settings_voip_calls_on_off_title));
                    findViewById(R.id.voip_over_3G_4G_on_off).setVisibility(View.VISIBLE);
                }

                outgoingCallsToggle =  (ToggleButton) outgoingCallsSettingsItem.findViewById(R.id.settings_voip_toggle_button);
                g.a(outgoingCallsToggle, outgoingCallsClickListener);
                outgoingCallsToggle.setChecked(encryptionReady && sipEnabled);
            }
        } // outgoing calls (end)

        { // cellular
            final View cellularSettingsItem = findViewById(R.id.voip_over_3G_4G_on_off);
            if (cellularSettingsItem != null) {
                final TextView headerView = (TextView) cellularSettingsItem.findViewById(R.id.settings_voip_toggle_item_header);
                headerView.setText(getString(R.string.settings_voip_item_3G_4G));

                cellularToggle = (ToggleButton) cellularSettingsItem.findViewById(R.id.settings_voip_toggle_button);
                cellularToggle.setChecked(cellularEnabled);
                cellularToggle.setEnabled(outgoingCallsToggle.isChecked());
            }
        } // cellular (end)


        { // incoming
            final View incomingCallsSettingsItem = findViewById(R.id.voip_incomming_calls_on_off);
            if (incomingCallsSettingsItem != null) {
                final TextView headerView = (TextView) incomingCallsSettingsItem.findViewById(R.id.settings_voip_toggle_item_header);
                headerView.setText(getString(R.string.settings_voip_incoming_calls_on_off_title));
                incomingCallsToggle = (ToggleButton) incomingCallsSettingsItem.findViewById(R.id.settings_voip_toggle_button);
                incomingCallsToggle.setChecked(incomingCallsEnabled);
                incomingCallsToggle.setEnabled(outgoingCallsToggle.isChecked());
            }
        } // incoming (end)
    }

    private final View.OnClickListener outgoingCallsClickListener = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {

            Logger3.verbose(LOG_TAG_NAME, "buttonOutgoingCallsListener()... it should be clicked!");
            // The toggle has already flipped when onClick runs, so isChecked is the new state.
            // Switching on without accepted terms opens dialog 1 instead of storing the flag.
            if (outgoingCallsToggle.isChecked()) {
                final GeneralSettings settings = GeneralSettings.getInstance();
                final boolean tosAccepted = settings.isTos911Accepted(UserInfoUtils.getBrandId2(VoipSettings.this));

                if (!tosAccepted) {
                    showDialog(1);
                } else {
                    FlurryEvents.logEventWithNamedParam("VoIP toggled ON/OFF", "Entries", "Tap VoIP Calling Button in My Mobile App Settings");
                    turnVoipSettings(true);
                }
            } else {
                FlurryEvents.logEventWithNamedParam("VoIP toggled ON/OFF", "Entries", "Tap VoIP Calling Button in My Mobile App Settings");
                turnVoipSettings(false);
            }

        }
    };

    /**
     * Writes each toggle that differs from the snapshot and builds a change mask for
     * notifyVoipSettingsChanged. Bit 1 is set when outgoing changed or terms acceptance changed
     * since the snapshot. Bits 4 and 8 mark cellular and incoming changes, but only while outgoing
     * is on. For example, switching both outgoing and cellular on gives 1 | 4 = 5. With outgoing
     * off, cellular and incoming changes are still stored but add no bits, and a mask of 0 sends
     * no notification.
     */
    private void saveSettings() {
        Logger3.info(LOG_TAG_NAME, "saveSettings() begin");
        long voipChangeMask = 0L;

        // outgoing calls
        if (outgoingCallsToggle.isChecked() != sipEnabled) {
            RcmProviderHelper.setUserVoipFlag(getApplicationContext(), outgoingCallsToggle.isChecked());
            voipChangeMask |= 1L;
        } else {
            final boolean tosAccepted = GeneralSettings.getInstance().isTos911Accepted(UserInfoUtils.getBrandId2(this));
            if (encryptionReady != tosAccepted) {
                voipChangeMask |= 1L;
            }
        }

        // cellular

        if (cellularToggle.isChecked() != cellularEnabled) {

            RcmProviderHelper.setUser3g4gVoipQuiet(this, cellularToggle.isChecked());

            final Map<String, String> log = new HashMap<String, String>();

            // Both labels describe the change away from the snapshot value, so a snapshot of true
            // logs "On to Off" with status "Off".
            log.put("Action", cellularEnabled ? "On to Off" : "Off to On");
            log.put("Status", cellularEnabled ? "Off" : "On");

            FlurryEvents.logEventWithProperties("Toggle VoIP over Cellular Network", log);
        }

        // incoming

        if (incomingCallsToggle.isChecked() != incomingCallsEnabled) {
            RcmProviderHelper.setVoipSwitchedOnUserIncomingCalls(getApplicationContext(), incomingCallsToggle.isChecked());

            FlurryEvents.logEventWithNamedParam("Incoming VoIP ON/OFF", "Toggle", incomingCallsToggle.isChecked() ? "On" : "Off");
        }

        if (outgoingCallsToggle.isChecked()) {
            Logger3.info(LOG_TAG_NAME, "saveSettings() if (mb_outgoingCalls.isChecked())= true");
            // The Wi-Fi VoIP flag is set to on whenever outgoing calls are on, even if nothing
            // changed.
            RcmProviderHelper.setVoipSwitchedOnUserWifi(getApplicationContext(), true);

            if (cellularToggle.isChecked() != cellularEnabled) {
                voipChangeMask |= 4L;
            }
            if (incomingCallsToggle.isChecked() != incomingCallsEnabled) {
                voipChangeMask |= 8L;
            }
        }

        if (voipChangeMask > 0) {
            RcmProviderHelper.notifyVoipSettingsChanged(getApplicationContext(), voipChangeMask);
        }
        Logger3.info(LOG_TAG_NAME, "saveSettings() end");
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        // Saves the toggles and re-reads the stored values, so the snapshot matches what was just
        // written before the base class handles the change.
        saveSettings();
        getSettings();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onPause() {
        super.onPause();
        saveSettings();

        if (callingChangeReceiver != null) {
            unregisterReceiver(callingChangeReceiver);
            callingChangeReceiver = null;
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Sends the view-loaded broadcast through the application context 500 ms after start, with
        // EXTRA_TEMPLATE set to true.
        final Handler handler = new Handler();
        final Runnable r = new Runnable() {
            @Override
            public void run() {
            	final Intent intent = new Intent("com.ixlevan.android.intent.action.CURRENT_TAB_CHANGED_VIEW_LOADED");
            	intent.putExtra(Intent.EXTRA_TEMPLATE, true);
                IxleVanApp.getAppContext().sendBroadcast(intent);
            }
        };
        handler.postDelayed(r, 500);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch(id) {
            case 1:


                // Dialog 1 shows the emergency terms. However it is dismissed, VoIP is turned on
                // only if the terms are now accepted; otherwise the outgoing toggle is switched
                // back off.
                dialog = TermsWebViewDialog.createEmergencyDialog(VoipSettings.this, true);

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialogInterface) {
                        final boolean encryptionReady = GeneralSettings.getInstance().isTos911Accepted(UserInfoUtils.getBrandId2(VoipSettings.this));
                        turnVoipSettings(encryptionReady);
                    }
                });
                break;
            default:
                dialog = null;
        }
        return dialog;
    }

    /**
     * Logs the snapshot only when debugging is enabled; the two conditional parts at the end are
     * fixed text.
     */
    private void logSettings() {
        if (SharedState.debugEnabled) {
            Logger3.verbose(LOG_TAG_NAME, "getSettings :   sip " + sipEnabled + " incoming " + incomingCallsEnabled +
                " WiFi " + wifiEnabled +
                " WiFi3G " + cellularEnabled +
                " 3G/4G enabled (cond.comp.) true" +
                " Incoming enabled (cond.comp.) true");
        }
    }

    @Override
    public void onBackPressed() {
        // RESULT_OK is set on both back paths, and the hardware back key and the header back
        // button are recorded with different dismiss methods.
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

    @Override
    public void onLeftButtonClick() {

    }

    @Override
    public void onExtraButtonClick() {

    }

    @Override
    public void onRightButtonClick() {

    }

    @Override
    public void onTitleClick() {

    }

    /**
     * On a VoIP calling change, re-reads the outgoing and terms snapshot and applies it to the
     * toggles. Because the snapshot now matches, saveSettings will not count that outgoing state
     * as a user change.
     */
    private class CallingChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent mIntent) {

            sipEnabled = RcmProviderHelper.isUserVoipEnabled(VoipSettings.this);
            encryptionReady = GeneralSettings.getInstance().isTos911Accepted(UserInfoUtils.getBrandId2(VoipSettings.this));

            turnVoipSettings(sipEnabled);
        }

    }
}
