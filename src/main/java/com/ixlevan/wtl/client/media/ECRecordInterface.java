/*
 * Declares the full surface of a device echo-cancellation record, so that ECDeviceListParser can
 * match and copy records without depending on ECRecord. It covers raw field accessors that mirror
 * JSON keys and parser-side accessors that reach the ECRecordParser copy. It also covers build
 * steps that prepare derived lists and queries that read them. Callers set raw fields, call
 * BuildParser, run the build methods, then query, match or copyToRecord.
 */
package com.ixlevan.wtl.client.media;

import java.util.ArrayList;

public interface ECRecordInterface {
	/**
	 * Pairs an OS level with a near-end delay value; getNearEndDelayList exposes a list of these.
	 */
	public class nearEndDelayPair {
		int osVer;
		int delay;
	}
	
	/**
	 * Groups the three AECM volume levels that getAECMVolumeNone, Low and Mid return one at a
	 * time.
	 */
	public class aecmVolume {
		int none;
		int low;
		int mid;
	}
	
	/**
	 * Gives direct access to the parser object that holds the working copy.
	 */
	public ECRecordParser getParser();
	/**
	 * The plain accessors from here to getNsMode touch only raw fields and do not update the
	 * parser.
	 */
	public void setName(String n);
	public String getName();
	public void setVendor(String n);
    public String getVendor();
    public void setOs(String n);
    public String getOs();  
    public void setSku(String n);
    public String getSku();
    public String getCodec();
	public void setCodec(String codec);
	public String getAppver();
	public void setAppver(String appver);
	public String getAudioSource();
	public void setAudioSource(String source);
	public String getEc_device_type();
	public void setEc_device_type(String ec_device_type);
	public int getHardware_latency();
	public void setHardware_latency(int hardware_latency);
	public void setSpeaker_volume_max(int speaker_volume_max);
	public int getSpeaker_volume_max();
	public void setBuiltin_volume_max(int builtin_volume_max);
	public int getBuiltin_volume_max();
	/**
	 * IsInList sets the device SDK level here on the sample record before matching.
	 */
	public void setApplied_os_version(String applied_os_version);
	public String getApplied_os_version();
	public void setLockOSVersion(String locked_os_version);
	public String getLockOSVersion();
	public void setNear_end_delay(String near_end_delay);
	public String getNear_end_delay();
	public void setAecm_volume(String aecm_volume);
	public String getAecm_volume();
	public void setCallDir(String dir);
	public String getCallDir();
	public void setAndroid_canceller(String canceller);
	public String getAndroidCanceller(String canceller);
	public void setAgcMode(String mode);
	public String getAgcMode();
	public void setRxNsMode(String mode);
	public String getRxNsMode();
	public void setRxAgcMode(String mode);
	public String getRxAgcMode();
	public void setNsMode(String mode);
	public String getNsMode();
	/**
	 * The parser-side accessors bypass the raw fields, and BuildParser overwrites what they set.
	 */
	public void setParserVendor(String n);
	public String getParserVendor();
	public void setParserName(String n);
	public String getParserName();
	public String getParserAndroidos();
	public void setParserAndroidos(String a);
	public String getParserSku();
	public void setParserSku(String s);
	public String getParserCodec();
	public void setParserCodec(String c);
	public String getParserAppver();
	public void setParserAppver(String a);
	public String getParserAudioSource();
	public void setParserAudioSource(String s);
	public String getParserDeviceType();
	public void setParserDeviceType(String s);
	public int getParserHardwareLatency();
	public void setParserHardwareLatency(int l);
	public void setParserSpeakerVolumeMax(int v);
	public int getParserSpeakerVolumeMax();
	public void setParserBuiltinVolumeMax(int v);
	public int getParserBuiltinVolumeMax();
	public void setParserAppliedOSVersion(String oss);
	public String getParserAppliedOSVersion();
	public void setParserLockOSVersion(String oss);
	public String getParserLockOSVersion();
	public void setParserNearEndDelay(String n);
	public String getParserNearEndDelay();
	public void setParserAecmVolume(String v);
	public String getParserAecmVolume();
	public void setParserCallDir(String c);
	public String getParserCallDir();
	/**
	 * Must run before the build methods and before matching so that the parser reflects the raw
	 * fields.
	 */
	public void BuildParser();
	public void BuildAECMVolumeList();
	public void buildSkuList();
	public void buildNearEndDelayList();
	public void dumpCurrentElement();
	/**
	 * Reads the list prepared by buildNearEndDelayList.
	 */
	public int getNearEndDelay(int os);
	public int getAECMVolumeNone();
	public int getAECMVolumeLow();
	public int getAECMVolumeMid();
	/**
	 * Called on the matching list entry to fill the caller's result record.
	 */
	public void copyToRecord(ECRecordInterface ecr);
	public ArrayList<nearEndDelayPair> getNearEndDelayList();
	public void setNearEndDelayList(ArrayList<nearEndDelayPair> list);
	public aecmVolume getAecmVolumes();
	public void setAecmVolumes(aecmVolume value);
	/**
	 * ECRecord routes this to its parser, and ECDeviceListParser.contains relies on it to find a
	 * match.
	 */
	public boolean equals(Object o);
}
