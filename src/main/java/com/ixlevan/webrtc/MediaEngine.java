/*
 * Wraps a native audio engine and drives it for a call. Java overloads turn DigitalSoundProcessing
 * enum modes into ordinals for private native setters, and setMediaSettings and unsetMediaSettings
 * apply or clear AGC, noise suppression, echo control and the high-pass filter from MediaSettings.
 * The headset, built-in receiver and speaker methods re-tune echo cancellation and noise
 * suppression for the audio route, using the static call_id to ask PhoneManager whether the call
 * is incoming. callStartMediaStream records that id, starts the native stream and a timer that
 * calls tickMediaStream every second. callStopMediaStream and _dispose cancel the timer under the
 * static lock; _dispose also tears down the native stream and engine.
 */
package com.ixlevan.webrtc;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.media.MediaSettings;
import com.ixlevan.wtl.internal.WtlException;
import com.ixlevan.wtl.sdp.MediaInfo;
import com.ixlevan.wtl.sdp.SecureInfo;

import java.util.Timer;
import java.util.TimerTask;

public class MediaEngine {
	public static native SecureInfo defaultSecure();
	
    /**
     * The enum overloads below pass mode.ordinal() to these natives, so the order of constants in
     * each DigitalSoundProcessing enum decides the int the native side gets; reordering or
     * inserting a constant changes every later value.
     */
    private native void setAgcMode(boolean enabled, int mode) throws WtlException;
    private native void setRxAgcMode(boolean enabled, int mode) throws WtlException;
    private native void setAgcConfig(int targetLevelDbOv, int digitalCompressionGaindB, boolean limiterEnable) throws WtlException;
    private native void setNsMode(boolean enabled, int mode) throws WtlException;
    private native void setRxNsMode(boolean enabled, int mode) throws WtlException;
    private native void setEcMode(boolean enabled, int mode) throws WtlException;
    private native void setAecmMode(int mode, boolean cngMode) throws WtlException;
    private native void dispose();
    public native void setNearEndDelay(int delayMs) throws WtlException;
    public native void setHighpassFilter(boolean enabled) throws WtlException;
 
    public native void create() throws WtlException;

    public native int GetVoicePlayerRef() throws WtlException;

    public native void bindMediaStream(MediaInfo local, MediaInfo remote, boolean vba, int callType) throws WtlException;
    public native int isBoundMediaStream() throws WtlException;
    public native void unbindMediaStream() throws WtlException;

    public native int canStopMediaStream();
    public native void createMediaStream() throws WtlException;
    public native void disposeMediaStream() throws WtlException;

    public native void setNetworkQualityRating(int nqr) throws WtlException;
    public native void tickMediaStream(boolean vbaLogEnabled, boolean networkLogEnabled, int rssi) throws WtlException;

    public native void getRTCPStatistics(double[] stats, int[] staticVal) throws WtlException;
    public native String getRTCPXRStatistics(int nType, String callID, String localtag, String remotetag, String brandname, String author) throws WtlException;
    public native void setMute(boolean enable) throws WtlException;
    public native void sendDtmf(String func) throws WtlException;
    public native void updateMediaStatistics() throws WtlException;
    public native void getVoiceQuality(int[] outVal, boolean[] outValcheck, int[] statics) throws WtlException;
    public native String getVBRStatus() throws WtlException;
    public native String getSendCodec();
    public native boolean needToPlayTone() throws WtlException;
    public native void playRemindTone(boolean bPlay) throws WtlException;

    private static final String TAG = "[RC][WTL]MediaEngine";

    private final Context context;
    /**
     * Static, so it is shared by every MediaEngine; it starts empty and is set only by
     * callStartMediaStream(String). The three route methods read it to ask PhoneManager whether
     * the call is incoming.
     */
    private static String call_id ="";
    /**
     * Holds at most one tick timer; it is replaced or cleared only while holding lock.
     */
    private Timer mediastreamTick = null;

