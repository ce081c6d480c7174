/*
 * Background job service that fetches server-hosted configuration files and stores or applies them
 * locally. A caller enqueues an Intent, and its action selects one of five update routines in
 * onHandleWork. Each routine builds a URL under an assets folder derived from the provider's
 * assets home, fetches the file over HTTP, and then either saves it to shared preferences or
 * passes it to another component. VoIP settings compare the server's Last-Modified time with a
 * stored timestamp before downloading. Echo cancellation has the same check, but it is only called
 * here with forceUpdate true. The feature toggle sends a stored ETag instead.
 */
package com.ixlevan.android.service.clientInfo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.app.SafeJobIntentService;
import android.text.TextUtils;

import okhttp3.Request;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RCMOkHttpClient;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.calendar.CalendarEventMatcher;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.media.MediaSettings;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;

public class AssetsConfigHelper extends SafeJobIntentService {
    private static final String LOG_TAG = "[RC]AssetsConfigHelper";
    private static final String ACTION_UPDATE_ECHO_CANCELLATION_CONFIG = "ACTION_UPDATE_ECHO_CANCELLATION_CONFIG";
    private static final String ACTION_UPDATE_MEETING_REGEX_CONFIG = "ACTION_UPDATE_MEETING_REGEX_CONFIG";
    private static final String ACTION_UPDATE_PRE_CALL_SWITCHER = "ACTION_UPDATE_PRE_CALL_SWITCHER";
    private static final String CONFIG_HOME_COMMON = "%s/common/%s/config";
    private static final String CONFIG_HOME_MOBILE = "%s/mobile/%s/config";

    /**
     * Fallback host used only by getMobileAssetsHome when the provider gives no assets home; the
     * common folder has no fallback.
     */
    private static final String DEFAULT_CONFIG_HOME = "https://downloads.example";

    private static final String NETWORK_QUALITY_DETECTION_ENABLED_CONFIG_FILENAME = "preCallVoIPQuality_android.json";
    private static final String AEC_CONFIG_FILENAME = "aec_echo_cancellation.json";
    private static final String BUILT_IN_CONFIG_FILENAME = "built_in_echo_cancellation.json";
    private static final String AECM_CONFIG_FILENAME = "aecm_echo_cancellation.json";
    private static final String ACTION_UPDATE_FEATURE_TOGGLE = "ACTION_UPDATE_FEATURE_TOGGLE";
    private static final String FEATURES_SWITCH_FILENAME = "featuresSwitch.json";
    /**
     * Used both as the header name read from a feature-toggle response and as the preference key
     * the ETag is stored under.
     */
    private static final String HEADER_KEY_ETAG = "ETag";
    private static final String ACTION_UPDATE_VOIP_SETTINGS = "ACTION_UPDATE_VOIP_SETTINGS";
    private static final String VOIP_SETTINGS_FILENAME = "voipSettings.json";
    /**
     * Preference key holding the server Last-Modified time, in epoch milliseconds, of the last
     * VoIP settings file that was accepted.
     */
    private static final String VOIP_SETTINGS_LAST_MODIFY_TIME_KEY = "VoIPSettingsLastModified";

    /**
     * A null context or empty action is ignored. Every action is queued under the same job id
     * 1002, and an unknown action string is accepted here but then does nothing in onHandleWork.
     */
    public static void startConfigUpdate(Context context, String action) {
        if (context == null || TextUtils.isEmpty(action)) {
            return;
        }
        final Intent intent = new Intent(action);
        enqueueWork(context, AssetsConfigHelper.class, 1002, intent);
    }


    @Override
    protected void onHandleWork(Intent intent) {
        if (intent == null) {
            return;
        }

        // Actions that match none of the branches below are dropped without logging.
        String action = intent.getAction();
        // This path always forces the echo cancellation update, so its Last-Modified comparison
        // never skips the download.
        if (ACTION_UPDATE_ECHO_CANCELLATION_CONFIG.equals(action)) {
            updateEchoCancellation(this, true);
        } else if (ACTION_UPDATE_MEETING_REGEX_CONFIG.equals(action)) {
            updateMeetingRegex(this);
        } else if (ACTION_UPDATE_FEATURE_TOGGLE.equals(action)) {
            updateFeatureToggle(this);
        } else if (ACTION_UPDATE_PRE_CALL_SWITCHER.equals(action)) {
            updatePreCallSwitcher(this);
        } else if (ACTION_UPDATE_VOIP_SETTINGS.equals(action)) {
            updateVoipSettings(this);
        }
    }


