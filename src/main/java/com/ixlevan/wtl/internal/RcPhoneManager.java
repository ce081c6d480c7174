/*
 * Connects the telephony client to a SIP wrapper (static RcSipWrapper calls) and to one
 * MediaEngine, and reports call counts and incoming calls as broadcasts. The calls are expected in
 * this order: init(context) stores the context and listens for audio-route and settings changes,
 * initUac and initME prepare signalling and media, then register, call or answer. call and answer
 * attach a media listener that rebinds and starts the stream once local and remote media info
 * arrive. Shared state is isInitedUac, the static canCheckIpv6 read by isUsingIpv6, and
 * mediaEngine, which is null until initME succeeds and again after dispose. Media switching and
 * teardown are queued on AsyncTask.SERIAL_EXECUTOR so they run one after another.
 */
package com.ixlevan.wtl.internal;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.ixlevan.webrtc.MediaEngine;
import com.ixlevan.webrtc.NativeWebRtcContextRegistry;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.AccountAuthority;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.CallingMode;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.sdp.MediaInfo;
import com.ixlevan.wtl.service.command.AsyncCommandResult;
import com.ixlevan.wtl.utils.AccountManagment;

import java.util.concurrent.atomic.AtomicInteger;

public class RcPhoneManager {
  
  private static final String TAG = "RcPhoneManager";
  private static final int LEVEL_FAILED = -1;
  private boolean isInitedUac = false;
  /**
   * Static, so it is shared by every instance. initUac sets it to true only when the UAC starts,
   * and initUac failure or disposeUac sets it to false. isUsingIpv6 reads it.
   */
  private static boolean canCheckIpv6 = false;
  /**
   * Main-looper handler shared by the media listener and updateActiveCallsCounter, so their
   * UI-side work runs on the main thread.
   */
  private static Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Each async SIP command gets incrementAndGet(), so ids for one instance start at 1 and increase
   * by one per command.
   */
  AtomicInteger internalId = new AtomicInteger();
  
  private Context context = null;
  private NativeWebRtcContextRegistry contextRegistry = null;
  private MediaEngine mediaEngine = null;
  
  private AudioManager audioManager = null;
  
  private AudioRouterChangeBroadcastReciever audioRouterChangeBroadcastReciever = null;
  Handler mHandler = new Handler(Looper.getMainLooper());
  /**
   * Registered in init on Settings.System.CONTENT_URI with descendants included, so it fires on
   * any system setting change, not only volume.
   */
  private ContentObserver mVolumeObserver = new ContentObserver(mHandler) {
    @Override
    public void onChange(boolean selfChange) {
      super.onChange(selfChange);
      Log.d(TAG, "Volume is changed");
      if(mediaEngine != null && context!=null)
      {
        WtlInstance.VolumeChangeEventBroadcast();
        final int currentGrade = mediaEngine.getCurrentVolGrade();
        final int builtinGrade = mediaEngine.VolGrade_Builtin(context);

        // The route is reapplied only when the engine's current grade differs from the built-in
        // grade. For example, current 3 against built-in 3 only broadcasts the event, while 5
        // against 3 also calls updateAudioSettings.
        if(currentGrade != builtinGrade)
        {
            updateAudioSettings();
        }
      }
    }
  };
  
