/*
 * Handles a missed-call push. It first checks that the user can receive calls and has accepted the
 * 911 terms for the brand, then copies the push map into a MissedCallPushData. From that data,
 * local call-log entries are generated on a single background thread and push stats are logged on
 * the calling thread. A notification is then posted unless the Glip call flag is enabled. Each
 * posted notification id goes into a static set, so clearNotifications can cancel them later. The
 * notification title comes from a contact match on the caller's number, falling back to the pushed
 * name, then a parsed form of the number, then the no-caller-id string.
 */
package com.ixlevan.android.calllog;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.communicate.thirdpartyapp.BadgeInfo;
import com.ixlevan.android.contacts.ContactMatcher;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.MatchResult;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.MatchedContact;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.NotificationUtils;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.phoneparser.PhoneParser;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.internal.RcTelephonyCall;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * public methods for missed-call notification
 */
public class MissedCallNotifier {
    /**
     * Lazily created singleton: getInstance builds it on first call, and the constructor starts
     * the executor.
     */
    private static MissedCallNotifier instance = null;
    /**
     * A single-thread executor, so generateLocalData tasks run one at a time, in submission order,
     * off the calling thread.
     */
    private ExecutorService executor;

    public static MissedCallNotifier getInstance() {
        if (instance == null) {
            instance = new MissedCallNotifier();
        }
        return instance;
    }

    private MissedCallNotifier() {
        initExecutor();
    }

    /**
     * Static, so every instance shares it. showNotification adds each id it posts, and
     * clearNotifications cancels each recorded id.
     */
    private static HashSet<Integer> notificationIds = new HashSet<Integer>();