    /**
     * Create a MediaEngine object
     */
    public MediaEngine(Context context) {
    	this.context = context;
    }

    public void setAgcMode(boolean enabled, DigitalSoundProcessing.AgcModes mode) throws WtlException {
    	setAgcMode(enabled, mode.ordinal());
    }
    public void setRxAgcMode(boolean enabled, DigitalSoundProcessing.AgcModes mode) throws WtlException {
    	setRxAgcMode(enabled, mode.ordinal());
    }

    public void setAgcConfig(DigitalSoundProcessing.AgcConfig config) throws WtlException {
    	setAgcConfig(config.targetLevelDbOv, config.digitalCompressionGaindB, config.limiterEnable);
    }


    public void setNsMode(boolean enabled, DigitalSoundProcessing.NsModes mode) throws WtlException {
    	setNsMode(enabled, mode.ordinal());
    }
    public void setRxNsMode(boolean enabled, DigitalSoundProcessing.NsModes mode) throws WtlException {
    	setRxNsMode(enabled, mode.ordinal());
    }


    public void setEcMode(boolean enabled, DigitalSoundProcessing.EcModes mode) throws WtlException {
    	setEcMode(enabled, mode.ordinal());
    }

    public void setAecmMode(DigitalSoundProcessing.AecmModes mode, boolean cngMode) throws WtlException {
    	setAecmMode(mode.ordinal(), cngMode);
    }


    /**
     * The timer is cancelled first so no tick reaches the native stream while it is being stopped.
     * The stop and unbind step has its own catch, so a failure there still lets disposeMediaStream
     * and dispose run.
     */
    public void _dispose() {
    	synchronized(lock) {
    		if(mediastreamTick != null) {
    			mediastreamTick.cancel();
    			mediastreamTick.purge();
    			mediastreamTick = null;
    		}
    	}
    	try
    	{
    		Logger.d("Stop active media stream");
    		// The stream is stopped only when canStopMediaStream returns 0, and unbound only when
    		// isBoundMediaStream then also returns 0.
    		if(this.canStopMediaStream() == 0){
    			this.stopMediaStream();
    			if(this.isBoundMediaStream() == 0) {
    				this.unbindMediaStream();	
    				Logger.d("Unbind active media stream");
    	   		}
    		}
    	}
    	catch (WtlException e)
    	{
    		Logger.e(TAG, "_dispose - stop and unbind media stream", e);
    	}

    	try
    	{
    		// The stream is disposed before the engine itself.
    		this.disposeMediaStream();
    		this.dispose();
    	}
    	catch (WtlException e)
    	{
    		Logger.e(TAG, "_dispose", e);
    	}

    	Logger.v("Dispose MediaEngine done");
    }    
    
    public void setmsNearEndDelay(int md) throws WtlException {
    	setNearEndDelay(md);
    }
    
    /**
     * Applies the transmit-side processing in order: AGC, NS, echo mode, then the AECM mode only
     * when the configured echo mode is AECM, then the high-pass filter and near-end delay.
     */
    public void setMediaSettings() throws WtlException
    {

    	boolean isAeon = MediaSettings.isAgcEnabled();
    	DigitalSoundProcessing.AgcModes MODE_AGC = MediaSettings.getAgcMode();
    	
    	boolean isNeon = MediaSettings.isNsEnabled();
    	DigitalSoundProcessing.NsModes MODE_NS = MediaSettings.getNsMode();
    	
    	boolean isEcon = MediaSettings.isAecmEnabled();
    	DigitalSoundProcessing.EcModes MODE_EC = MediaSettings.getEcMode();
    	 
    	// set basic setting
    	setAgcMode(isAeon, MODE_AGC);
    	setNsMode(isNeon, MODE_NS);
    	setEcMode(isEcon, MODE_EC);
    	
    	if(MediaSettings.getEcMode() == DigitalSoundProcessing.EcModes.AECM) {
        	boolean isComfortNoise = MediaSettings.isComfortNoise();
        	DigitalSoundProcessing.AecmModes acemMode = MediaSettings.getAecmMode();
        	setAecmMode(acemMode, isComfortNoise);    		
    	}
    	
    	boolean isHighPassFilter = MediaSettings.isHighpassFilter();
    	setHighpassFilter(isHighPassFilter);
    	
    	//Near-end delay
    	int nMs = MediaSettings.getNearEndDelay();
    	setmsNearEndDelay(nMs);
    	Log.d(TAG, "Set Near End Echo " + nMs + " done in Java");

    }
    
