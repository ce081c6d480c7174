/*
 * Reacts to VoIP control broadcasts by starting, restarting or stopping the VoIP stack. A turn-off
 * action disposes WtlInstance. A DSCP change restarts the stack directly. The restart action
 * starts HTTP registration only when none is active and the last SIP provisioning sync is over an
 * hour old. Any other action that carries a nonzero configuration-state extra goes to
 * handleConfigStateChange, which reads that value as bit flags. Passing true to start means
 * starting HTTP registration, while false means initializing WtlInstance directly.
 */
package com.ixlevan.android.wtl.support;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;

import com.lorsatec.android.sip.service.SipStatusFlags;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.voip.SipAccountConfig;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;

public class VoipConfigurationChangedReceiver extends BroadcastReceiver {
    /**
     * Stops and then starts in the same mode. Its only caller passes false, so it disposes
     * WtlInstance and then initializes it again.
     */
    private void restartStack(Context context, boolean httpRegistration) {
        stopStack(context, httpRegistration);
        startStack(context, httpRegistration);
    }

    /**
     * With true, only HTTP registration is started and WtlInstance is not initialized here.
     */
    private void startStack(Context context, boolean httpRegistration) {
        if (httpRegistration) {
            com.lorsatec.android.logging.Logger3.error("[RC]VoIPCfgChngRcv","stackRun");
            HttpRegistrationManager.getInstance().startHttpRegistration();
        } else {
            WtlInstance.initialize(IxleVanApp.getAppContext(), true);
        }
    }

    private void stopStack(Context context, boolean httpRegistration) {
        if (httpRegistration) {
            com.lorsatec.android.logging.Logger3.error("[RC]VoIPCfgChngRcv", "stackStop");
            HttpRegistrationManager.getInstance().startHttpRegistration();
        }

        // Disposes only when initialized and not already disposing, so repeated stops do not
        // dispose twice.
        if (WtlInstance.isInitialized() && !WtlInstance.isDisposingState()) {
            WtlInstance.dispose();
        }
    }

    boolean isStackInitialized() {
        return WtlInstance.isInitialized();
    }

