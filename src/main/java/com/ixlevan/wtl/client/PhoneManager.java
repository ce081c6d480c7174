/*
 * Runs the client side of calling through static state shared by the whole process. It keeps the
 * tracked calls, a short history of recent incoming SIDs and a list of StopRing SIDs that came
 * before their StartRing. SIP and GCM ring events become RcTelephonyCall objects, which are
 * matched up by SID and then handed to the registered incoming-call callbacks on a serial
 * executor. Requests to the telephony service go out as command intents that the shared service
 * helper builds and runs. Two timers post to a main-looper handler: a 5-second watchdog counts
 * down SIP registration expiry and forces re-registration, and an audio-device probe restarts the
 * telephony service when its replies stop. initialize sets up the watchdog and the idle receiver,
 * and dispose tears them down and stops the native side last.
 */
package com.ixlevan.wtl.client;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.media.MediaManagerCallback;
import com.ixlevan.wtl.internal.NetworkQualityReport;
import com.ixlevan.wtl.internal.RcMediaManager;
import com.ixlevan.wtl.internal.RcPhoneManager;
import com.ixlevan.wtl.internal.RcRegistrationManager;
import com.ixlevan.wtl.internal.RcTelephonyCall;
import com.ixlevan.wtl.service.RcTelephonyServiceCallbackListener;
import com.ixlevan.wtl.service.RcTelephonyServiceHelper;
import com.ixlevan.wtl.service.command.AsyncCommandResult;
import com.ixlevan.wtl.service.command.DisposeUacActionCommand;
import com.ixlevan.wtl.service.command.GetAudioDeviceRefCommand;
import com.ixlevan.wtl.service.command.NetworkChangeCommand;
import com.ixlevan.wtl.service.command.NetworkTypeChangeActionCommand;
import com.ixlevan.wtl.service.command.SendSipMessageActionCommand;
import com.ixlevan.wtl.service.command.SetActiveCallActionCommand;
import com.ixlevan.wtl.utils.AccountManagment;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static, so this class works as one process-wide instance; the static block below
 * builds its lists and managers when the class first loads.
 */
public final class PhoneManager {
    static final String TAG = "PhoneManager";
    /**
     * addDisorderCall trims while the size is above 8 and then appends, so the list holds at most
     * 9 SIDs.
     */
    private static final int MAX_DISORDER_CALLS = 8;
    /**
     * getHandledIncomingCall trims the history to 12 before searching, and createCall appends
     * after that, so the list can briefly hold 13 entries.
     */
    private static final int MAX_RECENT_CALLS = 12;
    /**
     * presentCall reads this flag; clearing it through the setter presents any incoming calls that
     * were held back.
     */
    private static boolean isIngoringIncomingCalls = false;

    private static Timer check_reg_timer = null;
    /**
     * Used as the watchdog period in seconds, and also as the seconds each countdown step is
     * expected to cover.
     */
    static final int watchdog_interval = 5; // check every 5 seconds
    /**
     * watchdog_tick counts watchdog runs; previous_tick and current_tick hold elapsedRealtime
     * milliseconds, and their difference drives the registration-expiry countdown.
     */
    static long watchdog_tick = 0;
    static long previous_tick = 0;
    static long current_tick = 0;

    private static Timer check_audio_ref_timer=null;
    /**
     * Counts audio-device-ref probes that have had no reply; each probe during a call adds one,
     * setAudioDeviceRef removes one, and a value above 5 triggers a service restart.
     */
    static int unnormal_audio_device_ref_time = 0;
    /**
     * Cleared whenever a probe is sent and set again when setAudioDeviceRef reports back, so false
     * at an idle check means the last probe went unanswered.
     */
    static boolean heartbeat=true;
    /**
     * Set when a restart is needed while calls are still active; the audio check keeps
     * rescheduling itself until no call is active and then reboots.
     */
    static boolean to_force_reboot = false;
    /**
     * Set by rebootTelephonyService; the audio check polls WtlInstance until it reports the phone
     * manager disposed, then reinitializes.
     */
    static boolean wait_for_phoneManage_dispose = false;
    /**
     * Set by the doze-mode receiver and consumed by getRegistrationStatus, which clears it and
     * asks for one extra registration.
     */
    static boolean isDeviceIdle = false;

    private static BroadcastReceiver idleModeReceiver = null;

    // Used to indicated the current active call.
    private static long activeCallId;
    private static boolean gcmCallEnabled = false;
    private static boolean isNetworkAvailable = false;

    /**
     * Finds sid = "value" without regard to case and allows whitespace around the equals sign;
     * group 1 is the non-blank text inside the quotes, so SID = "ab12" yields ab12.
     */
    private static Pattern PRC_PATTERN = Pattern.compile("\\s*sid\\s*=\\s*\\\"(\\S+)\\\"", Pattern.CASE_INSENSITIVE);

