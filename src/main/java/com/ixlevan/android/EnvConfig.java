/*
 * Keeps the service URLs and environment settings the app talks to, each with a static in-memory
 * copy backed by one shared preferences file. Every getter follows the same path: it uses the
 * cached field if that is non-empty, otherwise it loads the stored string, and if that is also
 * empty it stores a built-in default through the matching setter, which fills the cache and
 * commits synchronously. Setters write only when the new value differs from the cached one, and
 * they return whether a write succeeded. migrateIfNeeded compares a stored config revision with 6
 * and, when the stored one is older, records the new revision and resets every setting to its
 * default.
 */
package com.ixlevan.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.utils.ClientInfoCollector;
import com.ixlevan.android.provider.RcmProviderHelper;

import org.apache.commons.lang.StringUtils;

/**
 * Environment URLs and settings, cached in memory and persisted in shared preferences.
 */
public final class EnvConfig {

    // Default VoIP calling feature bits
    public static final long voipCallingFlags = 2L | 1L | 4L | 8L;

    static {
        // Runs once when the class is initialised and logs the combined flag value, 2|1|4|8 = 15.
        Logger3.debug("[RC]RCMConfig", "The default value for VoIP Calling is " + voipCallingFlags);
    }

    /**
     * Null or empty means the setting is not loaded yet, so the next getter reads preferences.
     * Setting one of these to an empty string therefore makes the next getter store and return its
     * default instead.
     */
    private static String envName;
    private static String jediUrl;
    private static String restUrl;
    private static String msgSyncUrl;
    private static String upgradeUrl;
    private static String webSettingsBaseUrl;
    private static String webSettingsBaseEnhanceUrl;
    private static String httpRegUrl;
    private static String signupUrl;
    private static String setupUrl;
    /**
     * Boxed so that null can mean not loaded yet; a primitive boolean could not tell an unloaded
     * setting from false.
     */
    private static Boolean setupUrlOverridingEnabled;
    private static String setupSignupSettingsUrl;

    /**
     * With no cache and no stored env_name, the first call stores the string-resource default
     * through setEnvName. Later calls return the cached value without touching preferences.
     */
    public static String getEnvName(Context context) {
        if (StringUtils.isEmpty(envName)) {
            String savedEnvName = getSetting(context, "env_name");
            if (TextUtils.isEmpty(savedEnvName)) {
                // The setter assigns envName as a side effect, which is why this branch has no
                // assignment of its own.
                setEnvName(context,
                        context.getResources().getString(R.string.default_envirnment_name));
            } else {
                envName = savedEnvName;
            }
        }
        return envName;
    }

    /**
     * Returns false when value is null, when it equals the cached name, or when the commit fails.
     * The cache is updated before the write, so after a failed commit the in-memory value and the
     * stored value disagree until the process restarts.
     */
    public static boolean setEnvName(Context context, String value) {
        boolean result = false;
        if (value != null && !value.equals(envName)) {
            envName = value;
            result = putSetting(context, "env_name", value);
        }
        return result;
    }

    /**
     * Return the JEDI Service Url.
     *
     * @param context Application's context
     * @return JEDI Service Url
     */
    public static String getJediUrl(Context context) {
        if (StringUtils.isEmpty(jediUrl)) {
            String savedJediUrl = getSetting(context, "env_jedi_url");
            if (TextUtils.isEmpty(savedJediUrl)) {
                // Going through the setter persists the default. On later process starts the
                // stored value wins, so editing this literal does not change installs that already
                // saved the old one unless a reset runs.
                setJediUrl(context, "https://ws.telco.example/telco/API/");
            } else {
                jediUrl = savedJediUrl;
            }
        }
        return jediUrl;
    }

    /**
     * @param context Application's context
     * @param value   a full JEDI service URL address. Includes query string
     */
    public static boolean setJediUrl(Context context, String value) {
        boolean result = false;
        if (value != null && !value.equals(jediUrl)) {
            jediUrl = value;
            result = putSetting(context, "env_jedi_url", value);
        }
        return result;
    }

