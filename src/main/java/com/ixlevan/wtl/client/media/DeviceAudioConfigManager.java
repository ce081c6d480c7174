/*
 * Picks one of three echo-cancellation setups for the device when constructed, then answers
 * audio-processing questions from a per-device profile. The constructor creates a shared ECRecord
 * and three list parsers named "Builtin", "AEC" and "AECM", records CPU info, and checks the lists
 * in a fixed priority to choose a handler. The handler sets the static mode and builds a
 * DevicePolicy from one of three constant tables. Later getters read overrides from deviceProfile
 * and fall back to devicePolicy values when a field is null or unrecognized. The static fields are
 * shared, so constructing another manager replaces them for every caller.
 */
package com.ixlevan.wtl.client.media;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.ixlevan.webrtc.DeviceAECMSettings;
import com.ixlevan.webrtc.DigitalSoundProcessing;
import com.ixlevan.webrtc.DigitalSoundProcessing.AgcModes;
import com.ixlevan.webrtc.DigitalSoundProcessing.DeviceEchoCancellationMode;
import com.ixlevan.webrtc.DigitalSoundProcessing.NsModes;

public class DeviceAudioConfigManager {
	
	/**
	 * Tag for every Log.d call here, including those made from the inner DevicePolicy class.
	 */
	private static final String TAG="DevConfigDeviceAudio";
	
	/**
	 * These parsers are assigned by each constructor call and read by isAECM, isAEC and
	 * isBuiltinEC, so those methods throw NullPointerException until a manager has been
	 * constructed.
	 */
	public static ECDeviceListParser ecBuiltInListParser=null;
	public static ECDeviceListParser ecAECListParser=null;
	public static ECDeviceListParser ecAECMListParser=null;
	/**
	 * Profile read by every getter below; each constructor call replaces it with a new ECRecord
	 * before any list lookup uses it.
	 */
	public static ECRecord deviceProfile=null;
	
	/**
	 * Indexed by DeviceAECMode.ordinal() in dumpAudioConfig, so entry order must follow the enum's
	 * declaration order; a constant past the eighth entry would throw
	 * ArrayIndexOutOfBoundsException.
	 */
	private String []DeviceECModeStr={"DEVICE_BUILT_IN",
	        "WTL_AEC_VOIP_CALL",
	        "WTL_AEC_MEDIA",
	        "WTL_AECM_VOIP_CALL",
	        "WTL_AECM_MEDIA",
	        "LG_G3_AECM",
	        "GOOGLE_NEXUS_AECM",
	        "WTL_DEVICE_AEC_UNKNOWN"};
	
	/**
	 * Table copied into DevicePolicy for DEVICE_BUILT_IN: AGC is on in both directions, while
	 * noise suppression and the AECM flag are off.
	 */
	public class DevicePolicyBUILTINAEC
	{
		// Dig Sound Proc
		static final boolean  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_ = false;
		static final boolean  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_ = false;
		static final boolean  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_ = true;
		static final boolean  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_ = false;
		static final boolean  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_ = true;
		static final boolean  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_HIGHPASS_FILTER_ = false;
		static final int  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_EC_MODE_ = 2;
		static final int  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_MODE_ = 4;
		static final int  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_MODE_ = 1;
		static final int  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_MODE_= 0;
		static final int  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_MODE_ = 1;
		static final int  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_MODE_ = 2;
	}
	
	/**
	 * Table used for every mode other than DEVICE_BUILT_IN and WTL_AEC_VOIP_CALL, including the
	 * WTL_AECM_VOIP_CALL mode that AECMHandler passes; NS and AGC are on in both directions.
	 */
	public class DevicePolicyWTLAECM
	{
		// Dig Sound Proc
		static final boolean  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_ = false;
		static final boolean  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_ = true;
		static final boolean  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_ = true;
		static final boolean  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_ = true;
		static final boolean  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_ = true;
		static final boolean  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_HIGHPASS_FILTER_ = false;
		static final int  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_EC_MODE_ = 2;
		static final int  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_MODE_ = 4;
		static final int  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_MODE_ = 1;
		static final int  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_MODE_= 0;
		static final int  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_MODE_ = 1;
		static final int  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_MODE_ = 2;
	}
	/**
	 * Table for WTL_AEC_VOIP_CALL; it differs from the AECM table in three fields: the AECM flag
	 * is true, EC mode is 1, and receive-side AGC is off.
	 */
	public class DevicePolicyWTLAEC
	{
		// Dig Sound Proc
		static final boolean  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_ = true;
		static final boolean  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_ = true;
		static final boolean  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_ = true;
		static final boolean  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_ = true;
		static final boolean  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_ = false;
		static final boolean  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_HIGHPASS_FILTER_ = false;
		static final int  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_EC_MODE_ = 1;
		static final int  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_MODE_ = 4;
		static final int  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_MODE_ = 1;
		static final int  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_MODE_= 0;
		static final int  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_MODE_ = 1;
		static final int  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_MODE_ = 2;
	}
	
