/*
 * Reads and writes individual account, device and credential settings stored behind the app's
 * content provider. Each setting becomes a one-column query or update on a table URI built by
 * UriHelper. Most getters go through getMailboxStringValue or getStringValue and end in
 * queryStringValue, which returns an empty string for a missing row or a null column, so each
 * caller maps empty to its own default before parsing. Most setters use setValueForMailbox, which
 * updates the current mailbox's row and inserts a row when nothing matched. Static fields cache
 * frequently read values for the whole process; the cache-backed setters refresh or clear their
 * entry, and resetCachedValues drops them together. VoIP state is a bit mask in VOIP_SETTINGS:
 * isVoipSettingEnabled tests it, setVoipSettingFlag changes one bit per call, and broadcasts
 * announce the changes.
 */
package com.ixlevan.android.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger2;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.ixlevan.android.EnvConfig;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.ibo.IboUtils;
import com.ixlevan.android.model.extensioninfo.ProfileImage;
import com.ixlevan.android.model.httpRegister.DSCPConfiguration;
import com.ixlevan.android.model.permission.Permissions;
import com.ixlevan.android.phone.PhoneFormatter;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.sync.SyncCallerIdService;
import com.ixlevan.android.status.AccountPhoneNumbers;
import com.ixlevan.android.utils.BucketUtils;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.ui.TextFormatUtils;
import com.ixlevan.phoneparser.PhoneParser;
import com.ixlevan.wtl.client.media.Codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * Holds only static methods and static caches, so every caller in the process shares one view of
 * the cached values whatever Context it passes in.
 */
public class RcmProviderHelper {

    private static final String TAG = "[RC]RCMProviderHelper";

    /**
     * The order matters: both codec loaders read column 0 as iLBC, 1 as PCMU, 2 as PCMA and 3 as
     * OPUS, so a reordering here silently assigns priorities to the wrong codecs.
     */
    private static final String[] wbCodecPriorityKeys = new String[]
            {"wb_ilbc_prio", "wb_pcmu_prio", "wb_pcma_prio", "wb_opus_prio"};

    /**
     * The narrow-band counterpart of wbCodecPriorityKeys, with the same fixed column order that
     * the loaders rely on by index.
     */
    private static final String[] nbCodecPriorityKeys = new String[]
            {"nb_ilbc_prio", "nb_pcmu_prio", "nb_pcma_prio", "nb_opus_prio"};

    /**
     * getUserName reads index 0 as the first name and index 1 as the last name, so the order of
     * this array decides the order of the joined name.
     */
    private static final String[] contactNameColumns = new String[]{"FIRST_NAME", "LAST_NAME"};

    /**
     * When this is false, the message counter getters skip the database and return the fixed
     * values 1, 2 and 0.
     */
    private static boolean modCounterEnabled = true;

    /**
     * Null or empty means not loaded. getRestServerVersion refills it on the next call, so an
     * empty stored value is queried again on every read.
     */
    private static String cachedRestServerVersion = null;
    /**
     * -1 marks "not loaded". fetchServiceVersion reloads on this value or when forced, and
     * setServiceVersion puts it back to -1 after a write.
     */
    private static int cachedServiceVersion = -1;
    /**
     * Raw VOIP_SETTINGS string. It is emptied after each flag write so that the next bit test
     * re-reads the stored mask.
     */
    private static String cachedVoipSettings = null;
    /**
     * Volatile so a token written or cleared on one thread becomes visible to readers on other
     * threads without locking.
     */
    private static volatile String cachedDropboxToken = null;
    private static volatile String cachedSiteCode = null;

    /**
     * These boxed caches use null to mean "not loaded yet", which keeps a real stored 0 or false
     * from being mistaken for a missing value.
     */
    private static volatile Long cachedMessagesLastSync = null;
    private static volatile Long cachedCallLogLastSync = null;
    private static volatile Long cachedAdminCallLogLastSync = null;
    private static volatile Integer cachedPollingStatus = null;
    private static volatile Integer cachedDefaultCallLogType = null;
    private static volatile Long cachedCallLogPollTime = null;
    private static volatile Long cachedAdminCallLogPollTime = null;
    private static volatile Boolean cachedVoipUnavailable = null;
    private static volatile String cachedLastCallNumber = null;

    /**
     * An empty cached caller id is treated as not loaded, so getCallerId goes back to the database
     * until it gets a non-empty value.
     */
    private static volatile String cachedCallerId = null;
    /**
     * 0 marks "not loaded" for getMaxExtensionNumberLength. resetCallLogCounters sets it back to
     * 0.
     */
    private static volatile int cachedMaxExtensionNumberLength = 0;
    /**
     * -1 marks "not loaded", because 0 is a legal stored length here. The default that
     * getShortExtensionNumberLength applies is 0.
     */
    private static volatile int cachedShortExtensionNumberLength = -1;
    /**
     * -1 marks "not loaded". getOutboundCallPrefix replaces any value outside 2..9 with 0, so once
     * loaded this holds either 0 or a single digit from 2 to 9.
     */
    private static volatile int cachedOutboundCallPrefix = -1;

    /**
     * Writes only when the value actually changes, which spares a provider update when the same
     * status is reported again.
     */
    public static void setPollingStatus(Context context, int pollingStatus) {
        // This read also fills cachedPollingStatus if it was empty, so the comparison below always
        // runs against a loaded value.
        int oldPollingStatus = getPollingStatus(context);
        if (oldPollingStatus != pollingStatus) {
            Logger3.verbose(TAG, "setPollingStatus(): " + pollingStatus);
            cachedPollingStatus = pollingStatus;
            // With a null selection the update reaches every row of mailbox_current, not only the
            // current mailbox's row. If the table is empty, nothing is stored, although the cache
            // already holds the new value.
            updateRowsByColumn(context, "mailbox_current", "POLLING_STATUS",
                    String.valueOf(pollingStatus), null);
        }
    }

    /**
     * Serves the cached value once it is loaded; the first call reads POLLING_STATUS without any
     * mailbox filter.
     */
    public static int getPollingStatus(Context context) {
        if (cachedPollingStatus != null) {
            return cachedPollingStatus;
        }
        String status = getStringValue(context, "mailbox_current", "POLLING_STATUS");
        // An empty or missing column counts as status 1. A non-numeric stored value makes
        // Integer.parseInt throw NumberFormatException.
        cachedPollingStatus = TextUtils.isEmpty(status) ? 1 : Integer.parseInt(status);
        return cachedPollingStatus;
    }

    /**
     * clearTable leaves one blank row behind, so later updateRowsByColumn calls on
     * user_credentials, which never insert, still have a row to change.
     */
    public static void clearUserCredentialsTable(Context context) {
        ReleaseLogger.verbose(TAG, "clearUserCredentialsTable()");
        clearTable(context, "user_credentials");
    }

    /**
     * Like the credentials table, sync_status keeps a single blank row after clearing;
     * setLoginStatus relies on that row and inserts one only if none is left.
     */
    public static void clearSyncStatusTable(Context context) {
        ReleaseLogger.verbose(TAG, "clearSyncStatusTable()");
        clearTable(context, "sync_status");
    }

