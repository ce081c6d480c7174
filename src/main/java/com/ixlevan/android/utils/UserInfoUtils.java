/*
 * Reads account details for the current mailbox through RcmProviderHelper and keeps several of
 * them in static fields so that later calls skip the provider. The string fields are reloaded
 * whenever they are null or empty. The account flag and the tier type use -1 to mean not loaded.
 * All cached values hold until clearCachedUserInfo resets them, and that call also clears the
 * PermissionControl cache. The user type and feature checks combine the admin check, the extension
 * type and per-mailbox provider flags, while buildUserAgent assembles a user agent string from
 * app, device and build data.
 */
package com.ixlevan.android.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.lorsatec.android.logging.diagnostics.AppInfoReport;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.status.PermissionControl;
import com.ixlevan.android.status.ServiceFeatures;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class UserInfoUtils {
    /**
     * Holds 1 when ringout or VoIP calling was enabled when isSpecialAccount loaded it, 0 when
     * neither was, and -1 until that first load.
     */
    private static int cachedAccountFlag = -1;
    private static String accountUserId = null;
    private static String brandId = null;
    private static String cachedDisplayName = null;
    private static String cachedRegion = null;
    /**
     * Holds -1 until getTierServiceType loads it, then 4 for single extension mode or 1 otherwise.
     */
    private static int tierServiceType = -1;

    /**
     * Entries are stored lowercased so that isSpecialCallerName can match by lowercasing its
     * input.
     */
    private static Set<String> specialCallerNames = new HashSet<String>() {{
        add("WIRELESS CALLER".toLowerCase());
        add("UNASSIGNED".toLowerCase());
    }};

    public static boolean isSpecialCallerName(String userName) {
        // The match ignores case: "Wireless Caller" lowercases to "wireless caller" and is found,
        // while null gives false.
        return userName != null && specialCallerNames.contains(userName.toLowerCase());
    }

    /**
     * @return 1 - admin
     *         2 - user
     *         3 - department
     *         4 - voicemail
     *         5 - announcement
     *         6 - shared lines group
     */

    public static int getUserType(Context context) {
        // Starts as 2, the plain user type, which stays when the extension type is null or matches
        // none of the names below.
        int userType = 2;

        long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        // The admin check runs first, so an admin whose extension type is Department still gets 1.
        if (RcmProviderHelper.isAdmin(context, mailboxId)) {
            userType = 1;
        } else {
            String extensionType = RcmProviderHelper.getExtensionType(context);

            if ("Department".equals(extensionType)) {
                userType = 3;
            } else if ("Voicemail".equals(extensionType)) {
                userType = 4;
            } else if ("Announcement".equals(extensionType)) {
                userType = 5;
            } else if ("SharedLinesGroup".equalsIgnoreCase(extensionType)) {
                userType = 6;
            }
        }
        ReleaseLogger.info("[RC]UserInfo", "getUserType(): return " + userType);
        return userType;
    }

    /**
     * Uses the same type set as getUserType but skips the admin check.
     */
    public static boolean isNonUserAccountType(Context context) {
        String extensionType = RcmProviderHelper.getExtensionType(context);
        // True for exactly the extension types that give 3 to 6 in getUserType, so an admin with
        // one of these types still yields true here.
        if ("Department".equals(extensionType) ||
                "Voicemail".equals(extensionType) ||
                "Announcement".equals(extensionType) ||
                "SharedLinesGroup".equalsIgnoreCase(extensionType)) {
            return true;
        }
        return false;
    }

    /**
     * @return string: phone number and extension if applicable
     */
    public static String getPhoneNumberWithExtension(Context context) {
        String loginNumberWith1 = PhoneParserProvider.formatLocalCanonical(
                RcmProviderHelper.getLoginNumber(context));

        String loginExtension = RcmProviderHelper.getLoginExt(context);
        // A null or all-blank extension leaves the number alone; an extension of " 101 " is
        // trimmed and appended, giving "<number> x 101".
        if (null != loginExtension) {
            loginExtension = loginExtension.trim();
            if (loginExtension.length() > 0) {
                StringBuilder numberExt = new StringBuilder(loginNumberWith1);
                numberExt.append(" x ").append(loginExtension);
                loginNumberWith1 = numberExt.toString();
            }
        }
        return loginNumberWith1;
    }

    /**
     * @return accountInfo user id
     */
    public static String getAccountUserId( Context context) {
        // Fetched once and reused until clearCachedUserInfo empties it; if the provider returns an
        // empty value, the next call fetches again.
        if (TextUtils.isEmpty(accountUserId)) {
            accountUserId = RcmProviderHelper.getUserId(context);
        }

        Logger3.info("[RC]UserInfo", "getAccountInfoUserId(): " + accountUserId);
        return accountUserId;
    }

    /**
     * Get cached brand id
     */
    public static String getBrandId2( Context context) {
        // Uses the same load-when-empty cache as the user id, and every isBrand check below reads
        // through it.
        if (TextUtils.isEmpty(brandId)) {
            brandId = RcmProviderHelper.getBrandId(context);
        }
        Logger3.info("[RC]UserInfo", "getBrandId(): query result: " + brandId);
        return brandId;
    }

    public static String getDisplayName( Context context) {
        if (TextUtils.isEmpty(cachedDisplayName)) {
            cachedDisplayName = RcmProviderHelper.getBrandName(context);
        }

        return cachedDisplayName;
    }

    public static String getRegion( Context context) {
        if (TextUtils.isEmpty(cachedRegion)) {
            cachedRegion = RcmProviderHelper.getTierId(context);
        }
        return cachedRegion;
    }

    public static int getTierServiceType( Context context) {
        // Computed once per cache lifetime, so a change of mailbox is not seen until
        // clearCachedUserInfo resets this to -1.
        if (tierServiceType == -1) {
            long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
            if (RcmProviderHelper.isSingleExtensionMode(context, mailboxId)) {
                Logger3.verbose("[RC]UserInfo", "getTierServiceType  api version  > 6.0 this account is fax tier");
                tierServiceType = 4;
            } else {
                tierServiceType = 1;
            }
        }

        return tierServiceType;
    }

    /**
     * Special Account: either Ringout or VoIP calling is enabled
     *
     * @return flag
     */
    public static boolean isSpecialAccount( Context context) {
        // Stored as 1 or 0 so that the -1 sentinel can tell not loaded apart from false.
        if (cachedAccountFlag == -1) {
            long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
            boolean isEnabled = RcmProviderHelper.isRingoutEnabled(context, mailboxId)
                    || RcmProviderHelper.isVoipCallingEnabled(context, mailboxId);
            cachedAccountFlag = isEnabled ? 1 : 0;
        }

        return (cachedAccountFlag == 1);
    }

    public static boolean isSupportedFeature() {
        return true;
    }

    public static boolean isEnabledFeature() {
        return true;
    }

    public static boolean hasTierFlag( Context context) {
        // Unlike isSpecialAccount, this reads the VoIP flag from the provider on every call,
        // without caching.
        long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        return RcmProviderHelper.isVoipCallingEnabled(context, mailboxId);
    }


    public static boolean isLocalFeatureEnabled( Context context) {
        return ServiceFeatures.getInstance().isVoipCallingEnabled(context);
    }

    public static boolean isBrand3710( Context context) {
        boolean isBrand3710 = false;
        String currentBrand = getBrandId2(context);
        if (!TextUtils.isEmpty(currentBrand)) {
            // Trimming lets " 3710 " match; a null or empty brand id gives false, and the same
            // holds for the other brand checks.
            isBrand3710 = currentBrand.trim().equals(String.valueOf(3710));
        }
        return isBrand3710;
    }

    public static boolean isBrand2010( Context context) {
        boolean isBrand2010 = false;
        String currentBrand = getBrandId2(context);
        if (!TextUtils.isEmpty(currentBrand)) {
            isBrand2010 = currentBrand.trim().equals(String.valueOf(2010));
        }
        return isBrand2010;
    }

    public static boolean isBrand7310( Context context) {
        boolean isBrand7310 = false;
        String currentBrand = getBrandId2(context);
        if (!TextUtils.isEmpty(currentBrand)) {
            isBrand7310 = currentBrand.trim().equals(String.valueOf(7310));
        }
        return isBrand7310;
    }

    public static boolean isBrand5010( Context context) {
        boolean isBrand5010 = false;
        String currentBrand = getBrandId2(context);
        if (!TextUtils.isEmpty(currentBrand)) {
            isBrand5010 = currentBrand.trim().equals(String.valueOf(5010));
        }
        return isBrand5010;
    }

    public static String getDefaultBrandId() {
        // The selector is the constant 1, so the first case is always returned.
        switch (1) {
            case 1:
                return String.valueOf(1210);
            case 2:
                return String.valueOf(3710);
            case 3:
                return String.valueOf(3410);
            case 4:
                return String.valueOf(7310);
            case 5:
                return String.valueOf(7710);
            case 6:
                return String.valueOf(8510);
            default:
                throw new IllegalStateException("unknown brand : " + 1);
        }
    }

    public static boolean isFeatureAvailable( Context context) {
        return true;
    }

    public static boolean isAccountFlagSet( Context context) {
        long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        return RcmProviderHelper.isFaxEnabled(context, mailboxId);
    }

    public static boolean isAvailableOnDevice( Context context) {
        return true;
    }

    /**
     * The account data that this class caches, loaded where missing: user id, brand id, display
     * name and region, keyed by those names.
     */
    public static java.util.Map<String, String> getCachedUserInfo(Context context) {
        // LinkedHashMap keeps the insertion order userId, brandId, displayName, region for callers
        // that iterate over it.
        java.util.Map<String, String> info = new java.util.LinkedHashMap<String, String>();
        info.put("userId", getAccountUserId(context));
        info.put("brandId", getBrandId2(context));
        info.put("displayName", getDisplayName(context));
        info.put("region", getRegion(context));
        return info;
    }

    public static void clearCachedUserInfo() {
        cachedAccountFlag = -1;
        tierServiceType = -1;
        // Empty strings count as not loaded, because each getter tests its field with
        // TextUtils.isEmpty, which treats null and empty alike.
        accountUserId = "";
        brandId = "";
        cachedDisplayName = "";
        cachedRegion = "";
        PermissionControl.getInstance().clearCache();
    }

    public static StringBuilder buildUserAgent() {
        StringBuilder userAgentBuilder = new StringBuilder("RCMobile");

        // Example: a base version of "10.2" gives "RCMobile/10.2", and the next step appends ".1"
        // to make "RCMobile/10.2.1"; an empty base version gives "RCMobile.1".
        if (!TextUtils.isEmpty(AppInfoReport.getBaseVersion())) {
            userAgentBuilder.append("/").append(AppInfoReport.getBaseVersion());
        }
        int appVersion = 1;
        userAgentBuilder.append(".").append(appVersion);

        ArrayList<String> extraInfo = new ArrayList<>();
        extraInfo.add(IxleVanApp.getAppContext().getResources().getString(R.string.brand_name_for_user_agent));

        StringBuilder OSVersion = new StringBuilder("Android");
        if (!TextUtils.isEmpty(Build.VERSION.RELEASE)) {
            OSVersion.append("/").append(Build.VERSION.RELEASE);
        }

        extraInfo.add(OSVersion.toString());
        extraInfo.add(Build.MODEL);
        if (!TextUtils.isEmpty("6f1e772")) {
            extraInfo.add("rev.6f1e772");
        }

        // The entries are joined with "; " inside parentheses after a space, in the order brand
        // name, Android/<release>, model, revision tag.
        if (!extraInfo.isEmpty()) {
            boolean first = true;
            userAgentBuilder.append(" (");
            for (String info : extraInfo) {
                if (first) {
                    userAgentBuilder.append(info);
                    first = false;
                } else {
                    userAgentBuilder.append("; ").append(info);
                }
            }
            userAgentBuilder.append(")");
        }
        return userAgentBuilder;
    }
}
