/*
 * Forces the system Wi-Fi sleep policy to WIFI_SLEEP_POLICY_NEVER and later puts the user's value
 * back. keepWifiAwake saves the current value, writes NEVER and registers this observer. onChange
 * reverts any outside change to the setting and saves that newer value. restoreSleepPolicy
 * unregisters the observer and writes the saved value back.
 */
package com.lorsatec.android.utils.wifi;

import static android.provider.Settings.System.WIFI_SLEEP_POLICY;
import static android.provider.Settings.System.WIFI_SLEEP_POLICY_NEVER;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;

import com.ixlevan.android.IxleVanApp;

class WifiSleepPolicyObserver extends ContentObserver {

    private static boolean overridden = false;//mark if it has overridden global preferences 'sleep policy'
    private Integer savedPolicy;//original sleep policy value

    public WifiSleepPolicyObserver() {
        // The no-argument Handler binds to the calling thread's Looper, so this must be
        // constructed on a Looper thread, and onChange is delivered there.
        super(new Handler());
    }

    /**
     * Force android ignores sleep policy set by user and keep wifi active
     */
    public synchronized void keepWifiAwake() {
        if (!overridden) {
            try {
                savedPolicy = android.provider.Settings.System
                        .getInt(IxleVanApp.getAppContext().getContentResolver(), WIFI_SLEEP_POLICY);
                Settings.System.putInt(IxleVanApp.getAppContext().getContentResolver(), WIFI_SLEEP_POLICY,
                        WIFI_SLEEP_POLICY_NEVER);
            } catch (Throwable ignored) {
            } finally {
                // This is non-null once the read has succeeded, so the override flag and the
                // observer registration depend only on the read, not on the write.
                if (savedPolicy != null) {
                    overridden = true;
                    IxleVanApp.getAppContext().getContentResolver()
                            .registerContentObserver(Settings.System.getUriFor(WIFI_SLEEP_POLICY), false, this);
                }
            }
        }
    }

    /**
     * If the preference is changed - remember the new value and reset it to WIFI_SLEEP_POLICY_NEVER.
     */
    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        try {
            Integer currentValue = android.provider.Settings.System
                    .getInt(IxleVanApp.getAppContext().getContentResolver(), WIFI_SLEEP_POLICY);
            // Writing NEVER here also fires onChange again; this check skips that call, so only an
            // outside change is reverted and remembered.
            if (currentValue != WIFI_SLEEP_POLICY_NEVER) {
                Settings.System.putInt(IxleVanApp.getAppContext().getContentResolver(), WIFI_SLEEP_POLICY,
                        WIFI_SLEEP_POLICY_NEVER);
                savedPolicy = currentValue;
            }
        } catch (Throwable ignored) {
        }
    }


    /**
     * Restore saved value for global preference 'sleep policy'
     */
    public synchronized void restoreSleepPolicy() {
        if (overridden && savedPolicy != null) {
            try {
                // Unregister first, otherwise writing the saved value would fire onChange and
                // force NEVER again.
                IxleVanApp.getAppContext().getContentResolver().unregisterContentObserver(this);
                Settings.System.putInt(IxleVanApp.getAppContext().getContentResolver(), WIFI_SLEEP_POLICY, savedPolicy);
            } catch (Throwable ignored) {
            } finally {
                // These are cleared even if the write fails, so a later keepWifiAwake reads the
                // policy afresh.
                overridden = false;
                savedPolicy = null;
            }
        }
    }
}