    private void updatePreCallSwitcher(Context context) {
        String assetsHome = getCommonAssetsHome(context);
        // getCommonAssetsHome returns an empty string, never null, when no folder is known, so
        // isEmpty is enough here.
        if (assetsHome.isEmpty()) {
            Logger3.warn(LOG_TAG, "Failed to update pre-call switcher config. Assets home is empty");
            return;
        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor editor = sp.edit();

        // Read before the new config is committed so the before and after values can be compared;
        // only an off-to-on change starts detection, and an on-to-off change only logs.
        boolean oldValue = NetworkQualityDetectionHelper.isNetworkQualityDetectionEnabled();

        String uri = assetsHome + "/" + NETWORK_QUALITY_DETECTION_ENABLED_CONFIG_FILENAME;
        String config = downloadConfig(uri);
        // A failed download leaves the previously stored value in place rather than clearing it.
        if (config == null) {
            Logger3.info(LOG_TAG, "Failed to download network quality detection switcher configuration. Don't update");
            return;
        }

        // The raw downloaded text is stored without parsing or validation; commit writes
        // synchronously, so the write is done before the enabled state is read again.
        editor.putString("isNetworkQualityDetectionEnabled", config);
        editor.commit();
        boolean newValue = NetworkQualityDetectionHelper.isNetworkQualityDetectionEnabled();

        Logger3.info(LOG_TAG, String.format("Check if network quality detection is enabled. Old: %b New: %b",
                oldValue, newValue));

        if (!oldValue && newValue) {
            Logger3.info(LOG_TAG, "Network quality detection is turned ON. Start network quality detecion process ...");
            NetworkQualityDetectionHelper.startDetectionIfAllowed();
        } else if (oldValue && !newValue) {
            Logger3.info(LOG_TAG, "Network quality detection is turned OFF");
        }
    }

    private void updateEchoCancellation(Context context, boolean forceUpdate) {
        String assetsHome = getCommonAssetsHome(context);
        if (assetsHome.isEmpty()) {
            Logger3.warn(LOG_TAG, "Failed to update echo cancellation config. Assets home is empty");
            return;
        }

        // The non-short-circuit |= runs all three file updates even after one has returned true;
        // media settings are then re-initialised once if any of them changed.
        boolean updated = false;
        updated |= updateEchoCancellationFile(assetsHome, "aec", forceUpdate);
        updated |= updateEchoCancellationFile(assetsHome, "aecm", forceUpdate);
        updated |= updateEchoCancellationFile(assetsHome, "built-in", forceUpdate);

        if (updated) {
            Logger3.info(LOG_TAG, "Echo cancellation configuration is updated. Init media settings ...");
            MediaSettings.initMediaSettings(context);
        }
    }

    /**
     * Returns true only when a new file was downloaded and both its content and its timestamp were
     * committed; each type maps to its own pair of preference keys and its own file name.
     */
    private boolean updateEchoCancellationFile(String assetsHome, String type, boolean forceUpdate) {
        if (assetsHome == null || assetsHome.isEmpty() || type == null || type.isEmpty()) {
            Logger3.warn(LOG_TAG, String.format("Failed to get echo cancellation config from uri. Input invalid. Config Home: %s Type: %s", assetsHome, type));
            return false;
        }

        String lastModifyTimeKey;
        String configKey;
        String uri;

        if ("aec".equals(type)) {
            lastModifyTimeKey = "AecLastModified";
            configKey = "AecConfig";
            uri = assetsHome + "/" + AEC_CONFIG_FILENAME;
        } else if ("aecm".equals(type)) {
            lastModifyTimeKey = "AecmLastModified";
            configKey = "AecmConfig";
            uri = assetsHome + "/" + AECM_CONFIG_FILENAME;
        } else if ("built-in".equals(type)) {
            lastModifyTimeKey = "BuiltInLastModified";
            configKey = "BuiltInConfig";
            uri = assetsHome + "/" + BUILT_IN_CONFIG_FILENAME;
        } else {
            Logger3.warn(LOG_TAG, String.format("Failed to get echo cancellation config form uri. Type is Unknown: %s", type));
            return false;
        }

        // The application context gives the same default preferences file used by the other
        // routines, so no Context parameter is needed.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
                IxleVanApp.getAppContext());

        // get last modify time from preference
        long lastModifyTime = sp.getLong(lastModifyTimeKey, 0);
        // get last modify time from server
        long cloudModifyTime = fetchLastModified(uri);

        // fetchLastModified yields 0 when the header is missing or the request fails, so an
        // unforced update with nothing stored (0) is skipped. For example, stored 1000 and server
        // 2000 proceeds, while server 1000 does not.
        if (!forceUpdate && cloudModifyTime <= lastModifyTime) {
            Logger3.info(LOG_TAG, String.format("File %s doesn't change since %s. Ignore it", uri, new Date(cloudModifyTime).toString()));
            return false;
        }

        Logger3.info(LOG_TAG, String.format("File %s is modified at %s. Update it", uri, new Date(cloudModifyTime).toString()));
        String jsonObjectContent = downloadConfig(uri);
        if (jsonObjectContent == null) {
            return false;
        }

        // Content and timestamp go into one commit, so a stored timestamp always belongs to the
        // stored config.
        final SharedPreferences.Editor editor = sp.edit();
        editor.putString(configKey, jsonObjectContent);
        editor.putLong(lastModifyTimeKey, cloudModifyTime);

        if (!editor.commit()) {
            Logger3.warn(LOG_TAG, "Failed to write echo cancellation config into preferences. Editor commit failed");
            return false;
        }
        Logger3.info(LOG_TAG, String.format("Write %s into preferences %s successfully", uri, configKey));
        return true;
    }