    /**
     * True when the current mailbox has at least one account_info row. A null cursor from the
     * provider counts as "no info".
     */
    public static boolean hasAccountInfo(Context context) {
        Uri uri = UriHelper.buildProviderUriForMailbox(
                "account_info", UserSettings.getInstanceFor(context).getCurrentMailboxId());
        boolean result = false;
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            result = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * The same row-exists test as hasAccountInfo, applied to service_extension_info for the
     * current mailbox.
     */
    public static boolean hasServiceExtensionInfo(Context context) {
        Uri uri = UriHelper.buildProviderUriForMailbox(
                "service_extension_info", UserSettings.getInstanceFor(context).getCurrentMailboxId());
        boolean result = false;
        Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            result = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Empty when no mailbox is selected or the column is unset; getMailboxStringValue never yields
     * null here.
     */
    public static String getExtensionType(Context context) {
        String extensionType = getMailboxStringValue(context,
                "account_info", "EXTENSION_TYPE");

        return extensionType;
    }

    /**
     * True only when the account-level user id equals the EXTENSION_INFO_ID stored for the current
     * mailbox. The equals call needs a non-null accountUserId.
     */
    public static boolean isSystemExtension(Context context) {
        boolean result = false;

        String accountUserId = UserInfoUtils.getAccountUserId(context);
        String userId = getExtensionInfoId(context,
                UserSettings.getInstanceFor(context).getCurrentMailboxId());
        if (accountUserId.equals(userId)) {
            result = true;
            Logger3.verbose(TAG, "is system extension");
        }

        return result;
    }

    /**
     * Looks up the current mailbox's extension with this pin and checks whether its rest_type is
     * exactly "Department". An empty pin, no matching row or a null cursor gives false.
     */
    public static boolean isDepartmentExtension(Context context, String pin) {
        boolean isDepartmentExtension = false;
        if (TextUtils.isEmpty(pin)) {
            return isDepartmentExtension;
        }
        Cursor cursor = null;
        try {
            Uri uri = UriHelper.buildProviderUriForMailbox(
                    "extensions", UserSettings.getInstanceFor(context).getCurrentMailboxId());
            cursor = context.getContentResolver().query(uri,
                    new String[]{"rest_type"},
                    "pin = ? ", new String[]{pin}, null
            );
            if (cursor != null && cursor.moveToFirst()) {
                String extensionName = cursor.getString(0);
                // Only the first matching row is inspected. The finally block still closes the
                // cursor after this early return.
                return "Department".equals(extensionName);
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return isDepartmentExtension;
    }

    /**
     * Returns the cached value when one is loaded; use fetchServiceVersion with force set to true
     * to re-read the database.
     */
    public static int getServiceVersion(Context context) {
        return fetchServiceVersion(context, false);
    }

    /**
     * Returns the account's SERVICE_VERSION, reading the database only on the first call or when
     * force is true; an unset value defaults to 1.
     */
    public static int fetchServiceVersion(Context context, boolean force) {
        // Fetch and cache service version only if not in the cache or forced by caller.
        if (cachedServiceVersion == -1 || force) {
            // getLongValue returns a long, and the cast keeps only its low 32 bits, so stored
            // values must fit in an int.
            cachedServiceVersion = (int)getLongValue(context, "account_info", "SERVICE_VERSION", 1);
        }
        return cachedServiceVersion;
    }

    /**
     * Compares against the current value first and writes only when it differs. After a change the
     * next getServiceVersion re-reads the row.
     */
    public static void setServiceVersion(Context context, int serviceVersion) {
        int oldServiceVersion = getServiceVersion(context);
        if (oldServiceVersion != serviceVersion) {
            // The cache is invalidated instead of being set to the new value, so the next read
            // reflects what the provider actually stored.
            cachedServiceVersion = -1;
            setValueForMailbox(context, "account_info", "SERVICE_VERSION", String.valueOf(serviceVersion));
        }
    }
    
    public static String getFreeFlag(Context context) {
        return getMailboxStringValue(context, "account_info", "FREE");
    }

    /**
     * The counter lives in its own ext_mod_counter table, keyed by mailboxId through
     * setValueForMailbox, unlike the TEMP variant, which sits in account_info.
     */
    public static void saveGlobalExtModCounter(Context context, long counter) {
        if (SharedState.debugEnabled) {
            Logger3.verbose(TAG, "saveExtModCounter(): " + counter);
        }
        setValueForMailbox(context, "ext_mod_counter",
                "GLOBAL_EXT_MOD_COUNTER", String.valueOf(counter));
    }

    /**
     * -1 means that no counter has been saved for the current mailbox.
     */
    public static long getGlobalExtModCounter(Context context) {
        return getLongValue(context, "ext_mod_counter", "GLOBAL_EXT_MOD_COUNTER", -1);
    }

    public static long getGlobalExtModCounterTemp(Context context) {
        return getLongValue(context,
                "account_info", "GLOBAL_EXT_MOD_COUNTER_TEMP", -1);
    }

    /**
     * Reads from msg_mod_counter when counters are enabled; -1 means unset.
     */
    public static long getMsgModCounter(Context context) {
        return modCounterEnabled ? getLongValue(context, "msg_mod_counter",
                "MSG_MOD_COUNTER", -1) : 1;
    }

    /**
     * Reads account_info's MSG_MOD_COUNTER_TEMP, -1 when unset; 2 when counters are disabled.
     */
    public static long getMsgModCounterTemp(Context context) {
        return modCounterEnabled ? getLongValue(context,
                "account_info", "MSG_MOD_COUNTER_TEMP", -1) : 2;
    }

    /**
     * 0 means that no message id has been recorded, both when the column is unset and when
     * counters are disabled.
     */
    public static long getLastLoadedMsgId(Context context) {
        return modCounterEnabled ? getLongValue(context,
                "account_info", "LAST_LOADED_MSG_ID", 0) : 0;
    }

    /**
     * Timestamps are stored as decimal strings; getLastCompleteSetupRequest turns an unset column
     * into 0.
     */
    public static void saveLastCompleteSetupRequest(Context context, long timestamp) {
        if (SharedState.debugEnabled) {
            Logger2.info(TAG, "saveLastCompleteSetupRequest(): " + timestamp);
        }
        setValueForMailbox(context, "account_info", "LAST_COMPLETE_SETUP_REQUEST", String.valueOf(timestamp));
    }

    public static long getLastCompleteSetupRequest(Context context) {
        return getLongValue(context,
                "account_info", "LAST_COMPLETE_SETUP_REQUEST", 0);
    }

    public static void saveLastExpiredRequest(Context context, long timestamp) {
        if (SharedState.debugEnabled) {
            Logger2.info(TAG, "saveLastExpirationReminder(): " + timestamp);
        }
        setValueForMailbox(context, "account_info", "LAST_EXPIRED_REQUEST", String.valueOf(timestamp));
    }

    public static long getLastExpiredRequest(Context context) {
        return getLongValue(context, "account_info", "LAST_EXPIRED_REQUEST", 0);
    }

    /**
     * A null number is passed through, so the column may be written as null, and getCustomNumber
     * then reads it back as an empty string.
     */
    public static void saveCustomPhoneNumber(Context context, String phoneNumber) {
        if (SharedState.debugEnabled) {
            Logger3.verbose(TAG, "saveCustomPhoneNumber(): " + (phoneNumber == null ? "null" : phoneNumber));
        }
        setValueForMailbox(context, "account_info", "CUSTOM_NUMBER", phoneNumber);
    }

    public static String getCustomNumber(Context context) {
        return getMailboxStringValue(context, "account_info", "CUSTOM_NUMBER");
    }

    /**
     * Reads the device-wide flag (no mailbox filter). An unset value counts as launched, and any
     * non-zero number also counts as launched.
     */
    public static boolean isUiLaunchedAfterBoot(Context context) {
        String launchedValue = getStringValue(context,
                "device_attrib", "ui_launched_after_boot");

        // Example: "" gives true, "0" gives false, "1" gives true. Non-numeric text makes parseInt
        // throw.
        boolean launched = TextUtils.isEmpty(launchedValue) || (Integer.parseInt(launchedValue) != 0);

        Logger3.verbose(TAG, "isUiLaunchedAfterBoot(): " + launched);
        return launched;
    }

    /**
     * Stored as "1" or "0" across every device_attrib row, because the update has no selection.
     * Nothing is written if the table has no rows.
     */
    public static void setUiLaunchedAfterBoot(Context context, boolean launched) {
        Logger3.verbose(TAG, "setUiLaunchedAfterBoot(): " + launched);
        updateRowsByColumn(context, "device_attrib",
                "ui_launched_after_boot", String.valueOf(launched ? "1" : "0"), null);
    }

    /**
     * An unset forced_restart column reads as 0.
     */
    public static int getForcedRestartStatus(Context context) {
        int result;
        String resultStr = getStringValue(context, "device_attrib",
                "forced_restart");

        if (TextUtils.isEmpty(resultStr)) {
            result = 0;
        } else {
            result = Integer.parseInt(resultStr);
        }

        Logger3.verbose(TAG, "getForcedRestartStatus(): " + result);

        return result;
    }

    /**
     * Like the other device_attrib writers that use updateRowsByColumn, this changes existing rows
     * only and never inserts.
     */
    public static void setForcedRestartStatus(Context context, int status) {
        Logger3.verbose(TAG, "setForcedRestartStatus(" + status + ")...");
        updateRowsByColumn(context, "device_attrib",
                "forced_restart", Integer.toString(status), null);
    }

    /**
     * An unset earpiece value falls back to 2560; a stored value must parse as an int.
     */
    public static int getDeviceEchoValueEarpiece(Context context) {
        int retVal;
        String strVal = getStringValue(context, "device_attrib",
                "device_echo_value_earpiece");

        if (!TextUtils.isEmpty(strVal)) {
            retVal = Integer.parseInt(strVal);
        } else {
            retVal = 2560;
        }
        return retVal;
    }

    /**
     * The speaker counterpart of getDeviceEchoValueEarpiece, with the same 2560 fallback when
     * unset.
     */
    public static int getDeviceEchoValueSpeaker(Context context) {
        int retVal;
        String strVal = getStringValue(context, "device_attrib",
                "device_echo_value_speaker");

        if (!TextUtils.isEmpty(strVal)) {
            retVal = Integer.parseInt(strVal);
        } else {
            retVal = 2560;
        }
        return retVal;
    }

    public static void saveServiceWebCallerId(Context context, String callerId) {
        setValueForMailbox(context, "account_info", "SERVICE_WEB_CALLER_ID", callerId);
    }

    public static String getServiceWebCallerId(Context context) {
        return getMailboxStringValue(context,
                "account_info", "SERVICE_WEB_CALLER_ID");
    }

    /**
     * Updates the in-memory caller id first, so getCallerId returns the new value at once, then
     * persists it for the current mailbox and, if asked, hands it to the sync service for upload.
     */
    public static void saveCallerId(Context context, String defaultCallerId, boolean uploadToServer) {
        if (SharedState.debugEnabled) {
            Logger3.verbose(TAG, "saveCallerID(): " + (defaultCallerId == null ? "null" : defaultCallerId));
        }
        // Setting the cache before the provider write means that readers see the new id even if
        // the write fails.
        cachedCallerId = defaultCallerId;
        setValueForMailbox(context, "account_info", "DEFAULT_CALLER_ID", defaultCallerId);
        if (uploadToServer) {
            Logger3.info(TAG, "saveCallerID(): Upload caller ID:" + defaultCallerId);
            // The cast assumes that ServiceFactory registers a SyncCallerIdService under this
            // class name; any other type would throw ClassCastException here.
            SyncCallerIdService syncCallerIdService = (SyncCallerIdService) ServiceFactory.getInstance().getService(SyncCallerIdService.class.getName());
            syncCallerIdService.uploadCallerId(defaultCallerId);
        }
    }

    /**
     * Returns a non-empty cached id directly. Otherwise it reads DEFAULT_CALLER_ID, asks IboUtils
     * to pick a new caller id when the stored one is empty or expired, and caches and returns the
     * value it read.
     */
    public static String getCallerId(Context context) {
        String callerId;
        if (!TextUtils.isEmpty(cachedCallerId)) {
            Logger3.info(TAG, "getCallerID() sDefaultCallerId is Empty");
            callerId = cachedCallerId;
        } else {
            callerId = getMailboxStringValue(context, "account_info", "DEFAULT_CALLER_ID");
            // When no mailbox is selected, getMailboxStringValue returns "", so this branch also
            // runs then.
            if (TextUtils.isEmpty(callerId) || isCallerIdExpired(context, callerId)) {
                Logger3.info(TAG, "getCallerID(): Empty CallerID; use Main Number");
                boolean isSetMe = !TextUtils.isEmpty(getServiceWebCallerId(context));
                // isSetMe is true when a service-web caller id is stored. The value returned below
                // is the one read before this call, not anything IboUtils may store.
                IboUtils.updateCallerId(context, isSetMe);
            }
            Logger3.info(TAG, "getCallerID(): return " + callerId);
            // An empty value is cached here too, but the non-empty check above makes the next call
            // query again.
            cachedCallerId = callerId;
        }
        return callerId;
    }

    /**
     * Runs the same empty-or-expired check as getCallerId without touching the cache and without
     * returning anything.
     */
    public static void refreshDefaultCallerId(Context context) {
        String callerId = getMailboxStringValue(context, "account_info", "DEFAULT_CALLER_ID");
        if (TextUtils.isEmpty(callerId) || isCallerIdExpired(context, callerId)) {
            boolean isSetMe = !TextUtils.isEmpty(getServiceWebCallerId(context));
            IboUtils.updateCallerId(context, isSetMe);
        }
    }

    /**
     * Decides whether a caller id can no longer be used. An empty id counts as expired, the
     * literal "anonymous" counts as not expired, and any other number goes to AccountPhoneNumbers.
     */
    public static boolean isCallerIdExpired(Context context, String callerId) {
        if (SharedState.debugEnabled) {
            ReleaseLogger.info(TAG, "checkIsCallerIDExpired(" + callerId + ")...");
        }
        boolean isExpired;
        if (TextUtils.isEmpty(callerId)) {
            Logger3.error(TAG, "checkIsCallerIDExpired(): empty number; return true");
            isExpired = true;
        } else if (TextUtils.equals(callerId, "anonymous")) {
            Logger3.warn(TAG, "checkIsCallerIDExpired(): set blocked; return true");
            isExpired = false;
        } else {
            isExpired = AccountPhoneNumbers.isExpiredCallerId(context, callerId);
            if (SharedState.debugEnabled) {
                Logger3.info(TAG, "checkIsCallerIDExpired(" + callerId + "): return " + isExpired);
            }
        }

        return isExpired;
    }

    /**
     * Returns phone numbers of the current mailbox that have the CallerId feature stored as "1".
     * The caller owns the cursor and must close it; it can be null.
     */
    public static Cursor queryCallerIdNumbers(Context context) {
        Uri uriCallerIdNumbers = UriHelper.buildProviderUriForMailbox(
                "phone_numbers", UserSettings.getInstanceFor(context).getCurrentMailboxId());
        return context.getContentResolver().query(uriCallerIdNumbers,
                new String[]{
                        "_id", "REST_phoneNumber",
                        "REST_usageType",
                        "label"
                },
                "REST_features_CallerId = ?",
                new String[]{"1"},
                null);
    }

    /**
     * Same filter as queryCallerIdNumbers, but it goes through the provider path without a mailbox
     * id and passes mailboxId as a bound selection argument, returning payment type instead of _id
     * and label.
     */
    public static Cursor queryCallerIdNumbersWithoutMailbox(Context context) {
        Uri uriCallerIdNumbers = UriHelper.buildProviderUri(
                "phone_numbers_without_mailbox_id");
        return context.getContentResolver().query(uriCallerIdNumbers,
                new String[]{
                        "REST_phoneNumber", "REST_paymentType",
                        "REST_usageType"
                },
                "REST_features_CallerId = ? AND mailboxId = ?",
                new String[]{"1", String.valueOf(UserSettings.getInstanceFor(context).getCurrentMailboxId())},
                null);
    }

    /**
     * Returns REST_id of the first phone_numbers row of the current mailbox whose number matches
     * exactly, or null when there is none. No normalization is applied to number before the match.
     */
    public static String findExtensionIdByPhoneNumber(Context context, String number) {
        String extensionId = null;
        Cursor cursor = null;
        try {
            Uri uri = UriHelper.buildProviderUriForMailbox(
                    "phone_numbers", UserSettings.getInstanceFor(context).getCurrentMailboxId());
            cursor = context.getContentResolver().query(uri, new String[]{"REST_id"},
                    "REST_phoneNumber = ?", new String[]{number}, null);
            if (cursor != null && cursor.moveToFirst()) {
                // getColumnIndex returns -1 if REST_id is not in the result, and getString(-1)
                // then throws.
                extensionId = cursor.getString(cursor.getColumnIndex("REST_id"));
            }
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return extensionId;
    }

    /**
     * Counts caller-id-capable numbers for the current mailbox with a COUNT aggregate instead of
     * loading rows; true for one or more.
     */
    public static boolean hasCallerIdNumbers(Context context) {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    UriHelper.buildProviderUri("phone_numbers_without_mailbox_id"),
                    new String[]{"COUNT (_id)"},
                    "REST_features_CallerId = ? AND mailboxId = ?",
                    new String[]{"1", String.valueOf(UserSettings.getInstanceFor(context).getCurrentMailboxId())},
                    null);
            // An aggregate query yields exactly one row, so moveToNext lands on it whenever the
            // cursor is non-null.
            if (cursor != null && cursor.moveToNext()) {
                result = cursor.getInt(0) > 0;
            }
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception ignored) {

            }
        }
        return result;
    }

    public static String getAccountNumber(Context context) {
        return getMailboxStringValue(context, "account_info", "ACCOUNT_NUMBER");
    }

    public static String getPin(Context context) {
        return getMailboxStringValue(context, "account_info", "PIN");
    }

    /**
     * The number is normalized to E.164 without extension parts before it is stored, so later
     * comparisons in isNumberMatchingAccount parse a consistent format.
     */
    public static void saveLoginNumber(Context context, String loginNumber) {
        if (SharedState.debugEnabled) {
            Logger3.verbose(TAG, "saveLoginNumber(): " + (loginNumber == null ? "null" : loginNumber));
        }
        // Writes every user_credentials row. If clearUserCredentialsTable has not left a row
        // behind and no row exists, nothing is stored.
        updateRowsByColumn(context, "user_credentials",
                "login_number", PhoneParserProvider.formatE164WithoutExtended(loginNumber), null);
    }

    /**
     * Reads from user_credentials without a mailbox filter, so the value is the first row's
     * regardless of the selected mailbox.
     */
    public static String getLoginNumber(Context context) {
        return getStringValue(context, "user_credentials", "login_number");
    }

    public static void saveLoginExt(Context context, String loginExt) {
        if (SharedState.debugEnabled) {
            Logger3.verbose(TAG, "saveLoginExt(): " + (loginExt == null ? "null" : loginExt));
        }
        updateRowsByColumn(context, "user_credentials",
                "login_ext", loginExt, null);
    }

    public static String getLoginExt(Context context) {
        return getStringValue(context, "user_credentials", "login_ext");
    }

    /**
     * Stored as given; reads come back through getPassword and yield "" when the column is null.
     */
    public static void savePassword(Context context, String password) {
        updateRowsByColumn(context, "user_credentials", "password", password, null);
    }

    public static String getPassword(Context context) {
        return getStringValue(context, "user_credentials", "password");
    }

    public static void saveSipPassword(Context context, String password) {
        updateRowsByColumn(context, "user_credentials", "sip_password", password, null);
    }

    public static void saveSipUsername(Context context, String userName) {
        updateRowsByColumn(context, "user_credentials", "sip_username", userName, null);
    }

    public static String getSipPassword(Context context) {
        return getStringValue(context, "user_credentials", "sip_password");
    }

    public static String getSipUsername(Context context) {
        return getStringValue(context, "user_credentials", "sip_username");
    }

    /**
     * Blanks the PASSWORD column of every account_info row, since no mailbox selection is passed.
     */
    public static void clearPassword(Context context) {
        updateRowsByColumn(context, "account_info", "PASSWORD", "", null);
    }

    public static String getLoginIpAddress(Context context) {
        return getStringValue(context,
                "user_credentials", "login_ip_address");
    }

    public static String getLoginRequestId(Context context) {
        return getStringValue(context,
                "user_credentials", "login_request_id");
    }

    public static String getLoginHash(Context context) {
        return getStringValue(context,
                "user_credentials", "login_hash");
    }

    public static String getTierId(Context context) {
        return getStringValue(context,
                "user_credentials", "tier_id");
    }

    /**
     * Forces the next getRestServerVersion call to query the provider.
     */
    public static void clearRestServerVersionCache() {
        cachedRestServerVersion = null;
    }

    /**
     * Writes only when the version differs from the current one, and drops the cache first so the
     * next read reflects the stored value.
     */
    public static void saveRestServerVersion(Context context, String serverVersion) {
        // getRestServerVersion never returns null, so equals is safe here even when nothing is
        // stored; a null serverVersion simply compares as different.
        if (!getRestServerVersion(context).equals(serverVersion)) {
            clearRestServerVersionCache();
            setValueForMailbox(context, "service_info", "REST_SERVER_VERSION", serverVersion);
        }
    }

    public static String getRestServerVersion(Context context) {
        // An empty cache triggers a fresh query, so an unset version is re-queried on every call
        // until one is saved.
        if (TextUtils.isEmpty(cachedRestServerVersion)) {
            cachedRestServerVersion = getMailboxStringValue(context, "service_info", "REST_SERVER_VERSION");
        }
        return cachedRestServerVersion;
    }

    public static String getUserIdCredential(Context context) {
        return getStringValue(context, "user_credentials", "userId");
    }

    public static String getUserId(Context context) {
        return getMailboxStringValue(context, "account_info", "USER_ID");
    }

    /**
     * True only when the AGENT column parses to exactly 1. Unset gives false; non-numeric text
     * throws.
     */
    public static boolean isAgent(Context context) {
        String agent = getMailboxStringValue(context, "account_info", "AGENT");
        return !TextUtils.isEmpty(agent) && Integer.parseInt(agent) == 1;
    }

    public static void saveRingoutAnotherPhone(Context context, String phoneNumber) {
        saveRingoutAnotherPhoneWithEncoding(context, phoneNumber, true);
    }

    /**
     * With needEncoding, the number is normalized to E.164 without extension before it is stored;
     * otherwise it is written as given.
     */
    public static void saveRingoutAnotherPhoneWithEncoding(Context context, String phoneNumber, boolean needEncoding) {
        if (SharedState.debugEnabled) {
            Logger3.verbose(TAG, "saveRingoutAnotherPhone(): " + (phoneNumber == null ? "null" : phoneNumber));
        }
        if (needEncoding) {
            setValueForMailbox(context, "account_info",
                    "RINGOUT_ANOTHER_PHONE", PhoneParserProvider.formatE164WithoutExtended(phoneNumber));
        } else {
            setValueForMailbox(context, "account_info",
                    "RINGOUT_ANOTHER_PHONE", phoneNumber);
        }
    }

    public static String getRingoutAnotherPhone(Context context) {
        return getMailboxStringValue(context, "account_info", "RINGOUT_ANOTHER_PHONE");
    }

    public static String getCustomPhoneNumber(Context context) {
        return getMailboxStringValue(context, "account_info", "CUSTOM_NUMBER");
    }

    /**
     * Caches the raw number; formatting happens only when it is read.
     */
    public static void saveLastCallNumber(Context context, String phoneNumber) {
        if (SharedState.debugEnabled) {
            Logger3.verbose(TAG, "saveLastCallNumber(): " + (phoneNumber == null ? "null" : phoneNumber));
        }
        // The cache is set before the write, so getLastCallNumber serves this number even if the
        // provider update or insert fails.
        cachedLastCallNumber = phoneNumber;
        setValueForMailbox(context, "account_info", "LAST_CALL_NUMBER", phoneNumber);
    }

    /**
     * The stored number is raw, so every read, cached or not, is passed through
     * formatLocalCanonical before it is returned.
     */
    public static String getLastCallNumber(Context context) {
        if (null != cachedLastCallNumber) {
            return PhoneParserProvider.formatLocalCanonical(cachedLastCallNumber);
        }
        // After a database read the cache holds the stored string, "" included, so later calls do
        // not query again even when nothing was stored.
        cachedLastCallNumber = getMailboxStringValue(context, "account_info", "LAST_CALL_NUMBER");
        return PhoneParserProvider.formatLocalCanonical(cachedLastCallNumber);
    }

    /**
     * Stored as "1" or "0" for the current mailbox.
     */
    public static void setConfirmConnection(Context context, boolean confirmConnection) {
        Logger3.verbose(TAG, "setConfirmConnection(): " + confirmConnection);
        setValueForMailbox(context, "account_info", "CONFIRM_CONNECTION", confirmConnection ? "1" : "0");
    }

    public static boolean isConfirmConnection(Context context) {
        String connection = getMailboxStringValue(context, "account_info", "CONFIRM_CONNECTION");
        // Unset counts as confirmed, so connection confirmation is on until something explicitly
        // stores "0".
        return TextUtils.isEmpty(connection) || Integer.parseInt(connection) != 0;
    }

    public static void setRingoutMode(Context context, int mode) {
        Logger3.verbose(TAG, "setRingoutMode(): " + mode);
        setValueForMailbox(context, "account_info", "RINGOUT_MODE", String.valueOf(mode));
    }

    public static int getRingoutMode(Context context) {
        String rcmode = getMailboxStringValue(context, "account_info", "RINGOUT_MODE");
        // Unset maps to ringout mode 0; a stored value must parse as an int.
        return TextUtils.isEmpty(rcmode) ? 0 : Integer.parseInt(rcmode);
    }

   public static String getSetupWizardState(Context context) {
        return getMailboxStringValue(context, "account_info", "SETUP_WIZARD_STATE");
    }

    public static String getBrandId(Context context) {
        return getMailboxStringValue(context, "account_info", "BRAND_ID");
    }

    public static String getBrandName(Context context) {
        return getMailboxStringValue(context, "account_info", "BRAND_NAME");
    }

    /**
     * Empty counts as not loaded, so an unset VOIP_SETTINGS column is queried on every call.
     */
    private static String getVoipSettings(Context context) {
        if (TextUtils.isEmpty(cachedVoipSettings)) {
            cachedVoipSettings = getMailboxStringValue(context, "account_info", "VOIP_SETTINGS");
        }
        return cachedVoipSettings;
    }

    // VoIP flags: 1 UserVoIP, 2 UserWiFi, 4 User3g4g, 8 UserIncoming, 16 SipFlagHttpReg, 32 Env, 64 Acc
    private static boolean isVoipSettingEnabled(Context context, long function, long[] requiredFlags) {
        // Tests whether the bit function is set in the VoIP mask and, when it is, whether each
        // positive bit in requiredFlags is also set. The stored mask is used when present,
        // otherwise EnvConfig.voipCallingFlags.
        boolean res = false;
        String voipSettings;

        voipSettings = getVoipSettings(context);
        Logger2.debug(TAG, "isVoipSettingEnabled(): VoIP settings:" + voipSettings);

        // With nothing stored for the mailbox, for instance before the first account sync or with
        // no mailbox selected, the build-time defaults from EnvConfig decide.
        if (TextUtils.isEmpty(voipSettings)) {
            // Example: with voipCallingFlags 49 (32+16+1) and function 16, 49 & 16 = 16, so res is
            // true.
            res = (EnvConfig.voipCallingFlags & function) != 0;
        } else {
            // A stored value that is not a decimal long makes Long.parseLong throw
            // NumberFormatException up to the caller.
            res = (Long.parseLong(voipSettings) & function) != 0;
        }

        // Required flags are checked only if the main bit is set; a null array means "no further
        // conditions".
        if (res && null != requiredFlags) {
            for (long flag : requiredFlags) {
                // Non-positive entries are skipped, so a 0 in requiredFlags never vetoes the
                // result.
                if (flag > 0) {
                    if (TextUtils.isEmpty(voipSettings)) {
                        res &= (flag & EnvConfig.voipCallingFlags) != 0;
                    } else {
                        res &= (flag & Long.parseLong(voipSettings)) != 0;
                    }
                }
                // Example: stored "48" (32+16) with function 16 and required {1, 32, 64}: bit 16
                // is set, but 48 & 1 = 0, so res becomes false and the loop stops at the first
                // flag.
                if (!res) {
                    break;
                }
            }
        }

        Logger2.debug(TAG, "isVoipSettingEnabled(): Function:" + function + " Result:" + res);
        return res;
    }

    /**
     * The 911 terms must be accepted for the brand first. Then bit 16 must be set together with
     * bits 1, 32 and 64, for example mask 113 = 64+32+16+1 passes.
     */
    public static boolean isVoipEnabledForTos(Context context) {
        final GeneralSettings generalSettings = GeneralSettings.getInstance();
        String brandId = UserInfoUtils.getBrandId2(context);

        // The brand id comes from UserInfoUtils.getBrandId2, and the acceptance record is kept per
        // brand in GeneralSettings.
        if (!generalSettings.isTos911Accepted(brandId)) {
            Logger3.error(TAG, "Tos 911 does not accept, VoIP not enabled.");
            return false;
        }

        return isVoipSettingEnabled(context, 16L, new long[] {1L, 32L, 64L});
    }

    /**
     * Like isVoipEnabledForTos but without the bit 1 requirement: with the terms accepted, bits
     * 16, 32 and 64 must all be set, so mask 112 passes.
     */
    public static boolean isVoipEnabledForEnvAcc(Context context) {
        final GeneralSettings generalSettings = GeneralSettings.getInstance();
        String brandId = UserInfoUtils.getBrandId2(context);

        if (generalSettings.isTos911Accepted(brandId)) {
            return isVoipSettingEnabled(context, 16L, new long[] {
                    32L,
                    64L
            });
        }

        return false;
    }

    /**
     * The same bit test as isVoipEnabledForEnvAcc (16 with 32 and 64) but without the terms check.
     */
    public static boolean isVoipEnabledEnvAccSipFlagHttpReg(Context context) {
        long[] requiredFlags = new long[] {
                32L,
                64L
        };
        Logger3.info(TAG, "isVoipEnabled_Env_Acc_SipFlagHttpReg() -> isVoipSettingEnabled()");
        return isVoipSettingEnabled(context, 16L, requiredFlags);
    }

    /**
     * Bit 64 must be set together with bit 32; for example 96 passes and 64 alone fails.
     */
    public static boolean isVoipAccountFlagEnabled(Context context) {
        long[] requiredFlags = new long[] {
                32L
        };
        return isVoipSettingEnabled(context, 64L, requiredFlags);
    }

    /**
     * isVoipAccountFlagEnabled gated by the brand's 911 terms acceptance; false when they are not
     * accepted.
     */
    public static boolean isVoipAccountEnabledForTos(Context context) {
        final GeneralSettings generalSettings = GeneralSettings.getInstance();
        String brandId = UserInfoUtils.getBrandId2(context);

        if (generalSettings.isTos911Accepted(brandId)) {
            long[] requiredFlags = new long[] {
                    32L
            };
            return isVoipSettingEnabled(context, 64L, requiredFlags);
        }
        return false;
    }

    /**
     * A single-bit test of bit 16 without further conditions.
     */
    public static boolean isVoipSipFlagEnabled(Context context) {
        return isVoipSettingEnabled(context, 16L, null);
    }

    /**
     * A single-bit test of bit 32.
     */
    public static boolean isVoipEnvEnabled(Context context) {
        return isVoipSettingEnabled(context, 32L, null);
    }

    /**
     * A single-bit test of bit 64.
     */
    public static boolean isVoipAccountEnabled(Context context) {
        return isVoipSettingEnabled(context, 64L, null);
    }

    /**
     * Delegates straight to GeneralSettings for the current brand, without reading the VoIP mask.
     */
    public static boolean isTosAccepted911(Context context) {
        return GeneralSettings.getInstance().isTos911Accepted(UserInfoUtils.getBrandId2(context));
    }

    /**
     * A single-bit test of bit 1.
     */
    public static boolean isUserVoipEnabled(Context context) {
        return isVoipSettingEnabled(context, 1L, null);
    }

    /**
     * A single-bit test of bit 2.
     */
    public static boolean isUserWifiVoipEnabled(Context context) {
        return isVoipSettingEnabled(context, 2L, null);
    }

    /**
     * A single-bit test of bit 4.
     */
    public static boolean isUser3g4gVoipEnabled(Context context) {
        return isVoipSettingEnabled(context, 4L, null);
    }

    /**
     * Requires bits 32, 64 and 16, accepted terms, and at least one of bits 1 or 8. The && chain
     * stops at the first false test, so later checks, including the terms lookup, may not run.
     */
    public static boolean isVoipFullyEnabled(Context context) {
        return isVoipEnvEnabled(context) &&
               isVoipAccountEnabled(context) &&
               isVoipSipFlagEnabled(context) &&
               isTosAccepted911(context) &&
               (isUserVoipEnabled(context) || isUserIncomingCallsEnabled(context));
    }

    /**
     * A single-bit test of bit 8.
     */
    public static boolean isUserIncomingCallsEnabled(Context context) {
        return isVoipSettingEnabled(context, 8L, null);
    }

    /**
     * A single-bit test of bit 128, a bit that none of the setters, traces or notification labels
     * here name.
     */
    public static boolean isVoipFlag128Enabled(Context context) {
        return isVoipSettingEnabled(context, 128L, null);
    }

    // Sets or clears one VoIP settings flag in the DB
    private static void setVoipSettingFlag(Context context, boolean enable, long index) {
        // Reads the mask through the cache; the write below clears that cache so the next reader
        // sees the new mask.
        String voipSettings = getVoipSettings(context);
        // With no stored mask there is nothing to update, and the change is dropped: EnvConfig
        // defaults are never copied into the database here.
        if (TextUtils.isEmpty(voipSettings)) {
            Logger2.debug(TAG, "setVoipSettings(): query returns empty string");
            return;
        }

        Logger3.info(TAG, "setVoipSettings(): VoIP settings:" + voipSettings + " Function:" +
                index + " Value:" + enable);
        // Example: mask 49 (32+16+1). Enabling bit 4 gives 49 | 4 = 53; disabling bit 1 gives 49 &
        // ~1 = 48.
        long flags = Long.parseLong(voipSettings);
        if (enable) {
            flags |= index;
        } else {
            flags &= ~index;
        }

        String flagsString = Long.toString(flags);
        // Written as a decimal string for the current mailbox, the same form isVoipSettingEnabled
        // parses back.
        setValueForMailbox(context, "account_info", "VOIP_SETTINGS", flagsString);
        // Without this, readers would keep seeing the old cached mask until resetCachedValues or
        // another write.
        clearVoipSettingsCache();
        Logger3.info(TAG, "setVoipSettings: VoIP settings:" + flagsString + " details:" + getVoipSettingsStatesTrace(context));
    }

    /**
     * Flips bit 1 and then broadcasts VoIPCallingChange with the requested state, sent even when
     * the flag write was skipped because no mask was stored.
     */
    public static void setVoipSwitchedOnUserVoip(Context context, boolean enable) {
        Logger3.info(TAG, "setVoipSwitchedOn_UserVoip(" + enable + ")...");
        setVoipSettingFlag(context, enable, 1L);
        Intent intent = new Intent("com.ixlevan.android.intent.action.VoIPCallingChange");
        intent.putExtra("isVoipOn",enable);
        // This broadcast carries no permission, unlike VOIP_CONFIGURATION_CHANGED, which is
        // limited to holders of the internal permission.
        context.sendBroadcast(intent);
    }

    /**
     * Builds a changed-flags mask and broadcasts it through notifyVoipSettingsChanged. Bit 1 is
     * included only when the stored UserVoIP state differs from enable; bits 4 and 8 are included
     * whenever they are currently on.
     */
    public static void notifyUserVoipFlagsChanged(Context context, boolean enable) {
        boolean oldUserVoipEnabled = isUserVoipEnabled(context);
        boolean newUserVoipEnabled = enable;

        long userFlags = 0;

        // The comparison uses the stored mask as it is now, so this must run before any write of
        // bit 1 for the difference to show.
        if (oldUserVoipEnabled != newUserVoipEnabled) {
            userFlags |= 1L;
        }

        if (RcmProviderHelper.isUser3g4gVoipEnabled(context)) {
            userFlags |= 4L;
        }

        if (RcmProviderHelper.isUserIncomingCallsEnabled(context)) {
            userFlags |= 8L;
        }

        // When no bit ended up set, no broadcast goes out.
        if (userFlags > 0) {
            notifyVoipSettingsChanged(context, userFlags);
        }
    }

    /**
     * Sets bit 1 like setVoipSwitchedOnUserVoip but sends no VoIPCallingChange broadcast.
     */
    public static void setUserVoipFlag(Context context, boolean enable) {
        Logger3.info(TAG, "setVoipSwitchedOn_UserVoip2(" + enable + ")...");
        setVoipSettingFlag(context, enable, 1L);
    }

    public static void setVoipSwitchedOnUserWifi(Context context, boolean enable) {
        Logger3.info(TAG, "setVoipSwitchedOn_UserWifi(" + enable + ")...");
        setVoipSettingFlag(context, enable, 2L);
    }

    /**
     * Writes bit 4 and, when immediateNotification is true, broadcasts a change with only bit 4
     * set. The broadcast does not depend on whether the write happened.
     */
    public static void setUser3g4gVoipFlag(Context context, boolean enable, boolean immediateNotification) {
        Logger3.info(TAG, "setVoipSwitchedOn_User3g4g(" + enable + ")...");

        setVoipSettingFlag(context, enable, 4L);

        long userFlags = 0;
        userFlags |= 4L;

        if (immediateNotification) {
            Logger3.warn(TAG, "setVoipSwitchedOn_User3g4g: User3g4g flags changed notification sent");
            notifyVoipSettingsChanged(context, userFlags);
        }
    }

    /**
     * Changes bit 4 without sending any broadcast.
     */
    public static void setUser3g4gVoipQuiet(Context context, boolean value) {
        setUser3g4gVoipFlag(context, value, false);
    }

    /**
     * UserIncomingCalls user VoIP setting
     */
    public static void setVoipSwitchedOnUserIncomingCalls(Context context, boolean enable) {
        // Writes bit 8 only; nothing is broadcast from here.
        Logger3.info(TAG, "setVoipSwitchedOn_UserIncomingCalls(" + enable + ")...");
        setVoipSettingFlag(context, enable, 8L);
    }

    /**
     * Checks the current VoIP flags states with the new ones, update the DB and send change notification
     * @param enableEnv enable VoIP in this app with environment flag
     * @param enableAcc enable VoIP in this app with account flag
     * @param immediateNotification send the change notification right away
     */
    public static void setVoipEnabledEnvAcc(Context context, boolean enableEnv, boolean enableAcc, boolean immediateNotification) {

        String sLog;

        // Each old state is read before any write, so the comparisons see the mask as it was
        // before this call.
        boolean oldEnvEnabled = isVoipEnvEnabled(context);
        boolean newEnvEnabled = enableEnv;
        boolean isEnv = oldEnvEnabled != newEnvEnabled;

        boolean oldAccEnabled = isVoipAccountEnabled(context);
        boolean newAccEnabled = enableAcc;
        boolean isAcc = oldAccEnabled != newAccEnabled;

        // When neither flag changes, nothing is written or broadcast.
        if (isEnv || isAcc) {
            sLog = "setVoipEnabled_Env_Acc: Env(" + enableEnv + ") Acc(" + enableAcc + ") notify(" + immediateNotification + ")";
            Logger3.verbose(TAG, sLog);

            long flags = 0;

            // Only the flags that changed are written and reported. Example: Env turns on while
            // Acc stays the same, so flags ends as 32.
            if (isEnv) {
                Logger3.warn(TAG, "setVoipEnabled_Env_Acc: Env flag changed (" + enableEnv + ")");
                setVoipSettingFlag(context, enableEnv, 32L);
                flags |= 32L;
            }

            if (isAcc) {
                Logger3.warn(TAG, "setVoipEnabled_Env_Acc: Acc flag changed (" + enableAcc + ")");
                setVoipSettingFlag(context, enableAcc, 64L);
                flags |= 64L;
            }

            // With immediateNotification false, the caller is left to announce the change, for
            // example through a later notifyVoipSettingsChanged call.
            if (immediateNotification) {
                Logger3.warn(TAG, "setVoipEnabled_Env_Acc: Env/Acc flags changed notification sent");
                notifyVoipSettingsChanged(context, flags);
            }
        }
    }

    /**
     * Sets the VoIP SIP flag
     */
    public static void setVoipEnabledSipFlagHttpReg(Context context, boolean enable) {
        // Writes bit 16 only; no broadcast follows.
        ReleaseLogger.verbose(TAG, "setVoipEnabled_SipFlagHttpReg(" + enable + ")...");
        setVoipSettingFlag(context, enable, 16L);
    }

    /**
     * Return states of the env/acc/flags as string
     */
    public static String getVoipSettingsStatesTrace(Context context) {
        // Starts from the EnvConfig defaults so that a failed read or parse below still yields a
        // trace.
        long currentVoipCallingFlags = EnvConfig.voipCallingFlags;

        // Any error while reading or parsing is logged and swallowed, because this string exists
        // only for logging.
        try {
            String currentVoipSettings = RcmProviderHelper.getVoipSettings(context);
            currentVoipCallingFlags = TextUtils.isEmpty(currentVoipSettings) ?
                    EnvConfig.voipCallingFlags :
                    Long.parseLong(currentVoipSettings);
        } catch (Throwable ex) {
            Logger3.error(TAG, "voipGetCurrentVoipSettingsStatesTrace error: " + ex.toString());
        }

        // Example output for mask 49: "CurrentVoIPSettings: Env(1) Acc(0) SipFlagHttpReg(1)
        // UserVoIP(1) UserWiFi(0) User3g4g(0) UserIncoming(0)". Bit 128 is not listed.
        String trace = "CurrentVoIPSettings: " +
                "Env" + hasVoipFlag(currentVoipCallingFlags, 32L) + " " +
                "Acc" + hasVoipFlag(currentVoipCallingFlags, 64L) + " " +
                "SipFlagHttpReg" + hasVoipFlag(currentVoipCallingFlags, 16L) + " " +
                "UserVoIP" + hasVoipFlag(currentVoipCallingFlags, 1L) + " " +
                "UserWiFi" + hasVoipFlag(currentVoipCallingFlags, 2L) + " " +
                "User3g4g" + hasVoipFlag(currentVoipCallingFlags, 4L) + " " +
                "UserIncoming" + hasVoipFlag(currentVoipCallingFlags, 8L);

        return trace;
    }

    /**
     * Renders a single bit as "(1)" or "(0)" for the trace string.
     */
    private static String hasVoipFlag(long effectiveFlags, long flag) {
        return (effectiveFlags & flag) != 0 ? "(1)" : "(0)";
    }

    /**
     * Logs which named bits are set in stateChangedFlags, then broadcasts the mask so receivers
     * can work out what changed. Example: 96 logs " Env Acc".
     */
    public static void notifyVoipSettingsChanged(Context context, long stateChangedFlags) {
        String changedValues = "ChangedVoIPFlags:";

        if ((stateChangedFlags & 32L) != 0) {
            changedValues += " Env";
        }
        if ((stateChangedFlags & 64L) != 0) {
            changedValues += " Acc";
        }
        if ((stateChangedFlags & 16L) != 0) {
            changedValues += " SipFlagHttpReg";
        }
        if ((stateChangedFlags & 1L) != 0) {
            changedValues += " UserVoIP";
        }
        if ((stateChangedFlags & 2L) != 0) {
            changedValues += " UserWiFi";
        }
        if ((stateChangedFlags & 4L) != 0) {
            changedValues += " User3g4g";
        }
        if ((stateChangedFlags & 8L) != 0) {
            changedValues += " UserIncoming";
        }

        Logger3.verbose(TAG, "voipSettingsChangedNotification(" +
                stateChangedFlags + ": " + changedValues + "; " +
                getVoipSettingsStatesTrace(context));

        try {
            // Send BROADCAST
            Intent intent = new Intent("com.ixlevan.android.intent.action.VOIP_CONFIGURATION_CHANGED");
            intent.putExtra("com.ixlevan.android.intent.extra.VOIP_CONF_STATE_CHANGED", stateChangedFlags);
            // Only receivers holding the internal permission get this broadcast, and the raw long
            // mask travels in the extra. Any failure to send is logged, not thrown.
            context.sendBroadcast(intent, "com.ixlevan.android.INTERNAL_PERMISSION");
        } catch (Throwable ex) {
            Logger3.errorWithException(TAG, "voipSettingsChangedNotification error: " + ex.toString(), ex);
        }
    }

    /**
     * Unset counts as enabled (default 1); any stored value other than 1, including 0, means
     * disabled.
     */
    public static boolean isRcmPollingEnabled(Context context) {
        int ret = getIntValue(context, "account_info", "RCM_POLLING_STATE", 1);
        return ret == 1;
    }

    public static void setRcmPollingEnabled(Context context, boolean isRestPollingEnable) {
        setValueForMailbox(context, "account_info",
                "RCM_POLLING_STATE", isRestPollingEnable ? "1" : "0");
    }

    public static void saveRcmLastMessageSent(Context context, long timestamp) {
        setValueForMailbox(context, "account_info", "RCM_LAST_MESSAGE_SENT", String.valueOf(timestamp));
    }

    public static long getRcmLastMessageSent(Context context) {
        return getLongValue(context, "account_info", "RCM_LAST_MESSAGE_SENT", 0);
    }

    public static void saveRcmLastPollTime(Context context, long timestamp) {
        setValueForMailbox(context, "account_info", "RCM_LAST_POLL_TIME", String.valueOf(timestamp));
    }

    public static long getRcmLastPollTime(Context context) {
        return getLongValue(context, "account_info", "RCM_LAST_POLL_TIME", 0);
    }

    /**
     * Serves the cached poll time; the first call loads it from the current mailbox's row, with 0
     * when unset.
     */
    public static long getRcmLastCallLogPollTime(Context context) {
        if (null != cachedCallLogPollTime) {
            return cachedCallLogPollTime;
        }

        // A loaded 0 is kept as a non-null Long, so an unset column is read only once per cache
        // lifetime.
        cachedCallLogPollTime = getLongValue(context, "account_info", "RCM_LAST_CALL_LOG_POLL_TIME", 0);
        return cachedCallLogPollTime;
    }


    public static long getRcmLastAdminCallLogPollTime(Context context) {
        if (null != cachedAdminCallLogPollTime) {
            return cachedAdminCallLogPollTime;
        }

        cachedAdminCallLogPollTime = getLongValue(context, "account_info", "RCM_LAST_REST_ADMIN_CALL_LOG_POLL_TIME", 0);
        return cachedAdminCallLogPollTime;
    }

    /**
     * The cache is updated before the write, so readers see the new time immediately.
     */
    public static void saveRcmLastCallLogPollTime(Context context, long timestamp){
        cachedCallLogPollTime = timestamp;
        setValueForMailbox(context, "account_info",
                "RCM_LAST_CALL_LOG_POLL_TIME", String.valueOf(timestamp));
    }

    public static void saveRcmLastAdminCallLogPollTime(Context context, long timestamp){
        cachedAdminCallLogPollTime = timestamp;
        setValueForMailbox(context,  "account_info",
                "RCM_LAST_REST_ADMIN_CALL_LOG_POLL_TIME", String.valueOf(timestamp));
    }

    public static void saveRcmLastAccountPollTime(Context context, long timestamp) {
        setValueForMailbox(context, "account_info", "RCM_LAST_ACCOUNT_POLL_TIME", String.valueOf(timestamp));
    }

    public static void saveRcmLastAccountApiPollTime(Context context, long timestamp) {
        setValueForMailbox(context, "account_info", "RCM_LAST_ACCOUNT_API_POLL_TIME", String.valueOf(timestamp));
    }

    public static void saveRcmLastConferencePollTime(Context context, long timestamp) {
        setValueForMailbox(context, "account_info", "RCM_LAST_CONFERENCE_POLL_TIME", String.valueOf(timestamp));
    }

    public static void saveRcmLastApiVersionPollTime(Context context, long timestamp) {
        setValueForMailbox(context, "account_info", "RCM_LAST_API_VERSION_POLL_TIME", String.valueOf(timestamp));
    }

    public static long getRcmLastAccountPollTime(Context context) {
        return getLongValue(context, "account_info", "RCM_LAST_ACCOUNT_POLL_TIME", 0);
    }

    public static long getRcmLastAccountApiPollTime(Context context) {
        return getLongValue(context, "account_info", "RCM_LAST_ACCOUNT_API_POLL_TIME", 0);
    }

    public static long getRcmLastRestServiceInfoPollTime(Context context) {
        return getLongValue(context, "account_info", "RCM_LAST_REST_SERVICEINFO_POLL_TIME", 0);
    }

    public static void saveRcmLastRestServiceInfoPollTime(Context context, long timestamp) {
        setValueForMailbox(context, "account_info", "RCM_LAST_REST_SERVICEINFO_POLL_TIME", String.valueOf(timestamp));
    }

    public static long getRcmLastConferencePollTime(Context context) {
        return getLongValue(context, "account_info", "RCM_LAST_CONFERENCE_POLL_TIME", 0);
    }

    public static long getRcmLastApiVersionPollTime(Context context) {
        return getLongValue(context, "account_info", "RCM_LAST_API_VERSION_POLL_TIME", 0);
    }

    /**
     * Takes an explicit mailboxId instead of the current one, so polling can be recorded for a
     * mailbox that is not selected. The log line adds a formatted form of the timestamp.
     */
    public static void saveRcmLastRestExtensionInfoPollTime(Context context, long timestamp, long mailboxId) {
        Logger3.info("[RC]RCMProviderHelperpoll", "setLastRestExtensionInfoPollTime: " + timestamp + " (" + BucketUtils.formatTimestamp(timestamp) + ")");
        // setValueForMailboxId updates the row for mailboxId and falls back to insertMailboxValue
        // when no row matched.
        setValueForMailboxId(context, mailboxId, "account_info", "RCM_LAST_REST_EXTENSION_INFO_POLL_TIME", String.valueOf(timestamp));
    }

    /**
     * The matching getter for the given mailboxId, with 0 when unset.
     */
    public static long getRcmLastRestExtensionInfoPollTime(Context context, long mailboxId) {
        return getLongValueForMailbox(context, "account_info", "RCM_LAST_REST_EXTENSION_INFO_POLL_TIME", mailboxId, 0);
    }

    public static void saveRcmLastRestGcmRegisterPollTime(Context context, long timestamp, long mailboxId) {
        Logger3.info("[RC]RCMProviderHelperpoll", "setLastRestGCMRegisterPollTime: " + timestamp + " (" + BucketUtils.formatTimestamp(timestamp) + ")");
        setValueForMailboxId(context, mailboxId, "account_info", "RCM_LAST_REST_GCM_REGISTER_POLL_TIME", String.valueOf(timestamp));
    }

    public static long getRcmLastRestGcmRegisterPollTime(Context context, long mailboxId) {
        return getLongValueForMailbox(context, "account_info", "RCM_LAST_REST_GCM_REGISTER_POLL_TIME", mailboxId, 0);
    }

    public static void saveRcmLastRestPhoneNumbersPollTime(Context context, long timestamp, long mailboxId) {
        Logger3.info("[RC]RCMProviderHelperpoll", "setLastRestPhoneNumbersPollTime: " + timestamp + " (" + BucketUtils.formatTimestamp(timestamp) + ")");
        setValueForMailboxId(context, mailboxId, "account_info", "RCM_LAST_REST_PHONE_NUMBERS_POLL_TIME", String.valueOf(timestamp));
    }

    public static long getRcmLastRestPhoneNumbersPollTime(Context context, long mailboxId) {
        return getLongValueForMailbox(context, "account_info", "RCM_LAST_REST_PHONE_NUMBERS_POLL_TIME", mailboxId, 0);
    }

    public static void saveRcmLastRestSpecialNumbersPollTime(Context context, long timestamp, long mailboxId) {
        Logger3.info("[RC]RCMProviderHelperpoll", "setLastRestPhoneNumbersPollTime: " + timestamp + " (" + BucketUtils.formatTimestamp(timestamp) + ")");
        setValueForMailboxId(context, mailboxId, "account_info", "RCM_LAST_REST_SPECIAL_NUMBERS_POLL_TIME", String.valueOf(timestamp));
    }

    public static long getRcmLastRestSpecialNumbersPollTime(Context context, long mailboxId) {
        return getLongValueForMailbox(context, "account_info", "RCM_LAST_REST_SPECIAL_NUMBERS_POLL_TIME", mailboxId, 0);
    }

    public static void saveRcmLastRestExtensionListPollTime(Context context, long timestamp, long mailboxId) {
        Logger3.info("[RC]RCMProviderHelperpoll", "setLastRestExtensionListPollTime: " + timestamp + " (" + BucketUtils.formatTimestamp(timestamp) + ")");
        setValueForMailboxId(context, mailboxId, "account_info", "RCM_LAST_REST_EXTENSION_LIST_POLL_TIME", String.valueOf(timestamp));
    }

    public static long getRcmLastRestExtensionListPollTime(Context context, long mailboxId) {
        return getLongValueForMailbox(context, "account_info", "RCM_LAST_REST_EXTENSION_LIST_POLL_TIME", mailboxId, 0);
    }

    public static void saveRcmLastRestFederatedAccountListPollTime(Context context, long timestamp, long mailboxId) {
        Logger3.info("[RC]RCMProviderHelperpoll", "setLastRestFederatedAccountListPollTime: " + timestamp + " (" + BucketUtils.formatTimestamp(timestamp) + ")");
        setValueForMailboxId(context, mailboxId, "account_info", "RCM_LAST_FEDERATED_ACOUNT_LIST_POLL_TIME", String.valueOf(timestamp));
    }

    public static long getRcmLastRestFederatedAccountListPollTime(Context context, long mailboxId) {
        return getLongValueForMailbox(context, "account_info", "RCM_LAST_FEDERATED_ACOUNT_LIST_POLL_TIME", mailboxId, 0);
    }

    public static void saveRcmLastRestDialingPlansPollTime(Context context, long timestamp, long mailboxId) {
        Logger3.info("[RC]RCMProviderHelperpoll", "setLastRestDialingPlansPollTime: " + timestamp + " (" + BucketUtils.formatTimestamp(timestamp) + ")");
        setValueForMailboxId(context, mailboxId, "account_info", "RCM_LAST_REST_DIALING_PLANS_POLL_TIME", String.valueOf(timestamp));
    }

    public static long getRcmLastRestDialingPlansPollTime(Context context, long mailboxId) {
        return getLongValueForMailbox(context, "account_info", "RCM_LAST_REST_DIALING_PLANS_POLL_TIME", mailboxId, 0);
    }

    /**
     * True when the given mailbox has one or more special_number rows. A null cursor returns
     * false.
     */
    public static boolean hasSpecialNumber(Context context, long mailboxId) {
        boolean retValue = false;
        ContentResolver cr = context.getContentResolver();

        String[] projection = new String[]{
                "_id", "mailboxId"
        };

        Uri uri = UriHelper.buildProviderUriForMailbox("special_number", mailboxId);

        String selection = null;
        String selectionArgs[] = null;

        // No selection is passed, because the mailbox-specific URI already limits the rows.
        Cursor cursor = cr.query(uri, projection, selection, selectionArgs, null);
        if (cursor != null) {
            int count = cursor.getCount();
            Logger3.debug(TAG, ".SpecialNumberTable: mailboxId:" + mailboxId + "; count:" + count);
            cursor.close();
            retValue = (count > 0);
        }
        return retValue;
    }

    public static void saveRcmLastRestBlockedNumbersPollTime(Context context, long timestamp, long mailboxId) {
        Logger3.info("[RC]RCMProviderHelperpoll", "setLastRestBlockedNumbersPollTime: " + timestamp + " (" + BucketUtils.formatTimestamp(timestamp) + ")");
        setValueForMailboxId(context, mailboxId, "account_info", "RCM_LAST_REST_BLOCKED_NUMBERS_POLL_TIME", String.valueOf(timestamp));
    }

    public static long getRcmLastRestBlockedNumbersPollTime(Context context, long mailboxId) {
        return getLongValueForMailbox(context, "account_info", "RCM_LAST_REST_BLOCKED_NUMBERS_POLL_TIME", mailboxId, 0);
    }

    public static void saveRcmLastRestCallFlipPollTime(Context context, long timestamp, long mailboxId) {
        Logger3.info("[RC]RCMProviderHelperpoll", "setLastRestCallFlipPollTime: " + timestamp + " (" + BucketUtils.formatTimestamp(timestamp) + ")");
        setValueForMailboxId(context, mailboxId, "account_info", "RCM_LAST_REST_CALL_FLIP_POLL_TIME", String.valueOf(timestamp));
    }

    public static long getRcmLastRestCallFlipPollTime(Context context, long mailboxId) {
        return getLongValueForMailbox(context, "account_info", "RCM_LAST_REST_CALL_FLIP_POLL_TIME", mailboxId, 0);
    }

    /**
     * synchronized on the class, like the other SIP and transport accessors below, so these reads
     * and writes do not interleave with each other. The unsynchronized helpers are not covered.
     */
    public static synchronized String getSipProvider(Context context) {
        return getMailboxStringValue(context, "account_info", "URI_SIP_PROVIDER");
    }

    /**
     * Null or blank input is ignored, keeping the previous provider; otherwise the value is stored
     * trimmed, so "  sip.example  " becomes "sip.example".
     */
    public static synchronized void setSipProvider(Context context, String sipProvider) {
        if (sipProvider != null && sipProvider.trim().length() != 0) {
            setValueForMailbox(context, "account_info", "URI_SIP_PROVIDER", sipProvider.trim());
        }
    }

    public static synchronized String getSipOutboundProxy(Context context) {
        return getMailboxStringValue(context,
                "account_info", "URI_SIP_OUT_BOUND_PROXY");
    }

    public static synchronized String getSipOutboundProxyBackup(Context context) {
        return getMailboxStringValue(context,
                "account_info", "URI_SIP_OUT_BOUND_PROXY_BACKUP");
    }

    public static synchronized void setSipOutboundProxy(Context context, String sipOutboundProxy) {
        if (sipOutboundProxy != null && sipOutboundProxy.trim().length() != 0) {
            setValueForMailbox(context, "account_info",
                    "URI_SIP_OUT_BOUND_PROXY", sipOutboundProxy.trim());
        }
    }

    /**
     * Unlike the primary proxy setter, a null or blank backup clears the stored value to ""
     * instead of keeping the old one.
     */
    public static synchronized void setSipOutboundProxyBackup(Context context, String sipOutboundProxyBackup) {
        if (sipOutboundProxyBackup != null && sipOutboundProxyBackup.trim().length() != 0) {
            setValueForMailbox(context, "account_info",
                    "URI_SIP_OUT_BOUND_PROXY_BACKUP", sipOutboundProxyBackup.trim());
        } else {
            // Storing "" means getSipOutboundProxyBackup then reports no backup proxy.
            setValueForMailbox(context, "account_info",
                    "URI_SIP_OUT_BOUND_PROXY_BACKUP", "");
        }
    }

    public static synchronized String getSipOutboundProxyIpv6(Context context) {
        return getMailboxStringValue(context,
                "account_info", "URI_SIP_OUT_BOUND_PROXY_IPV6");
    }

    public static synchronized String getSipOutboundProxyIpv6Backup(Context context) {
        return getMailboxStringValue(context,
                "account_info", "URI_SIP_OUT_BOUND_PROXY_IPV6_BACKUP");
    }

    /**
     * Null or blank input is ignored, keeping the previous IPv6 proxy.
     */
    public static synchronized void setSipOutboundProxyIpv6(Context context, String sipOutboundProxyIpv6) {
        if (sipOutboundProxyIpv6 != null && sipOutboundProxyIpv6.trim().length() != 0) {
            setValueForMailbox(context, "account_info",
                    "URI_SIP_OUT_BOUND_PROXY_IPV6", sipOutboundProxyIpv6.trim());
        }
    }

    /**
     * As with the IPv4 backup, blank input clears the stored IPv6 backup to "".
     */
    public static synchronized void setSipOutboundProxyIpv6Backup(Context context, String sipOutboundProxyIpv6Backup) {
        if (sipOutboundProxyIpv6Backup != null && sipOutboundProxyIpv6Backup.trim().length() != 0) {
            setValueForMailbox(context, "account_info",
                    "URI_SIP_OUT_BOUND_PROXY_IPV6_BACKUP", sipOutboundProxyIpv6Backup.trim());
        } else {
            setValueForMailbox(context, "account_info",
                    "URI_SIP_OUT_BOUND_PROXY_IPV6_BACKUP", "");
        }
    }

    public static synchronized String getPreCallOptionsProxy(Context context) {
        return getMailboxStringValue(context, "account_info", "URI_PRE_CALL_OPTIONS_PROXY");
    }

    /**
     * Null or blank input is ignored; the value is stored trimmed.
     */
    public static synchronized void setPreCallOptionsProxy(Context context, String preCallOptionsProxy) {
        if (preCallOptionsProxy != null && preCallOptionsProxy.trim().length() != 0) {
            setValueForMailbox(context, "account_info", "URI_PRE_CALL_OPTIONS_PROXY", preCallOptionsProxy.trim());
        }
    }

    public static synchronized String getTransportType(Context context) {
        return getMailboxStringValue(context, "account_info", "TRANSPORT_TYPE");
    }

    /**
     * Null or blank input is ignored; the value is stored trimmed.
     */
    public static synchronized void setTransportType(Context context, String transportType) {
        if (transportType != null && transportType.trim().length() != 0) {
            setValueForMailbox(context, "account_info", "TRANSPORT_TYPE", transportType.trim());
        }
    }

    /**
     * Codecs with priority 0 are left out. The array is cut to the number kept and then sorted by
     * the codec comparator. Example: priorities iLBC 0, PCMU 2, PCMA 3, OPUS 1 give three codecs.
     * With no row, no saved priorities (iLBC's unset) or any error, the band defaults are returned
     * instead.
     */
    public static Codec[] loadCodecPriorities(final Context context, boolean wideBand) {
        Codec[] codecs;
        boolean loaded = false;

        // Room for six entries, although at most four codecs are placed; Arrays.copyOf below cuts
        // the array to the number actually placed.
        codecs = new Codec[6];

        // The same four-column layout is used for both bands; only the column names differ.
        String[] keys = wideBand ? wbCodecPriorityKeys : nbCodecPriorityKeys;
        Cursor cursor = null;
        try {
            // device_attrib is queried without a mailbox URI, so the first row of the table
            // supplies the priorities.
            cursor = context.getContentResolver().query(UriHelper.buildProviderUri("device_attrib"),
                    keys, null, null, null);
            // A null iLBC column is read as "no saved priorities" and leads to the band defaults,
            // even if the other columns hold values.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                int i = 0;
                // i counts placed codecs and doubles as the next free slot, so the placed entries
                // stay packed at the front of the array.
                int prio = cursor.getInt(0);
                // A priority of 0 means the codec is disabled and is left out; getInt on a null
                // column gives a value the provider's cursor decides.
                if (prio != 0) {
                    codecs[0] = Codec.iLBC;
                    codecs[0].setCurrentPriority(prio);
                    i++;
                }
                prio = cursor.getInt(1);
                if (prio != 0) {
                    codecs[i] = Codec.PCMU;
                    codecs[i].setCurrentPriority(cursor.getInt(1));
                    i++;
                }
                prio = cursor.getInt(2);
                if (prio != 0) {
                    codecs[i] = Codec.PCMA;
                    codecs[i].setCurrentPriority(cursor.getInt(2));
                    i++;
                }
                prio = cursor.getInt(3);
                if (prio != 0) {
                    codecs[i] = Codec.OPUS;
                    codecs[i].setCurrentPriority(cursor.getInt(3));
                    i++;
                }
                // Example: if only PCMU and OPUS have non-zero priorities, i is 2 and the array
                // becomes [PCMU, OPUS] before sorting.
                codecs = Arrays.copyOf(codecs, i);
                loaded = true;
            }
        } catch (Throwable t) {
            Logger3.error(TAG, "getCodec() failed: " + t.getMessage());
        }

        // The cursor is closed outside the try, so it is still closed after a caught exception.
        if (cursor != null) {
            cursor.close();
        }

        // The sort order comes from Codec.CodecInfoComparator, which compares the priorities just
        // set.
        if (loaded) {
            Arrays.sort(codecs, new Codec.CodecInfoComparator());
        } else {
            Logger3.error(TAG, "getCodec() failed: return defaults");
            // The defaults come from Codec for the requested band; an all-zero row still counts as
            // loaded and returns an empty array, not the defaults.
            codecs = wideBand ? Codec.getDefaultsForWideBand() : Codec.getDefaultsForNarrowBand();
        }

        return codecs;
    }

    /**
     * Always returns all four codecs, including those with priority 0, sorted by the comparator;
     * the band defaults are returned when no row or iLBC value exists or an error occurs.
     */
    public static Codec[] loadFixedCodecPriorities(final Context context, boolean wideBand) {
        boolean loaded = false;

        // Exactly four slots, one for each key column, so the sort never meets a null entry.
        Codec[] codecs = new Codec[4];

        String[] keys = wideBand ? wbCodecPriorityKeys : nbCodecPriorityKeys;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(UriHelper.buildProviderUri("device_attrib"),
                    keys, null, null, null);
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                codecs[0] = Codec.iLBC;
                codecs[0].setCurrentPriority(cursor.getInt(0));
                codecs[1] = Codec.PCMU;
                codecs[1].setCurrentPriority(cursor.getInt(1));
                codecs[2] = Codec.PCMA;
                codecs[2].setCurrentPriority(cursor.getInt(2));
                codecs[3] = Codec.OPUS;
                codecs[3].setCurrentPriority(cursor.getInt(3));
                loaded = true;
            }
        } catch (Throwable t) {
            Logger3.error(TAG, "getCodec() failed: " + t.getMessage());
        }

