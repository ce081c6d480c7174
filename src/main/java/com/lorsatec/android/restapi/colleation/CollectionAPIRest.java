/*
 * Builds a JSON call-quality report when a call ends and posts it through the REST session of the
 * current mailbox. postAudioRelatedStatisticsData uses hasAudio to decide whether the call counts
 * as having audio. It then builds either a short has-audio packet holding only mailbox and account
 * ids, or a detailed no-audio packet with the call parties, tags, proxy, connection quality and
 * network reachability. Either builder may return null, and postRequest drops null or empty text,
 * so a call can end without any request. The class is used through one eagerly created instance.
 */
package com.lorsatec.android.restapi.colleation;

import android.text.TextUtils;
import android.util.LongSparseArray;

import com.google.gson.JsonObject;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.diagnostics.AppInfoReport;
import com.lorsatec.android.restapi.CollectionAPI;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestRequest;
import com.lorsatec.android.restapi.RestSession;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.account.AccountResetter;
import com.ixlevan.android.device.DeviceIdentity;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.wtl.support.CallNameResolver;
import com.ixlevan.wtl.client.TelephonyCall;

import java.util.Date;

public class CollectionAPIRest extends CollectionAPI {

    private static final String TAG = CollectionAPIRest.class.getSimpleName();
    /**
     * Created when the class loads; getInstance returns this same object every time.
     */
    private static final CollectionAPIRest sInstance = new CollectionAPIRest();
    /**
     * Brand prefixes and the acceptance suffix that getBrand matches when it builds the
     * client_version value.
     */
    private static final String BRAND_RC = "rc";
    private static final String BRAND_ATT = "att";
    private static final String BRAND_BT = "bt";
    private static final String BRAND_TELUS = "telus";
    private static final String BRAND_SUFFIX_ACCEPTANCE = "acceptance";
    /**
     * Labels that getConnectionQuality returns for voice quality levels 1 to 3.
     */
    private static final String CONNECTION_QUALITY_LOW = "Low";
    private static final String CONNECTION_QUALITY_MIDDLE = "Middle";
    private static final String CONNECTION_QUALITY_HIGH = "High";
    //call info parameter
    private static final String PARAM_TO_TAG = "to_tag";
    private static final String PARAM_TO_NUMBER = "to_number";
    private static final String PARAM_SESSION_TIME = "session_time";
    private static final String PARAM_OUTBOUND_PROXY = "outbound_proxy";
    private static final String PARAM_CALL_ID = "call_id";
    private static final String PARAM_SID = "sid";
    private static final String PARAM_TO_NAME = "to_name";
    private static final String PARAM_FROM_TAG = "from_tag";
    private static final String PARAM_FROM_NUMBER = "from_number";
    private static final String PARAM_FROM_NAME = "from_name";
    private static final String PARAM_TIME_STAMP = "timestamp";
    //no audio data parameter
    private static final String PARAM_CONNECTION_QUALITY = "connection_quality";
    private static final String PARAM_MAILBOX_ID = "mailbox_id";
    private static final String PARAM_ACCOUNT_ID = "account_id";
    private static final String PARAM_CALL_STATUS = "call_status";
    private static final String PARAM_CALL_TYPE = "call_type";
    private static final String PARAM_TYPE = "type";
    private static final String PARAM_ENDPOINT_ID = "endpoint_id";
    private static final String PARAM_CALL_INFO = "call_info";
    private static final String PARAM_NETWORK_REACHABILITY = "network_reachability";
    //whole packet data parameter
    private static final String PARAM_REPORT_TYPE = "report_type";
    private static final String PARAM_CLIENT_VERSION = "client_version";
    private static final String PARAM_CLIENT_TYPE = "client_type";
    private static final String PARAM_BUILD_TYPE = "build_type";
    private static final String PARAM_NO_AUDIO_DATA = "no_audio_data";

    public static CollectionAPIRest getInstance() {
        return sInstance;
    }

    @Override
    public void postAudioRelatedStatisticsData(TelephonyCall call, LongSparseArray<CallNameResolver> resolvers, String name) {
        Logger3.info(TAG, "generateNoAudioStatisticsData(): ");
        // A null call or a null resolvers ends the method before any report is built or sent;
        // beyond this check, resolvers is not read here.
        if (call == null || resolvers == null) {
            Logger3.info(TAG, "Return from generateNoAudioStatisticsData() : 1 call is null: " + (call == null) + " contactInfoMap is null: " + (resolvers == null));
            return;
        }

        // Each call leads to at most one post, of either the has-audio packet or the no-audio
        // packet; a null result from either builder is skipped by postRequest.
        if (hasAudio(call)) {
            String statisticsData = generateHasAudioStatisticsData(call);
            postRequest(statisticsData);
        } else {
            // name is the other party's name; the voice quality level and the network info string
            // are read from the call at this point.
            String statisticsData = generateNoAudioStatisticsData(call, name, call.getVoiceQualityLevel(), call.getNetworkInfoString());
            postRequest(statisticsData);
        }

    }

