/*
 * Holds one process-wide set of audio settings in static fields: echo cancellation, noise
 * suppression and gain control for sent and received audio, Opus codec options, volume thresholds
 * and codec lists. initMediaSettings fills most of these fields. It reads SharedPreferences, falls
 * back to the device policy of a DeviceAudioConfigManager, and takes several values straight from
 * that manager's profile. The other static methods then read or overwrite whatever was last
 * stored. setSelectedCodecs consults useopus, so codec selection gives the intended result only
 * after initMediaSettings has set the Opus flag.
 */
package com.ixlevan.wtl.client.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixlevan.webrtc.DeviceAECMSettings;
import com.ixlevan.webrtc.DigitalSoundProcessing;
import com.ixlevan.webrtc.DigitalSoundProcessing.AecmModes;
import com.ixlevan.webrtc.DigitalSoundProcessing.AgcModes;
import com.ixlevan.webrtc.DigitalSoundProcessing.DeviceEchoCancellationMode;
import com.ixlevan.webrtc.DigitalSoundProcessing.EcModes;
import com.ixlevan.webrtc.DigitalSoundProcessing.NsModes;
import com.ixlevan.webrtc.RCWTLAudioManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Every field and method apart from the empty constructor is static, so all callers share one set
 * of values.
 */
public class MediaSettings
{
    /**
     * Single log tag used by every Log call in this class.
     */
    private static String TAG = "DevConfigMediaSet";

    private static boolean aecm;
    private static boolean ns;
    private static boolean agc;
    private static boolean agcRx;
    private static boolean nsRx;
    private static boolean limiter;
    private static boolean limiterRx;
    /**
     * comfortNoise starts true, while the other boolean processing flags start false.
     */
    private static boolean comfortNoise = true;
    /**
     * dsg, dsgRx, targetLevel and targetLevelRx start at 0. They change only through their
     * setters, because initMediaSettings never sets them.
     */
    private static int dsg;
    private static int dsgRx;
    private static int targetLevel;
    private static int targetLevelRx;
    private static boolean highpassFilter;
    /**
     * initMediaSettings replaces the AGC and NS modes only when the profile returns an index other
     * than -1; otherwise these defaults remain.
     */
    private static DigitalSoundProcessing.AgcModes agcMode = DigitalSoundProcessing.AgcModes.FIXED_DIGITAL;
    private static DigitalSoundProcessing.AgcModes agcRxMode = DigitalSoundProcessing.AgcModes.FIXED_DIGITAL;
    private static DigitalSoundProcessing.NsModes nsMode = DigitalSoundProcessing.NsModes.MODERATE_SUPPRESSION;
    private static DigitalSoundProcessing.NsModes nsRxMode = DigitalSoundProcessing.NsModes.MODERATE_SUPPRESSION;
    private static DigitalSoundProcessing.AecmModes aecmMode = DigitalSoundProcessing.AecmModes.SPEAKERPHONE;
    private static DigitalSoundProcessing.EcModes ecMode = DigitalSoundProcessing.EcModes.AECM;

    /**
     * Milliseconds; stays at the 120 ms default until initMediaSettings stores the profile value.
     */
    private static int msNearEndDelay = MediaSettings.DEFAULT_NEAR_END_ECHO_DELAY;
    private static boolean IsBuiltinAEC_=false;
    /**
     * Separate from ecMode: this holds the device-level DeviceEchoCancellationMode, read through
     * getECModeInApp, while ecMode holds the EcModes value read through getEcMode.
     */
    private static DeviceEchoCancellationMode ecMode_ = DeviceEchoCancellationMode.DEVICE_BUILT_IN;