    /**
     * This update is never forced, and the downloaded JSON is not kept in preferences; only its
     * timestamp is stored, while the content is handed to WtlInstance.
     */
    private void updateVoipSettings(Context context) {
        String assetsHome = getCommonAssetsHome(context);
        if (assetsHome.isEmpty()) {
            Logger3.warn(LOG_TAG, "Failed to update voip settings. Assets home is empty");
            return;
        }

        String uri = assetsHome + "/" + VOIP_SETTINGS_FILENAME;
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
                context);

        // get last modify time from preference
        long lastModifyTime = sp.getLong(VOIP_SETTINGS_LAST_MODIFY_TIME_KEY, 0);
        // get last modify time from server
        long cloudModifyTime = fetchLastModified(uri);

        if (cloudModifyTime <= lastModifyTime) {
            Logger3.info(LOG_TAG, String.format("File %s doesn't change since %s. Ignore it", uri, new Date(cloudModifyTime).toString()));
            return;
        }

        Logger3.info(LOG_TAG, String.format("File %s is modified at %s. Update it", uri, new Date(cloudModifyTime).toString()));
        String jsonObjectContent = downloadConfig(uri);
        // Empty content is rejected here, whereas the echo cancellation path stores an empty body.
        if (jsonObjectContent == null || jsonObjectContent.isEmpty()) {
            Logger3.info(LOG_TAG, "Invalid Configuration file");
            return;
        }

        final SharedPreferences.Editor editor = sp.edit();
        // The timestamp is committed before the settings are applied, and a failed commit skips
        // applying them.
        editor.putLong(VOIP_SETTINGS_LAST_MODIFY_TIME_KEY, cloudModifyTime);

        if (!editor.commit()) {
            Logger3.warn(LOG_TAG, "Failed to update voip settings into preferences. Editor commit failed");
            return;
        }