    /**
     * && binds tighter than ||, so this reads as duration < 4 OR (packets sent > 0 AND packets
     * received > 0). Example: duration 10 with 50 packets sent and 0 received gives false, so a
     * no-audio report follows.
     */
    private boolean hasAudio(TelephonyCall call) {
        // calls shorter than 4 seconds are treated as having audio
        return call.getCallDuration() < 4
                || call.mediaStatisticsInfo().getPacketsSent() > 0
                && call.mediaStatisticsInfo().getPacketsReceived() > 0;
    }

    /**
     * Returns the no-audio packet as a JSON string, or null when both directions carried packets
     * or when building the JSON throws.
     */
    private String generateNoAudioStatisticsData(TelephonyCall call, String fromName, int voiceQualityLevel, String networkInfo) {
        String ret = null;
        String callType = "Incoming";
        String myName = RcmProviderHelper.getUserName(IxleVanApp.getAppContext(), UserSettings.getInstance().getCurrentMailboxId(), false);

        // After the swap, an incoming call reports the current user as to_name and the passed-in
        // name as from_name; an outgoing call reports the passed-in name as to_name and the user
        // as from_name.
        if (call.callInfo().isIncoming()) {
            // swap from_name and to_name for incoming call
            String name = fromName;
            fromName = myName;
            myName = name;
        } else {
            callType = "Outgoing";
        }

        // Classifies the missing direction from the packet counts: sent > 0 with nothing received
        // gives no-rtp-incoming, nothing sent with received ≥ 1 gives no-rtp-outgoing, and both
        // zero stays no-rtp.
        String noAudioType = "no-rtp";
        if (call.mediaStatisticsInfo().getPacketsSent() > 0) {
            if (call.mediaStatisticsInfo().getPacketsReceived() >= 1) {
                // Both directions carried packets, so there is nothing to report, and the null
                // return makes postRequest skip the post.
                return ret;
            } else {
                noAudioType = "no-rtp-incoming";
            }
        } else if (call.mediaStatisticsInfo().getPacketsReceived() >= 1) {
            noAudioType = "no-rtp-outgoing";
        }

        //build call info json
        try {
            JsonObject callInfoJson = new JsonObject();
            callInfoJson.addProperty(PARAM_TO_TAG, call.callInfo().toTag());
            callInfoJson.addProperty(PARAM_TO_NUMBER, call.callInfo().to());
            callInfoJson.addProperty(PARAM_SESSION_TIME, String.valueOf(call.getCallDuration()));
            callInfoJson.addProperty(PARAM_OUTBOUND_PROXY, call.callInfo().getOutBoundProxy());
            callInfoJson.addProperty(PARAM_CALL_ID, call.callInfo().callId());
            callInfoJson.addProperty(PARAM_TO_NAME, fromName);
            // Only calls flagged as arriving through GCM carry their SID; every other call sends
            // an empty sid.
            if (call.isCallFromGCM()) {
                callInfoJson.addProperty(PARAM_SID, call.callInfo().getSID());
            } else {
                callInfoJson.addProperty(PARAM_SID, "");
            }
            callInfoJson.addProperty(PARAM_FROM_TAG, call.callInfo().fromTag());
            callInfoJson.addProperty(PARAM_FROM_NUMBER, call.callInfo().from());
            callInfoJson.addProperty(PARAM_FROM_NAME, myName);
            callInfoJson.addProperty(PARAM_TIME_STAMP, AccountResetter.formatTimestamp(new Date()));

            //build no audio info json
            JsonObject noAudioJson = new JsonObject();
            // The quality label and networkInfo are joined with no separator; for example, level 2
            // gives Middle followed directly by the network info text.
            noAudioJson.addProperty(PARAM_CONNECTION_QUALITY, getConnectionQuality(voiceQualityLevel) + networkInfo);
            noAudioJson.addProperty(PARAM_CALL_TYPE, callType);
            noAudioJson.addProperty(PARAM_MAILBOX_ID, String.valueOf(UserSettings.getInstance().getCurrentMailboxId()));
            noAudioJson.addProperty(PARAM_ACCOUNT_ID, UserInfoUtils.getAccountUserId(IxleVanApp.getAppContext()));
            //default no matter success or fail, set status to Confirmed
            noAudioJson.addProperty(PARAM_CALL_STATUS, "Confirmed");
            noAudioJson.addProperty(PARAM_TYPE, noAudioType);
            noAudioJson.addProperty(PARAM_ENDPOINT_ID, DeviceIdentity.getEndpointId());
            noAudioJson.add(PARAM_CALL_INFO, callInfoJson);
            noAudioJson.addProperty(PARAM_ENDPOINT_ID, DeviceIdentity.getEndpointId());
            noAudioJson.addProperty(PARAM_NETWORK_REACHABILITY, NetworkUtils.getReachability().toString());

            //build whole json packet
            JsonObject packetJson = new JsonObject();
            packetJson.addProperty(PARAM_REPORT_TYPE, "rcm_client_no_audio_data");
            // client_version joins the getBrand() result and the base app version with a slash.
            packetJson.addProperty(PARAM_CLIENT_VERSION, getBrand() + "/" + AppInfoReport.getBaseVersion());
            packetJson.addProperty(PARAM_CLIENT_TYPE, "app");
            packetJson.addProperty(PARAM_BUILD_TYPE, "prod");
            packetJson.add(PARAM_NO_AUDIO_DATA, noAudioJson);
            ret = packetJson.toString();
            Logger3.info(TAG, ret);
        } catch (Exception e) {
            Logger3.errorWithStack(TAG, "generateNoAudioStatisticsData: ", e);
        }
        return ret;
    }

