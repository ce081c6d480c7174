/*
 * Builds string-keyed property maps for analytics events and passes each one to FlurryEvents,
 * through either logEventWithProperties or logEventRaw. trackAccountAndDeviceInfo takes the broad
 * snapshot in a set order: account details, then VoIP settings via trackVoipSettings, then OS
 * version and model. The account details are sent only when a user id exists. Every other public
 * method logs one event for a contact action or a VoIP timing measurement. The call-timing methods
 * also add a coarse bucket label from durationBucket or pushDelayBucket, so values can be grouped.
 * No state is kept between calls, and each method builds a fresh map.
 */
package com.lorsatec.android.utils;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.UserInfoUtils;
import com.lorsatec.android.logging.Logger3;

import java.util.HashMap;
import java.util.Map;

public class AnalyticsTracker {
	    
	    /**
	     * logTag is used only for the final verbose device log line. The account log line uses its
	     * own fixed tag instead.
	     */
	    public static void trackAccountAndDeviceInfo(Context context, String logTag) {
	        //account info
	        Map<String, String> params = new HashMap<String, String>();

	        // The user id is read first because it both fills the UserID property and decides
	        // whether the Account Info event is sent at all.
	        String userId = UserInfoUtils.getAccountUserId(context);
	        params.put("UserID", userId);
	        String loginType = getLoginType();
	        Logger3.verbose("[RC]RCFlurryHelper", "accountInfo loginType=" + loginType);
	        params.put("Login Type", loginType);
	        // ipAddressTypeLabel returns null for any enum value it has no case for. In that case
	        // the property is left out of the map rather than stored as null.
	        String ipType = ipAddressTypeLabel(NetworkUtils.getIpAddressType());
	        if (null != ipType) {
	            params.put("Available IP Address Type", ipType);
            }
	        // A null or empty user id skips both the Account Info event and the user-id sync, and
	        // the map built above is dropped. The VoIP and device events below are sent either
	        // way.
	        if (!TextUtils.isEmpty(userId)) {
	            FlurryEvents.logEventWithProperties("Account Info", params);
	            FlurryEvents.syncUserId();
	        }

	        //VoIP Settings
	        trackVoipSettings(context);

	        //device info
	        Map<String, String> deviceInfo = new HashMap<String, String>();
	        // SDK_INT is the numeric API level. DeviceUtils turns it into a version name, and the
	        // raw number is also written to the log line at the end.
	        int apiVersion = Build.VERSION.SDK_INT;
	        String androidVersionName = DeviceUtils.getAndroidVersionName(apiVersion);
	        deviceInfo.put("Android Version", androidVersionName);
	        String deviceName = DeviceUtils.getDeviceModelInfo();
	        deviceInfo.put("Model", deviceName);
	        // Device info goes through the raw logging call, the same call trackVoipSettings uses,
	        // not logEventWithProperties.
	        FlurryEvents.logEventRaw("DeviceInfo", deviceInfo);

	        Logger3.verbose(logTag, "Device version=" + DeviceUtils.getAndroidVersionName(apiVersion) + "; Device name=" + deviceName + " api version=" + apiVersion);
	    }

	    /**
	     * Precedence is Google first, then SSO, then phone, with email as the fallback when no
	     * flag is set. For example, a user flagged as both SSO and Google is reported as Google.
	     * All three flags are read from the GeneralSettings singleton.
	     */
	    private static String getLoginType() {
	        boolean isSSO = GeneralSettings.getInstance().isSsoLogin();
	        boolean isGoogle = GeneralSettings.getInstance().isGoogleLogin();
	        boolean isPhone = GeneralSettings.getInstance().isLoginWithPhone();
	        return isGoogle ? "Google" : (isSSO ? "" : (isPhone ? "Phone" : "Email"));
	    }

	    /**
	     * Only IPV4, DUAL and IPV6 have cases. Any other value leaves label null, so the caller
	     * omits the property.
	     */
	    private static String ipAddressTypeLabel(NetworkUtils.IpAddressType ipType) {
	        String label = null;
	        switch (ipType) {
	            case IPV4:
	                label = "";
	                break;
	            case DUAL:
	                label = "";
	                break;
	            case IPV6:
	                label = "";
	                break;
	        }
	        return label;
	    }

