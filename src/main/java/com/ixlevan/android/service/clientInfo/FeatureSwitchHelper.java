/*
 * Loads feature switches from a JSON file in the app's internal directory and exposes them through
 * a lazily created singleton. If that file does not exist yet, it is first created from the
 * bundled featuresSwitch.json asset. initFeatureSwitchFlag picks the source, and both paths end in
 * parseFeatureSwitchContent. That method updates the calendar toggle, the debug log flag (mirrored
 * into SharedState) and the two login flags, then notifies a weakly held listener.
 * saveFeatureSwitch and parseFeatureSwitchContent are public, so newer content can be stored and
 * applied from outside, and getters return the field defaults until a parse succeeds.
 */
package com.ixlevan.android.service.clientInfo;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.CommonHttpRequest;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.model.cloudflag.CloudFlag;
import com.ixlevan.android.model.cloudflag.FeaturesByBrand;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.utils.FileUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.lang.ref.WeakReference;

public class FeatureSwitchHelper {
    private static FeatureSwitchHelper instance;

    private FeatureSwitchHelper() {
        // Uses the application-wide context, so callers never pass one; asset access, the account
        // number and the brand id lookups below all go through it.
        context = IxleVanApp.getAppContext();
    }

    public static FeatureSwitchHelper getInstance() {
        if (instance == null) {
            instance = new FeatureSwitchHelper();
        }
        return instance;
    }


    /**
     * Held weakly so registering a listener does not keep it reachable; once it is collected,
     * updates are silently skipped.
     */
    private WeakReference<FeatureSwitchListener> listenerRef;
    private Context context;
    /**
     * Starts at 1, so isCalendarFeatureToggleOn reports true until a parsed config sets another
     * value; only exactly 1 counts as on.
     */
    private int calendarFeatureToggle = 1;
    private boolean debugLogsEnabled = false;
    /**
     * Both login flags stay false until a parse finds a matching brand entry.
     */
    private boolean loginWithEmailEnabled;
    private boolean loginWithGoogleEnabled;

    private final String TAG = "[RC]FeatureSwitchHelper";

    public boolean isLoginWithEmailEnabled() {
        return loginWithEmailEnabled;
    }

    public boolean isLoginWithGoogleEnabled() {
        return loginWithGoogleEnabled;
    }


    public boolean isCalendarFeatureToggleOn() {
        Logger3.verbose(TAG, "isCalendarFeatureToggleOn mCalendarFeatureToggle="
                + calendarFeatureToggle);
        return (calendarFeatureToggle == 1);
    }

    public boolean isDebugLogsEnabled() {
        return debugLogsEnabled;
    }

    /**
     * Sets the debugLogsEnabled flag and propagates it to the shared state.
     */
    public void setDebugLogsEnabled(boolean debugLogsEnabled) {
        this.debugLogsEnabled = debugLogsEnabled;
        Logger3.verbose(TAG, "debugLogsEnabled change flag=" + debugLogsEnabled);
        // Mirrors the flag into the process-wide SharedState so code reading
        // SharedState.debugEnabled follows the same setting.
        SharedState.debugEnabled = this.debugLogsEnabled;
    }


    public interface FeatureSwitchListener {
        public void onFeatureSwitchUpdated();
    }

    public void initFeatureSwitchFlag() {

        // Prefers the previously saved file, which may hold newer content written by
        // saveFeatureSwitch, over the bundled asset.
        boolean featureSwitchFileExists = featureSwitchFileExists(context);
        if (featureSwitchFileExists) {
            Logger3.verbose(TAG, "initFeatureSwitchFlag file exsit");
            parseContentFromFile();
        } else {
            Logger3.verbose(TAG, "initFeatureSwitchFlag copyAssetFeatureSwitchFile");
            // First-run path: the asset becomes the saved file and is parsed in the same call.
            copyAssetFeatureSwitchFile();
        }
    }