    private void initExecutor() {
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * Returns early, with nothing stored, logged or shown, when neither VoIP nor incoming calls
     * are enabled or when the 911 terms aren't accepted for the user's brand. The map's values for
     * the keys buildPushData reads must be Strings, since each one is cast.
     */
    public void onCallLogReceive(final Context context, Map map) {
        if (!(RcmProviderHelper.isUserVoipEnabled(context) || RcmProviderHelper.isUserIncomingCallsEnabled(context))) {
            return;
        }

        String brandId = UserInfoUtils.getBrandId2(context);
        boolean isTos911Accepted = GeneralSettings.getInstance().isTos911Accepted(brandId);
        if (!isTos911Accepted) {
            return;
        }

        final MissedCallPushData pushData = buildPushData(map);
        if (pushData == null) {
            Logger3.verbose("[RC]CallLogNotificationController", "onCallLogReceive() pushMissedCallBody = null");
            return;
        }

        // Recreates the executor if it is null before handing it the work.
        if (executor == null) {
            initExecutor();
        }

        executor.execute(new Runnable() {
            @Override
            public void run() {

                CallLogHelper.generateLocalData(context, pushData);
            }
        });

        // Local data generation and stats reporting happen before the Glip check. A push that is
        // not notified therefore still updates local data and stats, and only the notification is
        // skipped.
        reportMissedCallStats(pushData);

        // When Glip is installed and its call flag is enabled, the method returns without posting
        // a notification.
        boolean isGlipInstalled = BadgeInfo.isGlipInstalled(context);
        if (isGlipInstalled) {
            short glipFlag = BadgeInfo.getCallFlag(context);
            boolean enabled = BadgeInfo.isFlagEnabled(glipFlag);
            if (enabled) {
                Logger3.verbose("[RC]CallLogNotificationController",
                        "onCallLogReceive(): due to missed call notification is muted, will not notify the missed call notification");
                return;
            }
        }

        // The push's from number is the number matched and called back. The push's fromName
        // arrives in showNotification as the toName fallback.
        showNotification(context, pushData.getFrom(), pushData.getFromName());
    }

    /**
     * Copies each known key into its field, casting to String, so a missing key yields null.
     * reason is set only when its key is present, and the number comes from the "_from" key.
     */
    private MissedCallPushData buildPushData(Map map) {
        MissedCallPushData data = new MissedCallPushData();
        data.setSid((String) map.get("sid"));
        data.setSrvLvl((String) map.get("srvLvl"));
        data.setSrvLvlExt((String) map.get("srvLvlExt"));
        data.setSessionId((String) map.get("sessionId"));
        data.setFromName((String) map.get("fromName"));
        data.setToName((String) map.get("toName"));
        data.setToUrl((String) map.get("toUrl"));
        data.setAction((String) map.get("action"));
        data.setUuid((String) map.get("uuid"));
        data.setTimestamp((String) map.get("timestamp"));
        data.setTo((String) map.get("to"));
        data.setEvent((String) map.get("event"));
        data.setSubscriptionId((String) map.get("subscriptionId"));
        data.setExtensionId((String) map.get("extensionId"));
        data.setServerId((String) map.get("serverId"));
        data.setFrom((String) map.get("_from"));
        data.setTelephonySessionId((String) map.get("telephonySessionId"));
        if (map.containsKey("reason"))
            data.setReason((String) map.get("reason"));
        return data;
    }

    /**
     * Builds and posts one notification per missed call. Tapping its body opens
     * CallLogNotificationActivity on the call log tab with the existing task cleared.
     */
    private void showNotification(Context context, String plainPhoneNumber, String toName) {
        // set notification click action (click notification to open the call log tab)
        Intent intent = new Intent(context, CallLogNotificationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("NOTIFICATION_ACTION", true);
        intent.putExtra("TAB", IxleVanMain.MenuTab.Calllog.ordinal());
        intent.putExtra("from_notification", true);
        intent.putExtra("show_personal", true);

        // The request code is the current time cast to int, so a later notification gets its own
        // PendingIntent and FLAG_UPDATE_CURRENT does not rewrite an earlier one built with a
        // different code.
        PendingIntent contentIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        boolean isAboveKitKat = DeviceUtils.isAboveKitKat();

        // build notification object and seting the values
        String fromName = resolveCallerName(context, plainPhoneNumber, toName);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationUtils.getMissedCallChannelId(context))
                .setContentTitle(fromName).setShowWhen(true)
                .setContentText(context.getResources().getString(R.string.missed_call_notification_content)).setSmallIcon(R.drawable.ic_notify_missed_call)
                .setContentIntent(contentIntent).setAutoCancel(true)
                .setGroup("com.ixlevan.androidNOTIFICATION_GROUP")
                .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);

        // The accent color is applied only above KitKat; older versions skip setColor.
        if (isAboveKitKat) {
            builder.setColor(context.getResources().getColor(R.color.notification_icon_bg));
        }

        // The id is also time-based. It is passed to the Call and View actions as
        // NOTIFICATION_CANCEL_ID and recorded in notificationIds.
        final int notificationId = (int) System.currentTimeMillis();

        // Call and View buttons are added only when a name or number was resolved. If
        // resolveCallerName fell back to the no-caller-id string, the notification has no actions.
        boolean showCallAction = !fromName.equals(context.getString(R.string.call_no_caller_id));
        if (showCallAction) {
            builder.addAction(createCallAction(context, plainPhoneNumber, fromName, notificationId));
            builder.addAction(createViewAction(context, notificationId));
        }

        // The id is recorded before posting, so clearNotifications can find it.
        notificationIds.add(notificationId);

        // trigger the notification
        NotificationUtils.notify(context, notificationId, builder.build());
        NotificationUtils.updateGroupSummary(context);
    }

    /**
     * Cancels each id recorded by showNotification, then calls clearGroupSummaryIfEmpty for the
     * shared notification group.
     */
    public void clearNotifications(Context context) {
        Iterator iter = notificationIds.iterator();
        while (iter.hasNext()) {
            Integer intNotificationId = (Integer) iter.next();
            cancelNotification(context, intNotificationId);
        }
        NotificationUtils.clearGroupSummaryIfEmpty(context);
    }

    public void cancelNotification(Context context, int notificationId) {
        NotificationUtils.cancel(context, notificationId);
    }

