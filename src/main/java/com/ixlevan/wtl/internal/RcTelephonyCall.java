/*
 * Manages one call's lifecycle on the client. User actions such as invite, answer, hang-up,
 * transfer, park and record become command objects, each run through the shared service helper
 * under a fresh request id. Signalling results come back through the internal callbacks
 * (onAccepted, onMedia, onTerminated and others). These advance the call state, which moves from
 * INITIAL through IN_PROGRESS and MEDIA_ROUTED to TALK, then ends in FINISHED on local hang-up or
 * TERMINATED. Events go to a per-call and a global TelephonyCallback: each is posted to the main
 * looper and then run on AsyncTask's serial executor, so listeners get them one at a time in
 * posting order. While the call is active, a one-second timer polls voice quality and voice
 * presence to drive a reconnecting tone, and the handler object doubles as the lock for that
 * timer, the active flag and the pending registration listeners.
 */
package com.ixlevan.wtl.internal;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.CallInfo;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.CallingMode;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.RegistrationManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.client.TelephonyCallback;
import com.ixlevan.wtl.client.media.MediaControls;
import com.ixlevan.wtl.client.media.MediaStatisticsInfo;
import com.ixlevan.wtl.sdp.MediaConnectionInfo;
import com.ixlevan.wtl.sdp.MediaInfo;
import com.ixlevan.wtl.service.RcTelephonyServiceCallbackListener;
import com.ixlevan.wtl.service.RcTelephonyServiceHelper;
import com.ixlevan.wtl.service.command.AnswerActionCommand;
import com.ixlevan.wtl.service.command.AsyncCommandResult;
import com.ixlevan.wtl.service.command.CallActionCommand;
import com.ixlevan.wtl.service.command.FlipActionCommand;
import com.ixlevan.wtl.service.command.GetRTCPStatisticsActionCommand;
import com.ixlevan.wtl.service.command.GetVBRStatus;
import com.ixlevan.wtl.service.command.GetVoiceQuality;
import com.ixlevan.wtl.service.command.GetVoiceStatusActionCommand;
import com.ixlevan.wtl.service.command.HangupActionCommand;
import com.ixlevan.wtl.service.command.InitMediaEngineActionCommand;
import com.ixlevan.wtl.service.command.ParkActionCommand;
import com.ixlevan.wtl.service.command.ParkLocationActionCommand;
import com.ixlevan.wtl.service.command.PlayRemindToneActionCommand;
import com.ixlevan.wtl.service.command.RecordActionCommand;
import com.ixlevan.wtl.service.command.SendRTCPXRActionCommand;
import com.ixlevan.wtl.service.command.StopMediaStreamActionCommand;
import com.ixlevan.wtl.service.command.TerminateCallActionCommand;
import com.ixlevan.wtl.service.command.TransferActionCommand;
import com.ixlevan.wtl.service.command.UpdateMediaStatisticsActionCommand;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

public final class RcTelephonyCall implements TelephonyCall, TelephonyInternalCallbacks {

    /**
     * Where the call came from. GCM changes how answer() works: instead of sending an answer
     * command, it places a CallActionCommand back to the caller once registration is done.
     */
    public enum CallFrom {
        SIP,
        GCM
    }

    protected static final String TAG = "RcTelephonyCall";

    /**
     * Action of the broadcasts sent by sendCallEndBroadCast. The three PARAMETER keys below carry
     * the dialog's call id and tags as extras.
     */
    public static final String ACTION_CALL_END = "action_call_end";
    public static final String PARAMETER_CALL_ID = "parameter_call_id";
    public static final String PARAMETER_FROM_TAG = "parameter_from_tag";
    public static final String PARAMETER_TO_TAG = "parameter_to_tag";

    /**
     * Starting value of voiceQualityLevel, kept until setVoiceQualityLevel stores a reported
     * level.
     */
    private static final int LEVEL_PERFECT = 3;
    private static final int LEVEL_FAILED = -1;
    /**
     * Status code passed to onFinished whenever the call ends through hangUp rather than a remote
     * termination.
     */
    private static final int SIP_OK = 200;

    /**
     * Process-wide counter shared by all calls. incrementAndGet runs before the first use, so the
     * first call gets id 1, the next 2, and so on. equals compares calls by this id.
     */
    private static AtomicLong nextId = new AtomicLong();

    static {
        nextId.set(0);
    }

    private long id;
    private CallFrom callFrom = CallFrom.SIP;
    private RcCallInfo callInfo;
    private CallState callState = CallState.INITIAL;

    /**
     * The DSCP value, the quality and HD indicators, and the network counters below are filled in
     * through setters and onMedia, then exposed through getters.
     */
    private int dscp_voice = 0;
    private int voiceQualityLevel = LEVEL_PERFECT;
    private long networkSentCount = 0;
    private long networkDiscardCount = 0;
    private long networkRecvCount = 0;
    private boolean is_hd = false;
    private OnMediaListener mediaListener;
    private MediaInfo mediaInfoLocal;
    private MediaInfo mediaInfoRemote;
    /**
     * Updated by setVoiceStatus and read by the once-a-second tone check. It stays true until a
     * status report says there is no voice.
     */
    private boolean hasVoice = true;
    private boolean isPlayingTone = false;
    private String VBRStatus = null;

    private String prcHeader;

    private RcCallMediaControls mediaControls;
    private long startTime;
    /**
     * Call length in whole seconds. It is computed once, when the call ends while in TALK, and 0
     * marks it as not yet computed, so hangUp and onTerminated never both compute it.
     */
    private long callDuration = 0;
    /**
     * Elapsed-realtime milliseconds at onAccepted. It is the base for callDuration, whereas
     * startTime marks the first media routing.
     */
    private long connectedTime = 0;