    private static boolean IsOPUSEnable_ = false;
    private static boolean IsOutgoingFEC_ = true;
    private static boolean IsIncomingFEC_ = true;
    private static boolean IsVBR_ = true;
    private static boolean IsSilkOnly_ = false;
    /**
     * Percentage, per the setter's parameter; defaults to 15 until initMediaSettings reads the
     * preference or policy value.
     */
    private static int ExpectedPacketLoss_ = 15;
    private static boolean IsVBRUILog = false;
    /**
     * Preference keys that initMediaSettings reads, apart from EXTRA_OPUS_ON_OFF. The strings must
     * stay exactly as they are, because values already saved under an old key would no longer be
     * found.
     */
    public static final String EXTRA_WTL_DIGITAL_SOUND_PROCESSING_EC_MODE = "wtl_digital_sound_processing_ec_mode";
    public static final String EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_MODE = "wtl_digital_sound_processing_aecm_mode";
    public static final String EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM = "wtl_digital_sound_processing_aecm";
    public static final String EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS = "wtl_digital_sound_processing_ns";
    public static final String EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_MODE = "wtl_digital_sound_processing_ns_mode";
    public static final String EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC = "wtl_digital_sound_processing_agc";
    public static final String EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_MODE = "wtl_digital_sound_processing_agc_mode";
    public static final String EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX = "wtl_digital_sound_processing_agc_rx";
    public static final String EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX_MODE = "wtl_digital_sound_processing_agc_rx_mode";
    public static final String EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX = "wtl_digital_sound_processing_ns_rx";
    public static final String EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX_MODE = "wtl_digital_sound_processing_ns_rx_mode";
    public static final String EXTRA_WTL_DIGITAL_SOUND_PROCESSING_HIGHPASS_FILTER = "wtl_digital_sound_processing_hightpass_filter";
    public static final String EXTRA_OPUS_ON_OFF = "opus_on_off";
    public static final String EXTRA_OPUS_OUTGOING_FEC_ON_OFF = "opus_outgoing_fec_on_off";
    public static final String EXTRA_OPUS_INCOMING_FEC_ON_OFF = "opus_incoming_fec_on_off";
    public static final String EXTRA_OPUS_PACKET_LOSS = "opus_packet_loss";
    public static final String EXTRA_OPUS_SILK_ONLY_ON_OFF = "opus_silk_only_on_off";
    public static final String EXTRA_OPUS_VBR_ON_OFF = "opus_vbr_on_off";
    public static final String EXTRA_VBR_UI_LOG_ON_OFF = "vbr_ui_log_on_off";

    /**
     * All delay constants are in milliseconds.
     */
    public static final int DEFAULT_NEAR_END_ECHO_DELAY_OPUS = 130;//msec
    public static final int DEFAULT_NEAR_END_ECHO_DELAY_GOOGLE_NEXUS5 = 130;//msec
    public static final int DEFAULT_NEAR_END_ECHO_DELAY_GOOGLE_NEXUS6 = 500;//msec
    public static final int DEFAULT_NEAR_END_ECHO_DELAY_LG_G3 = 215;//msec
    public static final int DEFAULT_NEAR_END_ECHO_DELAY_SAMSUNG_LOW_END = 215;//msec

    public static final int DEFAULT_NEAR_END_ECHO_DELAY= 120;//msec
    
    public static final String AEC_CONFIG_FILE_NAME= "aec_echo_cancellation.json";
    public static final String BUILT_IN_CONFIG_FILE_NAME= "built_in_echo_cancellation.json";
    public static final String AECM_CONFIG_FILE_NAME= "aecm_echo_cancellation.json";
    public static final String BUILT_IN_LAST_MODIFIED_KEY= "BuiltInLastModified";
    public static final String BUILT_IN_CONFIG_KEY= "BuiltInConfig";
    public static final String AEC_LAST_MODIFIED_KEY= "AecLastModified";
    public static final String AEC_CONFIG_KEY= "AecConfig";
    public static final String AECM_LAST_MODIFIED_KEY= "AecmLastModified";
    public static final String AECM_CONFIG_KEY= "AecmConfig";
    
    /**
     * initMediaSettings sets each flag according to whether the matching parser on
     * DeviceAudioConfigManager reports the device as listed.
     */
    private static boolean ecBuiltInInCongFile = false;
    private static boolean ecAECInConfigFile = false;
    private static boolean ecAECMInConfigFile = false;

    /**
     * initMediaSettings also forwards this flag to
     * RCWTLAudioManager.setUseAndroidOSAudioProcessing, where true turns Android OS processing on.
     */
    private static boolean javaDevice = false; // if this is true, we will use Java audio process, by default if false, means to use native C audio process
    private static int max_speaker_mode_volume = 10;
    private static int max_builtin_mode_volume = 10;
    
    /**
     * codecs is the full supported list and selectedCodecs is the subset offered for use. The
     * getters return these live lists, so a caller's edits change the shared state.
     */
    private static List<Codec> codecs = new ArrayList<Codec>();
    private static List<Codec> selectedCodecs = new ArrayList<Codec>();