    //Use the specific voice mode to setting AEC/Denoise/AGC
    public void setHeadsetMode(Context context) throws WtlException
    {
    	// Outgoing-only restriction counts only on an outgoing call; e.g. outgoing-only set and an
    	// incoming call gives false, so with no incoming-only setting and the VoIP AEC app mode
    	// the AEC branch below is taken.
    	boolean outgoingOnly = MediaSettings.isAECMOutgoingCallOnly() && !PhoneManager.isIncomingCall(call_id);
    	boolean incomingOnly = MediaSettings.isAECMIncomingCallOnly() && PhoneManager.isIncomingCall(call_id);
    	boolean aec_voip = (MediaSettings.getECModeInApp() == DigitalSoundProcessing.DeviceEchoCancellationMode.WTL_AEC_VOIP_CALL)?true:false;
    	Log.d(TAG, "AudioRoute = Headset mode. outgoingOnly = " + outgoingOnly + " incomingOnly=" + incomingOnly + " aec_voip=" + aec_voip + " isIncomingCall=" + PhoneManager.isIncomingCall(call_id));

    	if(!outgoingOnly && !incomingOnly && aec_voip)
    	{
    		// TurnOnOffAEC runs before isAecmEnabled is read, so setEcMode gets the value read
    		// after the toggle; the same order holds in every branch below.
    		MediaSettings.TurnOnOffAEC(true);
    		setEcMode(MediaSettings.isAecmEnabled(), MediaSettings.getWTLAEC());
    		Log.d(TAG, "AudioRoute = Headset mode. AEC. Trun AEC On");
    	}
    	else
    	{
	    	// Without built-in AEC and with AECM enabled, the toggle is switched off and AECM is
	    	// set to the quiet earpiece/headset mode with low NS; with built-in AEC only NS is
	    	// lowered.
	    	if(!MediaSettings.isBuiltintAEC())
	    	{
	    		if(MediaSettings.isAecmEnabled())
	    		{
			    	MediaSettings.TurnOnOffAEC(false);
			    	setEcMode(MediaSettings.isAecmEnabled(), MediaSettings.getEcMode());
			    	setAecmMode(DigitalSoundProcessing.AecmModes.QUIET_EARPIECE_OR_HEADSET, MediaSettings.isComfortNoise());
			    	setNsMode(MediaSettings.isNsEnabled(),  DigitalSoundProcessing.NsModes.LOW_SUPPRESSION);
		            Log.d(TAG, "AudioRoute = headset mode. Set AECM off");			
	    		}	    		
	    	}
	    	else
	    	{
	            setNsMode(MediaSettings.isNsEnabled(), DigitalSoundProcessing.NsModes.LOW_SUPPRESSION);
	    	}
    	}
    }