        if (cursor != null) {
            cursor.close();
        }

        // Zero-priority codecs stay in the array; where they end up depends on
        // CodecInfoComparator.
        if (loaded) {
            Arrays.sort(codecs, new Codec.CodecInfoComparator());
        } else {
            Logger3.error(TAG, "getCodec() failed: return defaults");
            codecs = wideBand ? Codec.getDefaultsForWideBand() : Codec.getDefaultsForNarrowBand();
        }

        return codecs;
    }

    /**
     * Stores the codec's current priority under the column for its band. A null codec is logged
     * and ignored.
     */
    public static void setCodecPriority(Context context, Codec codec, boolean wideBand) {
        if (codec == null) {
            Logger3.warn(TAG, "setPriorityForCodec:null");
        } else {
            String key;

            Logger3.info(TAG, "setPriorityForCodec codec:" + codec.getTitle() +
                    ", prio:" + codec.getCurrentPriority() +
                    " for " + (wideBand ? "wide-band" : "narrow-band"));

            // Matching is by equals against the four known codecs; any other codec is logged and
            // not stored.
            if (codec.equals(Codec.iLBC)) {
                key = wideBand ? "wb_ilbc_prio" : "nb_ilbc_prio";
            } else if (codec.equals(Codec.PCMU)) {
                key = wideBand ? "wb_pcmu_prio" : "nb_pcmu_prio";
            } else if (codec.equals(Codec.PCMA)) {
                key = wideBand ? "wb_pcma_prio" : "nb_pcma_prio";
            } else if (codec.equals(Codec.OPUS)) {
                key = wideBand ? "wb_opus_prio" : "nb_opus_prio";
            } else {
                Logger3.warn(TAG, "setPriorityForCodec : no codec to be set");
                return;
            }
            // Written with setValueForMailbox, so the row is matched by the current mailboxId,
            // while the loaders read device_attrib through the provider URI without a mailbox.
            setValueForMailbox(context, "device_attrib",
                    key, String.valueOf(codec.getCurrentPriority()));
        }
    }

    /**
     * Unset counts as not included; any non-zero number counts as included.
     */
    public static boolean isEdgeIncludedInMobVoip(Context context) {
        String incMobVoip = getStringValue(context,
                "device_attrib", "edge_incl_mob_voip");

        return !TextUtils.isEmpty(incMobVoip) && Integer.parseInt(incMobVoip) != 0;
    }

    /**
     * Stored as "1" or "0" with a mailboxId filter; an insert follows when no row of the current
     * mailbox matched.
     */
    public static void setEdgeIncludedInMobVoip(Context context, boolean includedInMobVoip) {
        Logger3.info(TAG, "includeEDGEintoMobVoIP(): " + includedInMobVoip);
        setValueForMailbox(context, "device_attrib",
                "edge_incl_mob_voip", String.valueOf(includedInMobVoip ? "1" : "0"));
    }

    /**
     * Unset counts as false; any non-zero number counts as true.
     */
    public static boolean isAlwaysPartialLockForStack(Context context) {
        String alwaysPartialLock = getStringValue(context,
                "device_attrib", "always_partial_lock_for_stack");
        return !TextUtils.isEmpty(alwaysPartialLock) && Integer.parseInt(alwaysPartialLock) != 0;
    }

    public static void setAlwaysPartialLockForStack(Context context, boolean alwaysPartialLock) {
        Logger3.info(TAG, "setAlwaysCPULockForSIPstack(): " + alwaysPartialLock);
        setValueForMailbox(context, "device_attrib",
                "always_partial_lock_for_stack", String.valueOf(alwaysPartialLock ? "1" : "0"));
    }

    /**
     * Reads column param of sync_status; unset gives 0 and non-numeric text throws.
     */
    public static int getSyncStatus(Context context, String param) {
        int result;
        String status = getStringValue(context, "sync_status", param);

        if (TextUtils.isEmpty(status)) {
            result = 0;
        } else {
            result = Integer.parseInt(status);
        }
        return result;
    }

    public static String getFirstName(Context context) {
        return getMailboxStringValue(context,
                "account_info", "FIRST_NAME");
    }

    public static String getLastName(Context context) {
        return getMailboxStringValue(context,
                "account_info", "LAST_NAME");
    }

    /**
     * Joins the trimmed first and last names of the given mailbox with one space. With
     * throwException true, a missing or empty result raises IllegalStateException instead of
     * returning it.
     */
    public static String getUserName(Context context, long mailboxId, boolean throwException) {
        String userName = null;
        Cursor cursor = null;
        Uri uri = UriHelper.buildProviderUriForMailbox("account_info", mailboxId);

        try {
            cursor = context.getContentResolver().query(uri, contactNameColumns, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String firstName = cursor.getString(0);
                String lastName = cursor.getString(1);
                // Example: first " Ann " and last "Lee " give "Ann Lee"; first null and last "Lee"
                // give " Lee", trimmed to "Lee".
                StringBuilder sb = new StringBuilder();
                if (firstName != null) {
                    sb.append(firstName.trim());
                }
                // The separator is added only when a last name exists, so a first name alone has
                // no trailing space.
                if (lastName != null) {
                    sb.append(' ');
                    sb.append(lastName.trim());
                }
                // The final trim removes the leading space left when only the last name is
                // present, and yields "" when both names are blank.
                userName = sb.toString().trim();
            }
        } catch (Throwable ignored) {
            // query errors leave the name unresolved
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // A query error leaves userName null, so it ends up here too when throwException is set.
        if (throwException && ((userName == null) || (userName.length() < 1))) {
            throw new IllegalStateException("No user name");
        }

        return userName;
    }

    /**
     * Counts every extensions row of the current mailbox; 0 on error.
     */
    public static int getExtensionsCount(Context context) {
        return getRecordsCount(context, "extensions", null);
    }

    /**
     * Counts the current mailbox's extensions marked starred=1.
     */
    public static int getStarredExtensionsCount(Context context) {
        return getRecordsCount(context,
                "extensions", "starred=1");
    }

    /**
     * Uses the provider's MAX aggregate on sort to give the highest sort value in cloud_favorites
     * for the current mailbox.
     */
    public static int getCloudFavoritesMaxSort(Context context) {
        return getIntFromQuery(context, "cloud_favorites",
                new String[]{"MAX(sort)"}, null);
    }

    public static int getCloudFavoritesCount(Context context) {
        return getRecordsCount(context, "cloud_favorites", null);
    }

    /**
     * Folder 0 rows that are not placeholder "more records" items; getFolderCallLogCount does the
     * same for folder 1.
     */
    public static int getInboxCallLogCount(Context context) {
        return getRecordsCount(context, "call_log",
                "(RCM_FOLDER=0) AND (HAS_MORE_RECORD_ITEM=0)");
    }

    public static int getFolderCallLogCount(Context context) {
        return getRecordsCount(context, "call_log",
                "(RCM_FOLDER=1) AND (HAS_MORE_RECORD_ITEM=0)");
    }

    public static int getMessagesCount(Context context) {
        return getRecordsCount(context, "messages", null);
    }

    /**
     * Raw count of Status=1 messages, without the type and availability filters used by the unread
     * counters.
     */
    public static int getMessagesCountWithStatus1(Context context) {
        return getRecordsCount(context, "messages",
                "Status=1");
    }

    public static int getMessagesCountWithStatus0(Context context) {
        return getRecordsCount(context, "messages",
                "Status=0");
    }

    public static int getLocallyDeletedMessagesCount(Context context) {
        return getRecordsCount(context, "messages",
                "locally_deleted=1");
    }

    public static int getMessagesCountSyncStatus2(Context context) {
        return getRecordsCount(context, "messages",
                "sync_status=2");
    }

    public static int getMessagesCountSyncStatus1(Context context) {
        return getRecordsCount(context, "messages",
                "sync_status=1");
    }

    public static int getMessagesCountSyncStatus0(Context context) {
        return getRecordsCount(context, "messages",
                "sync_status=0");
    }

    /**
     * Kept in a dedicated SharedPreferences file rather than in the provider, so it does not
     * depend on a selected mailbox.
     */
    public static void saveHttpRegInstanceId(Context context, String instanceId) {
        if (SharedState.debugEnabled) {
            Logger3.verbose(TAG, "saveHttpRegInstanceId(" + instanceId + ")");
        }
        SharedPreferences prefs =
                context.getSharedPreferences("com.ixlevan.android.shared_preferences_instance_id_editor", Context.MODE_PRIVATE);
        // apply writes asynchronously, but later reads through the same SharedPreferences instance
        // already see the new value.
        prefs.edit().putString("com.ixlevan.android.shared_preferences_instance_id", instanceId).apply();
    }

    /**
     * Returns "" when no instance id has been saved.
     */
    public static String getHttpRegInstanceId(Context context) {
        SharedPreferences prefs =
                context.getSharedPreferences("com.ixlevan.android.shared_preferences_instance_id_editor", Context.MODE_PRIVATE);
        return prefs.getString("com.ixlevan.android.shared_preferences_instance_id", "");
    }

    /**
     * Unset gives 0.
     */
    public static long getHttpRegSipFlags(Context context) {
        return getLongValue(context, "account_info", "HTTP_REG_SIP_FLAGS", 0);
    }

    /**
     * Caches the Boolean and stores it as "1" or "0".
     */
    public static void setVoipUnavailable(Context context, boolean unavailable) {
        int value = unavailable ? 1 : 0;
        cachedVoipUnavailable = unavailable;
        setValueForMailbox(context, "account_info", "VOIP_UNAVAILABLE", String.valueOf(value));
    }

    /**
     * The cached Boolean wins; otherwise the stored value is read once and cached, and any number
     * above 0 means unavailable.
     */
    public static boolean isVoipUnavailable(Context context) {
        boolean result;

        if (null != cachedVoipUnavailable) {
            result = cachedVoipUnavailable;
        } else {
            String value = getMailboxStringValue(context, "account_info", "VOIP_UNAVAILABLE");
            // Unset or "0" gives false; non-numeric text makes parseInt throw.
            result = !TextUtils.isEmpty(value) && Integer.parseInt(value) > 0;
            cachedVoipUnavailable = result;
        }

        return result;
    }

    public static void setVoipCountryBlocking(Context context, boolean blocking) {
        int value = blocking ? 1 : 0;

        setValueForMailbox(context, "account_info",
                "VOIP_COUNTRY_BLOCKING", String.valueOf(value));
    }

    /**
     * Read from the database on every call, with no cache; values above 0 mean blocking.
     */
    public static boolean isVoipCountryBlocking(Context context) {
        boolean result;

        String value = getMailboxStringValue(context, "account_info", "VOIP_COUNTRY_BLOCKING");
        result = !TextUtils.isEmpty(value) && Integer.parseInt(value) > 0;

        return result;
    }

    /**
     * Reads one column for the currently selected mailbox. The result is never null: "" when no
     * mailbox is selected, when no row exists or when the column is null.
     */
    public static String getMailboxStringValue(Context context, String tableName, String property) {
        long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        String value;
        // A mailboxId of 0 is treated as "no mailbox selected", and the provider is not queried.
        if (mailboxId == 0) {
            value = "";
            Logger3.info(TAG, "simpleQueryWithMailboxId(); mailboxId none.");

        } else {
            // The mailbox-specific URI limits rows to that mailbox; the first returned row
            // supplies the value.
            value = queryStringValue(context, UriHelper.buildProviderUriForMailbox(tableName, mailboxId), property, null);
        }
        return value;
    }

    /**
     * Like getMailboxStringValue, but for an explicit mailboxId with no special handling of 0.
     */
    public static String getStringValueForMailbox(Context context, long mailboxId, String tableName, String property) {
        return queryStringValue(context, UriHelper.buildProviderUriForMailbox(tableName, mailboxId), property, null);
    }

    /**
     * Queries the table without any mailbox restriction and takes the first row.
     */
    public static String getStringValue(Context context, String tableName, String property) {
        return queryStringValue(context, UriHelper.buildProviderUri(tableName), property, null);
    }

    /**
     * Core single-value read used by every string getter. It returns the first row's value of
     * property, or "" when the context is null, there is no row or the value is null; query
     * exceptions propagate.
     */
    private static String queryStringValue(Context context, Uri uri, String property, String selection) {
        // A null context returns "" instead of failing, and the numeric callers turn that into
        // their defaults.
        if (context == null) {
            return "";
        }
        if (property != null && property.contains("password")) {
        }
        String str = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{property}, selection, null, null);
            // Only the first row is read; any further rows the provider returns are ignored.
            if (cursor != null && cursor.moveToFirst()) {
                str = cursor.getString(0);
                if (str == null) {
                    str = "";
                }
            } else {
                // No row behaves exactly like a null column, so callers cannot tell the two cases
                // apart.
                str = "";
            }
        } finally {
            // Errors while closing are swallowed, so they never replace the result or a query
            // exception.
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception ignored) {
            }
        }
        return str;
    }

    /**
     * Numeric read for an explicit mailbox. Empty text gives defaultValue; non-numeric text throws
     * NumberFormatException.
     */
    private static long getLongValueForMailbox(Context context, final String tableName,
                                               final String param, long mailboxId, long defaultValue) {
        final String valueString = queryStringValue(context, UriHelper.buildProviderUriForMailbox(tableName, mailboxId), param, null);
        final long value = TextUtils.isEmpty(valueString) ? defaultValue : Long.parseLong(valueString);
        return value;
    }

    /**
     * Numeric read for the current mailbox. Example: "" gives defaultValue, "1500" gives 1500,
     * "abc" throws.
     */
    private static long getLongValue(Context context, final String tableName, final String param, long defaultValue) {
        final String valueString = getMailboxStringValue(context, tableName, param);
        final long value = TextUtils.isEmpty(valueString) ? defaultValue : Long.parseLong(valueString);
        return value;
    }

    /**
     * int variant of getLongValue; a value outside int range or non-numeric text makes parseInt
     * throw.
     */
    private static int getIntValue(Context context, final String tableName, final String param, int defaultValue){
        final String valueString = getMailboxStringValue(context, tableName, param);
        final int value = TextUtils.isEmpty(valueString) ? defaultValue : Integer.parseInt(valueString);
        return value;
    }

    /**
     * Update table records with given value
     *
     * @return number of updated records
     */
    public static int updateRowsByColumn(Context context, String tableName, String property, String value, String selection) {
        // Uses the table URI without a mailbox, so only the selection decides which rows change; a
        // null selection changes every row.
        Uri uri = UriHelper.buildProviderUri(tableName);
        ContentValues values = new ContentValues();
        values.put(property, value);

        // Returns how many rows were changed. Callers such as setValueForMailbox treat 0 or less
        // as "no row yet" and insert.
        int count = context.getContentResolver().update(uri, values, selection, null);

        return count;
    }

    /**
     * Update table records with given value
     * records will be filtered by mailboxId and selection parameter
     * (see updateRowsByColumn method for more details)
     */
    public static int updateMailboxRows(Context context, String tableName, String property, String value, String selection) {
        // Example: with mailbox 7 and selection "starred=1", the filter becomes "mailboxId=7 AND
        // starred=1".
        String filter = "mailboxId=" + UserSettings.getInstanceFor(context).getCurrentMailboxId();
        return updateRowsByColumn(context, tableName, property, value,
                (TextUtils.isEmpty(selection) ? filter : filter + " AND " + selection));
    }

    /**
     * Update-then-insert: writes the column on the current mailbox's rows and adds a new row only
     * when no row was updated.
     */
    public static void setValueForMailbox(Context context, String tableName, String property, String value) {
        int updatedRows = updateRowsByColumn(context, tableName, property, value,
                "mailboxId=" + UserSettings.getInstanceFor(context).getCurrentMailboxId());
        // Every matching row is updated, so if a mailbox somehow has several rows, all of them
        // change.
        if (updatedRows <= 0) {
            insertMailboxValue(context, tableName, property, value);
        }
    }

    /**
     * The same update-then-insert pattern for an explicit mailboxId; the insert goes through
     * insertMailboxValue.
     */
    public static void setValueForMailboxId(Context context, long mailboxId, String tableName, String property, String value) {
        int updatedRows = updateRowsByColumn(context, tableName, property, value,
                "mailboxId=" + mailboxId);
        if (updatedRows <= 0) {
            insertMailboxValue(context, tableName, property, value);
        }
    }

    /**
     * Inserts a row holding only mailboxId and this one column. The mailboxId always comes from
     * the current selection in UserSettings, and the other columns get whatever the provider's
     * defaults are.
     */
    private static void insertMailboxValue(Context context, String tableName, String property, String value) {
        long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        ContentValues values = new ContentValues();
        values.put("mailboxId", mailboxId);
        values.put(property, value);
        Uri uri = UriHelper.buildProviderUri(tableName);

        context.getContentResolver().insert(uri, values);
    }

    /**
     * Deletes every row of the table, then inserts one row with a null _id, so single-row tables
     * always have a row that updateRowsByColumn can change.
     */
    private static void clearTable(Context context, String tableName) {
        ContentResolver cr = context.getContentResolver();
        Uri uri = UriHelper.buildProviderUri(tableName);
        cr.delete(uri, null, null);
        ContentValues values = new ContentValues(1);
        // putNull gives the insert a non-empty ContentValues, so the provider has a column to
        // write even though no real value is set.
        values.putNull("_id");
        cr.insert(uri, values);
    }

    /**
     * Counts the current mailbox's rows matching where. Any error, including a bad where clause,
     * is logged and gives 0.
     */
    public static int getRecordsCount(Context context, String tableName, String where) {
        int count = 0;
        try {
            Uri uri = UriHelper.buildProviderUriForMailbox(tableName, UserSettings.getInstanceFor(context).getCurrentMailboxId());
            // Projecting only _id keeps the cursor small, since only getCount is used.
            final Cursor cursor = context.getContentResolver().query(uri, new String[]{"_id"}, where, null, null);
            if (cursor != null) {
                count = cursor.getCount();
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Throwable ex) {
            Logger3.errorWithException(TAG, "getRecordsCount, error=", ex);
        }
        return count;
    }

    /**
     * Reads the first column of the first row as an int, 0 when there is no row or the cursor is
     * null. Unlike getRecordsCount, query exceptions propagate.
     */
    private static int getIntFromQuery(Context context, String tableName, String[] projection, String where) {
        int count = 0;
        Uri uri = UriHelper.buildProviderUriForMailbox(tableName, UserSettings.getInstanceFor(context).getCurrentMailboxId());
        final Cursor cursor = context.getContentResolver().query(uri, projection, where, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            count = cursor.getInt(0);
        }
        if (cursor != null) {
            cursor.close();
        }
        return count;
    }

    /**
     * The cached value wins. Otherwise the stored text is parsed, and an unset value ("") makes
     * parseLong throw, which is caught and gives 0. The result is cached either way.
     */
    public static long getMessagesLastSyncTimestamp(Context context){
        long value = 0;
        if (null != cachedMessagesLastSync) {
            return cachedMessagesLastSync;
        }
        final String str = getMailboxStringValue(context, "account_info", "RCM_MESSAGES_LAST_UPDATED_TIMESTAMP");
        if (str != null) {
            try {
                value = Long.parseLong(str);
            } catch (NumberFormatException ex) {
                Logger3.error(TAG, "getMessagesLastSync ");
            }
        }
        cachedMessagesLastSync = value;
        return cachedMessagesLastSync;
    }

    /**
     * A timestamp of 0 is written as System.currentTimeMillis(); the update has no selection and
     * touches every account_info row.
     */
    public static void saveMessagesLastSyncTimestamp(Context context, long timestamp){
        cachedMessagesLastSync = timestamp;
        updateRowsByColumn(context,"account_info",
                "RCM_MESSAGES_LAST_UPDATED_TIMESTAMP",
                String.valueOf(0 == timestamp ? System.currentTimeMillis() : timestamp), null);
    }

    /**
     * Not cached; parsed each call, with 0 when unset or non-numeric.
     */
    public static long getMessagesMaxIdInListSync(Context context){
        long value = 0;
        final String str = getMailboxStringValue(context, "account_info", "RCM_TEXT_MESSAGES_MAX_ID_IN_LIST_SYNC");
        if (str != null) {
            try {
                value = Long.parseLong(str);
            } catch (NumberFormatException ex) {
                Logger3.error(TAG, "getMessagesLastSync ");
            }
        }
        return value;
    }

    public static void saveMessagesMaxIdInListSync(Context context, long value){
        updateRowsByColumn(context,"account_info",
                "RCM_TEXT_MESSAGES_MAX_ID_IN_LIST_SYNC",
                String.valueOf(value), null);
    }

    /**
     * Counts unread type-1 messages in the current mailbox using the selection built by
     * buildMessagesSelection.
     */
    public static int getMessagesCountByType1(Context context) {
        return getRecordsCount(context,  "messages", buildMessagesSelection(context, 1));
    }

    public static int getMessagesCountByType2(Context context) {
        return getRecordsCount(context,  "messages", buildMessagesSelection(context, 2));
    }

    public static int getMessagesCountByType30(Context context) {
        return getRecordsCount(context,  "messages", buildMessagesSelection(context, 30));
    }

    /**
     * Returns the selection that counts unread messages of the given type
     */
    private static String buildMessagesSelection(Context context, int messageType) {
        // Builds a literal SQL selection with no bound arguments. All values come from int
        // constants or the int messageType, so nothing caller-supplied is spliced in as text.
        String ret = null;
        StringBuilder sb = new StringBuilder();
        switch (messageType) {
            case 1:
            case 2:
                // Types 1 and 2 produce, for example: "Status = 0 AND MsgType = 1 AND ( (
                // locally_deleted = 0 AND RCM_REST_API = 0 ) OR ( REST_availability = 0 AND
                // RCM_REST_API = 1 ) )".
                ret = sb.append("Status")
                        .append(" = ").append(0)
                        .append(" AND ")
                        .append("MsgType")
                        .append(" = ").append(messageType)
                        .append(" AND ( ( ")
                        .append("locally_deleted").append(" = ").append(0)
                        .append(" AND ")
                        .append("RCM_REST_API").append(" = 0 )")
                        .append(" OR ( ")
                        .append("REST_availability").append(" = ").append(0)
                        .append(" AND ")
                        .append("RCM_REST_API").append(" = 1 ) )")
                        .toString();
                break;
            case 30:
                // Type 30 covers message types 10 and 20 together: "Status = 0 AND MsgType IN (
                // 10, 20) AND REST_availability = 0".
                ret = sb.append("Status")
                        .append(" = ").append(0)
                        .append(" AND ")
                        .append("MsgType")
                        .append(" IN ( ").append(10).append(", ").append(20).append(")")
                        .append(" AND ").append("REST_availability").append(" = ").append(0).toString();
                break;
            default:
                // Any other type is a programming error, so it throws instead of returning a
                // selection that matches nothing.
                throw new IllegalArgumentException("Wrong Messages Type: " + messageType);
        }
        return ret;
    }


    /**
     * Same cache-then-parse pattern as getMessagesLastSyncTimestamp, for the call log column.
     */
    public static long getCallLogLastSyncTimestamp(Context context){
        long value = 0;
        if (null != cachedCallLogLastSync) {
            return cachedCallLogLastSync;
        }
        final String str = getMailboxStringValue(context, "account_info", "RCM_CALL_LOG_LAST_UPDATED_TIMESTAMP");
        if (str != null) {
            try {
                value = Long.parseLong(str);
            } catch (NumberFormatException ex) {
                Logger3.error(TAG, "getCallLogLastSync ");
            }
        }
        cachedCallLogLastSync = value;
        return cachedCallLogLastSync;
    }

    /**
     * Same pattern for the admin call log timestamp; unset or non-numeric text gives 0.
     */
    public static long getAdminCallLogLastSyncTimestamp(Context context){
        long value = 0;
        if (null != cachedAdminCallLogLastSync) {
            return cachedAdminCallLogLastSync;
        }
        final String str = getMailboxStringValue(context, "account_info", "RCM_ADMIN_CALL_LOG_LAST_UPDATED_TIMESTAMP");
        if (str != null) {
            try {
                value = Long.parseLong(str);
            } catch (NumberFormatException ex) {
                Logger3.error(TAG, "getAdminCallLogLastSync ");
            }
        }
        cachedAdminCallLogLastSync = value;
        return cachedAdminCallLogLastSync;
    }

    /**
     * A timestamp of 0 is written as System.currentTimeMillis(); every account_info row is
     * updated.
     */
    public static void saveCallLogLastSyncTimestamp(Context context, long timestamp){
        cachedCallLogLastSync = timestamp;
        updateRowsByColumn(context, "account_info",
                "RCM_CALL_LOG_LAST_UPDATED_TIMESTAMP",
                String.valueOf(0 == timestamp ? System.currentTimeMillis() : timestamp), null);
    }

    public static void saveAdminCallLogLastSyncTimestamp(Context context, long timestamp){
        cachedAdminCallLogLastSync = timestamp;
        updateRowsByColumn(context, "account_info",
                "RCM_ADMIN_CALL_LOG_LAST_UPDATED_TIMESTAMP",
                String.valueOf(0 == timestamp ? System.currentTimeMillis() : timestamp), null);
    }

    /**
     * Shared test for the per-mailbox boolean columns of service_extension_info: unset gives
     * false, any non-zero number gives true, and non-numeric text throws.
     */
    private static boolean isServiceExtensionFlagSet(Context context, long mailboxId, String field){
        final String response = getStringValueForMailbox(context, mailboxId, "service_extension_info", field);
        return !TextUtils.isEmpty(response) && Integer.parseInt(response) != 0;
    }

    /**
     * Stores booleans as "1"/"0" for the given mailbox; they round-trip through
     * isServiceExtensionFlagSet.
     */
    private static void setServiceExtensionFlag(Context context, long mailboxId, String field, boolean value){
        setValueForMailboxId(context, mailboxId, "service_extension_info", field, value ? "1" : "0");
    }

    /**
     * The same parse as isServiceExtensionFlagSet, applied to REST_IS_ADMIN.
     */
    public static boolean isAdmin(Context context, long mailboxId){
        final String str = getStringValueForMailbox(context, mailboxId, "service_extension_info", "REST_IS_ADMIN");
        return !TextUtils.isEmpty(str) && Integer.parseInt(str) != 0;
    }

    public static String getExtensionInfoId(Context context, long mailboxId) {
        String extensionInfoId = getStringValueForMailbox(context, mailboxId,
                "service_extension_info", "EXTENSION_INFO_ID");
        return extensionInfoId;
    }

    /**
     * Builds a ProfileImage from the mailbox's stored profile image columns, or returns null when
     * the URI or ETag is empty, for example when nothing was ever synced.
     */
    public static ProfileImage getProfileImage(Context context, long mailboxId){
        final String[] projection =  new String[]{
                "EXTENSION_PROFILE_IMAGE_URI",
                "EXTENSION_PROFILE_IMAGE_ETAG",
                "EXTENSION_PROFILE_IMAGE_LAST_MODIFIED",
                "EXTENSION_PROFILE_IMAGE_CONTENT_TYPE"};

        Uri uri = UriHelper.buildProviderUriForMailbox("service_extension_info", mailboxId);
        Cursor cursor = null;
        String pathUrl = "";
        String eTag = "";
        String lastModified = "";
        String contentType = "";
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            // Only the first row is read. A missing column gives getColumnIndex -1, which makes
            // getString throw into the catch below.
            if (cursor != null && cursor.moveToNext()) {
                pathUrl = cursor.getString(cursor.getColumnIndex("EXTENSION_PROFILE_IMAGE_URI"));
                eTag = cursor.getString(cursor.getColumnIndex("EXTENSION_PROFILE_IMAGE_ETAG"));
                lastModified = cursor.getString(cursor.getColumnIndex("EXTENSION_PROFILE_IMAGE_LAST_MODIFIED"));
                contentType = cursor.getString(cursor.getColumnIndex("EXTENSION_PROFILE_IMAGE_CONTENT_TYPE"));
            }
        }catch (Exception e){
            // On an error the fields already read keep their values, and only contentType is reset
            // to "".
            contentType = "";
        }
        finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception ignored) {
                }
            }
        }
        // A usable image needs both a location and an ETag; lastModified and contentType may be
        // empty.
        if (TextUtils.isEmpty(pathUrl) || TextUtils.isEmpty(eTag))
            return null;
        return new ProfileImage(pathUrl, eTag, lastModified, contentType);
    }

    public static boolean isSmsEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "SMS_ENABLED");
    }

    public static void setSmsEnabled(Context context, long mailboxId, boolean value){
        setServiceExtensionFlag(context, mailboxId, "SMS_ENABLED", value);
    }

    public static boolean isMmsEnabled(Context context, long mailboxId) {
        return isServiceExtensionFlagSet(context, mailboxId, "MMS_ENABLED");
    }

    public static void setMmsEnabled(Context context, long mailboxId, boolean value) {
        setServiceExtensionFlag(context, mailboxId, "MMS_ENABLED", value);
    }

    public static boolean isSmsReceivingEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "REST_SMSRECEIVING_ENABLED");
    }

    public static void setSmsReceivingEnabled(Context context, long mailboxId, boolean value){
        setServiceExtensionFlag(context, mailboxId, "REST_SMSRECEIVING_ENABLED", value);
    }

    public static boolean isPagerEnabled(Context context, long mailboxId) {
        return isServiceExtensionFlagSet(context, mailboxId, "PAGER_ENABLED");
    }

    public static void setPagerEnabled(Context context, long mailboxId, boolean value) {
        setServiceExtensionFlag(context, mailboxId, "PAGER_ENABLED", value);
    }

    public static boolean isPagerReceivingEnabled(Context context, long mailboxId) {
        return isServiceExtensionFlagSet(context, mailboxId, "REST_PAGERRECEIVING_ENABLED");
    }

    public static void setPagerReceivingEnabled(Context context, long mailboxId, boolean value) {
        setServiceExtensionFlag(context, mailboxId, "REST_PAGERRECEIVING_ENABLED", value);
    }

    public static boolean isSalesForceEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "REST_SALES_FORCE_ENABLED");
    }

    public static void setSalesForceEnabled(Context context, long mailboxId, boolean value){
        setServiceExtensionFlag(context, mailboxId, "REST_SALES_FORCE_ENABLED", value);
    }

    public static boolean isIntercomEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "REST_INTERCOM_ENABLED");
    }

    public static void setIntercomEnabled(Context context, long mailboxId, boolean value){
        setServiceExtensionFlag(context, mailboxId, "REST_INTERCOM_ENABLED", value);
    }

    public static boolean isPagingEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "REST_PAGING_ENABLED");
    }

    public static void setPagingEnabled(Context context, long mailboxId, boolean value){
        setServiceExtensionFlag(context, mailboxId, "REST_PAGING_ENABLED", value);
    }

    public static boolean isPresenceEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "PRESENCE_ENABLED");
    }

    public static void setPresenceEnabled(Context context, long mailboxId, boolean value){
        setServiceExtensionFlag(context, mailboxId, "PRESENCE_ENABLED", value);
    }

    public static boolean isRingoutEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "RINGOUT_ENABLED");
    }

    public static void setRingoutEnabled(Context context, long mailboxId, boolean value){
        setServiceExtensionFlag(context, mailboxId, "RINGOUT_ENABLED", value);
    }

    public static boolean isInternationalCallingEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "INTERNATIONAL_CALLING_ENABLED");
    }

    public static void setInternationalCallingEnabled(Context context, long mailboxId, boolean value){
        setServiceExtensionFlag(context, mailboxId, "INTERNATIONAL_CALLING_ENABLED", value);
    }

    public static boolean isDndEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "DND_ENABLED");
    }

    public static void setDndEnabled(Context context, long mailboxId, boolean value){
        setServiceExtensionFlag(context, mailboxId, "DND_ENABLED", value);
    }

    public static boolean isFaxEnabled(Context context, long mailboxId) {
        return isServiceExtensionFlagSet(context, mailboxId, "FAX_ENABLED");
    }

    public static void setFaxEnabled(Context context, long mailboxId, boolean value) {
        setServiceExtensionFlag(context, mailboxId, "FAX_ENABLED", value);
    }

    public static boolean isFaxReceivingEnabled(Context context, long mailboxId) {
        return isServiceExtensionFlagSet(context, mailboxId, "REST_FAXRECEIVING_ENABLED");
    }

    public static void setFaxReceivingEnabled(Context context, long mailboxId, boolean value) {
        setServiceExtensionFlag(context, mailboxId, "REST_FAXRECEIVING_ENABLED", value);
    }

    public static boolean isVoicemailEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "VOICEMAIL_ENABLED");
    }

    public static void setVoicemailEnabled(Context context, long mailboxId, boolean value){
        setServiceExtensionFlag(context, mailboxId, "VOICEMAIL_ENABLED", value);
    }

    public static boolean isVoipCallingEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "VOIPCALLING_ENABLED");
    }

    public static void setVoipCallingEnabled(Context context, long mailboxId, boolean value){
        setServiceExtensionFlag(context, mailboxId, "VOIPCALLING_ENABLED", value);
    }

    public static boolean isMobileVoipEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "REST_MOBILE_VOIP_ENABLED");
    }

    public static void setMobileVoipEnabled(Context context, long mailboxId, boolean value){
        setServiceExtensionFlag(context, mailboxId, "REST_MOBILE_VOIP_ENABLED", value);
    }

    public static boolean isMobileVoipEmergencyCallingEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "REST_MOBILE_VOIP_EMERGENCY_CALLING_ENABLED");
    }

    public static void setMobileVoipEmergencyCallingEnabled(Context context, long mailboxId, boolean value){
        setServiceExtensionFlag(context, mailboxId, "REST_MOBILE_VOIP_EMERGENCY_CALLING_ENABLED", value);
    }

    public static boolean isConferencingEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "CONFERENCING_ENABLED");
    }

    public static void setConferencingEnabled(Context context, long mailboxId, boolean value){
        setServiceExtensionFlag(context, mailboxId, "CONFERENCING_ENABLED", value);
    }

    public static boolean isVideoEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "REST_VIDEO_ENABLED");
    }

    public static void setVideoEnabled(Context context, long mailboxId, boolean value){
        setServiceExtensionFlag(context, mailboxId, "REST_VIDEO_ENABLED", value);
    }

    public static boolean isFreeSoftphoneLinesEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "REST_FREESOFTPHONELINES_ENABLED");
    }

    public static void setFreeSoftphoneLinesEnabled(Context context, long mailboxId, boolean value){
        setServiceExtensionFlag(context, mailboxId, "REST_FREESOFTPHONELINES_ENABLED", value);
    }

    public static boolean isHipaaComplianceEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "REST_HIPAACOMPLIANCE_ENABLED");
    }

    public static void setHipaaComplianceEnabled(Context context, long mailboxId, boolean value){
        setServiceExtensionFlag(context, mailboxId, "REST_HIPAACOMPLIANCE_ENABLED", value);
    }

    public static boolean isCallParkEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "REST_CALL_PARK_ENABLED");
    }

    public static void setCallParkEnabled(Context context, long mailboxId, boolean value){
        setServiceExtensionFlag(context, mailboxId, "REST_CALL_PARK_ENABLED", value);
    }

    public static boolean isCallRecordingEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "REST_CALL_RECORDING_ENABLED");
    }

    public static void setCallRecordingEnabled(Context context, long mailboxId, boolean value){
        setServiceExtensionFlag(context, mailboxId, "REST_CALL_RECORDING_ENABLED", value);
    }

    public static boolean isCallForwardingEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "REST_CALL_FORWARDING_ENABLED");
    }

    public static void setCallForwardingEnabled(Context context, long mailboxId, boolean value){
        setServiceExtensionFlag(context, mailboxId, "REST_CALL_FORWARDING_ENABLED", value);
    }

    public static boolean isReportEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "REST_REPORT_ENABLED");
    }

    public static void setReportEnabled(Context context, long mailboxId, boolean value){
        setServiceExtensionFlag(context, mailboxId, "REST_REPORT_ENABLED", value);
    }

    public static boolean isSingleExtensionMode(Context context, long mailboxId) {
        return isServiceExtensionFlagSet(context, mailboxId, "SINGLE_EXTENSION_MODE");
    }

    public static void setSingleExtensionMode(Context context, long mailboxId, boolean value){
        setServiceExtensionFlag(context, mailboxId, "SINGLE_EXTENSION_MODE", value);
    }

    public static boolean isHdVoiceEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "REST_HDVOICE_ENABLED");
    }

    public static void setHdVoiceEnabled(Context context, long mailboxId, boolean value) {
        setServiceExtensionFlag(context, mailboxId, "REST_HDVOICE_ENABLED", value);
    }

    /**
     * The cache is not keyed by mailbox: after the first non-empty read, later calls return that
     * site code whatever mailboxId they pass, until setSiteCode or resetCachedValues replaces it.
     */
    public static String getSiteCode(Context context, long mailboxId){
        // An empty result is not kept, so a mailbox without a site code is re-queried on each
        // call.
        if(TextUtils.isEmpty(cachedSiteCode)) {
            Logger3.verbose(TAG, "get site code from DB.");
            cachedSiteCode = getStringValueForMailbox(context, mailboxId, "service_extension_info", "SITE_CODE");
        }
        Logger3.verbose(TAG, "et site code: " + cachedSiteCode);
        return cachedSiteCode;
    }

    /**
     * Updates only the cache, with no database write; null or "" makes the next getSiteCode read
     * the database again.
     */
    public static void setSiteCode(final String siteCode){
        cachedSiteCode = siteCode;
    }

    /**
     * Stored as "1" or "0" through the current-mailbox upsert.
     */
    public static void setDscpEnabled(Context context, boolean isDscpEnabled) {
        setValueForMailbox(context, "device_attrib",
                "dscp_enabled", isDscpEnabled ? "1" : "0");
    }

    public static boolean isDscpEnabled(Context context) {
        boolean result;

        String value = getMailboxStringValue(context, "device_attrib", "dscp_enabled");
        // Unset counts as disabled; any non-zero number counts as enabled.
        result = !TextUtils.isEmpty(value) && Integer.parseInt(value) != 0;

        return result;
    }

    /**
     * The certificate text is stored as given, with no validation here.
     */
    public static void setSipTlsCert(Context context, String sipTlsCert){
        setValueForMailbox(context, "device_attrib",
                "sip_tls_cert", sipTlsCert);
    }

    public static String getSipTlsCert(Context context){
        return getMailboxStringValue(context, "device_attrib", "sip_tls_cert");
    }

    public static void setSipTlsCertVersion(Context context, int ver){
        setValueForMailbox(context, "device_attrib",
                "sip_tls_cert_ver", Integer.toString(ver));
    }

    /**
     * Unset gives version 0; non-numeric text makes parseInt throw.
     */
    public static int getSipTlsCertVersion(Context context){
        final String ver = getMailboxStringValue(context, "device_attrib", "sip_tls_cert_ver");
        return ver == null || ver.isEmpty() ? 0 : Integer.parseInt(ver);
    }

    /**
     * Unset gives 3.
     */
    public static int getExtensionGroupsType(final Context context) {
        return getIntValue(context, "ext_groups_type",
                "EXTENSION_GROUPS_TYPE", 3);
    }

    public static void setExtensionGroupsType(final Context context, final int type) {
        Logger3.verbose(TAG, "saveExtensionGroupsType(): " + type);
        setValueForMailbox(context, "ext_groups_type",
                "EXTENSION_GROUPS_TYPE", String.valueOf(type));
    }

    /**
     * Only the exact string "1" counts as shown; "0", "" and any other text count as not shown.
     */
    public static boolean isCreateMessageTipDialogShown(Context context) {
        final String value = getMailboxStringValue(context, "account_info", "CREATE_MESSAGE_TIP_DIALOG");
        return !TextUtils.isEmpty(value) && "1".equals(value);
    }

    public static void setCreateMessageTipDialogShown(Context context, boolean shown) {
        setValueForMailbox(context, "account_info", "CREATE_MESSAGE_TIP_DIALOG", shown ? "1" : "0");
    }

    /**
     * Returns GROUP_STATUS of the group row with GROUP_ID -100 for the current mailbox; 100 when
     * the row is missing or the query fails.
     */
    public static int getAllStatus(Context context) {
        String[] projection = {"GROUP_STATUS"};
        // The mailbox filter is written into the selection, because the URI here carries no
        // mailbox.
        String selection = "GROUP_ID=-100 AND mailboxId=" + UserSettings.getInstanceFor(context).getCurrentMailboxId();
        int groupStatus = 100;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(
                    UriHelper.buildProviderUri("contact_personal_group"),
                    projection,
                    selection,
                    null,
                    null);

            if (cursor != null && cursor.moveToFirst()) {
                groupStatus = cursor.getInt(0);
            }
        } catch (Throwable t) {
            Logger3.error(TAG, "getAllStatus() error: " + t.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return groupStatus;
    }

    /**
     * Returns type, account and id of every personal group with GROUP_STATUS=1 for the current
     * mailbox; the caller must close the cursor.
     */
    public static Cursor queryPersonalGroups(Context context) {
        String selection = "GROUP_STATUS=1 AND mailboxId=" + UserSettings.getInstanceFor(context).getCurrentMailboxId();
        String[] projectionAllPersonalGroups = {"GROUP_TYPE", "GROUP_ACCOUNT", "GROUP_ID"};
        return context.getContentResolver().query(
                UriHelper.buildProviderUri("contact_personal_group"),
                projectionAllPersonalGroups, selection, null, null);
    }

    /**
     * Returns type and account of the GROUP_ID -300 rows for the current mailbox; the caller must
     * close the cursor.
     */
    public static Cursor queryPersonalGroupsSpecial(Context context) {
        String selectionSpecial = "GROUP_ID=-300 AND mailboxId=" + UserSettings.getInstanceFor(context).getCurrentMailboxId();

        String[] projectionAllPersonalGroups = {"GROUP_TYPE", "GROUP_ACCOUNT"};
        return context.getContentResolver().query(
                UriHelper.buildProviderUri("contact_personal_group"),
                projectionAllPersonalGroups, selectionSpecial, null, null);
    }

    /**
     * Lists id, name and checked state of every federated account, with no mailbox filter, sorted
     * by name without regard to case.
     */
    public static Cursor queryFederatedAccountList(Context context) {
        String[] federatedAccountsColumns =
                {"id", "federated_name", "is_checked"};
        // Sorting on lower(federated_name) puts "acme" and "Acme" together instead of placing all
        // upper-case names first.
        return context.getContentResolver().query(
                UriHelper.buildProviderUri("federated_account_list"),
                federatedAccountsColumns,
                null, null, "lower(" + federatedAccountsColumns[1] + ") ASC");
    }

    /**
     * Returns the mailbox's default SMS sender number. A stored value is kept only while it is
     * still an SMS sender; otherwise a new one is chosen and saved, and "" means that no sender
     * exists.
     */
    public static String getDefaultTextDid(Context context) {
        String didNumber = getMailboxStringValue(context, "account_info", "DEFAULT_TEXT_DID");
        // A stored number that is no longer an SMS sender is dropped, which sends control into the
        // selection below.
        if (!TextUtils.isEmpty(didNumber) && !AccountPhoneNumbers.getInstance().isSmsSender(context, didNumber)) {
            didNumber = "";
        }
        if (TextUtils.isEmpty(didNumber)) {
            Collection<AccountPhoneNumbers.SenderEntry> allSenders = AccountPhoneNumbers.getInstance().getSmsSenders(context);
            String loginNumber = getLoginNumber(context);
            if (!allSenders.isEmpty()) {
                // The login number is preferred when it differs from the account's main number and
                // can send SMS. Otherwise the first sender returned by AccountPhoneNumbers is
                // used.
                if (!getAccountNumber(context).equals(loginNumber)
                        && AccountPhoneNumbers.getInstance().isSmsSender(context, loginNumber)) {
                    didNumber = loginNumber;
                } else {
                    // Which sender counts as first depends on the iteration order of the
                    // collection AccountPhoneNumbers returns.
                    didNumber = allSenders.iterator().next().phoneNumber;
                }
                // Persists the choice as DEFAULT_TEXT_DID, so later calls return it directly while
                // it stays valid.
                refreshDefaultCallerId(context, didNumber);
            }
        }
        return didNumber;
    }


    /**
     * Despite the caller id wording in its name, this overload writes DEFAULT_TEXT_DID for the
     * current mailbox; the no-argument overload above deals with DEFAULT_CALLER_ID instead.
     */
    public static void refreshDefaultCallerId(Context context, String callerId) {
        if (SharedState.debugEnabled) {
            Logger3.verbose(TAG, "saveDefaultTextDID(): " + (callerId == null ? "null" : callerId));
        }
        setValueForMailbox(context, "account_info", "DEFAULT_TEXT_DID", callerId);
    }

    /**
     * Cached after the first read; unset gives -1 and non-numeric text throws.
     */
    public static int getDefaultCallLogType(Context context) {
        if (null != cachedDefaultCallLogType) {
            return cachedDefaultCallLogType;
        }
        String callLogType = getMailboxStringValue(context, "account_info", "DEFAULT_CALL_LOG_TYPE");
        cachedDefaultCallLogType = TextUtils.isEmpty(callLogType) ? -1 : Integer.parseInt(callLogType);
        return cachedDefaultCallLogType;
    }

    /**
     * The in-memory cache is updated together with the database, so the next getDefaultCallLogType
     * call needs no query.
     */
    public static void setDefaultCallLogType(Context context, int callLogType) {
        Logger3.verbose(TAG, "saveDefaultCallLogType(): " + callLogType);
        // Database update call should be called only if the new value is different from cached.
        if(null == cachedDefaultCallLogType || cachedDefaultCallLogType != callLogType) {
            cachedDefaultCallLogType = callLogType;
            setValueForMailbox(context, "account_info", "DEFAULT_CALL_LOG_TYPE", String.valueOf(callLogType));
        }
    }

    /**
     * Pending while RCM_FIRST_RECORDING is unset or 0; setFirstTapRecording stores 1, which ends
     * the pending state.
     */
    public static boolean isFirstRecordingPending(Context context) {
        return getIntValue(context, "account_info", "RCM_FIRST_RECORDING", 0) == 0;
    }

    public static void setFirstTapRecording(Context context) {
        Logger3.verbose(TAG, "setFirstTapRecording()");
        setValueForMailbox(context, "account_info", "RCM_FIRST_RECORDING", String.valueOf(1));
    }

    /**
     * Counts unread messages in the current mailbox in one aggregate query: Status 0 and either
     * voice or fax types (1, 2) that are still present, or types 10 and 20 that are available.
     */
    public static int getUnreadMessagesCount(final Context context) {
        int unread = 0;
        Cursor cursor = null;
        final StringBuilder sb = new StringBuilder(100);
        // The ten placeholders are bound in order to 0; 1, 2; 0, 0; 1, 0; 10, 20; 0. Changing the
        // clause order requires changing the argument array to match.
        sb.append("Status").append(" = ? AND (( ")
                .append("MsgType").append(" IN (?, ?)  AND ( ( ")
                .append("RCM_REST_API").append(" = ? AND ")
                .append("locally_deleted").append(" = ? ) OR ( ")
                .append("RCM_REST_API").append(" = ? AND ")
                .append("REST_availability").append(" = ? ) ) ) OR ( ")
                .append("MsgType").append(" IN (?, ?) AND ")
                .append("REST_availability").append(" = ? )) ");
        try {
            // Any exception leaves the count at 0 instead of propagating.
            cursor = context.getContentResolver().query(
                    UriHelper.buildProviderUriForMailbox("messages", UserSettings.getInstanceFor(context).getCurrentMailboxId()),
                    new String[] {"COUNT (_id)"},
                    sb.toString(),
                    new String[]{
                            String.valueOf(0),
                            String.valueOf(1),
                            String.valueOf(2),
                            "0",
                            String.valueOf(0),
                            "1",
                            String.valueOf(0),
                            String.valueOf(10),
                            String.valueOf(20),
                            String.valueOf(0),
                    },
                    null);

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    unread = cursor.getInt(0);
                }
            }
        } catch (Exception e) {
            unread = 0;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception ignored) {

                }
            }
        }

        return unread;
    }

    /**
     * Deletes the given mailbox's call log rows whose RCM_LOG_TYPE equals type; other log types
     * stay.
     */
    public static void deleteCallLogsByType(final Context context, final long mailboxId, final int type) {
        Logger3.info(TAG, "Stareted call log list deletion from database");
        context.getContentResolver().delete(
                UriHelper.buildProviderUriForMailbox("call_log", mailboxId),
                "RCM_LOG_TYPE=?",
                new String[] { String.valueOf(type) });
    }

    /**
     * The VersionControlTable values below are per mailbox and follow the update-then-insert
     * pattern.
     */
    public static void saveVersionFromServer(Context context, String version) {
        setValueForMailbox(context, "VersionControlTable", "version_from_server", version);
    }

    public static String getVersionFromServer(Context context) {
        return getMailboxStringValue(context, "VersionControlTable", "version_from_server");
    }

    public static void setVersionSkip(Context context, boolean skip) {
        setValueForMailbox(context, "VersionControlTable", "skip", skip ? String.valueOf(1) : String.valueOf(0));
    }

    /**
     * Returns the stored skip flag as 0 or 1; unset gives 0.
     */
    public static int getVersionSkip(Context context) {
        return getIntValue(context, "VersionControlTable", "skip", 0);
    }

    public static void setVersionRemindMe(Context context, boolean remindMe) {
        setValueForMailbox(context, "VersionControlTable", "remind_me", remindMe ? String.valueOf(1) : String.valueOf(0));
    }

    public static int getVersionRemindMe(Context context) {
        return getIntValue(context, "VersionControlTable", "remind_me", 0);
    }

    public static void setLastShowRemindMeDialogTime(Context context, long lastShowRemind_meDialogTime) {
        setValueForMailbox(context, "VersionControlTable", "lastShowRemind_meDialogTime", String.valueOf(lastShowRemind_meDialogTime));
    }

    public static long getLastShowRemindMeDialogTime(Context context) {
        return getLongValue(context, "VersionControlTable", "lastShowRemind_meDialogTime", 0);
    }

    /**
     * Read as an int and widened to long, so stored values beyond int range make parseInt throw.
     */
    public static long getClientInfoExpireTime(Context context){
        return getIntValue(context, "client_info_table", "EXPIRE_TIME", 0);
    }

    public static String getMobileAnalyticsReports(Context context){
        return getMailboxStringValue(context, "client_info_table", "MOBILE_ANALYTICS_REPORTS");
    }

    public static void saveLastGetClientInfoTime(Context context, long value){
        setValueForMailbox(context, "account_info", "RCM_LAST_GET_CLIENT_INFO_TIME",
                String.valueOf(value));
    }

    public static long getLastGetClientInfoTime(Context context){
        return getLongValue(context, "account_info", "RCM_LAST_GET_CLIENT_INFO_TIME", 0);
    }

    public static String getMobileWebResetPassword(Context context) {
        return getMailboxStringValue(context,
                "client_info_table", "mobileWebResetPassword");
    }

    public static String getTrialState(Context context){
        String state = getMailboxStringValue(context, "client_info_table", "TRIAL_STATE");
        Logger3.verbose(TAG, "getTrialState state=" + state);
        return state;
    }

    /**
     * Turns the remaining trial time in seconds into whole days, rounding any part of a day up.
     */
    public static int getTrialDaysLeft(Context context){
        final int seconds = getIntValue(context, "client_info_table", "TRIAL_EXPIRETIME", 0);
        // 86,400 seconds make one day.
        final int secondsPerDay = 24 * 60 * 60;
        int days = seconds / secondsPerDay;
        // Example: 90,000 seconds give 1 full day with 3,600 left over, so 2 days; 0 or an unset
        // value give 0 days.
        if(seconds % secondsPerDay > 0){
            days++;
        }
        Logger3.verbose(TAG, "getTrialDaysLeft days=" + days);
        return days;
    }

    public static String getExpressSetupMobile(Context context) {
        return getMailboxStringValue(context, "client_info_table", "expressSetupMobile");
    }

    public static String getMobileWebTrialUpgrade(Context context){
        return getMailboxStringValue(context, "client_info_table", "mobileWebTrialUpgrade");
    }

    public static String getMobileWebBilling(Context context){
        return getMailboxStringValue(context, "client_info_table", "mobileWebBilling");
    }

    public static String getMobileWebPhoneSystem(Context context){
        return getMailboxStringValue(context, "client_info_table", "mobileWebPhoneSystem");
    }

    public static String getMobileWebUsers(Context context){
        return getMailboxStringValue(context, "client_info_table", "mobileWebUsers");
    }

    public static String getMobileWebUserSettings(Context context){
        return getMailboxStringValue(context, "client_info_table", "mobileWebUserSettings");
    }

    public static String getMobileWebTellAFriend(Context context) {
        return getMailboxStringValue(context, "client_info_table", "mobileWebTellAFriend");
    }

    public static String getMobileWebInternationalCalling(Context context) {
        return getMailboxStringValue(context, "client_info_table", "mobileWebInternationalCalling");
    }

    public static String getEula(Context context){
        return getMailboxStringValue(context, "client_info_table", "eula");
    }

    public static String getEmergencyDisclaimer(Context context){
        return getMailboxStringValue(context, "client_info_table", "emergencyDisclaimer");
    }

    public static String getAnalyticsReportClientId(Context context){
        return getMailboxStringValue(context, "client_info_table", "ANALYTICS_REPORT_CLIENT_ID");
    }

    public static String getServiceWebClientId(Context context){
        return getMailboxStringValue(context, "client_info_table", "SERVICE_WEB_CLIENT_ID");
    }

    public static String getExpressSetupClientId(Context context){
        return getMailboxStringValue(context, "client_info_table", "EXPRESS_SETUP_CLIENT_ID");
    }

    public static String getAssetsHome(Context context){
        return getMailboxStringValue(context, "client_info_table", "assetsHome");
    }

    /**
     * True only when number contains nothing but digits, parses, is the same number as the stored
     * login number, and extensionId equals the stored login extension.
     */
    public static boolean isNumberMatchingAccount(Context context, String number, String extensionId) {
        boolean isSameNumber = false;
        // Formatted input such as "+1 (650) 555" is rejected before parsing, because it contains
        // non-digits.
        if (!PhoneFormatter.isDigitsOnly(number)) {
            return false;
        }

        PhoneParser parsedNumber = PhoneParserProvider.createParser(number);
        PhoneParser loginNumber = PhoneParserProvider.createParser(RcmProviderHelper.getLoginNumber(context));
        String loginExtension = RcmProviderHelper.getLoginExt(context);
        // If either number fails to parse, the answer stays false.
        if (parsedNumber != null && loginNumber != null) {
            // TextUtils.equals treats two nulls as equal, so a missing stored extension matches a
            // null extensionId.
            isSameNumber = PhoneFormatter.isSameNumber(parsedNumber, loginNumber) &&
                    TextUtils.equals(loginExtension, extensionId);
        }
        return isSameNumber;
    }

    /** The current user's database file exists and belongs to this number and extension. */
    public static boolean hasUserDatabase(Context context, String phone, String ext) {
        // The file check runs first, and the number comparison happens only when the database file
        // exists.
        return com.ixlevan.android.utils.FileUtils.dbFileExists(context) && isNumberMatchingAccount(context, phone, ext);
    }

    /**
     * Flag accessors for service_extension_info columns, following the same "1"/"0" convention as
     * the other feature flags.
     */
    public static boolean isRcTeamsEnabled(Context context, long mailboxId) {
        return isServiceExtensionFlagSet(context, mailboxId, "RCTEAMS_ENABLED");
    }

    public static void setRcTeamsEnabled(Context context, long mailboxId, boolean value) {
        setServiceExtensionFlag(context, mailboxId, "RCTEAMS_ENABLED", value);
    }
    public static boolean isUserManagementEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "REST_USERMANAGEMENT_ENABLED");
    }

    public static void setUserManagementEnabled(Context context, long mailboxId, boolean value){
        setServiceExtensionFlag(context, mailboxId, "REST_USERMANAGEMENT_ENABLED", value);
    }
    public static boolean isCalendarEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "REST_CALENDAR_ENABLED");
    }

    public static void setCalendarEnabled(Context context, long mailboxId, boolean value) {
        setServiceExtensionFlag(context, mailboxId, "REST_CALENDAR_ENABLED", value);
    }

    public static boolean isAccountFederationEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "REST_ACCOUNT_FEDERATION_ENABLED");
    }

    public static void setAccountFederationEnabled(Context context, long mailboxId, boolean value){
        setServiceExtensionFlag(context, mailboxId, "REST_ACCOUNT_FEDERATION_ENABLED", value);
    }

    public static boolean isParkLocationEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "REST_PARK_LOCATION_ENABLED");
    }

    public static void setParkLocationEnabled(Context context, long mailboxId, boolean value){
        setServiceExtensionFlag(context, mailboxId, "REST_PARK_LOCATION_ENABLED", value);
    }

    public static boolean isCallSwitchEnabled(Context context, long mailboxId){
        return isServiceExtensionFlagSet(context, mailboxId, "REST_CALL_SWITCH_ENABLED");
    }

    public static void setCallSwitchEnabled(Context context, long mailboxId, boolean value){
        setServiceExtensionFlag(context, mailboxId, "REST_CALL_SWITCH_ENABLED", value);
    }

    /**
     * The permission and BLF poll times are kept for the current mailbox, with 0 when unset.
     */
    public static long getRcmLastRestPermissionsPollTime(Context context) {
        return getLongValue(context, "account_info", "RCM_LAST_REST_PERMISSIONS_POLL_TIME", 0);
    }

    public static void saveRcmLastRestPermissionsPollTime(Context context, long timestamp) {
        setValueForMailbox(context, "account_info", "RCM_LAST_REST_PERMISSIONS_POLL_TIME", String.valueOf(timestamp));
    }

    public static long getRcmLastBlfListPollTime(Context context) {
        return getLongValue(context, "account_info", "RCM_LAST_BLF_LIST_POLL_TIME", 0);
    }

    public static void saveRcmLastBlfListPollTime(Context context, long timestamp) {
        setValueForMailbox(context, "account_info", "RCM_LAST_BLF_LIST_POLL_TIME", String.valueOf(timestamp));
    }

    /**
     * Replaces the current mailbox's stored permissions with the given list: the old rows are
     * deleted first, then the new ones are bulk-inserted.
     */
    public static void savePermissions(final Context context, final List<Permissions> permissions) {
        final long mailboxId= UserSettings.getInstanceFor(context).getCurrentMailboxId();
        final String where = "mailboxId=" + mailboxId;
        final Uri uri = UriHelper.buildProviderUri("permission_table");
        // The delete happens even for an empty list, so passing no permissions clears the
        // mailbox's permission rows.
        context.getContentResolver().delete(uri, where, null);
        int arraySize = permissions.size();
        if (arraySize > 0) {
            ContentValues[] contentValues = new ContentValues[arraySize];
            for(int i = 0; i < arraySize; ++i) {
                final Permissions permission = permissions.get(i);
                final ContentValues values = new ContentValues();
                values.put("mailboxId", mailboxId);
                // A permission without its permission object or effective role leaves those
                // columns out of its row, and the provider stores its defaults for them.
                if (permission.getPermission() != null) {
                    values.put("permission_id", permission.getPermission().getId());
                    values.put("permission_uri", permission.getPermission().getUri());
                }
                if (permission.getEffectiveRole() != null) {
                    values.put("effective_role_id", permission.getEffectiveRole().getId());
                    values.put("effective_role_uri", permission.getEffectiveRole().getUri());
                }
                values.put("scope", permission.getScope());
                contentValues[i] = values;
            }
            // A single bulkInsert sends all rows in one provider call instead of one insert per
            // permission.
            context.getContentResolver().bulkInsert(uri, contentValues);
        }
    }

    /**
     * Case-insensitive lookup of one permission id for the current mailbox: the column is lowered
     * in SQL and the argument in Java, so "ReadMessages" matches "readmessages".
     */
    public static boolean hasPermission(Context context, String permission) {
        Cursor cursor = null;
        final long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();

        final StringBuilder sb = new StringBuilder(100);
        sb.append("lower(permission_id)")
                .append(" = ?");
        boolean result = false;
        try {
            // A null permission throws inside this try on toLowerCase, and the catch turns that
            // into false.
            cursor = context.getContentResolver().query(
                    UriHelper.buildProviderUriForMailbox("permission_table", mailboxId),
                    null,
                    sb.toString(),
                    new String[]{
                            permission.toLowerCase(),
                    },
                    null);

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    result = true;
                }
            }
        } catch (Exception e) {
            result = false;
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception ignored) {

                }
            }
        }
        return result;
    }
    /**
     * True when any of the given permission ids exists for the current mailbox, using one
     * OR-joined, case-insensitive selection with a placeholder for each id.
     */
    public static boolean hasAnyPermission(Context context, String[] permissions) {
        boolean result = false;
        Cursor cursor = null;
        final long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        final StringBuilder sb = new StringBuilder(100);
        boolean isFirst = true;
        // A null array throws here, before the try, so the exception reaches the caller.
        int length = permissions.length;
        String[] selectionArgs = new String[length];
        // Example: {"A", "B"} give "lower(permission_id) = ? or lower(permission_id) = ?" with
        // arguments "a" and "b".
        for (int i = 0; i < length; i++){
            selectionArgs[i] = permissions[i].toLowerCase();
            if (isFirst) {
                isFirst = false;
            } else {
                sb.append(" or ");
            }
            sb.append("lower(permission_id)")
                    .append(" = ?");
        }
        try {
            cursor = context.getContentResolver().query(
                    UriHelper.buildProviderUriForMailbox("permission_table", mailboxId),
                    null,
                    sb.toString(),
                    selectionArgs,
                    null);

            if (cursor != null) {
                if (cursor.moveToNext()) {
                    result = true;
                }
            }
        } catch (Exception e) {
            // the result found so far is returned
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception ignored) {

                }
            }
        }
        return result;
    }

    /**
     * Returns the ids of checked federated accounts for the current mailbox. The result is null
     * when there are no rows at all, and an empty set when rows exist but none are checked.
     */
    public static HashSet<String> getCheckedCompanyFilterIds(final Context context) {
        HashSet<String> selectionItems = null;
        Cursor cursor = null;
        try {
            cursor = queryFederatedAccountCheckedList(context);
            if (cursor != null && cursor.moveToFirst()) {
                // The set is created only after the cursor has a first row, which is why an empty
                // table yields null instead of an empty set.
                selectionItems = new HashSet<String>();
                do {
                    int isChecked = cursor.getInt(1);
                    // Only an is_checked value of exactly 1 counts as checked.
                    if (isChecked == 1) {
                        final String item = cursor.getString(0);
                        selectionItems.add(item);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            Logger3.error(TAG, "getCheckedCompanyFilterIds():" + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Logger3.error(TAG, "getCheckedCompanyFilterIds() finally:" + e.getMessage());
                }
            }
        }
        return selectionItems;
    }

    /**
     * Counts every federated account row of the current mailbox, checked or not; 0 on error.
     */
    public static int getCompanyFiltersSize(final Context context) {
        int size = 0;
        Cursor cursor = null;
        try {
            cursor = queryFederatedAccountCheckedList(context);
            if (cursor != null) {
                size = cursor.getCount();
            }
        } catch (Exception e) {
            Logger3.error(TAG, "getCompanyFiltersSize():" + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Logger3.error(TAG, "getCompanyFiltersSize() finally:" + e.getMessage());
                }
            }
        }
        return size;
    }

    /**
     * Shared query for the two methods above; column 0 is id and column 1 is is_checked, which
     * they read by index.
     */
    private static Cursor queryFederatedAccountCheckedList(final Context context) {
        final long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        final String[] federatedAccountsColumns =
                {"id", "is_checked"};
        return context.getContentResolver().query(
                UriHelper.buildProviderUriForMailbox("federated_account_list", mailboxId),
                federatedAccountsColumns,
                null,
                null,
                null
        );
    }

    /**
     * Stores the three unread badge counts and the current mailbox id, then notifies observers of
     * the third-party badge URI so external listeners refresh.
     */
    public static void setUnreadMessagesBadge(final Context context, final int newCallLogMessagesCount,
                                              final int newFaxesCount, final int newSmsMessagesCount) {
        final ContentValues values = new ContentValues();
        values.put("message_badge", String.valueOf(newCallLogMessagesCount));
        values.put("message_sms_badge", String.valueOf(newSmsMessagesCount));
        values.put("message_fax_badge", String.valueOf(newFaxesCount));
        // Uses UserSettings.getInstance() rather than getInstanceFor(context), so the mailbox id
        // comes from that shared instance.
        values.put("mailboxId", UserSettings.getInstance().getCurrentMailboxId());
        // The update has no selection, so it rewrites every account_badge row, mailboxId included.
        int updateCount = context.getContentResolver().update(UriHelper.buildProviderUri("account_badge"), values, null, null );
        Logger3.verbose(TAG, "setUnreadMessagesBadge updateCount=" + updateCount);
        // Insert only when the table had no rows to update.
        if( updateCount <= 0){
            context.getContentResolver().insert(UriHelper.buildProviderUri("account_badge"), values);
        }
        // Notifies a separate third-party provider authority, not the URI that was written, so
        // observers of that public URI learn about the change.
        context.getContentResolver().notifyChange(Uri.parse(
                "content://com.ixlevan.android.provider.thirdpartyprovider/account_badge"),null);
    }

    /**
     * Writes the missed-call badge for the current mailbox and sends the same third-party change
     * notification.
     */
    public static void setCallLogBadge(final Context context, final int newMissedCallsCount) {
        setValueForMailbox(context, "account_badge", "calllog_badge", String.valueOf(newMissedCallsCount));
        context.getContentResolver().notifyChange(Uri.parse(
                "content://com.ixlevan.android.provider.thirdpartyprovider/account_badge"),null);
    }

    /**
     * Loaded on the first call, with a default of 5 when unset.
     */
    public static int getMaxExtensionNumberLength(Context context){
        // A stored 0 leaves the cache at its "not loaded" value, so such a value is read from the
        // database on each call.
        if(cachedMaxExtensionNumberLength == 0)
            cachedMaxExtensionNumberLength = getIntValue(context, "account_info", "MAX_EXTENSION_NUMBER_LENGTH", 5);
        return cachedMaxExtensionNumberLength;
    }

    /**
     * Returns a single-digit outbound dialing prefix from 2 to 9, or 0 when none is stored or the
     * stored value falls outside that range.
     */
    public static int getOutboundCallPrefix(Context context) {

        if (cachedOutboundCallPrefix < 0)
            cachedOutboundCallPrefix = getIntValue(context, "account_info", "OUTBOUND_CALL_PREFIX", 0);

        // Example: a stored 1 or 12 becomes 0, while 7 stays 7. The clamped 0 is cached, so the
        // database is not read again until resetOutboundPrefixCache.
        if ((cachedOutboundCallPrefix < 2) || ((cachedOutboundCallPrefix > 9))) cachedOutboundCallPrefix = 0;

        Logger3.info(TAG, "getOutboundCallPrefix: " + cachedOutboundCallPrefix);

        return cachedOutboundCallPrefix;
    }

    /**
     * Loaded on the first call, with 0 when unset; the logs show whether the value came from the
     * database or from the cache.
     */
    public static int getShortExtensionNumberLength(Context context){
        if(cachedShortExtensionNumberLength < 0) {
            cachedShortExtensionNumberLength = getIntValue(context, "account_info", "SHORT_EXTENSION_NUMBER_LENGTH", 0);
            Logger3.info(TAG, "getShortExtLength query from db: " + cachedShortExtensionNumberLength);
        }
        Logger3.info(TAG, "getShortExtLength: " + cachedShortExtensionNumberLength);

        return cachedShortExtensionNumberLength;
    }

    /**
     * Returns the attachments of one message by MESSAGE_ID, without a mailbox filter; the caller
     * must close the cursor.
     */
    public static Cursor queryMmsAttachments(Context context, long messageId) {
        final String[] selectionArgs = new String[] {
                String.valueOf(messageId)
        };
        final String[] projection = new String[] {
                "ATT_ID",
                "FILE_NAME",
                "CREATION_TIME",
                "CONTENT_TYPE" };
        return context.getContentResolver().query(
                UriHelper.buildProviderUri("mms_attachment"),
                projection,
                "MESSAGE_ID = ?", selectionArgs, null);
    }

    /**
     * Forces the next VoIP bit test or flag write to re-read VOIP_SETTINGS.
     */
    public static void clearVoipSettingsCache(){
        cachedVoipSettings = null;
    }

    /**
     * Empty counts as not loaded, so an unset token is re-queried on every call; the log reports
     * only whether a token is present.
     */
    public static String getDropboxToken(final Context ctx) {
        if (TextUtils.isEmpty(cachedDropboxToken)) {
            // from DB
            Logger3.verbose(TAG, "getDropboxToken from DB.");
            cachedDropboxToken = getMailboxStringValue(ctx, "cloud_storage_dropbox", "dropbox_access_token");
        }
        Logger3.verbose(TAG, "getDropboxToken: " + (TextUtils.isEmpty(cachedDropboxToken) ? "empty" : "present"));
        return cachedDropboxToken;
    }

    /**
     * Clears the cache first so the next getDropboxToken reads the newly stored token.
     */
    public static void saveDropboxToken(final Context ctx, String token) {
        clearDropboxTokenCache();
        setValueForMailbox(ctx, "cloud_storage_dropbox", "dropbox_access_token", token);
    }

    public static void clearDropboxTokenCache(){
        cachedDropboxToken = null;
    }

    /**
     * Deletes the Dropbox account row for this account id in the current mailbox. It uses the
     * application context and does nothing when that context is null.
     */
    public static void deleteDropboxAccount(final String accId) {
        final Context c = IxleVanApp.getAppContext();
        if (c != null) {
            try {
                // The account id and mailbox id are bound as selection arguments; "" + accId turns
                // a null id into the text "null".
                int count = c.getContentResolver().delete(
                        UriHelper.buildProviderUri("cloud_storage_dropbox"),
                        "dropbox_account_userid = ? AND mailboxId = ?",
                        new String[]{"" + accId, "" + UserSettings.getInstance().getCurrentMailboxId()});

                // The account id is masked before it is logged.
                Logger3.debug(TAG, "deleteAccountFromDataBase(" + TextFormatUtils.maskLetters(accId) + ") : number of deleted items is " + count);
            } catch (Throwable throwable) {
                Logger3.debugWithException(TAG, "deleteAccountFromDataBase: error: " + throwable.getMessage(), throwable);
            }
        }
    }

    /**
     * Stores the server DSCP settings in the current mailbox's account_info row, with the enabled
     * flag as "1"/"0" and the markings as decimal text.
     */
    public static void saveServerDscpConfiguration(final Context ctx, final DSCPConfiguration dscpConf) {
        final ContentValues values = new ContentValues();
        values.put("DSCP_ENABLED", String.valueOf(dscpConf.isDscpEnabled() ? 1 : 0));
        values.put("DSCP_SIGNALING", String.valueOf(dscpConf.getDscpSignaling()));
        values.put("DSCP_VIDEO", String.valueOf(dscpConf.getDscpVideo()));
        values.put("DSCP_VOICE", String.valueOf(dscpConf.getDscpVoice()));
        // The update filters by mailboxId through a bound argument; mailboxId is added to the
        // values only for the insert below.
        final int updateCount = ctx.getContentResolver().update(UriHelper.buildProviderUri("account_info"), values, "mailboxId = ?", new String[]{"" + UserSettings.getInstance().getCurrentMailboxId()});
        Logger3.verbose(TAG, "setServerDSCPConfiguration updateCount=" + updateCount);
        // Adding mailboxId only here keeps the update from rewriting that column and gives a newly
        // inserted row its owner.
        if (updateCount <= 0) {
            values.put("mailboxId", UserSettings.getInstance().getCurrentMailboxId());
            ctx.getContentResolver().insert(UriHelper.buildProviderUri("account_info"), values);
        }
    }

    /**
     * Returns null when the current mailbox has no account_info row or the read fails, so callers
     * must treat null as "no server DSCP configuration".
     */
    public static DSCPConfiguration getServerDscpConfiguration(final Context ctx) {
        DSCPConfiguration dscpConfiguration = null;
        final String[] projection = new String[]{"DSCP_ENABLED", "DSCP_SIGNALING", "DSCP_VIDEO", "DSCP_VOICE"};
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(
                    UriHelper.buildProviderUriForMailbox("account_info", UserSettings.getInstance().getCurrentMailboxId()),
                    projection,
                    null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    dscpConfiguration = new DSCPConfiguration();
                    // Any positive stored value counts as enabled, matching the "1"/"0" strings
                    // written by saveServerDscpConfiguration.
                    dscpConfiguration.setDscpEnabled(cursor.getInt(cursor.getColumnIndex("DSCP_ENABLED")) > 0);
                    dscpConfiguration.setDscpVoice(cursor.getInt(cursor.getColumnIndex("DSCP_VOICE")));
                    dscpConfiguration.setDscpVideo(cursor.getInt(cursor.getColumnIndex("DSCP_VIDEO")));
                    dscpConfiguration.setDscpSignaling(cursor.getInt(cursor.getColumnIndex("DSCP_SIGNALING")));
                }
            }
        } catch (Exception e) {
            Logger3.error(TAG, "getServerDSCPConfiguration():" + e.getMessage());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                try {
                    cursor.close();
                } catch (Exception e) {
                    Logger3.error(TAG, "getServerDSCPConfiguration() finally:" + e.getMessage());
                }
            }
        }
        return dscpConfiguration;
    }

    /**
     * Unset gives 0; the long read is cast to int.
     */
    public static synchronized int getSwitchBackInterval(Context context) {
        return (int) getLongValue(context, "account_info", "SWITCH_BACK_INTERVAL", 0);
    }

    public static synchronized void setSwitchBackInterval(Context context, int switchBackInterval) {
        setValueForMailbox(context, "account_info", "SWITCH_BACK_INTERVAL",
                Integer.toString(switchBackInterval));
    }

    public static synchronized int getPollingInterval(Context context) {
        return (int) getLongValue(context, "account_info", "POLLING_INTERVAL", 0);
    }

    public static synchronized void setPollingInterval(Context context, int pollingInterval) {
        setValueForMailbox(context, "account_info", "POLLING_INTERVAL",
                Integer.toString(pollingInterval));
    }

    /**
     * Splits the stored text on ";". Example: "408;503" gives ["408", "503"]. Unset gives an empty
     * list.
     */
    public static synchronized ArrayList<String> getSipErrorCodes(Context context) {
        final String str = getMailboxStringValue(context, "account_info", "SIP_ERROR_CODES");
        // The list is always a new ArrayList, so callers may modify it without affecting stored
        // data or other callers.
        return TextUtils.isEmpty(str) ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(str.split(";")));
    }

    public static synchronized void setSipErrorCodes(Context context, String strList) {
        setValueForMailbox(context, "account_info", "SIP_ERROR_CODES", strList);
    }

    /**
     * Turns VoIP calling on or off for the user. It writes bit 1 (with its VoIPCallingChange
     * broadcast) and bit 8, announces the flag changes, and on disable also broadcasts
     * VOIP_TURN_OFF to holders of the internal permission.
     */
    public static void setVoipCallingToggle(Context context, final boolean enable) {
        Logger3.verbose(TAG, "change data calling toggle: " + (enable ? "ON" : "OFF"));

        // Bits 1 and 8 are written before notifyUserVoipFlagsChanged runs, so that method compares
        // enable against the mask as it is after these writes.
        RcmProviderHelper.setVoipSwitchedOnUserVoip(context, enable);
        RcmProviderHelper.setVoipSwitchedOnUserIncomingCalls(context, enable);
        RcmProviderHelper.notifyUserVoipFlagsChanged(context, enable);

        // VOIP_TURN_OFF goes out only when turning off, after the flag writes.
        if(!enable){
            Intent intent = new Intent("com.ixlevan.android.intent.action.VOIP_TURN_OFF");
            context.sendBroadcast(intent, "com.ixlevan.android.INTERNAL_PERMISSION");
        }
    }

    /**
     * Broadcast without a permission and without extras; receivers re-read whatever emergency
     * calling state they need.
     */
    public static void sendVoipEmergencyCallChanged(Context context){
        Intent intent = new Intent("com.ixlevan.android.intent.action.VOIP_EMERGENCY_CALL_CHANGED");
        context.sendBroadcast(intent);
    }

    /**
     * Caches the number and stores it for the current mailbox through the application context.
     */
    public static void setDigitalLineNumber(final String number){
        cachedDigitalLineNumber = number;
        setValueForMailbox(IxleVanApp.getAppContext(), "digital_line",
                "phone_number", number);
    }

    /**
     * Null means not set in this process; getDigitalLineNumber returns it only once
     * setDigitalLineNumber has filled it.
     */
    private static volatile String cachedDigitalLineNumber = null;

    /**
     * Returns the cached number when set. Otherwise the stored value is read on every call, since
     * this path does not fill the cache.
     */
    public static String getDigitalLineNumber(){
        if (null != cachedDigitalLineNumber) {
            return cachedDigitalLineNumber;
        }

        final String strValue = getMailboxStringValue(IxleVanApp.getAppContext(),
                "digital_line", "phone_number");

        Logger3.info(TAG, "getDigitalLine(): return " + strValue);
        return strValue;
    }
    /**
     * Clears the per-account caches, including the number-length and prefix sentinels, so the next
     * getters read from the database. The server version and service version caches have their own
     * reset paths.
     */
    public static void resetCachedValues() {
        cachedVoipSettings = null;
        cachedDropboxToken = null;
        cachedSiteCode = null;
        cachedMessagesLastSync = null;
        cachedCallLogLastSync = null;
        cachedAdminCallLogLastSync = null;
        cachedPollingStatus = null;
        cachedDefaultCallLogType = null;
        cachedCallLogPollTime = null;
        cachedAdminCallLogPollTime = null;
        cachedVoipUnavailable = null;
        cachedLastCallNumber = null;
        cachedCallerId = null;
        cachedDigitalLineNumber = null;

        // These helpers put the sentinels back to 0, -1 and -1, the values the getters treat as
        // not loaded.
        resetCallLogCounters();
        resetOutboundPrefixCache();
    }

    /**
     * Restores the "not loaded" markers for both extension length caches.
     */
    public static void resetCallLogCounters(){
        cachedMaxExtensionNumberLength = 0;
        cachedShortExtensionNumberLength = -1;
    }

    /**
     * -1 makes the next getOutboundCallPrefix re-read and re-clamp the stored prefix.
     */
    public static void resetOutboundPrefixCache(){
        cachedOutboundCallPrefix = -1;
    }

    /** sync_status "login_status": one row for the whole table, as clearSyncStatusTable leaves it. */
    public static void setLoginStatus(Context context, int status) {
        // Writes login_status on every existing row and inserts a row holding only that column
        // when the table is empty.
        if (updateRowsByColumn(context, "sync_status", "login_status", String.valueOf(status), null) <= 0) {
            ContentValues values = new ContentValues();
            values.put("login_status", String.valueOf(status));
            context.getContentResolver().insert(UriHelper.buildProviderUri("sync_status"), values);
        }
    }

    public static long getSetupReminderTime(Context context) {
        return getLongValue(context, "VersionControlTable", "setupReminderTime", 0);
    }

    public static void setSetupReminderTime(Context context, long time) {
        setValueForMailbox(context, "VersionControlTable", "setupReminderTime", String.valueOf(time));
    }

    public static long getTrialReminderTime(Context context) {
        return getLongValue(context, "VersionControlTable", "trialReminderTime", 0);
    }

    public static void setTrialReminderTime(Context context, long time) {
        setValueForMailbox(context, "VersionControlTable", "trialReminderTime", String.valueOf(time));
    }

    /** Deletes the current mailbox's rows of every per-user table. */
    public static void clearDatabase(Context context) {
        // Uses the mailbox selected at call time; rows of other mailboxes stay.
        long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        // Iterates the keys of DatabaseTables.tables and deletes each one through its
        // mailbox-specific URI, so the provider decides which rows each URI covers.
        for (String table : DatabaseTables.tables.keySet()) {
            context.getContentResolver().delete(UriHelper.buildProviderUriForMailbox(table, mailboxId), null, null);
        }
    }

    /** account_info "ACCOUNT_FEATURE_FLAGS", 0 when unset. */
    public static long getAccountFeatureFlags(Context context) {
        // Non-numeric stored text makes parseLong throw instead of returning 0.
        return getLongValue(context, "account_info", "ACCOUNT_FEATURE_FLAGS", 0);
    }
}
