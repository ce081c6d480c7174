/*
 * Builds a debug and settings screen for VoIP and wires each row to the provider flags or screens
 * behind it. onCreate reads stored values from RcmProviderHelper to set the initial state of each
 * toggle. Each toggle's click handler writes the toggle's new state back. Other rows either open
 * ConfigVOIPdumpActivity or ConfigVOIPCodecActivity, or start a CleanupTask. CleanupTask clears
 * the log buffer off the UI thread and reports the outcome as a toast once it finishes.
 */
package com.ixlevan.android.settings;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.LogManager;
import com.lorsatec.android.logging.Logger;
import com.ixlevan.android.R;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.listeners.GoBackTracker;

public class ConfigVOIPActivity extends SwipeBackActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.config_voip_activity);

        // The save button starts disabled, and nothing in this class enables it again.
        findViewById(R.id.config_screen_url_save_button).setEnabled(false);  // save button

        /*
         * SIP service dump
         */
        View dumpButton = findViewById(R.id.sip_service_dump);
        // Tapping this row opens ConfigVOIPdumpActivity without any extras.
        dumpButton.setEnabled(true);
        ((TextView)dumpButton.findViewById(R.id.name)).setText(R.string.config_screen_voip_service_dump_header);

        g.a(dumpButton, new OnClickListener ()
        {
            @Override
            public void onClick(View v)
            {
                ConfigVOIPActivity.this.startActivity(new Intent(ConfigVOIPActivity.this, ConfigVOIPdumpActivity.class));
            }
        });

        ((TextView)findViewById(R.id.config_screen_voip_3g).findViewById(R.id.toggle_name)).setText(R.string.config_screen_voip_3g);
        ((ToggleButton)findViewById(R.id.config_screen_voip_3g).findViewById(R.id.toggle)).setChecked(RcmProviderHelper.isUser3g4gVoipEnabled(this));
        // Only the row's enabled state depends on whether the VoIP account is enabled. The toggle
        // above is still checked from the stored 3G/4G value in both cases.
        if (RcmProviderHelper.isVoipAccountEnabled(this)) {
            findViewById(R.id.config_screen_voip_3g).setEnabled(true);  // allow configuring
        } else {
            findViewById(R.id.config_screen_voip_3g).setEnabled(false); // disallow configuring
        }
        ((TextView)findViewById(R.id.config_screen_voip_3g).findViewById(R.id.toggle_label)).setText(R.string.config_screen_voip_3g_enabled);
        // This listener goes on the inner ToggleButton, not on the whole row, so it reacts only to
        // taps on the toggle itself.
        g.a(findViewById(R.id.config_screen_voip_3g).findViewById(R.id.toggle), new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A ToggleButton flips its state before its click listener runs, so this reads the
                // new value. For example, if the toggle was off, the tap makes isChecked return
                // true, and true is stored.
                boolean wireless_checked = ((ToggleButton)findViewById(R.id.config_screen_voip_3g).findViewById(R.id.toggle)).isChecked();
                Logger.warn("RCConfig", "3G/4G Test mode: " + wireless_checked);
                // Unlike the EDGE and CPU-lock toggles below, this one also calls
                // notifyVoipSettingsChanged after storing the value. It passes the application
                // context, not the activity.
                RcmProviderHelper.setUser3g4gVoipQuiet(ConfigVOIPActivity.this, wireless_checked);
                RcmProviderHelper.notifyVoipSettingsChanged(ConfigVOIPActivity.this.getApplicationContext(), 4);
            }
        });


        ((TextView)findViewById(R.id.config_screen_voip_wifi).findViewById(R.id.toggle_name)).setText(R.string.config_screen_voip_wifi);
        ((ToggleButton)findViewById(R.id.config_screen_voip_wifi).findViewById(R.id.toggle)).setChecked(RcmProviderHelper.isUserWifiVoipEnabled(this));
        // The Wi-Fi row is display only. The row is disabled, the toggle is made unclickable and
        // its label is hidden. No listener is attached, so the stored value can only be shown
        // here, never changed.
        findViewById(R.id.config_screen_voip_wifi).setEnabled(false); // disallow configuring
        findViewById(R.id.config_screen_voip_wifi).findViewById(R.id.toggle).setClickable(false);
        findViewById(R.id.config_screen_voip_wifi).findViewById(R.id.toggle_label).setVisibility(View.GONE);

        /**
         * EDGE checkbox
         */
        View enableDisableEDGEToggle = findViewById(R.id.config_screen_voip_edge);
        // The row and its label are made visible here in code, whatever the layout sets for them.
        enableDisableEDGEToggle.setVisibility(View.VISIBLE);
        ((TextView) enableDisableEDGEToggle.findViewById(R.id.toggle_name)).setText(R.string.config_screen_voip_include_edge_name);
        enableDisableEDGEToggle.findViewById(R.id.toggle_label).setVisibility(View.VISIBLE);
        ((TextView) enableDisableEDGEToggle.findViewById(R.id.toggle_label)).setText(R.string.config_screen_voip_include_edge_label);

        ((ToggleButton)enableDisableEDGEToggle.findViewById(R.id.toggle)).setChecked(RcmProviderHelper.isEdgeIncludedInMobVoip(this));
        // Tapping the toggle saves its new checked state with setEdgeIncludedInMobVoip and does
        // nothing else.
        g.a(findViewById(R.id.config_screen_voip_edge).findViewById(R.id.toggle), new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                // As with the 3G/4G toggle, this reads the state after the flip.
                final boolean enableEdge   = ((ToggleButton)findViewById(R.id.config_screen_voip_edge).findViewById(R.id.toggle)).isChecked();
                Logger.warn("RCConfig", "EDGE: " + enableEdge);
                RcmProviderHelper.setEdgeIncludedInMobVoip(ConfigVOIPActivity.this, enableEdge);
            }
        });

        /**
         * Use CPU_LOCK for SIP stack operations
         */
        View useCPULockForSIPstack = findViewById(R.id.config_screen_voip_always_cpu_lock);
        // Like the EDGE row, this row and its label are forced visible.
        useCPULockForSIPstack.setVisibility(View.VISIBLE);
        ((TextView)useCPULockForSIPstack.findViewById(R.id.toggle_name)).setText(R.string.config_screen_voip_always_use_cpu_lock_title);
        useCPULockForSIPstack.findViewById(R.id.toggle_label).setVisibility(View.VISIBLE);
        ((TextView) useCPULockForSIPstack.findViewById(R.id.toggle_label)).setText(R.string.config_screen_voip_always_use_cpu_lock_label);

        ((ToggleButton)useCPULockForSIPstack.findViewById(R.id.toggle)).setChecked(RcmProviderHelper.isAlwaysPartialLockForStack(this));
        g.a(findViewById(R.id.config_screen_voip_always_cpu_lock).findViewById(R.id.toggle), new View.OnClickListener()
        {
            @Override
            public void onClick (View v)
            {
                // This reads the post-tap checked state. It becomes the stored always-partial-lock
                // flag for the stack.
                boolean cpuLockOn = ((ToggleButton) findViewById(R.id.config_screen_voip_always_cpu_lock).findViewById(R.id.toggle)).isChecked();
                Logger.warn("RCConfig", "AlwaysCPULockForSIPstack: " + cpuLockOn);
                RcmProviderHelper.setAlwaysPartialLockForStack(ConfigVOIPActivity.this, cpuLockOn);
            }
        });



        /*
         * Wide-band profile config
         */
        View wbCodecConfig = findViewById(R.id.config_screen_voip_wideband_codec);
        wbCodecConfig.setEnabled(true);
        ((TextView)wbCodecConfig.findViewById(R.id.name)).setText(R.string.config_screen_voip_wideband_codec_title);
        ((TextView)wbCodecConfig.findViewById(R.id.label)).setText(R.string.config_screen_voip_codec_configuration_label);

        // This row and the narrow-band row open the same ConfigVOIPCodecActivity and differ only
        // in the is_wide_band extra. That activity treats a missing extra as wide band.
        g.a(wbCodecConfig, new OnClickListener ()
        {
            @Override
            public void onClick(View v)
            {
                // Any Throwable from building the intent or starting the activity is logged, so a
                // failed launch leaves this screen running instead of crashing it.
                try
                {
                    Intent configIntent =  new Intent(ConfigVOIPActivity.this, ConfigVOIPCodecActivity.class);
                    configIntent.putExtra("is_wide_band", true);
                    ConfigVOIPActivity.this.startActivity(configIntent);
                }
                catch (Throwable e)
                {
                    Logger.warn("[RC] ConfigVOIPActivity", "On wide-band click error: " + e.toString());
                }
            }
        });



        /*
         * Narrow-band profile config
         */
        View nbCodecConfig = findViewById(R.id.config_screen_voip_narrowband_codec);
        nbCodecConfig.setEnabled(true);
        ((TextView)nbCodecConfig.findViewById(R.id.name)).setText(R.string.config_screen_voip_narrowband_codec_title);
        ((TextView)nbCodecConfig.findViewById(R.id.label)).setText(R.string.config_screen_voip_codec_configuration_label);

        g.a(nbCodecConfig, new OnClickListener ()
        {
            @Override
            public void onClick(View v)
            {
                try
                {
                    Intent configIntent  =  new Intent(ConfigVOIPActivity.this, ConfigVOIPCodecActivity.class);
                    // False makes the codec screen load, show and save the narrow-band codec set.
                    configIntent.putExtra("is_wide_band", false);
                    ConfigVOIPActivity.this.startActivity(configIntent);
                }
                catch (Throwable e)
                {
                    Logger.warn("[RC] ConfigVOIPActivity", "On wide-band click error: " + e.toString());
                }
            }
        });


        /*
         * Kill SIP service process
         */
        View killProcess = findViewById(R.id.config_screen_voip_kill_sip_service_process);
        killProcess.setEnabled(true);
        ((TextView)killProcess.findViewById(R.id.name)).setText(R.string.config_screen_voip_kill_service_process_title);
        ((TextView)killProcess.findViewById(R.id.label)).setText(R.string.config_screen_voip_kill_service_procees_label);

        g.a(killProcess, new OnClickListener ()
        {
            @Override
            public void onClick(View v)
            {
                return;  // no action
            }
        });


        /*
         * Quit SIP service process
         */
        View quitProcess = findViewById(R.id.config_screen_voip_quit_signal_sip_service_process);
        quitProcess.setEnabled(true);
        ((TextView)quitProcess.findViewById(R.id.name)).setText(R.string.config_screen_voip_quit_service_process_title);
        ((TextView)quitProcess.findViewById(R.id.label)).setText(R.string.config_screen_voip_quit_service_process_label);

        g.a(quitProcess, new OnClickListener ()
        {
            @Override
            public void onClick(View v)
            {
                return;  // no action
            }
        });

        /*
         * Emulate crash of process
         */
        View crashProcess = findViewById(R.id.config_screen_voip_emulate_sip_service_process_crash);
        crashProcess.setEnabled(true);
        ((TextView)crashProcess.findViewById(R.id.name)).setText(R.string.config_screen_voip_emulate_service_process_crash_title);
        ((TextView)crashProcess.findViewById(R.id.label)).setText(R.string.config_screen_voip_emulate_service_process_crash_label);

        g.a(crashProcess, new OnClickListener ()
        {
            @Override
            public void onClick(View v)
            {
                return;  // no action
            }
        });

        /*
         * Cleanup logs
         */
        View cleanupLogs = findViewById(R.id.config_screen_voip_cleanup_logs);
        cleanupLogs.setEnabled(true);
        ((TextView)cleanupLogs.findViewById(R.id.name)).setText(R.string.config_screen_voip_cleanup_title);
        ((TextView)cleanupLogs.findViewById(R.id.label)).setText(R.string.config_screen_voip_cleanup_label);

        // Tapping here starts the log cleanup that CleanupTask defines further down.
        g.a(cleanupLogs, new OnClickListener ()
        {
            @Override
            public void onClick(View v)
            {
                try {
                    // A new task is created on every tap because an AsyncTask instance can only be
                    // executed once. Exceptions from clearing the logs are caught inside
                    // runCleanup, so this catch only covers failures to start the task.
                    new CleanupTask().execute();
                } catch (Throwable e) {
                    // A failure to launch is shown at once as a long toast with the exception
                    // text.
                    Toast.makeText(ConfigVOIPActivity.this, "Cleanup failed:" + e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });

        /*
         * Commands consistency test, numbers
         */
        View jniConsistencyTestNummers = findViewById(R.id.config_screen_voip_test_commands_consistency_check_numbers);
        jniConsistencyTestNummers.setEnabled(true);
        ((TextView)jniConsistencyTestNummers.findViewById(R.id.name)).setText(R.string.config_screen_voip_commands_consistensy_check_numbers_title);
        ((TextView)jniConsistencyTestNummers.findViewById(R.id.label)).setText(R.string.config_screen_voip_commands_consistensy_check_numbers_label);

        g.a(jniConsistencyTestNummers, new OnClickListener ()
        {
            @Override
            public void onClick(View v)
            {
                return; // no action
            }
        });

        /*
         * Commands consistency test, execution
         */
        View jniConsistencyTestExecution = findViewById(R.id.config_screen_voip_test_commands_consistency_check_execution);
        jniConsistencyTestExecution.setEnabled(true);
        ((TextView)jniConsistencyTestExecution.findViewById(R.id.name)).setText(R.string.config_screen_voip_commands_consistensy_check_execution_title);
        ((TextView)jniConsistencyTestExecution.findViewById(R.id.label)).setText(R.string.config_screen_voip_commands_consistensy_check_execution_label);

        g.a(jniConsistencyTestExecution, new OnClickListener ()
        {
            @Override
            public void onClick(View v)
            {
                return; // no action
            }
        });
    }

    @Override
    public void onBackPressed() {
        // HARDWARE_BACK is passed to registerListener before the press is handed on to the
        // superclass.
        registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
        super.onBackPressed();
    }

    /**
     * This is an inner, non-static class, so it can show toasts through the enclosing activity. It
     * uses the raw AsyncTask type, which is why the results travel as Object and are cast back.
     */
    private class CleanupTask extends AsyncTask
    {
        /**
         * errorMessage is set on the background thread and read in showResult on the UI thread. It
         * stays empty unless runCleanup stores a Throwable's text together with code 3.
         */
        private String errorMessage = "";

        @Override
        protected Object doInBackground(Object[] objects)
        {
            // The task is started with no arguments, so objects is an empty array; runCleanup
            // ignores it.
            return runCleanup(objects);
        }

        @Override
        public void onPostExecute(Object result)
        {
            // The result is always an Integer boxed by runCleanup, so the cast holds. The unboxed
            // value selects the toast in showResult.
            showResult((Integer)result);
        }

        /**
         * The method returns 0 when clearLogBuffer completes. It returns 3 when anything is
         * thrown, and then stores that Throwable's text in errorMessage.
         */
        protected Integer runCleanup(Object ... arguments)
        {
            // An exception from clearing the buffer is reported as code 3 with its message.
            try {
                LogManager.clearLogBuffer();
            } catch (Throwable t){
                this.errorMessage = t.toString();
                return 3;
            }
            try{
                return 0;
            } catch (Throwable e){
                this.errorMessage = e.toString();
                return 3;
            }
        }

        /**
         * Each code from 0 to 3 shows one long toast. Any other value falls through the switch and
         * shows nothing. Code 3 appends errorMessage to its text.
         */
        public void showResult(Integer code)
        {
            switch (code)
            {
                case 0: Toast.makeText(ConfigVOIPActivity.this, "Clean-up completed", Toast.LENGTH_LONG).show(); return;
                case 1: Toast.makeText(ConfigVOIPActivity.this, "Clean-up failed: TIMEOUT", Toast.LENGTH_LONG).show(); return;
                case 2: Toast.makeText(ConfigVOIPActivity.this, "Clean-up: FAILED", Toast.LENGTH_LONG).show(); return;
                case 3: Toast.makeText(ConfigVOIPActivity.this, "Clean-up failed (async):" + this.errorMessage, Toast.LENGTH_LONG).show(); return;

            }
        }
    }
}