	/**
	 * Mutable holder whose initializers are overwritten for the twelve sound-processing fields by
	 * the constructor, while the codec fields keep their initial values; as an inner class it
	 * reads the outer DeviceECModeStr and TAG.
	 */
	public class DevicePolicy
	{
		// Dig Sound Proc
		public boolean  EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM = true;
		public boolean EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS = true;
		public boolean EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC = true;
		public boolean EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX = true;
		public boolean EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX = true;
		public boolean EXTRA_WTL_DIGITAL_SOUND_PROCESSING_HIGHPASS_FILTER = true;
		public int EXTRA_WTL_DIGITAL_SOUND_PROCESSING_EC_MODE = 1;
		public int EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_MODE=4;
		public int EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_MODE=1;
		public int EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_MODE=0;
		public int EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_MODE=1;
		public int EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_MODE=2;
		
		// VBR, FEC, and OPUS codec
		public boolean EXTRA_USE_OPUS=false;
		public boolean EXTRA_USE_OUTGOING_FEC=true;
		public boolean EXTRA_USE_INCOMING_FEC=true;
		public boolean EXTRA_USE_VBR=true;
		public boolean EXTRA_OPUS_SILK=false;
		public int EXTRA_OPUS_PACKET_LOSS=15;
		public boolean EXTRA_VBR_UI_LOG_ON_OFF=false;