  /**
   * Client application should initialize UAC with sip account password before
   * call or registration.
   * 
   * @param authority
   *          - authority data containing account information
   */
  public void initUac(AccountAuthority authority) {
    // Makes repeated calls harmless: once a UAC is up, this returns without changing proxies.
    // disposeUac must run first to re-init with other settings.
    if (isInitedUac) {
      Logger.d("UAC already inited");
      return;
    }
    try {
      // The primary or backup choice is made once, and all three proxy values below follow it, so
      // the primary IPv4 proxy is never mixed with the backup IPv6 proxy.
      boolean useDefaultProxy = AccountManagment.shouldUsePrimaryProxy(WtlInstance.getContext());
      String proxy = useDefaultProxy ? authority.getProxy() : authority.getBackupProxy();
      String proxyIpv6 = useDefaultProxy ? authority.getProxyIPv6() : authority.getBackupIpv6Proxy();
      // host is filled from the same getters as proxy, so it always equals proxy. It is separate
      // from authority.getHost(), which is also passed.
      String host = useDefaultProxy ? authority.getProxy() : authority.getBackupProxy();

      //if it is needed to use IPv6 Server.
      boolean isIpv6Enabled = AccountManagment.getPreferIpv6(WtlInstance.getContext());
      int result = RcSipWrapper
          .initUac(authority.getUsername(), authority.getPassword(), authority.getAuthorizationId(), authority.getHost(), proxy, proxyIpv6, host, authority.getTransport(),
              WtlInstance.getUserAgent(), authority.getBackupPort(), authority.getPrimaryTimerInterval(), authority.getBackupTimerInterval(),
                  authority.getDscpSignaling(),authority.getDscpVoice(), isIpv6Enabled);
      //If uac was initialized successfuly
      if (result > 0) {
        isInitedUac = true;
          //We enable IPv6 check. Now we can ask IsUsingIpv6 function.
        canCheckIpv6 = true;
      }
    } catch (WtlException e) {
      isInitedUac = false;
        //If some error occurred, we block IPv6 check.
      canCheckIpv6 = false;
      // Any WtlException from initUac is reported with this same port-conflict message, whatever
      // its cause.
      ErrorHandler.error("TCP port 5060 has already used by another app");
      Logger.w(TAG, "Init UAC, #error", e);
    }
  }
  
  /**
   * Attempt to dispose the UAC from memory if it is an initialized state.
   */
  public void disposeUac() {
    // The flags are cleared before the wrapper call, so the UAC reads as uninitialized even if
    // RcSipWrapper.disposeUac throws.
    isInitedUac = false;
      //We disable IPv6 check when we dispose it.
    canCheckIpv6 = false;
    try {
      RcSipWrapper.disposeUac();
    } catch (WtlException e) {
      Logger.w(TAG, "DISPOSE UAC, #error", e);
    }
  }