    /**
     * Per-call listener. The global one below gets the same events right after it, and either may
     * be null.
     */
    private TelephonyCallback telephonyCallback;
    private TelephonyCallback globalTelephonyCallback;
    private String username;
    private RcTelephonyServiceHelper serviceHelper;
    private RcMediaStatisticsInfo mediaStatisticsInfo;
    /**
     * "replace" marks a switch-over in isCallSwitchOver. Defaults to empty so equals() on it never
     * meets null.
     */
    private String answerParameter = "";
    /**
     * Posts work onto the main thread. It also serves as the monitor guarding isActive,
     * mediaStreamTick, isPlayingTone changes and registerListeners.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Registration listeners added while an action waits for registration. They are kept here so
     * that hangUp and onTerminated can unregister them and the deferred action never fires for an
     * ended call.
     */
    private List<RegistrationManager.OnRegisterListener> registerListeners = new ArrayList<RegistrationManager.OnRegisterListener>();
    /**
     * One-second polling timer. It is non-null only while isActive is true.
     */
    private Timer mediaStreamTick = null;
    private boolean isActive = false;
    /**
     * Cleared by setHold and set again by the next onMedia. While false, the reconnecting-tone
     * check is skipped, so silence during a hold change does not trigger the tone.
     */
    private boolean isHoldCompleted = true;
    /**
     * Tick counter for the polling timer. It is only ever 0 or 1 at the end of a tick.
     */
    private int updateCount = 0;
    private NetworkQualityReport networkQualityReport;
    /**
     * Identify another dialog that this call replaces, for park pickup or switch-over. Empty
     * strings mean there is none.
     */
    private String replacesCallId = "";
    private String replacesFromTag = "";
    private String replacesToTag = "";

    /**
     * Each call takes the next id, gets media controls tied to that id, and starts as an outgoing
     * call from username; setIncomingCall can flip the direction later. The service helper is
     * captured here, and hangUp fetches it again if it is still null.
     */
    public RcTelephonyCall(final String username,
            NetworkQualityReport networkQualityReport) {
        this.username = username;
        this.networkQualityReport = networkQualityReport;
        serviceHelper = WtlInstance.getServiceHelper();

        id = nextId.incrementAndGet();

        mediaControls = new RcCallMediaControls(id);

        callInfo = new RcCallInfo();
        callInfo.setIncoming(false);
        callInfo.setFrom(username);

        mediaStatisticsInfo = new RcMediaStatisticsInfo();
    }