		/**
		 * Only DEVICE_BUILT_IN and WTL_AEC_VOIP_CALL have their own branch; any other mode, for
		 * example WTL_AECM_MEDIA, falls into the AECM table.
		 */
		public DevicePolicy(DeviceEchoCancellationMode ecMode)
		{
			if (ecMode == DeviceEchoCancellationMode.DEVICE_BUILT_IN) {
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM = DevicePolicyBUILTINAEC.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS = DevicePolicyBUILTINAEC.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC = DevicePolicyBUILTINAEC.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX = DevicePolicyBUILTINAEC.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX = DevicePolicyBUILTINAEC.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_HIGHPASS_FILTER = DevicePolicyBUILTINAEC.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_HIGHPASS_FILTER_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_EC_MODE = DevicePolicyBUILTINAEC.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_EC_MODE_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_MODE = DevicePolicyBUILTINAEC.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_MODE_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_MODE = DevicePolicyBUILTINAEC.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_MODE_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_MODE =DevicePolicyBUILTINAEC.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_MODE_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_MODE = DevicePolicyBUILTINAEC.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_MODE_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_MODE = DevicePolicyBUILTINAEC.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_MODE_;
			}
			else if(ecMode == DeviceEchoCancellationMode.WTL_AEC_VOIP_CALL)
			{
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM = DevicePolicyWTLAEC.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS = DevicePolicyWTLAEC.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC = DevicePolicyWTLAEC.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX = DevicePolicyWTLAEC.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX = DevicePolicyWTLAEC.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_HIGHPASS_FILTER = DevicePolicyWTLAEC.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_HIGHPASS_FILTER_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_EC_MODE = DevicePolicyWTLAEC.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_EC_MODE_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_MODE = DevicePolicyWTLAEC.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_MODE_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_MODE = DevicePolicyWTLAEC.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_MODE_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_MODE =DevicePolicyWTLAEC.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_MODE_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_MODE = DevicePolicyWTLAEC.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_MODE_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_MODE = DevicePolicyWTLAEC.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_MODE_;
			}
			else
			{
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM = DevicePolicyWTLAECM.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS = DevicePolicyWTLAECM.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC = DevicePolicyWTLAECM.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX = DevicePolicyWTLAECM.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX = DevicePolicyWTLAECM.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_HIGHPASS_FILTER = DevicePolicyWTLAECM.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_HIGHPASS_FILTER_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_EC_MODE = DevicePolicyWTLAECM.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_EC_MODE_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_MODE = DevicePolicyWTLAECM.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_MODE_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_MODE = DevicePolicyWTLAECM.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_MODE_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_MODE =DevicePolicyWTLAECM.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_MODE_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_MODE = DevicePolicyWTLAECM.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_MODE_;
				EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_MODE = DevicePolicyWTLAECM.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_MODE_;				
			}
			// Logging here dereferences deviceProfile, so the outer constructor must create it
			// before any handler builds a policy.
			dumpAudioConfig();
		
		}
		private void dumpAudioConfig()
		{
			// Logs the static DeviceAECMode rather than the constructor's argument, which is why
			// each handler assigns the static before constructing the policy.
			Log.d(TAG, "EC mode=" + DeviceECModeStr[DeviceAECMode.ordinal()]);
			Log.d(TAG, "EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM=" + EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM);
			Log.d(TAG, "EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS=" + EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS);
			Log.d(TAG, "EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC=" + EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC);
			Log.d(TAG, "EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX=" + EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX);
			Log.d(TAG, "EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX=" + EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX);
			Log.d(TAG, "EXTRA_WTL_DIGITAL_SOUND_PROCESSING_HIGHPASS_FILTER=" + EXTRA_WTL_DIGITAL_SOUND_PROCESSING_HIGHPASS_FILTER);
			Log.d(TAG, "EXTRA_WTL_DIGITAL_SOUND_PROCESSING_EC_MODE=" + EXTRA_WTL_DIGITAL_SOUND_PROCESSING_EC_MODE);
			Log.d(TAG, "EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_MODE=" + EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_MODE);
			Log.d(TAG, "EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_MODE=" + EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_MODE);
			Log.d(TAG, "EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_MODE=" + EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_MODE);
			Log.d(TAG, "EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_MODE=" + EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_MODE);
			Log.d(TAG, "EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_MODE=" + EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_MODE);
			Log.d(TAG, "EXTRA_VBR_UI_LOG_ON_OFF=" + EXTRA_VBR_UI_LOG_ON_OFF);
			deviceProfile.dumpCurrentElement();
			MediaSettings.dumpMediaSetting();
		}
	}
	/**
	 * Stays DEVICE_BUILT_IN until a handler runs; getECMode exposes it statically to code without
	 * a manager reference.
	 */
	static  DeviceEchoCancellationMode DeviceAECMode =
			DigitalSoundProcessing.DeviceEchoCancellationMode.DEVICE_BUILT_IN;
	
	public static DeviceEchoCancellationMode getECMode()
	{
		return DeviceAECMode;
	}
	
	/**
	 * Result comes straight from the AECM parser's IsInList, given the shared profile and a new
	 * empty ECRecord.
	 */
	public boolean isAECM()
	{
		boolean isAECM=false;

		isAECM = ecAECMListParser.IsInList(deviceProfile, new ECRecord());
		return isAECM;
	}
	
	/**
	 * Same lookup as isAECM, against the AEC list.
	 */
	public boolean isAEC()
	{
		boolean isAEC=false;

		isAEC = ecAECListParser.IsInList(deviceProfile, new ECRecord());
		return isAEC;
	}
	
	/**
	 * Same lookup as isAECM, against the built-in list.
	 */
	public boolean isBuiltinEC()
	{
		boolean isBuiltin=false;
		isBuiltin = ecBuiltInListParser.IsInList(deviceProfile, new ECRecord());
		return isBuiltin;
	}
	
	/**
	 * Null only until the constructor finishes, because each branch there calls a handler; the
	 * mode getters dereference it without a check.
	 */
	public DevicePolicy devicePolicy=null;

	/**
	 * Supplies the CPU speed and core count and the high-end test used when choosing AEC.
	 */
	public DeviceAECMSettings aecmSettings = new DeviceAECMSettings();
	