    public void setBuiltinReciverMode(Context context) throws WtlException
    {
    	boolean outgoingOnly = MediaSettings.isAECMOutgoingCallOnly() && !PhoneManager.isIncomingCall(call_id);
    	boolean incomingOnly = MediaSettings.isAECMIncomingCallOnly() && PhoneManager.isIncomingCall(call_id);
    	boolean aec_voip = (MediaSettings.getECModeInApp() == DigitalSoundProcessing.DeviceEchoCancellationMode.WTL_AEC_VOIP_CALL)?true:false;
    	Log.d(TAG, "AudioRoute = Built-in receiver mode. outgoingOnly = " + outgoingOnly + " incomingOnly=" + incomingOnly + " aec_voip=" + aec_voip + " isIncomingCall=" + PhoneManager.isIncomingCall(call_id));

    	if(!outgoingOnly && !incomingOnly && aec_voip)
    	{
    		MediaSettings.TurnOnOffAEC(true);
    		setEcMode(MediaSettings.isAecmEnabled(), MediaSettings.getWTLAEC());
    		Log.d(TAG, "AudioRoute = Built-in receiver mode. AEC. Trun AEC On");
    	}
    	else
    	{	
			// Stores the volume grade so getCurrentVolGrade reports the value this branch last
			// used.
			currentVolGrade = VolGrade_Builtin(context);
			
			if(MediaSettings.IsUseJavaAudioDevice()) {
				Intent i_vol_live = new Intent(WtlInstance.ACTION_VOIP_VOLUME_CHANGE);
				context.sendBroadcast(i_vol_live);
			}		
			
			// Moderate NS is set before the grade is checked, so it applies even when no echo mode
			// matches.
			setNsMode(true,DigitalSoundProcessing.NsModes.MODERATE_SUPPRESSION);
			if(!MediaSettings.isBuiltintAEC())
			{	
				// Grades 1 to 4 select QUIET_EARPIECE_OR_HEADSET, LOUD_EARPIECE, SPEAKERPHONE and
				// LOUD_SPEAKERPHONE; any other grade leaves the echo settings unchanged.
				if(currentVolGrade == 1){// Set the AECM mode=QUIET_EARPIECE_OR_HEADSET mode
			    	MediaSettings.TurnOnOffAEC(false);
			    	setEcMode(MediaSettings.isAecmEnabled(), MediaSettings.getEcMode());
			    	setAecmMode(DigitalSoundProcessing.AecmModes.QUIET_EARPIECE_OR_HEADSET, MediaSettings.isComfortNoise());
			    	Log.d(TAG, "AudioRoute = Built-in receiver mode. Set AECM off");		    	
				}
				else if(currentVolGrade == 2){// Set the AECM mode=LOUD_EARPIECE mode
			    	MediaSettings.TurnOnOffAEC(true);
			    	setEcMode(MediaSettings.isAecmEnabled(), MediaSettings.getEcMode());
			    	setAecmMode(DigitalSoundProcessing.AecmModes.LOUD_EARPIECE, MediaSettings.isComfortNoise());
			    	Log.d(TAG, "AudioRoute = Built-in receiver mode. AECM mode=LOUD_EARPIECE. Trun AECM On");
				}
				else if(currentVolGrade == 3){ // Set the AECM mode=SPEAKERPHONE mode
		        	
			    	//turn on aecm
			    	MediaSettings.TurnOnOffAEC(true);
			    	setEcMode(MediaSettings.isAecmEnabled(), MediaSettings.getEcMode());
		        	setAecmMode(DigitalSoundProcessing.AecmModes.SPEAKERPHONE, MediaSettings.isComfortNoise());			    	
			    	Log.d(TAG, "AudioRoute = Built-in receiver mode. AECM mode=SPEAKERPHONE. Trun AECM On");
	
				}
				else if(currentVolGrade == 4){ // Set the AECM mode=LOUD_SPEAKERPHONE mode
		        	
			    	//turn on aecm
			    	MediaSettings.TurnOnOffAEC(true);
			    	setEcMode(MediaSettings.isAecmEnabled(), MediaSettings.getEcMode());
		        	setAecmMode(DigitalSoundProcessing.AecmModes.LOUD_SPEAKERPHONE, MediaSettings.isComfortNoise());			    	
			    	Log.d(TAG, "AudioRoute = Built-in receiver mode. AECM mode=LOUD_SPEAKERPHONE. Turn AECM On");
				}	    			
			}
			else
			{
		    	MediaSettings.TurnOnOffAEC(false);
		    	setEcMode(MediaSettings.isAecmEnabled(), MediaSettings.getEcMode());
		    	setAecmMode(DigitalSoundProcessing.AecmModes.QUIET_EARPIECE_OR_HEADSET, MediaSettings.isComfortNoise());				
		    	Log.d(TAG, "AudioRoute = Built-in receiver mode. Set AECM off");
			}
    	}
    }