    private static boolean is_built_in = true; // read from profile if exist
	/**
	 * -1 means unset; isNeedAdjustVolume becomes true as soon as any of the three holds another
	 * value.
	 */
	private static int volume_mid = -1;
	private static int volume_low = -1;
	private static int volume_none = -1;
	/**
	 * -1 means unset; getEcDeviceMode uses the stored value only when it is above 0.
	 */
	private static int ecDeviceMode = -1;
	private static boolean aecm_incomingcall_only = false;
	private static boolean aecm_outgoingcall_only = false;
	private static boolean aecm_android_canceller = false;
    
    static {
        // Order is PCMU, PCMA, iLBC, OPUS.
        codecs.add(Codec.PCMU);
        codecs.add(Codec.PCMA);
        codecs.add(Codec.iLBC);
        codecs.add(Codec.OPUS);
        // A separate copy, so clearing selectedCodecs never empties codecs. Until
        // setSelectedCodecs runs, the selection includes OPUS whatever useopus returns.
        selectedCodecs = new ArrayList<Codec>(codecs);
    }

    public MediaSettings()
    {
    }

    /**
     * Inside initMediaSettings only the aecm value set here survives, because the later profile
     * lookups rewrite ns and agc.
     */
    public static void setSettings(boolean aecm, boolean ns, boolean agc)
    {
        MediaSettings.aecm = aecm;
        MediaSettings.ns = ns;
        MediaSettings.agc = agc;
    }

