/*
 * Builds the mobile app settings screen as a list of rows, and refreshSettingsItems resets the
 * visibility, text, icon and click action of each one from account, permission and feature state.
 * The rows are rebuilt on every resume. They are rebuilt again when a DND status or VoIP state
 * broadcast arrives, when the account_info content observer fires, when onTaskFinished is called,
 * or when the caller ID dialog is dismissed. The receivers and the observer are held only between
 * onResume and onPause. On tablets, the reset default, cloud storage, dialing plan and calendar
 * rows start their activity for a result, so a cancelled child also closes this screen. The
 * restore row asks for confirmation, finishes this activity and runs restoreAllMessages on a
 * single background thread. That method fails pending outbox items, rebuilds the REST session,
 * clears the cached message lists and requests them again.
 */
package com.ixlevan.android.settings;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.cloud.storage.CloudStorageManager;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.lorsatec.android.restapi.MsgAPI;
import com.lorsatec.android.restapi.RestSession;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.TaskListener;
import com.ixlevan.android.UpdateRequestReceiver;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.dialingplans.DialingPlansStore;
import com.ixlevan.android.encryption.EncryptedValueStore;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.faxout.FaxOutDAO;
import com.ixlevan.android.faxout.FaxOutUtils;
import com.ixlevan.android.http.HttpClientFactory;
import com.ixlevan.android.ibo.DialingPlanActivity;
import com.ixlevan.android.ibo.DialingPlanFragment;
import com.ixlevan.android.ibo.DialingPlanTabletActivity;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.messages.MMSAttachmentDownloadService;
import com.ixlevan.android.messages.MessageHandler;
import com.ixlevan.android.messages.MessagesNotifier;
import com.ixlevan.android.model.dictionary.CountryRecord;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.rcfragments.MessagesFragment;
import com.ixlevan.android.status.PermissionControl;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.SyncStatus;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public class Settings extends SwipeBackActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback, TaskListener, HeaderViewBase.HeaderButtons {

    /**
     * Log tag used by every log call in this class, including those in the anonymous click
     * listeners and the background restore.
     */
    private static String TAG = "[RC]Settings";

    /**
     * Each of these four fields is assigned in onResume and set back to null in onPause after
     * unregistering. The null checks in onPause therefore skip anything that was never registered
     * or was already removed.
     */
    private DndStatusReceiver dndReceiver;
    private UpdateRequestReceiver updateRequestReceiver;
    private VoipStateReceiver voipReceiver;
    private AccountInfoObserver accountObserver;
    /**
     * Recomputed on every tap of the restore row: true when the fax or the text outbox still holds
     * pending items. It chooses both the dialog message and the positive button label.
     */
    private boolean forceRestore = false;
    /**
     * Read only while forceRestore is true, so a value left over from an earlier forced tap is
     * ignored on a later non-forced one.
     */
    private int restoreMessageResId;
    /**
     * Replaced in onCreate by the action_trans_tab_state extra and written back to the
     * main_menu_state preferences in finish. When the extra is absent, getStringExtra returns
     * null, and that null is what finish stores.
     */
    private String tabState = "";
    /**
     * Locked for the whole body of restoreAllMessages. Each confirmed tap gets its own executor
     * thread, so this lock makes a second restore wait for the first to finish.
     */
    private ReentrantLock syncLock = new ReentrantLock();

    /**
     * Undoes every registration made in onResume. Nulling each field stops a repeated pause from
     * unregistering a receiver twice, which Android rejects with an IllegalArgumentException.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (dndReceiver != null) {
            unregisterReceiver(dndReceiver);
            dndReceiver = null;
        }

        if (updateRequestReceiver != null) {
            unregisterReceiver(updateRequestReceiver);
            updateRequestReceiver = null;
        }

        if (voipReceiver != null) {
            unregisterReceiver(voipReceiver);
            voipReceiver = null;
        }

        if (accountObserver != null) {
            getContentResolver().unregisterContentObserver(accountObserver);
            accountObserver = null;
        }
    }

    /**
     * Registers the listeners and rebuilds the rows on every resume, so changes made in a child
     * settings screen are visible on return.
     */
    @Override
    protected void onResume() {
        super.onResume();

        dndReceiver = new DndStatusReceiver();
        IntentFilter iFilter =
                new IntentFilter("com.ixlevan.android.intent.action.DND_STATUS_CHANGED");
        registerReceiver(dndReceiver, iFilter);

        updateRequestReceiver = new UpdateRequestReceiver(this, 50);
        iFilter = new IntentFilter("com.ixlevan.android.intent.action.NETWORK_REQUEST_END");
        registerReceiver(updateRequestReceiver, iFilter);

        // The rows are refreshed before the VoIP receiver and the account observer exist. A change
        // in that gap shows only on the next refresh.
        refreshSettingsItems();

        voipReceiver = new VoipStateReceiver();
        iFilter = new IntentFilter("com.ixlevan.android.intent.action.VOIP_STATE_CHANGED");
        registerReceiver(voipReceiver, iFilter);

        accountObserver = new AccountInfoObserver();
        // notifyForDescendants is true, so a change to any URI under the account_info provider
        // path also triggers a refresh.
        Uri targetUri = UriHelper.buildProviderUri("account_info");
        getContentResolver().registerContentObserver(targetUri, true, accountObserver);
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.main);

        // Null when the launching intent has no such extra.
        tabState = getIntent().getStringExtra("action_trans_tab_state");

        String tabTitle = getIntent().getStringExtra("intent_from_settings5");

        HeaderViewBase header = ((HeaderViewBase) findViewById(R.id.header));
        // Clicking the header title does nothing on this screen.
        header.setTitleLayoutOnClickListener(null);
        // A non-empty title from the intent becomes the header name. On phones the minimum title
        // width is applied when no title is given, or when the given title equals the
        // my_mobile_app_settings string. On tablets it is never applied.
        if (!TextUtils.isEmpty(tabTitle)) {
            if (getString(R.string.my_mobile_app_settings).equals(tabTitle)) {
                if (!ActivityUtils.isTablet()) {
                    header.setTitleMinWidth(this);
                }
            }
            header.setNameText(tabTitle);
        } else if (!ActivityUtils.isTablet()) {
            header.setTitleMinWidth(this);
        }
        // Header buttons call back into the HeaderButtons methods below. Only the back button does
        // anything.
        header.setButtonsClickCallback(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Half a second after start, an app-wide broadcast announces that the view is loaded. The
        // Handler is built on the thread running onStart, the main thread, so the Runnable runs
        // there too.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(
                        "com.ixlevan.android.intent.action.CURRENT_TAB_CHANGED_VIEW_LOADED");
                IxleVanApp.getAppContext().sendBroadcast(intent);
            }
        }, 500);
    }

    @Override
    public void finish() {
        super.finish();
        // Saved after super.finish, so the tab state is stored whenever this screen closes through
        // finish. That includes the header back button, a cancelled tablet child and the restore
        // path. apply writes the value asynchronously.
        SharedPreferences pref = getSharedPreferences("com.ixlevan.android.main_menu_state",
                MODE_PRIVATE);
        pref.edit().putString("state", tabState).apply();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Id 6 is the no-network dialog shown by the restore row. The managed-dialog mechanism
            // builds it on the first showDialog(6) and reuses it on later calls.
            case 6:
                dialog = AppAlertDialog.createKeyBlockingBuilder(Settings.this)
                        .setIcon(R.drawable.symbol_exclamation)
                        .setTitle(R.string.faxout_no_network_dialog_title)
                        .setMessage(R.string.settings_restore_no_network_msg)
                        .setPositiveButton(R.string.dialog_btn_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }).create();
                break;
            default:
                // Any other id falls through to the base class.
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Rebuilds each settings row in place. Texts, icons and click listeners are assigned again on
     * every call, so repeated refreshes replace the earlier state instead of adding to it. A row
     * set to GONE keeps its old listener but cannot be tapped.
     */
    private void refreshSettingsItems() {
        int userType = UserInfoUtils.getUserType(this);
        int serviceTierType = UserInfoUtils.getTierServiceType(this);

        // caller ID settings
        final View callerIdView = findViewById(R.id.settings_caller_ids);
        // The caller ID row needs all four conditions: a tier type other than 4, a user type of 1
        // or 2, isSupportedFeature, and the edit caller ID permission. If any one fails, the row
        // is hidden.
        if (serviceTierType != 4 && (userType == 1 || userType == 2) && UserInfoUtils.isSupportedFeature() && PermissionControl.getInstance().isEditCallerIdSettingsEnabled(this)) {
            callerIdView.setVisibility(View.VISIBLE);
            ((TextView) callerIdView.findViewById(R.id.name)).setText(R.string.settings_callerid_item_title);
            ((ImageView) callerIdView.findViewById(R.id.imgright)).setImageResource(R.drawable.ic_list_link);

            String callerId = RcmProviderHelper.getCallerId(this);
            String result;
            // The literal caller ID anonymous shows the blocked text instead of a formatted
            // number. If the formatted result is empty, the label is hidden.
            if (TextUtils.equals(callerId, "anonymous")) {
                result = getResources().getString(R.string.caller_id_blocked_text);
            } else {
                result = PhoneParserProvider.formatLocalCanonical(callerId);
            }
            if (!TextUtils.isEmpty(result)) {
                callerIdView.findViewById(R.id.label).setVisibility(View.VISIBLE);
                ((TextView) callerIdView.findViewById(R.id.label)).setText(result);
            } else {
                callerIdView.findViewById(R.id.label).setVisibility(View.GONE);
            }

            g.a(callerIdView, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger3.info(TAG, "User: CallerIDs");

                    final CallerIdDialog callerIdDialog = new CallerIdDialog(Settings.this, true, null, "Settings");
                    // Setting this listener replaces the dialog's own one, so the dialog's
                    // onDismiss is called first, then the rows are refreshed so a newly chosen
                    // caller ID shows in the label.
                    callerIdDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                callerIdDialog.onDismiss(dialog);
                                refreshSettingsItems();
                            }
                        }
                    );
                    callerIdDialog.makeCancelable();
                    callerIdDialog.show();
                    // Tracking
                    FlurryEvents.logEvent("Mobile App Settings", "Option", "Caller ID");
                }
            });

        } else {
            callerIdView.setVisibility(View.GONE);
        }

        // calendar settings
        final View calendarView = findViewById(R.id.settings_calendar);
        // The calendar row depends only on the REST calendar permission and has no label text.
        if (PermissionControl.getInstance().isRestCalendarEnabled(this)) {
            calendarView.setVisibility(View.VISIBLE);
            ((TextView) calendarView.findViewById(R.id.name)).setText(R.string.settings_calendar_item_title);
            ((ImageView) calendarView.findViewById(R.id.imgright)).setImageResource(R.drawable.ic_list_link);
            calendarView.findViewById(R.id.label).setVisibility(View.GONE);
            g.a(calendarView, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openCalendarSettings();
                }
            });
        } else {
            calendarView.setVisibility(View.GONE);
        }

        // VoIP settings ("VoIP Calling Button in My Mobile App Settings"), while the account has VoIP calling
        final View voipView = findViewById(R.id.settings_voip);
        // Shown only when the local feature flag is set. The text, icon and click listener are set
        // either way.
        voipView.setVisibility(UserInfoUtils.isLocalFeatureEnabled(this) ? View.VISIBLE : View.GONE);
        ((TextView) voipView.findViewById(R.id.name)).setText(R.string.data_calling);
        ((ImageView) voipView.findViewById(R.id.imgright)).setImageResource(R.drawable.ic_list_link);
        voipView.findViewById(R.id.label).setVisibility(View.GONE);
        g.a(voipView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.this, VoipSettings.class));
            }
        });

        //reset default
        final View resetDefaultView = findViewById(R.id.reset_default);
        ((ImageView) resetDefaultView.findViewById(R.id.imgright)).setImageResource(R.drawable.ic_list_link);
        resetDefaultView.findViewById(R.id.label).setVisibility(View.GONE);
        // The reset default row is always shown.
        resetDefaultView.setVisibility(View.VISIBLE);
        ((TextView) resetDefaultView.findViewById(R.id.name)).setText(R.string.default_app);
        g.a(resetDefaultView, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Flurry Event
                FlurryEvents.logEvent("Mobile App Settings", "Option", "Default Launching");
                Intent intent = new Intent();
                // Tablets start the activity with request code 33, so onActivityResult can close
                // this screen when it is cancelled. Phones start it without a result.
                if (ActivityUtils.isTablet()) {
                    intent.setClass(Settings.this, ClearLaunchAsDefaultActivityForTablet.class);
                    startActivityForResult(intent, 33);
                } else {
                    intent.setClass(Settings.this, ClearLaunchAsDefaultActivity.class);
                    startActivity(intent);
                }
            }
        });

        //cloud storage settings
        final View cloudStorageView = findViewById(R.id.settings_cloud_storage);
        // isReady is checked here and again together with isConnected. The row shows only when the
        // manager is ready and connected and the account flag is set. Otherwise one of the two
        // GONE branches hides it.
        if (IxleVanApp.getCloudStorageManager().isReady()
                && UserInfoUtils.isAccountFlagSet(this)) {
            CloudStorageManager csm = IxleVanApp.getCloudStorageManager();
            if (csm.isConnected() && csm.isReady()) {
                cloudStorageView.setVisibility(View.VISIBLE);
                ((TextView) cloudStorageView.findViewById(R.id.name))
                        .setText(R.string.settings_cloud_storage_item_title);
                ((ImageView) cloudStorageView.findViewById(R.id.imgright))
                        .setImageResource(R.drawable.ic_list_link);
                cloudStorageView.findViewById(R.id.label).setVisibility(View.GONE);
                g.a(cloudStorageView, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger3.debug(TAG, "Cloud Storage selected");
                        FlurryEvents.logEvent("Mobile App Settings", "Option", "Cloud Storage");
                        // Any Throwable raised while starting the list activity is logged with its
                        // stack trace and not rethrown, so the settings screen stays open.
                        try {
                            Intent intent = new Intent();
                            if (ActivityUtils.isTablet()) {
                                intent.setClass(Settings.this,
                                        SettingsCloudStorageListActivityForTablet.class);
                                startActivityForResult(intent, 34);
                            } else {
                                intent.setClass(Settings.this,
                                        SettingsCloudStorageListActivity.class);
                                Settings.this.startActivity(intent);
                            }
                        } catch (Throwable th) {
                            Logger3.error(TAG,
                                    "Cloud Storage List activity start failed : " + th.toString(),
                                    th);
                        }
                    }
                });
            } else {
                cloudStorageView.setVisibility(View.GONE);
            }
        } else {
            cloudStorageView.setVisibility(View.GONE);
        }

        // Dialing plan
        final View dialingPlanView = findViewById(R.id.settings_dialing_plan);
        // The dialing plan row is suppressed only when exactly one plan exists and its ISO code is
        // not in countriesWithAreaCode. With zero or several plans, countrySupported stays true.
        // For example, a single plan whose code is in the set shows the row; a single plan whose
        // code is missing hides it.
        List<CountryRecord> dialingPlans = DialingPlansStore.getDialingPlans();
        boolean countrySupported = true;
        if (dialingPlans.size() == 1) {
            String isocode = dialingPlans.get(0).getIsoCode();
            countrySupported = DialingPlanFragment.countriesWithAreaCode.contains(isocode);
        }
        if (UserInfoUtils.isLocalFeatureEnabled(this) && countrySupported) {
            dialingPlanView.setVisibility(View.VISIBLE);
            dialingPlanView.findViewById(R.id.label).setVisibility(View.GONE);
            ((TextView) dialingPlanView.findViewById(R.id.name))
                    .setText(R.string.settings_dialing_plan_section_header);
            ((ImageView) dialingPlanView.findViewById(R.id.imgright))
                    .setImageResource(R.drawable.ic_list_link);
            g.a(dialingPlanView, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger3.info(TAG, "User click on Dialing plan");
                    if (ActivityUtils.isTablet()) {
                        Intent intent = new Intent(Settings.this,
                                DialingPlanTabletActivity.class);
                        // Both branches set the launch_from_settings flag. Only the tablet branch
                        // uses a request code, 35, which onActivityResult watches.
                        intent.putExtra(
                                "com.ixlevan.android.extra.dialing_plan.launch_from_settings", true);
                        startActivityForResult(intent, 35);
                    } else {
                        Intent intent = new Intent(Settings.this, DialingPlanActivity.class);
                        intent.putExtra(
                                "com.ixlevan.android.extra.dialing_plan.launch_from_settings", true);
                        Settings.this.startActivity(intent);
                    }
                }
            });
        } else {
            dialingPlanView.setVisibility(View.GONE);
        }

        // restore all messages
        final View restoreView = findViewById(R.id.settings_restore_all_messages);
        // The restore row is always shown and has no label.
        restoreView.setVisibility(View.VISIBLE);
        ((TextView) restoreView.findViewById(R.id.name))
                .setText(R.string.settings_restore_all_msg_title);
        restoreView.findViewById(R.id.label).setVisibility(View.GONE);
        g.a(restoreView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The network is checked both at tap time and again when the user confirms,
                // because it can drop while the dialog is open. Either failure shows dialog 6.
                if (NetworkUtils.isNetworkAvailable()) {
                    // Flurry Event
                    FlurryEvents.logEvent("Mobile App Settings", "Option", "Re-sync Messages Inbox");

                    // Pending fax or text messages in the outbox require a forced restore
                    if (!SyncStatus.isFaxOutboxClear()) {
                        // With faxes pending, the message also depends on texts: both pending
                        // selects the fax_and_text message, faxes alone select the fax message.
                        // Texts alone are handled in the branch below. With neither pending,
                        // forceRestore is cleared and the plain body is used.
                        forceRestore = true;
                        if (!SyncStatus.isTextOutboxClear()) {
                            restoreMessageResId = R.string.settings_restore_contain_fax_and_text;
                        } else {
                            restoreMessageResId = R.string.settings_restore_contain_fax;
                        }
                    } else if (!SyncStatus.isTextOutboxClear()) {
                        forceRestore = true;
                        restoreMessageResId = R.string.settings_restore_contain_text;
                    } else {
                        forceRestore = false;
                    }

                    // A new single-thread executor is made for each tap. After confirmation, it
                    // gets one task and is shut down at once. shutdown still lets the already
                    // queued task run.
                    final ExecutorService executor = Executors.newSingleThreadExecutor();
                    AppAlertDialog.createKeyBlockingBuilder(Settings.this)
                            .setTitle(R.string.settings_restore_all_msg_title)
                            .setMessage(
                                    forceRestore ? restoreMessageResId : R.string.settings_restore_all_msg_body)
                            .setIcon(R.drawable.symbol_exclamation)
                            .setPositiveButton(forceRestore ? R.string.settings_force_restore_btn : R.string.settings_restore_btn,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();
                                            if (!NetworkUtils.isNetworkAvailable()) {
                                                Settings.this
                                                        .showDialog(6);
                                            } else {
                                                FlurryEvents
                                                        .logEvent("Re-sync Messages Inbox");
                                                executor.execute(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // Result 11 is set and the activity finished before
                                                        // the long restore work starts, so the screen closes
                                                        // while restoreAllMessages goes on running on the
                                                        // executor thread.
                                                        setResult(11);
                                                        Settings.this.finish();
                                                        restoreAllMessages();
                                                    }
                                                });
                                                executor.shutdown();
                                            }
                                        }
                                    })
                            .setNegativeButton(R.string.asw_btn_calibrate_cancel,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            dialog.dismiss();

                                        }
                                    }).setCancelable(true).create().show();
                } else {
                    // Offline at tap time: no confirmation dialog, only the no-network dialog.
                    showDialog(6);
                }
            }
        });
    }

    /**
     * Codes 33, 34, 35 and 42 are the tablet launches of reset default, cloud storage, dialing
     * plan and calendar. A cancelled result from any of them closes this screen too. Other codes
     * and successful results are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ((requestCode == 33
                || requestCode == 34
                || requestCode == 35
                || requestCode == 42)
                && resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    /**
     * Refreshes every row on each DND status change broadcast, which is received only while the
     * screen is resumed.
     */
    private class DndStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshSettingsItems();
        }
    }

    /**
     * Refreshes the rows when a task reported through TaskListener finishes.
     */
    @Override
    public void onTaskFinished() {
        refreshSettingsItems();
    }

    @Override
    public void onLeftSecondButtonClick() {
        // Nothing to do here

    }

    @Override
    public void onRightButtonClick() {
        // Nothing to do here

    }

    /**
     * Header back: reports RESULT_OK, passes BACK to registerListener, then finishes, which also
     * stores tabState.
     */
    @Override
    public void onBackButtonClick() {
        setResult(RESULT_OK);
        registerListener(GoBackTracker.DismissMethod.BACK);
        finish();
    }

    @Override
    public void onExtraButtonClick() {
        // Nothing to do here

    }

    @Override
    public void onRightSecondButtonClick() {
        // Nothing to do here

    }

    /**
     * Works like the header back path, but passes HARDWARE_BACK and leaves closing the activity to
     * the base class.
     */
    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
        super.onBackPressed();
    }

    /**
     * Runs on the executor thread after this activity has been finished. It switches the main
     * screen to the Messages tab, stops attachment downloads, flags a pending forced logout and
     * broadcasts a loading state. Then, under syncLock, it does the resync: fails outbox items,
     * resets polling, the queue, the sessions and the HTTP clients, builds a new session, and
     * deletes and requests again the cached lists.
     */
    private void restoreAllMessages() {
        // Read once at the start for the fax update, session creation and log text. The later
        // provider URIs read the current mailbox id again.
        long mailboxId = UserSettings.getInstance().getCurrentMailboxId();

        // set to RC main screen
        Intent mainAct = new Intent(getApplicationContext(), IxleVanMain.class);
        // Selects the Messages tab by passing its enum ordinal as the fragment tab extra.
        mainAct.setAction("com.ixlevan.android.intent.action.ACTION_OPEN_FRAGMENT");
        mainAct.putExtra("com.ixlevan.android.intent.extra.EXTRA_FRAGMENT_TAB",
                IxleVanMain.MenuTab.Messages.ordinal());
        startActivity(mainAct);

        MMSAttachmentDownloadService.stop(getApplicationContext());
        ((IxleVanApp) getApplication()).setForceLogoutPending(true);

        // send a msg to listening parties to inform them to show loading msg
        Intent intent = new Intent(
                "com.ixlevan.android.MESSAGES_LOADING_RESULT");
        intent.putExtra("com.ixlevan.android.MESSAGES_LOADING_RESULT",
                -4000);
        // The force flag travels with the result code, so listeners show the loading state even
        // when they would not otherwise.
        intent.putExtra("IS_NEED_FORCE_SHOW_LOADING", true);
        getApplicationContext().sendBroadcast(intent);

        try {
            // Held until the finally block, so a second restore started from another tap waits for
            // this one to finish.
            syncLock.lock();

            if (!SyncStatus.isFaxOutboxClear()) {
                // Marks the mailbox's pending faxes with -202 and returns how many records
                // changed. A failure notification is sent only when at least one record changed.
                long pendingFaxCount = FaxOutDAO.markSendingFailed(this, mailboxId, -202);

                Logger3.info(TAG, "restoreAllMessages(): RCM_OUTBOX table: " + pendingFaxCount
                        + " records are updated to failed.");

                if (pendingFaxCount > 0) {
                    FaxOutUtils.sendFaxFailedNotification();
                }
                SyncStatus.markOutboxCleared();
            }

            if (!SyncStatus.isTextOutboxClear()) {
                ContentResolver cr = getContentResolver();
                final ContentValues values = new ContentValues();
                // Texts whose RCM_SEND_STATUS is 2 in the current mailbox are rewritten to status
                // 4 with REST error -400. Each outbox branch calls markOutboxCleared on its own.
                values.put("RCM_SEND_STATUS", 4);
                values.put("RCM_REST_ERROR_CODE", -400);

                int count = cr.update(
                        UriHelper
                                .buildProviderUriForMailbox(
                                        "messages",
                                        UserSettings.getInstance()
                                                .getCurrentMailboxId()), values,
                        "RCM_SEND_STATUS = ? ",
                        new String[]{String.valueOf(2)});
                SyncStatus.markOutboxCleared();
                ReleaseLogger.verbose(TAG, "Update " + count + " to failure");
            }

            // Polling is set to 0 before the queue, sessions and HTTP clients are torn down. It is
            // set back to 1 only after the new lists are requested, or in the catch block on
            // failure.
            RcmProviderHelper.setPollingStatus(this, 0);

            MessageHandler.clearQueue();

            RestSession.destroyAll(true);

            MessagesNotifier.cancelAllNotifications(this);

            HttpClientFactory.shutdown();

            // The session is rebuilt for the same mailbox. SSO logins authorize with tokens only;
            // other logins use the stored login number, extension and encrypted value. A null
            // session or a failed authorization is only logged, and the restore goes on with the
            // deletes.
            RestSession session = RestSession.createSession(mailboxId);
            if (session == null) {
                Logger3.error(TAG,
                        "createANewSession(): session creation failed for mailboxId:"
                                + mailboxId);
            } else {
                if (GeneralSettings.getInstance().isSsoLogin()) {
                    session.authorizeTokensOnly();
                } else {
                    if (!session.authorize(RcmProviderHelper
                            .getLoginNumber(getApplicationContext()),
                            RcmProviderHelper.getLoginExt(getApplicationContext()),
                            new EncryptedValueStore(getApplicationContext()).getValue(),
                            false)) {
                        Logger3.error(TAG,
                                "createANewSession(): authorization failed for mailboxId:"
                                        + mailboxId);
                    }
                }
            }

            // Deletes only the cached list rows of types 1, 2 and 9999. The conversations delete
            // below has no selection and removes every conversation row for the mailbox.
            long count = getContentResolver()
                    .delete(UriHelper
                            .buildProviderUriForMailbox(
                                    "message_list",
                                    UserSettings.getInstance()
                                            .getCurrentMailboxId()),
                            "RCM_message_list_type = ? OR RCM_message_list_type = ? OR RCM_message_list_type = ? ",
                            new String[]{String.valueOf(1),
                                    String.valueOf(2),
                                    String.valueOf(9999)});
            Logger3.info(TAG, "restoreAllMessages(): MESSAGE_LIST table: " + count
                    + " records deleted.");

            count = getContentResolver().delete(UriHelper
                    .buildProviderUriForMailbox(
                            "message_conversations",
                            UserSettings.getInstance()
                                    .getCurrentMailboxId()),
                    null, null);
            Logger3.info(TAG, "restoreAllMessages(): MESSAGE_CONVERSATIONS table: "
                    + count + " records deleted.");

            // Voice and fax lists are requested 10 items at a time. The SMS and pager list is
            // requested 50 at a time, and only when the tier type is not 4. Each successful
            // request increments that type's counter in MessagesFragment.loadRequestCounters.
            if (MsgAPI.getInstance().getMessageList(this, MsgAPI.MESSAGE_TYPE_VOICE, 10).success) {
                MessagesFragment.loadRequestCounters.get(MsgAPI.MESSAGE_TYPE_VOICE)
                        .getAndIncrement();
            }
            if (MsgAPI.getInstance().getMessageList(this, MsgAPI.MESSAGE_TYPE_FAX, 10).success) {
                MessagesFragment.loadRequestCounters.get(MsgAPI.MESSAGE_TYPE_FAX)
                        .getAndIncrement();
            }
            if (4 != UserInfoUtils.getTierServiceType(this)
                    && MsgAPI.getInstance().getMessageList(this, MsgAPI.MESSAGE_TYPE_SMS_PAGER, 50).success) {
                MessagesFragment.loadRequestCounters
                        .get(MsgAPI.MESSAGE_TYPE_SMS_PAGER)
                        .getAndIncrement();
            }
            RcmProviderHelper.setPollingStatus(this, 1);

        } catch (Exception e) {
            // Any exception skips every remaining step except resuming polling, and only the
            // message is logged.
            Logger3.error(TAG, "restoreAllMessages(): " + e.getMessage());
            RcmProviderHelper.setPollingStatus(this, 1);
        } finally {
            // Unlocks on success and failure alike, then asks for a garbage collection.
            syncLock.unlock();
            System.gc();
        }
    }

    /**
     * Refreshes every row on each VoIP state change broadcast, which is received only while the
     * screen is resumed.
     */
    private class VoipStateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            refreshSettingsItems();
        }
    }

    /**
     * Logs the Join Now option and opens calendar settings. On tablets the activity uses request
     * code 42, so cancelling it also closes this screen.
     */
    private void openCalendarSettings() {
        // Tracking
        FlurryEvents.logEvent("Mobile App Settings", "Option", "Join Now");

        if (ActivityUtils.isTablet()) {
            startActivityForResult(
                    new Intent(Settings.this, CalendarSettingActivityForTablet.class),
                    42);
        } else {
            startActivity(new Intent(Settings.this, CalendarSettingActivity.class));
        }
    }

    /**
     * Its Handler is created on the thread that constructs it, the main thread in onResume, so
     * onChange touches the views on that thread.
     */
    private class AccountInfoObserver extends ContentObserver {

        public AccountInfoObserver() {
            super(new Handler());
        }

        @Override
        public void onChange(boolean selfChange) {
            refreshSettingsItems();
        }
    }
}
