/*
 * Wraps the "general_settings" content-provider settings, storing flags, ids, timestamps and
 * per-country lists behind typed getters and setters inherited from BasePreferences. getInstance
 * hands out one shared object per application context. Some booleans are cached in volatile
 * instance fields after the first read and written through on set, while the current user and the
 * lock-screen flag live in static fields that are reset when the context changes. Per-country
 * state such as accepted terms, emergency-calling consent and shown intros is kept as a JSON
 * string array through loadList, addToList, removeFromList and saveList. Several checks seed those
 * lists with DialingPlanPolicy.specialCodes the first time they find them empty.
 */
package com.ixlevan.android.encryption;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.text.TextUtils;

import com.appdynamics.eumagent.runtime.Instrumentation;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.ibo.CountryUtils;
import com.ixlevan.android.ibo.DialingPlanPolicy;
import com.ixlevan.android.ibo.IboUtils;
import com.ixlevan.android.model.dictionary.CountryRecord;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Wrapper for general settings (caches some values).
 */
public class GeneralSettings extends BasePreferences {
    /**
     * Shared instance. It is rebuilt whenever the app context differs from the one it was built
     * with, so per-instance caches start empty again, and so do the static caches below.
     */
    private static volatile GeneralSettings instance = null;
    /**
     * Context the shared instance was built for; getInstance compares it by reference, not equals,
     * to decide whether to rebuild.
     */
    private static volatile Context lastContext = null;
    private final Context context;

    /**
     * Sentinel for "not read yet", chosen as -2 so it cannot clash with the -1 that getCurrentUser
     * returns when nothing is stored.
     */
    private static final long EMPTY_USER = -2L;
    /**
     * Static, so it outlives instance rebuilds unless getInstance resets it; setCurrentUser writes
     * it directly before saving.
     */
    private static long currentUserCache = EMPTY_USER;
    /**
     * Tri-state cache for the transparent lock-screen flag: -1 means unread, 0 false, 1 true.
     */
    private static int transLockScreenCache = -1;

    /**
     * Lazily filled caches: null means the stored value has not been read yet, and the matching
     * setter fills the field before writing, so later reads skip the provider. They belong to the
     * instance, so they start null again whenever getInstance builds a new one.
     */
    private volatile Boolean internalErrorCache = null;
    private volatile Boolean logoutStartCache = null;
    private volatile Boolean migrationShouldStartCache = null;
    private volatile Boolean migrationErrorCache = null;
    private volatile Boolean migrationConfirmedCache = null;
    private volatile Boolean tos911AcceptedCache = null;
    /**
     * Country that tos911AcceptedCache answers for; a call with any other country reloads the
     * cache.
     */
    private volatile String last911Key = null;
    private volatile Boolean googleLoginCache = null;
    private volatile Boolean ssoLoginCache = null;
    private volatile Boolean loginWithPhoneCache = null;
    private volatile String phoneNumberCache = null;

    private volatile Boolean voipE911Cache = null;
    /**
     * Plays the same single-country key role for voipE911Cache that last911Key plays for
     * tos911AcceptedCache.
     */
    private volatile String lastVoipE911Key = null;

    private static final String KEY_DEVICE_NUMBER = "device_number";
    private static final String KEY_DEVICE_IMSI = "device_imsi";

    // user
    private static final String KEY_CURRENT_USER = "current_user";

    private static final String KEY_ANDROID_ID = "android_Id";
    private static final String KEY_LOGOUT_START = "is_logout_start";

    private static final String KEY_INTERNAL_ERROR = "internal_error";

    private static final String KEY_LOGIN_WITH_PHONE = "is_login_with_phone";

    private static final String KEY_LOGIN_WITH_EMAIL_ADDRESS = "login_with_email_address";

    private static final String KEY_GOOGLE_LOGIN = "is_google_login";

    private static final String KEY_SSO_LOGIN = "is_sso_login";

    private static final String KEY_SSO_ENABLED = "is_sso_enabled";

    private static final String KEY_START_SSO_LOGIN = "start_sso_login";

    private static final String KEY_RESET_PASSWORD_URL = "reset_password_url";

    private static final String KEY_RESET_PASSWORD_URL_TIME = "reset_password_url_time";

    private static final String KEY_EULA_URL = "eula_url";

    private static final String RCM_PHONE_SERVICE_STATE = "rcm_phone_service_state";

    private static final String KEY_RCM_COOKIE_NAMES = "rcm_cookie_names";

    private static final String KEY_USER_REST_REFRESH_TOKEN_LOST = "user_rest_refresh_token_lost";

    /**
     * Private, so getInstance is the only place instances are created.
     */
    private GeneralSettings(Context context) {
        this.context = context;
    }

    /**
     * Returns the shared instance, or a new one if IxleVanApp.getAppContext() returns a
     * different object than on the last call.
     */
    public static GeneralSettings getInstance() {
        final Context context = IxleVanApp.getAppContext();
        // The check is by reference, so a fresh instance is built on the first call and again
        // whenever the application object changes.
        if (instance == null || lastContext != context) {
            // lastContext is null only before the first build, when the static caches still hold
            // their initial values and need no reset.
            if (lastContext != null) {
                // Another application object is another process, which has read nothing yet.
                currentUserCache = EMPTY_USER;
                transLockScreenCache = -1;
            }
            lastContext = context;
            instance = new GeneralSettings(context);
        }
        return instance;
    }

    @Override
    protected Context getContext() {
        // Only logs; the null context is still returned to the caller.
        if (context == null) {
            Logger3.info(logTag, "GeneralSettings.getContext(): mcontext == null");
        }
        return context;
    }

    @Override
    protected Uri getSettingsUri() {
        return UriHelper.buildSettingsUri("general_settings");
    }

    public boolean isLoginWithPhone() {
        if (loginWithPhoneCache == null) {
            // Defaults to true when nothing is stored, unlike the other login flags, which default
            // to false.
            loginWithPhoneCache = getBoolean(KEY_LOGIN_WITH_PHONE, true);
        }
        return loginWithPhoneCache;
    }

