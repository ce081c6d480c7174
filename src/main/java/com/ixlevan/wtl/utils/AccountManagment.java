/*
 * Stores the SIP account as Gson JSON in a private preferences file, with an in-memory copy so
 * later reads skip parsing. Backup ports and timer intervals are stored per transport under their
 * own keys, which removeAccount leaves in place, and saveAccount copies the ones for the account's
 * transport onto it. The update methods rewrite those keys and then save the current account again
 * so it takes them up. The proxy choice, its switch time and the IPv6 preference are plain values
 * read and written directly.
 */
package com.ixlevan.wtl.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ixlevan.wtl.client.AccountAuthority;

/**
 * Keeps the SIP account of the HTTP registration, the VoIP settings' backup ports and timer
 * intervals, and the proxy-set choice in the app's preferences.
 */
public final class AccountManagment {
    private static final String PREFS = "wtl_account";
    private static final String KEY_ACCOUNT = "account";
    private static final String KEY_USE_PRIMARY = "use_primary_proxy";
    private static final String KEY_SWITCH_TO_BACKUP = "switch_to_backup_timestamp";
    private static final String KEY_PREFER_IPV6 = "prefer_ipv6";

    /**
     * Filled by getAccount or saveAccount and cleared by removeAccount; guarded by the
     * synchronized methods.
     */
    private static AccountAuthority cached;

    private AccountManagment() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized AccountAuthority getAccount(Context context) {
        // Returns null when nothing is stored; while the copy is null, each call reads the
        // preferences again.
        if (cached == null) {
            String json = prefs(context).getString(KEY_ACCOUNT, null);
            if (json != null) {
                cached = new Gson().fromJson(json, AccountAuthority.class);
            }
        }
        return cached;
    }

    /** A new account takes the VoIP settings kept from the settings file (they outlive a removed account). */
    public static synchronized void saveAccount(Context context, AccountAuthority account) {
        SharedPreferences p = prefs(context);
        // Any transport but "tls" (ignoring case) uses the tcp keys; each value keeps the
        // account's own when its key was never written.
        String transport = isTls(account) ? "tls" : "tcp";
        account.setBackupPort(p.getInt("backup_port_" + transport, account.getBackupPort()));
        account.setPrimaryTimerInterval(p.getInt("primary_timer_" + transport, account.getPrimaryTimerInterval()));
        account.setBackupTimerInterval(p.getInt("backup_timer_" + transport, account.getBackupTimerInterval()));
        // The copy is set before the asynchronous apply, so getAccount sees the new account at
        // once.
        cached = account;
        p.edit().putString(KEY_ACCOUNT, new Gson().toJson(account)).apply();
    }

    public static synchronized void removeAccount(Context context) {
        cached = null;
        // Ports and timer intervals outlive the removal; only the account, proxy choice and switch
        // time are dropped.
        prefs(context).edit().remove(KEY_ACCOUNT).remove(KEY_USE_PRIMARY).remove(KEY_SWITCH_TO_BACKUP).apply();
    }

    /** True when no account is stored or the stored one differs in credentials or proxies. */
    public static boolean isAccountChanged(Context context, AccountAuthority account) {
        AccountAuthority old = getAccount(context);
        if (old == null || account == null) {
            // If either is null, it counts as changed only when the other is not; two nulls are
            // unchanged.
            return old != account;
        }
        return !TextUtils.equals(old.getUsername(), account.getUsername())
                || !TextUtils.equals(old.getPassword(), account.getPassword())
                || !TextUtils.equals(old.getAuthorizationId(), account.getAuthorizationId())
                || !TextUtils.equals(old.getHost(), account.getHost())
                || !TextUtils.equals(old.getProxy(), account.getProxy())
                || !TextUtils.equals(old.getProxyIPv6(), account.getProxyIPv6())
                || !TextUtils.equals(old.getBackupProxy(), account.getBackupProxy())
                || !TextUtils.equals(old.getBackupIpv6Proxy(), account.getBackupIpv6Proxy())
                || !TextUtils.equals(old.getTransport(), account.getTransport());
    }

    public static boolean isAccountMediaModeChanged(Context context, AccountAuthority account) {
        AccountAuthority old = getAccount(context);
        // False when either account is missing; only the media mode is compared.
        return old != null && account != null && old.getMediaMode() != account.getMediaMode();
    }

    public static boolean shouldUsePrimaryProxy(Context context) {
        // Defaults to the primary set when never written.
        return prefs(context).getBoolean(KEY_USE_PRIMARY, true);
    }

    /** Switching to the backup set records the time (seconds) for the switch-back interval. */
    public static void setUsePrimaryProxy(Context context, boolean usePrimary) {
        SharedPreferences.Editor editor = prefs(context).edit().putBoolean(KEY_USE_PRIMARY, usePrimary);
        if (!usePrimary) {
            // Seconds since the epoch; switching back to primary keeps the old timestamp.
            editor.putLong(KEY_SWITCH_TO_BACKUP, System.currentTimeMillis() / 1000);
        }
        editor.apply();
    }

    public static long lastSwitchToBackupTimestamp(Context context) {
        // -1 when no switch was recorded.
        return prefs(context).getLong(KEY_SWITCH_TO_BACKUP, -1L);
    }

    public static boolean getPreferIpv6(Context context) {
        return prefs(context).getBoolean(KEY_PREFER_IPV6, false);
    }

    public static void setPreferIpv6(Context context, boolean preferIpv6) {
        prefs(context).edit().putBoolean(KEY_PREFER_IPV6, preferIpv6).apply();
    }

    private static boolean isTls(AccountAuthority account) {
        return "tls".equalsIgnoreCase(account.getTransport());
    }

    public static synchronized void updateBackupPort(Context context, int tcpPort, int tlsPort) {
        // Both transports are written, so a later account on the other transport picks them up.
        // apply updates the in-memory preferences at once, so the saveAccount call below reads the
        // new values.
        prefs(context).edit().putInt("backup_port_tcp", tcpPort).putInt("backup_port_tls", tlsPort).apply();
        AccountAuthority account = getAccount(context);
        if (account != null) {
            saveAccount(context, account);
        }
    }

    public static synchronized void updateTimerInterval(Context context, int primaryTcp, int backupTcp,
                                                        int primaryTls, int backupTls) {
        prefs(context).edit().putInt("primary_timer_tcp", primaryTcp).putInt("backup_timer_tcp", backupTcp)
                .putInt("primary_timer_tls", primaryTls).putInt("backup_timer_tls", backupTls).apply();
        AccountAuthority account = getAccount(context);
        if (account != null) {
            saveAccount(context, account);
        }
    }
}