  /**
   * Initialize media engine. Client application should register context before
   * call.
   * 
   * @param context
   *          - UI thread context
   * @throws WtlException
   *           if the context is null.
   */
  public void init(Context context) throws WtlException {
    // The context and a new registry are stored before the null check, so a null argument still
    // replaces both fields before the exception is thrown.
    this.context = context;
    contextRegistry = new NativeWebRtcContextRegistry();
    if(context == null)
    {
      Logger.w("Context must be not null!" );
      throw new WtlException("Context must be not null!");
    }
    contextRegistry.register(context);
    audioManager = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE));
    
    audioRouterChangeBroadcastReciever = new AudioRouterChangeBroadcastReciever();
    IntentFilter intent = new IntentFilter();
    intent.addAction(WtlInstance.ACTION_VOIP_AUDIO_ROUTE_CHANGE);
    // This receiver and the settings observer stay registered until dispose unregisters them with
    // the same stored context.
    context.registerReceiver(audioRouterChangeBroadcastReciever, intent);
    ContentResolver mResolver = context.getContentResolver();
    mResolver.registerContentObserver(
            android.provider.Settings.System.CONTENT_URI,
            true, mVolumeObserver);

    Log.d(TAG, "start the volume observer");
  }
  
  /**
   * Builds the engine with the context stored by init, so init must run first. Once an engine
   * exists, this does nothing.
   */
  public void initME() {
    if (mediaEngine == null) {
      Logger.v("Initializing Media Engine");
      // The engine is stored before create(). If create or createMediaStream throws, the
      // half-built engine is disposed and cleared, so the next call builds it again.
      mediaEngine = new MediaEngine(context);

      try {
        mediaEngine.create();
        mediaEngine.createMediaStream();
        Logger.v("Media engine has been initialized successfully");
      } catch (WtlException e) {
        Logger.v("Failed to create media engine " + e.toString());
        PhoneManager.logInternalException(e);
        mediaEngine._dispose();
        mediaEngine = null;
      }
      
    }
  }

  /**
   * Client application should register IxleVan sip or pstn account before
   * placing any calls or make receive calls.
   * 
   * @param force
   *          true - to register again.
   */
  public void register(boolean force) {
    // While RcRegistrationManager has a proxy switch scheduled, register requests are dropped
    // silently rather than queued. Wrapper errors are logged and not rethrown.
    if (RcRegistrationManager.is_switching_proxy) {
      Logger.w("<TAS HA> -- Proxy switch is scheduled. Don't trigger register");
      return;
    }
    try {
      RcSipWrapper.register(force);
    } catch (WtlException e) {
      Logger.w(TAG, "REGISTER, #error", e);
    }
  }

  /**
   * Client application should unregister IxleVan sip or pstn account when
   * it no more use.
   */
  public void unregister() {
    // Same guard as register. Unregister is skipped during a scheduled proxy switch.
    if (RcRegistrationManager.is_switching_proxy) {
      Logger.w("<TAS HA> -- Proxy switch is scheduled. Don't trigger unregister");
      return;
    }
    try {
      RcSipWrapper.unregister();
    } catch (WtlException e) {
      Logger.w(TAG, "UNREGISTER, #error", e);
    }
  }

  /**
   * Invite call to destination number.
   * 
   * @param from
   *          - from SIP account
   * @param to
   *          - to phone number of destination
   * @param contactUri
   *          - contact Uri of the local RTP port
   * @param localRTPPort
   *          - local RTP port
   * @param rcCall
   *          - the call being placed.
   */
  public void call(String from, String to, String contactUri,
      int localRTPPort, RcTelephonyCall rcCall) {
    // Unlike the SIP-only methods, call fails fast with IllegalStateException when either the UAC
    // or the media engine is missing.
    if(!isInitedUac) {
      throw new IllegalStateException("UAC must be initialized first");
    }
    if(mediaEngine == null) {
      throw new IllegalStateException("MediaEngine must be inited first");
    }

    Logger.d(String.format("Start call, countryId: %s #port: %d", contactUri, localRTPPort));
    // The listener is attached before the invite, so it is already in place when the wrapper
    // starts the call flow.
    setMediaListener(rcCall);
    
    try {

      RcSipWrapper.invite(from, to, contactUri, localRTPPort, rcCall,
          rcCall.getId(), rcCall.getAnswerParameter(), rcCall.getReplacesCallId(), rcCall.getReplacesFromTag(), rcCall.getReplacesToTag());
      
      NetworkQualityReport report;
      int currentRate = 0;
      
      // With no quality report the rating stays 0. The rating reaches the engine only if invite
      // returned without throwing.
      report = rcCall.getNetworkQualityReport();
      if (report != null) {
        currentRate = report.getRating();
      }
      
      mediaEngine.setNetworkQualityRating(currentRate);
      
    } catch (WtlException e) {
      Logger.w(TAG, "CALL, #error", e);
    }
  }

  /**
   * Answer listener is called at the and of call flow when phone agreed on codec
   * and know remote RTP port.
   * 
   * @param localRTPPort
   * @param rcCall
   */
  public void answer(int localRTPPort,
      RcTelephonyCall rcCall) {

    // answer checks only the media engine. The UAC flag is not checked here, unlike in call.
    if(mediaEngine == null) {
      throw new IllegalStateException("MediaEngine must be inited first");
    }
    
    Logger.d(String.format("Start listen audio, #port: %d", localRTPPort));

    setMediaListener(rcCall);
    
    try {
      RcSipWrapper.answer(rcCall.getId(), localRTPPort);
    } catch (WtlException e) {
      Logger.w(TAG, "ANSWER, #error", e);
    }
  }

  /**
   * On each media event the listener stops the current stream if allowed, applies settings,
   * unbinds any bound stream and binds the new local and remote info. It then restores mute,
   * applies call settings and audio route, and starts the stream unless the call is on hold.
   */
  private void setMediaListener(final RcTelephonyCall call) {
    call.setOnMediaListener(new OnMediaListener() {
      @Override
      public void onMedia(MediaInfo local, MediaInfo remote, int dscpVoice) {
        if(mediaEngine == null)
        {
          Logger.w("onMedia(); Media engine not initialized.");
          return;
        }
        Logger.v("start onMediaListener()->onMedia(), call #" + call.getId());
        try {
      	  // A return of 0 means the stream may be stopped. Only the stop call depends on it, and
      	  // the log line after it runs either way.
      	  if(mediaEngine.canStopMediaStream() == 0)
      	  mediaEngine.callStopMediaStream();
          Logger.d("stopMediaStream() invoked");

        } catch (WtlException e) {
          Logger.e(TAG, "stopMediaStream error", e);
        }
        
        try {
          mediaEngine.setMediaSettings();
          Logger.d("setMediaSettings() invoked");
          // isBoundMediaStream returns 0 when a stream is bound. It is unbound first so that
          // bindMediaStream starts from an unbound engine.
          if(mediaEngine.isBoundMediaStream() == 0)
          {
            mediaEngine.unbindMediaStream();
            Logger.d("unbindMediaStream() invoked");
          }
          // The secure flag is true only when the stored account's media mode is SECURE.
          mediaEngine.bindMediaStream(
              local, remote, 
              AccountManagment.getAccount(WtlInstance.getContext()).getMediaMode().equals(AccountAuthority.MediaMode.SECURE),
              dscpVoice);
          // Posted to the main thread. When the call is muted, setMute is called again with the
          // same value so that mute is applied to the newly bound stream.
          handler.post(new Runnable() {

            @Override
            public void run() {
              if(call.getMedia().isMute()) {
                call.getMedia().setMute(call.getMedia().isMute());
              }
              
            }
          });
          mediaEngine.setMediaCallSettings();
      updateAudioSettings();
          // A held call is bound and configured but not started. The route is applied before and
          // after the start, so the route matches the started stream.
          if (!call.getMedia().isHold()) {
      	  mediaEngine.callStartMediaStream(call.callInfo().callId());
      	  }
          updateAudioSettings();
          Logger.d(String.format("Start send audio, #remote: %s", remote));

          Logger.v("stop onMediaListener()->onMedia(), call #" + call.getId());
        } catch (WtlException e) {
          Logger.e(TAG, "error setup mediaEngine", e);
        }
        catch(Exception e)
        {
          Logger.e(TAG, "error onMedia: context=" + WtlInstance.getContext(), e);
        }
      }
    });
  }
  
  public void setActiveCall(final RcTelephonyCall call) {
	  // Calls that have not started or have already ended are ignored, so their media info is
	  // never bound.
	  if(call.state() == CallState.INITIAL || 
			  call.state() == CallState.FINISHED ||
			  call.state() == CallState.TERMINATED)
	  {
		return;  
	  }
	  Logger.i("start setActiveCall on thread + " + Thread.currentThread().getName() + " " + call.getId());
      // The serial executor makes this rebind wait for any stop or rebind already queued by
      // terminateCall or earlier setActiveCall calls.
      AsyncTask<Runnable, Void, Void> executor = new RcTelephonyCall.AsyncCallbacksExecutor();
      executor.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable[] { new Runnable() {
          @Override 
          public void run() {
        	    if (mediaEngine == null) {
        	      return;
        	    }
        	    try {
        	      // Here the stop is unconditional, unlike in onMedia, because the engine is
        	      // always switched to the given call's stored media info.
        	      mediaEngine.callStopMediaStream();
        	      Logger.d("Stop current media stream");
        	      if(mediaEngine.isBoundMediaStream() == 0)
        	      {
        	        mediaEngine.unbindMediaStream();
        	        Logger.d("unbindMediaStream() invoked");
        	      }
        	      mediaEngine.bindMediaStream(call.getMediaInfoLocal(), call.getMediaInfoRemote(), 
        	              AccountManagment.getAccount(WtlInstance.getContext())
        	              .getMediaMode().equals(AccountAuthority.MediaMode.SECURE), call.getDscpVoice());
        	      Logger.d("Bind media stream");
        	      mediaEngine.callStartMediaStream(call.callInfo().callId());
        	      updateAudioSettings();
        	      Logger.d("Start media stream");
        	    } catch (WtlException e) {
                  Logger.e(TAG, "mediaEngine start media stream error", e);
        	    }
          }
          } }); 
  }

  /**
   * Transmit DTMF during phone call.
   * 
   * @param tones
   *          - tone to transmit
   */
  public void sendDtmf(String tones) {
    if(mediaEngine == null) {
      throw new IllegalStateException("MediaEngine must be inited first");
    }
    try {
      // A null tone string is skipped silently, while a missing engine still throws.
      if (tones != null) {
        mediaEngine.sendDtmf(tones);
      }
    } catch (WtlException e) {
      Logger.e(TAG, "mediaEngine sendDtmf error", e);
    }
  }

  public void sendSipMessage(String sipMessage, String to,
      AsyncCommandResult commandResult) {
    try {
      // The message carries a fresh id from internalId so that its async result can be told apart
      // from other commands.
      RcSipWrapper.sendSipMessage(sipMessage, to, commandResult, internalId.incrementAndGet());
    } catch (WtlException e) {
      Logger.w(TAG, "SEND SIP MESSAGE, #error: ", e);
    }

  }

  /**
   * Turn on mute phone conversation.
   * 
   * @param on
   */
  public void mediaControls(boolean on) {
    if(mediaEngine == null) {
      throw new IllegalStateException("MediaEngine must be inited first");
    }
    try {
      mediaEngine.setMute(on);
    } catch (WtlException e) {
      Logger.e(TAG, "mediaEngine.setMute error", e);
    }
  }

  /**
   * Hang up up call.
   * 
   * @param call
   * @return 0 if success
   */
  public int hangup(TelephonyCall call) {
    // Returns 0 when the wrapper accepted the hangup and 1 when it threw. The error itself is only
    // logged.
    try {
      RcSipWrapper.hangup(call.getId());
      return 0;
    } catch (WtlException e) {
      Logger.w(TAG, "HANGUP, #error", e);
      return 1;
    }
  }

  public void transfer(long callId, String destination) {
    try {
      RcSipWrapper.transfer(callId, destination);
    } catch (WtlException e) {
      Logger.w(TAG, "TRANSFER, #error", e);
    }
  }

  public void parkToParkLocation(long callId, String parkLocation, AsyncCommandResult commandResult) {
    try {
      RcSipWrapper.parkToParkLocation(callId,parkLocation,commandResult, internalId.incrementAndGet());
    } catch (WtlException e) {
      Logger.w(TAG, "Failed to park call to park location. Call ID: %d Park location %s", callId, parkLocation);
    }
  }

  /**
   * Put a call to hold
   * 
   * @param callId
   */
  public void hold(long callId,boolean hold,AsyncCommandResult commandResult){
    try {
      RcSipWrapper.hold(callId, hold,commandResult,internalId.incrementAndGet());
      // Only hold=true stops the local stream here. Resuming from hold does not restart the stream
      // in this method.
      if (hold) {
        Logger.i("StopMediaStream due to hold="+hold);
        mediaEngine.callStopMediaStream();
      }
    } catch (WtlException e) {
      Logger.w(TAG, "hold on call "+callId+"failed", e);
    }
  }

  public void record(long callId,boolean record,AsyncCommandResult commandResult){
    try {
      RcSipWrapper.record(callId, record,commandResult,internalId.incrementAndGet());
    } catch (WtlException e) {
      Logger.w(TAG, "record on call "+callId+"failed", e);
    }
  }

  public void flip(long callId,String destination,AsyncCommandResult commandResult){
    try {
      RcSipWrapper.flip(callId, destination,commandResult,internalId.incrementAndGet());
    } catch (WtlException e) {
      Logger.w(TAG, "flip on call "+callId+"failed", e);
    }
  }
  
  public void park(long callId,AsyncCommandResult commandResult){
    try {
      RcSipWrapper.park(callId, commandResult,internalId.incrementAndGet());
    } catch (WtlException e) {
      Logger.w(TAG, "flip on call "+callId+"failed", e);
    }
  }


  /**
   * Destructor method for object. Should be called when object need to finish
   * it life cycle.
   */
  public void dispose() {
    // Teardown order is UAC, then media engine, then context registry, then receiver and observer,
    // and finally the disposed flag on WtlInstance.
    disposeUac();
    if(mediaEngine != null) {
      mediaEngine._dispose();
      mediaEngine = null;
    }
    contextRegistry.unRegister();
    Logger.v("Dispose context from MediaEngine");
    
    // The receiver field is set to null after unregistering, so a second dispose skips both
    // unregister calls.
    if(context != null && audioRouterChangeBroadcastReciever != null)
    {
      context.unregisterReceiver(audioRouterChangeBroadcastReciever);
      audioRouterChangeBroadcastReciever = null;
      ContentResolver mResolver = context.getContentResolver();
      mResolver.unregisterContentObserver(mVolumeObserver);
    }
    WtlInstance.setPhoneManageDisposed(true);
    Logger.v("PhoneManager.dispose() success.");
  }
  
  /**
   * Returns false when no UAC has been started successfully since the last dispose or failure, or
   * when the wrapper query throws.
   */
  public static boolean isUsingIpv6() {
    boolean result = false;
      if(!canCheckIpv6){
          Logger.w(TAG, "Cannot check is using IPv6 from UAC. UAC not initialized");
      }
      else {
          try {
              result = RcSipWrapper.isUsingIpv6();
          } catch (WtlException e) {
              Logger.w(TAG, "IsUsingIPv6 #error", e);
          }
      }
    return result;
  }

  /**
   * Terminate the call.
   */
  public void terminateCall() {
    if(mediaEngine == null) {
      throw new IllegalStateException("MediaEngine must be inited first");
    }

    // Only calls that are not FINISHED or TERMINATED are counted. parksOnly stays true only when
    // no such call exists, and noActiveCall stays true when every such call is on hold.
    boolean noActiveCall = true;
    boolean parksOnly = true;
    
    for (TelephonyCall c : PhoneManager.calls()) {
      boolean callMayExistInServiceCallList = (c.state() != CallState.FINISHED) && (c.state() != CallState.TERMINATED);
      if (callMayExistInServiceCallList) {
        if (!c.getMedia().isHold() ) {      	  
          noActiveCall = false;
          parksOnly = false;
        } else {
            parksOnly = false;
        }
      }
    }
    
    // For example, one held live call and one FINISHED call give parksOnly false and noActiveCall
    // true, so only the stream is stopped and the bindings are kept. With no live calls, the full
    // teardown below runs.
    if (parksOnly) { 
      Logger.d("we need to stop media");
      AsyncTask<Runnable, Void, Void> executor = new RcTelephonyCall.AsyncCallbacksExecutor();

      executor.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable[] { new Runnable() {
        public void run() {
          Logger.v(String.format("execute stop media start."));

      	  try {
            if (mediaEngine != null) {
              mediaEngine.unsetMediaCallSettings();
              mediaEngine.callStopMediaStream();
              mediaEngine.unbindMediaStream();
            }
            // unsetMediaSettings is deferred 350 ms onto the main looper, so it runs after the
            // stop and unbind that have just completed on the executor.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            
              @Override
              public void run() {
            	try {
                  if (mediaEngine != null) {
                	mediaEngine.unsetMediaSettings();
                  }
            	} catch (WtlException e) {
            	  Logger.e(TAG, "mediaEngine.unsetMediaSettings error", e);
            	}
              }
            }, 350);
            // Queued behind the current task on the serial executor. Audio is stopped only if no
            // active calls remain when it runs, so a call that started in between keeps its audio.
            AsyncTask<Runnable, Void, Void> executor = new RcTelephonyCall.AsyncCallbacksExecutor();

            executor.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable[] { new Runnable() {
              public void run() {
                if (PhoneManager.activeCalls().size() == 0) {
                  PhoneManager.stopAudio();
                }
              }
          					
            }
            });
            
      	  } catch (WtlException e) {
      		Logger.e(TAG, "mediaEngine stop error", e);
      	  }
                			
          Logger.v(String.format("execute stop media finish."));
      	  }}});
      }
	  else if (noActiveCall) {
                AsyncTask<Runnable, Void, Void> executor = new RcTelephonyCall.AsyncCallbacksExecutor();

                executor.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Runnable[] { new Runnable() {
                  public void run() {
                // When every live call is held, the stream is stopped only if the engine reports
                // it can be stopped, and settings and bindings stay in place.
                if (mediaEngine != null && mediaEngine.canStopMediaStream() == 0) {
		  try {
                mediaEngine.callStopMediaStream();
		  } catch (WtlException e) {
                Logger.e(TAG, "mediaEngine.stopMediaStream error", e);
                	  }
                	  
                  }
                }}} );
            }

  }
  
  public void networkChage(boolean connected, int type) {
    try {
      RcSipWrapper.networkChange(connected, type);
    } catch (WtlException e) {
      Logger.w(TAG, "NETWORK CHANGE, #error", e);
    }
  }
  
  public void networkTypeChange(int type) {
    try {
      RcSipWrapper.networkTypeChange(type);
    } catch (WtlException e) {
      Logger.w("NETWORK TYPE CHANGE, #error", e);
    }
  }
  
  static void updateActiveCallsCounter() {
	AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        int totalNoCalls = 0;
        int onHoldCalls = 0;
        for (TelephonyCall call : PhoneManager.calls()) {
          // A call counts when it is INITIAL with a non-empty destination, or IN_PROGRESS,
          // MEDIA_ROUTED or TALK. Held calls among these are also counted separately.
          if (
              (call.state() == CallState.INITIAL && call.callInfo().to() != null && !call.callInfo().to().isEmpty())  
              || call.state() == CallState.IN_PROGRESS
              || call.state() == CallState.MEDIA_ROUTED
              || call.state() == CallState.TALK
             ) {
            totalNoCalls++;
            if (call.getMedia().isHold()) {
              onHoldCalls ++;
            }
          }
        }
    	// onHoldCalls never exceeds totalNoCalls, so this branch is taken exactly when
    	// totalNoCalls is 0. The zero counts are broadcast only after the calling mode is
    	// disabled, whether or not that succeeded.
    	if((totalNoCalls == 0) && (onHoldCalls == 0)) {
          handler.post(new Runnable() {
            public void run() {
              CallingMode mode = WtlInstance.mode();
              mode.disable(new CallingMode.OnCallingModeListener() {
                @Override
                public void onComlete(boolean success) {
                  Intent action = new Intent(WtlInstance.ACTION_VOIP_CALLS_NUMBER_CHANGED);
                  action.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_TOTAL, 0);
                  action.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_ON_HOLD, 0);
                  WtlInstance.getContext().sendBroadcast(action);
                  // Intent for ACTION_VOIP_NOTIFY_ALL_CALLS_TERMINATED sent in updateActiveCallsCounter
                }
              });
            }
          });
        } else {
          // For example, three counted calls with one held broadcast total 3 and on hold 1.
          Intent action = new Intent(WtlInstance.ACTION_VOIP_CALLS_NUMBER_CHANGED);
          action.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_TOTAL, totalNoCalls);
          action.putExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_ON_HOLD, onHoldCalls);
          WtlInstance.getContext().sendBroadcast(action);
        }
        // This depends on the size of the whole call list, not the counted calls, so a list that
        // still holds FINISHED calls does not send the all-terminated broadcast.
        if (PhoneManager.calls().size() == 0) {
          Intent action = new Intent(WtlInstance.ACTION_VOIP_NOTIFY_ALL_CALLS_TERMINATED);
          WtlInstance.getContext().sendBroadcast(action);
        }
        return null;
      }
    };
    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
  }
  
  /**
   * Null, FINISHED or TERMINATED calls send no notification.
   */
  public static void setIncomingCallNotification(final TelephonyCall call, final int callSize) {
    if (call == null ||
        call.state() == CallState.FINISHED || 
        call.state() == CallState.TERMINATED)
      return;
    AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... params) {
        int activeCalls = callSize;
        Intent action = new Intent(WtlInstance.ACTION_VOIP_NOTIFY_INCOMING_CALL);
        action.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, call.getId());
        // The start time is taken when the serial task runs, which can be later than when the
        // notification was requested.
        action.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_START_TIME, SystemClock.elapsedRealtime());
        Context ctx;
        try {
          ctx = WtlInstance.getContext();
          if (ctx != null)
            ctx.sendBroadcast(action);
        }
        catch(Exception e)
        {
          Logger.w("Failed to setIncomingCallNotification " + e.toString());
        }
        return null;
      }
    };
    task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
  }
  
  public static void deleteIncomingCallNotification() {
    Intent action = new Intent(WtlInstance.ACTION_VOIP_STOP_NOTIFY_INCOMING_CALL);
    WtlInstance.getContext().sendBroadcast(action);
  }
  
  public void stopSendingMediaStream() {
	  // The sending side is stopped only when the engine exists and reports that the stream can be
	  // stopped.
	  if(mediaEngine != null && mediaEngine.canStopMediaStream() == 0) {
		  try {
            mediaEngine.callStopSendingMediaStream();
		  } catch (WtlException e) {
            e.printStackTrace();
    	  }
      }
  }
  
  /**
   * Reapplies audio routing whenever the library's route-change broadcast arrives. init registers
   * it and dispose removes it.
   */
  private class AudioRouterChangeBroadcastReciever extends BroadcastReceiver {
    public AudioRouterChangeBroadcastReciever()
    {
    }
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (WtlInstance.ACTION_VOIP_AUDIO_ROUTE_CHANGE.equals(action)) {
        updateAudioSettings();
      }
    }
  } 
  
  public void getVoiceQuality(int[] rxLevel, boolean[] hasInboundVoice, int[] txLevel) throws WtlException {
    if(mediaEngine != null)
      mediaEngine.getVoiceQuality(rxLevel, hasInboundVoice, txLevel);
  }
  
  /**
   * Returns false when there is no engine or when the engine throws.
   */
  public boolean needToPlayTone() throws WtlException {
    boolean needToPlay = false;
    if(mediaEngine != null)
    {
      try{
        needToPlay = mediaEngine.needToPlayTone();
      }
      catch (Exception e) {
        // errors from the media engine are ignored
      }
    }
    return needToPlay;
  }
  
  public void playRemindTone(boolean needToPlay) throws WtlException {
    if(mediaEngine != null){
      try {
        mediaEngine.playRemindTone(needToPlay);
	} catch (Exception e) {
        // errors from the media engine are ignored
	}
   }
  }
  
  /**
   * Returns null when there is no engine or when the engine query fails.
   */
  public String getVBRStatus() {
    String jsonString = null;
    if(mediaEngine != null)
      try {
         jsonString = mediaEngine.getVBRStatus();
      } catch(Exception e) {
    	// errors from the media engine are ignored
      }
    return jsonString;
  }
  public void updateMediaStatistics() throws WtlException {
    if(mediaEngine != null)
      mediaEngine.updateMediaStatistics();

  }
  public void getRTCPStatistics(double[] values, int[]valLengths) throws WtlException {
    if(mediaEngine != null)
      mediaEngine.getRTCPStatistics(values, valLengths);
  }
  /**
   * Returns an empty string when no engine exists. Otherwise it returns the engine's result
   * unchanged.
   */
  public String getRTCPXRStatistics(int externLoss, String lossHappenTime, String summary, String inbound, String outbound, String other) throws WtlException {
	String xrCollectorUrl = "";
    if(mediaEngine != null)
      xrCollectorUrl = mediaEngine.getRTCPXRStatistics(externLoss, lossHappenTime, summary, inbound, outbound, other);
   
    return xrCollectorUrl;
  }
  public void sendRTCPXRStatistics(String message, String CallId) throws WtlException {
      try {
    	  // A null message is sent as an empty string, so the wrapper always receives a non-null
    	  // value for the given call id.
    	  if(message == null){
    		  RcSipWrapper.sendStatistics("", CallId);
    	  } else {
    		  RcSipWrapper.sendStatistics(message, CallId);
    	  }
      } catch (WtlException e) {
    	  Logger.w(TAG, "sendStatistics, #error", e);
      }
  }
  
  /**
   * Does nothing until both init and initME have run. Speakerphone takes priority, then Bluetooth
   * A2DP or a wired headset, then the built-in receiver.
   */
  public void updateAudioSettings() {	
    if (audioManager != null && mediaEngine != null) {
      try {
        // For example, with speakerphone on and a wired headset plugged in, speaker mode is chosen
        // because speakerphone is checked first.
        if(audioManager.isSpeakerphoneOn()) {
          Logger.d("AUDIO ROUTER CHANGE: setSpeakerMode");
          mediaEngine.setSpeakerMode(context);
        } else if (audioManager.isBluetoothA2dpOn()
            || audioManager.isWiredHeadsetOn()) {
          Logger.d("AUDIO ROUTER CHANGE: setHeadsetMode");
          mediaEngine.setHeadsetMode(context);
        } else {
          Logger.d("AUDIO ROUTER CHANGE: setBuiltinReciverMode");
          mediaEngine.setBuiltinReciverMode(context);
        }
      } catch (WtlException e) {
        Logger.e(TAG, "NETWORK CHANGE, #error", e);
	  }
    }
  }
  /**
   * Always returns 0.
   */
  public int GetAudioDeviceRef() {
    return 0;
  }
}
