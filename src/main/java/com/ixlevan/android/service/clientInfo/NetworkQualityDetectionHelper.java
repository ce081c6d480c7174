/*
 * Gates calls into the network quality detection library behind a stored config and the app's
 * foreground state. Each public query first runs isNetworkQualityDetectionEnabled and returns a
 * neutral value (false, null or an empty list) when it says no. That check rereads the config from
 * default shared preferences and parses it on every call. The config is matched in order: the
 * global enable value, then the first version entry that fits, then company id, then mailbox id.
 * An empty list at any level enables everything below it. Foreground state is a static flag that
 * callers set through setAppInForeground.
 */
package com.ixlevan.android.service.clientInfo;

import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.diagnostics.AppInfoReport;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.service.clientInfo.NetworkQualityDetectionSwitcher.Version;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.wtl.internal.NetworkQualityDetection;
import com.ixlevan.wtl.internal.NetworkQualityReport;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

public class NetworkQualityDetectionHelper {
    private static final String TAG = "NetworkQualityDetectionHelper";
    /**
     * Static and false by default, so until setAppInForeground(true) is called only
     * background-permitted starts go through.
     */
    private static boolean appInForeground = false;
    public static void setAppInForeground(boolean isAppInForeground) {
        Logger3.verbose(TAG, String.format("set isAppInForeground: %b", isAppInForeground));
        NetworkQualityDetectionHelper.appInForeground = isAppInForeground;
    }

    public static void startDetectionIfAllowed() {
        // Foreground-only start: the same as passing false.
        startNetworkQualityDetection(false);
    }

    /**
     * This API will start detection immediately if user is in foreground.
     * Otherwise detection will not be started
     * @param canStartInBackground Application starts detection without app in foreground if value is true.
     */
    public static void startNetworkQualityDetection(boolean canStartInBackground) {
        // Checked first so a disabled config blocks even background-permitted starts.
        if (!isNetworkQualityDetectionEnabled()) {
            Logger3.verbose(TAG, "Network quality detection is disabled.");
            return;
        }

        if (appInForeground || canStartInBackground) {
            // The flag is passed on, so the library receives the same permission the caller gave.
            NetworkQualityDetection.startNetworkQualityDetection(canStartInBackground);
        } else {
            Logger3.verbose(TAG, "Ignore start network quality detection. App is not in foreground");
        }
    }

    public static boolean isDetectionInProgress() {
        // Reports false when disabled without querying the library.
        if (!isNetworkQualityDetectionEnabled()) {
            return false;
        }

        return NetworkQualityDetection.isNetworkQualityDetectionInProgress();
    }

    public static NetworkQualityReport getLatestNetworkQualityReport() {
        if (!isNetworkQualityDetectionEnabled()) {
            // Returns null when the feature is off, so callers must handle null from this path.
            return null;
        }

        return NetworkQualityDetection.getLatestNetworkQualityReport();
    }

    public static ArrayList<NetworkQualityReport> getNetworkQualityReports() {
        if (!isNetworkQualityDetectionEnabled()) {
            // A fresh empty list lets callers iterate without a null check.
            return new ArrayList<NetworkQualityReport>();
        }

        return NetworkQualityDetection.getNetworkQualityReportFromWtl();
    }