    /**
     * Returns a small packet with only the mailbox and account ids, or null when the call duration
     * is under 2 or the build throws. Together with hasAudio, a call of duration 2 or 3 with no
     * packets still gets this has-audio packet, while a call of duration 0 or 1 posts nothing.
     */
    private String generateHasAudioStatisticsData(TelephonyCall call) {
        String ret = null;
        if (call.getCallDuration() >= 2) {
            try {
                //build mailboxID and accountID json
                JsonObject mailboxIDAccountIDJSON = new JsonObject();
                mailboxIDAccountIDJSON.addProperty(PARAM_MAILBOX_ID, String.valueOf(UserSettings.getInstance().getCurrentMailboxId()));
                mailboxIDAccountIDJSON.addProperty(PARAM_ACCOUNT_ID, UserInfoUtils.getAccountUserId(IxleVanApp.getAppContext()));

                //build whole json packet
                JsonObject packetJson = new JsonObject();
                packetJson.addProperty(PARAM_REPORT_TYPE, "rcm_client_has_audio_data");
                packetJson.addProperty(PARAM_CLIENT_VERSION, getBrand() + "/" + AppInfoReport.getBaseVersion());
                packetJson.addProperty(PARAM_CLIENT_TYPE, "app");
                packetJson.addProperty(PARAM_BUILD_TYPE, "prod");
                packetJson.add(PARAM_NO_AUDIO_DATA, mailboxIDAccountIDJSON);
                ret = packetJson.toString();
                Logger3.info(TAG, ret);
            } catch (Exception e) {
                Logger3.errorWithStack(TAG, "generateNoAudioStatisticsData: ", e);
            }
        }
        return ret;
    }


    /**
     * Wraps the JSON text in a POST request and hands it to the session of the current mailbox.
     * Null or empty text, a missing session or a refused send each end here, with at most a log
     * line.
     */
    private void postRequest(final String text) {
        if (!TextUtils.isEmpty(text)) {
            final RestRequest req = new RestRequestNoAudioIssue(text);
            RestSession session = RestSession.get(UserSettings.getInstanceFor(IxleVanApp.getAppContext()).getCurrentMailboxId());
            if (session == null) {
                Logger3.error(TAG, "sendMessage() failed: error -202 Invalid Session State");
                return;
            }

            // When sendRequest returns false, the request's result code holds the failure, and it
            // is turned into a message for the log.
            if (!session.sendRequest(req)) {
                int errorCode = req.getResult();
                Logger3.error(TAG, "sendMessage() failed: error " + errorCode + ": " + RestApiErrorCodes.getMsg(errorCode));
            } else {
                Logger3.verbose(TAG, "sendMessage() OK: request_id = " + req.getId());
            }
        }
    }


    /**
     * Maps levels 1, 2 and 3 to Low, Middle and High; any other value, including 0 or a negative
     * number, also yields Low.
     */
    private String getConnectionQuality(int voiceQualityLevel) {
        String connectionQuality;
        switch (voiceQualityLevel) {
            case 1:
                connectionQuality = CONNECTION_QUALITY_LOW;
                break;
            case 2:
                connectionQuality = CONNECTION_QUALITY_MIDDLE;
                break;
            case 3:
                connectionQuality = CONNECTION_QUALITY_HIGH;
                break;
            default:
                connectionQuality = "Low";
        }
        return connectionQuality;
    }

    /**
     * Picks a brand from the prefix of the fixed string us_acceptance, and a production or test
     * suffix from how it ends. Traced: it starts with none of att, bt or telus, so the brand is
     * rc, and it ends with acceptance, so the result is android_rc_production.
     */
    private String getBrand() {
        String brand;
        if ("us_acceptance".startsWith(BRAND_ATT)) {
            brand = BRAND_ATT;
        } else if ("us_acceptance".startsWith(BRAND_BT)) {
            brand = BRAND_BT;
        } else if ("us_acceptance".startsWith(BRAND_TELUS)) {
            brand = BRAND_TELUS;
        } else {
            brand = BRAND_RC;
        }
        return "us_acceptance".endsWith(BRAND_SUFFIX_ACCEPTANCE) ? "android_" + brand + "_production" : "android_" + brand + "_test";
    }

}
