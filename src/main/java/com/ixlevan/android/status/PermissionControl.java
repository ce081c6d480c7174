/*
 * Answers whether the signed-in user may use various features, each check combining account
 * permissions and mailbox settings read through RcmProviderHelper. Most checks compute their
 * boolean once and store it in a shared map under a key of their own, so later calls skip the
 * provider. The map is process-wide and not keyed by mailbox, so a value keeps the mailbox and
 * permissions of its first computation until clearCache swaps in an empty map. hasMobileNumber and
 * getContactFlags are not cached. isRestCalendarEnabled also reads a feature toggle on every call.
 * getContactFlags and canUseContactFeature build on the cached Glip check to describe what can be
 * done with a contact.
 */
package com.ixlevan.android.status;

import android.content.Context;
import android.text.TextUtils;

import com.ixlevan.android.DisplayConfig;
import com.ixlevan.android.contacts.ContactUtils;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.service.clientInfo.FeatureSwitchHelper;
import com.ixlevan.android.utils.AppVersion;
import com.ixlevan.android.utils.UserInfoUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PermissionControl {

    private static PermissionControl instance = new PermissionControl();

    /**
     * Volatile so that the new map from clearCache is seen by all threads, and a ConcurrentHashMap
     * so checks can read and fill it at the same time. Each method copies the field into a local
     * first, so a clear during a call cannot make containsKey and get look at different maps.
     * Stored values are autoboxed booleans and never null, so get unboxes safely once the key
     * exists.
     */
    private static volatile Map<String, Boolean> featureCache = new ConcurrentHashMap<>();
    private final String logTag = "[RC]PermissionControl";

    public static PermissionControl getInstance() {
        return instance;
    }

    private PermissionControl() {

    }

    /**
     * @see RcmProviderHelper#isRcTeamsEnabled
     */
    public boolean isGlipEnabled(Context context) {
        // Needs both the Glip permission and the mailbox's teams setting; if either is missing,
        // false is cached until clearCache.
        Map<String, Boolean> cache = featureCache;
        if (!cache.containsKey("Glip")) {
            cache.put("Glip", RcmProviderHelper.hasPermission(context, "Glip") &&
                    RcmProviderHelper.isRcTeamsEnabled(context, UserSettings.getInstanceFor(context).getCurrentMailboxId()));
        }
        return cache.get("Glip");
    }

    public boolean isEditCallLogEnabled(Context context) {
        Map<String, Boolean> cache = featureCache;
        // Uses the permission alone, with no mailbox setting involved; the same pattern repeats in
        // the other single-permission checks below.
        if (!cache.containsKey("EditCallLog")) {
            cache.put("EditCallLog", RcmProviderHelper.hasPermission(context, "EditCallLog"));
        }
        return cache.get("EditCallLog");
    }

    /**
     * @see RcmProviderHelper#isVideoEnabled
     */
    public boolean isMeetingsEnabled(Context context) {
        Map<String, Boolean> cache = featureCache;
        if (!cache.containsKey("Meetings")) {
            boolean newEnabled;
            // With a server version at or above VERSION_8_1, the Meetings permission is also
            // required; older servers decide on the video setting alone. The server version is
            // read only once, when the value is first cached.
            AppVersion appVersion = AppVersion.parse(RcmProviderHelper.getRestServerVersion(context));
            if (appVersion.compareParts(DisplayConfig.VERSION_8_1) >= 0) {
                newEnabled = RcmProviderHelper.hasPermission(context, "Meetings") &&
                        RcmProviderHelper.isVideoEnabled(context, UserSettings.getInstanceFor(context).getCurrentMailboxId());
            } else {
                newEnabled = RcmProviderHelper.isVideoEnabled(context, UserSettings.getInstanceFor(context).getCurrentMailboxId());
            }
            cache.put("Meetings", newEnabled);
        }
        return cache.get("Meetings");
    }

    /**
     * @see RcmProviderHelper#isConferencingEnabled
     */
    public boolean isOrganizeConferenceEnabled(Context context) {
        Map<String, Boolean> cache = featureCache;
        if (!cache.containsKey("OrganizeConference")) {
            // Needs both the OrganizeConference permission and the mailbox conferencing setting.
            cache.put("OrganizeConference", RcmProviderHelper.hasPermission(context, "OrganizeConference") &&
                    RcmProviderHelper.isConferencingEnabled(context, UserSettings.getInstanceFor(context).getCurrentMailboxId()));
        }
        return cache.get("OrganizeConference");
    }

    /**
     * @see RcmProviderHelper#getMobileAnalyticsReports
     */
    public boolean hasMobileNumber(Context context) {
        // Not cached: the provider is read on every call, and an empty or null value means false.
        String mobileNumber = RcmProviderHelper.getMobileAnalyticsReports(context);
        return !TextUtils.isEmpty(mobileNumber);
    }

    /**
     * @see RcmProviderHelper#isPagerReceivingEnabled
     */
    public boolean isPagerReceivingEnabled(Context context) {
        Map<String, Boolean> cache = featureCache;
        // Both pager checks need the InternalSMS permission but use separate keys, so each mailbox
        // setting is cached on its own.
        if (!cache.containsKey("REST_PAGERRECEIVING_ENABLED")) {
            cache.put("REST_PAGERRECEIVING_ENABLED", RcmProviderHelper.hasPermission(context, "InternalSMS") &&
                    RcmProviderHelper.isPagerReceivingEnabled(context, UserSettings.getInstanceFor(context).getCurrentMailboxId()));
        }
        return cache.get("REST_PAGERRECEIVING_ENABLED");
    }

    public boolean isPagerEnabled(Context context) {
        Map<String, Boolean> cache = featureCache;
        if (!cache.containsKey("PAGER_ENABLED")) {
            cache.put("PAGER_ENABLED", RcmProviderHelper.hasPermission(context, "InternalSMS") &&
                    RcmProviderHelper.isPagerEnabled(context, UserSettings.getInstanceFor(context).getCurrentMailboxId()));
        }
        return cache.get("PAGER_ENABLED");
    }

    public boolean isInboundSmsEnabled(Context context) {
        Map<String, Boolean> cache = featureCache;
        if (!cache.containsKey("InboundSMS")) {
            // The InboundSMS permission is paired with the mailbox's SMS receiving setting, not
            // with the sending setting used by isLocalSmsEnabled.
            cache.put("InboundSMS", RcmProviderHelper.hasPermission(context, "InboundSMS") &&
                    RcmProviderHelper.isSmsReceivingEnabled(context, UserSettings.getInstanceFor(context).getCurrentMailboxId()));
        }
        return cache.get("InboundSMS");
    }

    /**
     * @see RcmProviderHelper#isSmsEnabled
     */
    public boolean isLocalSmsEnabled(Context context) {
        Map<String, Boolean> cache = featureCache;
        if (!cache.containsKey("LocalSMS")) {
            // Either the LocalSMS or the InternationalSMS permission is enough, but the mailbox
            // SMS setting must also be on. For example, InternationalSMS alone with SMS enabled
            // gives true.
            cache.put("LocalSMS", (RcmProviderHelper.hasPermission(context, "LocalSMS") || RcmProviderHelper.hasPermission(context, "InternationalSMS")) &&
                    RcmProviderHelper.isSmsEnabled(context, UserSettings.getInstanceFor(context).getCurrentMailboxId()));
        }
        return cache.get("LocalSMS");
    }

    /**
     * @see RcmProviderHelper#isPresenceEnabled
     */
    public boolean isPresenceEnabled(Context context) {
        Map<String, Boolean> cache = featureCache;
        // This check and isEditPresenceEnabled share the mailbox presence setting but require
        // different permissions: ReadPresenceStatus here and EditPresenceStatus there.
        if (!cache.containsKey("PRESENCE_ENABLED")) {
            cache.put("PRESENCE_ENABLED", RcmProviderHelper.hasPermission(context, "ReadPresenceStatus") &&
                    RcmProviderHelper.isPresenceEnabled(context, UserSettings.getInstanceFor(context).getCurrentMailboxId()));
        }
        return cache.get("PRESENCE_ENABLED");
    }

    public boolean isEditPresenceEnabled(Context context) {
        Map<String, Boolean> cache = featureCache;
        if (!cache.containsKey("EditPresenceStatus")) {
            cache.put("EditPresenceStatus", RcmProviderHelper.hasPermission(context, "EditPresenceStatus") &&
                    RcmProviderHelper.isPresenceEnabled(context, UserSettings.getInstanceFor(context).getCurrentMailboxId()));
        }
        return cache.get("EditPresenceStatus");
    }

    /** Whether the user may edit the extension's settings (the "My Extension" web page). */
    public boolean isUserSettingsEnabled(Context context) {
        Map<String, Boolean> cache = featureCache;
        if (!cache.containsKey("EditExtensionInfo")) {
            cache.put("EditExtensionInfo", RcmProviderHelper.hasPermission(context, "EditExtensionInfo"));
        }
        return cache.get("EditExtensionInfo");
    }

    public boolean isReadBlockedNumbersEnabled(Context context) {
        Map<String, Boolean> cache = featureCache;
        if (!cache.containsKey("ReadBlockedNumbers")) {
            cache.put("ReadBlockedNumbers", RcmProviderHelper.hasPermission(context, "ReadBlockedNumbers"));
        }
        return cache.get("ReadBlockedNumbers");
    }

    public boolean isEditBlockedNumbersEnabled(Context context) {
        Map<String, Boolean> cache = featureCache;
        if (!cache.containsKey("EditBlockedNumbers")) {
            cache.put("EditBlockedNumbers", RcmProviderHelper.hasPermission(context, "EditBlockedNumbers"));
        }
        return cache.get("EditBlockedNumbers");
    }

    public boolean isReadCompanyCallLogEnabled(Context context) {
        Map<String, Boolean> cache = featureCache;
        if (!cache.containsKey("ReadCompanyCallLog")) {
            cache.put("ReadCompanyCallLog", RcmProviderHelper.hasPermission(context, "ReadCompanyCallLog"));
        }
        return cache.get("ReadCompanyCallLog");
    }

    public boolean isPhonesAndDevicesEnabled(Context context) {
        Map<String, Boolean> cache = featureCache;
        // True when the user holds any one of the listed permissions; the whole list resolves to a
        // single cached value.
        if (!cache.containsKey("PhonesAndDevices")) {
            cache.put("PhonesAndDevices", RcmProviderHelper.hasAnyPermission(context,
                    new String[] {
                            "PhonesAndDevices", "CompanyNumbersAndInfo", "AutoReceptionist",
                            "Groups", "Users", "Roles", "Templates", "User Groups"
                    }));
        }
        return cache.get("PhonesAndDevices");
    }

    public boolean isServicePlanEnabled(Context context) {
        Map<String, Boolean> cache = featureCache;
        if (!cache.containsKey("ServicePlan")) {
            cache.put("ServicePlan", RcmProviderHelper.hasAnyPermission(context, new String[] {
                    "ServicePlan", "PaymentMethod", "InternationalCalling"
            }));
        }
        return cache.get("ServicePlan");
    }

    public boolean isInternationalCallingEnabled(Context context) {
        Map<String, Boolean> cache = featureCache;
        // Keys must stay distinct. InternationalCalling here caches the bare permission, while
        // isServicePlanEnabled stores its broader any-of result under ServicePlan, and
        // isInternationalCallsEnabled adds the mailbox setting under InternationalCalls.
        if (!cache.containsKey("InternationalCalling")) {
            cache.put("InternationalCalling", RcmProviderHelper.hasPermission(context, "InternationalCalling"));
        }
        return cache.get("InternationalCalling");
    }

    public boolean isInternationalCallsEnabled(Context context) {
        Map<String, Boolean> cache = featureCache;
        if (!cache.containsKey("InternationalCalls")) {
            cache.put("InternationalCalls", RcmProviderHelper.hasPermission(context, "InternationalCalls") &&
                    RcmProviderHelper.isInternationalCallingEnabled(context, UserSettings.getInstanceFor(context).getCurrentMailboxId()));
        }
        return cache.get("InternationalCalls");
    }

    public boolean isOutboundFaxSettingsEnabled(Context context) {
        Map<String, Boolean> cache = featureCache;
        if (!cache.containsKey("OutboundFaxSettings")) {
            // True if any one of the seven listed permissions is held.
            cache.put("OutboundFaxSettings", RcmProviderHelper.hasAnyPermission(context, new String[] {
                    "UserInfo", "PhonesAndNumbers", "ScreeningGreetingHoldMusic",
                    "CallHandling", "MessagesAndNotifications", "OutboundFaxSettings", "OutboundCallerId"
            }));
        }
        return cache.get("OutboundFaxSettings");
    }

    public boolean isIxleVanMobileAppEnabled(Context context) {
        Map<String, Boolean> cache = featureCache;
        if (!cache.containsKey("IxleVanMobileApp")) {
            cache.put("IxleVanMobileApp", RcmProviderHelper.hasPermission(context, "IxleVanMobileApp"));
        }
        return cache.get("IxleVanMobileApp");
    }

    /**
     * @see RcmProviderHelper#isCalendarEnabled(Context, long)
     */
    public boolean isRestCalendarEnabled(Context context) {
        boolean result = false;
        // The feature toggle is read on every call and, when off, gives false without touching the
        // cache. Only the provider's calendar setting is cached, and only by a call that finds the
        // toggle on.
        if (FeatureSwitchHelper.getInstance().isCalendarFeatureToggleOn()) {
            Map<String, Boolean> cache = featureCache;
            if (!cache.containsKey("REST_CALENDAR_ENABLED")) {
                cache.put("REST_CALENDAR_ENABLED", RcmProviderHelper.isCalendarEnabled(context, UserSettings.getInstanceFor(context).getCurrentMailboxId()));
            }
            result = cache.get("REST_CALENDAR_ENABLED");
        }
        return result;
    }

    /**
     * @see #isGlipEnabled, #canUseContactFeature
     */
    public int getContactFlags(Context context, Contact contact) {
        // Builds a bit mask from the contact type, account and network state. A phone contact gets
        // 4 when canUseContactFeature holds. It then gets 8 when the tier service type is 4;
        // otherwise a paging contact gets 0x10 on a special account, and a non-paging contact gets
        // 1 on a special account and 2 when the network is ready. An email contact can get only 4,
        // and other contacts get 0. Example: a non-paging phone contact with Glip on, a tier other
        // than 4, a special account and a ready network gives 4|1|2 = 7.
        int flags = 0;
        // Both values are computed up front, even for email contacts that never use them.
        boolean isCompanyPaging = UserInfoUtils.getTierServiceType(context) == 4;
        boolean isNetworkAvailable = ConnectivityChecker.getInstance().isNetworkReady(context);
        if (contact.isPhoneNumberContact()) {
            if (canUseContactFeature(context, contact)) {
                flags |= 4;
            }
            if (isCompanyPaging) {
                flags |= 8;
            } else {
                // A paging contact never gets 4, because canUseContactFeature excludes paging
                // contacts, so on a special account it ends up with 0x10 alone.
                if (ContactUtils.isPagingContact(contact)) {
                    if (UserInfoUtils.isSpecialAccount(context)) {
                        flags |= 0x10;
                    }
                } else {
                    if (UserInfoUtils.isSpecialAccount(context)) {
                        flags |= 1;
                    }
                    if (isNetworkAvailable) {
                        flags |= 2;
                    }
                }
            }
        } else if (contact.isEmailContact()) {
            if (canUseContactFeature(context, contact)) {
                flags |= 4;
            }
        }
        return flags;
    }

    /**
     * Contact features need Glip and are off for paging contacts.
     */
    public boolean canUseContactFeature(Context context, Contact contact) {
        return isGlipEnabled(context)
                && !ContactUtils.isPagingContact(contact);
    }

    public boolean isHudEnabled(Context context) {
        Map<String, Boolean> cache = featureCache;
        if (!cache.containsKey("HUD")) {
            cache.put("HUD", RcmProviderHelper.hasPermission(context, "HUD"));
        }
        return cache.get("HUD");
    }

    public boolean isReadPresenceStatusEnabled(Context context) {
        Map<String, Boolean> cache = featureCache;
        if (!cache.containsKey("ReadPresenceStatus")) {
            cache.put("ReadPresenceStatus", RcmProviderHelper.hasPermission(context, "ReadPresenceStatus"));
        }
        return cache.get("ReadPresenceStatus");
    }

    public boolean isReadMessagesEnabled(Context context) {
        Map<String, Boolean> cache = featureCache;
        if (!cache.containsKey("ReadMessages")) {
            cache.put("ReadMessages", RcmProviderHelper.hasPermission(context, "ReadMessages"));
        }
        return cache.get("ReadMessages");
    }

    public boolean isEditCallerIdSettingsEnabled(Context context) {
        Map<String, Boolean> cache = featureCache;
        if (!cache.containsKey("EditCallerIDSettings")) {
            cache.put("EditCallerIDSettings", RcmProviderHelper.hasPermission(context, "EditCallerIDSettings"));
        }
        return cache.get("EditCallerIDSettings");
    }

    public void clearCache() {
        // Replaces the map rather than clearing it, so a call that already copied the old map
        // finishes on it, and every cached check recomputes on its next call. Since cached values
        // are not keyed by mailbox, this is the only way to make the checks reflect another
        // mailbox or changed permissions.
        featureCache = new ConcurrentHashMap<>();
    }
}
