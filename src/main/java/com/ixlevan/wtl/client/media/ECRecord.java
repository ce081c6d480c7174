/*
 * Holds one echo-cancellation device entry, with raw fields that Gson fills from JSON keys of the
 * same names, and an ECRecordParser that holds a working copy of them. BuildParser pushes the raw
 * fields into the parser. After that, the build methods derive the sku, near-end delay and AECM
 * volume lists inside the parser. Lookups, copyToRecord and equals all go to the parser, so
 * BuildParser has to run after any raw field changes for them to see the new values. The setParser
 * methods write only to the parser, and the plain setters write only to the fields.
 */
package com.ixlevan.wtl.client.media;

import java.util.ArrayList;

public class ECRecord implements ECRecordInterface {

	final String TAG = "DevConfigECRecord";

	/**
	 * Raw string values as read from JSON; they take effect for matching only once BuildParser
	 * copies them.
	 */
	String name;
	String vendor;
	String os;
	String sku;
	String codec;
	String appver;
	String source;
	String ec_device_type;
	String lock_os_version;
	/**
	 * Left as read from JSON for list entries; IsInList sets it on the sample record to the device
	 * SDK level as a string.
	 */
	String applied_os_version;
	String near_end_delay;
	String aecm_volume;
	String call_dir;
	String android_canceller;

	/**
	 * Copied into the parser by BuildParser; this class exposes no parser-side accessors for these
	 * four modes.
	 */
	String agc_mode;
	String rxns_mode;
	String rxagc_mode;
	String ns_mode;

	/**
	 * Hardware latency of the device.
	 * */
	int hardware_latency;

	/**
	 * Maximum volume for the built-in audio path.
	 * */
	int builtin_volume_max;

	/**
	 * Maximum volume for the speaker audio path.
	 * */
	int speaker_volume_max;
	/**
	 * Working copy used for matching and derived values; created once per record and never
	 * replaced.
	 */
	ECRecordParser parser;

	/**
	 * Gson uses a no-argument constructor when one exists, so records loaded from JSON also get a
	 * parser here.
	 */
	public ECRecord() {
		parser = new ECRecordParser();
	}

	public ECRecordParser getParser() {
		return parser;
	}
	
	/**
	 * Setters in this group change only the raw field; the parser keeps its old value until
	 * BuildParser runs again.
	 */
	public void setName(String n) {
    	name = n;
    }
	
	public String getName() {return name;}
	
	public void setVendor(String n) {
    	vendor = n;
    }
    
    public String getVendor() {return vendor;}

	public void setOs(String n) {
    	os = n;
    }
   
    public String getOs() {return os;}
    
    public void setSku(String n) {
    	sku = n;
    }
   
    public String getSku() {return sku;}
    
    public String getCodec() {
		return this.codec;
	}

	public void setCodec(String codec) {
		this.codec = codec;
	}

	public String getAppver() {
		return appver;
	}

	public void setAppver(String appver) {
		this.appver = appver;
	}

	public String getAudioSource() {
		return this.source;
	}

	public void setAudioSource(String source) {
		this.source = source;
	}

	public String getEc_device_type() {
		return ec_device_type;
	}

	public void setEc_device_type(String ec_device_type) {
		this.ec_device_type = ec_device_type;
	}

	public int getHardware_latency() {
		return hardware_latency;
	}

	public void setHardware_latency(int hardware_latency) {
		this.hardware_latency = hardware_latency;
	}

	public void setSpeaker_volume_max(int speaker_volume_max) {
		this.speaker_volume_max = speaker_volume_max;
	}

	public int getSpeaker_volume_max() {
		return this.speaker_volume_max;
	}

	public void setBuiltin_volume_max(int builtin_volume_max) {
		this.builtin_volume_max = builtin_volume_max;
	}

	public int getBuiltin_volume_max() {
		return this.builtin_volume_max;
	}

	public void setApplied_os_version(String applied_os_version) {
		this.applied_os_version = applied_os_version;
	}