    public void setLoginWithPhone(boolean value) {
        loginWithPhoneCache = value;
        setBoolean(KEY_LOGIN_WITH_PHONE, value);
    }

    public void setLoginWithEmailAddress(String value) {
        setString(KEY_LOGIN_WITH_EMAIL_ADDRESS, value);
    }

    public String getLoginWithEmailAddress() {
        return getString(KEY_LOGIN_WITH_EMAIL_ADDRESS, "");
    }

    public boolean isSsoLogin() {
        return getBoolean(KEY_SSO_LOGIN, false);
    }

    public void setGoogleLogin(boolean value) {
        googleLoginCache = value;
        setBoolean(KEY_GOOGLE_LOGIN, value);
    }

    public boolean isGoogleLogin() {
        // Filled from the store once; setGoogleLogin keeps it in step afterwards.
        if (googleLoginCache == null) {
            googleLoginCache = getBoolean(KEY_GOOGLE_LOGIN, false);
        }
        return googleLoginCache;
    }

    public void setSsoLogin(boolean value) {
        ssoLoginCache = value;
        setBoolean(KEY_SSO_LOGIN, value);
    }

    public void setSsoEnabled(boolean value) {
        setBoolean(KEY_SSO_ENABLED, value);
    }

    public boolean isSsoEnabled() {
        // Defaults to true when nothing is stored.
        return getBoolean(KEY_SSO_ENABLED, true);
    }

    public boolean isStartSsoLogin() {
        return getBoolean(KEY_START_SSO_LOGIN, false);
    }

    public boolean isLogoutStart() {
        // Cached like the other flags; resetLoginState clears it through setLogoutStart so the
        // cache and the store stay in step.
        if (logoutStartCache == null) {
            logoutStartCache = getBoolean(KEY_LOGOUT_START, false);
        }
        return logoutStartCache;
    }

    public void setLogoutStart(boolean value) {
        logoutStartCache = value;
        setBoolean(KEY_LOGOUT_START, value);
    }

    public void setStartSsoLogin(boolean value) {
        setBoolean(KEY_START_SSO_LOGIN, value);
    }

    /**
     * @return Current user id (session identifier), or -1 if not set.
     */
    public long getCurrentUser() {
        // The first read loads from the store with -1 for a missing entry; later reads return the
        // static cache until setCurrentUser or a context change replaces it.
        if (currentUserCache == EMPTY_USER) {
            currentUserCache = getLong(KEY_CURRENT_USER, -1L);
        }
        return currentUserCache;
    }

    /**
     * @return True if current user is set (you are logged in).
     */
    public boolean hasCurrentUser() {
        // Only positive ids count; 0 and the -1 default both mean logged out.
        return getCurrentUser() > 0;
    }

    /**
     * Sets current user id and saves.
     *
     * @param currentUser User identifier.
     */
    public void setCurrentUser(long currentUser) {
        Logger3.info(logTag, "setCurrentUser: " + currentUser);
        // The cache is written first so that hasCurrentUser below sees the new id without another
        // store read.
        currentUserCache = currentUser;
        setLong(KEY_CURRENT_USER, currentUser);

        // Only positive ids are passed to the analytics user data; setting 0 or -1 just saves the
        // value.
        if (hasCurrentUser()) {
            Logger3.info(logTag, "set crittercism CurrentUser: " + currentUser);
            Instrumentation.setUserData("User Name", String.valueOf(currentUser));
        }
    }

    /*****************************************
     * Migration
     *****************************************/
    private static final String KEY_MIGRATION_SHOULD_START_DEVICE = "migration_should_start";
    private static final String KEY_MIGRATION_IN_PROGRESS_DEVICE = "migration_in_progress";
    private static final String KEY_MIGRATION_CONFIRMED_DEVICE = "migration_confirmed";
    private static final String KEY_MIGRATION_ERROR_DEVICE = "migration_error";

    public void resetMigrationState() {
        // Puts every migration flag back to idle; confirmed is set to true, which matches the
        // default isMigrationConfirmed returns when nothing is stored.
        setMigrationShouldStart(false);
        setMigrationInProgress(false);
        setMigrationConfirmed(true);
        setMigrationError(false);
    }

    public boolean isMigrationShouldStart() {
        if (migrationShouldStartCache == null) {
            migrationShouldStartCache = getBoolean(KEY_MIGRATION_SHOULD_START_DEVICE, false);
        }
        return migrationShouldStartCache;
    }

    public void setMigrationShouldStart(boolean value) {
        migrationShouldStartCache = value;
        setBoolean(KEY_MIGRATION_SHOULD_START_DEVICE, value);
    }

    public boolean isMigrationInProgress() {
        // Unlike the other migration flags, in-progress has no cache and is read from the store on
        // each call.
        return getBoolean(KEY_MIGRATION_IN_PROGRESS_DEVICE, false);
    }

    public void setMigrationInProgress(boolean value) {
        setBoolean(KEY_MIGRATION_IN_PROGRESS_DEVICE, value);
    }

    public boolean isMigrationConfirmed() {
        if (migrationConfirmedCache == null) {
            // Defaults to true when nothing is stored.
            migrationConfirmedCache = getBoolean(KEY_MIGRATION_CONFIRMED_DEVICE, true);
        }
        return migrationConfirmedCache;
    }

    public void setMigrationConfirmed(boolean value) {
        migrationConfirmedCache = value;
        setBoolean(KEY_MIGRATION_CONFIRMED_DEVICE, value);
    }

    public boolean isMigrationError() {
        if (migrationErrorCache == null) {
            migrationErrorCache = getBoolean(KEY_MIGRATION_ERROR_DEVICE, false);
        }
        return migrationErrorCache;
    }

    public void setMigrationError(boolean value) {
        migrationErrorCache = value;
        setBoolean(KEY_MIGRATION_ERROR_DEVICE, value);
    }

