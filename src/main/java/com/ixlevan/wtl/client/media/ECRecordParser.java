/*
 * Holds one device's echo-cancellation settings as raw strings and ints, and parses the comma and
 * colon lists into lookup structures. It also decides whether an ECRecordInterface matches this
 * device. Setters fill the raw fields. buildSkuList, buildNearEndDelayList and BuildAECMVolumeList
 * then parse sku, nearEndDelay and aecmVolume through the shared split helpers. Lookups such as
 * getNearEndDelay(int) and the getAECMVolume methods read only the parsed structures, so they
 * return -1 until the matching build method has run. equals compares vendor and SKU by substring
 * and applies the OS-version lock against the running SDK level. copyToRecord pushes the raw
 * fields and copies of the parsed data into a record.
 */
package com.ixlevan.wtl.client.media;

import android.os.Build;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class ECRecordParser {
	final String TAG="DevConfigRecordParser";
	
	String vendor;
	String name;
	String androidos;
	String sku;

	String preferredCodec;

	String appver;
	String audioSource;
	String deviceType;
	int hardwareLatency;
	int speakerVolumeMax;
	int builtinVolumeMax;
	/**
	 * Holds an operator and an API level separated by a colon, such as ">=:23". It is read only
	 * when lock_os_version is "true".
	 */
	String appliedOSVersion;
	/**
	 * Raw near-end delay spec: a comma list of osVersion:delay pairs that buildNearEndDelayList
	 * parses.
	 */
	String nearEndDelay;
	/**
	 * Raw AECM volume spec: a comma list of value:level pairs, where level is none, low or mid.
	 * BuildAECMVolumeList parses it.
	 */
	String aecmVolume;
	/**
	 * Only "true" turns on the check in matchedOSVersion. Empty, null, "false" or any other value
	 * lets every SDK level match.
	 */
	String lock_os_version;
	String callDir;
	String android_canceller;
	String agcMode;
	String rxNsMode;
	String rxAgcMode;
	String nsMode;
	
	/**
	 * Parsed forms of sku, nearEndDelay and aecmVolume. They stay null until the matching build
	 * method runs, and lookups then fall back to false or -1.
	 */
	ArrayList<String> skuList = null;
	ArrayList<ECRecordInterface.nearEndDelayPair> nearEndDelayList = null;
	ECRecordInterface.aecmVolume aecmVolumes = null;
	
	/**
	 * Sets the string fields it lists to empty and the three ints to zero. android_canceller and
	 * the AGC and NS mode fields keep their values.
	 */
	public void ECRecordParser()
	{
		vendor = "";
		name = "";
		androidos = "";
		sku = "";
		preferredCodec = "";
		appver = "";
		audioSource = "";
		deviceType = "";
		nearEndDelay = "";
		hardwareLatency = 0;
		speakerVolumeMax = 0;
		builtinVolumeMax = 0;
		appliedOSVersion = "";
		aecmVolume = "";
		lock_os_version="";
		callDir = "";
	}
	
	public String getName()
	{
		return this.name;
	}
	
	public void setVendor(String vendor)
	{
		this.vendor = vendor;
	}
	
	public String getVendor()
	{
		return this.vendor;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getAndroidos()
	{
		return this.androidos;
	}
	
	public void setAndroidos(String androidos)
	{
		this.androidos = androidos;
	}
	
	public String getSku()
	{
		return this.sku;
	}
	
	public void setSku(String sku)
	{
		this.sku = sku;
	}
	
	public String getCodec()
	{
		return this.preferredCodec;
	}
	
	public void setCodec(String preferredCodec)
	{
		this.preferredCodec = preferredCodec;
	}
	
	public String getAppver()
	{
		return this.appver;
	}
	
	public void setAppver(String appver)
	{
		this.appver = appver;
	}
	
	public String getAudioSource()
	{
		return this.audioSource;
	}
	
	public void setAudioSource(String audioSource)
	{
		this.audioSource = audioSource;
	}
	
	public String getDeviceType()
	{
		return this.deviceType;
	}
	
	public void setDeviceType(String deviceType)
	{
		this.deviceType = deviceType;
	}
	
	public int getHardwareLatency()
	{
		return this.hardwareLatency;
	}
	
	public void setHardwareLatency(int hardwareLatency)
	{
		this.hardwareLatency = hardwareLatency;
	}
	
	public void setSpeakerVolumeMax(int speakerVolumeMax)
	{
		this.speakerVolumeMax = speakerVolumeMax;
	}
	
	public int getSpeakerVolumeMax()
	{
		return this.speakerVolumeMax;
	}
	
	public void setBuiltinVolumeMax(int builtinVolumeMax)
	{
		this.builtinVolumeMax = builtinVolumeMax;
	}

	public int getBuiltinVolumeMax()
	{
		return this.builtinVolumeMax;
	}
	
	public void setAppliedOSVersion(String appliedOSVersion)
	{
		this.appliedOSVersion = appliedOSVersion;
	}
	
	public String getAppliedOSVersion()
	{
		return this.appliedOSVersion;
	}
	
	public void setLockOSVersion(String lock_os_version)
	{
		this.lock_os_version = lock_os_version;
	}
	
	public String getLockOSVersion()
	{
		return this.lock_os_version;
	}
	
	public void setNearEndDelay(String nearEndDelay)
	{
		this.nearEndDelay = nearEndDelay;
	}
	
	public String getNearEndDelay()
	{
		return this.nearEndDelay;
	}
	
	public void setAecmVolume(String aecmVolume)
	{
		this.aecmVolume = aecmVolume;
	}
	
	public String getAecmVolume()
	{
		return this.aecmVolume;
	}
	
	public void setCallDir(String callDir) {
		this.callDir = callDir;
	}
	public String getCallDir() {
		return callDir;
	}
	
	public void setAndroid_canceller(String android_canceller) {
		this.android_canceller = android_canceller;	
	}
	public String getAndroid_canceller() {
		return android_canceller;
	}
	
	public void setAgcMode(String agcMode) {
		this.agcMode = agcMode;
	}
	
	public String getAgcMode() {
		return agcMode;
	}
	
	public void setRxNsMode(String RxNsMode) {
		this.rxNsMode = RxNsMode;
	}
	
	public void setRxAgcMode(String rx_agc_mode) {
		this.rxAgcMode = rx_agc_mode;
	}

	public void setNsMode(String ns_mode) {
		this.nsMode = ns_mode;
	}

	public ArrayList<ECRecordInterface.nearEndDelayPair> getNearEndDelayList()
	{
		return this.nearEndDelayList;
	}
	
	public ECRecordInterface.aecmVolume getAecmVolumes()
	{
		return aecmVolumes;
	}
	
	public void setAecmVolumes(ECRecordInterface.aecmVolume aecmVolumes)
	{
		this.aecmVolumes = aecmVolumes;
	}
	
	/**
	 * Removes every space before splitting on commas, then strips straight and curly double quotes
	 * and line breaks from each piece. For example ' "21:40", 999999:60' gives [21:40, 999999:60].
	 * String.split drops trailing empty pieces.
	 */
	private String[] splitOnCommas(String tValue)
	{
		String []tmpStr;
		
		if (tValue == null)  return null;
		tValue = tValue.replace(" ", "");
		tmpStr = tValue.split(",");
		if (tmpStr == null) return null;
		for (int i=0 ; i<tmpStr.length; i++)
		{
			tmpStr[i] = tmpStr[i].replace("\"", "");
			tmpStr[i] = tmpStr[i].replace("“", "");
			tmpStr[i] = tmpStr[i].replace("”", "");
            tmpStr[i] = tmpStr[i].replace(System.getProperty("line.separator"), "");
            tmpStr[i] = tmpStr[i].replace("\r", "");
            tmpStr[i] = tmpStr[i].replace("\n", "");
		}
		
		return tmpStr;
	}
	
	/**
	 * Same cleanup as splitOnCommas but splits on colons, so "21:40" gives [21, 40] and ">=:23"
	 * gives [>=, 23].
	 */
	private String[] splitOnColons(String tValue)
	{
		String []tmpStr;
		
		if (tValue == null)  return null;
		tValue = tValue.replace(" ", "");
		tmpStr = tValue.split(":");
		if (tmpStr == null) return null;
		for (int i=0 ; i<tmpStr.length; i++)
		{
			tmpStr[i] = tmpStr[i].replace("\"", "");
			tmpStr[i] = tmpStr[i].replace("“", "");
			tmpStr[i] = tmpStr[i].replace("”", "");
			tmpStr[i] = tmpStr[i].replace(System.getProperty("line.separator"), "");
			tmpStr[i] = tmpStr[i].replace("\r", "");
			tmpStr[i] = tmpStr[i].replace("\n", "");
		}
	
		return tmpStr;
	}
	
	@Override
	public boolean equals(Object o) {
		boolean ret = false;
		if(o==this){
			return true;
		}
		
		// Expects o to be an ECRecordInterface. Both sides need a non-null vendor and sku. Vendor
		// matching is case-insensitive and succeeds when either string contains the other, so
		// "samsung" matches "Samsung Electronics".
		if ((o != null)&&(null != vendor)&&(null != sku)){
			ECRecordInterface otherRecord = (ECRecordInterface)o;
			if((null == otherRecord.getParser().getSku()) || (null == otherRecord.getParser().getVendor()))
				return false;
			String lhs_sku = sku.toLowerCase();
			String rhs_sku = otherRecord.getParser().getSku().toLowerCase();
			
			String lhs_vendor = vendor.toLowerCase();
			String rhs_vendor = otherRecord.getParser().getVendor().toLowerCase();
			
			boolean matchedVendor = ((lhs_vendor.contains(rhs_vendor)) 
					|| (rhs_vendor.contains(lhs_vendor))
					);
			
			// A SKU also matches when the other SKU contains an entry of skuList. Any SKU match
			// counts only if this parser's own OS-version lock passes; the other record's lock
			// fields are only logged.
			boolean matchedSku = ((lhs_sku.contains(rhs_sku)) 
					|| (rhs_sku.contains(lhs_sku))
					|| isInSkuList(rhs_sku))
					&& matchedOSVersion(otherRecord);

			ret = matchedVendor && matchedSku;
		}
		return ret;

	}
	
	/**
	 * Uses case-insensitive containment, not equality. With skuList [sm-g9, gt-i9300], "SM-G900F"
	 * returns true on the first entry. Returns false while skuList is still null.
	 */
	public boolean isInSkuList(String skuStr)
	{
		String item = "";
		
		if (skuList != null)
		{
			Iterator<String> iter = skuList.iterator();
            while (iter.hasNext()) {
            	item = iter.next();
            	item = item.toLowerCase();
            	skuStr = skuStr.toLowerCase();
                if(skuStr.contains(item))
                {
         			Log.d(TAG, "Matched sku s1="+item+" s2="+skuStr);
                	return true;
                }
            }
		}
		
		return false;
	}
	
	/**
	 * Parses aecmVolume, so "12:none, 8:low" gives none=12, low=8, mid=-1. Levels not given stay
	 * -1. Entries with fewer than two parts or an unknown level are skipped, and a non-numeric
	 * value is logged and skipped without stopping the loop.
	 */
	public void BuildAECMVolumeList()
	{
		if ((aecmVolume == "") || (aecmVolume == null)) return;
		
		String entries[] = null;
		String parts[] = null;
		entries = splitOnCommas(aecmVolume);
		if (entries == null) return;
		// A fresh object replaces any earlier one, so a second call keeps no values from a
		// previous string.
		aecmVolumes = new ECRecordInterface.aecmVolume();
		aecmVolumes.low = aecmVolumes.mid = aecmVolumes.none = -1;
		
		for (String str : entries)
		{
			parts = splitOnColons(str);
			if ((parts == null) || (parts.length < 2)) continue;
			try {
				if ("none".equalsIgnoreCase(parts[1]))
					aecmVolumes.none = Integer.valueOf(parts[0]);
				else
				if ("low".equalsIgnoreCase(parts[1]))
					aecmVolumes.low = Integer.valueOf(parts[0]);
				else
				if ("mid".equalsIgnoreCase(parts[1]))
					aecmVolumes.mid = Integer.valueOf(parts[0]);
				} 
				catch (Exception e) {
					Log.d(TAG, "cannot parse aecm_volume="+aecmVolume);
					e.printStackTrace();
				}
		}
	}
	
	/**
	 * sku must be non-null: splitOnCommas then returns null and Arrays.asList would throw. The
	 * result is copied into an ArrayList so it is not backed by the split array.
	 */
	public void buildSkuList()
	{
		String[] skus = splitOnCommas(sku);
		skuList = new ArrayList<String>(Arrays.asList(skus));
	}
	
	/**
	 * Parses nearEndDelay, so "21:40,999999:60" gives the pairs osVer 21 delay 40 and osVer 999999
	 * delay 60. Entries without exactly one colon are skipped. A non-numeric part logs the error
	 * and leaves that pair out of the list.
	 */
	public void buildNearEndDelayList()
	{
		if ((nearEndDelay == "") || (nearEndDelay == null)) return;
		
		String entries[] = null;
		String parts[] = null;
		entries = splitOnCommas(nearEndDelay);
		if (entries == null) return;
		
		// Each call starts a new list, discarding pairs from any earlier call.
		nearEndDelayList = new ArrayList<ECRecordInterface.nearEndDelayPair>();
		
		for (String str : entries) {
			parts = splitOnColons(str);
	
			if ((parts == null) || (parts.length != 2)) continue;
			
			ECRecordInterface.nearEndDelayPair pair = new ECRecordInterface.nearEndDelayPair();
			try {
				pair.delay = Integer.valueOf(parts[1]);
				pair.osVer = Integer.valueOf(parts[0]);
				nearEndDelayList.add(pair);
			} catch (Exception e) {
				Log.d(TAG, "cannot save delay="+pair.delay+" osVer="+pair.osVer );
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Logs at debug level under TAG, followed by the parsed delay pairs and SKU list when they
	 * exist. callDir, android_canceller and the AGC and NS modes are not printed.
	 */
	public void dumpCurrentElement()
	{
		Log.d(TAG, "vendor="+vendor);
		Log.d(TAG, "name="+name);
		Log.d(TAG, "os="+androidos);
		Log.d(TAG, "sku="+sku);
		Log.d(TAG, "codec="+preferredCodec);
		Log.d(TAG, "appver="+appver);
		Log.d(TAG, "source="+audioSource);
		Log.d(TAG, "type="+deviceType);
		Log.d(TAG, "hardware_latency="+hardwareLatency);
		Log.d(TAG, "speaker_volume_max="+speakerVolumeMax);
		Log.d(TAG, "builtin_volume_max="+builtinVolumeMax);
		Log.d(TAG, "near_end_delay="+nearEndDelay);
		Log.d(TAG, "aecm_volume="+aecmVolume);
		Log.d(TAG, "lock_os_version="+lock_os_version);
		Log.d(TAG, "applied_os_version="+appliedOSVersion);
		
		if (nearEndDelayList != null)
		{
			Iterator<ECRecordInterface.nearEndDelayPair> iter = nearEndDelayList.iterator();
			while (iter.hasNext()) {
				ECRecordInterface.nearEndDelayPair next_element = iter.next();
				Log.d(TAG, "near_end_delay.delay = "+next_element.delay+" near_end_delay.version="+next_element.osVer );
			}
		}

		if (skuList != null)
		{
			Iterator<String> iter = skuList.iterator();
            while (iter.hasNext()) {
            	String tmp = iter.next();
            	Log.d(TAG, "sku: "+tmp);
            }
		}
		
	}
	
	/**
	 * Appends field-by-field copies, so dst holds no pair objects shared with this parser. dst's
	 * list is created only when there is at least one pair to add, and entries it already holds
	 * are kept.
	 */
	public void copyNearEndDelayList(ECRecordInterface dst)
	{
		if (nearEndDelayList != null)
		{
			Iterator<ECRecordInterface.nearEndDelayPair> iter = nearEndDelayList.iterator();
			while (iter.hasNext()) {
				ECRecordInterface.nearEndDelayPair next_element = iter.next();
				if (dst.getNearEndDelayList() == null)
				{
					dst.setNearEndDelayList(new ArrayList<ECRecordInterface.nearEndDelayPair>());
				}
				
				ECRecordInterface.nearEndDelayPair  tmp = new ECRecordInterface.nearEndDelayPair();
				tmp.osVer = next_element.osVer;
				tmp.delay = next_element.delay;
				dst.getNearEndDelayList().add(tmp);
			}
		}
	}
	
	public void setNearEndDelayList(ArrayList<ECRecordInterface.nearEndDelayPair> list)
	{
		this.nearEndDelayList = list;
	}
	
	/**
	 * Does nothing for a null target. The raw fields are set before ecr.BuildParser and
	 * ecr.BuildAECMVolumeList are called. Afterwards this parser's delay pairs and a copy of its
	 * aecmVolumes are written, so those values are the last ones applied to ecr.
	 */
	public void copyToRecord(ECRecordInterface ecr)
	{
		if (ecr == null) return;
		ecr.setVendor(vendor);
		ecr.setName(name);
		ecr.setOs(androidos);
		ecr.setSku(sku);
		ecr.setCodec(preferredCodec);
		ecr.setAppver(appver);
		ecr.setAudioSource(audioSource);
		ecr.setEc_device_type(deviceType);
		ecr.setHardware_latency(hardwareLatency);
		ecr.setSpeaker_volume_max(speakerVolumeMax);
		ecr.setBuiltin_volume_max(builtinVolumeMax);
		ecr.setNear_end_delay(nearEndDelay);
		ecr.setAecm_volume(aecmVolume);
		ecr.setLockOSVersion(lock_os_version);
		ecr.setApplied_os_version(appliedOSVersion);
		ecr.setCallDir(callDir);
		ecr.setAndroid_canceller(android_canceller);
		ecr.setAgcMode(agcMode);
		ecr.setRxNsMode(rxNsMode);
		ecr.setRxAgcMode(rxAgcMode);
		ecr.setNsMode(nsMode);
		
		ecr.BuildParser();
		ecr.BuildAECMVolumeList();
		
		copyNearEndDelayList(ecr);

		if (aecmVolumes != null)
		{
			ecr.setAecmVolumes(new ECRecordInterface.aecmVolume());
			ecr.getAecmVolumes().none = aecmVolumes.none;
			ecr.getAecmVolumes().low = aecmVolumes.low;
			ecr.getAecmVolumes().mid = aecmVolumes.mid;
		}
		return;
	}
	
	/**
	 * Returns the delay of the first pair whose osVer equals localOSVersion. A pair with osVer
	 * 999999 is the fallback, and the last such pair wins. Returns -1 when nothing fits. With
	 * pairs 21:40 and 999999:60, version 21 gives 40 and version 23 gives 60.
	 */
	public int getNearEndDelay(int localOSVersion)
	{
		int defVal = -1;
		
		if (nearEndDelayList != null)
		{
			Iterator<ECRecordInterface.nearEndDelayPair> iter = nearEndDelayList.iterator();
			while (iter.hasNext()) {
				ECRecordInterface.nearEndDelayPair next_element = iter.next();
				if (next_element.osVer == localOSVersion)
				{
					return next_element.delay;
				}
				else
				if (next_element.osVer == 999999)
				{
					defVal = next_element.delay;
				}
			}
		}
		
		return defVal;
	}
	
	/**
	 * Each AECM getter returns -1 until BuildAECMVolumeList has built aecmVolumes. That is the
	 * same value used for levels missing from the string.
	 */
	public int getAECMVolumeNone()
	{
		int ret = -1;
		ret = (aecmVolumes != null)? aecmVolumes.none : ret;
		return ret;
	}
	
	public int getAECMVolumeLow()
	{
		int ret = -1;
		ret = (aecmVolumes != null)? aecmVolumes.low : ret;
		return ret;
	}
	
	public int getAECMVolumeMid()
	{
		int ret = -1;
		ret = (aecmVolumes != null)? aecmVolumes.mid : ret;
		return ret;
	}
	
	/**
	 * Decides only from this parser's lock_os_version and appliedOSVersion, compared with the
	 * running device's SDK_INT. record must be non-null, because its parser is read for the log
	 * line.
	 */
	public boolean matchedOSVersion(ECRecordInterface record)
	{
		int i = android.os.Build.VERSION.SDK_INT;
		Log.d(TAG, "applied_os_version="+appliedOSVersion+" lock_os_version="+lock_os_version);
		Log.d(TAG, "record.applied_os_version="+record.getParser().getAppliedOSVersion()+" record.lock_os_version="+record.getParser().getLockOSVersion());

		// Every path that cannot apply a rule returns true. That covers no lock, a lock other than
		// "true", a missing or malformed appliedOSVersion, an unknown operator and a non-numeric
		// level.
		if ((lock_os_version == "") || (lock_os_version == null)) return true;
		if ("false".equalsIgnoreCase(lock_os_version)) return true;
		if ("true".equalsIgnoreCase(lock_os_version))
		{
			String tmpVal = appliedOSVersion;
			if ((tmpVal == "") || (tmpVal == null)) return true; /* if no applied_os_version, always match it*/
			else
			{
				String tmp[] = null;
				tmp = splitOnColons(tmpVal);
				if ((tmp == null) || (tmp.length != 2)) return true; /* if invalid applied_os_version, always match it */
				
				try {
					Log.d(TAG, "applied_os_version="+tmpVal+", sign="+tmp[0]+" ,toApply="+tmp[1]+" ,Current SDK"+i);
					// With appliedOSVersion ">=:23", SDK 21 gives false and SDK 26 gives true. "="
					// is accepted as well as "==".
					if ("<".equalsIgnoreCase(tmp[0]))
					{
						return i<Integer.valueOf(tmp[1])? true: false;
					}
					else
					if (("==".equalsIgnoreCase(tmp[0])) || ("=".equalsIgnoreCase(tmp[0])))
					{
						return i==Integer.valueOf(tmp[1])? true: false;
					}
					else
					if (">".equalsIgnoreCase(tmp[0]))
					{
						return i>Integer.valueOf(tmp[1])? true: false;
					}
					else
					if (">=".equalsIgnoreCase(tmp[0]))
					{
						return i>=Integer.valueOf(tmp[1])? true: false;
					}
					else
					if ("<=".equalsIgnoreCase(tmp[0]))
					{
						return i<=Integer.valueOf(tmp[1])? true: false;
					}
					else
					if ("!=".equalsIgnoreCase(tmp[0]))
					{
						return i!=Integer.valueOf(tmp[1])? true: false;
					}
				}
				catch ( Exception e ) {
					e.printStackTrace();
					Log.d(TAG, "matchedOSVersion : ver[0]="+tmp[0]+" ver[1]="+tmp[1]);
				}
				
			}
		}

		return true;
	}
}
