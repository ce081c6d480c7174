/*
 * Builds a configuration screen whose rows either open other settings activities or flip flags
 * held in GeneralSettings, UserSettings and FeatureSwitchHelper. onCreate fills in the rows'
 * labels and icons and wires their click handlers. It then registers a receiver for the restart
 * action, sets up the logcat toggle and reads the starting intent's action into mode. applyMode
 * uses that mode to hide rows: dev mode keeps them all, while the debug-log and send-log modes cut
 * the screen down to log-related items. The stored mode is read again when the send-log row is
 * clicked, and onDestroy unregisters the receiver.
 */
package com.ixlevan.android.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.LogManager;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.diagnostics.AppInfoReport;
import com.ixlevan.android.LoggingScreen;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.service.clientInfo.FeatureSwitchHelper;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

import org.apache.commons.lang.StringUtils;

/**
 * The screen's layout depends on the action of the starting intent, which must be one of the three
 * mode strings checked in applyMode.
 */
public class ConfigSettingsActivity extends SwipeBackActivity {
    /**
     * The logcat state this screen last applied. Each click compares the toggle against it, so
     * settings and the broadcast change only on a real change.
     */
    private boolean logcatEnabled;
    /**
     * The starting intent's action, kept so the send-log row can later tell whether the screen
     * runs in dev mode.
     */
    private String mode;
    /**
     * Kept so onDestroy can unregister the same instance that onCreate registered.
     */
    private RestartReceiver restartReceiver;

    // Dialer codes that open this screen in its different modes.
    public static boolean isDevModeCode(String code) {
        // This and the two checks below match the exact string only. Because equals is called on
        // the literal, a null code returns false instead of throwing.
        return "*3328433284#".equals(code);
    }

    public static boolean isDebugLogCode(String code) {
        return "*33284564#".equals(code);
    }

    public static boolean isSecretCode(String code) {
        return "*7363564#".equals(code);
    }