    /**
     * Returns true if Terms Of Services (eula) have been accepted by current user for current country.
     */
    public boolean hasAcceptedTos(String countryIso) {
        boolean result;

        // Clear info about accepted countries if TOS is not accepted
        final String is_tos_accepted = getString("is_tos_accepted", (String) null);
        // The acceptance flag is kept as the string "1", not as a boolean; any other value,
        // including a missing entry, counts as not accepted and also wipes the accepted-country
        // list.
        String INT_TRUE = String.valueOf(1);
        if (!INT_TRUE.equals(is_tos_accepted)) {
            String EULA_KEY = "tos_eula";
            setString(EULA_KEY, null);
        }

        result = INT_TRUE.equals(is_tos_accepted);

        if (result) {
            // Add special countries
            String EULA_KEY = "tos_eula";
            // Seeding runs only while the list is empty; for example, with the flag at "1", no
            // tos_eula entry and countryIso among specialCodes, the loop writes those codes and
            // the check below returns true.
            if (TextUtils.isEmpty(getString(EULA_KEY, (String) null))) {
                for (String countryCode : DialingPlanPolicy.specialCodes) {
                    addToList(EULA_KEY, countryCode);
                }
            }

            // The flag alone is not enough: a country missing from the list returns false even
            // when the flag is "1".
            result = loadList(EULA_KEY).contains(countryIso);
        }

        return result;
    }

    /**
     * Remember that Terms Of Services (eula) have been accepted by current user for current country.
     */
    public void acceptTos(String countryIso) {
        // The country is added before the flag is set, so afterwards tos_eula holds at least this
        // country and hasAcceptedTos skips seeding the special countries.
        addToList("tos_eula", countryIso);
        setString("is_tos_accepted", String.valueOf(1));
    }

    public int getTos911AcceptedValue() {
        final String accepted = getString("is_tos911_accepted", (String) null);
        // A missing or empty entry reads as 0.
        if(TextUtils.isEmpty(accepted)) {
            return 0;
        } else {
            // Integer.parseInt throws NumberFormatException if the stored text is not a plain
            // integer.
            return Integer.parseInt(accepted);
        }
    }

    public void setTos911Accepted(boolean value, String countryIso) {
        // When emergency calling is available, consent goes to the VoIP E911 lists, otherwise to
        // the tos_911 lists. isTos911Accepted and isTos911Executed branch the same way, so a
        // reader only finds what this wrote while canUseEmergencyCalling gives the same answer.
        if (AppUtils.canUseEmergencyCalling(context)) {
            // setVoipE911State adds the country to this same list again; addToList skips
            // duplicates, so it is stored once.
            addToList("is_voip_e911_executed", countryIso);
            setVoipE911State(value, countryIso);
        } else {
            // Dropping the cache makes the next isTos911Accepted reload from the list changed
            // below.
            tos911AcceptedCache = null;
            String KEY_TOS_911_EXECUTED = "tos_911_executed";
            String KEY_TOS_911_ACCEPTED = "tos_911_accepted";
            addToList(KEY_TOS_911_EXECUTED, countryIso);
            if (value) {
                addToList(KEY_TOS_911_ACCEPTED, countryIso);
            } else {
                removeFromList(KEY_TOS_911_ACCEPTED, countryIso);
            }
        }
    }

    public boolean isTos911Accepted(String countryIso) {
        if (AppUtils.canUseEmergencyCalling(context)) {
            return isVoipE911Accepted(countryIso);
        }
        String KEY_TOS_911_ACCEPTED = "tos_911_accepted";
        // The cache is valid for one country only; it is reloaded when empty, when no key is set,
        // or when a different country is asked for.
        if (tos911AcceptedCache == null
                || last911Key == null
                || !last911Key.equals(countryIso)) {
            tos911AcceptedCache = loadList(KEY_TOS_911_ACCEPTED).contains(countryIso);
            last911Key = countryIso;
        }

        // Legacy fallback: a stored integer value of exactly 1 with no tos_911_accepted entry
        // seeds the list with the special countries. For example, value 1, empty list and
        // countryIso in specialCodes give true after seeding.
        if (!tos911AcceptedCache
                && getTos911AcceptedValue() == 1 && TextUtils.isEmpty(getString(KEY_TOS_911_ACCEPTED, (String) ""))) {
            // Add special countries
            for (String code : DialingPlanPolicy.specialCodes) {
                addToList(KEY_TOS_911_ACCEPTED, code);
            }
            // The cache is refreshed from the seeded list so that later calls for the same country
            // agree.
            tos911AcceptedCache = loadList(KEY_TOS_911_ACCEPTED).contains(countryIso);
            return tos911AcceptedCache;
        }
        return tos911AcceptedCache;

    }

    public boolean isTos911Executed(String countryIso) {
        boolean res = false;

        if (AppUtils.canUseEmergencyCalling(context)) {
            res = isVoipE911Executed(countryIso);
        } else {
            String KEY_TOS_911_EXECUTED = "tos_911_executed";
            res = loadList(KEY_TOS_911_EXECUTED).contains(countryIso);
            // This seeding test uses != 0 rather than == 1, so any nonzero legacy value seeds the
            // executed list, while isTos911Accepted seeds only on exactly 1.
            if (!res && getTos911AcceptedValue() != 0 && TextUtils.isEmpty(getString(KEY_TOS_911_EXECUTED, (String) ""))) {
                // Add special countries
                for (String code : DialingPlanPolicy.specialCodes) {
                    addToList(KEY_TOS_911_EXECUTED, code);
                }
                res = loadList(KEY_TOS_911_EXECUTED).contains(countryIso);
            }
        }

        return res;
    }

    // app version
    private static final String KEY_APP_VERSION = "app_version";

    /**
     * @return App version (from preferences), or 0 if not set.
     */
    public int getAppVersion() {
        return getInt(KEY_APP_VERSION, 0);
    }

    /**
     * Sets app version and saves.
     */
    public void setAppVersion(int appVersion) {
        setInt(KEY_APP_VERSION, appVersion);
    }

    /*****************************************
     * Device
     *****************************************/
    public String getDeviceNumber() {
        // Device number and IMSI default to "" rather than null when unset.
        return getString(KEY_DEVICE_NUMBER, "");
    }