    /**
     * Return the REST Gateway Url.
     *
     * @param context Application's context
     * @return REST Gateway Url
     */
    public static String getRestUrl(Context context) {
        // Unlike the JEDI default, this default has no trailing slash, so callers that join paths
        // onto it must add their own separator.
        if (StringUtils.isEmpty(restUrl)) {
            String savedRestUrl = getSetting(context, "env_rest_url");
            if (TextUtils.isEmpty(savedRestUrl)) {
                setRestUrl(context, "https://api-mob.telco.example");
            } else {
                restUrl = savedRestUrl;
            }
        }
        return restUrl;
    }

    /**
     * @param context Application's context
     * @param value   a full REST Gateway URL address
     */
    public static boolean setRestUrl(Context context, String value) {
        boolean result = false;
        if (value != null && !value.equals(restUrl)) {
            restUrl = value;
            result = putSetting(context, "env_rest_url", value);
        }
        return result;
    }

    /**
     * Return the MessagesSync Service Url.
     *
     * @param context Application's context
     * @return MessagesSync Service Url
     */
    public static String getMsgSyncUrl(Context context) {
        if (StringUtils.isEmpty(msgSyncUrl)) {
            String savedMsgSyncUrl = getSetting(context, "env_msgsync_url");
            if (TextUtils.isEmpty(savedMsgSyncUrl)) {
                setMsgSyncUrl(context,
                        "https://sync.telco.example/localstorage/msgmanager.dll");
            } else {
                msgSyncUrl = savedMsgSyncUrl;
            }
        }
        return msgSyncUrl;
    }

    /**
     * @param context Application's context
     * @param value   a full MessagesSync service URL address
     */
    public static boolean setMsgSyncUrl(Context context, String value) {
        boolean result = false;
        if (value != null && !value.equals(msgSyncUrl)) {
            msgSyncUrl = value;
            result = putSetting(context, "env_msgsync_url", value);
        }
        return result;
    }

    /**
     * Return the Signup Url.
     *
     * @param context Application's context
     * @return signup office home
     */
    public static Uri getSignupUrl(Context context, boolean append) {
        // The string cache is filled the same way as in the other getters. The Uri is rebuilt on
        // every call, so the append flag never changes what is cached or stored.
        if (StringUtils.isEmpty(signupUrl)) {
            String savedSignupUrl = getSetting(context, "env_signup_url");
            if (TextUtils.isEmpty(savedSignupUrl)) {
                setSignupUrl(context, "http://m.telco.example/");
            } else {
                signupUrl = savedSignupUrl;
            }
        }
        // Uri.parse does not validate its input, so a malformed stored string yields a Uri that
        // only fails where it is used.
        Uri signup = Uri.parse(signupUrl);
        // With append, BMID and ol are added after any query already present in the stored URL,
        // and the builder encodes the values. For the default this gives the base followed by
        // ?BMID=ANDROID_APP&ol= and the encoded client info.
        if (append) {
            signup = signup.buildUpon()
                    .appendQueryParameter("BMID", "ANDROID_APP")
                    .appendQueryParameter("ol", ClientInfoCollector.getClientInfo(context))
                    .build();
        }
        return signup;
    }

    /**
     * @param context Application's context
     * @param value   a full Signup Url address
     */
    public static boolean setSignupUrl(Context context, String value) {
        boolean result = false;
        if (value != null && !value.equals(signupUrl)) {
            signupUrl = value;
            result = putSetting(context, "env_signup_url", value);
        }
        return result;
    }

