/*
 * Decides whether to show an app upgrade prompt, and shows it, using upgrade data held on the
 * application object. startListening registers a receiver for the force-upgrade broadcast action
 * and checks at once; each later broadcast runs popUpUpgradeDialog again, and stopListening
 * unregisters and dismisses the last dialog. popUpUpgradeDialog shows nothing while a call is
 * active, and otherwise picks the open-or-install dialog, a force dialog or an optional dialog.
 * UpgradeInfoTask fetches the supported OS level and server version in the background and writes
 * them into the same ForceUpgradeObject that getUpgradeState reads.
 */
package com.lorsatec.android.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.diagnostics.AppInfoReport;
import com.lorsatec.android.restapi.CommonHttpRequest;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.communicate.thirdpartyapp.ThirdPartyAppLauncher;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.model.clientInfo.ForceUpgradeObject;
import com.ixlevan.android.model.clientInfo.UpgradeInfo;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.InstallUtils;
import com.ixlevan.wtl.client.PhoneManager;

import java.util.HashMap;
import java.util.Map;

public class ForceUpgradeDialogHelper {

    private final String tag = "[RC]ForceUpgradeDialogHelper";

    /**
     * A new receiver replaces this on each startListening call. stopListening does not clear it,
     * so a second stopListening tries to unregister it again and only logs the resulting
     * exception.
     */
    private UpgradeReceiver upgradeReceiver;
    /**
     * Set true once the open-or-install or optional dialog has been shown, so later broadcasts in
     * the same listening session do not show it again. It is cleared by startListening,
     * stopListening, openAppStore, recordUpgradeRemind and the force dialog's button.
     */
    private boolean upgradeChecked = false;
    /**
     * Holds the last dialog created by any of the three show methods. stopListening dismisses only
     * this one.
     */
    private Dialog dialog = null;
    // singleton
    private static ForceUpgradeDialogHelper instance = null;

    private ForceUpgradeDialogHelper() {
    }

    /**
     * Creates the shared instance lazily on the first call and returns that instance afterwards.
     * The null check has no locking.
     */
    public static ForceUpgradeDialogHelper getInstance() {
        if (instance == null) {
            instance = new ForceUpgradeDialogHelper();
        }
        return instance;
    }