    public void setDeviceNumber(String deviceNumber) {
        setString(KEY_DEVICE_NUMBER, deviceNumber);
    }

    public String getDeviceImsi() {
        return getString(KEY_DEVICE_IMSI, "");
    }

    public void setDeviceImsi(String deviceImsi) {
        setString(KEY_DEVICE_IMSI, deviceImsi);
    }

    public boolean isInternalError() {
        if (internalErrorCache == null) {
            internalErrorCache = getBoolean(KEY_INTERNAL_ERROR, false);
        }
        return internalErrorCache;
    }

    public boolean isRcmPhoneServiceAvailable() {
        int state = getInt(RCM_PHONE_SERVICE_STATE, 0);
        // State 0, the default when unset, and state 2 both count as available; any other value,
        // such as 1, does not.
        return 2 == state || state == 0;
    }

    public void setResetPasswordUrl(String resetPasswordUrl) {
        setString(KEY_RESET_PASSWORD_URL, resetPasswordUrl);
    }

    public void setEulaUrl(String eulaUrl) {
        setString(KEY_EULA_URL, eulaUrl);
    }

    public String getResetPasswordUrl() {
        return getString(KEY_RESET_PASSWORD_URL, "");
    }

    public void setResetPasswordUrlTime(long time) {
        setLong(KEY_RESET_PASSWORD_URL_TIME, time);
    }

    public Long getResetPasswordUrlTime() {
        return getLong(KEY_RESET_PASSWORD_URL_TIME, 0L);
    }

    public void markInternalError() {
        // Logged at error level, then cached and persisted; none of the methods here set it back
        // to false.
        Logger3.error(logTag, "Internal application error");
        internalErrorCache = true;
        setBoolean(KEY_INTERNAL_ERROR, true);
    }

    public boolean isFeatureDisabled() {
        return false;
    }

    /*********************************************************
     * RCM
     *********************************************************/
    private static final String RCM_COOKIE_NAME = "rcm_cookie_";

    public void setRcmCookieNames(String names) {
        setString(KEY_RCM_COOKIE_NAMES, names);
    }

    public String getRcmCookieNames() {
        // Returns null, not "", when no names have been recorded.
        return getString(KEY_RCM_COOKIE_NAMES, null);
    }

    public void setRcmCookie(String name, String value) {
        // Each cookie is stored under rcm_cookie_ plus its name. This does not add the name to the
        // rcm_cookie_names list, so clearRcmCookies removes only cookies whose names were recorded
        // through setRcmCookieNames.
        setString(RCM_COOKIE_NAME + name, value);
    }

    public void clearRcmCookies() {
        final String cookieNames = getString(KEY_RCM_COOKIE_NAMES, null);
        if (!TextUtils.isEmpty(cookieNames)) {
            // Names are comma-separated. For example, "a,b" removes rcm_cookie_a and rcm_cookie_b,
            // and then the name list is set to "". A null or empty list skips both steps.
            final String[] names = TextUtils.split(cookieNames, ",");
            for (String name : names) {
                removeRcmCookie(name);
            }
            setRcmCookieNames("");
        }
    }

    public String getRcmCookie(String name) {
        return getString(RCM_COOKIE_NAME + name, null);
    }

    public boolean hasRcmCookie(String name) {
        // Tests key presence through containsKey rather than reading the value.
        return containsKey(RCM_COOKIE_NAME + name);
    }

    public void removeRcmCookie(String name) {
        setString(RCM_COOKIE_NAME + name, null);
    }

    public void setUserRestRefreshTokenLost(boolean value) {
        setBoolean(KEY_USER_REST_REFRESH_TOKEN_LOST, value);
    }

    public void setAndroidId(String value) {
        setString(KEY_ANDROID_ID, value);
    }

    public String getAndroidId() {
        return getString(KEY_ANDROID_ID, null);
    }

    public boolean isUserRestRefreshTokenLost() {
        return getBoolean(KEY_USER_REST_REFRESH_TOKEN_LOST, false);
    }

    private static final String KEY_INTRO_SHOWN = "intro_shown";
    private static final String KEY_WHATS_NEW_SHOWN = "whats_new_shown";

    public void addIntroShown(String countryIso) {
        Logger3.info(logTag, "setIntroShown: " + countryIso);
        addToList(KEY_INTRO_SHOWN, countryIso);
    }

    public void resetIntroShown() {
        Logger3.info(logTag, "setIntroShouldBeShown");
        // Stores an empty JSON array, so every country needs the intro again.
        saveList(KEY_INTRO_SHOWN, new ArrayList<String>());
    }

    public void markIntroShownForAllCountries() {
        Logger3.info(logTag, "setIntroShownAllCountries");
        // Writes the brand ids from IboUtils as the shown list; isNeedShowIntro compares countries
        // against these entries by plain string equality.
        saveList(KEY_INTRO_SHOWN, IboUtils.getBrandIds());
    }

    public boolean isNeedShowIntro(String countryIso) {
        // The logged answer is computed before the seeding below, so it can differ from the value
        // returned.
        Logger3.info(logTag, "isNeedShowIntro: " + countryIso + "   " + !loadList(KEY_INTRO_SHOWN).contains(countryIso));
        final GeneralSettings generalSettings = GeneralSettings.getInstance();
        // Seeding happens only when an app version has been stored (not 0), the shown list is
        // empty and the requested country is a special code. Arrays.binarySearch finds it only if
        // specialCodes is sorted ascending.
        if (generalSettings.getAppVersion() != 0) {
            final List<String> introShown = loadList(KEY_INTRO_SHOWN);
            if (introShown.size() == 0 && Arrays.binarySearch(DialingPlanPolicy.specialCodes, countryIso) > -1) {
                // mark special countries as shown
                for (String code : DialingPlanPolicy.specialCodes) {
                    // addIntroShown loads and saves the whole list once for each code.
                    addIntroShown(code);
                }
            }
        }
        return !loadList(KEY_INTRO_SHOWN).contains(countryIso);
    }