    /**
     * Builds the Call button. The intent carries the caller's number, the resolved name and the
     * cancel id, and its action MISSED_CALL_ACTION_CALL keeps it distinct from the View intent.
     * The icon variant depends on whether the device is above KitKat.
     */
    private NotificationCompat.Action createCallAction(Context context, String fromNumber, String fromName,
                                                       int notificationId) {
        int callNotifyIconId;
        boolean aboveKitKat = DeviceUtils.isAboveKitKat();
        if (aboveKitKat) {
            callNotifyIconId = R.drawable.icon_calendar_notification_call;
        } else {
            callNotifyIconId = R.drawable.icon_calendar_notification_call_4x;
        }
        String callLabel = context.getString(R.string.call);

        Intent intentCall = new Intent(context, CallLogNotificationActivity.class);
        intentCall.putExtra("PhoneNumber", fromNumber);
        intentCall.putExtra("ToName", fromName);
        intentCall.putExtra("NOTIFICATION_CANCEL_ID", notificationId);
        intentCall.putExtra("from_notification", true);
        intentCall.putExtra("NOTIFICATION_ACTION", true);
        intentCall.putExtra("com.ixlevan.android.intent.extra.CALL_FROM", "Call from call log");
        intentCall.setAction("com.ixlevan.android.calllog.MISSED_CALL_ACTION_CALL");
        intentCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent piCall = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intentCall,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Action(callNotifyIconId, callLabel, piCall);
    }


    /**
     * Builds the View button: the same activity and cancel id as the Call button, but with action
     * MISSED_CALL_ACTION_VIEW, the call log tab index and the tap_view flag instead of a number.
     */
    private NotificationCompat.Action createViewAction(Context context, int notificationId) {
        int viewNotifyIconId;
        boolean aboveKitKat = DeviceUtils.isAboveKitKat();
        if (aboveKitKat) {
            viewNotifyIconId = R.drawable.icon_calendar_notification_view;
        } else {
            viewNotifyIconId = R.drawable.icon_calendar_notification_view_4x;
        }
        String skipLabel = context.getString(R.string.calendar_notification_action_view);

        Intent intentView = new Intent(context, CallLogNotificationActivity.class);
        intentView.putExtra("NOTIFICATION_CANCEL_ID", notificationId);
        intentView.putExtra("TAB", IxleVanMain.MenuTab.Calllog.ordinal());
        intentView.putExtra("from_notification", true);
        intentView.putExtra("NOTIFICATION_ACTION", true);
        intentView.putExtra("show_personal", true);
        intentView.putExtra("tap_view", true);
        intentView.setAction("com.ixlevan.android.calllog.MISSED_CALL_ACTION_VIEW");
        intentView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent piView = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intentView,
                PendingIntent.FLAG_UPDATE_CURRENT);

