/*
 * Shows the user's conference dial-in number, host and participant access codes and a
 * join-before-host toggle, and lets the user join as host, invite others by text or email, pick a
 * default dial-in number and copy the shown values. updateUi re-reads the ConferenceRecord from
 * ConferenceDataStore and redraws the views; it runs when the view is created, when the
 * conference_info content changes, on resume while the static needUpdate flag is set, and after
 * several dialogs. Join-before-host changes go through JoinBeforeHostUpdater, which uses one
 * in-progress flag and at most one delayed request to keep them apart from conference info
 * refreshes. Server results come back through callbacks that post onto the fragment's Handler
 * before touching views. Observers and receivers are registered in onCreate and removed in
 * onDestroy, and initView must bind the views before updateUi or handleIntent uses them.
 */
package com.ixlevan.android.rcfragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.fragment.RCFragment;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.conference.ConferenceRecord;
import com.lorsatec.android.restapi.conference.SetDefaultFccNumber;
import com.lorsatec.android.restapi.conference.UpdateJoinBeforeHostFlagRequest;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.contacts.CreateNewMessageAgent;
import com.ixlevan.android.conference2.ConferenceDataStore;
import com.ixlevan.android.conference.ConferencePhoneNumbersDialog;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.ibo.BrandResources;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.conference.ConferenceService;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.titlebar.RCMainTitleBar;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.EmailComposer;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.PhoneNumberUtils2;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.RCMCopyPopupWindow;
import com.ixlevan.android.utils.ui.widget.RCMListSwitcherPermission;
import com.ixlevan.android.utils.ui.widget.UiTransformer;
import com.ixlevan.android.voip.NativePhoneCall;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConferenceFragment extends RCFragment implements View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener, LorsaTecTitleBar.TitleBarCallback {
    /**
     * Invite chooser created in onClick each time it opens; kept so onItemClick can dismiss it
     * once an option is picked.
     */
    private Dialog inviteDialog;
    /**
     * Watches the conference_info content for the current mailbox; created and registered in
     * registerObservers, unregistered and cleared in unregisterObservers.
     */
    private ContentObserver contentObserver;
    private View joinAsHostView;
    private RCMCopyPopupWindow copyPopup;
    private UiTransformer uiTransformer;
    private ToggleButton joinBeforeHostToggle;
    /**
     * Listens for the app's network-state broadcast so that a refresh can be started once
     * connectivity returns.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refreshes only when the action matches and the network is actually up; a completed
            // refresh also starts any join-before-host update that was delayed meanwhile.
            if ("com.ixlevan.android.intent.action.NETWORK_STATE_CHANGED".equals(intent.getAction()) && NetworkUtils.isNetworkAvailable()) {
                ConferenceFragment.this.updater.refreshConferenceInfo();
            }
        }
    };
    private TextView dialInNumberView;
    private TextView hostAccessNumberView;
    /**
     * Runs only on user flips of the toggle, because updateUi detaches this listener while it sets
     * the checked state itself.
     */
    private CompoundButton.OnCheckedChangeListener joinBeforeHostListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, final boolean checked) {
            // Sends the new toggle state through the shared updater, which shows the progress
            // dialog, or the no-network dialog if offline.
            ConferenceFragment.this.updater.requestUpdate(checked, new UpdateJoinBeforeHostFlagRequest.ResultCallback() {
                @Override
                public void onSuccess(final boolean success) {
                    // These callbacks can arrive off the main thread (a delayed update runs on its
                    // own thread), so all view work is posted to the fragment's Handler.
                    ConferenceFragment.this.handler.post(new Runnable() {
                        public void run() {
                            FlurryEvents.logEventWithNamedParam("Toggle Join Before Host", "Status", success ? "On" : "Off");
                            // Redraws from the stored record; the analytics status is taken from
                            // the flag the server reported, not from the requested one.
                            ConferenceFragment.this.updateUi();
                            ConferenceFragment.this.hideProgress();
                        }
                    });
                }

                @Override
                public void onNetworkError() {
                    // Keeps this same callback so that Retry in the error dialog routes the next
                    // result back here; a second failure shows the dialog again.
                    final UpdateJoinBeforeHostFlagRequest.ResultCallback callback = this;
                    ConferenceFragment.this.handler.post(new Runnable() {
                        public void run() {
                            ConferenceFragment.this.hideProgress();
                            ConferenceFragment.this.showJoinBeforeHostErrorDialog(checked, callback);
                        }
                    });
                }

                @Override
                public void onError() {
                    final UpdateJoinBeforeHostFlagRequest.ResultCallback callback = this;
                    ConferenceFragment.this.handler.post(new Runnable() {
                        public void run() {
                            ConferenceFragment.this.hideProgress();
                            ConferenceFragment.this.showJoinBeforeHostErrorDialog(checked, callback);
                        }
                    });
                }
            });
        }
    };
    private TextView participantNumberView;
    /**
     * Shared by the toggle listener and the invite flow, so both go through one in-progress flag
     * and one delayed-request slot.
     */
    private JoinBeforeHostUpdater updater = new JoinBeforeHostUpdater();
    /**
     * Time in milliseconds of the last tap on the dial-in chooser icon, used by chooseDialInNumber
     * to drop rapid repeat taps.
     */
    private long lastClickTime = 0;
    private Handler handler;
    /**
     * Maps a localized city name to the string resource of its label; filled once, lazily, by
     * initFccCityLabels when found empty.
     */
    private HashMap<String, Integer> fccCityLabels = new HashMap<>();
    private View joinBeforeHostRow;
    private View fccIconView;
    /**
     * Registered for the broadcast that reports a failed change of the default dial-in number.
     */
    private FccNumberReceiver fccNumberReceiver;
    /**
     * Single progress dialog reused for every join-before-host request; created on first use by
     * showProgress.
     */
    private ProgressDialog progressDialog;

    /** Splits the code into groups of three characters separated by spaces. */
    private static String formatCode(String str) {
        StringBuilder sb = new StringBuilder();
        int length = str.length();
        for (int i = 0; i < length; i++) {
            // Position becomes 0 after every third character; for example "12345678" is built as
            // "123 456 78".
            int position = (i + 1) % 3;
            sb.append(str.charAt(i));
            // The last-index check stops a trailing space when the length is a multiple of three,
            // so "123456" gives "123 456". An empty string returns empty.
            if (position == 0 && i != length - 1) {
                sb.append(" ");
            }
        }
        return sb.toString();
    }

    /**
     * Binds the views and the title bar; onViewCreated calls this before updateUi and
     * handleIntent, which both depend on the fields set here.
     */
    private void initView(View view) {
        this.titleBar = (LorsaTecTitleBar) view.findViewById(R.id.conference_top_tilte);
        this.titleBar.setCurrentScreenName("Conferencing");
        this.titleBar.setButtonsClickCallback(this);
        ((RCMainTitleBar) this.titleBar).setTitleOnClickListener(null);
        updateMoreIndicator();
        // The transformer works on the activity's content root and must exist before
        // adjustBottomPanel, which uses it.
        this.uiTransformer = new UiTransformer(this.activity.getWindow().getDecorView().findViewById(android.R.id.content), this.activity);
        adjustBottomPanel();
        this.dialInNumberView = (TextView) view.findViewById(R.id.conference_dial_in_number);
        this.dialInNumberView.setOnLongClickListener(this);
        g.a(this.dialInNumberView, this);
        this.hostAccessNumberView = (TextView) view.findViewById(R.id.conference_host_access_number);
        this.hostAccessNumberView.setOnLongClickListener(this);
        g.a(this.hostAccessNumberView, this);
        this.participantNumberView = (TextView) view.findViewById(R.id.conference_participant_number);
        this.participantNumberView.setOnLongClickListener(this);
        g.a(this.participantNumberView, this);
        this.joinBeforeHostRow = view.findViewById(R.id.tableRow4);
        this.joinBeforeHostToggle = (ToggleButton) view.findViewById(R.id.toggle_allow_join_before_host);
        // The listener attached here is the one updateUi removes and re-attaches around its own
        // setChecked call.
        this.joinBeforeHostToggle.setOnCheckedChangeListener(this.joinBeforeHostListener);
        g.a(this.joinBeforeHostToggle, this);
        this.joinAsHostView = view.findViewById(R.id.conference_join_as_host);
        g.a(this.joinAsHostView, this);
        g.a(view.findViewById(R.id.conference_invite), (View.OnClickListener) this);
        this.fccIconView = view.findViewById(R.id.fcc_phone_number_list_icon);
        g.a(this.fccIconView, this);
    }

    /**
     * Called from onCreate; creates the Handler that all later result callbacks and content
     * changes post to.
     */
    private void registerObservers() {
        // Created on the thread running onCreate, so posted runnables run on that thread's looper.
        this.handler = new Handler();
        this.contentObserver = new ContentObserver(this.handler) {
            @Override
            public void onChange(boolean selfChange) {
                // The handler is null after unregisterObservers, so a late change notification
                // posts nothing.
                if (ConferenceFragment.this.handler != null) {
                    ConferenceFragment.this.handler.post(new Runnable() {
                        public void run() {
                            ConferenceFragment.this.updateUi();
                        }
                    });
                }
            }
        };
        // The URI uses the mailbox current at registration time, with descendant URIs also
        // observed.
        this.activity.getContentResolver().registerContentObserver(UriHelper.buildProviderUriForMailbox("conference_info", UserSettings.getInstance().getCurrentMailboxId()), true, this.contentObserver);
        this.fccNumberReceiver = new FccNumberReceiver();
        // The fcc receiver and the network receiver each handle a single action and are removed
        // again in unregisterObservers.
        this.activity.registerReceiver(this.fccNumberReceiver, new IntentFilter("com.ixlevan.android.intent.action.ACTION_SET_FCC_DEFAULT_NUMBER_FAILED_BROADCAST"));
        this.activity.registerReceiver(this.networkReceiver, new IntentFilter("com.ixlevan.android.intent.action.NETWORK_STATE_CHANGED"));
    }

    private void unregisterObservers() {
        if (this.handler != null) {
            try {
                // Drops every pending runnable, so queued redraws and result handlers do not run
                // after the fragment is destroyed.
                this.handler.removeCallbacksAndMessages(null);
            } catch (Throwable e) {
                Logger3.errorWithStack("[RC]ConferenceActivity", "handler removeCallbacksAndMessages", e);
            }
            // Each member is nulled after cleanup so that a repeated call skips what was already
            // released.
            this.handler = null;
        }
        if (this.contentObserver != null) {
            this.activity.getContentResolver().unregisterContentObserver(this.contentObserver);
            this.contentObserver = null;
        }
        if (this.fccNumberReceiver != null) {
            this.activity.unregisterReceiver(this.fccNumberReceiver);
            this.fccNumberReceiver = null;
        }
        if (this.networkReceiver != null) {
            this.activity.unregisterReceiver(this.networkReceiver);
            this.networkReceiver = null;
        }
    }

    /**
     * Redraws every data view from the stored ConferenceRecord for the current mailbox; if no
     * record exists, nothing changes.
     */
    private void updateUi() {
        ConferenceRecord record = ConferenceDataStore.getConferenceRecord(this.activity, UserSettings.getInstance().getCurrentMailboxId(), true);
        if (record != null) {
            // When the record offers several dial-in numbers, the chooser icon is shown and the
            // stored default number is displayed; otherwise the record's single formatted number
            // is displayed.
            if (record.mIsShowChooseDialInNumberIcon) {
                this.fccIconView.setVisibility(View.VISIBLE);
                String dialInNumber = ConferenceDataStore.getDefaultPhoneNumber(this.activity, UserSettings.getInstance().getCurrentMailboxId(), true);
                this.dialInNumberView.setText(dialInNumber);
                this.dialInNumberView.setContentDescription(PhoneNumberUtils2.spaceOutDigits(dialInNumber));
            } else {
                this.fccIconView.setVisibility(View.GONE);
                this.dialInNumberView.setText(record.getFormatPhoneNumberForDialNumber());
                this.dialInNumberView.setContentDescription(PhoneNumberUtils2.spaceOutDigits(record.getFormatPhoneNumberForDialNumber()));
            }
            // Codes are shown in groups of three, while the host code's content description is
            // spaced out from the raw code for screen readers.
            this.hostAccessNumberView.setText(formatCode(record.hostCode));
            this.hostAccessNumberView.setContentDescription(PhoneNumberUtils2.spaceOutDigits(record.hostCode));
            String participantCode = formatCode(record.participantCode);
            this.participantNumberView.setText(participantCode);
            this.participantNumberView.setContentDescription(PhoneNumberUtils2.spaceOutDigits(participantCode));
            // The join-before-host row is visible only when the record says the feature is
            // available.
            this.joinBeforeHostRow.setVisibility(record.featureAllowJoinBeforeHostAvailable() ? View.VISIBLE : View.GONE);
            // The listener is removed before setChecked so that reflecting the stored value does
            // not send an update to the server, then restored.
            this.joinBeforeHostToggle.setOnCheckedChangeListener(null);
            this.joinBeforeHostToggle.setChecked(record.allowJoinBeforeHost());
            this.joinBeforeHostToggle.setOnCheckedChangeListener(this.joinBeforeHostListener);
        }
    }

    @Override
    public void onRightImageClick() {
        // Asks the host activity to switch to the More tab and logs which tab the request came
        // from.
        this.activityCallbacks.handleResult(IxleVanMain.Tab.More.ordinal(), null);
        FlurryEvents.logEventWithNamedParam("More Button Clicked", "Entry", IxleVanMain.getTabTitle(IxleVanMain.Tab.Conferencing.ordinal()));
    }

    @Override
    public void onRightTextClick() {
    }

    @Override
    public void onLeftTextClick() {
    }

    @Override
    public void onLeftImageClick() {
        // Opens the navigation drawer only when the main activity instance exists.
        if (IxleVanMain.getInstance() != null) {
            ((IxleVanMain) IxleVanMain.getInstance()).openDrawer();
        }
    }

    @Override
    public boolean canGoBack() {
        // When this screen is not the main tab, Back opens the drawer and is reported as handled;
        // otherwise the base class decides.
        if (IxleVanMain.getInstance() != null && !((IxleVanMain) this.activity).isMainTab(IxleVanMain.Tab.Conferencing.ordinal())) {
            ((IxleVanMain) IxleVanMain.getInstance()).openDrawer();
            return true;
        } else {
            return super.canGoBack();
        }
    }

    /**
     * One dialog for both failure causes: noNetwork picks the no-network message, false picks the
     * generic failure message.
     */
    private void showSetDefaultNumberFailedDialog(boolean noNetwork) {
        int messageRes = R.string.set_default_number_no_network_dialog_message;
        if (!noNetwork) {
            messageRes = R.string.set_default_number_other_reason_unsuccessful;
        }
        AppAlertDialog.createKeyBlockingBuilder(this.activity).setIcon(R.drawable.symbol_exclamation).setTitle(R.string.set_default_number_no_network_dialog_title).setMessage(messageRes).setPositiveButton(R.string.set_default_number_no_network_dialog_ok_btn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Not cancelable, so the user must choose Retry or Cancel after a failed join-before-host
     * update.
     */
    private void showJoinBeforeHostErrorDialog(final boolean newFlag, final UpdateJoinBeforeHostFlagRequest.ResultCallback callback) {
        AppAlertDialog.createKeyBlockingBuilder(this.activity).setIcon(R.drawable.symbol_exclamation).setTitle(R.string.conference_enable_join_before_host_error_title).setMessage(R.string.conference_enable_join_before_host_error_content).setPositiveButton(R.string.dialog_btn_retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Retry resends the same flag with the same callback, so its result is handled
                // exactly like the first attempt.
                ConferenceFragment.this.updater.requestUpdate(newFlag, callback);
                dialog.dismiss();
            }
        }).setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Cancel redraws from the stored record, which returns the toggle to its saved
                // state without triggering the listener.
                ConferenceFragment.this.updateUi();
                dialog.dismiss();
            }
        }).setCancelable(false).create().show();
    }

    /**
     * Pressing OK redraws, so a toggle the user flipped while offline returns to the stored value.
     */
    private void showNoNetworkDialog() {
        AppAlertDialog.createKeyBlockingBuilder(this.activity).setIcon(R.drawable.symbol_exclamation).setTitle(R.string.sso_no_network_title).setMessage(R.string.sso_no_network_content).setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ConferenceFragment.this.updateUi();
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * The Retry action is supplied by the caller; invite passes one that repeats the whole invite.
     */
    private void showUnableToInviteDialog(DialogInterface.OnClickListener onClickListener) {
        AppAlertDialog.createKeyBlockingBuilder(this.activity).setIcon(R.drawable.symbol_exclamation).setTitle(R.string.conference_unable_to_invite_title).setMessage(R.string.conference_unable_to_invite_content).setPositiveButton(R.string.dialog_btn_retry, onClickListener).setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ConferenceFragment.this.updateUi();
                dialog.dismiss();
            }
        }).setCancelable(false).create().show();
    }

    /**
     * Asks the server to make the given number the default dial-in number; failures here are only
     * logged.
     */
    private void setDefaultFccNumber(String str) {
        SetDefaultFccNumber setDefaultFccNumber = new SetDefaultFccNumber(str);
        RestSession restSession = RestSession.get(UserSettings.getInstanceFor(this.activity).getCurrentMailboxId());
        // With no session for the current mailbox the request is not sent at all.
        if (restSession == null) {
            Logger3.error("[RC]ConferenceActivity", "DND failed: error -202 Invalid Session State");
        } else if (!restSession.sendRequest(setDefaultFccNumber)) {
            // When sendRequest reports failure, the request's result code and its message are
            // written to the log.
            int result = setDefaultFccNumber.getResult();
            Logger3.error("[RC]ConferenceActivity", "DND failed: error " + result + ": " + RestApiErrorCodes.getMsg(result));
        }
    }

    /**
     * Sets up the title bar's left and right images depending on whether this screen is the main
     * tab and whether a More menu exists.
     */
    private void updateMoreIndicator() {
        if (this.titleBar == null) {
            Logger3.verbose("[RC]ConferenceActivity", "Try to update more indicator, but the title bar is null");
        } else if (this.activity instanceof IxleVanMain) {
            // Not the main tab: the left image is shown and the More button is hidden.
            if (!((IxleVanMain) this.activity).isMainTab(IxleVanMain.Tab.Conferencing.ordinal())) {
                this.titleBar.setLeftImageVisible();
                this.titleBar.setRightImageVisibility(View.GONE);
            } else if (((IxleVanMain) this.activity).getMoreMenu() == null) {
                this.titleBar.setRightImageVisibility(View.GONE);
                this.titleBar.refresh();
            } else {
                // The indicator icon and the extra "new item" accessibility text are used only
                // when there are new More items.
                if (this.activity == null || !IxleVanMain.hasNewMoreItems()) {
                    this.titleBar.setRightImageRes(R.drawable.ic_action_more);
                    this.titleBar.setRightImageContentDesc(getString(R.string.accessibility_more));
                } else {
                    this.titleBar.setRightImageRes(R.drawable.ic_action_more_indicator);
                    this.titleBar.setRightImageContentDesc(getString(R.string.accessibility_more) + ", " + getString(R.string.accessibility_new_item));
                }
                this.titleBar.setRightImageVisibility(View.VISIBLE);
                this.titleBar.setRightImageId(R.id.top_menu_more_item);
                this.titleBar.refresh();
            }
        }
    }

    private void adjustBottomPanel() {
        // On tablets only, the bottom button panel gets the large top and bottom margin; -1 is
        // passed for the other two sides.
        if (ActivityUtils.isTablet()) {
            this.uiTransformer.setMargins(R.id.conference_bottom_button_panel, -1, R.dimen.default_button_large_margin_top_bottom, -1, R.dimen.default_button_large_margin_top_bottom);
        }
    }

    /**
     * Sends the join-before-host flag to the server, delaying the request while another
     * request or a conference info refresh is in progress.
     */
    private class JoinBeforeHostUpdater {
        /**
         * Holds at most one pending update; a newer request replaces an older one, so only the
         * latest flag is sent.
         */
        private Runnable delayedUpdate = null;
        /**
         * True while an update or a conference info fetch is running; set and cleared by
         * sendUpdate, its wrapped callbacks and refreshConferenceInfo.
         */
        private AtomicBoolean requestInProgress = new AtomicBoolean();

        /**
         * Entry point for all flag changes. Offline, it only shows the no-network dialog and
         * returns without a progress dialog or callback.
         */
        public void requestUpdate(final boolean newFlag, final UpdateJoinBeforeHostFlagRequest.ResultCallback resultCallback) {
            if (!NetworkUtils.isNetworkAvailable()) {
                ConferenceFragment.this.showNoNetworkDialog();
                return;
            }
            // The progress dialog stays up until a result callback hides it, including while the
            // request waits as a delayed update.
            ConferenceFragment.this.showProgress();
            Logger3.info("[RC]ConferenceActivity", "Update flag on server side. New value: " + newFlag);
            if (this.requestInProgress.get()) {
                Logger3.info("[RC]ConferenceActivity", "Delay update request");
                // The stored runnable is started only by refreshConferenceInfo's completion
                // listener, not by the end of another update.
                this.delayedUpdate = new Runnable() {
                    public void run() {
                        Logger3.info("[RC]ConferenceActivity", "Start delayed update request");
                        JoinBeforeHostUpdater.this.sendUpdate(newFlag, resultCallback);
                    }
                };
                return;
            }
            // A direct send clears any stale delayed request so it cannot run later with an
            // outdated flag.
            this.delayedUpdate = null;
            sendUpdate(newFlag, resultCallback);
        }

        /**
         * Marks a request in progress, then sends it over the current mailbox's session.
         */
        private void sendUpdate(boolean newFlag, final UpdateJoinBeforeHostFlagRequest.ResultCallback resultCallback) {
            this.requestInProgress.set(true);
            RestSession restSession = RestSession.get(UserSettings.getInstance().getCurrentMailboxId());
            // Wraps the caller's callback so the in-progress flag is cleared before the result is
            // forwarded; a null callback is allowed.
            UpdateJoinBeforeHostFlagRequest updateJoinBeforeHostFlagRequest = new UpdateJoinBeforeHostFlagRequest(newFlag, new UpdateJoinBeforeHostFlagRequest.ResultCallback() {
                @Override
                public void onSuccess(boolean currentFlag) {
                    Logger3.info("[RC]ConferenceActivity", "sendJoinBeforeHostFlag().onSuccess()");
                    JoinBeforeHostUpdater.this.requestInProgress.set(false);
                    if (resultCallback != null) {
                        resultCallback.onSuccess(currentFlag);
                    }
                }

                @Override
                public void onNetworkError() {
                    Logger3.info("[RC]ConferenceActivity", "sendJoinBeforeHostFlag().onNetworkError()");
                    JoinBeforeHostUpdater.this.requestInProgress.set(false);
                    if (resultCallback != null) {
                        resultCallback.onNetworkError();
                    }
                }

                @Override
                public void onError() {
                    Logger3.info("[RC]ConferenceActivity", "sendJoinBeforeHostFlag().onError()");
                    JoinBeforeHostUpdater.this.requestInProgress.set(false);
                    if (resultCallback != null) {
                        resultCallback.onError();
                    }
                }
            });
            if (restSession != null && restSession.sendRequest(updateJoinBeforeHostFlagRequest)) {
                return;
            }
            // No session, or sendRequest returned false, so nothing is in flight: the flag is cleared and the
            // failure is reported at once, on the calling thread.
            Logger3.info("[RC]ConferenceActivity", "sendJoinBeforeHostFlag(). Can't send request.");
            this.requestInProgress.set(false);
            if (resultCallback != null) {
                resultCallback.onError();
            }
        }

        /**
         * Does nothing while an update or fetch is running. Otherwise it marks one in progress and
         * asks ConferenceService to fetch conference info.
         */
        public void refreshConferenceInfo() {
            if (!this.requestInProgress.get()) {
                this.requestInProgress.set(true);
                ConferenceService.OnCompleteListener onCompleteListener = new ConferenceService.OnCompleteListener() {
                    @Override
                    public void onComplete() {
                        JoinBeforeHostUpdater.this.requestInProgress.set(false);
                        if (JoinBeforeHostUpdater.this.delayedUpdate != null) {
                            Logger3.info("[RC]ConferenceActivity", "Run delay update, after fetching.");
                            // The delayed update runs on a new named thread, so its callbacks
                            // arrive off the main thread and must post to the Handler.
                            new Thread(JoinBeforeHostUpdater.this.delayedUpdate, "Thread-Delayed-FCC-Update").start();
                            JoinBeforeHostUpdater.this.delayedUpdate = null;
                        }
                    }
                };
                ConferenceService conferenceService = (ConferenceService) ServiceFactory.getInstance().getService(ConferenceService.class.getName());
                // The service listener is replaced on each call, so only the latest refresh
                // receives onComplete.
                conferenceService.setListener(onCompleteListener);
                conferenceService.fetch();
            }
        }
    }

    /**
     * Adapter for the invite chooser that shows each option string as one text row.
     */
    private class StringListAdapter extends ArrayBaseAdapter<String> {
        public StringListAdapter(Context context, String[] options) {
            super(context, options);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when given one, inflating the simple text layout only when
            // convertView is null.
            View inflate = convertView == null ? getInflater().inflate(R.layout.simple_list_item_text1, null) : convertView;
            ((TextView) inflate.findViewById(android.R.id.text1)).setText(getItem(position));
            return inflate;
        }
    }

    private Dialog createInviteDialog(Context context, String[] options, AdapterView.OnItemClickListener itemClickListener) {
        // "layout_inflater" is the value of Context.LAYOUT_INFLATER_SERVICE.
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService("layout_inflater");
        View title = layoutInflater.inflate(R.layout.invite_action_selection_dialog_tilte, null);
        View content = layoutInflater.inflate(R.layout.invite_action_selection_dialog_layout, null);
        ListView listView = (ListView) content.findViewById(R.id.listview);
        // The chooser uses a custom title and list layout; item taps go to the listener passed by
        // the caller.
        AlertDialog.Builder builder = AppAlertDialog.createKeyBlockingBuilder(context).setCustomTitle(title);
        listView.setAdapter(new StringListAdapter(context, options));
        builder.setView(content);
        g.a(listView, itemClickListener);
        Dialog dialog = builder.create();
        // Touching outside the chooser dismisses it without choosing an option.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Minimal BaseAdapter over a fixed array; subclasses supply getView and use the inflater kept
     * here.
     */
    private abstract class ArrayBaseAdapter<T> extends BaseAdapter {
        private LayoutInflater inflater;
        private T[] items;

        public ArrayBaseAdapter(Context context, T[] items) {
            this.items = items;
            this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        }

        public LayoutInflater getInflater() {
            return this.inflater;
        }

        @Override
        public int getCount() {
            return this.items.length;
        }

        @Override
        public T getItem(int position) {
            // Positions at or past the end return null rather than throwing.
            return position >= this.items.length ? null : this.items[position];
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position.
            return (long) position;
        }
    }

    @Override
    public void release() {
        // After the base release, the More indicator is refreshed so the title bar matches the
        // current state.
        super.release();
        updateMoreIndicator();
    }

    /**
     * With TalkBack on and the fragment visible, announces the tab name and, one second later,
     * moves focus to the left title-bar button.
     */
    private void announceScreen() {
        if (!isHidden() && DeviceUtils.isTalkBackEnabled()) {
            this.titleBar.announceForAccessibility(getString(R.string.tab_name_conference));
            this.titleBar.postDelayed(new Runnable() {
                public void run() {
                    // The fragment may be detached during the delay, so the focus step runs only
                    // while it is still added.
                    if (ConferenceFragment.this.isAdded()) {
                        ImageButton imageButton = (ImageButton) ConferenceFragment.this.titleBar.findViewById(R.id.btnTopLeftImage);
                        imageButton.requestFocus();
                        imageButton.sendAccessibilityEvent(8);
                    }
                }
            }, 1000);
        }
    }

    /**
     * On the failure broadcast, puts the stored default number back in place of the number shown
     * optimistically, then shows the generic failure dialog.
     */
    private class FccNumberReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConferenceFragment.this.dialInNumberView.setText(ConferenceDataStore.getDefaultPhoneNumber(ConferenceFragment.this.activity, UserSettings.getInstanceFor(ConferenceFragment.this.activity).getCurrentMailboxId(), true));
            ConferenceFragment.this.showSetDefaultNumberFailedDialog(false);
        }
    }

    /**
     * Dismisses any open popup first, so only one copy popup exists at a time, then shows one
     * anchored to the pressed view.
     */
    private void showCopyPopup(View v) {
        if (this.copyPopup != null) {
            this.copyPopup.dismissPopup();
            this.copyPopup = null;
        }
        this.copyPopup = new RCMCopyPopupWindow(this.activity);
        this.copyPopup.showWithColor(v, getResources().getColor(R.color.text_color_main));
    }

    @Override
    public boolean onLongClick(View v) {
        showCopyPopup(v);
        return false;
    }

    @Override
    public void onClick(View v) {
        // Single click handler for the fragment's buttons, dispatched by view id.
        switch (v.getId()) {
            case R.id.conference_join_as_host:
                joinAsHost();
                return;
            case R.id.fcc_phone_number_list_icon:
                chooseDialInNumber();
                return;
            case R.id.conference_invite:
                // Without SMS for the current mailbox the chooser is skipped and an email invite
                // starts directly.
                if (!RcmProviderHelper.isSmsEnabled(this.activity, UserSettings.getInstance().getCurrentMailboxId())) {
                    invite(false, this.joinBeforeHostToggle.isChecked());
                    return;
                }
                FlurryEvents.logEventWithDefaults("Conferencing - Click to Invite");
                // The option order here must match onItemClick: position 0 is text, position 1 is
                // email.
                this.inviteDialog = createInviteDialog(getContext(), new String[]{getString(R.string.conference_invite_with_text_messaging), getString(R.string.conference_invite_with_email)}, this);
                this.inviteDialog.show();
                return;
            // Toggle changes are handled by the checked-change listener, so a click on it does
            // nothing here.
            case R.id.toggle_allow_join_before_host:
                return;
            default:
                // Any other view, such as the number and code fields, opens the copy popup.
                showCopyPopup(v);
                return;
        }
    }

    /**
     * Opens the dial-in number chooser; does nothing when no conference record is stored.
     */
    private void chooseDialInNumber() {
        final ConferenceRecord record = ConferenceDataStore.getConferenceRecord(this.activity, UserSettings.getInstance().getCurrentMailboxId(), true);
        if (record == null) {
            Logger3.info("[RC]ConferenceActivity", "Conference record is empty.");
            return;
        }
        long currentTimeMillis = System.currentTimeMillis();
        // Ignore taps that follow the previous one within 600 ms.
        if (Math.abs(currentTimeMillis - this.lastClickTime) < 600) {
            // The time is recorded even for ignored taps, so steady tapping stays ignored: taps at
            // 0, 500 and 1000 ms open the chooser only at 0, since each gap is under 600.
            this.lastClickTime = currentTimeMillis;
            return;
        }
        this.lastClickTime = currentTimeMillis;
        // City labels are needed by the chooser, so they are filled on first use.
        if (this.fccCityLabels.isEmpty()) {
            initFccCityLabels();
        }
        final ConferencePhoneNumbersDialog fccNumberChooser = new ConferencePhoneNumbersDialog(this.activity, this.fccCityLabels);
        fccNumberChooser.setDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                // Index 0 is the current default (getConferenceRecord lists it first), so it sends
                // nothing. Any other index changes the default dial-in number.
                if (fccNumberChooser.getSelectedIndex() == 0) {
                    fccNumberChooser.onDismiss(dialog);
                } else {
                    // Offline, no request is made and the shown number is left unchanged.
                    if (!NetworkUtils.isNetworkAvailable()) {
                        ConferenceFragment.this.showSetDefaultNumberFailedDialog(true);
                    } else {
                        FlurryEvents.logEventWithNamedParam("Choose FCC Dial-in Number", "Dial-in Number", fccNumberChooser.getSelectedNumber());
                        // The new number is shown before the server confirms; a later failure
                        // broadcast restores the stored one via FccNumberReceiver.
                        ConferenceFragment.this.dialInNumberView.setText(record.getFormatPhoneNumberForDialNumber(fccNumberChooser.getSelectedNumber()));
                        ConferenceFragment.this.setDefaultFccNumber(fccNumberChooser.getSelectedNumber());
                    }
                    fccNumberChooser.onDismiss(dialog);
                }
            }
        });
        fccNumberChooser.enableCancelOnTouchOutside();
        fccNumberChooser.show();
        FlurryEvents.logEventWithDefaults("Click Choose Dial-in Number Icon");
    }

    /**
     * Decides between a RingOut call and a prompt to join through the native dialer, based on
     * account, VoIP and network state.
     */
    private void joinAsHost() {
        boolean voipUnavailable;
        boolean notWifi = true;
        boolean voipUnusable = false;
        ConferenceRecord record = ConferenceDataStore.getConferenceRecord(this.activity, UserSettings.getInstance().getCurrentMailboxId(), true);
        if (record == null) {
            Logger3.info("[RC]ConferenceActivity", "Conference record is empty.");
            return;
        }
        // Any ringout mode other than 1 counts for the native-dialer case.
        boolean otherRingoutMode = RcmProviderHelper.getRingoutMode(this.activity) != 1;
        // VoIP counts as unavailable when the user has it disabled or lacks the list permission.
        if (!RcmProviderHelper.isUserVoipEnabled(this.activity) || !RCMListSwitcherPermission.getInstance().hasListPermission(this.activity)) {
            voipUnavailable = true;
        } else {
            voipUnavailable = false;
        }
        NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();
        // WIFI and FULL network types both clear notWifi.
        if (networkType == NetworkUtils.NetworkType.WIFI || networkType == NetworkUtils.NetworkType.FULL) {
            notWifi = false;
        }
        boolean isMobile = networkType == NetworkUtils.NetworkType.MOBILE;
        boolean isUser3g4gVoipEnabled = RcmProviderHelper.isUser3g4gVoipEnabled(this.activity);
        // VoIP is unusable when unavailable, or when on mobile data while 3G/4G VoIP is off.
        if (voipUnavailable || (notWifi && isMobile && !isUser3g4gVoipEnabled)) {
            voipUnusable = true;
        }
        // Offer the native dialer only when VoIP cannot be used for this call.
        if (!UserInfoUtils.isSpecialAccount(this.activity) || !voipUnusable || !NetworkUtils.isTelephonyAvailable(this.activity) || !otherRingoutMode) {
            // Taken whenever any of the four conditions fails; for example, a non-special account
            // always joins via RingOut even with VoIP unusable.
            joinViaRingOut(record);
        } else {
            showNativeDialerPrompt(record);
        }
    }

    /**
     * Confirmation dialog that, on Join, places the call through the native dialer with the host
     * code.
     */
    private void showNativeDialerPrompt(final ConferenceRecord record) {
        new AlertDialog.Builder(this.activity, R.style.RCAccessibilitySupportDialog).setIcon(R.drawable.symbol_exclamation).setTitle(R.string.text_message_conference_dialog_join_title).setMessage(R.string.conference_join_as_one_leg_message).setPositiveButton(R.string.text_message_conference_dialog_join, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                FlurryEvents.logEventWithNamedParam("Join Conference via Native Dialer Prompt", "Option", "Join");
                FlurryEvents.logEventWithNamedParam("Tap to Join Conference", "Type", "Native Dialer");
                // Uses the stored default number when the record offers several numbers, otherwise
                // the record's own number, in raw digits in both cases.
                NativePhoneCall.callConferenceFromNative(ConferenceFragment.this.activity, record.mIsShowChooseDialInNumberIcon ? PhoneParserProvider.formatAsNumRaw(ConferenceDataStore.getDefaultPhoneNumber(ConferenceFragment.this.activity, UserSettings.getInstance().getCurrentMailboxId(), false)) : PhoneParserProvider.formatAsNumRaw(record.phoneNumber), record.hostCode);
            }
        }).setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                FlurryEvents.logEventWithNamedParam("Join Conference via Native Dialer Prompt", "Option", "Cancel");
                dialog.dismiss();
            }
        }).create().show();
    }

    /**
     * Joins as host via RingOut, sending the host code as a DTMF sequence after the connection.
     */
    private void joinViaRingOut(ConferenceRecord conferenceRecord) {
        RingOutAgent ringOutAgent = new RingOutAgent(this.activity);
        ringOutAgent.setCallFrom("Conference");
        if (conferenceRecord.mIsShowChooseDialInNumberIcon) {
            // Same number choice as the native-dialer path: the stored default when several
            // numbers are offered, otherwise the record's number.
            ringOutAgent.call(ConferenceDataStore.getDefaultPhoneNumber(this.activity, UserSettings.getInstance().getCurrentMailboxId(), false), null, null, true, true, true, null, PhoneNumberUtils2.toDtmfSequence(conferenceRecord.hostCode));
        } else {
            ringOutAgent.call(conferenceRecord.phoneNumber, null, null, true, true, true, null, PhoneNumberUtils2.toDtmfSequence(conferenceRecord.hostCode));
        }
        // Logs whether join-before-host is on in the stored record at the time of joining.
        FlurryEvents.logEventWithNamedParam("Click Join As Host", "Join Before Host", conferenceRecord.allowJoinBeforeHost() ? "On" : "Off");
    }

    /**
     * Starts an invite by text or email. When the record supports join-before-host, it first
     * pushes the toggle's state to the server and composes only after success.
     */
    private void invite(final boolean fromText, final boolean newFlag) {
        final ConferenceRecord record = ConferenceDataStore.getConferenceRecord(this.activity, UserSettings.getInstance().getCurrentMailboxId(), true);
        if (record == null) {
            Logger3.info("[RC]ConferenceActivity", "Conference record is empty.");
        } else if (!NetworkUtils.isNetworkAvailable()) {
            showNoNetworkDialog();
        } else if (record.featureAllowJoinBeforeHostAvailable()) {
            // Retry listener for the failure dialog, which repeats the entire invite with the same
            // arguments, including the network check.
            final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ConferenceFragment.this.invite(fromText, newFlag);
                    dialog.dismiss();
                }
            };
            // Goes through the shared updater, so this request waits if a refresh or another
            // update is running.
            this.updater.requestUpdate(newFlag, new UpdateJoinBeforeHostFlagRequest.ResultCallback() {
                @Override
                public void onSuccess(final boolean currentFlag) {
                    ConferenceFragment.this.handler.post(new Runnable() {
                        public void run() {
                            ConferenceFragment.this.updateUi();
                            ConferenceFragment.this.hideProgress();
                            // The invitation is built with the flag the server returned, after the
                            // UI has been redrawn.
                            if (fromText) {
                                ConferenceFragment.this.inviteWithText(record, currentFlag);
                            } else {
                                ConferenceFragment.this.inviteWithEmail(record, currentFlag);
                            }
                        }
                    });
                }

                @Override
                public void onNetworkError() {
                    ConferenceFragment.this.handler.post(new Runnable() {
                        public void run() {
                            ConferenceFragment.this.hideProgress();
                            ConferenceFragment.this.showUnableToInviteDialog(onClickListener);
                        }
                    });
                }

                @Override
                public void onError() {
                    ConferenceFragment.this.handler.post(new Runnable() {
                        public void run() {
                            ConferenceFragment.this.hideProgress();
                            ConferenceFragment.this.showUnableToInviteDialog(onClickListener);
                        }
                    });
                }
            });
        } else if (fromText) {
            // Without the feature, no server call is made and the invitation is composed at once.
            inviteWithText(record, false);
        } else {
            inviteWithEmail(record, false);
        }
    }

    /**
     * Builds the invitation text from one of eight templates: single or multiple dial-in numbers,
     * with or without a tap-to-join link, in RCC mode or not.
     */
    private void inviteWithText(final ConferenceRecord conferenceRecord, final boolean useNewFormat) {
        String string;
        CreateNewMessageAgent createNewMessageAgent = new CreateNewMessageAgent(this.activity);
        if (!conferenceRecord.mIsShowChooseDialInNumberIcon) {
            if (!TextUtils.isEmpty(conferenceRecord.tapToJoinUri)) {
                string = getString(conferenceRecord.isRCCMode() ? R.string.conference_text_messaging_with_tap_join_rcc : R.string.conference_text_messaging_with_tap_join, new Object[]{conferenceRecord.getFormatPhoneNumber(), formatCode(conferenceRecord.participantCode), conferenceRecord.tapToJoinUri});
            } else {
                string = getString(conferenceRecord.isRCCMode() ? R.string.conference_text_messaging_rcc : R.string.conference_text_messaging, new Object[]{conferenceRecord.getFormatPhoneNumber(), formatCode(conferenceRecord.participantCode)});
            }
        } else {
            // Multi-number templates label each number by city, so the labels must be filled
            // first.
            if (this.fccCityLabels.isEmpty()) {
                initFccCityLabels();
            }
            if (!TextUtils.isEmpty(conferenceRecord.tapToJoinUri)) {
                string = getString(conferenceRecord.isRCCMode() ? R.string.conference_text_messaging_invite_with_text_for_ca_account_rcc_with_tap_join_uri : R.string.conference_text_messaging_invite_with_text_for_ca_account_with_tap_join_uri, new Object[]{conferenceRecord.getMutiFormatPhoneNumberForText(this.activity, this.fccCityLabels), formatCode(conferenceRecord.participantCode), conferenceRecord.tapToJoinUri});
            } else {
                string = getString(conferenceRecord.isRCCMode() ? R.string.conference_text_messaging_invite_with_text_for_ca_account_rcc : R.string.conference_text_messaging_invite_with_text_for_ca_account, new Object[]{conferenceRecord.getMutiFormatPhoneNumberForText(this.activity, this.fccCityLabels), formatCode(conferenceRecord.participantCode)});
            }
        }
        // The message is cut to its first 1000 characters; a 1200-character invitation sends
        // characters 0 to 999.
        createNewMessageAgent.openNewMessageWithContent(string.length() > 1000 ? string.substring(0, 1000) : string, "Send Text Massage for Invitation for Conference");
        FlurryEvents.logEventWithNamedParam("Conferencing - Click Invite Option", "Option", "Invite with Text");
    }

    /**
     * Builds the email body from the same choices as inviteWithText, then opens a composer with no
     * recipients.
     */
    private void inviteWithEmail(final ConferenceRecord conferenceRecord, boolean useNewFormat) {
        String string;
        EmailComposer emailComposer = new EmailComposer(this.activity);
        if (!conferenceRecord.mIsShowChooseDialInNumberIcon) {
            if (!TextUtils.isEmpty(conferenceRecord.tapToJoinUri)) {
                string = getString(conferenceRecord.isRCCMode() ? R.string.conference_email_content_us_with_tap_to_join_rcc : R.string.conference_email_content_us_with_tap_to_join, new Object[]{conferenceRecord.getFormatPhoneNumber(), formatCode(conferenceRecord.participantCode), conferenceRecord.tapToJoinUri});
            } else {
                // The single-number template without a link is brand-specific, taken from
                // BrandResources for the user's brand id.
                BrandResources brandResources = new BrandResources(UserInfoUtils.getBrandId2(this.activity));
                string = getString(conferenceRecord.isRCCMode() ? brandResources.getConferenceEmailContentRcc() : brandResources.getConferenceEmailContent(), new Object[]{conferenceRecord.getFormatPhoneNumber(), formatCode(conferenceRecord.participantCode)});
            }
        } else {
            if (this.fccCityLabels.isEmpty()) {
                initFccCityLabels();
            }
            if (!TextUtils.isEmpty(conferenceRecord.tapToJoinUri)) {
                string = getString(conferenceRecord.isRCCMode() ? R.string.conference_email_content_for_muti_rcc_number_with_tap_join_uri : R.string.conference_email_content_for_muti_fcc_number_with_tap_join_uri, new Object[]{conferenceRecord.getMutiFormatPhoneNumberForEmail(this.activity, this.fccCityLabels), formatCode(conferenceRecord.participantCode), conferenceRecord.tapToJoinUri});
            } else {
                string = getString(conferenceRecord.isRCCMode() ? R.string.conference_email_content_for_muti_rcc_number : R.string.conference_email_content_for_muti_fcc_number, new Object[]{conferenceRecord.getMutiFormatPhoneNumberForEmail(this.activity, this.fccCityLabels), formatCode(conferenceRecord.participantCode)});
            }
        }
        // When compose returns false, a "no mail app" dialog is shown instead.
        if (!emailComposer.compose(new String[0], getString(R.string.conference_email_subject), string, null)) {
            // Failures while building or showing the dialog are logged rather than propagated.
            try {
                AppAlertDialog.createKeyBlockingBuilder(this.activity).setIcon(R.drawable.symbol_exclamation).setTitle(R.string.setting_no_mail_title).setMessage(R.string.setting_no_mail_installed).setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).create().show();
            } catch (Exception e) {
                Logger3.error("[RC]ConferenceActivity", e.getMessage());
            }
        }
        FlurryEvents.logEventWithNamedParam("Conferencing - Click Invite Option", "Option", "Invite with Email");
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Closes the chooser before starting the invite; each option passes the toggle's current
        // state.
        if (this.inviteDialog != null) {
            this.inviteDialog.dismiss();
        }
        switch (position) {
            case 0:
                invite(true, this.joinBeforeHostToggle.isChecked());
                return;
            case 1:
                invite(false, this.joinBeforeHostToggle.isChecked());
                return;
            default:
                return;
        }
    }

    /**
     * Fills the city-to-label map from localized strings; callers check for an empty map first so
     * it is filled once.
     */
    private void initFccCityLabels() {
        this.fccCityLabels.put(getString(R.string.fcc_number_city_toronto), Integer.valueOf(R.string.fcc_number_city_toronto_label));
        this.fccCityLabels.put(getString(R.string.fcc_number_city_montreal), Integer.valueOf(R.string.fcc_number_city_montreal_label));
        this.fccCityLabels.put(getString(R.string.fcc_number_city_saskatoon), Integer.valueOf(R.string.fcc_number_city_saskatoon_label));
        this.fccCityLabels.put(getString(R.string.fcc_number_city_calgary), Integer.valueOf(R.string.fcc_number_city_calgary_label));
        this.fccCityLabels.put(getString(R.string.fcc_number_city_winnipeg), Integer.valueOf(R.string.fcc_number_city_winnipeg_label));
        this.fccCityLabels.put(getString(R.string.fcc_number_city_vancouver), Integer.valueOf(R.string.fcc_number_city_vancouver_label));
        this.fccCityLabels.put(getString(R.string.fcc_number_city_edmonton), Integer.valueOf(R.string.fcc_number_city_edmonton_label));
        this.fccCityLabels.put(getString(R.string.fcc_number_city_halifax), Integer.valueOf(R.string.fcc_number_city_halifax_label));
        this.fccCityLabels.put(getString(R.string.fcc_number_city_ottawa), Integer.valueOf(R.string.fcc_number_city_ottawa_label));
        this.fccCityLabels.put(getString(R.string.fcc_number_city_quebec), Integer.valueOf(R.string.fcc_number_city_quebec_label));
        this.fccCityLabels.put(getString(R.string.fcc_number_city_stJohns), Integer.valueOf(R.string.fcc_number_city_stJohns_label));
    }

    private void hideProgress() {
        // Dismisses only when the dialog exists and is showing, so extra calls are harmless.
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
        }
    }

    private void showProgress() {
        // Created once, indeterminate and not cancelable, so the user waits for the request's
        // result.
        if (this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(this.activity, R.style.RCAccessibilitySupportDialog);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCancelable(false);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setMessage(getString(R.string.please_wait_unencryption));
        }
        // Shown only if not already showing, so overlapping requests do not stack dialogs.
        if (!this.progressDialog.isShowing()) {
            this.progressDialog.show();
        }
    }

    @Override
    public void onResultHandled(boolean isRcAccountIntent, Intent resultIntent) {
        // Only intents for this account are passed to handleIntent.
        if (isRcAccountIntent) {
            handleIntent(resultIntent);
        }
    }

    public void handleIntent(Intent intent) {
        // A scheme-launched join extra triggers the same path as tapping Join as Host; initView
        // must already have bound the view.
        if (intent != null && intent.getBooleanExtra("com.ixlevan.android.intent.extra.EXTRA_JOIN_FCC_FROM_SCHEME", false)) {
            this.joinAsHostView.performClick();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // needUpdate is static and set from outside through setNeedUpdate; it is consumed once
        // here with a redraw.
        if (needUpdate) {
            Logger3.verbose("[RC]ConferenceActivity", "isNeedUpdate UI");
            updateUi();
            needUpdate = false;
        }
        // The screen is announced only when visible.
        if (!isHidden()) {
            announceScreen();
        }
    }

    @Override
    public void onPause() {
        // Clearing the flag on pause means a request made while paused does not cause a redraw on
        // the next resume.
        needUpdate = false;
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Observers are removed before the base teardown, matching their registration in onCreate.
        unregisterObservers();
        super.onDestroy();
    }

    /**
     * Shared by all instances of this fragment, not per instance.
     */
    private static boolean needUpdate;

    public static void setNeedUpdate(boolean flag) {
        needUpdate = flag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here creates the Handler that view callbacks rely on later.
        registerObservers();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.conference_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // View binding, the first redraw, then intent handling; the redraw already done also
        // clears any pending needUpdate.
        initView(view);
        updateUi();
        needUpdate = false;
        // The intent passed in the fragment's arguments wins; otherwise the activity's intent is
        // used.
        Bundle b = getArguments();
        Intent intent = null;
        if (b != null) {
            intent = (Intent) b.getParcelable("FRAGMENT_ARGUMENT_INTENT");
        }
        if (intent == null) {
            intent = activity.getIntent();
        }
        handleIntent(intent);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The bottom panel margins are re-applied for either orientation change.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            adjustBottomPanel();
        }
    }
}