        // update voip settings
        WtlInstance.updateVoIPSettings(context, jsonObjectContent);
    }

    /**
     * Returns "" rather than null on failure. Unlike the mobile variant it has no default host, so
     * with no provider assets home the common config updates do nothing.
     */
    private static String getCommonAssetsHome(Context context) {
        if (context == null) {
            Logger3.warn(LOG_TAG, "Failed to get common assets home folder. Context is NULL");
            return "";
        }

        String assetsResourceFolder = RcmProviderHelper.getAssetsHome(context);
        if (TextUtils.isEmpty(assetsResourceFolder)) {
            return "";
        }

        String assetsConfigFolder = String.format(CONFIG_HOME_COMMON, assetsResourceFolder, "production");
        Logger3.info(LOG_TAG, "get Common Assets from Folder: " + assetsConfigFolder);
        return assetsConfigFolder;
    }

    private static String getMobileAssetsHome(Context context) {
        if (context == null) {
            Logger3.warn(LOG_TAG, "Failed to get mobile assets home folder. Context is NULL");
            return "";
        }

        String assetsResourceFolder = RcmProviderHelper.getAssetsHome(context);
        if (TextUtils.isEmpty(assetsResourceFolder)) {
            assetsResourceFolder = DEFAULT_CONFIG_HOME;
        }

        String assetsConfigFolder = String.format(CONFIG_HOME_MOBILE, assetsResourceFolder, "production");
        Logger3.info(LOG_TAG, "get Mobile Assets from Folder: " + assetsConfigFolder);
        return assetsConfigFolder;
    }

    /**
     * URLConnection.getLastModified returns 0 when the header is absent, and any exception also
     * leaves 0; callers therefore treat 0 as "not newer" unless forced.
     */
    private static long fetchLastModified(String uri) {
        long lastModify = 0;
        URLConnection urlConnection = null;
        try {
            URL url = new URL(uri);
            urlConnection = url.openConnection();
            lastModify = urlConnection.getLastModified();
        } catch (Exception e) {
            Logger3.error(LOG_TAG, "Failed to get config from uri. Exception: " + e.getMessage());
        } finally {
            // Only HTTP connections have disconnect; if openConnection never ran, the variable is
            // still null and fails the instanceof test.
            if (urlConnection instanceof HttpURLConnection) {
                ((HttpURLConnection) urlConnection).disconnect();
            }
        }

        return lastModify;
    }


    /**
     * Returns the body text only for a 2xx response. Any other status or any exception returns
     * null, and an empty body returns "".
     */
    private static String downloadConfig(String uri) {
        String ret = null;
        okhttp3.Response response = null;
        try {
            Request.Builder builder = new Request.Builder();
            builder = builder.url(uri);
            Request request = builder.build();
            response = RCMOkHttpClient.execute(request);

            if (response.isSuccessful()) {
                ret = response.body().string();
            }
        } catch (Exception e) {
            Logger3.errorWithStack(LOG_TAG, "Failed to get config from uri. Exception: ", e);
        } finally {
            // Closing the response releases its connection whether or not the body was read.
            if (response != null) {
                response.close();
            }
        }

        return ret;
    }

    /**
     * The file name is fixed and versioned. Non-2xx responses are ignored silently, and only
     * exceptions are logged. The body is handed to CalendarEventMatcher with the application
     * context rather than the passed one.
     */
    private void updateMeetingRegex(Context context) {
        String assetsHome = getCommonAssetsHome(context);
        if (TextUtils.isEmpty(assetsHome))
            return;

        String uri = assetsHome + "/meetingEventRegex_9_0_1.json";
        okhttp3.Response response = null;
        try {
            Request.Builder builder = new Request.Builder();
            builder = builder.url(uri);
            Request request = builder.build();
            response = RCMOkHttpClient.execute(request);

            if (response.isSuccessful()) {
                String configContent = response.body().string();
                CalendarEventMatcher.updateConfig(IxleVanApp.getAppContext(), configContent);
            }
        } catch (Exception e) {
            Logger3.errorWithStack(LOG_TAG, "Failed to get meet event config from uri. Exception: ", e);
        } finally {
            if (response != null) {
                response.close();
            }
        }
    }

    private void updateFeatureToggle(Context context) {
        // The mobile folder falls back to the default host, so this fetch is attempted even
        // without a provider assets home.
        String assetsHome = getMobileAssetsHome(context);
        if (TextUtils.isEmpty(assetsHome))
            return;

        String uri = assetsHome + "/" + FEATURES_SWITCH_FILENAME;
        okhttp3.Response response = null;
        try {
            // The ETag lives in its own private preferences file, separate from the default
            // preferences used by the other routines.
            SharedPreferences spHeader = context.getSharedPreferences("com.ixlevan.android.featureswitch.header", Context.MODE_PRIVATE);

            // get stored ETag from preference, sent back so the server can skip an unchanged file
            String etag = spHeader.getString(HEADER_KEY_ETAG, "");
            Request.Builder builder = new Request.Builder();
            builder = builder.url(uri);

            // A 304 reply to this header falls outside the 2xx range, so it takes the else branch
            // below rather than the success branch.
            if (!TextUtils.isEmpty(etag)) {
                builder = builder.header("If-None-Match", etag);
            }
            Request request = builder.build();
            response = RCMOkHttpClient.execute(request);

            if (response.isSuccessful()) {
                String configContent = response.body().string();
                FeatureSwitchHelper.getInstance().saveFeatureSwitch(context, configContent);
                FeatureSwitchHelper.getInstance().parseFeatureSwitchContent(configContent);

                // store new etag to preference
                String newEtag = response.headers().get(HEADER_KEY_ETAG);
                spHeader.edit().putString(HEADER_KEY_ETAG, newEtag).apply();

                // The broadcast is sent only after the new content has been saved and parsed.
                context.sendBroadcast(new Intent("com.ixlevan.android.intent.action.FEATURE_TOGGLE_CHANGE"));
            } else {
                // Any status outside 2xx, including 304, calls initFeatureSwitchFlag instead of
                // saving content.
                FeatureSwitchHelper.getInstance().initFeatureSwitchFlag();
            }
        } catch (Exception e) {
            Logger3.errorWithStack(LOG_TAG, "Failed to get meet event config from uri. Exception: ", e);
        } finally {
            if (response != null) {
                response.close();
            }
            // Set in finally, so the sync time advances after failures and exceptions as well as
            // after successes.
            GeneralSettings.getInstance().setFeatureToggleLastSyncTime(System.currentTimeMillis());
        }
    }
}