	/**
	 * Order matters: the profile and parsers must exist before the is* lookups, and setCPUInfo
	 * runs before the branch that consults isHighEndDevice.
	 */
	public DeviceAudioConfigManager(Context ctx)
	{
		deviceProfile = new ECRecord();
		ecBuiltInListParser = new ECDeviceListParser("Builtin", ctx);
		ecAECListParser = new ECDeviceListParser("AEC", ctx);
		ecAECMListParser = new ECDeviceListParser("AECM", ctx);

		int cpu_hz = aecmSettings.getCPUHz();
		int cpu_cores=aecmSettings.getCPUCores();

		Log.d(TAG, "CPU MHz="+cpu_hz+" CPU cores="+cpu_cores);
		
		aecmSettings.setCPUInfo(cpu_hz, cpu_cores);
	
		// A device in the AECM list whose profile limits it to one call direction skips this
		// branch; for example a profile with direction "incoming" goes on to the built-in check,
		// and AECMWithDir decides for each call instead.
		if(isAECM() && !isIncomingCallOnly() && !isOutgoingCallOnly())
		{
			AECMHandler();
		}
		else if(isBuiltinEC())
		{
			BuiltinECHandler();
		}
		else if (isAEC() || aecmSettings.isHighEndDevice() || fastAudioTrack(ctx))
		{
			// Reached when the device is in the AEC list, counts as high-end, or reports
			// low-latency audio; fastAudioTrack is only queried when the two earlier tests are
			// false.
			AECHandler();
		}
		else
		{
			// Default when no list or hardware test applies.
			BuiltinECHandler();
		}
	}
	
	public void dumpWTLConfig()
	{
		// The check lets this run safely before a policy exists.
		if (devicePolicy != null) {
			devicePolicy.dumpAudioConfig();
		}
	}
	private void AECMHandler() {
		Log.d(TAG, "Echo Cancellation: Use AECM ");
		// The static is set first because the DevicePolicy constructor logs it through
		// dumpAudioConfig.
		DeviceAECMode = DigitalSoundProcessing.DeviceEchoCancellationMode.WTL_AECM_VOIP_CALL;
		devicePolicy = new DevicePolicy(DigitalSoundProcessing.DeviceEchoCancellationMode.WTL_AECM_VOIP_CALL);
	}

	private void AECHandler() {
		Log.d(TAG, "Echo Cancellation: Use AEC");
		DeviceAECMode = DigitalSoundProcessing.DeviceEchoCancellationMode.WTL_AEC_VOIP_CALL;
		devicePolicy = new DevicePolicy(DigitalSoundProcessing.DeviceEchoCancellationMode.WTL_AEC_VOIP_CALL);
	}

	private void BuiltinECHandler() {
		Log.d(TAG, "Echo Cancellation: Use Builtin");
		DeviceAECMode = DigitalSoundProcessing.DeviceEchoCancellationMode.DEVICE_BUILT_IN;
		devicePolicy = new DevicePolicy(DigitalSoundProcessing.DeviceEchoCancellationMode.DEVICE_BUILT_IN);
	}
	
	/**
	 * The -1 values are returned by the mode getters when processing is off; the strings are
	 * matched case-insensitively against profile fields.
	 */
	public static final int AGC_DISABLED = -1;
	public static final int NS_DISABLED = -1;
	public static final String DISABLED = "disabled";
	public static final String AGC_FIXED = "fixed";
	public static final String AGC_ADAPTIVE = "adaptive";

	public static final String NS_CONFERENCE = "conference";
	public static final String NS_LOW = "low";
	public static final String NS_MODERATE = "moderate";
	public static final String NS_HIGH = "high";
	public static final String NS_VERY_HIGH = "very high";
	
	public static final String AudioSource_opensles="opensles";
	public static final String AudioSource_os="os";
	
	public static final String CallDir_Incoming="incoming";
	public static final String CallDir_Outgoing="outgoing";
	
	/**
	 * Only "opensles", ignoring case, selects OpenSL ES; null or any other value gives "os", so
	 * "OpenSLES" yields opensles while "aaudio" yields os.
	 */
	public String getAudioSource()
	{
		String AudioSource=AudioSource_os;
		if (deviceProfile.getParserAudioSource() == null) {
			AudioSource = AudioSource_os;
		} else if (deviceProfile.getParserAudioSource().equalsIgnoreCase(AudioSource_opensles)) {
			AudioSource = AudioSource_opensles;
		} else if (deviceProfile.getParserAudioSource().equalsIgnoreCase(AudioSource_os))  {
			AudioSource = AudioSource_os;
		} else {
			AudioSource = AudioSource_os;
		}
		return AudioSource;
	}
	
