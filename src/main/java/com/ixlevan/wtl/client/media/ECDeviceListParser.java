/*
 * Loads a list of echo-cancellation device records for one mode, either "AECM", "AEC" or anything
 * else for built-in, and answers whether the current Android device appears in it. The constructor
 * tries a JSON string saved in default shared preferences first, then a JSON file from the app
 * assets, and falls back to an empty list. Each loaded ECRecord is prepared by buildDeviceList
 * before use. IsInList then stamps the device's manufacturer, model and SDK level onto a
 * caller-supplied sample record and lets contains copy the first matching entry into a result
 * record.
 */
package com.ixlevan.wtl.client.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;

public class ECDeviceListParser {
	/**
	 * Stays null until a source is parsed; the constructor sets it to an empty list only when both
	 * sources fail.
	 */
	private ArrayList<ECRecord> ecList = null;
	private String TAG = "AECBuiltInListParser";
	/**
	 * Kept only so the log line in IsInList can name the mode.
	 */
	private String Action = "";
	
	public ECDeviceListParser(String action, Context cnt){
		String storedPreference = "";
		String eched = "";
		
		Action = action;
		
		// A null or unrecognised action, such as "NS", selects the built-in preference key and
		// asset file, because both equals checks are made on the constant.
		if ( "AECM".equals(action) ) {
			storedPreference = "AecmConfig";
			eched = "aecm_echo_cancellation.json";
			
		} else if ( "AEC".equals(action) ) {
			storedPreference = "AecConfig";
			eched = "aec_echo_cancellation.json";
					
		} else {
			storedPreference = "BuiltInConfig";
			eched = "built_in_echo_cancellation.json";
		}
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cnt);
		// The empty default makes a missing key fail the preference step, so the asset file is
		// read instead.
		String update_response = prefs.getString(storedPreference, "");
		
		if (!buildDeviceListWithPreferences(update_response)) {
			if ( buildDeviceListWithLocalFile(eched, cnt) ) {
				Log.d(TAG,"Init Echo cancellation List with local JSON File. " + "Action: " + action + " - " + eched);
			} else {
				// prepare a dummy empty list
				ecList = new ArrayList<ECRecord>();
			}
		}else {
			Log.d(TAG,"Init Echo cancellation List with Prefereces. " + "Action: " + action + " - " + storedPreference );	
		}
	}
	
	/**
	 * Returns false for an empty string or a JSON syntax error, and in both cases leaves ecList as
	 * it was.
	 */
	private boolean buildDeviceListWithPreferences(String preferenceJSONCntent) {
		boolean bSucc = false;
		
		if ( preferenceJSONCntent.isEmpty() ) {
			bSucc = false;
		} else {
			Type EChardwareType = new TypeToken<ArrayList<ECRecord>>() {}.getType();
			Gson gson = new Gson();
			try {
				// If Gson returns null here, buildDeviceList skips its loop but success is still
				// reported, so the asset file is not tried.
				ecList = gson.fromJson(preferenceJSONCntent, EChardwareType);
				buildDeviceList();
				bSucc = true;
			} catch (JsonSyntaxException e) {
				Log.e(TAG, "Failed to parse Config JSON String: " + e.getMessage());
			}
		}
		
		return bSucc;
	}
	
	/**
	 * Returns false when the file name is empty, the context is null or the asset cannot be opened
	 * or read; closing the asset stream in finally also releases the reader built on it.
	 */
	private boolean buildDeviceListWithLocalFile(String filename, Context cnt) {
		boolean bSucc = false;
		
		if ( filename.isEmpty() || null==cnt) {
			bSucc = false;
		} else {
			InputStream jsonfile = null;
			try {
				jsonfile = cnt.getAssets().open(filename);
				BufferedReader reader = new BufferedReader(new InputStreamReader(jsonfile));
				Type EChardwareType = new TypeToken<ArrayList<ECRecord>>(){}.getType();
				ecList = (new Gson()).fromJson(reader, EChardwareType);
				buildDeviceList();
				bSucc = true;
			} catch (IOException e) {
				Log.e(TAG, "Cannot read echo cancellation devices file: " + filename);
				return false;
			} finally {
				if (jsonfile != null) {
					try {
						jsonfile.close();
					} catch (IOException e) {
						Log.e(TAG, "Cannot close echo cancellation devices file: " + filename);
					}
				}
			}
		}
		
		return bSucc; 
	}	
	
	/**
	 * For each record, BuildParser must run first, because the sku, near-end delay and AECM volume
	 * lists are built from the parser's copy of the fields.
	 */
	private void buildDeviceList() {
		if ( ecList != null ) {
			Iterator<ECRecord> it = ecList.iterator();
			while (it.hasNext()) {
				ECRecord e = (ECRecord) it.next();
				e.BuildParser();
			    e.buildSkuList();
			    e.buildNearEndDelayList();
			    e.BuildAECMVolumeList();
			}
		}
	}
	
	/**
	 * Scans in JSON order and stops at the first entry whose parser-based equals accepts
	 * need2check, so an earlier entry wins over a later duplicate; returnEcRecord is written only
	 * on a match.
	 */
	public boolean contains(ECRecordInterface need2check, ECRecordInterface returnEcRecord) {

		boolean ret = false;

		if (null == ecList) {
			return ret;
		}
		if (ecList.size() > 0) {
			Iterator<ECRecord> it = ecList.iterator();

			while (it.hasNext()) {
				ECRecord c = (ECRecord) it.next();
				if (c.equals(need2check)) {
					c.copyToRecord(returnEcRecord);
					ret = true;
					break;
				}
			}
		}

		return ret;
	}
	
	/**
	 * Overwrites vendor, sku and applied OS version on sampleRecord; for example, on SDK level 30
	 * the applied version is the string "30". BuildParser must follow these setters, because
	 * matching reads the parser and not the raw fields.
	 */
	public boolean IsInList(ECRecordInterface result,ECRecordInterface sampleRecord) {
		boolean ret;
		String vendor = GetVendorName();
		String sku = GetModelName();
		
		sampleRecord.setVendor(vendor);
		sampleRecord.setSku(sku);
		sampleRecord.setApplied_os_version(String.valueOf(Build.VERSION.SDK_INT));
		sampleRecord.BuildParser();
		ret = contains(sampleRecord, result);
		Log.d(TAG,"Config File: EC: " + Action + "=" + ret + ", vendor=" + vendor + ", model=" + sku);
		
		return ret;
	}
	
	private String GetVendorName() {
		return Build.MANUFACTURER;
	}

	private String GetModelName() {
		return  Build.MODEL;
	}	
}