    /**
     * Builds the open-or-install dialog and keeps it in the dialog field, so that stopListening
     * can dismiss it.
     */
    public void showOpenOrInstallDialog(final Context context) {
        AlertDialog.Builder builder = AppAlertDialog.createSp966ForceUpgradeDialog(context);
        final ThirdPartyAppLauncher launcher = new ThirdPartyAppLauncher(context);
        // The button label is chosen once, when the dialog is built. isInstalled is asked again on
        // click, so the logged "Open" or "Get it now" reflects the state at click time.
        builder.setPositiveButton(launcher.isInstalled() ? R.string.message_bundle_context_menu_open : R.string.sp966_force_upgrade_dialog_install, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                FlurryEvents.logForceUpgrade(launcher.isInstalled() ? "Open" : "Get it now");
                launcher.launch();
            }
        });
        this.dialog = builder.create();
        this.dialog.show();
    }

    /**
     * Resetting upgradeChecked lets a new session show the once-only dialogs again. The call to
     * popUpUpgradeDialog after registering shows any state already known without waiting for a
     * broadcast.
     */
    public void startListening(Context context) {
        upgradeReceiver = new UpgradeReceiver();
        upgradeChecked = false;
        context.registerReceiver(upgradeReceiver, new IntentFilter("com.ixlevan.android.intent.action.FORCE_UPGRADE_ACTION"));
        popUpUpgradeDialog(context);
    }

    /**
     * Unregister failures are logged and not rethrown; for example, an IllegalArgumentException
     * occurs when the receiver is not registered with this context.
     */
    public void stopListening(Context context) {
        if (upgradeReceiver != null) {
            try {
                context.unregisterReceiver(upgradeReceiver);
            } catch (IllegalArgumentException e) {
                Logger3.error(tag, "unregisterReceiver IllegalArgumentException ex=" + e);
            } catch (Exception e) {
                Logger3.error(tag, "unregisterReceiver other exception ex=" + e);
            }
        }
        if (this.dialog != null) {
            this.dialog.dismiss();
        }
        upgradeChecked = false;
    }

    /**
     * Derives the upgrade state from the current upgrade information.
     *
     * @return NOT_NEED_UPGRADE, CAN_NOT_UPGRADE, FORCE_UPGRADE or OPTIONAL_UPGRADE;
     * null when the application is not available
     */
    public UpgradeState getUpgradeState() {

        // The state stays null only when the application object is null. Otherwise the upgrade
        // flags pick FORCE_UPGRADE before OPTIONAL_UPGRADE, and the OS check below may change that
        // result.
        UpgradeState state = null;
        IxleVanApp app = (IxleVanApp) IxleVanApp.getAppContext().getApplicationContext();
        if (app != null) {
            ForceUpgradeObject upgradeObject = app.getForceUpgradeObject();
            if (upgradeObject != null) {
                if (upgradeObject.isForceUpgrade()) {
                    state = UpgradeState.FORCE_UPGRADE;
                } else if (upgradeObject.isOptionalUpgrade()) {
                    state = UpgradeState.OPTIONAL_UPGRADE;
                } else {
                    state = UpgradeState.NOT_NEED_UPGRADE;
                }

                // The OS check applies only to the force and optional states. Example: supportOs
                // "21" with SDK_INT 19 gives 19 < 21, so the state becomes CAN_NOT_UPGRADE; with
                // SDK_INT 23 it stays as it was. An empty supportOs turns the state into
                // NOT_NEED_UPGRADE. A non-numeric supportOs makes parseInt throw
                // NumberFormatException to the caller.
                int osVersion = Build.VERSION.SDK_INT;
                if (state != UpgradeState.NOT_NEED_UPGRADE) {
                    if (!TextUtils.isEmpty(app.getForceUpgradeObject().getSupportOs())) {
                        if (osVersion < Integer.parseInt(app.getForceUpgradeObject().getSupportOs())) {
                            state = UpgradeState.CAN_NOT_UPGRADE;
                        }
                    } else {
                        // no supported OS level given
                        state = UpgradeState.NOT_NEED_UPGRADE;
                    }
                }
            } else {
                // With no upgrade object yet, for example before any info has been applied, no
                // upgrade is reported.
                state = UpgradeState.NOT_NEED_UPGRADE;
            }
        }
        return state;
    }

    public void popUpUpgradeDialog(final Context context) {
        // Unlike getUpgradeState, this does not check the application object for null before using
        // it.
        IxleVanApp ixleVanApp = (IxleVanApp) IxleVanApp.getAppContext().getApplicationContext();
        final ForceUpgradeObject forceUpgradeObject = ixleVanApp.getForceUpgradeObject();
        Logger3.info(tag, "popupgradeDialog context=" + context);
        // value 2 shows the open-or-install dialog instead of the upgrade dialogs
        if (ixleVanApp.getForceUpgradeValue() == 2) {
            // The open-or-install dialog is shown at most once per listening session, and only
            // while no call is active.
            if (PhoneManager.calls().size() == 0 && !upgradeChecked) {
                upgradeChecked = true;
                showOpenOrInstallDialog(context);
            }
        } else if (forceUpgradeObject != null && PhoneManager.calls().size() == 0) { // do not show upgrade dialog while there is a call
            final String update_url = forceUpgradeObject.getAppDownloadUri();
            String serverVersion = forceUpgradeObject.getServerVersion();
            String currentVersion = AppInfoReport.getBaseVersion();
            // The force dialog is not guarded by upgradeChecked, so each broadcast shows it again.
            // The optional dialog is shown at most once per session, and only when
            // shouldShowOptionalDialog agrees. CAN_NOT_UPGRADE, NOT_NEED_UPGRADE and null show
            // nothing.
            UpgradeState state = getUpgradeState();
            if (state == UpgradeState.FORCE_UPGRADE) {
                // Clearing remind-me means that if the state later becomes optional, the 7-day
                // wait in shouldShowOptionalDialog no longer applies unless skip is set.
                clearForceFlag(context);
                showForceUpgradeDialog(context, serverVersion, update_url, currentVersion);
            } else if (state == UpgradeState.OPTIONAL_UPGRADE) {
                if (shouldShowOptionalDialog(context, serverVersion, currentVersion) && !upgradeChecked) {
                    upgradeChecked = true;
                    showOptionalUpgradeDialog(context, serverVersion, update_url, currentVersion);
                }
            }
        }
    }

    /**
     * Each call starts a new background fetch. The result only updates the ForceUpgradeObject; a
     * dialog follows only on the next popUpUpgradeDialog call.
     */
    public void checkUpgradeInfo() {
        // load upgrade info
        new UpgradeInfoTask().execute();
    }

    private boolean shouldShowOptionalDialog(final Context context, final String serverVersion, String currentVersion) {
        // checks the earlier choice on the optional dialog: Skip, Remind me (7 days) or Update now
        // return : true (show) false (not show)
        boolean result = false;
        // The version saved by an earlier dialog choice is compared with the current server
        // version to detect a newer release.
        String preServerVersion = RcmProviderHelper.getVersionFromServer(context);
        if (!TextUtils.isEmpty(preServerVersion) && !TextUtils.equals(preServerVersion, serverVersion)) {
            result = true;
            Logger3.verbose(tag, "next version available serverVersion=" + serverVersion + "preServerVersion=" + preServerVersion);
        }
        // When skip is set, the result depends only on the version check above. Example: saved
        // "5.1" and server "5.2" gives true; saved "5.2" gives false; nothing saved gives false.
        boolean versionSkip = RcmProviderHelper.getVersionSkip(context) == 1;
        if (versionSkip) {
            return result;
        }
        // When skip is not set, the version check result is overwritten. Remind-me waits out the
        // delay, and otherwise the dialog is shown.
        boolean versionRemindMe = RcmProviderHelper.getVersionRemindMe(context) == 1;
        if (versionRemindMe) {
            // remind again only after 7 days
            long leftTime = System.currentTimeMillis() - RcmProviderHelper.getLastShowRemindMeDialogTime(context);
            // 604800000 ms is 7 × 24 × 60 × 60 × 1000. Example: a remind-me 3 days ago gives
            // 259200000, which is not more than the limit, so false; 8 days ago gives true.
            result = leftTime > 604800000L;  // 7 days
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Only an upgrade-now button is set here. Its click opens the store, logs the event and saves
     * the server version, but it leaves the skip and remind-me flags unchanged.
     */
    private void showForceUpgradeDialog(final Context context, String serverVersion, final String update_url, final String currentVersion) {
        Logger3.verbose(tag, "pop up force upgrade Dialog serverVersion=" + serverVersion + "currentVersion=" + currentVersion);
        final AlertDialog.Builder builder = AppAlertDialog.createForceUpgradeDialog(context, serverVersion, currentVersion);
        builder.setPositiveButton(R.string.upgrade_dialog_button_upgrade_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                openAppStore(context);
                upgradeChecked = false;
                statisticsForceUpgrade(currentVersion, serverVersion);
                RcmProviderHelper.saveVersionFromServer(context, serverVersion);
                // Inside onClick, dialog is the DialogInterface parameter, not the field.
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
        // Here dialog is the field. The previous dialog is dismissed first, so repeated broadcasts
        // replace the force dialog instead of stacking copies.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Each choice records a different stored preference. Update saves only the version. Remind-me
     * and cancel set remind-me and a timestamp. Skip sets skip, and the dialog then returns only
     * for a different server version.
     */
    private void showOptionalUpgradeDialog(final Context context, final String serverVersion, final String url, final String currentVersion) {

        Logger3.verbose(tag, "pop up optional Dialog serverVersion=" + serverVersion + "currentVersion=" + currentVersion);
        final AlertDialog.Builder builder = AppAlertDialog.createOptionalUpgradeDialog(context, serverVersion, currentVersion);
        builder.setPositiveButton(
                R.string.upgrade_dialog_button_upgrade_now,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Logger3.verbose(tag, "click upgrade now");
                        openAppStore(context);
                        RcmProviderHelper.saveVersionFromServer(context, serverVersion);
                        statisticsOptionalUpgrade("Update", serverVersion, currentVersion);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                })
                .setNeutralButton(R.string.remind_me, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger3.verbose(tag, "remind me");
                        // recordUpgradeRemind also clears upgradeChecked, so a later broadcast in
                        // this session can show the dialog again once the 7-day wait allows it.
                        recordUpgradeRemind(context, serverVersion);
                        statisticsOptionalUpgrade("Later", serverVersion, currentVersion);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(R.string.skip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Logger3.verbose(tag, "Skip");
                        statisticsOptionalUpgrade("Skip", serverVersion, currentVersion);
                        // upgradeChecked stays true here, so this session does not show the
                        // optional dialog again.
                        RcmProviderHelper.saveVersionFromServer(context, serverVersion);
                        RcmProviderHelper.setVersionSkip(context, true);
                        RcmProviderHelper.setVersionRemindMe(context, false);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling, for example with back or a tap outside the dialog, is
                        // treated the same as remind-me and logged as "Later".
                        Logger3.verbose(tag, "click other blank to dismiss dialog");

                        recordUpgradeRemind(context, serverVersion);
                        statisticsOptionalUpgrade("Later", serverVersion, currentVersion);
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
        dialog = builder.create();
        dialog.show();

    }

    /**
     * Empty values get fallbacks: an empty current version is replaced by AppInfoReport's base
     * version, and an empty new version by "Unknown". For example, ("Skip", "", "5.0") logs
     * Option=Skip, Current Version=5.0, New Version=Unknown.
     */
    private void statisticsOptionalUpgrade(String option, final String newVersion, final String currentVersion) {
        Map<String, String> upgradeStatic = new HashMap<String, String>();
        upgradeStatic.put("Option", option);
        String currentVer = TextUtils.isEmpty(currentVersion) ? AppInfoReport.getBaseVersion() : currentVersion;
        upgradeStatic.put("Current Version", currentVer);
        String newVer = (TextUtils.isEmpty(newVersion) ? "Unknown" : newVersion);
        upgradeStatic.put("New Version", newVer);
        FlurryEvents.logEventWithProperties("Optional Upgrade", upgradeStatic);
    }

    /**
     * Uses the same fallbacks as statisticsOptionalUpgrade, but has no Option key and uses a
     * different event name.
     */
    private void statisticsForceUpgrade(final String currentVersion, final String newVersion) {
        Map<String, String> upgradeStatic = new HashMap<String, String>();
        String currentVer = TextUtils.isEmpty(currentVersion) ? AppInfoReport.getBaseVersion() : currentVersion;
        upgradeStatic.put("Current Version", currentVer);
        String newVer = (TextUtils.isEmpty(newVersion) ? "Unknown" : newVersion);
        upgradeStatic.put("New Version", newVer);
        FlurryEvents.logEventWithProperties("Force Upgrade", upgradeStatic);
    }

    /**
     * Keeps skip and remind-me mutually exclusive. The saved timestamp is the start of the 7-day
     * wait in shouldShowOptionalDialog.
     */
    private void recordUpgradeRemind(final Context context, final String serverVersion) {
        upgradeChecked = false;
        RcmProviderHelper.setVersionRemindMe(context, true);
        RcmProviderHelper.setVersionSkip(context, false);
        RcmProviderHelper.saveVersionFromServer(context, serverVersion);
        RcmProviderHelper.setLastShowRemindMeDialogTime(context, System.currentTimeMillis());
    }

    /**
     * Clears only remind-me; a stored skip flag and the saved version remain.
     */
    private void clearForceFlag(final Context context) {
        RcmProviderHelper.setVersionRemindMe(context, false);
    }

    /**
     * Clearing upgradeChecked lets a later popUpUpgradeDialog in the same session show the
     * once-only dialogs again.
     */
    private void openAppStore(final Context context) {
        InstallUtils.openStorePage(context, "com.ixlevan.android");
        upgradeChecked = false;
    }

    /**
     * Runs the HTTP request on a background thread and applies the result in onPostExecute on the
     * main thread. The execute parameters are passed along but not used by the request.
     */
    public class UpgradeInfoTask extends AsyncTask<Object, Void, UpgradeInfo> {

        @Override
        protected UpgradeInfo doInBackground(Object... params) {
            return fetchUpgradeInfo(params);
        }

        @Override
        protected void onPostExecute(UpgradeInfo info) {
            applyUpgradeInfo(info);
        }

        protected UpgradeInfo fetchUpgradeInfo(Object... params) {

            Logger3.info(tag, "getForceupgradeRelatedInfoHttpTasker()");
            return CommonHttpRequest.getForceUpgradeRelatedInfo();
        }

        /**
         * A null result is ignored. If the application has no ForceUpgradeObject, nothing is
         * stored, because this task never creates one. Only the supported OS level and the server
         * version change; the force and optional flags are left as they were. Any exception is
         * logged and not rethrown.
         */
        protected void applyUpgradeInfo(UpgradeInfo info) {
            if (info != null) {
                try {
                    ForceUpgradeObject forceUpgradeObject = ((IxleVanApp) IxleVanApp.getAppContext().getApplicationContext())
                            .getForceUpgradeObject();
                    if (forceUpgradeObject != null) {
                        forceUpgradeObject.setSupportOs(info.getSupport_os());
                        forceUpgradeObject.setServerVersion(info.getAppversion());
                        Logger3.verbose(tag, "====info.getSupport_os()=" + info.getSupport_os() + "info.getAppversion()=" + info.getAppversion());
                    }
                } catch (Exception e) {
                    Logger3.errorWithStack(tag, "parser upgrade info response", e);
                }
            }
        }
    }

    /**
     * CAN_NOT_UPGRADE means an upgrade exists but the device SDK level is below the supported
     * level; popUpUpgradeDialog shows nothing for it.
     */
    public enum UpgradeState {
        NOT_NEED_UPGRADE, CAN_NOT_UPGRADE, FORCE_UPGRADE, OPTIONAL_UPGRADE
    }

    /**
     * Each broadcast of the registered action re-runs popUpUpgradeDialog with the receiver's
     * context.
     */
    private class UpgradeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            popUpUpgradeDialog(context);
        }
    }
}