	public boolean isIncomingCallOnly()
	{
		// Case-insensitive; null or any other direction string returns false.
		return (deviceProfile.getParserCallDir()!=null
				   && deviceProfile.getParserCallDir().equalsIgnoreCase(CallDir_Incoming));
	}
	
	public boolean isOutgoingCallOnly()
	{
		return (deviceProfile.getParserCallDir()!=null
				&& deviceProfile.getParserCallDir().equalsIgnoreCase(CallDir_Outgoing));
	}
	
	public boolean isEnabledAndroidCanceller()
	{
		// Enabled only for the text "true" in any case; null or values such as "yes" give false.
		boolean  enabled=false;
		if(deviceProfile.getParserAndroidCanceller() != null)
		{
			if("true".equalsIgnoreCase(deviceProfile.getParserAndroidCanceller()))
				enabled = true;
		}
		return enabled;
	}
	
	public boolean AECMWithDir(String dir)
	{
		// True only when the device is in the AECM list and restricted to the same direction as
		// dir; with profile direction "outgoing" and dir "incoming" it returns false. When the
		// first two tests hold, dir must not be null.
		if (isAECM()
				&& isIncomingCallOnly()
				&& dir.equalsIgnoreCase(CallDir_Incoming)) {
			return true;
		} else if (isAECM()
				&& isOutgoingCallOnly()
				&& dir.equalsIgnoreCase(CallDir_Outgoing)) {
			return true;
		}
		return false;
	}
	
	//Java Audio Process
	public boolean isJavaAudioProcess()
	{
		// True exactly when getAudioSource returns "os", which covers a null or unrecognized
		// profile value.
		String AudioSource = getAudioSource();
		
		if (AudioSource.equalsIgnoreCase(AudioSource_os) )
		{
			return true;
		}
		return false;
	}	
	
	public int getAudioSpeakerVolumeMax(){
		// Values 1 to 9 pass through and everything else becomes 10, so 7 stays 7 while 0 or 12
		// gives 10.
		return (deviceProfile.getParserSpeakerVolumeMax()>0 &&
			deviceProfile.getParserSpeakerVolumeMax()< 10) ?
				deviceProfile.getParserSpeakerVolumeMax():10;
	}
	
	public int getAudioBuiltinVolumeMax(){
		// Same clamp as the speaker maximum: 1 to 9 pass through, anything else becomes 10.
		return ( deviceProfile.getParserBuiltinVolumeMax()>0 && 
				deviceProfile.getParserBuiltinVolumeMax()< 10) ?
				deviceProfile.getParserBuiltinVolumeMax(): 10;
	}
	
	//Media Settings
	public int getNearEndDelay(){
	    // The profile value is looked up for the running SDK level; zero or negative falls back to
	    // 120 and logs it.
	    int nearEndDelay = deviceProfile.getNearEndDelay(Build.VERSION.SDK_INT);
	    if (nearEndDelay <= 0) {
	        nearEndDelay = 120;
	        Log.d(TAG, "nearEndDelay=" + nearEndDelay);
	    }
	    return nearEndDelay;
	}
	
	/**
	 * A null profile value uses the policy mode only if policy AGC is on, otherwise -1; "disabled"
	 * gives -1; any unrecognized string uses the policy mode even if the policy flag is off. With
	 * the built-in table a null value yields 1.
	 */
	public int getAgcMode() {
		String agc = deviceProfile.getAgcMode();
		int mode = AGC_DISABLED;
		if(agc == null){
			if (devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC) {
				mode = devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_MODE;
			}
		}
		else if(!agc.equalsIgnoreCase(DISABLED)){
			if (agc.equalsIgnoreCase(AGC_ADAPTIVE)) {
				mode = AgcModes.ADAPTIVE_DIGITAL.ordinal();
			} else if (agc.equalsIgnoreCase(AGC_FIXED)) {
				mode = AgcModes.FIXED_DIGITAL.ordinal();
			} else {
				mode = devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_MODE;
			}
		}
		return mode;
	}
	