    /**
     * Return the Setup Url.
     *
     * @param context Application's context
     * @return setup office home
     */
    public static Uri getSetupUrl(Context context, boolean append) {
        if (StringUtils.isEmpty(setupUrl)) {
            String savedSetupUrl = getSetting(context, "env_setup_url");
            if (TextUtils.isEmpty(savedSetupUrl)) {
                setSetupUrl(context, "https://secure.telco.example/rc-setup/mobile/");
            } else {
                setupUrl = savedSetupUrl;
            }
        }
        Uri setup = Uri.parse(setupUrl);
        if (append) {
            // Two separate builder passes keep hash first and ol second, so the result is the
            // stored URL followed by ?hash=...&ol=..., each value encoded by the builder.
            setup = setup.buildUpon()
                    .appendQueryParameter("hash", RcmProviderHelper.getLoginHash(context))
                    .build();
            setup = setup.buildUpon()
                    .appendQueryParameter("ol", ClientInfoCollector.getClientInfo(context))
                    .build();
        }
        return setup;
    }

    /**
     * @param context Application's context
     * @param value   a full Setup Url address
     */
    public static boolean setSetupUrl(Context context, String value) {
        boolean result = false;
        if (value != null && !value.equals(setupUrl)) {
            setupUrl = value;
            result = putSetting(context, "env_setup_url", value);
        }
        return result;
    }

    /**
     * The flag is stored as the string 1 or 0 and read back as true for any integer above zero. A
     * stored non-numeric string makes Integer.parseInt throw NumberFormatException out of this
     * method.
     */
    public static boolean isSetupUrlOverridingEnabled(Context context) {
        if (setupUrlOverridingEnabled == null) {
            String savedSetupUrlOverridingEnabled =
                    getSetting(context, "env_setup_url_overriding_enabled");
            if (TextUtils.isEmpty(savedSetupUrlOverridingEnabled)) {
                // The setter assigns the field, so the unboxing on return never meets null after
                // this branch.
                setSetupUrlOverridingEnabled(context, true);
            } else {
                setupUrlOverridingEnabled = Integer.parseInt(savedSetupUrlOverridingEnabled) > 0;
            }
        }
        return setupUrlOverridingEnabled;
    }

    public static boolean setSetupUrlOverridingEnabled(Context context, boolean value) {
        boolean result = false;
        // Comparing through Boolean.valueOf lets the null, unloaded state count as different, so
        // the first call in a process always persists the value.
        if (!Boolean.valueOf(value).equals(setupUrlOverridingEnabled)) {
            setupUrlOverridingEnabled = value;

            result = putSetting(context, "env_setup_url_overriding_enabled",
                    String.valueOf(value ? 1 : 0));
        }
        return result;
    }

    /**
     * Its default is the same string as the setup URL default, but the two settings are cached and
     * stored under separate keys and change independently.
     */
    public static String getSetupSignupSettingsUrl(Context context) {
        if (StringUtils.isEmpty(setupSignupSettingsUrl)) {
            String savedSetupSignupSettingsUrl =
                    getSetting(context, "env_setup_signup_settings_url");
            if (TextUtils.isEmpty(savedSetupSignupSettingsUrl)) {
                setSetupSignupSettingsUrl(context,
                        "https://secure.telco.example/rc-setup/mobile/");
            } else {
                setupSignupSettingsUrl = savedSetupSignupSettingsUrl;
            }
        }
        return setupSignupSettingsUrl;
    }

    public static boolean setSetupSignupSettingsUrl(Context context, String value) {
        boolean result = false;
        if (value != null && !value.equals(setupSignupSettingsUrl)) {
            setupSignupSettingsUrl = value;
            result = putSetting(context, "env_setup_signup_settings_url", value);
        }
        return result;
    }

    /**
     * Return the WebSettings Base Url.
     *
     * @param context Application's context
     * @return WebSettings Base Url
     */
    public static String getWebSettingsBaseUrl(Context context) {
        if (StringUtils.isEmpty(webSettingsBaseUrl)) {
            String savedWebSettingsBaseUrl =
                    getSetting(context, "env_web_settings_base_url");
            if (TextUtils.isEmpty(savedWebSettingsBaseUrl)) {
                setWebSettingsBaseUrl(context,
                        "https://service.telco.example/mobileweb/app.html");
            } else {
                webSettingsBaseUrl = savedWebSettingsBaseUrl;
            }
        }
        return webSettingsBaseUrl;
    }