    public void addWhatsNewShown(String countryIso) {
        Logger3.info(logTag, "setWhatsNewShown: " + countryIso);
        addToList(KEY_WHATS_NEW_SHOWN, countryIso);
    }

    public void resetWhatsNewShown() {
        Logger3.info(logTag, "setWhatsNewShouldBeShown");
        saveList(KEY_WHATS_NEW_SHOWN, new ArrayList<String>());
    }

    public void markWhatsNewShownForAllCountries() {
        Logger3.info(logTag, "setWhatsNewShownAllCountries");
        saveList(KEY_WHATS_NEW_SHOWN, IboUtils.getBrandIds());
    }

    public boolean isNeedShowWhatsNew(String countryIso) {
        Logger3.info(logTag, "isNeedShowWhatsNew: " + countryIso + "   " + !loadList(KEY_WHATS_NEW_SHOWN).contains(countryIso));
        // No special-country seeding here, unlike isNeedShowIntro: every country not yet recorded
        // returns true.
        return !loadList(KEY_WHATS_NEW_SHOWN).contains(countryIso);
    }

    /**
     * Adds value to string array.
     */
    private void addToList(String key, String value) {
        // loadList returns a fresh mutable list, so adding to it and saving rewrites the whole
        // JSON array; duplicates are skipped, but the save happens either way.
        List<String> storedList = loadList(key);
        if (!storedList.contains(value)) {
            storedList.add(value);
        }
        saveList(key, storedList);
    }

    /**
     * Removes value from string array.
     */
    private void removeFromList(String key, String value) {
        List<String> storedList = loadList(key);
        if (storedList.contains(value)) {
            // List.remove(Object) drops only the first match; for lists built only through
            // addToList, that is the only one.
            storedList.remove(value);
        }
        saveList(key, storedList);
    }

    private void saveList(String key, List<String> storedList) {
        // The TypeToken fixes the JSON shape as an array of strings, such as ["US","CA"].
        String jsonElement = new Gson().toJson(storedList, new TypeToken<ArrayList<String>>() {
        }.getType());
        setString(key, jsonElement);
    }

    private List<String> loadList(String key) {
        List<String> result;

        String stored = getString(key, (String) null);
        // A missing or empty entry gives a new empty ArrayList, so callers can add to the result
        // without a null check.
        if (TextUtils.isEmpty(stored)) {
            result = new ArrayList<>();
        } else {
            result = new Gson().fromJson(stored, new TypeToken<ArrayList<String>>() {
            }.getType());
        }

        return result;
    }

    private static final String KEY_COUNTRY_ISO = "key.country_iso";

    public void setCountryIso(String countryIso) {
        setString(KEY_COUNTRY_ISO, countryIso);
    }

    private static final String KEY_COUNTRY_CODE = "key.country_code";

    public String getCountryIso() {
        String countryIso = getString(KEY_COUNTRY_ISO, null);
        // An empty entry falls back to CountryUtils' default ISO, just as a missing one does.
        if (TextUtils.isEmpty(countryIso)) {
            countryIso = CountryUtils.getDefaultCountryIso();
        }
        return countryIso;
    }

    public String getCountryCode() {
        String ret;
        String countryCode = getString(KEY_COUNTRY_CODE, null);
        // Only a missing entry falls back; a stored "" is returned as is, unlike in getCountryIso.
        if (countryCode == null) {
            ret = CountryUtils.getDefaultCallingCode();
        } else {
            ret = countryCode;
        }
        return ret;
    }

    public void setCountryCode(String value) {
        setString(KEY_COUNTRY_CODE, value);
    }

    private static final String KEY_NEED_CHECK_CALL_INTERCEPT = "key.is_need_check_call_intercept";

    public boolean isNeedCheckCallIntercept() {
        return getBoolean(KEY_NEED_CHECK_CALL_INTERCEPT, false);
    }

    public void setNeedCheckCallIntercept(boolean value) {
        setBoolean(KEY_NEED_CHECK_CALL_INTERCEPT, value);
    }

    private static final String KEY_INTERRUPT_DIALOG_DISPLAYED = "key.interrupt_dialog_diaplyed";

    public boolean isInterruptDialogDisplayed() {
        return getBoolean(KEY_INTERRUPT_DIALOG_DISPLAYED, false);
    }

    public void setInterruptDialogDisplayed(boolean value) {
        setBoolean(KEY_INTERRUPT_DIALOG_DISPLAYED, value);
    }

    private static final String KEY_CACHED_COUNTRY_LIST = "key.cached_country_list";

    public List<CountryRecord> getCachedCountryList() {
        List<CountryRecord> result;

        String stored = getString(KEY_CACHED_COUNTRY_LIST, null);
        if (TextUtils.isEmpty(stored)) {
            // An empty list stands for nothing stored; otherwise Gson parses the entry with
            // CountryRecord as the element type.
            result = new ArrayList<>();
        } else {
            result = new Gson().fromJson(stored, new TypeToken<ArrayList<CountryRecord>>() {
            }.getType());
        }

        return result;
    }

    public synchronized void setCachedCountryList(List<CountryRecord> countryList) {
        String jsonElement = new Gson().toJson(countryList, new TypeToken<ArrayList<CountryRecord>>() {
        }.getType());
        setString(KEY_CACHED_COUNTRY_LIST, jsonElement);
    }

    private static final String KEY_PHONE_NUMBER_VALUE = "phone_number_value";

    public String getPhoneNumber() {
        if (phoneNumberCache == null) {
            // The "" default is cached too, so a missing entry is read from the store only once
            // per instance.
            phoneNumberCache = getString(KEY_PHONE_NUMBER_VALUE, "");
        }
        return phoneNumberCache;
    }