	public String getApplied_os_version() {
		return this.applied_os_version;
	}

	public void setLockOSVersion(String locked_os_version) {
		this.lock_os_version = locked_os_version;
	}

	public String getLockOSVersion() {
		return this.lock_os_version;
	}

	public void setNear_end_delay(String near_end_delay) {
		this.near_end_delay = near_end_delay;
	}

	public String getNear_end_delay() {
		return this.near_end_delay;
	}

	public void setAecm_volume(String aecm_volume) {
		this.aecm_volume = aecm_volume;
	}

	public String getAecm_volume() {
		return this.aecm_volume;
	}

	public void setCallDir(String dir) {
		this.call_dir = dir;
	}

	public String getCallDir() {
		return this.call_dir;
	}

	public void setAndroid_canceller(String canceller) {
		this.android_canceller = canceller;
	}

	public String getAndroidCanceller(String canceller) {
		return this.android_canceller;
	}

	public void setAgcMode(String mode) {
		this.agc_mode = mode;
	}

	public String getAgcMode() {
		return this.agc_mode;
	}

	public void setRxNsMode(String mode) {
		this.rxns_mode = mode;
	}

	public String getRxNsMode() {
		return this.rxns_mode;
	}

	public void setRxAgcMode(String mode) {
		this.rxagc_mode = mode;
	}

	public String getRxAgcMode() {
		return this.rxagc_mode;
	}

	public void setNsMode(String mode) {
		this.ns_mode = mode;
	}

	public String getNsMode() {
		return this.ns_mode;
	}

	/**
	 * These accessors read or write the parser directly and leave the raw fields untouched, so a
	 * later BuildParser overwrites any value set here.
	 */
	public String getParserName() {
		return parser.getName();
	}

	public void setParserVendor(String n) {
    	parser.setVendor(n);
    }
    
	public String getParserVendor() {
		return parser.getVendor();
	}

	public void setParserName(String n) {
    	parser.setName(n);
    }
   
	public String getParserAndroidos() {
		return parser.getAndroidos();
	}

	public void setParserAndroidos(String a) {
		parser.setAndroidos(a);
	}

	public String getParserSku() {
		return parser.getSku();
	}

	public void setParserSku(String s) {
		parser.setSku(s);
	}

	public String getParserCodec() {
		return parser.getCodec();
	}

	public void setParserCodec(String c) {
		parser.setCodec(c);
	}

	public String getParserAppver() {
		return parser.getAppver();
	}

	public void setParserAppver(String a) {
		parser.setAppver(a);
	}

	public String getParserAudioSource() {
		return parser.getAudioSource();
	}

	public void setParserAudioSource(String s) {
		parser.setAudioSource(s);
	}

	public String getParserDeviceType() {
		return parser.getDeviceType();
	}

	public void setParserDeviceType(String s) {
		parser.setDeviceType(s);
	}

	public int getParserHardwareLatency() {
		return parser.getHardwareLatency();
	}

	public void setParserHardwareLatency(int l) {
		parser.setHardwareLatency(l);
	}

	public void setParserSpeakerVolumeMax(int v) {
		parser.setSpeakerVolumeMax(v);
	}

	public int getParserSpeakerVolumeMax() {
		return parser.getSpeakerVolumeMax();
	}

	public void setParserBuiltinVolumeMax(int v) {
		parser.setBuiltinVolumeMax(v);
	}

	public int getParserBuiltinVolumeMax() {
		return parser.getBuiltinVolumeMax();
	}

	public void setParserAppliedOSVersion(String oss) {
		parser.setAppliedOSVersion(oss);
	}

	public String getParserAppliedOSVersion() {
		return parser.getAppliedOSVersion();
	}

	public void setParserLockOSVersion(String oss) {
		parser.setLockOSVersion(oss);
	}

	public String getParserLockOSVersion() {
		return parser.getLockOSVersion();
	}

	public void setParserNearEndDelay(String n) {
		parser.setNearEndDelay(n);
	}