    /**
     * Maps lowercase field keys, named by the displayinfo and displayinfosub header values, to the
     * call-info type names set on queue calls; an unknown key maps to null.
     */
    private static HashMap<String, String> sipCallQueueTypeToNotifications = createMap();
    private static HashMap<String, String> createMap() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("indidlabel", "PhoneNumberLabel");
        map.put("indid", "PhoneNumber");
        map.put("queueextpin", "QueueExtension");
        map.put("queuename", "QueueName");
        map.put("calleridname", "CallerIdName");
        map.put("callerid", "CallerIdNumber");
        return map;
    }

    static final int MSG_FORCE_REG = 1;
    static final int MSG_CHECK_AUDIO_DEVICE_REF = 2;
    static final int MSG_GCM_REG = 3;
    /**
     * Runs on the main looper, so timer threads and GCM handlers post message codes here instead
     * of calling the registration manager from their own threads.
     */
    static Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Posted by RegWatchDogTask when the expiry countdown reaches zero; registers the
                // stored account again with no incoming-call callback.
                case MSG_FORCE_REG:
                    if (WtlInstance.isInitialized() && WtlInstance.getContext() != null) {
                        registrationManager().register(AccountManagment.getAccount(WtlInstance.getContext()), (RegistrationManager.IncomingCallCallback) null);
                    } else {
                        Logger.d("PhoneManagerwhy if (WtlInstance.isInitialized() && WtlInstance.getContext() != null)==false??????????");
                    }
                    break;

                case MSG_CHECK_AUDIO_DEVICE_REF:
                    // A call counts as active unless it is FINISHED or TERMINATED, so calls in
                    // INITIAL or ringing states also hold back a reboot.
                    int numActiveCalls= 0;
                    for (TelephonyCall call : PhoneManager.calls()) {
                        if (call.state() != CallState.FINISHED && call.state() != CallState.TERMINATED) {
                            numActiveCalls++;
                        }
                    }
                    // A pending reboot waits for active calls to end, rechecking every 4 seconds;
                    // once none remain it stops the service and starts waiting for disposal.
                    if (to_force_reboot) {
                        if (numActiveCalls > 0) {
                            //we still have active calls, we have to setup again
                            startCheckAudioDeviceRefLongTimer();
                        }
                        else {
                            rebootTelephonyService();
                            //we are in idle mode, reboot the service
                            startCheckAudioDeviceRefLongTimer();
                        }
                        break;
                    }
                    else if (wait_for_phoneManage_dispose) {
                        if (WtlInstance.IsPhoneManageDisposed()) {
                            WtlInstance.setPhoneManageDisposed(false);
                            ReInitUAC();
                            wait_for_phoneManage_dispose = false;
                            break;
                        }
                        else {
                            startCheckAudioDeviceRefLongTimer();
                            break;
                        }
                    }
                    // More than 5 unanswered probes means the native side is treated as dead.
                    // Starting from 2, set by the short timer, during a call with no replies the
                    // count goes 3, 4, 5, 6 over four passes, and the fifth pass restarts.
                    if (unnormal_audio_device_ref_time > 5) {
                        //the PhoneManager might dead, need to restore
                        Logger.d("PhoneManager To restart the PhoneManager " +
                                "unnormal_audio_device_ref_time="+unnormal_audio_device_ref_time+
                                " activeCalls=" +numActiveCalls);
                        // With calls still up the restart is deferred through to_force_reboot
                        // rather than cutting the call.
                        if (numActiveCalls > 0) {
                            //we still have active calls, we have to setup again
                            to_force_reboot = true;
                            startCheckAudioDeviceRefLongTimer();
                        }
                        else {
                            rebootTelephonyService();
                            //we are in idle mode, reboot the service
                            startCheckAudioDeviceRefLongTimer();
                        }
                    }
                    else if (numActiveCalls > 0) {
                        //check regularly
                        heartbeat = false;
                        // The probe is counted before it is sent; setAudioDeviceRef takes one off
                        // when the reply arrives, so the count only climbs while replies are
                        // missing.
                        unnormal_audio_device_ref_time++;
                        int requestId = serviceHelper.createId();
                        Intent intent = serviceHelper.createIntent(WtlInstance.getContext(),
                                new GetAudioDeviceRefCommand(), requestId);
                        serviceHelper.runRequest(requestId, intent);
                        startCheckAudioDeviceRefLongTimer();
                    }
                    else if (unnormal_audio_device_ref_time > 0) {
                        //check regularly
                        heartbeat = false;
                        int requestId = serviceHelper.createId();
                        Intent intent = serviceHelper.createIntent(WtlInstance.getContext(),
                                new GetAudioDeviceRefCommand(), requestId);
                        serviceHelper.runRequest(requestId, intent);
                        startCheckAudioDeviceRefLongTimer();
                        unnormal_audio_device_ref_time--;
                    }
                    else {
                        // Count is zero and no call is active: if the last probe was answered the
                        // check chain ends here with no new timer; otherwise the service is
                        // stopped and restarted now or after calls end.
                        if (!heartbeat) {
                            //the PhoneManager might dead, need to restore
                            Logger.d("PhoneManager To restart the PhoneManager. " +
                                    "No hear beat is detected. unnormal_audio_device_ref_time="+unnormal_audio_device_ref_time+
                                    " activeCalls=" +numActiveCalls);
                            WtlInstance.getServiceHelper().stop();
                            if (numActiveCalls > 0) {
                                to_force_reboot = true;
                                startCheckAudioDeviceRefLongTimer();
                            }
                            else {
                                rebootTelephonyService();
                                //we are in idle mode, reboot the service
                                startCheckAudioDeviceRefLongTimer();
                            }
                        }
                    }
                    break;
                case MSG_GCM_REG:
                    if (WtlInstance.isInitialized() && WtlInstance.getContext() != null) {
                        // Posted by processGCMMessage when getRegistrationStatus says a
                        // registration is needed before a pushed call can be answered.
                        registrationManager().register(AccountManagment.getAccount(WtlInstance.getContext()), true);
                    } else {
                        Logger.d("PhoneManagerGCM: (WtlInstance.isInitialized() && WtlInstance.getContext() != null)==false?");
                    }
                    break;
                default:
                    break;
            }
            // The base Handler implementation is still called after each message code is handled.
            super.handleMessage(msg);
        }
    };

    private static RcRegistrationManager registrationManager;
    private static RcMediaManager mediaManager;
    private static RcTelephonyServiceHelper serviceHelper;

    /**
     * Holds at most MAX_CALLS entries, enforced by addCall; membership here decides whether
     * presentCall shows an incoming call.
     */
    private static ArrayList<TelephonyCall> calls; // All calls in record
    /**
     * Kept apart from calls and changed only through addUsingCall and removeUsingCall.
     */
    private static ArrayList<TelephonyCall> usingCalls;
    /**
     * History of incoming calls by SID, newest last, used to spot duplicates and to join a SIP
     * call with its GCM twin.
     */
    private static ArrayList<TelephonyCall> recentInComingCalls;
    /**
     * SIDs whose StopRing came before any StartRing; a later StartRing for one of them is ignored.
     */
    private static List<String> disorderCalls;
    /**
     * Push messages that arrived before an account or a callback existed; each carries a
     * createdDate and is iterated under the list's own lock.
     */
    private static List<Map<String, Object>> postponedGCMMessages = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

    private static OnSipHeaderCallback headerCallback = null;
    private static OnInternalException excepCallback = null;

    /**
     * Both listener lists skip null and repeated entries on add and are called in insertion order.
     */
    private static List<PhoneManager.OnNewMessageCallback> newMessageCallbacks = new ArrayList<OnNewMessageCallback>();
    private static List<CallStatisticListener> callStatisticListeners = new ArrayList<CallStatisticListener>();


    static {
        recentInComingCalls = new ArrayList<TelephonyCall>();
        disorderCalls = new ArrayList<String>();
        calls = new ArrayList<TelephonyCall>();
        mediaManager = new RcMediaManager();
        registrationManager = new RcRegistrationManager();
        usingCalls = new ArrayList<TelephonyCall>();
        // Taken at class load; initialize fetches it again, and dispose sets it to null once the
        // native side has stopped.
        serviceHelper = WtlInstance.getServiceHelper();
    }

    /**
     * checkMaxCallRestriction allows an add only while fewer than 3 calls are tracked.
     */
    public static final int MAX_CALLS = 3;

    public static boolean isIngoringIncomingCalls() {
        return isIngoringIncomingCalls;
    }

    /**
     * Turning ignoring off presents each incoming call that is still in INITIAL and not yet
     * processed, so calls that arrived while ignored can still ring.
     */
    public static void setIngoringIncomingCalls(boolean isIngoringIncomingCalls) {
        PhoneManager.isIngoringIncomingCalls = isIngoringIncomingCalls;

        if (!isIngoringIncomingCalls) {
            for (TelephonyCall call : PhoneManager.calls()) {
                if (call.callInfo().isIncoming() && !call.callInfo().isProcessed() && call.state() == CallState.INITIAL) {
                    PhoneManager.presentCall((RcTelephonyCall) call);
                }
            }
        }
    }

    /**
     * Returns a copy taken under the class lock, so callers can iterate while calls are added or
     * removed.
     */
    public static synchronized List<TelephonyCall> calls() {
        return new ArrayList<TelephonyCall>(calls);
    }

    public static synchronized List<TelephonyCall> usingCalls() {
        return new ArrayList<TelephonyCall>(usingCalls);
    }

    /**
     * Only MEDIA_ROUTED, IN_PROGRESS and TALK count here, unlike the audio check, which counts
     * every call not finished or terminated.
     */
    public static List<TelephonyCall> activeCalls() {
        List<TelephonyCall> sublist = new ArrayList<TelephonyCall>();
        for (TelephonyCall call : PhoneManager.calls()) {
            if (call.state() == CallState.MEDIA_ROUTED
                    || call.state() == CallState.IN_PROGRESS
                    || call.state() == CallState.TALK) {
                sublist.add(call);
            }
        }

        return sublist;
    }

    public static RegistrationManager registrationManager() {
        return registrationManager;
    }

    /**
     * Not synchronized itself; its caller addCall holds the class lock.
     */
    private static boolean checkMaxCallRestriction() {
        return calls.size() < MAX_CALLS;
    }

    /**
     * Trims the oldest history entries down to 12, then scans from newest to oldest so the latest
     * call with that SID wins; an empty SID returns null, and so does a match that is not an
     * RcTelephonyCall.
     */
    public static synchronized RcTelephonyCall getHandledIncomingCall(String sid) {
        RcTelephonyCall result = null;

        while (recentInComingCalls.size() > MAX_RECENT_CALLS) {
            recentInComingCalls.remove(0);
        }

        if (!TextUtils.isEmpty(sid)) {
            for (int i = recentInComingCalls.size() - 1; i >= 0; i--) {
                final TelephonyCall recentCall = recentInComingCalls.get(i);
                if (recentCall != null && sid.equalsIgnoreCase(recentCall.callInfo().getSID())) {
                    result = (recentCall instanceof RcTelephonyCall) ? (RcTelephonyCall) recentCall : null;
                    break;
                }
            }
        }

        return result;
    }

    //create incoming/outgoing call
    public static RcTelephonyCall createOutgoingCall(AccountAuthority account, boolean receiveAudio, NetworkQualityReport networkQualityReport) throws RcException {
        // Passes an empty SID, so createCall skips incoming marking and adds the call straight to
        // the tracked list.
        return createCall(account.getUsername(), receiveAudio, false, networkQualityReport, "");
    }

    /**
     * A repeat counts as a duplicate only when it comes from the same source as the earlier call;
     * a SIP call after a GCM call with the same SID is not a duplicate and is joined to it in
     * createCall.
     */
    private static synchronized boolean isCallDuplicated(String sid, boolean isFromGcm) {
        RcTelephonyCall call = getHandledIncomingCall(sid);
        if (call != null) {
            if (call.isCallFromGCM() && isFromGcm) {
                Logger.w(String.format("Received duplicated call from GCM SID %s", sid));
                return true;
            }
            if (!call.isCallFromGCM() && !isFromGcm) {
                Logger.w(String.format("Received duplicated call from SIP SID %s", sid));
                return true;
            }
        }
        return false;
    }

    public static RcTelephonyCall createSipIncomingCall(String account, boolean receiveAudio, String preHeader, String prcApiCallInfoHeader) throws RcException {
        // No SIP incoming call is accepted until setSipHeaderCallback has supplied a callback.
        if (headerCallback == null) {
            Logger.w("WTL is not ready, cannot handle this call");
            return null;
        }

        Logger.v(String.format("prcApiCallInfoHeader is %s", prcApiCallInfoHeader));
        String sid = "";
        // With no preHeader the SID stays empty, so the duplicate check finds nothing and
        // createCall takes its no-SID path.
        if (!TextUtils.isEmpty(preHeader)) {
            Matcher m = PRC_PATTERN.matcher(preHeader);
            if (!m.find()) {
                Logger.w(String.format("preHeader is invalid %s", preHeader));
                return null;
            }
            sid = m.group(1);
        }
        Logger.v(String.format("SIP call SID: %s", sid));

        // Check dublicate
        if (isCallDuplicated(sid, false)) {
            return null;
        }

        Map<String, String> map = new HashMap<String, String>();
        if (!TextUtils.isEmpty(prcApiCallInfoHeader)) {
            // Parses pairs such as callAttributes=queue-call; displayInfo=queueName;
            // queueName=Sales into lowercase keys with values kept as sent; a piece that does not
            // split into exactly two parts on '=' is dropped.
            String[] params = prcApiCallInfoHeader.split(";");
            for (String para : params) {
                String[] nameAndValue = para.trim().split("=");
                if (nameAndValue.length == 2) {
                    Logger.v(String.format("the name is %s,the value is %s", nameAndValue[0], nameAndValue[1]));
                    map.put(nameAndValue[0].toLowerCase(), nameAndValue[1]);
                }
            }
        }

        RcTelephonyCall call = createCall(account, receiveAudio, false, null, sid);
        if (call != null) {
            call.setPrcHeader(preHeader);
            // A SIP call is a queue call only when the callattributes value contains queue-call;
            // otherwise the display fields are left as they are.
            if (map == null || map.get("callattributes") == null || !map.get("callattributes").contains("queue-call")) {
                Logger.v("sip call set setIsQueueCall false");
                call.callInfo().setIsQueueCall(false);
            } else {
                Logger.v("sip call set setIsQueueCall true");
                call.callInfo().setIsQueueCall(true);
                // The displayinfo value names which field to show. For displayInfo=queueName it
                // lowercases to queuename, which maps to QueueName, and the value Sales comes from
                // the queuename entry.
                if (map.containsKey("displayinfo")) {
                    String key = map.get("displayinfo").toLowerCase();
                    String type = sipCallQueueTypeToNotifications.get(key);
                    Logger.v(String.format("sip call setPrimaryCallInfoType is %s", type));
                    call.callInfo().setPrimaryCallInfoType(type);
                    // If the named field is missing, the type is still set but no value is stored.
                    if (map.containsKey(key)) {
                        String value = map.get(key);
                        Logger.v(String.format("sip call setPrimaryCallInfoValue is %s", value));
                        call.callInfo().setPrimaryCallInfoValue(value);
                    }
                } else {
                    // Queue calls with no display info are marked with the type None.
                    Logger.v(String.format("sip call setPrimaryCallInfoType is None"));
                    call.callInfo().setPrimaryCallInfoType("None");
                }
                // Works the same way as the primary field, using displayinfosub for the secondary
                // line.
                if (map.containsKey("displayinfosub")) {
                    String key = map.get("displayinfosub").toLowerCase();
                    String type = sipCallQueueTypeToNotifications.get(key);
                    Logger.v(String.format("sip call setAdditionalCallInfoType is %s", type));
                    call.callInfo().setAdditionalCallInfoType(type);
                    if (map.containsKey(key)) {
                        String value = map.get(key);
                        Logger.v(String.format("sip call setAdditionalCallInfoValue is %s", value));
                        call.callInfo().setAdditionalCallInfoValue(value);
                    }
                } else {
                    Logger.v(String.format("sip call setAdditionalCallInfoType is None"));
                    call.callInfo().setAdditionalCallInfoType("None");
                }
            }
        }
        return call;
    }

    /**
     * Here the push session id is used as the SID, so a second push for the same session is
     * dropped while a matching SIP call is still accepted.
     */
    public static synchronized RcTelephonyCall createGCMIncomingCall(String account, boolean receiveAudio, String sessionId) throws RcException {
        if (!isCallDuplicated(sessionId, true)) {
            return createCall(account, receiveAudio, true, null, sessionId);
        }
        return null;
    }

    /**
     * Builds the call and, for incoming ones, works out whether it joins an earlier call with the
     * same SID; the returned call is not always added to the tracked list.
     */
    public static synchronized RcTelephonyCall createCall(String account, boolean receiveAudio, boolean isFromGcm, NetworkQualityReport networkQualityReport, String sid) throws RcException {
        long nowTime = SystemClock.elapsedRealtime();

        // While WtlInstance is disposing, calls that would receive audio are refused with null;
        // other calls are still created.
        if (WtlInstance.isDisposingState() && receiveAudio) {
            return null;
        }
        RcTelephonyCall call = new RcTelephonyCall(account, networkQualityReport);
        Logger.d(String.format("Create call #%d, sid %s", call.getId(), sid));

        // An empty SID means an outgoing call: it is added directly, subject to the call cap.
        if (TextUtils.isEmpty(sid)) {
            addCall(call);
        } else {
            // Set incoming call mark
            call.callInfo().setSID(sid);
            call.setIncomingCall(true);
            // An earlier call with this SID came from the other source, since callers drop
            // same-source repeats. The new call is not tracked, and arrival times are copied both
            // ways: if GCM created A at 1000 and SIP arrives at 1800, A gets SIP time 1800 and the
            // new call gets SIP 1800 and GCM 1000.
            RcTelephonyCall handledCall = getHandledIncomingCall(sid);
            if (handledCall != null) {
                if (handledCall.isCallFromGCM()) {
                    handledCall.callInfo().setSipArrivalTime(nowTime);
                    call.callInfo().setSipArrivalTime(nowTime);
                    call.callInfo().setGCMArrivalTime(handledCall.callInfo().getGCMArrivalTime());
                } else {
                    handledCall.callInfo().setGCMArrivalTime(nowTime);
                    call.callInfo().setGCMArrivalTime(nowTime);
                    call.callInfo().setSipArrivalTime(handledCall.callInfo().getSipArrivalTime());
                }
            } else {
                if (isFromGcm) {
                    call.callInfo().setGCMArrivalTime(nowTime);
                    addCall(call);
                } else {
                    call.callInfo().setSipArrivalTime(nowTime);
                    addCall(call);
                }
            }
            // Every incoming call, joined or not, goes into the history, so later lookups by SID
            // find this newest one first.
            recentInComingCalls.add(call);
        }

        return call;
    }

    public static synchronized void addUsingCall(TelephonyCall call) {
        usingCalls.add(call);
    }

    public static synchronized void removeUsingCall(TelephonyCall call) {
        usingCalls.remove(call);
    }

    /**
     * Once the last call is gone, a proxy switch that was put off during calls is resumed.
     */
    public static synchronized void removeCall(TelephonyCall call) {
        calls.remove(call);
        Logger.d(String.format("Remove call #%d, call size: %d", call.getId(), calls.size()));
        if (calls.size() == 0) {
            RcRegistrationManager.checkAndResumePostpondProxySwitch();
        }
    }

    /**
     * When the cap is reached the call is only logged; createCall still returns it, but
     * presentCall skips it because it is not tracked.
     */
    public static synchronized void addCall(TelephonyCall call) {
        if (checkMaxCallRestriction()) {
            calls.add(call);
        } else {
            Logger.i("Too many calls");
        }
    }

    //active call management
    public static void setActiveCall(TelephonyCall call) {
        // The command is sent only when the active id changes, so repeated calls for the same call
        // cost nothing; the id starts at 0.
        if (activeCallId != call.getId()) {
            activeCallId = call.getId();

            int requestId = serviceHelper.createId();
            Intent intent = serviceHelper.createIntent(WtlInstance.getContext(), new SetActiveCallActionCommand(call.getId()), requestId);
            serviceHelper.runRequest(requestId, intent);
        }
    }

    /**
     * Errors while building or running the request are logged with sender and body and not
     * rethrown; the outcome goes to result.
     */
    public static void sendSipMessage(String from, String body, AsyncCommandResult result) {
        try {
            int requestId = serviceHelper.createId();
            Intent intent = serviceHelper.createIntent(WtlInstance.getContext(), new SendSipMessageActionCommand(from, body, result), requestId);
            serviceHelper.runRequest(requestId, intent);
        } catch (Exception ex) {
            Logger.w(String.format("Failed to send sip message to: %s message: %s exception: %s", from, body, ex.toString()));
        }
    }

    /**
     * Compares without regard to case, newest first; a null entry never matches.
     */
    private static boolean isCallDisorder(String sid) {
        boolean isDisorder = false;
        for (int i = disorderCalls.size() - 1; i >= 0; i--) {
            String disorderSid = disorderCalls.get(i);
            if (disorderSid != null && disorderSid.equalsIgnoreCase(sid)) {
                isDisorder = true;
                break;
            }
        }
        return isDisorder;
    }

    /**
     * Drops the oldest entries down to 8 before appending, so the list stays at 9 or fewer.
     */
    private static synchronized void addDisorderCall(String sid) {
        while (disorderCalls.size() > MAX_DISORDER_CALLS) {
            disorderCalls.remove(0);
        }
        disorderCalls.add(sid);
    }

    public static synchronized void enableVoipPush(boolean enable) {
        gcmCallEnabled = enable;
    }

    /**
     * Only tracked calls are presented, which keeps joined twins and calls over the cap from
     * ringing.
     */
    private static synchronized boolean isCallProcessing(RcTelephonyCall call) {
        return calls.contains(call);
    }

    /**
     * Scans only tracked calls, not the history, and returns the first match ignoring case; sid
     * must not be null because equalsIgnoreCase is called on it.
     */
    public static synchronized RcTelephonyCall getCallBySID(String sid) {
        RcTelephonyCall result = null;
        for (TelephonyCall call : calls) {
            if (sid.equalsIgnoreCase(call.callInfo().getSID())) {
                result = (call instanceof RcTelephonyCall) ? (RcTelephonyCall) call : null;
                break;
            }
        }

        return result;
    }

    /**
     * Missing sessionId or serverId keys appear as the text null through String.format.
     */
    private static String getAnswerParameter(Map data) {
        return String.format("inbound-pickup; session-id: %s; server-id: %s", data.get("sessionId"), data.get("serverId"));
    }

    /**
     * Returns true when a registration is needed. Unregistered always gives true; registered after
     * a doze event gives true once and clears the flag, so the next check returns false while
     * registration holds.
     */
    private static boolean getRegistrationStatus() {
        boolean nullRegStatus = true;
        if (registrationManager.isRegistred()) {
            if (PhoneManager.isDeviceIdle) {
                PhoneManager.isDeviceIdle = false;
            } else {
                nullRegStatus = false;
            }
        }
        return nullRegStatus;
    }

    /**
     * Fires onMessage on each incoming-call callback before the call is presented.
     */
    public static synchronized void sendRingMessage(TelephonyCall call) {
        if (registrationManager != null) {
            for (RegistrationManager.IncomingCallCallback ringCallBack : registrationManager.getIncomingCallCallbacks()) {
                ringCallBack.onMessage(call);
            }
        }
    }

    // Process postponed GCM messages.
    public static void processPostponedGCMMessages(Context context) {
        Logger.v("processPostponedGCMMessages:" + postponedGCMMessages);
        AccountAuthority account = AccountManagment.getAccount(context);
        if (account == null) {
            Logger.i("GCM: Not account, do noting on postponed GCM messages.");
            return;
        }

        if (registrationManager.getIncomingCallCallbacks().size() == 0) {
            Logger.w("GCM: Not Incoming Call Callback, do noting on postponed GCM messages.");
            return;
        }

        synchronized (postponedGCMMessages) {
            Logger.v("processPostponedGCMMessages begin, count:" + postponedGCMMessages.size());
            Iterator<Map<String, Object>> gcmMessages = postponedGCMMessages.iterator();
            Date now = new Date();

            while (gcmMessages.hasNext()) {
                Map<String, Object> data = gcmMessages.next();
                Date createdDate = (Date) data.get("createdDate");

                if (createdDate == null || data == null) {
                    Logger.w("GCM: Drop the postponed message which is invalid, data:"
                            + data.toString());
                } else {
                    // Messages queued more than 60000 ms ago are dropped; a StartRing that old
                    // would ring too late.
                    if (now.getTime() - createdDate.getTime() > 60 * 1000) {
                        Logger.w("GCM: Drop the postponed message which has been added more than 60 seconds, data:"
                                + data.toString());
                    } else {
                        processGCMMessage(account, data);
                    }
                    gcmMessages.remove();
                }
            }
            Logger.v("processPostponedGCMMessages end, count:" + postponedGCMMessages.size());
        }
    }

    /**
     * If the library is not ready, initialization is posted to the main thread and this message
     * carries on; with no account or callback yet, it is queued for processPostponedGCMMessages.
     */
    public static void onGCMMessageHandler(Context context, final String from, Map data) {
        Logger.v("onGCMMessageHandler start From: " + from + " data " + data.toString());

        if (!WtlInstance.isInitialized() || WtlInstance.isDisposingState()) {
            Logger.w("GCM: WtlInstance is not initialized or is disposing, need initialize it.");
            final Context _context = context;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    WtlInstance.initialize(_context, true);
                }
            });
        }

        boolean postponed = false;
        AccountAuthority account = AccountManagment.getAccount(context);
        if (account == null) {
            postponed = true;
            Logger.w("GCM: Not account, postpone this message.");
        }

        if (registrationManager.getIncomingCallCallbacks().size() == 0) {
            postponed = true;
            Logger.w("GCM: Not Incoming Call Callback, postpone this message.");
        }

        if (postponed) {
            Map<String, Object> messageData = new HashMap<String, Object>();
            messageData.put("createdDate", new Date());
            // createdDate goes in first, so a createdDate key inside the push data would replace
            // it.
            messageData.putAll(data);
            postponedGCMMessages.add(messageData);
        } else {
            // Errors from processing are logged here and do not reach the messaging service
            // caller.
            try {
                processGCMMessage(account, data);
            } catch (Exception ex) {
                Logger.v("GCM: onGCMMessageHandler Exception " + ex.toString());
            }
        }

        Logger.v("onGCMMessageHandler end");
    }

    private static boolean isLong(String s) {
        try {
            Long.parseLong(s);
            return true;
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Requires non-empty sid and to; an empty _from becomes Anonymous. The action picks StartRing,
     * StopRing or drop, and a delivery-delay report follows unless a branch returned early.
     */
    public static void processGCMMessage(AccountAuthority account, Map data) {
        Logger.v("processGCMMessage begin, data:" + data.toString());
        String action = (String) data.get("action");
        String sid = (String) data.get("sid");
        String sessionId = (String) data.get("sessionId");
        String tempTime = (String) data.get("timestamp");
        if (TextUtils.isEmpty(sid)) {
            Logger.w("GCM: SID value is invalid");
            return;
        }

        String from = (String) data.get("_from");
        String displayName = (String) data.get("fromName");

        // fromName is set to Anonymous only when _from is also empty; a call with a sender number
        // but no name keeps a null name here.
        if (TextUtils.isEmpty(from)) {
            Logger.w("GCM: Set the empty or missing \"_from\" to \"Anonymous\".");
            from = "Anonymous";

            if (TextUtils.isEmpty(displayName)) {
                Logger.w("GCM: Set the empty or missing \"fromName\" to \"Anonymous\".");
                displayName = "Anonymous";
                from = "Anonymous";
            }
        }

        String to = (String) data.get("to");
        if (TextUtils.isEmpty(to)) {
            Logger.w("GCM: To value is invalid");
            return;
        }

        // Makes sure the telephony service is running before a call is created or ended.
        WtlInstance.reInitServiceIfNeeded();

        // StartRing flow: skip a SID whose StopRing already came, post a registration if needed,
        // create or join the call, fill it from the push data, send ring callbacks and then
        // present it.
        if (action != null && "StartRing".equalsIgnoreCase(action)) {
            try {
                if (isCallDisorder(sid)) {
                    Logger.w(String.format("GCM: StartRing %s is out of order, current calls are %s", sid, disorderCalls.toString()));
                    return;
                }
                if (getRegistrationStatus()) {
                    Logger.d("GCM: Need to do registration");
                    // Registration is posted to the main handler and not awaited; call creation
                    // continues at once.
                    handler.sendEmptyMessage(PhoneManager.MSG_GCM_REG);
                }
                RcTelephonyCall call = createGCMIncomingCall(account.getUsername(), true, sid);
                if (call != null) {
                    displayName = (displayName == null ? "" : displayName);
                    call.setDisplayName(displayName);
                    call.setCallFrom(RcTelephonyCall.CallFrom.GCM);
                    call.setPrcHeader(getPRCMessage(data));
                    call.setAnswerParameter(getAnswerParameter(data));
                    call.callInfo().setFrom(from);
                    call.callInfo().setTo(to);
                    // A callInfo entry in the push marks a queue call, and its JSON fills the
                    // primary and additional display fields.
                    if (data.get("callInfo") != null) {
                        call.callInfo().setIsQueueCall(true);
                        setCallInfoOfQueueCall(data.get("callInfo").toString(), call.callInfo());
                    } else {
                        call.callInfo().setIsQueueCall(false);
                    }
                    sendRingMessage(call);
                    presentCall(call);
                } else {
                    Logger.w(String.format("GCM: Call %s can't be created", sid));
                }
            } catch (RcException ex) {
                Logger.e("GCM", "Failed to create GCM call", ex);
            }
        } else if (action != null && "StopRing".equalsIgnoreCase(action)) {
            RcTelephonyCall call = getCallBySID(sid);
            if (call != null) {
                if (call.isInitialized() && call.isCallFromGCM()) {
                    call.onTerminated(487, "");
                }
            } else {
                RcTelephonyCall handledCall = getHandledIncomingCall(sid);
                if (handledCall == null) {
                    addDisorderCall(sid);
                    Logger.w(String.format("GCM: StopRing %s is out of order, current calls are %s", sid, disorderCalls.toString()));
                }
            }
        } else {
            //Drop not supported messages
            Logger.w(new StringBuilder().append("GCM: unknown action: ").append(action != null ? action : "null").append(" from GCM message").toString());
        }

        // Report the GCM delivery delay to the statistic listeners
        try {
            Logger.v("Try to send GCM event to flurry ...");
            DateFormat df;
            // A timestamp ending in a literal Z uses the quoted-Z pattern; otherwise the pattern
            // expects a numeric offset such as +0000.
            if (tempTime.contains("Z")) {
                df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            } else {
                df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
            }
            // GMT applies to the quoted-Z form and to currentTime; with a numeric offset the
            // parsed offset decides the instant.
            df.setTimeZone(TimeZone.getTimeZone("GMT"));
            Date a = df.parse(tempTime);
            Date b = new Date();
            String currentTime = df.format(b);
            // Milliseconds divided by 1000.0 give seconds with a fraction, so a timestamp 1500 ms
            // old reports 1.5.
            double delayTime = (b.getTime() - a.getTime()) / 1000.0;
            for (CallStatisticListener listener : callStatisticListeners) {
                listener.onGCMMessageReceived(action, sid, sessionId, tempTime, currentTime, delayTime);
            }
        } catch (ParseException e) {
            Logger.w("Failed to send GCM event to flurry. Failed to parse timestamp");
            e.printStackTrace();
        }
        Logger.v("processGCMMessage end");
    }

    /**
     * Gson fills a CallInfoForQueueCall from the JSON; the primary and additional parts are copied
     * only when present, so a missing part leaves earlier values untouched.
     */
    private static void setCallInfoOfQueueCall(String callInfoJson, CallInfo callInfo) {
        final Gson gson = new Gson();
        CallInfoForQueueCall info = gson.fromJson(callInfoJson, CallInfoForQueueCall.class);
        if (info != null) {
            if (info.getPrimary() != null) {
                callInfo.setPrimaryCallInfoType(info.getPrimary().getType());
                callInfo.setPrimaryCallInfoValue(info.getPrimary().getValue());
            }

            if (info.getAdditional() != null) {
                callInfo.setAdditionalCallInfoType(info.getAdditional().getType());
                callInfo.setAdditionalCallInfoValue(info.getAdditional().getValue());
            }
        }
    }

    /**
     * Builds the header message from push fields; toUrl fills the From attribute and _from fills
     * Phn. sid and to are used as given, since processGCMMessage already requires both.
     */
    private static String getPRCMessage(Map data) {
        String sid = (String) data.get("sid");
        String req = (String) data.get("uuid");
        String toUrl = (String) data.get("toUrl");
        String to = (String) data.get("to");
        String srvLvl = (String) data.get("srvLvl");
        String srvLvlExt = (String) data.get("srvLvlExt");
        String from = (String) data.get("_from");
        String fromName = (String) data.get("fromName");
        String toName = (String) data.get("toName");

        req = req != null ? req : "";
        toUrl = toUrl != null ? toUrl : "";
        // A service level kept only if it parses as a long: 12 stays 12, while null or abc becomes
        // 0.
        srvLvl = srvLvl != null ? (isLong(srvLvl) ? srvLvl : "0") : "0";
        srvLvlExt = srvLvlExt != null ? (isLong(srvLvlExt) ? srvLvlExt : "0") : "0";
        from = from != null ? from : "";
        fromName = fromName != null ? fromName : "";
        toName = toName != null ? toName : "";

        String prc = String.format("<Msg><Hdr SID=\"%s\" Req=\"%s\" From=\"%s\" To=\"%s\" Cmd=\"6\"/>" +
                "<Bdy SrvLvl=\"%s\" SrvLvlExt=\"%s\" Phn=\"%s\" Nm=\"%s\" ToPhn=\"%s\" ToNm=\"%s\" RecUrl=\"\"/></Msg>",
                sid, req, toUrl, to, srvLvl, srvLvlExt, from, fromName, to, toName);
        Logger.d(String.format("GCM: prcHeader: %s", prc));

        return prc;
    }

    /**
     * Skips calls that are not tracked. The rest runs on AsyncTask's serial executor, so
     * presentations happen one at a time in the order asked.
     */
    private static synchronized void presentCall(final RcTelephonyCall call) {
        if (!isCallProcessing(call)) {
            return;
        }

        if (call.isCallFromGCM()) {
            Logger.v(String.format("present call from GCM SID:%s", call.callInfo().getSID()));
        } else {
            Logger.v(String.format("present call from SIP SID:%s", call.callInfo().getSID()));
        }

        RcTelephonyCall.AsyncCallbacksExecutor executor = new RcTelephonyCall.AsyncCallbacksExecutor();
        executor.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable[]{new Runnable() {
            @Override
            public void run() {
                Logger.i("Presenting incoming call.");
                call.setIncomingCall(true);
                // Checked again inside the task because disposal may start between queueing and
                // running.
                if (WtlInstance.isDisposingState()) {
                    Logger.i("Drop call when WtlInstance is disposing.");
                    return;
                }
                // The notification is updated before the ignore and native-call checks, so a call
                // that does not ring still shows a notification.
                RcPhoneManager.setIncomingCallNotification(call, calls.size());
                if (isIngoringIncomingCalls()) {
                    Logger.i("ignore incoming calls == true; return");
                    return;
                }
                Context context = WtlInstance.getContext();

                if (context != null) {
                    try {
                        // Using real call state.
                        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        // CALL_STATE_OFFHOOK means a cellular call is under way, so the incoming
                        // call gets only the notification and no onCall.
                        if (tm != null && TelephonyManager.CALL_STATE_OFFHOOK == tm.getCallState()) {
                            Logger.i("there is native call; return");
                            RcPhoneManager.setIncomingCallNotification(call, calls.size());
                            return;
                        }

                        if (registrationManager != null) {
                            for (RegistrationManager.IncomingCallCallback ring : registrationManager.getIncomingCallCallbacks()) {
                                ring.onCall(call);
                            }
                        }
                    } catch (Exception e) {
                        // A failure in system lookup or a callback is logged, and the handled-call
                        // log line still follows.
                        Logger.v("Failed to presentCall " + e.toString());
                    }
                }
                Logger.d(String.format("Handled incoming call #%d", call.getId()));
            }}
        });
    }

    /**
     * Ring callbacks fire before presentation, in the same order as the GCM StartRing path.
     */
    private static void onIncomingCallHandler(final RcTelephonyCall call) {
        Logger.v("onIncomingCallHandler start");
        sendRingMessage(call);
        presentCall(call);
        Logger.v("onIncomingCallHandler stop");
    }

    /**
     * Delivers each received message to every registered message callback in order.
     */
    private static void onNewMessagelHandler(String sid, String from, String body) {
        Logger.v("onNewMessagelHandler start");
         for (PhoneManager.OnNewMessageCallback onNewMessageCallback : PhoneManager.newMessageCallbacks){
             onNewMessageCallback.onMessage(sid, from, body);
        }
        Logger.v("onNewMessagelHandler stop");
    }

    /**
     * Forwards DNS resolution timing to each statistic listener.
     */
    private static void onFinishDnsResolution(long duration, double delayTime) {
        for (CallStatisticListener listener : callStatisticListeners) {
            listener.onDnsResolutionFinished(duration, delayTime);
        }
    }

    /**
     * Stores the IPv6 preference through AccountManagment for the current context.
     */
    private static void setPreferIpv6(boolean isPreferIpv6) {
        AccountManagment.setPreferIpv6(WtlInstance.getContext(), isPreferIpv6);
    }

    /**
     * Forwards SIP registration timing to each statistic listener.
     */
    private static void onFinishSipRegistration(long duration, double delayTime) {
        for (CallStatisticListener listener : callStatisticListeners) {
            listener.onSipRegistrationFinished(duration, delayTime);
        }
    }

    /**
     * Forwards call-accepted statistics to each listener; the five values keep their order.
     */
    private static void onCallAccepted(String callId, long rtpTime, double delayTime, String branchId, boolean hasP2P){
        for (CallStatisticListener listener : callStatisticListeners) {
            listener.onCallAccepted(callId, rtpTime, delayTime, branchId, hasP2P);
        }
    }

    /**
     * Forwards a contact-host mismatch for a call to each statistic listener.
     */
    private static void onDifferentHostInContact(String callId, String from, String to, String contactOffer, String contactAnswer, String setupMode) {
        for (CallStatisticListener listener : callStatisticListeners) {
            listener.onDifferentHostInContact(callId, from, to, contactOffer, contactAnswer, setupMode);
        }
    }

    /**
     * Null or already-added listeners are ignored, so each receives each event once.
     */
    public static void addNewCallStatisticListener(CallStatisticListener listener) {
        if ((listener != null) && (!callStatisticListeners.contains(listener))) {
            callStatisticListeners.add(listener);
        }
    }

    public static void removeCallStatisticListener(CallStatisticListener listener) {
        callStatisticListeners.remove(listener);
    }

    /**
     * Null or already-added callbacks are ignored.
     */
    public static void addNewMessageCallbacks(OnNewMessageCallback onNewMessageCallback) {
        if ((onNewMessageCallback != null) && (!newMessageCallbacks.contains(onNewMessageCallback))) {
            newMessageCallbacks.add(onNewMessageCallback);
        }
    }

    public static void removeNewMessageCallback(OnNewMessageCallback onNewMessageCallback) {
        newMessageCallbacks.remove(onNewMessageCallback);
    }

    /**
     * Searches only tracked calls and returns the first with that id, or null.
     */
    public static TelephonyCall getTelephonyCallById(long id) {
        for (TelephonyCall call : calls) {
            if (call.getId() == id) {
                return call;
            }
        }

        return null;
    }

    /**
     * Passes the availability and network type to the telephony service as a command; the local
     * isNetworkAvailable flag is set separately by setNetworkState.
     */
    public static void networkChange(boolean isAvailable, int networkType) {
        int requestId = serviceHelper.createId();
        Intent intent = serviceHelper.createIntent(WtlInstance.getContext(), new NetworkChangeCommand(isAvailable, networkType), requestId);
        serviceHelper.runRequest(requestId, intent);
    }

    /**
     * Sends only the new network type to the service, without changing availability.
     */
    public static void networkTypeChange(int networkType) {
        int requestId = serviceHelper.createId();
        Intent intent = serviceHelper.createIntent(WtlInstance.getContext(), new NetworkTypeChangeActionCommand(networkType), requestId);
        serviceHelper.runRequest(requestId, intent);
    }

    /**
     * Replaces the managers, restarts the watchdog and, on Android M and later, listens for doze
     * changes. Both ticks are reset first, so the first countdown step measures from now.
     */
    public static void initialize() {
        Logger.d("Start initialize PhoneManager");

        serviceHelper = WtlInstance.getServiceHelper();
        registrationManager = new RcRegistrationManager();
        registrationManager.init();

        mediaManager = new RcMediaManager();

        if (check_reg_timer != null)
            check_reg_timer.cancel();
        //initialize the tick, 1 every 5 seconds
        previous_tick = SystemClock.elapsedRealtime();
        current_tick = previous_tick;
        check_reg_timer = new Timer();
        // First run after 5000 ms, then every watchdog_interval seconds on the timer thread.
        check_reg_timer.schedule(new check_reg_timer_task(), 5000, watchdog_interval * 1000);
        Logger.d("PhoneManager JAVA application started  a SIP Register watch dog timer, every interval=" + watchdog_interval + " seconds");

        // On Android M and later, listen for doze mode changes
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED);

            // If device is entering IDLE mode, set a flag by the Broadcast receiver
            idleModeReceiver = new BroadcastReceiver() {
                @TargetApi(Build.VERSION_CODES.M)
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Entering doze sets the flag; leaving it clears nothing, because
                    // getRegistrationStatus clears the flag when it uses it.
                    PowerManager pm = (PowerManager)WtlInstance.getContext().getSystemService(Context.POWER_SERVICE);
                    if (pm.isDeviceIdleMode()) {
                        isDeviceIdle = true;
                        Logger.d("Device is entering doze mode");
                    } else {
                        // If we are in doze mode, then here come means we resume from the doze mode
                        Logger.d("Device is leaving doze mode");
                    }
                }
            };
            // Registered on the library context, which dispose uses again to unregister.
            WtlInstance.getContext().registerReceiver(idleModeReceiver, intentFilter);
        }
    }

    /**
     * Stops the receiver and both timers, disposes registration, then asks the native UAC to
     * dispose; the service helper is stopped and dropped only when that request reports back.
     */
    public static void dispose() {
        Logger.d("Start dispose PhoneManager");

        if (idleModeReceiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException,
                // which is only logged.
                WtlInstance.getContext().unregisterReceiver(idleModeReceiver);
            } catch (IllegalArgumentException e) {
                Logger.e("PhoneManager", "unregisterReceiver(idleModeReceiver)", e);
            }
            idleModeReceiver = null;
        }

        if (check_reg_timer != null) {
            check_reg_timer.cancel();
            check_reg_timer.purge();
            check_reg_timer = null;
        }

        if (check_audio_ref_timer != null) {
            check_audio_ref_timer.cancel();
            check_audio_ref_timer.purge();
            check_audio_ref_timer = null;
        }

        if (registrationManager != null) {
            registrationManager.dispose();
        }

        // Stop the native code as the last step.
        final int requestId = serviceHelper.createId();
        // The listener is added before the request runs, so the reply cannot arrive before anyone
        // is listening.
        serviceHelper.addListener(new RcTelephonyServiceCallbackListener() {
            @Override
            public void onServiceCallback(int groupId, Intent intent, int resultCode, Bundle resultData) {
                // The helper calls every listener for every request; only the reply with this
                // request id finishes disposal.
                if (requestId == groupId) {
                    serviceHelper.removeListener(this);
                    serviceHelper.stop();
                    // From here initialize must run again before any method that sends a command
                    // through serviceHelper.
                    serviceHelper = null;
                    WtlInstance.clearResoursces();
                }
            }
        });

        Intent intent = serviceHelper.createIntent(WtlInstance.getContext(), new DisposeUacActionCommand(), requestId);
        serviceHelper.runRequest(requestId, intent);
    }

    /**
     * Setting this to a non-null callback enables createSipIncomingCall.
     */
    public static void setSipHeaderCallback(OnSipHeaderCallback sipHeaderCallback) {
        headerCallback = sipHeaderCallback;
    }

    public static void setExceptionCallback(OnInternalException exceptionCallback) {
        excepCallback = exceptionCallback;
    }

    /**
     * Does nothing when no exception callback is set.
     */
    public static void logInternalException(Exception ex) {
        if(excepCallback != null){
            excepCallback.logInternalException(ex);
        }
    }

    /**
     * Goes to the media manager created by the static block or by the latest initialize.
     */
    public static void addMediaManagerCallbacks(MediaManagerCallback mediaManagerCallback) {
        mediaManager.setMediaManagerCallback(mediaManagerCallback);
    }

    public static  void startAudio(boolean muted)
    {
        mediaManager.startAudio(muted);
    }

    public static  void stopAudio()
    {
        mediaManager.stopAudio();
    }

    /**
     * Runs on the watchdog thread every 5 seconds and counts the registration expiry down by the
     * time since the last run, posting a forced registration when it runs out. Elapsed time is cut
     * to whole seconds, so 5.9 s counts as 5.
     */
    public static void RegWatchDogTask() {
        if (registrationManager == null || handler == null) {
            // this is very strange, should not happen
            Logger.d("PhoneManager registerationManager or handler is null");
            return;
        }

        // While the SIP stack resets, the ticks are not moved, so the next normal run counts the
        // whole gap.
        if (RcRegistrationManager.get_sip_statck_reset_status())
        {
            Logger.d("PhoneManager SIP stack is under reseting");
        }
        else
        {
            // we handle the SIP register expire count down
            current_tick = SystemClock.elapsedRealtime();

            int current_reg_expire_interval = RcRegistrationManager.getRegExpireInterval();
            // With expiry 0 after a failure there is nothing to count down; moving previous_tick
            // keeps this idle time out of the next countdown.
            if (current_reg_expire_interval==0 && RcRegistrationManager.get_check_reg_timer_by_fail()) {
                previous_tick = current_tick;
                //we got a un-Register SIP, need to handle this situation
                Logger.v("PhoneManager SIP stack is under unRegister status because the SIP unRegister message , or it never sent out SIP Register");
            } else {
                int count_down_elapsed_interval = (int) ((current_tick - previous_tick) / 1000);
                // For example, an interval of 12 with 5 s elapsed stores 7; the next step gives 2,
                // and the one after reaches -3 and forces registration.
                int new_tick = current_reg_expire_interval - count_down_elapsed_interval;
                if (new_tick <= 0) {
                    // the registration was not renewed in time, force a new registration
                    RcRegistrationManager.setRegExpireInterval(120);

                    if (!RcRegistrationManager.get_check_reg_timer_by_fail()) {
                        Logger.v("PhoneManager why here??? The SIP re-Register function is not working correctly. ");
                    } else {
                        Logger.v("PhoneManager why here???  The SIP Register failure is not working correctly");
                    }

                    handler.sendEmptyMessage(MSG_FORCE_REG);
                } else {
                    RcRegistrationManager.setRegExpireInterval(new_tick);
                }
                previous_tick = current_tick;
            }
        }
    }


    /**
     * The reply to a probe: it marks a heartbeat and removes one unanswered probe, never going
     * below 0.
     */
    public static void setAudioDeviceRef(int ref) {
        heartbeat = true;
        unnormal_audio_device_ref_time--;
        if (unnormal_audio_device_ref_time < 0) {
            unnormal_audio_device_ref_time = 0;
        }
    }

    /**
     * Fires once per schedule and only posts the check to the main handler, where all the check
     * logic runs.
     */
    static class CheckAudioDeviceRegTimer extends TimerTask {
        @Override
        public void run() {
            if (handler != null) {
                handler.sendEmptyMessage(MSG_CHECK_AUDIO_DEVICE_REF);
            }
        }
    };

    /**
     * Starts checking after 1 second with two allowed probes and heartbeat cleared, so if no reply
     * ever comes the idle branch restarts the service.
     */
    public static void startCheckAudioDeviceRefShortTimer() {
        heartbeat = false;
        if (check_audio_ref_timer != null)
            check_audio_ref_timer.cancel();
        check_audio_ref_timer = new Timer();
        check_audio_ref_timer.schedule(new CheckAudioDeviceRegTimer(), 1000);
        unnormal_audio_device_ref_time = 2; // we try 2 more times
        Logger.v("PhoneManager Start Audio Device Check Short Timer");
    }

    /**
     * Cancels any pending check first, so at most one check is scheduled; the next fires after 4
     * seconds.
     */
    public static void startCheckAudioDeviceRefLongTimer() {
        if (check_audio_ref_timer != null)
            check_audio_ref_timer.cancel();
        check_audio_ref_timer = new Timer();
        check_audio_ref_timer.schedule(new CheckAudioDeviceRegTimer(), 4000);
    }

    /**
     * Clears the deferred-reboot flag and starts the wait for disposal that the audio check polls;
     * stopping the helper begins that disposal.
     */
    private static void rebootTelephonyService() {
        to_force_reboot = false;
        wait_for_phoneManage_dispose = true;
        WtlInstance.getServiceHelper().stop();
        Logger.v("PhoneManager Waiting for restarting!!!");
    }

    /**
     * Drops every tracked call record before initializing again, then resets the probe counter and
     * heartbeat so checking starts fresh.
     */
    private static void ReInitUAC() {
        calls.clear();
        WtlInstance.initialize(WtlInstance.getContext(),true);
        unnormal_audio_device_ref_time = 0;
        heartbeat = true;
        Logger.v("PhoneManagerTelephonyService Reboot Done!!!");
    }

    /**
     * Counts the run, then does the registration countdown on the timer thread.
     */
    static class check_reg_timer_task extends TimerTask {
        @Override
        public void run() {
            watchdog_tick++;
            RegWatchDogTask();
        }
    };

    static public boolean isNetworkAvailable(){
        return isNetworkAvailable;
    }

    /**
     * Only stores the flag; networkChange is what tells the service.
     */
    static public void setNetworkState (boolean isAvailable) {
        isNetworkAvailable = isAvailable;
    }

    /**
     * With exactly one tracked call its direction is returned whatever callId is; otherwise the
     * call whose id matches without regard to case decides, and no match or a null callId gives
     * false.
     */
    public static boolean isIncomingCall(String callId) {

        if(calls != null && calls.size() == 1)
        {
            TelephonyCall call = calls.get(0);
            if(call != null)
                return call.callInfo().isIncoming();
        }

        for (TelephonyCall call : calls) {
            String id = call.callInfo().callId();
            if (id != null && callId != null && id.equalsIgnoreCase(callId)) {
                return call.callInfo().isIncoming();
            }
        }
        return false;
    }

    /**
     * Gets the message id, sender and body for each message passed to onNewMessagelHandler.
     */
    public interface OnNewMessageCallback {
        void onMessage(String messageId, String from, String body);
    }
    /**
     * Setting one through setSipHeaderCallback allows createSipIncomingCall to accept calls.
     */
    public interface OnSipHeaderCallback {
        String getIncomingCallSid(String sidHeader);
    }

    /**
     * Receives exceptions passed to logInternalException.
     */
    public interface OnInternalException {
        void logInternalException(Exception ex);
    }

    /**
     * Receives timing events: onGCMMessageReceived gets the push timestamp, the current GMT time
     * and the delay in seconds; the others get durations passed through as reported.
     */
    public interface CallStatisticListener {
        void onGCMMessageReceived(String action, String callId, String gcmId, String startStamp, String endStamp, double delayTime);
        void onDnsResolutionFinished(long duration, double delayTime);
        void onSipRegistrationFinished(long duration, double delayTime);
        void onCallAccepted(String callId, long duration, double delayTime,
                            String audioLocalNetworkType, boolean isP2PSuccess);
        void onDifferentHostInContact(String callId, String from, String to,
                                      String contactOffer, String contactAnswer,
                                      String setupMode);
    }

}