    /**
     * @param context Application's context
     * @param value   a full WebSettings Base URL address
     */
    public static boolean setWebSettingsBaseUrl(Context context, String value) {
        boolean result = false;
        if (value != null && !value.equals(webSettingsBaseUrl)) {
            webSettingsBaseUrl = value;
            result = putSetting(context, "env_web_settings_base_url", value);
        }
        return result;
    }

    /**
     * Return the WebSettings Enhanced Base Url.
     *
     * @param context Application's context
     * @return WebSettings Enhanced Base Url
     */
    public static String getWebSettingsBaseEnhanceUrl(Context context) {
        // The default here is a bare host, while the plain web settings default points at a page,
        // so the two are not interchangeable bases.
        if (StringUtils.isEmpty(webSettingsBaseEnhanceUrl)) {
            String savedWebSettingsBaseEnhanceUrl =
                    getSetting(context, "env_web_settings_base_enhance_url");
            if (TextUtils.isEmpty(savedWebSettingsBaseEnhanceUrl)) {
                setWebSettingsBaseEnhanceUrl(context, "https://service.telco.example");
            } else {
                webSettingsBaseEnhanceUrl = savedWebSettingsBaseEnhanceUrl;
            }
        }
        return webSettingsBaseEnhanceUrl;
    }

    /**
     * @param context Application's context
     * @param value   a full WebSettings Enhanced Base URL address
     */
    public static boolean setWebSettingsBaseEnhanceUrl(Context context, String value) {
        boolean result = false;
        if (value != null && !value.equals(webSettingsBaseEnhanceUrl)) {
            webSettingsBaseEnhanceUrl = value;
            result = putSetting(context, "env_web_settings_base_enhance_url", value);
        }
        return result;
    }

    // The flag does not affect the returned query
    public static String getAppUrlSchemeQuery(boolean ampPrefix) {
        // The returned string has no leading & or ?, whatever the argument.
        return "appUrlScheme=rcmobile";
    }

    /**
     * Return the URL to get the info about last released version
     *
     * @param context Application's context
     * @param refresh Force to get URL from saved prefs
     */
    public static String getUpgradeUrl(Context context, boolean refresh) {
        // With refresh true the cache is bypassed and the stored value is read again, so a value
        // written by another process is picked up. If nothing is stored, the default is saved
        // again.
        if (StringUtils.isEmpty(upgradeUrl) || refresh) {
            // Stored under get_app_version rather than following the env_ prefix of the other
            // keys, so any code reading it directly must use this exact key.
            String savedUpgradeUrl = getSetting(context, "get_app_version");
            if (TextUtils.isEmpty(savedUpgradeUrl)) {
                // The %s in the default is a format placeholder. This class returns the string
                // unformatted and leaves filling it to the caller.
                setUpgradeUrl(context, "http://info.telcomobile.example/%s/upgrade.json");
            } else {
                upgradeUrl = savedUpgradeUrl;
            }
        }
        return upgradeUrl;
    }

    /**
     * @param value   a full Upgrade info URL address
     */
    public static boolean setUpgradeUrl(Context context, String value) {
        boolean result = false;
        if (value != null && !value.equals(upgradeUrl)) {
            upgradeUrl = value;
            result = putSetting(context, "get_app_version", value);
        }
        return result;
    }

    public static String getHttpRegUrl(Context context, boolean refresh) {
        // Same refresh behaviour as getUpgradeUrl: true forces a reread of the stored value, and
        // false trusts a non-empty cache.
        if (StringUtils.isEmpty(httpRegUrl) || refresh) {
            String sharedHttpRegUrl = getSetting(context, "env_httpreg_url");
            if (TextUtils.isEmpty(sharedHttpRegUrl)) {
                setHttpRegUrl(context,
                        "http://agentconnect.telco.example/httpreg/rchttpreg.dll?Register");
            } else {
                httpRegUrl = sharedHttpRegUrl;
            }
        }
        return httpRegUrl;
    }