    public void setSpeakerMode(Context context) throws WtlException
    {
    	boolean outgoingOnly = MediaSettings.isAECMOutgoingCallOnly() && !PhoneManager.isIncomingCall(call_id);
    	boolean incomingOnly = MediaSettings.isAECMIncomingCallOnly() && PhoneManager.isIncomingCall(call_id);
    	boolean aec_voip = (MediaSettings.getECModeInApp() == DigitalSoundProcessing.DeviceEchoCancellationMode.WTL_AEC_VOIP_CALL)?true:false;
    	Log.d(TAG, "AudioRoute = Speaker mode. outgoingOnly = " + outgoingOnly + " incomingOnly=" + incomingOnly + " aec_voip=" + aec_voip + " isIncomingCall=" + PhoneManager.isIncomingCall(call_id));

    	if(!outgoingOnly && !incomingOnly && aec_voip)
    	{
    		MediaSettings.TurnOnOffAEC(true);
    		setEcMode(MediaSettings.isAecmEnabled(), MediaSettings.getWTLAEC());
    		Log.d(TAG, "AudioRoute = Speaker mode. AEC. Trun AEC On");
    	}
    	else
    	{
			// The volume-change broadcast is sent when the Java audio device is used or the volume
			// needs adjusting.
			if (MediaSettings.IsUseJavaAudioDevice() || MediaSettings.isNeedAdjustVolume()) {
				Intent i_vol_live = new Intent(WtlInstance.ACTION_VOIP_VOLUME_CHANGE);
				context.sendBroadcast(i_vol_live);
			}		
			
	    	// With built-in AEC and no volume adjustment, the toggle is switched off and only
	    	// strong NS is set; otherwise AECM is switched on in LOUD_SPEAKERPHONE with moderate
	    	// NS.
	    	if(MediaSettings.isBuiltintAEC() && !MediaSettings.isNeedAdjustVolume())
	    	{
		    	MediaSettings.TurnOnOffAEC(false);
		    	setNsMode(true,DigitalSoundProcessing.NsModes.HIGH_SUPPRESSION);
	    	}
	    	else
	    	{
	        	//turn on aecm
		    	MediaSettings.TurnOnOffAEC(true);
	        	setNsMode(true,DigitalSoundProcessing.NsModes.MODERATE_SUPPRESSION);
		    	setEcMode(MediaSettings.isAecmEnabled(), MediaSettings.getEcMode());
	        	setAecmMode(DigitalSoundProcessing.AecmModes.LOUD_SPEAKERPHONE, MediaSettings.isComfortNoise());
		    	Log.d(TAG, "AudioRoute = Switch the audio mode to LOUD_SPEAKERPHONE mode. AECM on");
	    	}
    	}    	
    }

    /**
     * Receive-side counterpart of setMediaSettings; the receive NS uses the same enable flag as
     * transmit NS but its own receive mode.
     */
    public void setMediaCallSettings() throws WtlException
    {
	    boolean isAGCRXOn = MediaSettings.isAgcRxEnabled();
	    DigitalSoundProcessing.AgcModes acemRXMode = MediaSettings.getAgcRxMode();
	    setRxAgcMode(isAGCRXOn, acemRXMode);
	    
	    boolean isNeon = MediaSettings.isNsEnabled();
	    DigitalSoundProcessing.NsModes MODE_NS = MediaSettings.getNsRxMode();
	    setRxNsMode(isNeon, MODE_NS);
    }

