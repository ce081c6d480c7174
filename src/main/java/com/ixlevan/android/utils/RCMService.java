/*
 * Runs background refresh work for the signed-in mailbox on a JobIntentService queue. Callers
 * enqueue either a message event or a call-log event through the two static schedule methods.
 * onHandleWork decodes that event and routes it to handlePoll. A message event refreshes messages
 * and presence, and at most once a minute it also walks a fixed list of periodic polls; each poll
 * compares its own stored last-run time against its interval before it contacts a service. State
 * shared across runs lives in RcmProviderHelper and GeneralSettings timestamps and in the static
 * interval fields, so separate service instances see the same schedule.
 */
package com.ixlevan.android.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.SafeJobIntentService;

import com.lorsatec.android.activity.ForceUpgradeDialogHelper;
import com.lorsatec.android.activity.UserCredentialDetectHelper;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.CallLogAPI;
import com.lorsatec.android.restapi.MsgAPI;
import com.lorsatec.android.restapi.blockednumber.RestBlockedNumbers;
import com.lorsatec.android.restapi.common.RestUtils;
import com.lorsatec.android.restapi.presence.PresenceAPI;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.account.AccountResetter;
import com.ixlevan.android.calendar.CalendarSyncService;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.gcm.GcmService;
import com.ixlevan.android.messages.MessageHandler;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.rcfragments.CallLogsFragment;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.ServiceListener;
import com.ixlevan.android.service.account.GetAccountService;
import com.ixlevan.android.service.account.GetFederatedAccountService;
import com.ixlevan.android.service.account.GetServiceInfoService;
import com.ixlevan.android.service.apiversion.GetApiVersionService;
import com.ixlevan.android.service.sync.SyncCallerIdService;
import com.ixlevan.android.service.sync.SyncDigitalLineService;
import com.ixlevan.android.service.clientInfo.AssetsConfigHelper;
import com.ixlevan.android.service.clientInfo.ClientInfoService;
import com.ixlevan.android.service.conference.ConferenceService;
import com.ixlevan.android.service.dialingplans.DialingPlansService;
import com.ixlevan.android.service.extensions.ExtensionContactsService;
import com.ixlevan.android.service.blf.BlfListService;
import com.ixlevan.android.service.permission.PermissionInfoService;
import com.ixlevan.android.service.phone.PhoneDataDownloadService;
import com.ixlevan.android.service.phone.PhoneNumberService;
import com.ixlevan.android.service.specialnumbers.SpecialNumbersService;
import com.ixlevan.android.service.updateextension.AppServiceStarter;
import com.ixlevan.android.status.PermissionControl;
import com.ixlevan.phoneparser.PhoneParserUtil;
import com.ixlevan.wtl.client.PhoneManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class RCMService extends SafeJobIntentService {
    /**
     * Intent extra keys: SCHEDULE_UPDATE carries the event kind (1 = message update, 2 = call-log
     * update), COMMAND carries the triggering event passed to scheduleUpdate, and the call-log key
     * carries the requested call-log type.
     */
    private static final String SCHEDULE_UPDATE = "com.ixlevan.android.utils.RCMService.scheduleUpdate";
    private static final String SCHEDULE_UPDATE_CALL_LOG_TYPE = "com.ixlevan.android.utils.RCMService.scheduleUpdate.callLogType";
    private static final String COMMAND = "com.ixlevan.android.utils.RCMService.command";
    private static final String TAG = "[RC]RCMService";
    /**
     * Minimum gap of 60,000 ms (one minute) between runs of the periodic poll list;
     * pollExtensionInfo also uses it as its fast interval.
     */
    private static final long ACCOUNT_POLL_INTERVAL = 60000L;
    /**
     * Each interval is 24 * 3,600,000 = 86,400,000 ms, one day; they are static so every instance
     * shares them, and in this class only conferencePollInterval is ever reassigned.
     */
    private static long conferencePollInterval = 24 * 3600000L;
    private static long clientInfoPollInterval = 24 * 3600000L;
    private static long phoneDataPollInterval = 24 * 3600000L;
    private static long calendarSyncInterval = 24 * 3600000L;
    private static long featureTogglePollInterval = 24 * 3600000L;
    private static long voipSettingsPollInterval = 24 * 3600000L;
    private static long meetingRegexPollInterval = 24 * 3600000L;
    private static final String TAG_POLL = "[RC]RCMService-poll";
    private static final String TAG_GCM = "[RC]RCMService-poll";
    private static final String PERIODICAL_POLL = "polling";
    /**
     * Parameter signature used to look up a setIntentRedelivery(boolean) method by reflection.
     */
    private static final Class<?>[] SET_INTENT_REDELIVERY_ARG_TYPES = new Class[]{Boolean.TYPE};
    private Method setIntentRedeliveryMethod = null;
    /**
     * Single-slot argument array passed to the reflective invoke; the constructor fills it with
     * Boolean.TRUE.
     */
    private final Object[] setIntentRedeliveryArgs = new Object[1];

    /**
     * Looks up setIntentRedelivery(boolean) on the runtime class and, if found, calls it with
     * true. A failed lookup or call is swallowed, so construction goes on either way.
     */
    public RCMService() {
        try {
            this.setIntentRedeliveryMethod = ReflectionUtils.findMethod(this.getClass(),
                    "setIntentRedelivery", SET_INTENT_REDELIVERY_ARG_TYPES);
            if (this.setIntentRedeliveryMethod != null) {
                this.setIntentRedeliveryArgs[0] = Boolean.TRUE;
                try {
                    this.setIntentRedeliveryMethod.invoke(this, this.setIntentRedeliveryArgs);
                } catch (IllegalArgumentException iae) {
                } catch (IllegalAccessException iae) {
                } catch (InvocationTargetException ite) {
                }
            }
        } catch (SecurityException se) {
            // ignored
        } catch (NoSuchMethodException nsme) {
            // ignored
        }
    }

    /**
     * Enqueues a message-type update (event kind 1), tagging it with the caller's event code so
     * handlePoll can treat a login differently. Any failure while building or enqueuing the work
     * is caught and logged, so callers never see an exception.
     */
    public static void scheduleUpdate(Context context, int eventType) {
        try {
            Intent i = new Intent();
            i.putExtra(SCHEDULE_UPDATE, 1);
            i.putExtra(COMMAND, eventType);

            // Job id 1005 is shared with scheduleCallLogUpdate; JobIntentService expects one job
            // id per service class, so both kinds of work go into the same queue.
            enqueueWork(context, RCMService.class, 1005, i);
        } catch (Throwable ex) {
            Logger3.warn(TAG, "scheduleUpdate() error", ex);
        }
    }

    /**
     * Enqueues a call-log update (event kind 2). A callLogType of -1 makes handlePoll fall back to
     * the stored default type.
     */
    public static void scheduleCallLogUpdate(Context context, int callLogType) {
        try {
            Intent i = new Intent();
            i.putExtra(SCHEDULE_UPDATE, 2);
            i.putExtra(SCHEDULE_UPDATE_CALL_LOG_TYPE, callLogType);
            enqueueWork(context, RCMService.class, 1005, i);
        } catch (Throwable ex) {
            Logger3.warn(TAG, "scheduleCallLogUpdate() error", ex);
        }
    }


    /**
     * Processes one queued intent on the worker thread. Every exception, including the one thrown
     * for an unknown event kind, is caught at the end and logged, so one bad intent does not stop
     * later work.
     */
    @Override
    protected final void onHandleWork(Intent intent) {
        boolean poll;
        // Work that arrives during a call is dropped, not deferred; it is not re-enqueued here.
        if (IxleVanApp.isInCall()) {
            Logger3.info(TAG, "onHandleIntent during call we stop polling");
            return;
        }
        try {
            long mailBoxID = UserSettings.getInstanceFor(this).getCurrentMailboxId();
            // A mailbox id of 0 means no current mailbox, so nothing is polled.
            if (mailBoxID == 0) {
                return;
            }
            long time = System.currentTimeMillis();
            long lastTime = RcmProviderHelper.getRcmLastAccountPollTime(this);
            Logger3.info(TAG, "onHandleIntent mailBoxId=" + mailBoxID +
                    "interval=" + (time - lastTime));

            // The periodic list runs when more than a minute has passed, or when the clock has
            // gone back below the stored time. Example: lastTime 1,000,000 and time 1,050,000 give
            // 50,000, which is not above 60,000, so poll is false; messages and presence are still
            // refreshed.
            if (time - lastTime > ACCOUNT_POLL_INTERVAL || time < lastTime) {
                // The timestamp is saved before any polling starts, so a run that fails partway
                // still waits a full minute before the periodic list runs again.
                RcmProviderHelper.saveRcmLastAccountPollTime(this, time);
                poll = true;
                Logger3.warn(TAG_POLL, "onHandleIntent(). " +
                        "Check account state : next " + BucketUtils.formatDuration(ACCOUNT_POLL_INTERVAL));
            } else {
                poll = false;
                Logger3.warn(TAG_POLL, "onHandleIntent(). Check account state omitted.");
            }

            // Both extras default to -1 when absent. An intent without the event kind therefore
            // lands in the IllegalArgumentException branch and is only logged.
            int eventType = intent.getIntExtra(SCHEDULE_UPDATE, -1);
            int command = intent.getIntExtra(COMMAND, -1);
            if (eventType == 1 ||
                    eventType == 2) {
                if (eventType == 1) {
                    Logger3.info(TAG_POLL, "i_action=INTENT_ACTION_MSG handleUpdateREST");
                    handlePoll(mailBoxID, poll, 1, -1, command);
                } else {
                    // Call logs.
                    int callLogType = intent.getIntExtra(SCHEDULE_UPDATE_CALL_LOG_TYPE, -1);
                    handlePoll(mailBoxID, poll, 2, callLogType, command);
                }

            } else {
                throw new IllegalArgumentException();
            }

        } catch (Throwable ex) {
            Logger3.error(TAG_POLL, "onHandleIntent() Exception when handling update", ex);
        }
    }

    /**
     * Starts a feature-toggle config update when the last sync is more than a day old or lies in
     * the future. It does not record a new sync time itself and uses the application context, so
     * it can be called statically with any current time.
     */
    public static void pollFeatureToggle(long time) {
        long lastPollTime = GeneralSettings.getInstance().getFeatureToggleLastSyncTime();
        if (time - lastPollTime > featureTogglePollInterval || time < lastPollTime) {
            Logger3.info(TAG, "RCMService poll featureSwitch");
            AssetsConfigHelper.startConfigUpdate(IxleVanApp.getAppContext(), "ACTION_UPDATE_FEATURE_TOGGLE");
        }
    }

    /**
     * Broadcasts the force-upgrade action only when the phone manager reports zero active calls,
     * so an upgrade prompt never fires during a call.
     */
    private void sendForceUpgradeBroadcast() {
        if (((IxleVanApp) IxleVanApp.getAppContext().getApplicationContext()) != null
                && PhoneManager.calls().size() == 0) {
            sendBroadcast(new Intent("com.ixlevan.android.intent.action.FORCE_UPGRADE_ACTION"));
        }
    }

    /**
     * Re-shows the optional-upgrade prompt only when the upgrade state is OPTIONAL_UPGRADE, the
     * stored remind-me flag equals 1, and the dialog was last shown more than 7 * 24 * 60 * 60 *
     * 1000 = 604,800,000 ms (seven days) ago.
     */
    private void checkOptionalUpgrade() {
        if (ForceUpgradeDialogHelper.getInstance().getUpgradeState() == ForceUpgradeDialogHelper.UpgradeState.OPTIONAL_UPGRADE) {
            boolean remindMe = RcmProviderHelper.getVersionRemindMe(this) == 1;
            long time = System.currentTimeMillis() - RcmProviderHelper.getLastShowRemindMeDialogTime(this);
            if (remindMe && time > 7L * 24L * 60L * 60L * 1000L) {
                Logger3.info(TAG, "sendForceUpgradeBroadcast");
                sendForceUpgradeBroadcast();
            }
        }
    }

    /**
     * When no calls are active, clears the reset-password-needed flag and broadcasts the
     * reset-password action. Clearing the flag first keeps the prompt from being requested again
     * by that flag once it has been sent.
     */
    private void checkResetPasswordDialog() {
        if (((IxleVanApp) IxleVanApp.getAppContext().getApplicationContext()) != null
                && PhoneManager.calls().size() == 0) {
            Logger3.info(TAG, "checkIfNeedPopupResetPasswordDialog");
            UserCredentialDetectHelper.getInstance().setResetPasswordNeeded(false);
            sendBroadcast(new Intent("com.ixlevan.android.intent.action.RESET_PASSWORD_ACTION"));
        }
    }

    /*
     * Message events poll messages and presence, and run the periodic API polls when due;
     * call log events refresh the call log.
     */
    private void handlePoll(long mailBoxID, boolean poll, int eventType, int callLogType, int command) {

        // Without a valid REST session every branch is skipped, including call logs.
        if (!RestUtils.validateSession(getApplicationContext())) {
            Logger3.error(TAG_POLL, "Invalid session, return directly");
            return;
        }

        if (eventType == 1) {
            final boolean pollingStatus = RcmProviderHelper.isRcmPollingEnabled(getApplicationContext());
            Logger3.warn(TAG_POLL, "polling message(): Polling status "
                    + pollingStatus
                    + " EventType: "
                    + UpdatePolicy.eventName(command));

            // A login event refreshes messages even when polling is turned off, so the inbox fills
            // right after sign-in.
            if (pollingStatus || command == UpdatePolicy.EVENT_LOGIN) {
                Logger3.warn(TAG_POLL, "handleUpdateREST(): Check Messages");
                pollMessages();
            }

            if (pollingStatus) {
                Logger3.warn(TAG_POLL, "handleUpdateREST(): Check presence");
                pollPresence();
            }

            // poll is true only when onHandleWork found the one-minute account gap elapsed. Each
            // method below then applies its own interval, so most calls just read a timestamp and
            // return.
            if (poll) {
                Logger3.info(TAG, "rcm service service request start");
                // Check the optional upgrade client state.
                checkOptionalUpgrade();
                final long now = System.currentTimeMillis();
                pollGcmSubscribe(mailBoxID, now);
                pollApiVersion(now);
                pollAccountApi(now);

                // Permissions are polled only when AccountResetter says a refresh is needed;
                // otherwise their daily check is skipped entirely.
                if (AccountResetter.shouldRefreshPermissions(this)) {
                    pollPermissions(now);
                }

                pollExtensionInfo(mailBoxID, now);
                pollPhoneNumbers(mailBoxID, now);
                pollSpecialNumbers(mailBoxID, now);
                pollBlockedNumbers(mailBoxID, now);
                pollExtensionList(mailBoxID, now);
                pollDialingPlans(mailBoxID, now);
                pollBlfList(now);
                pollConferences(now);
                pollClientInfo(now);
                pollPhoneData(now);
                pollCalendarSync(now);
                pollVoipSettings(now);
                pollMeetingRegex(now);
                pollFeatureToggle(now);
                pollServiceInfo(now);
                pollFederatedAccounts(mailBoxID);
                pollDownloadCallerId(now);
                pollDownloadDigitalLine(now);
            }
        } else {
            Logger3.warn(TAG_POLL, "handleUpdateREST(): Check Call Logs");
            // -1 means the caller gave no type, so the stored default call-log type is used.
            if (callLogType == -1) {
                callLogType = RcmProviderHelper.getDefaultCallLogType(getApplicationContext());
            }
            pollCallLogs(callLogType);
        }
    }

    /**
     * Refreshes three message lists with different page sizes: 50 for SMS/pager, 20 for voice and
     * 20 for fax.
     */
    private void pollMessages() {
        MessageHandler.refreshMessageList(getApplicationContext(), MsgAPI.MESSAGE_TYPE_SMS_PAGER, 50);
        MessageHandler.refreshMessageList(getApplicationContext(), MsgAPI.MESSAGE_TYPE_VOICE, 20);
        MessageHandler.refreshMessageList(getApplicationContext(), MsgAPI.MESSAGE_TYPE_FAX, 20);
    }

    /**
     * Fetches up to 50 new call-log entries in the mode currently set by CallLogsFragment.
     */
    private void pollCallLogs(int callLogType) {
        CallLogAPI.getInstance().refreshNewCallLog(getApplicationContext(),
                CallLogsFragment.getMode(), 50, callLogType);
    }

    /**
     * Runs once the stored client-info time is more than clientInfoPollInterval old or in the
     * future. The force-upgrade broadcast is sent before the fetch, so it reflects the upgrade
     * state already stored. The reset-password check runs after the fetch is started.
     */
    private void pollClientInfo(final long now) {
        final long lastClientInfoPollingTime = RcmProviderHelper.getLastGetClientInfoTime(this);
        if (now - lastClientInfoPollingTime > clientInfoPollInterval
                || now < lastClientInfoPollingTime) {
            sendForceUpgradeBroadcast();
            Logger3.warn(TAG_POLL, "onHandleIntent(). Refresh ClientInfo : "
                    + "lastClientInfoPollingTime " + BucketUtils.formatTimestamp(lastClientInfoPollingTime));
            ClientInfoService clientInfoService = (ClientInfoService) ServiceFactory.getInstance()
                    .getService(ClientInfoService.class.getName());
            clientInfoService.fetch();
            checkResetPasswordDialog();
        }
    }

    /**
     * Downloads phone data to the parser's temp path when the last XML sync is more than a day old
     * or in the future. The sync time is not updated here.
     */
    private void pollPhoneData(final long now) {
        long lastSyncTime = GeneralSettings.getInstance().getPhoneDataXmlLastSyncTime();
        if (now - lastSyncTime > phoneDataPollInterval || now < lastSyncTime) {
            PhoneDataDownloadService phoneDataDownloadService = (PhoneDataDownloadService) ServiceFactory
                    .getInstance().getService(PhoneDataDownloadService.class.getName());
            phoneDataDownloadService.download(PhoneParserUtil.getPhoneDataTempPath(this));
        }
    }

    private void pollCalendarSync(final long now) {
        long lastSyncTime = GeneralSettings.getInstance().getCalendarLastSyncTime();
        if (now - lastSyncTime > calendarSyncInterval || now < lastSyncTime) {
            syncCalendar(now);
        }
    }

    /**
     * Starts three config updates together: VoIP settings, echo-cancellation config and pre-call
     * switcher. All three share one last-sync time.
     */
    private void pollVoipSettings(final long now) {
        long lastSyncTime = GeneralSettings.getInstance().getVoipSettingLastSyncTime();
        if (now - lastSyncTime > voipSettingsPollInterval || now < lastSyncTime) {
            AssetsConfigHelper.startConfigUpdate(this, "ACTION_UPDATE_VOIP_SETTINGS");
            AssetsConfigHelper.startConfigUpdate(this, "ACTION_UPDATE_ECHO_CANCELLATION_CONFIG");
            AssetsConfigHelper.startConfigUpdate(this, "ACTION_UPDATE_PRE_CALL_SWITCHER");
            // Stores the clock at this point rather than `now`, so the next check measures from
            // after the updates were started.
            GeneralSettings.getInstance().setVoipSettingLastSyncTime(System.currentTimeMillis());
        }
    }

    private void pollMeetingRegex(final long now) {
        long lastSyncTime = GeneralSettings.getInstance().getMeetingParserLastSyncTime();
        if (now - lastSyncTime > meetingRegexPollInterval || now < lastSyncTime) {
            Logger3.info(TAG, "=====meetings regex");
            AssetsConfigHelper.startConfigUpdate(this, "ACTION_UPDATE_MEETING_REGEX_CONFIG");
            // The last-sync time is written as soon as the update is started, so a failed update
            // is not retried for another interval.
            GeneralSettings.getInstance().setMeetingParserLastSyncTime(System.currentTimeMillis());
        }
    }

    /**
     * Uses the mutable conferencePollInterval. Example: after shortenConferencePollInterval a
     * 1,200,000 ms gap applies, so a last poll 1,800,000 ms ago triggers a fetch, while under the
     * default 86,400,000 ms it would not.
     */
    private void pollConferences(final long now) {
        final long lastConferencesPollingTime = RcmProviderHelper.getRcmLastConferencePollTime(this);
        if (now - lastConferencesPollingTime > conferencePollInterval
                || now < lastConferencesPollingTime) {
            Logger3.warn(TAG_POLL, "onHandleIntent(). Refresh Conference : "
                    + "next " + BucketUtils.formatDuration(conferencePollInterval));
            ConferenceService conferenceService = (ConferenceService) ServiceFactory.getInstance()
                    .getService(ConferenceService.class.getName());
            conferenceService.fetch();
        }
    }

    // 24H
    private void pollApiVersion(final long now) {
        final long lastApiVersionPollTime = RcmProviderHelper.getRcmLastApiVersionPollTime(this);
        if (now - lastApiVersionPollTime > 86400000L
                || now < lastApiVersionPollTime) {
            Logger3.warn(TAG_POLL, "onHandleIntent(). Refresh API Version : "
                    + "next " + BucketUtils.formatDuration(86400000L));
            GetApiVersionService getApiVersionService = (GetApiVersionService) ServiceFactory
                    .getInstance().getService(GetApiVersionService.class.getName());
            Logger3.info(TAG_POLL, "polling get api version");
            getApiVersionService.fetch();
        }
    }

    // 24H
    private void pollAccountApi(long now) {

        // Account details are fetched at most once a day. This method does not write the stored
        // time; it only reads it.
        long lastCheck = RcmProviderHelper.getRcmLastAccountApiPollTime(getApplicationContext());

        Logger3.debug(TAG_POLL, "pollAccountApiRequest(): last check time: " + lastCheck
                + "; delta=" + (now - lastCheck) + "]");

        // The `now < lastCheck` clause forces a fetch if the device clock was moved back behind
        // the stored time, which would otherwise postpone the poll until the clock caught up.
        if ((now - lastCheck) > 86400000L || now < lastCheck) {
            Logger3.info(TAG_POLL, "pollAccountApiRequest(): next "
                    + BucketUtils.formatDuration(86400000L));
            GetAccountService service = (GetAccountService) ServiceFactory.getInstance()
                    .getService(GetAccountService.class.getName());
            service.fetch();
        } else {
            Logger3.debug(TAG_POLL, "pollAccountApiRequest(): Check state omitted.");
        }
    }

    /**
     * Same daily gate as pollAccountApi, for the REST service-info endpoint.
     */
    private void pollServiceInfo(final long now) {
        long lastCheck = RcmProviderHelper.getRcmLastRestServiceInfoPollTime(getApplicationContext());
        Logger3.debug(TAG_POLL, "pollServiceInfoRequest(): last check time: " + lastCheck
                + "; delta=" + (now - lastCheck) + "]");

        if ((now - lastCheck) > 86400000L || now < lastCheck) {
            Logger3.info(TAG_POLL, "pollServiceInfoRequest(): next " +
                    BucketUtils.formatDuration(86400000L));
            GetServiceInfoService service = (GetServiceInfoService) ServiceFactory.getInstance()
                    .getService(GetServiceInfoService.class.getName());
            service.fetch();
        } else {
            Logger3.debug(TAG_POLL, "pollServiceInfoRequest(): Check state omitted.");
        }
    }

    /**
     * Daily permission refresh. Its listener logs the user out when the refreshed permissions no
     * longer enable the mobile app.
     */
    private void pollPermissions(final long time) {
        long lastCheck = RcmProviderHelper.getRcmLastRestPermissionsPollTime(getApplicationContext());
        Logger3.debug(TAG_POLL, "pollPermissions(): last check time: " + lastCheck
                + "; delta=" + (time - lastCheck) + "]");

        if ((time - lastCheck) > 86400000L || time < lastCheck) {
            Logger3.info(TAG_POLL, "pollPermissions(): next "
                    + BucketUtils.formatDuration(86400000L));

            PermissionInfoService service = (PermissionInfoService) ServiceFactory.getInstance()
                    .getService(PermissionInfoService.class.getName());
            // The listener is set before refresh() so that onFinished is in place when the refresh
            // completes; progress updates are ignored.
            service.setListener(new ServiceListener() {
                @Override
                public void onProgress(int percentage) {
                }

                @Override
                public void onFinished() {
                    // Runs after the refresh finishes. If mobile-app access was removed, the user
                    // is logged out with the no-mobile-permission path.
                    if (!PermissionControl.getInstance().isIxleVanMobileAppEnabled(RCMService.this)) {
                        IxleVanApp.logoutNoMobilePermission(RCMService.this);
                    }
                }

            });
            service.refresh();
        } else {
            Logger3.debug(TAG_POLL, "pollPermissions(): Check state omitted.");
        }
    }

    /**
     * Refreshes only the current user's own presence, using the current mailbox from UserSettings
     * and the stored account user id.
     */
    private void pollPresence() {
        // Poll current account presence status.
        PresenceAPI.refreshSinglePresenceStatus(IxleVanApp.getAppContext(), UserSettings.getInstance().getCurrentMailboxId(),
                UserInfoUtils.getAccountUserId(IxleVanApp.getAppContext()));
    }

    private void pollExtensionInfo(final long mailBoxID, final long now) {
        long lastCheck = RcmProviderHelper.getRcmLastRestExtensionInfoPollTime(getApplicationContext(), mailBoxID);

        Logger3.debug(TAG_POLL, "pollExtensionInfo(): last check time: " + lastCheck
                + "; delta=" + (now - lastCheck) + "]");

        // Fast polling shrinks the extension-info interval from 86,400,000 ms to 60,000 ms.
        // Example: a last check 120,000 ms ago triggers a refresh with fast polling on, but not
        // with it off.
        final long interval = GeneralSettings.getInstance().isFastPollingEnabled() ? ACCOUNT_POLL_INTERVAL
                : 86400000L;

        if ((now - lastCheck) > interval || now < lastCheck) {
            Logger3.info(TAG_POLL,
                    "pollExtensionInfo(): next " + BucketUtils.formatDuration(interval));
            AppServiceStarter appServiceStarter = (AppServiceStarter) ServiceFactory
                    .getInstance().getService(AppServiceStarter.class.getName());
            // Extension info is refreshed by starting AppServiceStarter rather than by calling a
            // fetch method.
            appServiceStarter.start();
        } else {
            Logger3.debug(TAG_POLL, "pollExtensionInfo(): Check state omitted.");
        }
    }

    /**
     * Phone numbers are tracked per mailbox: the stored last-check time is keyed by mailBoxID.
     */
    private void pollPhoneNumbers(final long mailBoxID, final long now) {
        long lastCheck = RcmProviderHelper.getRcmLastRestPhoneNumbersPollTime(getApplicationContext(), mailBoxID);

        Logger3.debug(TAG_POLL, "pollPhoneNumbers(): last check time: "
                + lastCheck + "; delta=" + (now - lastCheck) + "]");

        if ((now - lastCheck) > 86400000L || now < lastCheck) {
            Logger3.info(TAG_POLL,
                    "pollPhoneNumbers(): next "
                            + BucketUtils.formatDuration(86400000L));
            PhoneNumberService service = (PhoneNumberService) ServiceFactory
                    .getInstance().getService(PhoneNumberService.class.getName());
            service.refresh();
        } else {
            Logger3.debug(TAG_POLL, "pollPhoneNumbers(): Check state omitted.");
        }
    }

    private void pollSpecialNumbers(final long mailBoxID, final long now) {
        long lastCheck = RcmProviderHelper.getRcmLastRestSpecialNumbersPollTime(getApplicationContext(), mailBoxID);

        Logger3.debug(TAG_POLL, "pollSpecialNumbers(): last check time: "
                + lastCheck + "; delta=" + (now - lastCheck) + "]");

        if ((now - lastCheck) > 86400000L || now < lastCheck) {
            Logger3.info(TAG_POLL, "pollSpecialNumbers(): next " +
                    BucketUtils.formatDuration(86400000L));
            // The false argument is passed through to SpecialNumbersService.fetch together with
            // the application context.
            SpecialNumbersService service = (SpecialNumbersService) ServiceFactory
                    .getInstance().getService(SpecialNumbersService.class.getName());
            service.fetch(getApplicationContext(), false);
        } else {
            Logger3.debug(TAG_POLL, "pollSpecialNumbers(): Check state omitted.");
        }
    }

    /**
     * Syncs extension contacts per mailbox, at most once a day going by the stored per-mailbox
     * time.
     */
    private void pollExtensionList(final long mailBoxID, final long now) {
        long lastCheck = RcmProviderHelper.getRcmLastRestExtensionListPollTime(getApplicationContext(), mailBoxID);

        Logger3.debug(TAG_POLL, "pollExtensionList(): last check time: "
                + lastCheck + "; delta=" + (now - lastCheck) + "]");

        if ((now - lastCheck) > 86400000L || now < lastCheck) {
            Logger3.info(TAG_POLL, "pollExtensionList(): next " +
                    BucketUtils.formatDuration(86400000L));
            ExtensionContactsService service = (ExtensionContactsService) ServiceFactory.getInstance()
                    .getService(ExtensionContactsService.class.getName());
            service.sync(getApplicationContext());
        } else {
            Logger3.debug(TAG_POLL, "pollExtensionList(): Check state omitted.");
        }
    }

    /**
     * Updates the blocked-number list for this mailbox through the REST helper directly, not
     * through ServiceFactory.
     */
    private void pollBlockedNumbers(final long mailBoxID, final long now) {
        long lastCheck = RcmProviderHelper.getRcmLastRestBlockedNumbersPollTime(getApplicationContext(), mailBoxID);

        Logger3.debug(TAG_POLL, "pollBlockedNumbers(): last check time: " + lastCheck + "; delta="
                + (now - lastCheck) + "]");

        if ((now - lastCheck) > 86400000L || now < lastCheck) {
            Logger3.info(TAG_POLL, "pollBlockedNumbers(): next " +
                    BucketUtils.formatDuration(86400000L));
            RestBlockedNumbers.updateBlockedNumbersList(getApplicationContext(), mailBoxID);
        } else {
            Logger3.debug(TAG_POLL, "pollBlockedNumbers(): Check state omitted.");
        }
    }

    private void pollDialingPlans(final long mailBoxID, final long now) {
        final long lastCheck = RcmProviderHelper.getRcmLastRestDialingPlansPollTime(getApplicationContext(), mailBoxID);

        Logger3.debug(TAG_POLL, "pollDialingPlansList(): last check time: " + lastCheck + "; delta="
                + (now - lastCheck) + "]");

        if ((now - lastCheck) > 86400000L || now < lastCheck) {
            Logger3.info(TAG_POLL, "pollDialingPlansList(): next " +
                    BucketUtils.formatDuration(86400000L));
            DialingPlansService service = (DialingPlansService) ServiceFactory.getInstance()
                    .getService(DialingPlansService.class.getName());
            service.fetch();

        } else {
            Logger3.debug(TAG_POLL, "pollDialingPlansList(): Check state omitted.");
        }
    }

    /**
     * GCM registration is checked hourly (3,600,000 ms), more often than the daily polls.
     */
    private void pollGcmSubscribe(final long mailBoxID, final long now) {
        long lastCheck = RcmProviderHelper.getRcmLastRestGcmRegisterPollTime(getApplicationContext(), mailBoxID);

        Logger3.debug(TAG_POLL,
                "GCM pollGcmSubscribe(): start polling last check time: " + lastCheck + "; delta="
                        + (now - lastCheck) + "]");

        if ((now - lastCheck) > 3600000L || now < lastCheck) {
            Logger3.info(TAG_GCM,
                    "pollGcmSubscribe(): next "
                            + BucketUtils.formatDuration(3600000L));
            // The "polling" command tells GcmService that this request comes from the periodic
            // poll.
            GcmService.enqueueCommand(this, PERIODICAL_POLL);
            // The time is saved right after enqueueing, not after registration completes, so a
            // failed registration waits a full hour before it is retried.
            RcmProviderHelper.saveRcmLastRestGcmRegisterPollTime(getApplicationContext(), now, mailBoxID);

        } else {
            Logger3.debug(TAG_GCM, "pollGcmSubscribe(): Check state omitted.");
        }
    }

    /**
     * BLF list refresh uses a single account-wide timestamp, not a per-mailbox one.
     */
    private void pollBlfList(final long time) {
        long lastCheck = RcmProviderHelper.getRcmLastBlfListPollTime(getApplicationContext());

        Logger3.debug(TAG_POLL, "pollBLFList(): last check time: " +
                lastCheck + "; delta=" + (time - lastCheck) + "]");

        if ((time - lastCheck) > 86400000L || time < lastCheck) {
            Logger3.info(TAG_POLL,
                    "pollBLFList(): next " + BucketUtils.formatDuration(86400000L));
            BlfListService service = (BlfListService) ServiceFactory.getInstance()
                    .getService(BlfListService.class.getName());
            service.refresh(getApplicationContext());
        } else {
            Logger3.debug(TAG_POLL, "pollBLFList(): Check state omitted.");
        }
    }

    /**
     * Enqueues calendar sync work and records `time` as the last sync straight away, so the daily
     * gate counts from the enqueue rather than from completion.
     */
    private void syncCalendar(final long time) {
        CalendarSyncService.enqueueSync(this);
        GeneralSettings.getInstance().setCalendarLastSyncTime(time);
    }

    /**
     * Runs only when account federation is enabled for the current mailbox. Unlike the other daily
     * polls it ignores the shared `now` and reads its own clock.
     */
    private void pollFederatedAccounts(final long mailBoxID) {
        // The permission check reads the current mailbox from UserSettings, while the stored
        // last-poll time below is keyed by the mailBoxID argument.
        if (!RcmProviderHelper.isAccountFederationEnabled(IxleVanApp.getAppContext(), UserSettings.getInstance().getCurrentMailboxId())) {
            Logger3.info(TAG_POLL, "No federation permission, skip this API");
        } else {
            final long time = System.currentTimeMillis();
            final long lastCheck = RcmProviderHelper.getRcmLastRestFederatedAccountListPollTime(getApplicationContext(), mailBoxID);

            Logger3.debug(TAG_POLL, "pollFederatedAccountList(): last check time: " + lastCheck
                    + "; delta=" + (time - lastCheck) + "]");

            if ((time - lastCheck) > 86400000L || time < lastCheck) {
                Logger3.info(TAG_POLL,
                        "pollFederatedAccountList(): next " +
                                BucketUtils.formatDuration(86400000L));
                GetFederatedAccountService service = (GetFederatedAccountService) ServiceFactory
                        .getInstance().getService(GetFederatedAccountService.class.getName());
                service.fetch();

            } else {
                Logger3.debug(TAG_POLL, "pollFederatedAccountList(): Check state omitted.");
            }
        }
    }

    /**
     * The caller-id download is gated on a GeneralSettings timestamp that this method never
     * writes.
     */
    private void pollDownloadCallerId(final long time) {
        long lastCheck = GeneralSettings.getInstance().getDownloadCallerIdLastSyncTime();

        Logger3.debug(TAG_POLL, "pollDownloadCallerId(): last check time: " + lastCheck
                + "; delta=" + (time - lastCheck) + "]");

        if ((time - lastCheck) > 86400000L || time < lastCheck) {
            Logger3.info(TAG_POLL, "pollDownloadCallerId(): next " +
                    BucketUtils.formatDuration(86400000L));

            SyncCallerIdService service = (SyncCallerIdService) ServiceFactory.getInstance()
                    .getService(SyncCallerIdService.class.getName());
            service.downloadCallerId();

        } else {
            Logger3.debug(TAG_POLL, "pollDownloadCallerId(): Check state omitted.");
        }
    }

    /**
     * Digital-line data uses the same daily gate, again with a GeneralSettings timestamp this
     * method only reads.
     */
    private void pollDownloadDigitalLine(final long time) {
        long lastCheck = GeneralSettings.getInstance().getDownloadDigitalLineLastSyncTime();

        Logger3.debug(TAG_POLL, "pollDownloadDigitalLine(): last check time: " + lastCheck
                + "; delta=" + (time - lastCheck) + "]");

        if ((time - lastCheck) > 86400000L || time < lastCheck) {
            Logger3.info(TAG_POLL, "pollDownloadDigitalLine(): next " +
                    BucketUtils.formatDuration(86400000L));

            SyncDigitalLineService service = (SyncDigitalLineService) ServiceFactory.getInstance()
                    .getService(SyncDigitalLineService.class.getName());
            service.fetch();

        } else {
            Logger3.debug(TAG_POLL, "pollDownloadDigitalLine(): Check state omitted.");
        }
    }

    /**
     * Restores the conference interval to 86,400,000 ms (one day). Because the field is static,
     * the change applies to every instance from the next pollConferences check.
     */
    public static void resetConferencePollInterval() {
        conferencePollInterval = 86400000L;
    }

    /**
     * Cuts the conference interval to 1,200,000 ms (20 minutes) until resetConferencePollInterval
     * is called. Like reset, it changes shared static state.
     */
    public static void shortenConferencePollInterval() {
        conferencePollInterval = 1200000L;
    }
}