    /**
     * Exceptions from dispose or initialize are printed and swallowed so they do not escape
     * onReceive.
     */
    private void restartStackSafely(Context context) {
        try {
            restartStack(context, false);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The state is a bit mask. Bits 1, 0x20 and 0x40 are treated as a change to VoIP configuration
     * itself. Otherwise, when voipEnabled, bit 4 and bit 8 are checked in that order, so one
     * broadcast can act on both. For example, state 0x0C with voipEnabled true, a connection and
     * outboundOnly false starts HTTP registration at bit 4 and again at bit 8.
     */
    private void handleConfigStateChange(Context context, long voipConfigurationState) {
        ConnectionInfoManager connectionInfoManager = new ConnectionInfoManager(context);

        // The three flags come from SipStatusFlags getters: outboundOnly from isRegistered(),
        // voipEnabled from isMuted() and voipOverMobileDataEnabled from isSecure(). The last one
        // is only logged.
        SipStatusFlags sipAccountConfig = new SipAccountConfig(IxleVanApp.getAppContext());
        boolean outboundOnly = sipAccountConfig.isRegistered();
        boolean voipEnabled = sipAccountConfig.isMuted();
        boolean voipOverMobileDataEnabled = sipAccountConfig.isSecure();

        com.lorsatec.android.logging.Logger3.verbose("[RC]VoIPCfgChngRcv", "VoIPEnabled:" + voipEnabled + " "
                + "OutboundOnly:" + outboundOnly + " "
                + "VoIPOverMobileDataEnabled: " + voipOverMobileDataEnabled);

        // Any of these three bits takes this branch, and bits 4 and 8 are then ignored; for
        // example, 0x21 and 0x24 both land here.
        if ((1L & voipConfigurationState) != 0 ||
                (0x20L & voipConfigurationState) != 0 ||
                (0x40L & voipConfigurationState) != 0) {
            com.lorsatec.android.logging.Logger3.warn("[RC]VoIPCfgChngRcv", "VoIP configuration has been changed.");

            if (voipEnabled) {
                // Starting needs both incoming registration (not outboundOnly) and a connection;
                // otherwise nothing changes.
                if (!outboundOnly && connectionInfoManager.isConnected()) {
                    //start stack
                    com.lorsatec.android.logging.Logger3.verbose("[RC]VoIPCfgChngRcv", "VoIP enable && valid network: start VoIP stack");
                    startStack(context, true);
                }
            } else {
                com.lorsatec.android.logging.Logger3.verbose("[RC]VoIPCfgChngRcv", "VoIP disable: shutdown VoIP stack");
                // Every live call is hung up before the stack is disposed.
                for (TelephonyCall call : PhoneManager.calls()) {
                    if (call.state() != CallState.TERMINATED && call.state() != CallState.FINISHED) {
                        call.hangUp();
                    }
                }
                stopStack(context, false);
            }
        } else if (!voipEnabled) {
            com.lorsatec.android.logging.Logger3.verbose("[RC]VoIPCfgChngRcv",
                    "VoIP Network configuration has been changed, ignore it because the VoIP is disable.");
        } else {
            if ((4L & voipConfigurationState) != 0) {
                com.lorsatec.android.logging.Logger3.info("[RC]VoIPCfgChngRcv", "VoIP Network configuration has been changed.");
                // With no connection or outbound-only set, live calls are hung up and the stack is
                // stopped if it is up. The return skips the bit 8 check.
                if (!connectionInfoManager.isConnected() || outboundOnly) {
                    com.lorsatec.android.logging.Logger3.verbose("[RC]VoIPCfgChngRcv", "No valid network. stop VoIP stack");
                    if (isStackInitialized()) {
                        for (TelephonyCall call : PhoneManager.calls()) {
                            if (call.state() != CallState.TERMINATED && call.state() != CallState.FINISHED) {
                                call.hangUp();
                            }
                        }
                        stopStack(context, false);
                    }
                    return;
                } else {
                    com.lorsatec.android.logging.Logger3.error("[RC]VoIPCfgChngRcv", "VoIP over mobile data enable && network valid: start VoIP stack");
                    startStack(context, true);
                }
            }
            // Bit 8 starts registration when incoming calls are allowed and a connection exists;
            // otherwise it winds the stack down.
            if ((8L & voipConfigurationState) != 0) {
                com.lorsatec.android.logging.Logger2.info("[RC]VoIPCfgChngRcv", "Configuration of Incoming calls was changed.");
                if (!outboundOnly) {
                    com.lorsatec.android.logging.Logger3.verbose("[RC]VoIPCfgChngRcv", "Update VoIP Configuration STATE because incoming calls was ENABLED");
                    if (connectionInfoManager.isConnected()) {
                        com.lorsatec.android.logging.Logger3.error("[RC]VoIPCfgChngRcv", "Incoming call enable && valid network: start VoIP stack");
                        startStack(context, true);
                    }
                } else {
                    // if incoming call is disabled but sip stack is running
                    if (isStackInitialized()) {
                        // With any call in the list, the stack stays up and only SIP unregisters,
                        // so the calls can go on. Unlike the loops above, this count does not
                        // filter by state.
                        if (PhoneManager.calls().size() > 0) {
                            com.lorsatec.android.logging.Logger3.error("[RC]VoIPCfgChngRcv", "Incoming call disable: There are active calls stays here");
                            PhoneManager.registrationManager().unregister();
                        } else {
                            com.lorsatec.android.logging.Logger3.error("[RC]VoIPCfgChngRcv", "Incoming call disable: stop VoIP stack.");
                            stopStack(context, false);
                        }
                    }
                    com.lorsatec.android.logging.Logger3.verbose("[RC]VoIPCfgChngRcv", "Update VoIP Configuration STATE because incoming calls was DISABLED");
                }

            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored before any action check.
        if (intent == null) {
            return;
        }

        com.lorsatec.android.logging.Logger3.verbose("[RC]VoIPCfgChngRcv","onReceive: " + intent.toString());

        if ("com.ixlevan.android.intent.action.VOIP_TURN_OFF".equals(intent.getAction())) {
            com.lorsatec.android.logging.Logger3.verbose("[RC]VoIPCfgChngRcv","Receive voip turn off broadcast");
            if (WtlInstance.isInitialized()) {
                com.lorsatec.android.logging.Logger3.verbose("[RC]VoIPCfgChngRcv","Do sip unregister");
                WtlInstance.dispose();
            }
        } else if ("com.ixlevan.android.intent.action.VOIP_DSCP_STATE_CHANGED".equals(intent.getAction())) {
            com.lorsatec.android.logging.Logger3.warn("[RC]VoIPCfgChngRcv", "DSCP state changed. Restart stack.");
            restartStackSafely(context);
        } else if (WtlInstance.ACTION_VOIP_RESTART_STACK.equals(intent.getAction())) {
            Logger.w("get intent " + intent.getAction());
            // Both conditions must hold; a running HTTP registration or a sync within the last
            // hour skips the start.
            if (!HttpRegistrationManager.getInstance().isHttpRegistrationActive() && isRegisterTimeExpired()) {
                startStack(IxleVanApp.getAppContext(), true);
            }
        } else {
            // A missing extra reads as 0, and 0 is ignored, so unrelated actions do nothing.
            long voipConfigurationState = intent.getLongExtra("com.ixlevan.android.intent.extra.VOIP_CONF_STATE_CHANGED", 0L);
            if (voipConfigurationState != 0L) {
                com.lorsatec.android.logging.Logger3.verbose("[RC]VoIPCfgChngRcv","VoIPConfigurationStateChanged: " + voipConfigurationState);
                handleConfigStateChange(context, voipConfigurationState);
            }

        }
    }

    /**
     * True when more than DateUtils.HOUR_IN_MILLIS (3,600,000 ms) has passed since the last SIP
     * provisioning sync. A sync 3,600,001 ms ago gives true, while exactly 3,600,000 ms gives
     * false.
     */
    private boolean isRegisterTimeExpired() {
        boolean isExpire = false;
        if ((System.currentTimeMillis() - GeneralSettings.getInstance().getFetchSipProvisionLastSyncTime()) > (DateUtils.HOUR_IN_MILLIS)) {
            com.lorsatec.android.logging.Logger3.verbose("[RC]VoIPCfgChngRcv", "isHttpRegisterTimeLessThanOneHour long than one hour");
            isExpire = true;
        }
        return isExpire;
    }
}