    /**
     * Passes true to startAudio only when this is the single active call, otherwise false. Both
     * branches then mark the route initialized, and both run on the serial executor so they stay
     * ordered with listener callbacks.
     */
    private void updateMediaRoute() {
        Logger.i("updating media route");
        List<TelephonyCall> activeCalls = PhoneManager.activeCalls();
        if (activeCalls.size() == 1) {
            new AsyncCallbacksExecutor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable() {
                @Override
                public void run() {
                    PhoneManager.startAudio(true);
                    mediaControls.setMediaRouteInitialized(true);
                }
            });
        } else {
            new AsyncCallbacksExecutor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable() {
                @Override
                public void run() {
                    PhoneManager.startAudio(false);
                    mediaControls.setMediaRouteInitialized(true);
                }
            });
        }
    }

    /**
     * The listener is added before the request runs, so the result cannot be missed. The helper's
     * listeners may see callbacks for other requests, hence the id filter. The listener removes
     * itself on its first match, and only result code 0 goes on to route audio.
     */
    private void initMediaEngineIfNeeded() {
        final int requestId = this.serviceHelper.createId();
        Intent request = this.serviceHelper.createIntent(WtlInstance.getContext(), new InitMediaEngineActionCommand(), requestId);
        this.serviceHelper.addListener(new RcTelephonyServiceCallbackListener() {
            @Override
            public void onServiceCallback(int callbackRequestId, Intent intent, int resultCode, Bundle bundle) {
                if (requestId != callbackRequestId) {
                    return;
                }

                serviceHelper.removeListener(this);
                if (resultCode == 0) {
                    updateMediaRoute();
                }
            }
        });
        this.serviceHelper.runRequest(requestId, request);
    }

    /**
     * Acts only from INITIAL, so a second invite on the same call does nothing. IN_PROGRESS is set
     * before anything is sent, so a hangUp in the meantime takes the full hang-up path rather than
     * the INITIAL shortcut.
     */
    @Override
    public void invite(final String to, final String callerId, final String countryId) {
        if (state() == CallState.INITIAL) {
            setCallState(CallState.IN_PROGRESS);

            initMediaEngineIfNeeded();

            callInfo.setTo(to);

            // While registration is running, the CallActionCommand is parked in a register
            // listener and posted to the main thread when registration completes. Otherwise it
            // goes out at once.
            if (PhoneManager.registrationManager().isRegistrationInProgress()) {
                Logger.d("Postpone the invite request due to Registration is mandatory");
                final RcTelephonyCall call = this;
                addRegisterListener(new RegistrationManager.OnRegisterListener() {
                    @Override
                    public void onRegisterComplete() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                final int requestId = serviceHelper.createId();
                                Intent request = serviceHelper.createIntent(WtlInstance.getContext(),
                                        new CallActionCommand(to, callerId, countryId, call), requestId);
                                serviceHelper.runRequest(requestId, request);
                            }
                        });
                    }
                });
            } else {
                final int requestId = serviceHelper.createId();
                Intent request = serviceHelper.createIntent(WtlInstance.getContext(),
                        new CallActionCommand(to, callerId, countryId, this), requestId);
                serviceHelper.runRequest(requestId, request);
            }

            // Once calling mode has been enabled, successful or not, the active-call counter is
            // refreshed.
            WtlInstance.mode().enable(new CallingMode.OnCallingModeListener() {
                @Override
                public void onComlete(boolean isSuccessful) {
                    RcPhoneManager.updateActiveCallsCounter();
                }
            });
        }
    }

    /**
     * Records the parked dialog's identifiers so they go out with the invite and are broadcast
     * when the call ends. answerParameter is left as is.
     */
    @Override
    public void pickupFromParkLocation(String to, String callId, String fromTag, String toTag, String callerId, String countryId) {
        replacesCallId = callId;
        replacesFromTag = fromTag;
        replacesToTag = toTag;
        invite(to, callerId, countryId);
    }

    /**
     * Same as a park pickup, but also sets answerParameter to "replace". Together with non-empty
     * identifiers, that makes isCallSwitchOver report true.
     */
    @Override
    public void callSwitchOver(String to, String callId, String fromTag, String toTag, String callerId, String countryId) {
        replacesCallId = callId;
        replacesFromTag = fromTag;
        replacesToTag = toTag;
        answerParameter = "replace";
        invite(to, callerId, countryId);
    }

    /**
     * True only when all four conditions hold. For example, callSwitchOver("x", "id1", "ft", "",
     * ...) stores an empty to-tag, so this returns false.
     */
    @Override
    public boolean isCallSwitchOver() {
        if (answerParameter.equals("replace") &&
                !replacesCallId.isEmpty() &&
                !replacesFromTag.isEmpty() &&
                !replacesToTag.isEmpty()) {
            return true;
        }

        return false;
    }

    /**
     * Unlike invite, answer does not check the current state before moving to IN_PROGRESS and
     * starting the media engine.
     */
    @Override
    public void answer() {
        setCallState(CallState.IN_PROGRESS);

        initMediaEngineIfNeeded();

        // A SIP-delivered call is answered with an AnswerActionCommand that carries this call.
        if (!isCallFromGCM()) {
            final int requestId = serviceHelper.createId();
            Intent request = serviceHelper.createIntent(WtlInstance.getContext(), new AnswerActionCommand(this), requestId);
            serviceHelper.runRequest(requestId, request);
        } else {
            final String callerId = callInfo.to();
            final String to = username;

            // Waits for registration both while it is running and when the client is simply not
            // registered. invite waits only in the first case.
            if (PhoneManager.registrationManager().isRegistrationInProgress() ||
                    !PhoneManager.registrationManager().isRegistred()) {
                Logger.d("GCM: Answer GCM call after registration is completed");
                final RcTelephonyCall call = this;
                addRegisterListener(new RegistrationManager.OnRegisterListener() {
                    @Override
                    public void onRegisterComplete() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                final int requestId = serviceHelper.createId();
                                Intent request = serviceHelper.createIntent(WtlInstance.getContext(),
                                        new CallActionCommand(to, callerId, "", call), requestId);
                                serviceHelper.runRequest(requestId, request);
                            }
                        });
                    }
                });
            } else {
                final int requestId = serviceHelper.createId();
                Intent request = serviceHelper.createIntent(WtlInstance.getContext(),
                        new CallActionCommand(to, callerId, "", this), requestId);
                serviceHelper.runRequest(requestId, request);
            }
        }

        // After calling mode is enabled, the incoming-call notification is removed and the counter
        // refreshed.
        WtlInstance.mode().enable(new CallingMode.OnCallingModeListener() {
            @Override
            public void onComlete(boolean isSuccessful) {
                RcPhoneManager.deleteIncomingCallNotification();
                RcPhoneManager.updateActiveCallsCounter();
            }
        });
    }

    /**
     * Adds to the registration manager and to the local list under the same lock that
     * removeRegisterListeners takes, so both stay in step.
     */
    private void addRegisterListener(RegistrationManager.OnRegisterListener listener) {
        synchronized (handler) {
            PhoneManager.registrationManager().addRegisterListener(listener, true);
            registerListeners.add(listener);
        }
    }

    /**
     * Drains the list from the front, unregistering each listener from the registration manager.
     * It ends with the list empty.
     */
    private void removeRegisterListeners() {
        synchronized (handler) {
            while (registerListeners.size() > 0) {
                RegistrationManager.OnRegisterListener listener = registerListeners.get(0);
                PhoneManager.registrationManager().removeRegisterListener(listener);
                registerListeners.remove(0);
            }
        }
    }

    /**
     * Does nothing once the call is TERMINATED or FINISHED, so a repeated hang-up has no effect.
     */
    @Override
    public void hangUp() {
        if (state() != CallState.TERMINATED && state() != CallState.FINISHED) {
            // Stops any reconnecting tone before the timer is stopped. Both happen under the
            // handler lock, so a tick cannot start the tone again in between.
            synchronized (handler) {
                if (isActive) {
                    playRemindTone(false);
                }
                deactiveCall();
            }

            removeRegisterListeners();
            // An INITIAL call has sent nothing yet, so it is only removed locally and reported
            // finished with 200.
            if (state() == CallState.INITIAL) {
                PhoneManager.removeCall(this);
                setCallState(CallState.TERMINATED);
                Logger.d("remove call with INITIAL state");
                new AsyncCallbacksExecutor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable() {
                    @Override
                    public void run() {
                        if (null != telephonyCallback)
                            telephonyCallback.onFinished(SIP_OK, false);
                        if (null != globalTelephonyCallback)
                            globalTelephonyCallback.onFinished(SIP_OK, false);
                    }
                });
            } else {
                // The helper captured at construction may have been null. It is fetched again, and
                // if it is still missing the call is torn down locally with listeners notified and
                // the end broadcast sent.
                if (serviceHelper == null) {
                    serviceHelper = WtlInstance.getServiceHelper();

                    if (serviceHelper == null) {
                        PhoneManager.removeCall(this);
                        setCallState(CallState.TERMINATED);
                        Logger.w("remove call since service helper is null");
                        new AsyncCallbacksExecutor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable() {
                            @Override
                            public void run() {
                                if (null != telephonyCallback)
                                    telephonyCallback.onFinished(SIP_OK, false);
                                if (null != globalTelephonyCallback)
                                    globalTelephonyCallback.onFinished(SIP_OK, false);
                            }
                        });

                        sendCallEndBroadCast();
                        return;
                    }
                }

                // Computes the duration and collects final statistics only if the call was talking
                // and no duration exists yet. Statistics are skipped while on hold. Example:
                // connected at 10,000 ms, hung up at 75,500 ms, gives 65,500 / 1000 = 65 seconds.
                if (state() == CallState.TALK) {
                    if (0 == callDuration) {
                        callDuration = (SystemClock.elapsedRealtime() - connectedTime) / 1000;

                        if (!getMedia().isHold()) {
							updateMediaStatistics();
							getRTCPStatistics();
							sendRTCPXRStatistics();
						}
                    }
                }

                final int requestId = serviceHelper.createId();
                Intent request = serviceHelper.createIntent(WtlInstance.getContext(), new HangupActionCommand(this), requestId);

                // Registered before runRequest so the result is not missed. Result code 1 means
                // the hang-up failed, and the call is then removed and forced to TERMINATED.
                serviceHelper.addListener(new RcTelephonyServiceCallbackListener() {
                    @Override
                    public void onServiceCallback(int callbackRequestId, Intent intent, int resultCode, Bundle bundle) {
                        if (requestId == callbackRequestId) {
                            serviceHelper.removeListener(this);

                            if (resultCode == 1) {
                                PhoneManager.removeCall(RcTelephonyCall.this);
                                setCallState(CallState.TERMINATED);
                                Logger.w("remove call cause error with hangup happened, id: #" + getId());
                            }
                        }
                    }
                });
                serviceHelper.runRequest(requestId, request);

                // FINISHED is set right after dispatch, without waiting for the service. A later
                // onTerminated sees FINISHED and skips its own onFinished, so listeners are not
                // told twice.
                setCallState(CallState.FINISHED);
                RcPhoneManager.deleteIncomingCallNotification();
                RcPhoneManager.updateActiveCallsCounter();

                // A separate terminate command, dispatched after the hang-up command, regardless
                // of the call's earlier state.
                final int terminateRequestId = serviceHelper.createId();
                Intent terminateRequest = serviceHelper.createIntent(WtlInstance.getContext(), new TerminateCallActionCommand(), terminateRequestId);
                serviceHelper.runRequest(terminateRequestId, terminateRequest);

                new AsyncCallbacksExecutor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable() {
                    @Override
                    public void run() {
                        if (null != telephonyCallback)
                            telephonyCallback.onFinished(SIP_OK, false);
                        if (null != globalTelephonyCallback)
                            globalTelephonyCallback.onFinished(SIP_OK, false);
                    }
                });

                sendCallEndBroadCast();
            }
        }
    }

    /**
     * Synchronized together with setCallState, so readers on the timer, main and executor threads
     * see the latest state.
     */
    @Override
    public synchronized CallState state() {
        return callState;
    }

    @Override
    public void subscribe(TelephonyCallback telephonyCallback) {
        this.telephonyCallback = telephonyCallback;
    }

    @Override
    public void subscribeGlobal(TelephonyCallback telephonyCallback) {
        globalTelephonyCallback = telephonyCallback;
    }

    @Override
    public MediaControls getMedia() {
        return mediaControls;
    }

    public void setCallId(String callId) {
        callInfo.setCallId(callId);
    }

    public void setDisplayName(String name) {
        callInfo.setDisplayName(name);
    }

    public void setOutBoundProxy(String proxy) {
        callInfo().setOutBoundProxy(proxy);
    }

    /**
     * The call id is stored even if the call has already ended. Only a live call moves to TALK and
     * records connectedTime, which later gives the duration. onConfirmed is posted, not run
     * inline.
     */
    @Override
    public void onAccepted(final String callId) {
        Logger.v(String.format("onAccepted callback start, call #%d", getId()));

        callInfo.setCallId(callId);

        if (state() == CallState.FINISHED || state() == CallState.TERMINATED) {
            return;
        }

        setCallState(CallState.TALK);
        connectedTime = SystemClock.elapsedRealtime();
        handler.post(new Runnable() {
            @Override
            public void run() {
                new AsyncCallbacksExecutor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable() {
                    @Override
                    public void run() {
                        if (null != telephonyCallback)
                            telephonyCallback.onConfirmed();
                        if (null != globalTelephonyCallback)
                            globalTelephonyCallback.onConfirmed();
                    }
                });
            }
        });

        Logger.v(String.format("onAccepted callback stop, call #%d", getId()));
    }

    /**
     * A repeat with both local and remote media equal to the stored ones returns early, so the
     * media stream is not restarted. The early return happens before isHoldCompleted is set again.
     */
    @Override
    public void onMedia(final MediaInfo local, final MediaInfo remote, final int dscp_voice) {
        Logger.v(String.format("onMedia callback start, call #%d", getId()));

        if (mediaInfoLocal != null && local != null &&
                mediaInfoRemote != null & remote != null) {
            Logger.v("Old Local: %s Local: %s",
                    mediaInfoLocal.toString(),
                    local.toString());
            Logger.v("Old Remote: %s Remote: %s",
                    mediaInfoRemote.toString(),
                    remote.toString());

            if (mediaInfoLocal.equalWith(local) && mediaInfoRemote.equalWith(remote)) {
                Logger.v("Local media info and remote media info DO NOT change. No need to restart media stream ...");
                return;
            }
        }

        Logger.v("Voice DSCP: %d", dscp_voice);
        // The media details are stored and isHoldCompleted is set again before the ended-state
        // check, so getters see the latest values even for a call that has already ended.
        mediaInfoLocal = local;
        mediaInfoRemote = remote;
        this.dscp_voice = dscp_voice;
        isHoldCompleted = true;

        if (state() == CallState.FINISHED || state() == CallState.TERMINATED) {
            Logger.v(String.format("onMedia callback stop, call #%d, state: %s", getId(), callState.name()));
            return;
        }

        // Only the first media for a new call sets startTime and MEDIA_ROUTED. A call already in
        // TALK keeps its state.
        if (state() == CallState.IN_PROGRESS || state() == CallState.INITIAL) {
            startTime = SystemClock.elapsedRealtime();
            setCallState(CallState.MEDIA_ROUTED);
        }

        List<TelephonyCall> activeCalls = PhoneManager.activeCalls();
        // startAudio(true) only when this is the single active call and routing has not yet been
        // initialized. Any other case, including a second onMedia for a sole call, uses false.
        if (activeCalls.size() == 1 && !mediaControls.isMediaRouteInitialized()) {
            new AsyncCallbacksExecutor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable() {
                @Override
                public void run() {
                    PhoneManager.startAudio(true);
                    mediaControls.setMediaRouteInitialized(true);
                }
            });
        } else {
            new AsyncCallbacksExecutor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable() {
                @Override
                public void run() {
                    PhoneManager.startAudio(false);
                    mediaControls.setMediaRouteInitialized(true);
                }
            });
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                new AsyncCallbacksExecutor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable() {
                    @Override
                    public void run() {
                        Logger.v(String.format("execute onMedia callback start, call #%d, state: %s", getId(), callState.name()));
                        // The state is checked again inside the task because the call may end
                        // between posting and running. While on hold the media listener is
                        // skipped, but onMediaRouted still fires.
                        if (null != mediaListener && !getMedia().isHold()) {
                            if (state() == CallState.FINISHED || state() == CallState.TERMINATED) {
                                Logger.w(String.format("execute onMedia callback exit, call #%d, state: %s", getId(), callState.name()));
                                return;
                            }

                            // The listener runs while holding the monitor of the service helper
                            // object, serializing it with other code that locks the same object.
                            synchronized (WtlInstance.getServiceHelper()) {
                                mediaListener.onMedia(local, remote, dscp_voice);
                            }
                        }
                        Logger.d("RcTelephonyCall->onMedia() media listener finished");

                        if (null != telephonyCallback)
                            telephonyCallback.onMediaRouted();
                        if (null != globalTelephonyCallback)
                            globalTelephonyCallback.onMediaRouted();

                        Logger.v(String.format("execute onMedia callback finish, call #%d, state: %s", getId(), callState.name()));
                    }
                });
            }
        });

        Logger.v(String.format("onMedia callback stop, call #%d", getId()));
    }

    /**
     * Control-status events are dropped once the call has ended. Otherwise they are forwarded to
     * both listeners in order.
     */
    @Override
    public void onCallControlStatus(final String command, final int code, final String desc) {
        Logger.v(String.format("onCallControlStatus callback start, call #%d, command:%s, code:%d, desc:%s", getId(), command, code, desc));

        if (state() == CallState.FINISHED || state() == CallState.TERMINATED) {
            Logger.v(String.format("onCallControlStatus callback stop, call #%d, state: %s", getId(), callState.name()));
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                new AsyncCallbacksExecutor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable() {
                    @Override
                    public void run() {
                        if (null != telephonyCallback)
                            telephonyCallback.onCallControlStatus(command, code, desc);
                        if (null != globalTelephonyCallback)
                            globalTelephonyCallback.onCallControlStatus(command, code, desc);
                    }
                });
            }
        });

        Logger.v(String.format("onCallControlStatus callback stop, call #%d", getId()));
    }

    /**
     * Forwarded to both listeners whatever the call state is, unlike the other callbacks.
     */
    @Override
    public void onParkLocationResult(final int response) {
        Logger.v("onParkLocationResult callback start. Response: %d", response);

        handler.post(new Runnable() {
            @Override
            public void run() {
                new AsyncCallbacksExecutor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable() {
                    @Override
                    public void run() {
                        if (null != telephonyCallback) {
                            telephonyCallback.onParkLocationResult(response);
                        }

                        if (null != globalTelephonyCallback) {
                            globalTelephonyCallback.onParkLocationResult(response);
                        }
                    }
                });
            }
        });
    }

    /**
     * Stops the tone and timer and drops deferred registration actions first, then removes the
     * call. The remaining work is posted to the main thread in two runnables that run in posting
     * order.
     */
    @Override
    public void onTerminated(final int code, final String reason) {
        Logger.v(String.format("onTerminated callback start, call #%d", getId()));

        if (isActive) {
            playRemindTone(false);
        }
        deactiveCall();

        removeRegisterListeners();

        handler.post(new Runnable() {
            @Override
            public void run() {
                // Posted before the runnable that sets TERMINATED, and both go to the main looper,
                // so this still sees TALK when the call was talking. A duration already set by
                // hangUp is kept.
                if (state() == CallState.TALK) {
                    if (0 == callDuration) {
                        callDuration = (SystemClock.elapsedRealtime() - connectedTime) / 1000;

                        if (!getMedia().isHold()) {
							updateMediaStatistics();
							getRTCPStatistics();
							sendRTCPXRStatistics();
						}
                    }
                }
            }
        });

        PhoneManager.removeCall(this);
        Logger.i(String.format("terminate call with rcode = %d and reason: %s", code, reason));

		// Audio is stopped only when removing this call left no active calls.
		if (PhoneManager.activeCalls().size() == 0) {
			Logger.i("Stop audio because there is no active call");
            new AsyncCallbacksExecutor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable() {
                @Override
                public void run() {
                    PhoneManager.stopAudio();
                }
            });
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The state is captured before TERMINATED overwrites it. It decides both the media
                // teardown and the listener notification.
                CallState previousState = state();

                // Only calls that reached media routing or talk have media to tear down.
                if (previousState == CallState.TALK || previousState == CallState.MEDIA_ROUTED) {
                    final int requestId = serviceHelper.createId();
                    Intent request = serviceHelper.createIntent(WtlInstance.getContext(), new TerminateCallActionCommand(), requestId);
                    serviceHelper.runRequest(requestId, request);
                }

                setCallState(CallState.TERMINATED);
                RcPhoneManager.deleteIncomingCallNotification();
                RcPhoneManager.updateActiveCallsCounter();

                // A FINISHED call was already reported by hangUp, so onFinished is sent only for
                // calls that did not end locally.
                if (previousState != CallState.FINISHED) {
                    new AsyncCallbacksExecutor().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable() {
                        @Override
                        public void run() {
                            boolean isSwitchOver = false;
                            // A "Pickup" reason marks the end as a switch-over in the onFinished
                            // report. Any other reason reports false.
                            if (reason.equals("Pickup")) {
                                Logger.v("End a call because of call switch over");
                                isSwitchOver = true;
                            }

                            if (null != telephonyCallback) {
                                telephonyCallback.onFinished(code, isSwitchOver);
                            }
                            if (null != globalTelephonyCallback) {
                                globalTelephonyCallback.onFinished(code, isSwitchOver);
                            }
                        }
                    });
                }
            }
        });

        sendCallEndBroadCast();

        Logger.v(String.format("onTerminated callback stop, call #%d", getId()));
    }

    public void setOnMediaListener(OnMediaListener listener) {
        mediaListener = listener;
    }

    /**
     * Marking a call incoming also sets "to" to our own username. Marking it outgoing leaves "to"
     * unchanged.
     */
    public void setIncomingCall(boolean value) {
        callInfo.setIncoming(value);
        if (value) {
            callInfo.setTo(username);
        }
    }

    /**
     * Two call objects are equal when they carry the same id.
     */
    @Override
    public boolean equals(Object that) {
        return that != null && that instanceof RcTelephonyCall && ((RcTelephonyCall) that).id == id;
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public CallInfo callInfo() {
        return callInfo;
    }

    /**
     * Synchronized together with state(). It does not check transitions, so any state may follow
     * any other.
     */
    public synchronized void setCallState(CallState state) {
        callState = state;
        Logger.d(String.format("Call state changed on %s, #id=%d", state.name(), getId()));
    }

    /**
     * The transferred flag is set as soon as the command is dispatched, not when the service
     * reports a result. flip and park below do the same with their flags.
     */
    @Override
    public void transfer(final String target) {
        final int requestId = serviceHelper.createId();
        Intent request = serviceHelper.createIntent(WtlInstance.getContext(), new TransferActionCommand(target, this), requestId);
        serviceHelper.runRequest(requestId, request);
        callInfo.setTransfered(true);
    }

    @Override
    public void flip(final String target, final AsyncCommandResult result) {
        final int requestId = serviceHelper.createId();
        Intent request = serviceHelper.createIntent(WtlInstance.getContext(), new FlipActionCommand(target, this, result), requestId);
        serviceHelper.runRequest(requestId, request);
        callInfo.setFlipped(true);
    }

    @Override
    public void park(final AsyncCommandResult result) {
        final int requestId = serviceHelper.createId();
        Intent request = serviceHelper.createIntent(WtlInstance.getContext(), new ParkActionCommand(this, result), requestId);
        serviceHelper.runRequest(requestId, request);
        callInfo.setParked(true);
    }

    @Override
    public void parkToParkLocation(final String location, final AsyncCommandResult result) {
        final int requestId = serviceHelper.createId();
        Intent request = serviceHelper.createIntent(WtlInstance.getContext(),
                new ParkLocationActionCommand(this, location, result), requestId);
        serviceHelper.runRequest(requestId, request);
    }

    /**
     * The media controls' recording flag follows the request immediately, before the command's
     * result is known.
     */
    @Override
    public void record(boolean toRecord, final AsyncCommandResult result) {
        final int requestId = serviceHelper.createId();
        Intent request = serviceHelper.createIntent(WtlInstance.getContext(),
                new RecordActionCommand(toRecord, this, result), requestId);
        serviceHelper.runRequest(requestId, request);
        getMedia().setRecording(toRecord);
    }

    /**
     * Whatever the value, it only clears isHoldCompleted, pausing the reconnecting-tone check
     * until the next onMedia sets it again.
     */
    @Override
    public void setHold(boolean value) {
        isHoldCompleted = false;
    }

    @Override
    public long getCallStartTime() {
        return startTime;
    }

    @Override
    public String getPrcHeader() {
        return prcHeader;
    }

    public void setPrcHeader(String prcHeader) {
        this.prcHeader = prcHeader;
    }

    MediaInfo getMediaInfoLocal() {
        return mediaInfoLocal;
    }

    MediaInfo getMediaInfoRemote() {
        return mediaInfoRemote;
    }

    int getDscpVoice() {
        return dscp_voice;
    }

    @Override
    public int getVoiceQualityLevel() {
        return voiceQualityLevel;
    }

    /**
     * Example: sent 120, discarded 3, received 118 gives "{sent: 120, discarded: 3, recv: 118}".
     */
    @Override
    public String getNetworkInfoString() {
        return "{sent: " + networkSentCount + ", discarded: " + networkDiscardCount + ", recv: " + networkRecvCount + "}";
    }

    /**
     * Requests a fresh quality reading only while talking and not on hold. getVoiceQualityLevel
     * returns whatever setVoiceQualityLevel last stored, not the result of this request.
     */
    private void updateVoiceQualityState() {
        if (getMedia().isHold()) {
            return;
        }

        if (state() != CallState.TALK) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                final int requestId = serviceHelper.createId();
                Intent request = serviceHelper.createIntent(WtlInstance.getContext(), new GetVoiceQuality(RcTelephonyCall.this), requestId);
                serviceHelper.runRequest(requestId, request);
            }
        });
    }

    public void setVoiceStatus(boolean isNoVoice) {
        hasVoice = !isNoVoice;
    }

    @Override
    public boolean isPlayingTone() {
        return isPlayingTone;
    }

    /**
     * Posts a voice-status request. Its outcome is only visible once setVoiceStatus updates
     * hasVoice.
     */
    private void getVoiceStatus() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final int requestId = serviceHelper.createId();
                Intent request = serviceHelper.createIntent(WtlInstance.getContext(), new GetVoiceStatusActionCommand(RcTelephonyCall.this), requestId);
                serviceHelper.runRequest(requestId, request);
            }
        });
    }

    /**
     * Posted to the main thread so it can be called from the timer thread. true starts the remind
     * tone and false stops it.
     */
    public void playRemindTone(final boolean isEnable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final int requestId = serviceHelper.createId();
                Intent request = serviceHelper.createIntent(WtlInstance.getContext(), new PlayRemindToneActionCommand(isEnable), requestId);
                serviceHelper.runRequest(requestId, request);
            }
        });
    }

    /**
     * Dispatches a request and returns the current field right away. The result is whatever
     * setVBRStatus stored earlier, or null if it never ran.
     */
    @Override
    public String getVBRStatus() {
        final int requestId = this.serviceHelper.createId();
        Intent request = this.serviceHelper.createIntent(WtlInstance.getContext(), new GetVBRStatus(this), requestId);
        this.serviceHelper.runRequest(requestId, request);
        return VBRStatus;
    }

    public void setVBRStatus(String vbr) {
        VBRStatus = vbr;
    }

    public void setVoiceQualityLevel(int level) {
        voiceQualityLevel = level;
    }

    public void setNetworkInfo(long sentCount, long discardCount, long recvCount) {
        networkSentCount = sentCount;
        networkDiscardCount = discardCount;
        networkRecvCount = recvCount;
    }

    public void setVoiceQualityIndicator(boolean isHD) {
        is_hd = isHD;
    }

    @Override
    public boolean getVoiceQualityIndicator() {
        return is_hd;
    }

    @Override
    public MediaStatisticsInfo mediaStatisticsInfo() {
        return mediaStatisticsInfo;
    }

    /**
     * Returns "Unknown" when there is no local media or no codec description. Otherwise it returns
     * the MIME name in upper case, with "ILBC" rewritten to "iLBC". For example, "pcmu" becomes
     * "PCMU".
     */
    @Override
    public String getCodecName() {
        String audioCodecName = "Unknown";
        MediaInfo mediaInfoLocal = getMediaInfoLocal();
        if (mediaInfoLocal == null) {
            return "Unknown";
        }

        if (mediaInfoLocal.getCodecDescription() != null) {
            audioCodecName = getMediaInfoLocal().getCodecDescription().getMimeName().toUpperCase();

            if (audioCodecName.equals("ILBC")) {
                audioCodecName = "iLBC";
            }
        }

        return audioCodecName;
    }

    /**
     * A call counts as secured when the local connection names a non-empty crypto suite. With no
     * local media or no connection, the answer is false.
     */
    @Override
    public boolean isSecured() {
        boolean isSecured = false;

        MediaInfo mediaInfoLocal = getMediaInfoLocal();
        if (mediaInfoLocal == null) {
            return isSecured;
        }

        MediaConnectionInfo connection = mediaInfoLocal.getConnection();
        if (connection != null) {
            isSecured = connection.getSecure().getSuite().length() > 0;
        }

        return isSecured;
    }

    @Override
    public long getCallDuration() {
        return callDuration;
    }

    /**
     * Statistics are requested only while in TALK. In any other state a warning is logged and
     * nothing is sent. The two methods below follow the same rule.
     */
    @Override
    public void updateMediaStatistics() {
		if (!isConnected()) {
			Logger.w(String.format("call #%d is not established", getId()));
			return;
		}

		Logger.v(String.format("updateMediaStatistics call #%d", getId()));

        final int requestId = this.serviceHelper.createId();
        Intent request = this.serviceHelper.createIntent(WtlInstance.getContext(), new UpdateMediaStatisticsActionCommand(), requestId);
        this.serviceHelper.runRequest(requestId, request);
    }

    @Override
    public void getRTCPStatistics() {
		if (!isConnected()) {
			Logger.w(String.format("call #%d is not established", getId()));
			return;
		}

        // Registers this call with the phone manager before the statistics request is dispatched.
        PhoneManager.addUsingCall(this);

        final int requestId = serviceHelper.createId();
        Intent request = serviceHelper.createIntent(WtlInstance.getContext(), new GetRTCPStatisticsActionCommand(this), requestId);
        serviceHelper.runRequest(requestId, request);
    }

    @Override
    public void sendRTCPXRStatistics() {
        if (!isConnected()) {
            Logger.w(String.format("call #%d is not established", getId()));
            return;
        }

        final int requestId = serviceHelper.createId();
        // The report carries the role, call id, URIs, tags and session id as they are at the
        // moment of sending.
        Intent request = serviceHelper.createIntent(WtlInstance.getContext(),
                new SendRTCPXRActionCommand(
                        callInfo.Role(),
                        callInfo.callId(),
                        callInfo.toUri(),
                        callInfo.fromUri(),
                        callInfo.toTag(),
                        callInfo.fromTag(),
                        callInfo.getSessionId()), requestId);
        serviceHelper.runRequest(requestId, request);
    }

	@Override
	public boolean isConnected() {
		return state() == CallState.TALK;
	}

    @Override
    public boolean isCallFromGCM() {
        return callFrom == CallFrom.GCM;
    }

    public void setCallFrom(CallFrom from) {
        callFrom = from;
    }

    public void setAnswerParameter(String parameter) {
        answerParameter = parameter;
    }

    public String getAnswerParameter() {
        return answerParameter;
    }

    public boolean isInitialized() {
        return state() == CallState.INITIAL;
    }

    /**
     * While not registered, or while registration is running, the message is held in a register
     * listener. Otherwise it is posted to the main thread right away.
     */
    @Override
    public void sendSipMessage(final String to, final String message, final AsyncCommandResult asyncResult) {
        if (!PhoneManager.registrationManager().isRegistred() ||
                PhoneManager.registrationManager().isRegistrationInProgress()) {
            addRegisterListener(new RegistrationManager.OnRegisterListener() {
                @Override
                public void onRegisterComplete() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            PhoneManager.sendSipMessage(to, message, asyncResult);
                        }
                    });
                }
            });
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    PhoneManager.sendSipMessage(to, message, asyncResult);
                }
            });
        }
    }

    /**
     * True only when there is an active network and it reports itself available. A missing network
     * gives false.
     */
    private boolean checkNetworkStatus() {
        Context context = WtlInstance.getContext();
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    /**
     * Runs on the timer thread every second. It asks for a new voice status but decides on the
     * hasVoice value already stored, so it acts on the previous report. No voice starts the tone
     * and marks media as not recovered; voice present stops a playing tone and marks media as
     * recovered.
     */
    private void handleReconnectingTone() {
        if (getMedia().isHold() || !isHoldCompleted) {
            return;
        }

        if (state() != CallState.TALK) {
            return;
        }

        getVoiceStatus();

        try {
            if (!hasVoice) {
                // isActive is rechecked under the lock so the tone cannot start after deactiveCall
                // has stopped the timer.
                synchronized (handler) {
                    if (!isActive) {
                        return;
                    }
                    Logger.d("start to play reconnecting tone");
                    playRemindTone(true);
                    isPlayingTone = true;
                }
                RcSipWrapper.setMediaRecovered(false);
            } else {
                if (isPlayingTone) {
                    Logger.d("stop playing reconnecting tone");
                    playRemindTone(false);
                }
                isPlayingTone = false;
                RcSipWrapper.setMediaRecovered(true);
            }
        } catch (WtlException e) {
            Logger.w("Playing remind tone exception: " + e.getMessage());
        }
    }

    /**
     * Starts the timer at most once. It fires immediately and then every 1000 ms. updateCount
     * makes the quality poll run on every second tick, e.g. ticks 1, 2, 3, 4 poll at 2 and 4,
     * while the tone check runs on every tick.
     */
    @Override
    public void activeCall() {
        synchronized (handler) {
            if (!isActive) {
                Logger.d(String.format("Active call: %s", getId()));
                mediaStreamTick = new Timer();

                mediaStreamTick.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        updateCount++;
                        if (updateCount % 2 == 0) {
                            updateVoiceQualityState();
                            updateCount = 0;
                        }
                        handleReconnectingTone();
                    }
                }, 0, 1000);

                isActive = true;
            }
        }
    }

    /**
     * Cancels and purges the timer and clears the tone flag under the same lock. A second call
     * does nothing because isActive is already false.
     */
    @Override
    public void deactiveCall() {
        synchronized (handler) {
            if (isActive) {
                Logger.d(String.format("Deactive call: %s", getId()));
                mediaStreamTick.cancel();
                mediaStreamTick.purge();
                mediaStreamTick = null;
                isActive = false;
                isPlayingTone = false;
            }
        }
    }

    @Override
    public NetworkQualityReport getNetworkQualityReport() {
        return networkQualityReport;
    }

    @Override
    public void setNetworkQualityReport(NetworkQualityReport networkQualityReport) {
        this.networkQualityReport = networkQualityReport;
    }

    public String getReplacesCallId() {
        return replacesCallId;
    }

    public String getReplacesFromTag() {
        return replacesFromTag;
    }

    public String getReplacesToTag() {
        return replacesToTag;
    }

    /**
     * Stops the media stream before recovery unless the call is on hold. The stop request is
     * posted to the main thread.
     */
    @Override
    public void willStartRecovery() {
        Logger.v(String.format("willStartRecovery callback start, call #%d", getId()));

        if (!getMedia().isHold()) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    final int requestId = serviceHelper.createId();
                    Intent request = serviceHelper.createIntent(WtlInstance.getContext(),
                            new StopMediaStreamActionCommand(), requestId);
                    serviceHelper.runRequest(requestId, request);
                }
            });
        }

        Logger.v(String.format("willStartRecovery callback stop, call #%d", getId()));
    }

    /**
     * Nothing is sent unless the call id and both tags are non-empty. Otherwise two broadcasts go
     * out: one for this dialog and one for the replaced dialog, which carries whatever the
     * replaces fields hold, including empty strings.
     */
    private void sendCallEndBroadCast() {
        if (callInfo == null) {
            return;
        }

        if (callInfo.callId().isEmpty() ||
            callInfo.fromTag().isEmpty() ||
            callInfo.toTag().isEmpty()) {
            return;
        }

        Intent intent = new Intent(ACTION_CALL_END);
        intent.putExtra(PARAMETER_CALL_ID, callInfo.callId());
        intent.putExtra(PARAMETER_FROM_TAG, callInfo.fromTag());
        intent.putExtra(PARAMETER_TO_TAG, callInfo.toTag());
        WtlInstance.getContext().sendBroadcast(intent);

        Intent replacesIntent = new Intent(ACTION_CALL_END);
        replacesIntent.putExtra(PARAMETER_CALL_ID, replacesCallId);
        replacesIntent.putExtra(PARAMETER_FROM_TAG, replacesFromTag);
        replacesIntent.putExtra(PARAMETER_TO_TAG, replacesToTag);
        WtlInstance.getContext().sendBroadcast(replacesIntent);

        Logger.v("send call end broadcast %s", callInfo.callId());
    }

    /**
     * Only marks the call FINISHED, which makes a later hangUp do nothing and stops onTerminated
     * from reporting onFinished. No command is dispatched here.
     */
    @Override
    public void sendToVoiceMail() {
        setCallState(CallState.FINISHED);
    }

    /**
     * Runs the first Runnable it is given and ignores any others. Callers pair it with the serial
     * executor so callbacks run one after another in submission order.
     */
    public static class AsyncCallbacksExecutor extends AsyncTask<Runnable, Void, Void> {

        @Override
        protected Void doInBackground(Runnable... params) {
            if (params.length != 0) {
                params[0].run();
            }
            return null;
        }
    }
}