    private void copyAssetFeatureSwitchFile() {
        InputStream is = null;
        try {
            is = context.getAssets().open("featuresSwitch.json");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuffer strbuffer = new StringBuffer();
            String line = null;
            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks, so the lines are joined into one string.
                strbuffer.append(line);
            }
            // Saved before parsing, so even if parsing throws, the file exists and the next
            // initFeatureSwitchFlag reads it instead of the asset.
            saveFeatureSwitch(context, strbuffer.toString());
            parseFeatureSwitchContent(strbuffer.toString());
        } catch (Exception e) {
            // Any failure, from opening the asset to parsing, is only logged, leaving the current
            // flag values as they were.
            Logger3.infoWithException(TAG, "Init parse error", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Exception e2) {
                    Logger3.errorWithStack(TAG, "close input stream", e2);
                }
            }
        }

    }

    public void setListener(FeatureSwitchListener listener) {
        // Replaces any earlier listener; only one is notified at a time.
        listenerRef = new WeakReference<FeatureSwitchHelper.FeatureSwitchListener>(listener);
    }

    public void parseFeatureSwitchContent(String content) throws Exception {

        // Empty or null content leaves every flag unchanged and notifies no one.
        if (TextUtils.isEmpty(content)) {
            Logger3.verbose(TAG, "parseFeatureSwitchContent content=null");
            return;
        }

        StringReader sr = new StringReader(content);
        Gson gson = new Gson();
        CloudFlag fs = gson.fromJson(sr, CloudFlag.class);
        calendarFeatureToggle = fs.calendar;
        Logger3.verbose(TAG, "parseFeatureSwitchContent mCalendarFeatureToggle="
                + calendarFeatureToggle);
        int logDebug = fs.logDebug;
        // Three cases. For accounts other than the fixed number below with no user override, the
        // config's logDebug decides, so 2 turns logs on and 0 turns them off. Whenever the user
        // has overridden it, the user's choice wins. For that fixed account without an override,
        // the current value is kept.
        if (!"+15555550123".equals(RcmProviderHelper.getAccountNumber(context))
                && !UserSettings.getInstance().isUserChangeDebugLog()) {
            setDebugLogsEnabled(logDebug > 0);
        } else if (UserSettings.getInstance().isUserChangeDebugLog()) {
            setDebugLogsEnabled(UserSettings.getInstance().isUserDebugEnable());
        }
        Logger3.verbose(TAG, "mDebugLogsEnabled=" + debugLogsEnabled);

        int brandId = CommonHttpRequest.getCurrentBrandId(context);
        // Reset before matching so a brand absent from the new config loses access granted by an
        // earlier parse; with no featuresByBrand list both stay false.
        loginWithEmailEnabled = false;
        loginWithGoogleEnabled = false;

        if (fs.featuresByBrand != null) {
            setUnifyLoginFlags(fs, brandId);
        }
        // Notifies only after every field is updated, so the listener sees the complete new set of
        // values.
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onFeatureSwitchUpdated();
        }
    }

    public void clearListener() {
        listenerRef = null;
    }

    private void parseContentFromFile() {
        // A missing or unreadable file yields "", which parseFeatureSwitchContent treats as
        // nothing to apply.
        String content = readFromFeatureSwitchFile(context);
        try {
            parseFeatureSwitchContent(content);
        } catch (Exception e) {
            Logger3.infoWithException(TAG, "parseContentFromFile parse error", e);
        }
    }

    private void setUnifyLoginFlags(CloudFlag fs, int brandId) {
        // Entries are matched by exact name; unknown names are ignored, and if a name appears
        // twice the later entry decides.
        for (FeaturesByBrand featuresByBrand : fs.featuresByBrand) {
            if ("loginWithEmail".equals(featuresByBrand.name)) {
                loginWithEmailEnabled = containsBrandId(featuresByBrand.SupportedBandIds, brandId);
                Logger3.verbose(TAG, "setUnifyLoginFlag isLoginWithEmailEnabled=" + loginWithEmailEnabled);
            } else if ("loginWithGoogleAccount".equals(featuresByBrand.name)) {
                loginWithGoogleEnabled = containsBrandId(featuresByBrand.SupportedBandIds, brandId);
                Logger3.verbose(TAG, "setUnifyLoginFlag isLoginWithGoogleEnabled=" + loginWithGoogleEnabled);
            }

        }
    }


    /**
     * Linear scan that stops at the first match; e.g. brandIds {5, 9} with brandId 9 returns true
     * on the second element, and an empty array returns false.
     */
    private boolean containsBrandId(int[] brandIds, int brandId) {
        boolean result = false;
        for (int i = 0; i < brandIds.length; i++) {
            if (brandIds[i] == brandId) {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean featureSwitchFileExists(Context context) {
        // The same path is built in the save and read methods; all three must agree for the saved
        // file to be found.
        String featurePath = FileUtils.getInternalRcDirPath() + File.separator + "featuresSwitch.json";
        File file = new File(featurePath);
        return file.exists();
    }

    public void saveFeatureSwitch(Context context, String content) {
        String featurePath = FileUtils.getInternalRcDirPath() + File.separator + "featuresSwitch.json";
        Logger3.verbose(TAG, "save content=" + content);

        File file = new File(featurePath);
        try {
            // Creates the directory and file only when missing; an existing file is truncated and
            // overwritten by FileWriter.
            if (!file.exists()) {
                File dirFile = new File(FileUtils.getInternalRcDirPath());
                if (!dirFile.exists()) {
                    dirFile.mkdirs();
                }
                file.createNewFile();
            }
            FileWriter filerWriter = new FileWriter(file);
            BufferedWriter bufWriter = new BufferedWriter(filerWriter);
            try {
                // Closing in finally flushes the buffered content and releases the file even when
                // write throws.
                bufWriter.write(content);
            } finally {
                bufWriter.close();
            }

        } catch (IOException e) {
            // Failures are logged, not thrown, so callers cannot tell whether the content was
            // stored.
            Logger3.error(TAG, "IOException when saveFeatureSwitch: " + e);
        }
    }


    private String readFromFeatureSwitchFile(Context context) {
        String result = "";
        String featurePath = FileUtils.getInternalRcDirPath() + File.separator + "featuresSwitch.json";
        File file = new File(featurePath);
        try {
            if (file.exists()) {
                FileReader fileReader = new FileReader(file);
                BufferedReader br = new BufferedReader(fileReader);
                try {
                    StringBuffer strBuffer = new StringBuffer();
                    String line = null;
                    while ((line = br.readLine()) != null) {
                        strBuffer.append(line);
                    }
                    // Returns the joined lines directly; the finally block still closes the reader
                    // before the value leaves the method.
                    return strBuffer.toString();
                } finally {
                    br.close();
                }
            } else {
                Logger3.error(TAG, "readFromFeatureSwitchFile file not exsit");
            }
        } catch (IOException e) {
            Logger3.error(TAG, "IOException when saveFeatureSwitch");
        }
        // Reached only when the file is missing or reading failed, giving an empty string.
        return result;
    }

}