    @SuppressLint("StaticFieldLeak")
    public void setPhoneNumber(final String phoneNumber) {
        // On the main thread the provider write runs on an AsyncTask so the caller is not blocked;
        // on any other thread it is written inline.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    setString(KEY_PHONE_NUMBER_VALUE, phoneNumber);
                    return null;
                }
            }.execute();
        } else {
            setString(KEY_PHONE_NUMBER_VALUE, phoneNumber);
        }
        // The cache is set straight away, so getPhoneNumber returns the new number even before a
        // background write finishes.
        phoneNumberCache = phoneNumber;
    }

    // permission request
    private static final String KEY_SHOULD_SHOW_PERMISSION_REQUSET = "should_show_permission_request";

    public boolean shouldShowPermissionRequest() {
        return getBoolean(KEY_SHOULD_SHOW_PERMISSION_REQUSET, false);
    }

    public void setShouldShowPermissionRequest(boolean value) {
        setBoolean(KEY_SHOULD_SHOW_PERMISSION_REQUSET, value);
    }

    // doze mode
    private static final String KEY_SHOULD_SHOW_DOZE_MODE = "should_show_doze_mode";

    public boolean shouldShowDozeMode() {
        // Defaults to true when nothing is stored.
        return getBoolean(KEY_SHOULD_SHOW_DOZE_MODE, true);
    }

    public void setShouldShowDozeMode(boolean value) {
        setBoolean(KEY_SHOULD_SHOW_DOZE_MODE, value);
    }

    private static final String KEY_GCM_TOKEN = "gcmToken";

    public String getGcmToken() {
        return getString(KEY_GCM_TOKEN, "");
    }

    public void setGcmToken(String gcmToken) {
        setString(KEY_GCM_TOKEN, gcmToken);
    }

    private static final String KEY_SUBSCRIBE_ID = "subscribeId";

    private static final String KEY_SUBSCRIBE_ID_REGULAR = "subscribeIdRegular";

    public String getSubscribeId(boolean isRegular) {
        // isRegular picks between two parallel key sets, so the two kinds of subscription each
        // keep their own id, request time, expiry and unsubscribe info.
        return getString(isRegular ? KEY_SUBSCRIBE_ID_REGULAR : KEY_SUBSCRIBE_ID, "");
    }

    public void setSubscribeId(String subscribeId, boolean isRegular) {
        setString(isRegular ? KEY_SUBSCRIBE_ID_REGULAR : KEY_SUBSCRIBE_ID, subscribeId);
    }

    private static final String KEY_SUBSCRIBE_LAST_REQUEST_TIME = "subscribeLastRequestTime";

    private static final String KEY_SUBSCRIBE_LAST_REQUEST_TIME_REGULAR = "subscribeLastRequestTimeRegular";

    public long getSubscribeLastRequestTime(boolean isRegular) {
        return getLong(isRegular ? KEY_SUBSCRIBE_LAST_REQUEST_TIME_REGULAR : KEY_SUBSCRIBE_LAST_REQUEST_TIME, 0L);
    }

    public void setSubscribeLastRequestTime(long subscribeLastRequestTime, boolean isRegular) {
        setLong(isRegular ? KEY_SUBSCRIBE_LAST_REQUEST_TIME_REGULAR : KEY_SUBSCRIBE_LAST_REQUEST_TIME, subscribeLastRequestTime);
    }

    private static final String KEY_EXPIRED_IN = "expiredIn";

    private static final String KEY_EXPIRED_IN_REGULAR = "expiredInRegular";

    public long getExpiredIn(boolean isRegular) {
        return getLong(isRegular ? KEY_EXPIRED_IN_REGULAR : KEY_EXPIRED_IN, 0L);
    }

    public void setExpiredIn(long expiredIn, boolean isRegular) {
        setLong(isRegular ? KEY_EXPIRED_IN_REGULAR : KEY_EXPIRED_IN, expiredIn);
    }

    private static final String KEY_EXPIRATION_TIME = "expirationTime";

    private static final String KEY_EXPIRATION_TIME_REGULAR = "expirationTimeRegular";

    public String getExpirationTime(boolean isRegular) {
        return getString(isRegular ? KEY_EXPIRATION_TIME_REGULAR : KEY_EXPIRATION_TIME, "");
    }

    public void setExpirationTime(String expirationTime, boolean isRegular) {
        setString(isRegular ? KEY_EXPIRATION_TIME_REGULAR : KEY_EXPIRATION_TIME, expirationTime);
    }

    private static final String KEY_GCM_UNSUBSCRIBE_INFO = "gcm_unsubscribe_info";

    private static final String KEY_GCM_UNSUBSCRIBE_INFO_REGULAR = "gcm_unsubscribe_info_regular";

    public String getGcmUnsubscribeInfo(boolean isRegular) {
        return getString(isRegular ? KEY_GCM_UNSUBSCRIBE_INFO_REGULAR : KEY_GCM_UNSUBSCRIBE_INFO, "");
    }

    public void setGcmUnsubscribeInfo(String unsubscribeInfo, boolean isRegular) {
        setString(isRegular ? KEY_GCM_UNSUBSCRIBE_INFO_REGULAR : KEY_GCM_UNSUBSCRIBE_INFO, unsubscribeInfo);
    }

    private static final String KEY_STOP_POLLING_DURING_VOIP_CALL = "stopPollingDuringVoipCall";

    public Boolean shouldStopPollingDuringVoipCall() {
        return getBoolean(KEY_STOP_POLLING_DURING_VOIP_CALL, false);
    }

    public void setStopPollingDuringVoipCall(boolean stopPolling) {
        setBoolean(KEY_STOP_POLLING_DURING_VOIP_CALL, stopPolling);
    }

    // update google play service dialog
    private static final String KEY_UPDATE_GOOGLE_SERVICE_DIALOG_INTERVAL = "updateGoogleServiceDialogInterval";

    private static final String KEY_UPDATE_GOOGLE_SERVICE_DIALOG_TIME = "updateGoogleServiceDialogTime";

    public Long getUpdateGoogleServiceDialogInterval() {
        // Defaults to 3 when nothing is stored.
        return getLong(KEY_UPDATE_GOOGLE_SERVICE_DIALOG_INTERVAL, 3L);
    }

    public void setUpdateGoogleServiceDialogTime(long time) {
        setLong(KEY_UPDATE_GOOGLE_SERVICE_DIALOG_TIME, time);
    }

    public Long getUpdateGoogleServiceDialogTime() {
        return getLong(KEY_UPDATE_GOOGLE_SERVICE_DIALOG_TIME, 0L);
    }

    private static final String KEY_PHONE_DATA_XML_LAST_SYNC_TIME = "phone_data_xml_last_sync_time";

    public long getPhoneDataXmlLastSyncTime() {
        return getLong(KEY_PHONE_DATA_XML_LAST_SYNC_TIME, 0L);
    }

    public void setPhoneDataXmlLastSyncTime(long time) {
        setLong(KEY_PHONE_DATA_XML_LAST_SYNC_TIME, time);
    }

    private static final String KEY_FETCH_SIP_PROVISION_LAST_SYNC_TIME = "fetch_sip_provision_last_sync_time";

    public long getFetchSipProvisionLastSyncTime() {
        return getLong(KEY_FETCH_SIP_PROVISION_LAST_SYNC_TIME, 0L);
    }

    public void setFetchSipProvisionLastSyncTime(long time) {
        setLong(KEY_FETCH_SIP_PROVISION_LAST_SYNC_TIME, time);
    }

    private static final String KEY_CALENDAR_LAST_SYNC_TIME = "calendar_last_sync_time";

    public long getCalendarLastSyncTime() {
        return getLong(KEY_CALENDAR_LAST_SYNC_TIME, 0L);
    }

    public void setCalendarLastSyncTime(long time) {
        setLong(KEY_CALENDAR_LAST_SYNC_TIME, time);
    }

    private static final String KEY_FEATURE_TOGGLE_LAST_SYNC_TIME = "feature_toggle_last_sync_time";

    public long getFeatureToggleLastSyncTime() {
        return getLong(KEY_FEATURE_TOGGLE_LAST_SYNC_TIME, 0L);
    }

    public void setFeatureToggleLastSyncTime(long time) {
        setLong(KEY_FEATURE_TOGGLE_LAST_SYNC_TIME, time);
    }

    private static final String KEY_OTHER_APP_CUSTOM_PERMISSION_LIST = "other_app_use_custom_permission_list";

    public void setOtherAppCustomPermissionList(final Set<String> set) {
        // Serialization failures are logged and swallowed, and the previously stored value is left
        // as it was.
        try {
            String setStr = new Gson().toJson(set);
            setString(KEY_OTHER_APP_CUSTOM_PERMISSION_LIST, setStr);
        } catch (Exception e) {
            Logger3.errorWithException(logTag, e);
        }
    }

    public Set<String> getOtherAppCustomPermissionList() {
        Set<String> set = null;
        String permissionListStr = getString(KEY_OTHER_APP_CUSTOM_PERMISSION_LIST, "");
        if (!TextUtils.isEmpty(permissionListStr)) {
            try {
                // Parsed with the raw Set type, so Gson chooses the element types; the method
                // returns null, not an empty set, when nothing is stored or parsing fails.
                set = new Gson().fromJson(permissionListStr, Set.class);
            } catch (Exception e) {
                Logger3.errorWithException(logTag, e);
            }
        }
        return set;
    }

    private static final String KEY_VOIP_SETTIGNS_LAST_SYNC_TIME = "voip_setting_last_sync_time";

    public long getVoipSettingLastSyncTime() {
        return getLong(KEY_VOIP_SETTIGNS_LAST_SYNC_TIME, 0L);
    }

    public void setVoipSettingLastSyncTime(long lastSyncTime) {
        setLong(KEY_VOIP_SETTIGNS_LAST_SYNC_TIME, lastSyncTime);
    }

    private static final String KEY_METTING_PARSER_LAST_SYNC_TIME = "metting_parser_last_sync_time";

    public long getMeetingParserLastSyncTime() {
        return getLong(KEY_METTING_PARSER_LAST_SYNC_TIME, 0L);
    }

    public void setMeetingParserLastSyncTime(long lastSyncTime) {
        setLong(KEY_METTING_PARSER_LAST_SYNC_TIME, lastSyncTime);
    }

    private static final String KEY_DOWNLOAD_CALLER_ID_LAST_SYNC_TIME = "download_caller_id_last_sync_time";

    public long getDownloadCallerIdLastSyncTime() {
        return getLong(KEY_DOWNLOAD_CALLER_ID_LAST_SYNC_TIME, 0L);
    }

    public void setDownloadCallerIdLastSyncTime(long time) {
        setLong(KEY_DOWNLOAD_CALLER_ID_LAST_SYNC_TIME, time);
    }

    private static final String KEY_DOWNLOAD_DIGITAL_LINE_LAST_SYNC_TIME = "download_digital_line_last_sync_time";

    public long getDownloadDigitalLineLastSyncTime() {
        return getLong(KEY_DOWNLOAD_DIGITAL_LINE_LAST_SYNC_TIME, 0L);
    }

    public void setDownloadDigitalLineLastSyncTime(long time) {
        setLong(KEY_DOWNLOAD_DIGITAL_LINE_LAST_SYNC_TIME, time);
    }

    private static final String KEY_IS_TRANS_LOCK_SCREEN_ENABLED = "is_trans_lock_screen_enabled";

    public boolean isUseTransparentLockScreen() {
        // Read once, then held in the static cache as 1 or 0, with true (1) as the default when
        // unset.
        if (transLockScreenCache < 0) {
            boolean ret = getBoolean(KEY_IS_TRANS_LOCK_SCREEN_ENABLED, true);
            transLockScreenCache = ret ? 1 : 0;
        }
        Logger3.info(logTag, "isUseTransparentLockScreen: " + (transLockScreenCache != 0));
        return transLockScreenCache != 0;
    }

    public void setEnableTransparentLockScreen(boolean enable) {
        Logger3.info(logTag, "setEnableTransparentLockScreen: " + enable);
        setBoolean(KEY_IS_TRANS_LOCK_SCREEN_ENABLED, enable);
        // Resetting to -1 instead of storing enable makes the next read go back to the store.
        transLockScreenCache = -1;
    }

    // for voip E911
    private static final String KEY_IS_VOIP_E911_EXECUTED = "is_voip_e911_executed";

    private static final String KEY_IS_VOIP_E911_ACCEPTED = "is_voip_e911_accepted";

    public boolean isVoipE911Accepted(String countryIso) {
        // Same single-country cache rule as in isTos911Accepted: reload when empty, unkeyed or
        // asked about a different country.
        if (voipE911Cache == null
                || lastVoipE911Key == null
                || !lastVoipE911Key.equals(countryIso)) {
            voipE911Cache = loadList(KEY_IS_VOIP_E911_ACCEPTED).contains(countryIso);
            lastVoipE911Key = countryIso;
        }
        return voipE911Cache;
    }

    public void setVoipE911State(boolean value, String countryIso) {
        // Clearing the cache makes the next isVoipE911Accepted reload. The country is recorded as
        // executed whether consent was given or refused.
        voipE911Cache = null;
        addToList(KEY_IS_VOIP_E911_EXECUTED, countryIso);
        if (value) {
            addToList(KEY_IS_VOIP_E911_ACCEPTED, countryIso);
        } else {
            removeFromList(KEY_IS_VOIP_E911_ACCEPTED, countryIso);
        }
    }

    public boolean isVoipE911Executed(String countryIso) {
        return loadList(KEY_IS_VOIP_E911_EXECUTED).contains(countryIso);
    }

    /*****************************************
     * Login and upgrade state
     *****************************************/
    private static final String KEY_LOGIN_COUNT = "login_count";
    private static final String KEY_FIRST_LAUNCH = "first_launch";
    private static final String KEY_ENCRYPTION_PENDING = "encryption_pending";
    private static final String KEY_IMPORT_ALLOWED = "import_allowed";
    private static final String KEY_SSO_TOKEN_INVALIDATED = "sso_token_invalidated";
    private static final String KEY_DATABASE_OPENED = "database_opened";
    private static final String KEY_LOGIN_ACTIVE = "login_active";
    private static final String KEY_IN_CALL = "in_call";
    private static final String KEY_FAST_POLLING = "fast_polling_enabled";
    private static final String KEY_STORED_VERSION_CODE = "stored_version_code";
    private static final String KEY_FIRST_UPGRADE = "first_upgrade";
    private static final String KEY_FIRST_UPGRADE_USERS = "first_upgrade_users";
    private static final String KEY_MIGRATION = "migration";
    private static final String KEY_MIGRATION_USERS = "migration_users";

    public int getLoginCount() {
        // Returns 0 when no count has been stored.
        return getInt(KEY_LOGIN_COUNT, 0);
    }

    public void setFirstLaunch(boolean value) {
        setBoolean(KEY_FIRST_LAUNCH, value);
    }

    public boolean isEncryptionPending() {
        return getBoolean(KEY_ENCRYPTION_PENDING, false);
    }

    public boolean isImportAllowed() {
        // Defaults to true when nothing is stored.
        return getBoolean(KEY_IMPORT_ALLOWED, true);
    }

    public boolean isSsoTokenInvalidated() {
        return getBoolean(KEY_SSO_TOKEN_INVALIDATED, false);
    }

    public void setSsoTokenInvalidated(boolean value) {
        setBoolean(KEY_SSO_TOKEN_INVALIDATED, value);
    }

    /** Clears the flags a finished or abandoned login leaves. */
    public void resetLoginState() {
        // Goes through setLogoutStart so that the cached logout flag is cleared along with the
        // stored one.
        setLogoutStart(false);
        setSsoTokenInvalidated(false);
    }

    public void setDatabaseOpened(boolean value) {
        setBoolean(KEY_DATABASE_OPENED, value);
    }

    public void setLoginActive(boolean value) {
        setBoolean(KEY_LOGIN_ACTIVE, value);
    }

    public boolean isInCall() {
        return getBoolean(KEY_IN_CALL, false);
    }

    public boolean isFastPollingEnabled() {
        return getBoolean(KEY_FAST_POLLING, false);
    }

    /** Version code of the build that last ran its upgrade steps, 0 if none. */
    public int getStoredVersionCode() {
        return getInt(KEY_STORED_VERSION_CODE, 0);
    }

    public void setStoredVersionCode(int versionCode) {
        setInt(KEY_STORED_VERSION_CODE, versionCode);
    }

    public void markFirstUpgrade() {
        // Sets only the global flag; addFirstUpgradeUser must also record the user before
        // isFirstUpgradeUser returns true.
        setBoolean(KEY_FIRST_UPGRADE, true);
    }

    public void addFirstUpgradeUser(String user) {
        addToList(KEY_FIRST_UPGRADE_USERS, user);
    }

    public boolean isFirstUpgradeUser(String user) {
        // Needs both the global flag and the user's entry; after clearFirstUpgrade every user
        // returns false.
        return getBoolean(KEY_FIRST_UPGRADE, false) && loadList(KEY_FIRST_UPGRADE_USERS).contains(user);
    }

    public void clearFirstUpgrade() {
        setBoolean(KEY_FIRST_UPGRADE, false);
        saveList(KEY_FIRST_UPGRADE_USERS, new ArrayList<String>());
    }

    public void markMigration() {
        setBoolean(KEY_MIGRATION, true);
    }

    public void addMigrationUser(String user) {
        addToList(KEY_MIGRATION_USERS, user);
    }

    public boolean isMigrationUser(String user) {
        // Same two-part test as isFirstUpgradeUser: the migration flag must be set and the user
        // must be listed.
        return getBoolean(KEY_MIGRATION, false) && loadList(KEY_MIGRATION_USERS).contains(user);
    }

    public void clearMigration() {
        setBoolean(KEY_MIGRATION, false);
        saveList(KEY_MIGRATION_USERS, new ArrayList<String>());
    }

    /** Keeps the user's cached account info across the upgrade ("user_info." + name). */
    public void saveUserInfo(java.util.Map<String, String> info) {
        if (info != null) {
            // A null map is ignored, and keys already stored but absent from the map are left
            // untouched.
            for (java.util.Map.Entry<String, String> e : info.entrySet()) {
                setString("user_info." + e.getKey(), e.getValue());
            }
        }
    }
}