	    /**
	     * Logs one VoIP Settings event in which each disabled setting is reported as Off.
	     */
	    private static void trackVoipSettings(Context context) {
	        // VoIP counts as supported when no user is signed in. With a current user, it counts
	        // as supported only if the 911 terms were accepted for that user's brand id.
	        boolean supportVoIP = true;
	        if (GeneralSettings.getInstance().hasCurrentUser()) {
	            supportVoIP = GeneralSettings.getInstance().isTos911Accepted(UserInfoUtils.getBrandId2(context));
	        }
	        // The VoIP Calling value needs both the user's VoIP setting and the 911-terms check.
	        // If either is false, the value is Off.
	        boolean allowVoIP = RcmProviderHelper.isUserVoipEnabled(context) && supportVoIP;
	        boolean allowIncoming = RcmProviderHelper.isUserIncomingCallsEnabled(context);
	        boolean allow3G4GVoIP = RcmProviderHelper.isUser3g4gVoipEnabled(context);
	        boolean callQuality = RcmProviderHelper.isVoipFlag128Enabled(context);
	        Logger3.verbose("addVoipRelatedFlurry", "" + allowVoIP + "  isIncomingCall=" + allowIncoming + "" + allow3G4GVoIP + "" + callQuality);
	        Map<String, String> params = new HashMap<String, String>();
	        params.put("VoIP Calling", allowVoIP ? "" : "Off");
	        params.put("Incoming VoIP", allowIncoming ? "" : "Off");
	        params.put("", allow3G4GVoIP ? "" : "Off");
	        params.put("HD Voice", callQuality ? "" : "Off");
	        FlurryEvents.logEventRaw("VoIP Settings", params);
	    }

	    /**
	     * Offline is reported only when NetworkUtils returns type NONE. Every other network type
	     * counts as Online.
	     */
	    public static void trackCreateContact(String entries) {
	        Map<String, String> params = new HashMap<String, String>();
	        params.put("Entries", entries);
	        params.put("Network Status", NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NONE ? "Offline" : "Online");
	        FlurryEvents.logEventWithProperties("Create New Contact", params);
	    }

	    /**
	     * Type and action are passed through unchanged; the network status is derived the same way
	     * as in trackCreateContact.
	     */
	    public static void trackEditCloudContact(String type, String action) {
	        Map<String, String> params = new HashMap<String, String>();
	        params.put("Type", type);
	        params.put("Action", action);
	        params.put("Network Status", NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NONE ? "Offline" : "Online");
	        FlurryEvents.logEventWithProperties("Edit Cloud Contact", params);
	    }

	    public static void trackEditCloudContactFields(String editFields, String type, String action) {
	        Map<String, String> params = new HashMap<String, String>();
	        params.put("Action", editFields);
	        params.put("Type", type);
	        params.put("Fields", action);
	        FlurryEvents.logEventWithProperties("Edit Cloud Contact - Add Delete", params);
	    }

	    /**
	     * Takes no arguments because the Entry property is always the fixed value Device Contact
	     * Detail.
	     */
	    public static void trackImportCloudContact() {
	        Map<String, String> params = new HashMap<String, String>();
	        params.put("Entry", "Device Contact Detail");
	        params.put("Network Status", NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.NONE ? "Offline" : "Online");
	        FlurryEvents.logEventWithProperties("Import Cloud Contact", params);
	    }

	    public static void trackAddToExistingContact(String entry, String field) {
	        Map<String, String> params = new HashMap<String, String>();
	        params.put("Entry", entry);
	        params.put("Field Type", field);
	        FlurryEvents.logEventWithProperties("Add to Existing Contact", params);
	    }

	    /**
	     * DNS resolution and SIP registration share one event name and are told apart only by the
	     * Type property. Numbers are sent as their decimal text from Long.toString and
	     * Double.toString.
	     */
	    public static void trackDnsResolution(long startTime, double duration) {
	        Map<String, String> params = new HashMap<String, String>();
	        params.put("Type", "DNS Resolution Duration");
	        params.put("Start Time", Long.toString(startTime));
	        params.put("Duration", Double.toString(duration));
	        FlurryEvents.logEventWithProperties("VoIP Call Performance", params);
	    }

	    /**
	     * Sends the same event as trackDnsResolution and differs only in its Type value.
	     */
	    public static void trackSipRegistration(long startTime, double duration) {
	        Map<String, String> params = new HashMap<String, String>();
	        params.put("Type", "SIP Registration Duration");
	        params.put("Start Time", Long.toString(startTime));
	        params.put("Duration", Double.toString(duration));
	        FlurryEvents.logEventWithProperties("VoIP Call Performance", params);
	    }