    public static boolean setHttpRegUrl(Context context, String value) {
        boolean result = false;
        if (value != null && !value.equals(httpRegUrl)) {
            httpRegUrl = value;
            result = putSetting(context, "env_httpreg_url", value);
        }
        return result;
    }

    /**
     * The file is opened on each call with MODE_MULTI_PROCESS, which makes getSharedPreferences
     * re-check it for changes written by other processes.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("com.ixlevan.android.env_config", Context.MODE_MULTI_PROCESS);
    }

    /**
     * Every setter writes through here, and the boolean from commit is what the setters return:
     * true only when the write reached storage.
     */
    private static boolean putSetting(Context context, String name, String value) {
        SharedPreferences settings = getPrefs(context);
        // Use commit() to persist the data synchronously
        return settings.edit().putString(name, value).commit();
    }

    private static String getSetting(Context context, String name) {
        SharedPreferences settings = getPrefs(context);
        // Returns null for an absent key, which the getters treat like an empty string through
        // TextUtils.isEmpty.
        return settings.getString(name, null);
    }

    /**
     * Reset to default values
     */
    public static void resetToDefaults(Context context) {
        // Each setter skips the write when its cached value already equals the default, so in a
        // process whose cache already holds the defaults this call leaves storage untouched.
        setEnvName(context, context.getResources().getString(R.string.default_envirnment_name));
        setJediUrl(context, "https://ws.telco.example/telco/API/");
        setRestUrl(context, "https://api-mob.telco.example");
        setMsgSyncUrl(context, "https://sync.telco.example/localstorage/msgmanager.dll");
        setSignupUrl(context, "http://m.telco.example/");
        setSetupUrl(context, "https://secure.telco.example/rc-setup/mobile/");
        setSetupUrlOverridingEnabled(context, true);
        setSetupSignupSettingsUrl(context, "https://secure.telco.example/rc-setup/mobile/");
        setWebSettingsBaseUrl(context, "https://service.telco.example/mobileweb/app.html");
        setHttpRegUrl(context, "http://agentconnect.telco.example/httpreg/rchttpreg.dll?Register");
        setUpgradeUrl(context, "http://info.telcomobile.example/%s/upgrade.json");
        setWebSettingsBaseEnhanceUrl(context, "https://service.telco.example");
    }

    /**
     * Returns true only when a reset to defaults ran. Values cached by getters before the call are
     * replaced by the defaults, because the reset goes through the setters.
     */
    public static boolean migrateIfNeeded(Context context) {
        boolean migrationOccurred = false;

        String settingNumber = getSetting(context, "env_config_revision");
        int currentRevisionNumber;
        // An absent revision counts as -1, so an install with no stored revision always migrates.
        if (TextUtils.isEmpty(settingNumber)) {
            currentRevisionNumber = -1;
        } else {
            // A non-numeric stored revision makes parseInt throw, which aborts the call before
            // anything is written or reset.
            currentRevisionNumber = Integer.parseInt(settingNumber);
        }

        // The current config revision is 6
        Logger3.info("[RC]RCMConfig", "Current revision : 6, DB revision : " + currentRevisionNumber);
        // For example, a stored 5 or an absent revision (-1) triggers a reset, while a stored 6 or
        // higher does not. Raising the 6 here would force one more reset on every install.
        if (6 > currentRevisionNumber) {
            // perform migration
            migrationOccurred = true;
            // The revision is written before the reset, so if the reset fails partway, the next
            // start does not migrate again.
            putSetting(context, "env_config_revision", String.valueOf(6));
            // The flag is written as a boolean into the same file as the string settings and
            // committed synchronously. This class only writes it and never reads it back.
            getPrefs(context).edit().putBoolean("is_env_migrated", true).commit();
            resetToDefaults(context);
        }
        return migrationOccurred;
    }
}