        return new NotificationCompat.Action(viewNotifyIconId, skipLabel, piView);
    }

    /**
     * An empty number gives the no-caller-id string at once. Otherwise, a single contact match
     * gives its full name, and several matches give toName rather than picking one. If the name is
     * still empty, toName is used unless it is null or a special caller name. After that come the
     * parser's local canonical form, then the raw number if it has non-blank characters, and last
     * the no-caller-id string. Example: two matches with an empty toName lead to the parser step.
     */
    private String resolveCallerName(Context context, String fromNumber, String toName) {
        String fromName = null;

        if (!TextUtils.isEmpty(fromNumber)) {

            MatchResult result = ContactMatcher.matchContact(context, fromNumber);
            if (result.contacts != null && !result.contacts.isEmpty()) {
                if (result.contacts.size() > 1) {
                    fromName = toName;
                } else {
                    MatchedContact match = result.contacts.get(0);
                    fromName = match.fullName;
                }
            }
            if (TextUtils.isEmpty(fromName)) {
                // if list_name == null, use ToName for RC contact when list_name matching failed
                if (toName != null && !UserInfoUtils.isSpecialCallerName(toName)) {
                    fromName = toName;
                }
                // if list_name == "" or ToName == null, use PhoneParse for RC contact
                if (TextUtils.isEmpty(fromName)) {
                    PhoneParser parser = PhoneParserProvider.createParser(fromNumber);
                    if (parser != null && !parser.isEmpty()) {
                        fromName = parser.getLocalCanonical();
                    } else if (parser != null && parser.getAsNumRaw() != null && parser.getAsNumRaw().trim().length() > 0) {
                        fromName = parser.getAsNumRaw();
                    } else {
                        fromName = IxleVanApp.getAppContext().getString(R.string.call_no_caller_id);
                    }
                }
            }
        } else {
            fromName = IxleVanApp.getAppContext().getString(R.string.call_no_caller_id);
        }
        return fromName;
    }

    /**
     * Logs the push reason and how long after the incoming call's arrival the missed-call push
     * came, then reports both to Flurry.
     */
    private void reportMissedCallStats(MissedCallPushData pushData) {
        String reason = "";
        if (pushData.getReason() != null) {
            reason = pushData.getReason();
            Logger3.verbose("[RC]CallLogNotificationController", "the reason of miss call gcm is " + reason);
        } else {
            Logger3.verbose("[RC]CallLogNotificationController", "the reason of miss call gcm is loss");
        }

        RcTelephonyCall call = PhoneManager.getHandledIncomingCall(pushData.getSid());
        // Stays at -1000 ms when no handled incoming call matches the sid. That becomes -1 second
        // and the "-1" bucket.
        long millsBetweenInboundEventAndMissCallPush = -1000;
        if (call != null) {
            // The arrival time comes from the GCM path or the SIP path, depending on how the call
            // arrived.
            long inboundEventArrivalTime = call.isCallFromGCM() ? call.callInfo().getGCMArrivalTime() : call.callInfo().getSipArrivalTime();
            millsBetweenInboundEventAndMissCallPush = SystemClock.elapsedRealtime() - inboundEventArrivalTime;
        }
        float secondsBetweenInboundEventAndMissCallPush = ((float) millsBetweenInboundEventAndMissCallPush) / 1000;
        String durationClassify;
        // Buckets the seconds into ranges closed at the upper end. For example, a 750 ms gap gives
        // 0.75 seconds and lands in "(0.5-1]"; anything over 10 seconds lands in the last bucket.
        if (secondsBetweenInboundEventAndMissCallPush < 0) {
            durationClassify = "-1";
        } else if (secondsBetweenInboundEventAndMissCallPush <= 0.2) {
            durationClassify = "[0-0.2]";
        } else if (secondsBetweenInboundEventAndMissCallPush <= 0.5) {
            durationClassify = "(0.2-0.5]";
        } else if (secondsBetweenInboundEventAndMissCallPush <= 1) {
            durationClassify = "(0.5-1]";
        } else if (secondsBetweenInboundEventAndMissCallPush <= 2) {
            durationClassify = "(1-2]";
        } else if (secondsBetweenInboundEventAndMissCallPush <= 5) {
            durationClassify = "(2-5]";
        } else if (secondsBetweenInboundEventAndMissCallPush <= 10) {
            durationClassify = "(5-10]";
        } else {
            durationClassify = "(10-10000]";
        }
        Logger3.verbose("[RC]CallLogNotificationController", "duration between start ring and receive miss call is: " + secondsBetweenInboundEventAndMissCallPush + "classify: " + durationClassify);

        // Reports one "Missed Call Reason" event. reason is empty when the push had none, and the
        // other values are passed as the push carried them, including null.
        Map<String, String> eventValues = new HashMap<String, String>();
        eventValues.put("reason", reason);
        eventValues.put("timestamp", pushData.getTimestamp());
        eventValues.put("Duration", durationClassify);
        eventValues.put("SessionID", pushData.getSessionId());
        eventValues.put("sid", pushData.getSid());
        eventValues.put("uuid", pushData.getUuid());
        eventValues.put("telephonySessionId", pushData.getTelephonySessionId());
        FlurryEvents.logEventWithProperties("Missed Call Reason", eventValues);
    }
}
