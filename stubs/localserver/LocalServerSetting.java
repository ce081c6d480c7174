// Stand-in helper for the app's REST server (which can't be had here): points the app at the local
// server through the app's own setting (EnvConfig), never by changing the code's defaults.
package localserver;

import android.content.Context;

import com.ixlevan.android.EnvConfig;

public final class LocalServerSetting {

    /** EnvConfig's current config revision: with it stored, start-up keeps the saved URLs. */
    private static final String CONFIG_REVISION = "6";

    private LocalServerSetting() {
    }

    /**
     * Sets EnvConfig's REST URL (and the upgrade-info URL, so that no outside host is asked) to the
     * local server, and stores the config revision so that EnvConfig.migrateIfNeeded keeps them. As
     * the app's own URL settings (ConfigURLActivity) do, it drops the application token kept for the
     * former server, which the new one refuses (a JVM's tests share it).
     */
    public static void pointAppAt(Context context, String serverUrl) {
        context.getSharedPreferences("com.ixlevan.android.env_config", Context.MODE_MULTI_PROCESS).edit()
                .putString("env_config_revision", CONFIG_REVISION)
                .commit();
        EnvConfig.setRestUrl(context, serverUrl);
        EnvConfig.setUpgradeUrl(context, serverUrl + "/upgrade/%s/upgrade.json");
        com.lorsatec.android.restapi.CommonHttpRequest.invalidateAccessToken();
    }
}
