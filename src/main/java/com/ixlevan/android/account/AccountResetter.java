package com.ixlevan.android.account;

import android.content.Context;
import android.text.TextUtils;

import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.utils.UpgradeHelper;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.settings.About;
import com.ixlevan.android.status.ServiceFeatures;
import com.ixlevan.android.utils.UserInfoUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Account state helpers: resetting the cached or stored account, the account's fax abilities, the
 * What's New state of this version, and the formats the REST server takes.
 */
public class AccountResetter {

    /** Drops the cached account data; the next read loads it again. */
    public static void reset() {
        UserInfoUtils.clearCachedUserInfo();
    }

    public static void reset(Context context) {
        reset();
    }

    /** Signs the stored account out: its sessions, refresh token and the current user. */
    public static void clearAccount(Context context) {
        RestSession.destroyAll(true);
        if (GeneralSettings.getInstance().hasCurrentUser()) {
            UserSettings.getInstanceFor(context).clearRefreshToken();
        }
        GeneralSettings.getInstance().setCurrentUser(-1L);
        reset();
    }

    /** A stored user whose session can no longer be resumed has to sign in again. */
    public static boolean isResetRequired(Context context) {
        return GeneralSettings.getInstance().hasCurrentUser()
                && TextUtils.isEmpty(UserSettings.getInstanceFor(context).getRefreshToken());
    }

    public static boolean shouldRefreshPermissions(Context context) {
        return GeneralSettings.getInstance().hasCurrentUser();
    }

    /** The REST date form, UTC: 2024-05-01T10:00:00.000Z. */
    public static String formatTimestamp(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    public static String formatTimestamp(Date date) {
        return formatTimestamp(date.getTime());
    }

    public static String formatPhoneNumber(String number) {
        return PhoneParserProvider.formatLocalCanonical(number);
    }

    /** Digits, optionally with "+", spaces, dots, dashes and brackets. */
    public static boolean isValidNumber(String number) {
        return !TextUtils.isEmpty(number) && number.replaceAll("[\\s().+-]", "").matches("\\d+");
    }

    public static String getVersionText(Context context) {
        return "Version " + About.getVersionText();
    }

    public static boolean isCoverPageSupported(Context context) {
        return ServiceFeatures.getInstance().isFaxOutEnabled(context);
    }

    /** A fax with a cover page alone may be sent. */
    public static boolean isMultipleSendingAllowed(Context context) {
        return ServiceFeatures.getInstance().isFaxOutEnabled(context);
    }

    /** The app was installed or updated since What's New was last dismissed. */
    public static boolean isNewOrUpdatedInstall(Context context) {
        return GeneralSettings.getInstance().getAppVersion() != UpgradeHelper.getVersionCode();
    }

    public static boolean shouldShowWhatsNew(Context context) {
        GeneralSettings settings = GeneralSettings.getInstance();
        return settings.isNeedShowWhatsNew(settings.getCountryIso());
    }

    public static boolean hasWhatsNew(Context context) {
        return shouldShowWhatsNew(context);
    }
}