	    /**
	     * Sends both the exact duration and its bucket from durationBucket; for example, 7.2
	     * becomes (5-10]. The success flag is sent as the text true or false.
	     */
	    public static void trackCallEstablishment(String type, long startTime, double duration, String host, boolean isSuccess) {
	        Map<String, String> params = new HashMap<String, String>();
	        params.put("Type", type);
	        params.put("Start Time", Long.toString(startTime));
	        params.put("Duration", Double.toString(duration));
	        params.put("DurationBulk", durationBucket(duration));

	        params.put("Host", host);
	        params.put("", Boolean.toString(isSuccess));
	        FlurryEvents.logEventWithProperties("Call Establishment Duration", params);
	    }

	    /**
	     * All six values are stored as given, with no null or empty checks.
	     */
	    public static void trackDifferentHostInContact(String resp, String contact, String user, String callNumber, String callId, String callStatus) {
	        Map<String, String> params = new HashMap<String, String>();
	        params.put("Host", resp);
	        params.put("Host In Contact", contact);
	        params.put("User", user);
	        params.put("To Number", callNumber);
	        params.put("CallID", callId);
	        params.put("Start Time", callStatus);
	        FlurryEvents.logEventWithProperties("Different Host In Contact", params);
	    }

	    /**
	     * callId must be non-null. An empty id sends nothing.
	     */
	    public static void trackCallAnsweredButDropped(String callId) {
	        if (!callId.isEmpty()) {
	            Map<String, String> params = new HashMap<String, String>();
	            params.put("", callId);
	            FlurryEvents.logEventWithProperties("Call Answered But Dropped", params);
	        }
	    }

	    public static void trackVoipPushDelay(String sipSessionStartTimeMs, String callId, String sessionId, String queueTimeMission,
	                                          String type, double delay, boolean isRcPush) {
	        // All five string arguments must be non-null, and if any of them is empty nothing is
	        // logged. The delay is sent as exact text plus a bucket, and isRcPush picks the event
	        // name.
	        if (!sipSessionStartTimeMs.isEmpty() && !callId.isEmpty() && !sessionId.isEmpty() && !queueTimeMission.isEmpty() && !type.isEmpty()) {
	            Map<String, String> params = new HashMap<String, String>();
	            params.put("Action", sipSessionStartTimeMs);
	            params.put("Start Time", queueTimeMission);
	            params.put("Duration", Double.toString(delay));
	            // For example, a delay of 4.5 falls in (3-6], and exactly 100 still lands in
	            // (15-100].
	            params.put("DurationBulk", pushDelayBucket(delay));
	            params.put("", callId);
	            params.put("SessionID", sessionId);
	            FlurryEvents.logEventWithProperties(isRcPush ? "VoIP Push Delay From RC" : "", params);
	        }
	    }

	    /**
	     * Each bucket includes its upper bound, and the ceilings are tested in ascending order, so
	     * the first one that matches wins: 3 maps to [0-3] and 3.01 to (3-6]. Negative delays fall
	     * in [0-3]. NaN fails every comparison and lands in 100 above.
	     */
	    private static String pushDelayBucket(double delay) {
	        String bucket;
	        if (delay <= 3) {
	            bucket = "[0-3]";
	        } else if (delay <= 6) {
	            bucket = "(3-6]";
	        } else if (delay <= 10) {
	            bucket = "(6-10]";
	        } else if (delay <= 15) {
	            bucket = "(10-15]";
	        } else if (delay <= 100) {
	            bucket = "(15-100]";
	        } else {
	            bucket = "100 above";
	        }
	        return bucket;
	    }

	    /**
	     * Uses the same upper-inclusive scheme with ceilings of 5, 10 and 15: 5 gives [0-5] and
	     * 15.5 gives 15 above. NaN also ends in 15 above. Only trackCallEstablishment calls this
	     * method.
	     */
	    private static String durationBucket(double duration) {
	        String bucket;
	        if (duration <= 5) {
	            bucket = "[0-5]";
	        } else if (duration <= 10) {
	            bucket = "(5-10]";
	        } else if (duration <= 15) {
	            bucket = "(10-15]";
	        } else {
	            bucket = "15 above";
	        }
	        return bucket;
	    }

	}