	/**
	 * Same pattern as getAgcMode with receive-side NS fields; under the built-in table NS_RX is
	 * false, so a null value gives -1, while "high" gives the HIGH_SUPPRESSION ordinal.
	 */
	public int getRxNsMode() {
		String rxns = deviceProfile.getRxNsMode();
		int mode = NS_DISABLED;

		if (rxns == null) {
			if (devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX) {
				mode = devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_MODE;
			}
		} else if (!rxns.equalsIgnoreCase(DISABLED)) {
			if (rxns.equalsIgnoreCase(NS_CONFERENCE)) {
				mode = NsModes.CONFERENCE.ordinal();
			} else if (rxns.equalsIgnoreCase(NS_LOW)) {
				mode = NsModes.LOW_SUPPRESSION.ordinal();
			} else if (rxns.equalsIgnoreCase(NS_MODERATE)) {
				mode = NsModes.MODERATE_SUPPRESSION.ordinal();
			} else if (rxns.equalsIgnoreCase(NS_HIGH)) {
				mode = NsModes.HIGH_SUPPRESSION.ordinal();
			} else if (rxns.equalsIgnoreCase(NS_VERY_HIGH)) {
				mode = NsModes.VERY_HIGH_SUPPRESSION.ordinal();
			} else
				mode = devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_MODE;
		}

		return mode;
	}
	
	/**
	 * Transmit-side counterpart of getRxNsMode; under the built-in table a null value gives -1 and
	 * "low" gives the LOW_SUPPRESSION ordinal.
	 */
	public int getNsMode() {
		String ns = deviceProfile.getNsMode();
		int mode = NS_DISABLED;

		if (ns == null) {
			if (devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS) {
				mode = devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_MODE;
			}
		} else if (!ns.equalsIgnoreCase(DISABLED)) {
			if (ns.equalsIgnoreCase(NS_CONFERENCE)) {
				mode = NsModes.CONFERENCE.ordinal();
			} else if (ns.equalsIgnoreCase(NS_LOW)) {
				mode = NsModes.LOW_SUPPRESSION.ordinal();
			} else if (ns.equalsIgnoreCase(NS_MODERATE)) {
				mode = NsModes.MODERATE_SUPPRESSION.ordinal();
			} else if (ns.equalsIgnoreCase(NS_HIGH)) {
				mode = NsModes.HIGH_SUPPRESSION.ordinal();
			} else if (ns.equalsIgnoreCase(NS_VERY_HIGH)) {
				mode = NsModes.VERY_HIGH_SUPPRESSION.ordinal();
			} else
				mode = devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_MODE;
		}
		return mode;
	}

	/**
	 * Receive-side AGC follows getAgcMode's rules; under the AEC table AGC_RX is false, so a null
	 * profile value gives -1.
	 */
	public int getRxAgcMode() {
		String rxagc = deviceProfile.getRxAgcMode();
		int mode = AGC_DISABLED;

		if (rxagc == null) {
			if (devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX) {
				mode = devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_MODE;
			}
		} else if (!rxagc.equalsIgnoreCase(DISABLED)) {
			if (rxagc.equalsIgnoreCase(AGC_ADAPTIVE)) {
				mode = AgcModes.ADAPTIVE_DIGITAL.ordinal();
			} else if (rxagc.equalsIgnoreCase(AGC_FIXED)) {
				mode = AgcModes.FIXED_DIGITAL.ordinal();
			} else
				mode = devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_MODE;
		}

		return mode;
	}
	
	/**
	 * Returned unchanged from the profile, as are the low and mid values below.
	 */
	public int getAECMVolumeNone(){
		return deviceProfile.getAECMVolumeNone();		
	}
	
	public int getAECMVolumeLow(){
		return deviceProfile.getAECMVolumeLow();			
	}
	
	public int getAECMVolumeMid(){
		return deviceProfile.getAECMVolumeMid();
	}
	
	/**
	 * A null context returns false without logging; otherwise the answer is whether the package
	 * manager reports FEATURE_AUDIO_LOW_LATENCY.
	 */
	public boolean fastAudioTrack(Context ctx) {
		if (ctx == null)
			return false;

		boolean is_fat = ctx.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_AUDIO_LOW_LATENCY);
		Log.d(TAG, "Low Latency hardware=" + is_fat);
		return is_fat;
	}
}
