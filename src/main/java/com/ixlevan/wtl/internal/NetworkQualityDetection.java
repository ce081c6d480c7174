/*
 * Static front end to the network quality test run by RcSipWrapper. The first three methods return
 * early with a neutral value when WtlInstance is not initialized. Every method catches
 * WtlException, logs it and falls back to nothing started, false, null or the reports collected so
 * far. A test starts only when no calls are active, unless the caller forces it, and it receives
 * the current network type from InternetConnection.
 */
package com.ixlevan.wtl.internal;

import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.utils.InternetConnection;

import java.util.ArrayList;

public class NetworkQualityDetection 
{
	public static void startNetworkQualityDetection(boolean force)
	{
		// 1. Check initialization
		// 2. Check call is active or not
		// 3. If there is no active call then we can start detect network quality detection
		
		if(!WtlInstance.isInitialized())
		{
			Logger.w("NetworkQualityDetection: Failed to start network quality detection. WTL is not initialized");
			return;
		}
		
		// Counts the entries returned by PhoneManager.calls().
		int activeCallCount = PhoneManager.calls().size();
		
		// For example, 2 active calls with force false logs and returns; force true starts the
		// test even during calls.
		if(activeCallCount > 0 && force == false)
		{
			Logger.w(String.format("NetworkQualityDetection: Failed to start network quality detection. There are %d active calls", activeCallCount));
			return;
		}
		
		try
		{
			Logger.d("NetworkQualityDetection: Start network quality detection ...");
			RcSipWrapper.startNetworkQualityDetection(InternetConnection.getCurrentNetworkType());
		}
		catch(WtlException ex)
		{
			Logger.w("NetworkQualityDetection: Failed to start network quality detection. " + ex.getMessage());
		}
	}
	
	public static boolean isNetworkQualityDetectionInProgress()
	{
		// 1. Check initialization
		// 2. Ask RC SIP Wrapper
		
		if(!WtlInstance.isInitialized())
		{
			Logger.w("NetworkQualityDetection: Failed to get if network quality detection in progress. WTL is not initialized");
			return false;
		}
		
		try
		{
			return RcSipWrapper.isNetworkQualityDetectionInProgress();
		}
		catch(WtlException ex)
		{
			Logger.w("NetworkQualityDetection: Failed to get is network quality detection in progress. " + ex.getMessage());
			return false;
		}
	}
	
	public static NetworkQualityReport getLatestNetworkQualityReport()
	{
		// 1. Check initialization
		// 2. Ask RC SIP Wrapper
		
		if(!WtlInstance.isInitialized())
		{
			Logger.w("NetworkQualityDetection: Failed to get latest network quality report. WTL is not initialized");
			return null;
		}
		
		try
		{
			return RcSipWrapper.getLatestNetworkQualityReport();
		}
		catch(WtlException ex)
		{
			Logger.w("NetworkQualityDetection: Failed to get latest network quality report. " + ex.getMessage());
			return null;
		}
	}
	
	public static ArrayList<NetworkQualityReport> getNetworkQualityReportFromWtl()
	{
		// Created before the try, so a failure partway through still returns the items gathered so
		// far and never null.
		ArrayList<NetworkQualityReport> reports = new ArrayList<NetworkQualityReport>();
		
		try
		{
			// 1. Get network quality report size
			int count = RcSipWrapper.getNetworkQualityReportListSize();
			
			if(count > 0)
			{
				for(int i=0; i<count; ++i)
				{
					NetworkQualityReport item = RcSipWrapper.getNetworkQualityReportByIndex(i);
					
					if(item != null)
					{
						// Inserting at index 0 reverses the wrapper's order: indices 0, 1, 2 end
						// up as 2, 1, 0. Null items are skipped.
						reports.add(0, item);
					}
				}
			}
		}
		catch(WtlException ex)
		{
			Logger.w("NetworkQualityDetection: Failed to get network quality report from WTL: " + ex.getMessage());
		}
		
		return reports;
	}
}