    /**
     * Used by the delete-logs failure path. It builds a key-blocking alert with a single OK button
     * whose handler only dismisses the dialog.
     */
    private static void showAlertDialog(Context context, String title, String body) {

        AppAlertDialog.createKeyBlockingBuilder(context)
                .setTitle(title)
                .setIcon(R.drawable.symbol_exclamation)
                .setMessage(body)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every row below is looked up by id in this layout, so the layout must be set before the
        // first findViewById call.
        setContentView(R.layout.config_activity_main);
        ((TextView)findViewById(R.id.config_screen_url_settings).findViewById(R.id.name)).setText(R.string.config_menu_configure_URL_label);
        ((ImageView)findViewById(R.id.config_screen_url_settings).findViewById(R.id.imgright)).setImageResource(R.drawable.ic_list_link);
        // Link rows share one item layout. Its secondary label is hidden so only the name and the
        // link icon show.
        findViewById(R.id.config_screen_url_settings).findViewById(R.id.label).setVisibility(View.GONE);
        g.a(findViewById(R.id.config_screen_url_settings), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ConfigSettingsActivity.this, ConfigURLActivity.class));
            }
        });

        ((TextView)findViewById(R.id.config_screen_voip_settings).findViewById(R.id.name)).setText(R.string.config_menu_configure_VOIP_label);
        ((ImageView)findViewById(R.id.config_screen_voip_settings).findViewById(R.id.imgright)).setImageResource(R.drawable.ic_list_link);
        findViewById(R.id.config_screen_voip_settings).findViewById(R.id.label).setVisibility(View.GONE);
        g.a(findViewById(R.id.config_screen_voip_settings), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ConfigSettingsActivity.this, ConfigVOIPActivity.class));
            }
        });
        ((TextView)findViewById(R.id.config_network_quality_reports).findViewById(R.id.name)).setText(R.string.config_menu_configure_network_quality_reports_label);
        ((ImageView)findViewById(R.id.config_network_quality_reports).findViewById(R.id.imgright)).setImageResource(R.drawable.ic_list_link);
        findViewById(R.id.config_network_quality_reports).findViewById(R.id.label).setVisibility(View.GONE);
        g.a(findViewById(R.id.config_network_quality_reports), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ConfigSettingsActivity.this, ConfigNetworkQualityReportActivity.class));
            }
        });
        // Hidden whatever the mode, and nothing in this class makes it visible again.
        findViewById(R.id.config_screen_more_frequent_ext_info).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.config_screen_sso_enable_info).findViewById(R.id.toggle_name)).setText(R.string.config_menu_sso_enable_label);
        ((ToggleButton)findViewById(R.id.config_screen_sso_enable_info).findViewById(R.id.toggle)).setChecked(GeneralSettings.getInstance().isSsoEnabled());
        // The toggle starts from the stored SSO flag. On click it reads the already flipped
        // checked state and writes it back, so the stored flag and the toggle stay in step.
        g.a(findViewById(R.id.config_screen_sso_enable_info).findViewById(R.id.toggle),new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                boolean isChecked = ((ToggleButton)findViewById(R.id.config_screen_sso_enable_info).findViewById(R.id.toggle)).isChecked();
                GeneralSettings.getInstance().setSsoEnabled(isChecked);
            }
        });
        ((TextView)findViewById(R.id.config_screen_send_log).findViewById(R.id.name)).setText(R.string.config_menu_configure_send_log_label);
        ((ImageView)findViewById(R.id.config_screen_send_log).findViewById(R.id.imgright)).setImageResource(R.drawable.ic_list_link);
        findViewById(R.id.config_screen_send_log).findViewById(R.id.label).setVisibility(View.GONE);
        g.a(findViewById(R.id.config_screen_send_log), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), LoggingScreen.class);
                // The extra is true in every mode except start_dev_mode. For example, in
                // start_sendlog_mode the equals gives false, so the extra is true and only dev
                // mode gets the logs view enabled.
                intent.putExtra("disable_logs_view", !"start_dev_mode".equals(mode));
                startActivity(intent);
            }
        });

        ((TextView)findViewById(R.id.config_screen_voip_call_lock_screen_info).findViewById(R.id.toggle_name)).setText(R.string.config_menu_configure_switch_lock_screen);
        ((ToggleButton)findViewById(R.id.config_screen_voip_call_lock_screen_info).findViewById(R.id.toggle)).setChecked(GeneralSettings.getInstance().isUseTransparentLockScreen());
        // Same read-after-click pattern as the SSO toggle, applied to the transparent lock screen
        // flag.
        g.a(findViewById(R.id.config_screen_voip_call_lock_screen_info).findViewById(R.id.toggle), new View.OnClickListener()
        {
            @Override
            public void onClick(View view) {
                boolean isChecked = ((ToggleButton)findViewById(R.id.config_screen_voip_call_lock_screen_info).findViewById(R.id.toggle)).isChecked();
                GeneralSettings.getInstance().setEnableTransparentLockScreen(isChecked);
            }
        });
        ((TextView) findViewById(R.id.config_screen_delete_logs_item).findViewById(R.id.name)).setText(R.string.configuration_delete_logs_item);
        ((ImageView)findViewById(R.id.config_screen_delete_logs_item).findViewById(R.id.imgright)).setImageResource(R.drawable.ic_list_link);
        findViewById(R.id.config_screen_delete_logs_item).findViewById(R.id.label).setVisibility(View.GONE);
        g.a(findViewById(R.id.config_screen_delete_logs_item), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first, so logs are cleared only when OK is pressed and
                // Cancel just dismisses.
                AppAlertDialog.createKeyBlockingBuilder(ConfigSettingsActivity.this)
                        .setTitle(R.string.delete_logs_dialog_title)
                        .setMessage(R.string.delete_logs_dialog_message)
                        .setIcon(R.drawable.symbol_exclamation)
                        .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                try {
                                    // Any exception while clearing is caught, logged with its
                                    // stack and shown to the user as an alert, so a failed delete
                                    // does not end the activity.
                                    LogManager.clearAllLogs();
                                } catch (Exception e) {
                                    Logger3.debugWithException("[RC]ConfigSettingsActivity", "Unable to clean logs", e);
                                    String title = getResources().getString(R.string.check_sd_card);
                                    String message = getResources().getString(R.string.unable_remove_logs);
                                    showAlertDialog(ConfigSettingsActivity.this, title, message);
                                }
                            }
                        })
                        .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        })
                        .show();
            }
        });
        ((TextView)findViewById(R.id.config_webrtc_audio_processing).findViewById(R.id.name)).setText(R.string.config_menu_configure_webrtc_label);
        ((ImageView)findViewById(R.id.config_webrtc_audio_processing).findViewById(R.id.imgright)).setImageResource(R.drawable.ic_list_link);
        findViewById(R.id.config_webrtc_audio_processing).findViewById(R.id.label).setVisibility(View.GONE);
        g.a(findViewById(R.id.config_webrtc_audio_processing), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), ConfigWebRTCAudioProcessing.class));
            }
        });
        ((TextView)findViewById(R.id.config_opus).findViewById(R.id.name)).setText(R.string.config_menu_configure_opus_label);
        ((ImageView)findViewById(R.id.config_opus).findViewById(R.id.imgright)).setImageResource(R.drawable.ic_list_link);
        findViewById(R.id.config_opus).findViewById(R.id.label).setVisibility(View.GONE);
        g.a(findViewById(R.id.config_opus), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), ConfigOPUS.class));
            }
        });
        ((TextView)findViewById(R.id.config_route_phone_number).findViewById(R.id.name)).setText(R.string.config_menu_configure_route_label);
        ((ImageView)findViewById(R.id.config_route_phone_number).findViewById(R.id.imgright)).setImageResource(R.drawable.ic_list_link);
        findViewById(R.id.config_route_phone_number).findViewById(R.id.label).setVisibility(View.GONE);
        g.a(findViewById(R.id.config_route_phone_number), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getApplicationContext(), ConfigRoutePhoneNumberActivity.class));
            }
        });
        ((TextView)findViewById(R.id.config_screen_create_crash_item).findViewById(R.id.name)).setText(R.string.configuration_create_crash_item);
        // The crash row hides both the link icon and the label because it opens no other screen.
        findViewById(R.id.config_screen_create_crash_item).findViewById(R.id.imgright).setVisibility(View.GONE);
        findViewById(R.id.config_screen_create_crash_item).findViewById(R.id.label).setVisibility(View.GONE);
        g.a(findViewById(R.id.config_screen_create_crash_item), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() is requested first. The NullPointerException then propagates out of the
                // click handler.
                finish();
                throw new NullPointerException("AppD: test crash");
            }
        });
        ((TextView)findViewById(R.id.config_screen_test_uncaught_exception).findViewById(R.id.name)).setText("Test UnCaught Exception");
        findViewById(R.id.config_screen_test_uncaught_exception).findViewById(R.id.imgright).setVisibility(View.GONE);
        findViewById(R.id.config_screen_test_uncaught_exception).findViewById(R.id.label).setVisibility(View.GONE);
        g.a(findViewById(R.id.config_screen_test_uncaught_exception), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Thrown without finishing first. applyMode never hides this row, so it stays
                // visible in every mode.
                throw new RuntimeException("DB creation failed");
            }
        });
        // Stays empty when there is no current user, so the version line shows only the label and
        // full version. With a user it adds two lines, e.g. "MailboxId: …" then "Encryption state:
        // Not Encrypted".
        StringBuilder appInfo = new StringBuilder();
        if (GeneralSettings.getInstance().hasCurrentUser()) {
            appInfo.append("\n")
                    .append("MailboxId: ")
                    .append(GeneralSettings.getInstance().getCurrentUser())
                    .append("\n")
                    .append("Encryption state: ")
                    .append(UserSettings.getInstance().isEncrypted() ? "Encrypted" : "Not Encrypted");
        }

        ((TextView) findViewById(R.id.config_version_info)).setText(getResources().getString(R.string.config_menu_configure_version) + " : " + AppInfoReport.getFullVersion(this) + appInfo.toString());
        // Any broadcast with this action finishes the screen through RestartReceiver.
        restartReceiver = new RestartReceiver(this);
        IntentFilter restartFilter = new IntentFilter("com.ixlevan.android.intent.action.ACTION_RESTART_APPLICATION");
        registerReceiver(restartReceiver, restartFilter);
        // Runs before applyMode, so the logcat row is filled in even in modes that then hide it.
        setupLogcatToggle();
        // A missing or empty action makes applyMode throw IllegalArgumentException, and any other
        // unknown action throws RuntimeException. The activity must therefore be started with one
        // of the three mode actions.
        mode = this.getIntent().getAction();
        applyMode(mode);
        HeaderViewBase headerView = (HeaderViewBase)findViewById(R.id.header);
        headerView.setButtonsClickCallback(new HeaderViewBase.HeaderButtons() {
            @Override
            public void onTitleClick() {

            }

            @Override
            public void onBackButtonClick() {
                // Records BACK as the dismiss method before finishing. The hardware back key
                // records HARDWARE_BACK instead, through onBackPressed.
                listenerRegistry.setDismissMethod(GoBackTracker.DismissMethod.BACK);
                finish();
            }

            @Override
            public void onExtraButtonClick() {

            }

            @Override
            public void onRightButtonClick() {

            }

            @Override
            public void onRightSecondButtonClick() {

            }
        });
    }

    /**
     * Seeds logcatEnabled from the feature switch, so the first click compares against the stored
     * value rather than the field's default of false.
     */
    private void setupLogcatToggle() {
        logcatEnabled = FeatureSwitchHelper.getInstance().isDebugLogsEnabled();
        ((TextView) findViewById(R.id.config_screen_log_setting_logcat_item).findViewById(R.id.toggle_name)).setText(R.string.config_screen_configure_logging_logcat_item_label);
        ((ToggleButton)findViewById(R.id.config_screen_log_setting_logcat_item).findViewById(R.id.toggle)).setChecked(logcatEnabled);
        g.a(findViewById(R.id.config_screen_log_setting_logcat_item).findViewById(R.id.toggle), new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The toggle has already flipped by the time onClick runs, so this is the new
                // state.
                boolean enabled =((ToggleButton) findViewById(R.id.config_screen_log_setting_logcat_item).findViewById(R.id.toggle)).isChecked();
                // Clicks that leave the state as last applied skip every write and the broadcast.
                // Example: stored true and toggle now false, so every step below runs with false.
                if (enabled != logcatEnabled) {
                    logcatEnabled = enabled;
                    // The disable message is logged before the shared flag flips, and the enable
                    // message after it. Either way, the message is written while the flag is true.
                    if (!logcatEnabled) {
                        Logger3.info("[RC]ConfigSettingsActivity", "LogCat Disabled");
                    }


                    SharedState.debugEnabled = logcatEnabled;
                    if (logcatEnabled) {
                        Logger3.info("[RC]ConfigSettingsActivity", "LogCat Enabled");
                    }

                    // The new state is saved both as a feature switch and as a user setting, and
                    // only then announced.
                    FeatureSwitchHelper.getInstance().setDebugLogsEnabled(logcatEnabled);
                    UserSettings.getInstance().setUserDebugEnable(logcatEnabled);

                    try
                    {
                        // Sent with a receiver permission, so only receivers that hold it get the
                        // notice. A failure to send is logged, and the state saved above remains.
                        sendBroadcast(new Intent("com.ixlevan.android.RCM_LOGCAT_FLAG_CHANGED_NOTIFICATION"), "com.ixlevan.android.INTERNAL_PERMISSION");
                    }
                    catch (Throwable e)
                    {
                        Logger3.error("[RC]ConfigSettingsActivity", "broadcast sending failed: " + e.toString());
                    }
                }
                // Runs on every click, even one that changed nothing.
                UserSettings.getInstance().setUserChangeDebugLog(true);

            }
        });
    }

    /**
     * Dev mode returns at once and keeps every row. The two log modes hide configuration rows and
     * retitle the header, and any other value throws.
     */
    private void applyMode(String mode) {
        // StringUtils.isEmpty is true for both null and "", so an intent without an action fails
        // here.
        if (StringUtils.isEmpty(mode)) {
            throw new IllegalArgumentException("mode");
        }

        if (mode.equals("start_dev_mode")) {
            return;
        }

        // Both log modes hide the version text and the URL, VoIP, SSO and ext-info rows.
        if (mode.equals("start_debuglog_mode") || mode.equals("start_sendlog_mode")) {
            findViewById(R.id.config_version_info).setVisibility(View.GONE);
            findViewById(R.id.config_screen_url_settings).setVisibility(View.GONE);
            findViewById(R.id.config_screen_voip_settings).setVisibility(View.GONE);
            findViewById(R.id.config_screen_sso_enable_info).setVisibility(View.GONE);
            findViewById(R.id.config_screen_more_frequent_ext_info).setVisibility(View.GONE);

            // Send-log mode also hides the logcat toggle and the delete-logs row. Debug-log mode
            // keeps both, which is the only difference between the two.
            if (mode.equals("start_sendlog_mode")) {
                findViewById(R.id.config_screen_log_setting_logcat_item).setVisibility(View.GONE);
                findViewById(R.id.config_screen_delete_logs_item).setVisibility(View.GONE);
            }

            // The crash row is hidden in both log modes, but the uncaught-exception row is not.
            findViewById(R.id.config_screen_create_crash_item).setVisibility(View.GONE);
            HeaderViewBase headerView = (HeaderViewBase)findViewById(R.id.header);
            headerView.setText(R.string.configuration_logs_header);
            headerView.setButtonsClickCallback(new HeaderViewBase.HeaderButtons() {
                @Override
                public void onTitleClick() {

                }

                @Override
                public void onBackButtonClick() {
                    finish();
                }

                @Override
                public void onExtraButtonClick() {

                }

                @Override
                public void onRightButtonClick() {

                }

                @Override
                public void onRightSecondButtonClick() {

                }
            });

            // The audio processing, routing and codec rows are hidden in both log modes.
            findViewById(R.id.config_webrtc_audio_processing).setVisibility(View.GONE);
            findViewById(R.id.config_route_phone_number).setVisibility(View.GONE);
            findViewById(R.id.config_opus).setVisibility(View.GONE);

            return;
        }

        // Reached only by a non-empty mode that matched none of the three known actions.
        throw new RuntimeException("invalid config settings activity mode " + mode);
    }

    @Override
    public void onBackPressed() {
        // Records the hardware back key as the dismiss method before handing back handling to the
        // superclass.
        registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // restartReceiver is assigned partway through onCreate, so it is null if onCreate never
        // got that far.
        if (this.restartReceiver != null) {
            unregisterReceiver(restartReceiver);
        }
    }


    /**
     * Holds the activity it was built for and finishes it on any broadcast it receives, without
     * reading the intent's contents.
     */
    private class RestartReceiver extends BroadcastReceiver {
        private ConfigSettingsActivity activity;

        public RestartReceiver(ConfigSettingsActivity activity) {
            this.activity = activity;
        }

        public void onReceive(Context context, Intent intent) {
            activity.finish();
        }
    }

}
