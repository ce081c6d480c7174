/*
 * Holds one set of login credentials and flags, built from one of three sources: an Intent's
 * extras, the saved login in the provider and encrypted store, or a setup URI parsed by
 * SetupUriParser. fillLoginInfo picks the source by precedence. Each factory here returns an empty
 * instance rather than null when its source has nothing, and the constructors turn null strings
 * into empty ones.
 */
package com.ixlevan.android.utils;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.encryption.EncryptedValueStore;
import com.ixlevan.android.provider.RcmProviderHelper;

public class LoginInfo {
    public String phone;
    public String ext;
    public String password;
    public boolean autoLogin;
    public boolean autoFill;
    public boolean restart;

    private LoginInfo() {
        this("", "", "", false);
    }

    /**
     * This public form sets restart to false and autofill to true.
     */
    public LoginInfo(String phone, String ext, String password, boolean auto) {
        this(phone, ext, password, auto, false, true);
    }

    /**
     * Null strings become empty strings, so the three string fields hold no null right after
     * construction.
     */
    private LoginInfo(String phone, String ext, String password, boolean auto, boolean restart, boolean autofill) {
        this.phone = phone != null ? phone : "";
        this.ext = ext != null ? ext : "";
        this.password = password != null ? password : "";
        this.autoLogin = auto;
        this.restart = restart;
        this.autoFill = autofill;
    }

    public static boolean hasPhoneExtra(Intent intent) {
        return intent != null && !TextUtils.isEmpty(intent.getStringExtra("phone"));
    }

    public static LoginInfo fromIntent(Intent intent) {
        LoginInfo loginInfo;

        // The password is masked in the log: it is shown as six asterisks when present and as
        // nothing when empty.
        if (hasPhoneExtra(intent)) {
            Logger3.verbose("[RC]LoginInfo", "Create LoginInfo from Intent: Phone: "+intent.getStringExtra("phone")+ " EXT: "+intent.getStringExtra("ext")+ " Password: "+ (TextUtils.isEmpty(intent.getStringExtra("password")) ? "" : "******")+ " autologin: "+intent.getBooleanExtra("autologin", false)+ " restart: "+intent.getBooleanExtra("restart", false)+ " autofill: "+intent.getBooleanExtra("autofill", true));
            // Missing boolean extras default to false for autologin and restart and to true for
            // autofill, matching the public constructor.
            loginInfo = new LoginInfo(
                            intent.getStringExtra("phone"),
                            intent.getStringExtra("ext"),
                            intent.getStringExtra("password"),
                            intent.getBooleanExtra("autologin", false),
                            intent.getBooleanExtra("restart", false),
                            intent.getBooleanExtra("autofill", true)
                    );
        } else
            loginInfo = empty();

        return loginInfo;
    }

    /**
     * Both the stored login number and the encrypted value must be non-empty. A null context
     * returns false before either is read.
     */
    public static boolean hasSavedLogin(Context context) {
        return
            context != null &&
            !TextUtils.isEmpty(RcmProviderHelper.getLoginNumber(context)) &&
            !TextUtils.isEmpty(new EncryptedValueStore(context).getValue());
    }

    /**
     * Saved credentials are returned with autoLogin set to true. The extension may be empty, since
     * it is not checked.
     */
    public static LoginInfo fromDatabase(Context context) {
        return hasSavedLogin(context) ?
                new LoginInfo(
                    RcmProviderHelper.getLoginNumber(context),
                    RcmProviderHelper.getLoginExt(context),
                    new EncryptedValueStore(context).getValue(),
                    true
                ) :
                empty();
    }

    public static boolean matchesPath(Intent intent, String path) {
        return intent != null && !TextUtils.isEmpty(path) && SetupUriParser.hasPath(intent, path);
    }

    public static LoginInfo fromUrl(Intent intent, String path) {
        return matchesPath(intent, path) ? SetupUriParser.parseLoginInfo(intent.getData()) : empty();
    }

    public static LoginInfo empty() {
        return new LoginInfo();
    }

    /**
     * Precedence: a phone extra in the Intent wins first. Next, the setup path uses the saved
     * login if present, otherwise the URL. Then any saved login is used, and otherwise an empty
     * instance is returned. The settings-completed branch returns the same value as the plain
     * saved-login branch and differs only in its log line.
     */
    public static LoginInfo fillLoginInfo(Context context, Intent intent) {
        if (hasPhoneExtra(intent))
            return fromIntent(intent);

        if (matchesPath(intent, "/proceed-with-setup")) {
            Logger3.verbose("[RC]LoginInfo", "fillLoginInfo after setup");

            if (hasSavedLogin(context)) {
                Logger3.verbose("[RC]LoginInfo", "get data from DB");
                return fromDatabase(context);
            }
            else {
                Logger3.verbose("[RC]LoginInfo", "get data from url");
                return fromUrl(intent, "/proceed-with-setup");
            }
        }
        else if (matchesPath(intent, "/settings-completed") && hasSavedLogin(context)) {
            Logger3.verbose("[RC]LoginInfo", "fillLoginInfo after settings-completed");
            return fromDatabase(context);
        }
        else if (hasSavedLogin(context)) {
            Logger3.verbose("[RC]LoginInfo", "fillLoginInfo from DB");
            return fromDatabase(context);
        }
        else {
            Logger3.verbose("[RC]LoginInfo", "return a empty logininfo");
            return empty();
        }
    }

    @Override
    public String toString() {
        // The password is left out of the string.
        return new StringBuffer("LoginInfo").
                append(" phone:").append(phone).
                append(" ext:").append(ext).
                append(" autologin:").append(autoLogin).
                append(" autofill: ").append(autoFill).
                toString();
    }
}