    /**
     * Disables receive-side AGC and NS while passing their configured modes unchanged.
     */
    public void unsetMediaCallSettings() throws WtlException
    {
    	 
    	// set basic setting
    	setRxAgcMode(false, MediaSettings.getAgcRxMode());
    	setRxNsMode(false, MediaSettings.getNsRxMode());
    }


    /**
     * Turns off transmit AGC, NS, echo control and the high-pass filter; echo is disabled with the
     * AECM mode whatever mode was configured.
     */
    public void unsetMediaSettings() throws WtlException
    {
    	 
    	// set basic setting
    	setAgcMode(false, MediaSettings.getAgcMode());
    	setNsMode(false, MediaSettings.getNsMode());
    	setEcMode(false, DigitalSoundProcessing.EcModes.AECM);
    	setHighpassFilter(false);
    }

    public int VolGrade_Builtin(Context context) {
    	return DeviceAECMSettings.VolGrade_Builtin(context);
    }

    /**
     * Stays 0 until the built-in receiver route takes its non-VoIP-AEC branch.
     */
    int currentVolGrade = 0;
    public int getCurrentVolGrade() {
    	return currentVolGrade;
    }    
    
    /**
     * Reuses the last stored call_id, which is empty if no id was ever given.
     */
    public void callStartMediaStream() throws WtlException
    {
    	callStartMediaStream(call_id);
    }
    	
    public void callStartMediaStream(String callid) throws WtlException
    {
    	try {
    		// The id is stored first so route methods run during or after start see this call.
    		call_id = callid;
    		Log.d(TAG, "AudioRoute :set callid = " + call_id);
        	
			if(context !=null) {
				Intent i_vol_live = new Intent(WtlInstance.ACTION_VOIP_VOLUME_CHANGE);
				context.sendBroadcast(i_vol_live);
			}
    		startMediaStream();
    		
    		// Any earlier timer is cancelled before a new one is made, so repeated starts leave
    		// one tick timer. The timer waits 2000 ms, then runs every 1000 ms.
    		synchronized(lock) {
	    		if(mediastreamTick != null) {
	    			mediastreamTick.cancel();
	    			mediastreamTick.purge();
	    			mediastreamTick = null;
	    		}
    			mediastreamTick = new Timer();
    			mediastreamTick.schedule(new TimerTask() {
    				@Override
    				public void run() {
    					try
    					{
	    					int wifiSingnalLeve = WtlInstance.getWiFiSignalLevel();
	    					// fall back to LTE signal strength when no Wi-Fi level is available
	    					if(wifiSingnalLeve == -1) {
	    						wifiSingnalLeve = WtlInstance.getLTESignalStrength();
	    					}
    						// The first argument is always false here, so only the VBR UI log flag
    						// and the signal level vary per tick.
    						tickMediaStream(false, MediaSettings.getVBRUILog(),wifiSingnalLeve );
    					}
    					catch(WtlException e) {
    						
    					}
    				}
    			}, 2000,  1000);  			
    		}    		
    	}catch(WtlException e) {
    		throw e;
    	}
    }
    
    public void callStopMediaStream() throws WtlException
    {
    	try {
    		// The Wi-Fi signal listener is unregistered before the stream stops and the timer is
    		// cancelled.
    		WtlInstance.unregisterWiFiSignalLevel();
    		stopMediaStream();
    		synchronized(lock) {
    			if(mediastreamTick != null) {
    				mediastreamTick.cancel();
    				mediastreamTick.purge();
    				mediastreamTick = null;
    			}
    		}

    	}catch(WtlException e) {
    		throw e;
    	}
    }
    
    public void callStopSendingMediaStream() throws WtlException
    {
    	try {
    		stopSendingMediaStream();
    	}catch(WtlException e) {
    		throw e;
    	}
    }    
   
   private native void startMediaStream() throws WtlException;
   private native void stopSendingMediaStream() throws WtlException;
   private native void stopMediaStream() throws WtlException;
   
   /**
    * Static, so one lock guards the tick timer of every instance.
    */
   private static final Object lock = new Object();
    
}