    public static void setSettingsRx(boolean nsRx, boolean agcRx)
    {
        MediaSettings.nsRx = nsRx;
        MediaSettings.agcRx = agcRx;
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public static List<Codec> getCodecs()
    {
        return codecs;
    }

    public static List<Codec> getSelectedCodecs()
    {
        return selectedCodecs;
    }

    /**
     * The array is sized to the list, and replacing elements in it does not alter selectedCodecs.
     */
    public static Codec[] getSelectedCodecAsArray()
    {
        return selectedCodecs.toArray(new Codec[selectedCodecs.size()]);
    }

    // OPUS is only kept when it is enabled for this device
    public static void setSelectedCodecs(List<Codec> codecs)
    {
        // The argument is read after this clear, so it must be a different list from
        // selectedCodecs. For example, passing getCodecs() keeps PCMU, PCMA and iLBC, and adds
        // OPUS only if useopus() is true.
        selectedCodecs.clear();

        for (Codec codec : codecs)
        {
        		// Matching is by title, ignoring case, so any codec titled "opus" or "OPUS" is
        		// filtered; every other codec is kept in its original order.
        		if("opus".equalsIgnoreCase(codec.getTitle())){
        			if(useopus()){
        				selectedCodecs.add(codec);
        			}
        		}else{
        			selectedCodecs.add(codec);
        		}
        }
    }

    public static void setAgcStatus(boolean agc)
    {
        MediaSettings.agc = agc;
    }

    public static void setRxNsStatus(boolean nsRx)
    {
        MediaSettings.nsRx = nsRx;
    }

    public static void setNsStatus(boolean ns)
    {
        MediaSettings.ns = ns;
    }

    public static void setRxAgcStatus(boolean agcRx)
    {
        MediaSettings.agcRx = agcRx;
    }

    public static boolean isAgcEnabled()
    {
        return agc;
    }

    public static boolean isNsEnabled()
    {
        return ns;
    }

     public static boolean isAecmEnabled()
    {
        return aecm;
    }

    public static boolean isAgcRxEnabled()
    {
        return agcRx;
    }

    public static boolean isNsRxEnabled()
    {
        return nsRx;
    }

    public static AgcModes getAgcMode()
    {
        return agcMode;
    }

    public static void setAgcMode(AgcModes agcMode)
    {
        MediaSettings.agcMode = agcMode;
    }

    public static AgcModes getAgcRxMode()
    {
        return agcRxMode;
    }

    public static void setAgcRxMode(AgcModes agcRxMode)
    {
        MediaSettings.agcRxMode = agcRxMode;
    }

    public static NsModes getNsMode()
    {
        return nsMode;
    }

    public static void setNsMode(NsModes nsMode)
    {
        MediaSettings.nsMode = nsMode;
    }

    public static NsModes getNsRxMode()
    {
        return nsRxMode;
    }

    public static void setNsRxMode(NsModes nsRxMode)
    {
        MediaSettings.nsRxMode = nsRxMode;
    }

    public static AecmModes getAecmMode()
    {
        return aecmMode;
    }

    public static void setAecmMode(AecmModes aecmMode)
    {
        MediaSettings.aecmMode = aecmMode;
    }

    public static boolean isComfortNoise()
    {
        return comfortNoise;
    }

    public static void setComfortNoise(boolean comfortNoise)
    {
        MediaSettings.comfortNoise = comfortNoise;
    }

    public static boolean isLimiter()
    {
        return limiter;
    }

    public static void setLimiter(boolean limiter)
    {
        MediaSettings.limiter = limiter;
    }

    public static boolean isLimiterRx()
    {
        return limiterRx;
    }

    public static void setLimiterRx(boolean limiterRx)
    {
        MediaSettings.limiterRx = limiterRx;
    }

    public static int getDsg()
    {
        return dsg;
    }

    public static void setDsg(int dsg)
    {
        MediaSettings.dsg = dsg;
    }

    public static int getDsgRx()
    {
        return dsgRx;
    }

    public static void setDsgRx(int dsgRx)
    {
        MediaSettings.dsgRx = dsgRx;
    }

    public static int getTargetLevel()
    {
        return targetLevel;
    }

    public static void setTargetLevel(int targetLevel)
    {
        MediaSettings.targetLevel = targetLevel;
    }

    public static int getTargetLevelRx()
    {
        return targetLevelRx;
    }

    public static void setTargetLevelRx(int targetLevelRx)
    {
        MediaSettings.targetLevelRx = targetLevelRx;
    }

    public static boolean isHighpassFilter()
    {
        return highpassFilter;
    }

    public static void setHighpassFilter(boolean highpassFilter)
    {
        MediaSettings.highpassFilter = highpassFilter;
    }

    /**
     * Software echo-canceller choice, set from the stored EC-mode preference index; distinct from
     * setECMode/getECModeInApp below.
     */
    public static EcModes getEcMode() {
        return ecMode;
    }

    public static void setEcMode(EcModes ecMode) {
        MediaSettings.ecMode = ecMode;
    }
    
    /**
     * Writes the same aecm flag as the first argument of setSettings, which isAecmEnabled reads.
     */
    public static void TurnOnOffAEC(boolean aec)
    {
    	MediaSettings.aecm=aec;
    }
    
    public static void setNearEndDelay(int delay){
    	msNearEndDelay=delay;
    }

    public static int getNearEndDelay(){
    	return msNearEndDelay;
    }
    
	public static void setUseopus(boolean able) {
		IsOPUSEnable_ = able;
	}
	
	public static boolean useopus(){
		return IsOPUSEnable_;
	}

	public static void setUseOutgoingFEC(boolean able) {
		IsOutgoingFEC_ = able;
	}
	
	public static boolean useOutgoingFEC(){
		return IsOutgoingFEC_;
	}	
	
	public static void setUseIncomingFEC(boolean able) {
		IsIncomingFEC_ = able;
	}
	
	public static boolean useIncomingFEC(){
		return IsIncomingFEC_;
	}
	
	public static void setUseVBR(boolean able) {
		IsVBR_ = able;
	}
	
	public static boolean useVBR(){
		return IsVBR_;
	}

	public static void setUseSilkOnly(boolean able) {
		IsSilkOnly_ = able;
	}
	
	public static boolean useSilkOnly(){
		return IsSilkOnly_;
	}	

	
	public static void setExpectedPacketLoss(int percent) {
		ExpectedPacketLoss_ = percent;
	}
	
	public static int getExpectedPacketLoss(){
		return ExpectedPacketLoss_;
	}		

	
	public static void setVBRUILog(boolean status) {
		IsVBRUILog = status;
	}
	
	public static boolean getVBRUILog(){
		return IsVBRUILog;
	}	
	
	/**
	 * Stores the device-level mode; not the same field as setEcMode.
	 */
	public static void setECMode(DeviceEchoCancellationMode mode) {
		ecMode_ = mode;
	}
	
	public static DeviceEchoCancellationMode getECModeInApp(){
		return ecMode_;
	}	
	
	/**
	 * Both getters return fixed constants and ignore stored state.
	 */
	public static EcModes getWTLAEC(){
		return EcModes.AEC;
	}
	
	public static EcModes getWTLAECM(){
		return EcModes.AECM;
	}

	public static void setECBuiltInInCongFile(boolean status) {
		ecBuiltInInCongFile = status;
	}
	
	public static boolean getECBuiltInInCongFile(){
		return ecBuiltInInCongFile;
	}
	
	public static void setAECInConfig(boolean status) {
		ecAECInConfigFile = status;
	}
	
	public static boolean getAECInConfig(){
		return ecAECInConfigFile;
	}
	
	public static void setAECMInConfig(boolean status) {
		ecAECMInConfigFile = status;
	}
	
	public static boolean getAECMInConfig(){
		return ecAECMInConfigFile;
	}

	public static void setIsJavaDevice(boolean status) {
		javaDevice = status;
		Log.d(TAG,"JavaAP:"+"setIsJavaDevice="+javaDevice);
	}
	
	/**
	 * Logs on every call, including the call made from dumpMediaSetting.
	 */
	public static boolean IsUseJavaAudioDevice(){
		Log.d(TAG,"JavaAP:"+"IsUseJavaAudioDevice="+javaDevice);
		return javaDevice;
	}
	
	public static void setMaxSpeakerModeVolume(int volume) {
		max_speaker_mode_volume = volume;
	}
	
	public static void setMaxBuiltinModeVolume(int volume) {
		max_builtin_mode_volume = volume;
	}

	public static int getMaxSpeakerModeVolume() {
		return max_speaker_mode_volume;
	}
	
	public static int getMaxBuiltinModeVolume() {
		return max_builtin_mode_volume;
	}
	
	public static void setBuiltintAEC(boolean status){
		is_built_in = status;
	}
	
	public static boolean isBuiltintAEC(){
		return is_built_in;
	}

	public static void setAECMVolumeNone(int volume){
		volume_none=volume;
	}
	
	public static int getAECMVolumeNone(){
		Log.d(TAG,"getAECMVolumeNone="+volume_none);
		return volume_none;
	}

	public static void setAECMVolumeLow(int volume){
		volume_low=volume;
	}
	
	public static int getAECMVolumeLow(){
		Log.d(TAG,"getAECMVolumeLow="+volume_low);
		return volume_low;
	}

	public static void setAECMVolumeMid(int volume){
		volume_mid=volume;
	}
	
	public static int getAECMVolumeMid(){
		Log.d(TAG,"getAECMVolumeMid="+volume_mid);
		return volume_mid;
	}
	
	/**
	 * Example: volume_low = 3 with the other two at -1 returns true; all three at -1 returns
	 * false.
	 */
	public static boolean isNeedAdjustVolume(){
		if(volume_low!=-1 || volume_mid!=-1 || volume_none!=-1){
			return true;
		}
		
		return false;
	}
	
	public static void setECDeviceMode(int mode){
		ecDeviceMode = mode;
	}	
	
	public static int getEcDeviceMode(){
		// A stored mode of 0 or -1 is ignored, and a new DeviceAECMSettings is asked on each call
		// instead. initMediaSettings stores the profile value, so a profile mode of 0 still falls
		// through to this path.
		return ecDeviceMode>0 ? ecDeviceMode:new DeviceAECMSettings().getECDeviceMode();
	}

	public static boolean isAECMIncomingCallOnly() {
		return aecm_incomingcall_only;
	}

	public static void setAECMIncomingCallOnly(boolean aecmWithIncoming) {
		aecm_incomingcall_only = aecmWithIncoming;
	}

	public static boolean isAECMOutgoingCallOnly() {
		return aecm_outgoingcall_only;
	}

	public static void setAECMOutgoingCallOnly(boolean aecmWithOutgoing) {
		aecm_outgoingcall_only = aecmWithOutgoing;
	}
	
	public static void setAECMAndroidCanceller(boolean enable){
		aecm_android_canceller = enable;
	}
	
	public static boolean getAECMAndroidCanceller(){
		return aecm_android_canceller;
	}
	
	/**
	 * Several getters used here log on their own, so one call writes four extra log lines besides
	 * the summary. Unset thresholds print as "Volume<-1".
	 */
	public static String dumpMediaSetting(){
		String info="JavaAudioDevice="+IsUseJavaAudioDevice()+"\nECModeInApp = "+getECModeInApp()+"\nisBuiltintAEC = "+isBuiltintAEC()+"\nnearEndDelay="+getNearEndDelay()+"\nisNeedAdjustVolume = "+isNeedAdjustVolume()+"\nNot Apply AECM if Volume<"+getAECMVolumeNone()+"\nApply AECM Low if Volume<"+getAECMVolumeLow()
				+"\nApply AECM MID if Volume<"+getAECMVolumeMid()+"\nMaxSpeakerVolume="+getMaxSpeakerModeVolume()+"\nMaxBuiltinReciverVolume="+getMaxBuiltinModeVolume()+"\n";
		Log.d(TAG,info);
		
		return info;
	}
	
	public static void initMediaSettings(Context context) {
        // With a null context, nothing is loaded and every field keeps its current value.
        if (context == null) {
            Log.e(TAG, "The context is null. Cannot init media settings");
        } else {
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            DeviceAudioConfigManager devproflieMgr = new DeviceAudioConfigManager(context);
            // These static parsers are queried only after the DeviceAudioConfigManager constructor
            // above has run.
            setECBuiltInInCongFile(DeviceAudioConfigManager.ecBuiltInListParser.IsInList(null, new ECRecord()));
            setAECInConfig(DeviceAudioConfigManager.ecAECListParser.IsInList(null, new ECRecord()));
            setAECMInConfig(DeviceAudioConfigManager.ecAECMListParser.IsInList(null, new ECRecord()));

            // Each saved preference wins; when a key is absent, the device policy field of the
            // same name supplies the default.
            setSettings(sharedPref.getBoolean(EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM,
                            devproflieMgr.devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM),
                    sharedPref.getBoolean(EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS,
                            devproflieMgr.devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS),
                    sharedPref.getBoolean(EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC,
                            devproflieMgr.devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC));
            setSettingsRx(sharedPref.getBoolean(EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX,
                            devproflieMgr.devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_NS_RX),
                    sharedPref.getBoolean(EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX,
                            devproflieMgr.devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AGC_RX));
            setHighpassFilter(sharedPref.getBoolean(EXTRA_WTL_DIGITAL_SOUND_PROCESSING_HIGHPASS_FILTER,
                    devproflieMgr.devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_HIGHPASS_FILTER));

            // The stored int is used as an ordinal into values(). A saved or default index outside
            // 0 to length-1 throws ArrayIndexOutOfBoundsException, and reordering the enum
            // constants changes which mode a saved index selects.
            MediaSettings.setEcMode(DigitalSoundProcessing.EcModes.values()[sharedPref.getInt(EXTRA_WTL_DIGITAL_SOUND_PROCESSING_EC_MODE,
                    devproflieMgr.devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_EC_MODE)]);
            MediaSettings.setAecmMode(DigitalSoundProcessing.AecmModes.values()[sharedPref.getInt(EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_MODE,
                    devproflieMgr.devicePolicy.EXTRA_WTL_DIGITAL_SOUND_PROCESSING_AECM_MODE)]);

            // The AGC and NS flags written by setSettings and setSettingsRx above are rewritten
            // here. Each of the four profile lookups turns its flag on and picks the mode at the
            // returned index, or turns it off when the lookup returns -1.
            int status = devproflieMgr.getAgcMode();
            if (status != -1) {
                setAgcStatus(true);
                setAgcMode(DigitalSoundProcessing.AgcModes.values()[status]);
            } else {
                setAgcStatus(false);
            }


            status = devproflieMgr.getRxAgcMode();
            if (status != -1) {
                setRxAgcStatus(true);
                setAgcRxMode(DigitalSoundProcessing.AgcModes.values()[status]);
            } else {
                setRxAgcStatus(false);
            }

            status = devproflieMgr.getNsMode();
            if (status != -1) {
                setNsStatus(true);
                setNsMode(DigitalSoundProcessing.NsModes.values()[status]);
            } else {
                setNsStatus(false);
            }

            status = devproflieMgr.getRxNsMode();
            if (status != -1) {
                setRxNsStatus(true);
                setNsRxMode(DigitalSoundProcessing.NsModes.values()[status]);
            } else {
                setRxNsStatus(false);
            }

            //OPUS
            devproflieMgr.devicePolicy.EXTRA_USE_OPUS =
                    (devproflieMgr.aecmSettings.getCPUCores() >= 4 || (devproflieMgr.aecmSettings.getCPUCores() >= 2 && devproflieMgr.aecmSettings.getCPUHz() >= 1500));
            // Opus is enabled with at least 4 cores, or with at least 2 cores and getCPUHz() of at
            // least 1500. For example, 2 cores at 1400 gives false, and 4 cores at any speed gives
            // true. The result is written back into the device policy, and the opus_on_off
            // preference is not consulted.
            Log.d(TAG, "OPUS is enabled=" + devproflieMgr.devicePolicy.EXTRA_USE_OPUS);
            setUseopus(devproflieMgr.devicePolicy.EXTRA_USE_OPUS);
            // The remaining Opus options follow the same pattern: the saved preference first, then
            // the device-policy default.
            setUseOutgoingFEC(sharedPref.getBoolean(EXTRA_OPUS_OUTGOING_FEC_ON_OFF, devproflieMgr.devicePolicy.EXTRA_USE_OUTGOING_FEC));
            setUseIncomingFEC(sharedPref.getBoolean(EXTRA_OPUS_INCOMING_FEC_ON_OFF, devproflieMgr.devicePolicy.EXTRA_USE_INCOMING_FEC));
            setUseVBR(sharedPref.getBoolean(EXTRA_OPUS_VBR_ON_OFF, devproflieMgr.devicePolicy.EXTRA_USE_VBR));
            setUseSilkOnly(sharedPref.getBoolean(EXTRA_OPUS_SILK_ONLY_ON_OFF, devproflieMgr.devicePolicy.EXTRA_OPUS_SILK));
            setExpectedPacketLoss(sharedPref.getInt(EXTRA_OPUS_PACKET_LOSS, devproflieMgr.devicePolicy.EXTRA_OPUS_PACKET_LOSS));
            setVBRUILog(sharedPref.getBoolean(EXTRA_VBR_UI_LOG_ON_OFF, devproflieMgr.devicePolicy.EXTRA_VBR_UI_LOG_ON_OFF));

            // The same profile EC device mode goes to RCWTLAudioManager and to this class.
            // getEcDeviceMode still falls back to a fresh lookup when that mode is not above 0.
            RCWTLAudioManager.setECDeviceMode(devproflieMgr.aecmSettings.getECDeviceMode());
            setECDeviceMode(devproflieMgr.aecmSettings.getECDeviceMode());

            // Device-level mode comes from a static getter on the manager, not from preferences.
            setECMode(DeviceAudioConfigManager.getECMode());
            setIsJavaDevice(devproflieMgr.isJavaAudioProcess());
            setMaxSpeakerModeVolume(devproflieMgr.getAudioSpeakerVolumeMax());
            setMaxBuiltinModeVolume(devproflieMgr.getAudioBuiltinVolumeMax());
            setBuiltintAEC(devproflieMgr.isBuiltinEC());
            // Replaces the 120 ms default with the profile's value.
            setNearEndDelay(devproflieMgr.getNearEndDelay());

            // Profile thresholds; if all three come back as -1, isNeedAdjustVolume stays false.
            setAECMVolumeNone(devproflieMgr.getAECMVolumeNone());
            setAECMVolumeLow(devproflieMgr.getAECMVolumeLow());
            setAECMVolumeMid(devproflieMgr.getAECMVolumeMid());
            // The direction strings "incoming" and "outgoing" select which one-way AECM flag each
            // call fills.
            setAECMIncomingCallOnly(devproflieMgr.AECMWithDir("incoming"));
            setAECMOutgoingCallOnly(devproflieMgr.AECMWithDir("outgoing"));
            setAECMAndroidCanceller(devproflieMgr.isEnabledAndroidCanceller());

            // Must run after setIsJavaDevice above, so the Java path turns Android OS audio
            // processing on and the native path turns it off.
            if (IsUseJavaAudioDevice()) {
                RCWTLAudioManager.setUseAndroidOSAudioProcessing(true);
            } else {
                RCWTLAudioManager.setUseAndroidOSAudioProcessing(false);
            }

            Log.d(TAG, "Loaded Device Profile Configuration from Preferences or assets file");
        }
    }
}