    /**
     * Decides from the stored switcher config whether the feature applies to the
     * current version, company and mailbox.
     * @return boolean to indicate if we should enable network quality detection feature
     */
    public static boolean isNetworkQualityDetectionEnabled() {
        // The mailbox id is turned into a string so it can be compared against each MID entry
        // below.
        String midStr = String.valueOf(UserSettings.getInstance().getCurrentMailboxId());
        String accountUserId = UserInfoUtils.getAccountUserId(IxleVanApp.getAppContext());
        String currentVersion = AppInfoReport.getBaseVersion();

        // The config is read and parsed on every call; nothing is cached here.
        String configString = PreferenceManager.getDefaultSharedPreferences(IxleVanApp.getAppContext()).getString("isNetworkQualityDetectionEnabled", "");
        // Any missing input turns the feature off rather than guessing.
        if (accountUserId == null || accountUserId.isEmpty() || midStr.isEmpty() || currentVersion == null || currentVersion.isEmpty() || configString.isEmpty()) {
            Logger3.warn(TAG, String.format("Unable to calculate network quality detection. CompanyId: %s MailboxId: %s CurrentVersion: %s ConfigString: %s", accountUserId, midStr, currentVersion, configString));
            return false;
        }
        Logger3.info(TAG, String.format("Start check if network quality detection feature is enabled. CompanyId: %s MailboxId: %s CurrentVersion: %s", accountUserId, midStr, currentVersion));

        NetworkQualityDetectionSwitcher networkQualityDetectionSwitcher = parseSwitcherConfig(configString);
        if (networkQualityDetectionSwitcher == null) {
            Logger3.warn(TAG, "Failed to parse config string. Turn OFF network quality detection");
            return false;
        }

        // An enable value of 0 or below switches the feature off for everyone, whatever the
        // version list holds.
        if (networkQualityDetectionSwitcher.getEnable() <= 0) {
            Logger3.info(TAG, "Whole network quality detection feature is disabled.");
            return false;
        }

        List<Version> versions = networkQualityDetectionSwitcher.getVersions();
        // With no version list, every version, company and mailbox is enabled.
        if (versions == null || versions.size() == 0) {
            Logger3.info(TAG, "Whole network quality detection feature is enabled.");
            return true;
        }

        boolean isApplied = false;
        Version appliedVersion = null;
        // Entries are tried in list order and the first match wins, so an earlier broad range
        // hides a later, narrower entry. Example: for current version 21.3.1, an entry from 21.1
        // to 21.4 matches, since 21.1 <= 21.3.1 and 21.4 >= 21.3.1.
        for (Version version : versions) {

            String aVersion = version.getVersion();
            String versionFrom = version.getAvailableVersionFrom();
            String versionTo = version.getAvailableVersionTo();
            // Without a start version the entry needs an exact string match, so "21.3" does not
            // match a current version "21.3.0".
            if (versionFrom == null || "".equals(versionFrom)) {
                // If versionFrom is empty, then the config is for that specific version
                if (aVersion != null && aVersion.equals(currentVersion)) {
                    isApplied = true;
                }
            } else {
                // If versionFrom is existing, then the config is for version between versionFrom - versionTo.
                if(compareVersions(versionFrom, currentVersion) <= 0) {
                    if (versionTo != null && !"".equals(versionTo)) {
                        if (compareVersions(versionTo, currentVersion) >= 0) {
                            isApplied = true;
                        }
                    }
                    else {
                        // No end version means the range is open-ended upward.
                        isApplied = true;
                    }
                }
            }


            if (isApplied) {
                appliedVersion = version;
                break;
            }
        }

        if (!isApplied) {
            // No suitable version switcher has been found
            Logger3.warn(TAG, String.format("Network quality detection feature is disabled for current version %s.", currentVersion));
            return false;
        }

        // Company ids are checked only within the first matching version entry; later matching
        // entries are not consulted.
        List<Version.CID> cids = appliedVersion.getCIDs();
        if (cids == null || cids.size() == 0) {
            // No CID restriction, so the whole version is enabled
            Logger3.info(TAG, String.format("Network quality detection feature is enabled for version %s.", appliedVersion.getVersion()));
            return true;
        }

        Version.CID appliedCid = null;
        for (Version.CID cid : cids) {
            // accountUserId was checked non-empty above, so equals is called on a known value.
            if (accountUserId.equals(cid.getCID())) {
                appliedCid = cid;
                break;
            }
        }
        if (appliedCid == null) {
            Logger3.info(TAG, String.format("Network quality detection feature is disabled for current user in Version %s.", appliedVersion.getVersion()));
            return false;
        }

        List<Version.CID.MID> mids = appliedCid.getMIDs();
        // A listed company with no MID list enables all its mailboxes.
        if (mids == null || mids.size() == 0) {
            Logger3.info(TAG, String.format("Network quality detection feature is enabled for CID: %s.", appliedCid.getCID()));
            return true;
        }

        Version.CID.MID appliedMid = null;
        for (Version.CID.MID mid : mids) {
            // Mailbox ids match as exact strings, so a stored "0123" would not match "123".
            if (midStr.equals(mid.getMID())) {
                appliedMid = mid;
                break;
            }
        }
        if (appliedMid == null) {
            Logger3.info(TAG, String.format("Network quality detection feature is disabled for current user in CID %s.", appliedCid.getCID()));
            return false;
        }

        Logger3.info(TAG, String.format("Network quality detection feature is enabled for MID: %s.", appliedMid.getMID()));
        return true;
    }

    /**
     * Compares dotted versions part by part, numerically where both parts are digits.
     */
    private static int compareVersions(String a, String b) {
        // split takes a regex, hence the escaped dot. Parts missing from the shorter version count
        // as "0", so "1.2" equals "1.2.0".
        String[] pa = a.split("\\.");
        String[] pb = b.split("\\.");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String x = i < pa.length ? pa[i] : "0";
            String y = i < pb.length ? pb[i] : "0";
            int c;
            // All-digit parts compare numerically through BigInteger, so "10" > "9" and long parts
            // cannot overflow. Otherwise plain string order applies, where "2a" > "10" because '2'
            // > '1'.
            if (x.matches("\\d+") && y.matches("\\d+")) {
                c = new BigInteger(x).compareTo(new BigInteger(y));
            } else {
                c = x.compareTo(y);
            }
            if (c != 0) {
                return c;
            }
        }
        // Zero means every part matched after padding.
        return 0;
    }

    /**
     * Parses the switcher config JSON.
     * @param configString switcher config as JSON
     * @return the parsed switcher, or null if parsing failed
     */
    private static NetworkQualityDetectionSwitcher parseSwitcherConfig(String configString) {
        NetworkQualityDetectionSwitcher networkQualityDetectionSwitcher = null;

        try {
            // Any Gson exception is caught and turned into null, which the caller treats as
            // disabled.
            networkQualityDetectionSwitcher = new Gson().fromJson(configString, NetworkQualityDetectionSwitcher.class);
        } catch (Exception e) {
            // The stack trace goes to standard error rather than through Logger3.
            e.printStackTrace();
        }

        return networkQualityDetectionSwitcher;
    }

}