	public String getParserNearEndDelay() {
		return parser.getNearEndDelay();
	}

	public void setParserAecmVolume(String v) {
		parser.setAecmVolume(v);
	}

	public String getParserAecmVolume() {
		return parser.getAecmVolume();
	}

	public void setParserCallDir(String c) {
		parser.setCallDir(c);
	}

	public String getParserCallDir() {
		return parser.getCallDir();
	}
	
	public void setParserAndroidCanceller(String a) {
		parser.setAndroid_canceller(a);
	}

	public String getParserAndroidCanceller() {
		return parser.getAndroid_canceller();
	}
	
    /**
     * Copies every raw field, including the four mode fields, into the parser and then dumps the
     * parser's state. It must come before buildSkuList, buildNearEndDelayList, BuildAECMVolumeList
     * and any equals call.
     */
    public void BuildParser() {
		parser.setVendor(vendor);
		parser.setName(name);
		parser.setAndroidos(os);
		parser.setSku(sku);
		parser.setCodec(codec);
		parser.setAppver(appver);
		parser.setAudioSource(source);
		parser.setDeviceType(ec_device_type);
		parser.setHardwareLatency(hardware_latency);
		parser.setSpeakerVolumeMax(speaker_volume_max);
		parser.setBuiltinVolumeMax(builtin_volume_max);
		parser.setAppliedOSVersion(applied_os_version);
		parser.setLockOSVersion(lock_os_version);
		parser.setNearEndDelay(near_end_delay);
		parser.setAecmVolume(aecm_volume);
		parser.setCallDir(call_dir);
		parser.setAndroid_canceller(android_canceller);
		parser.setAgcMode(agc_mode);
		parser.setRxNsMode(rxns_mode);
		parser.setNsMode(ns_mode);
		parser.setRxAgcMode(rxagc_mode);
		parser.dumpCurrentElement();
    }
    
    /**
     * The three build methods delegate to the parser, which builds from the values BuildParser
     * copied in.
     */
    public void BuildAECMVolumeList () {	
    	parser.BuildAECMVolumeList();
    }
    
    public void buildSkuList() {
    	parser.buildSkuList();
    }
    
    public void buildNearEndDelayList () {
    	parser.buildNearEndDelayList(); 
    }
    
    public void dumpCurrentElement() {
    	parser.dumpCurrentElement();
    }
    
    /**
     * Returns the parser's near-end delay for the given OS level, taken from the list that
     * buildNearEndDelayList prepares.
     */
    public int getNearEndDelay(int os) {
    	return parser.getNearEndDelay(os);
    }
    
    /**
     * The three AECM volume getters return parser values that depend on BuildAECMVolumeList having
     * run.
     */
    public int getAECMVolumeNone() {
    	return parser.getAECMVolumeNone();
    }
    
    public int getAECMVolumeLow() {
    	return parser.getAECMVolumeLow();
    }
    
    public int getAECMVolumeMid() {
    	return parser.getAECMVolumeMid();
    }
    
    /**
     * ECDeviceListParser.contains uses this to fill the caller's result record from this entry's
     * parser.
     */
    public void copyToRecord(ECRecordInterface ecr) {
    	parser.copyToRecord(ecr);
    }
    
    public ArrayList<ECRecordInterface.nearEndDelayPair> getNearEndDelayList() {
    	return parser.getNearEndDelayList();
    }
    
    public void setNearEndDelayList(ArrayList<ECRecordInterface.nearEndDelayPair> list) {
    	parser.setNearEndDelayList(list);
    }
    
    public ECRecordInterface.aecmVolume getAecmVolumes() {
    	return parser.getAecmVolumes();
    }
    
    public void setAecmVolumes(ECRecordInterface.aecmVolume value) {
    	parser.setAecmVolumes(value);
    }
    
    /**
     * Equality is decided by this record's parser against the other object as a whole, so it
     * reflects the last BuildParser call and not the current raw fields.
     */
    public boolean equals(Object o) {
    	return parser.equals(o);
    }
}
