package com.ixlevan.wtl.internal;

import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.utils.AccountManagment;
import com.ixlevan.wtl.utils.IAsyncSocketManagerListener;
import com.ixlevan.wtl.utils.ProxyItem;

public class AsyncSocketManagerImpl implements IAsyncSocketManagerListener {
	
	@Override
	public void onProxyReachableDetected(boolean isPrimaryProxyReachable, ProxyItem item) {
		// 1. get current using proxy set is primary or backup
		boolean bIsPrimary = AccountManagment.shouldUsePrimaryProxy(WtlInstance.getContext());
		
		Logger.w("<TAS HA> -- Current using proxy set is primary %b Current reachable proxy set is primary %b", 
				bIsPrimary, isPrimaryProxyReachable);
		
		// 2. compare with bIsPrimary with isPrimeReachable
		if (bIsPrimary && !isPrimaryProxyReachable) {
			// current using primary proxy set, but only backup proxy set is reahcable
			// we will try switch to backup set
			Logger.w("<TAS HA> -- Current using primary proxy set. And only backup proxy set is reachable. Try to switch to backup proxy set");
			RcRegistrationManager.trySwitchToBackupProxySet(true);
		}
		else if (bIsPrimary && isPrimaryProxyReachable) {
			// current using primary proxy set, and primary is reachable (no need to change to backup set)
			// we will refresh registration
			Logger.w("<TAS HA> -- Current using primary proxy set. And primary proxy set is reachable. Still stay on primary proxy set");
			RcRegistrationManager.ScheduleNewRegistration();
		}
		else if (!bIsPrimary && isPrimaryProxyReachable) {
			// current using backup proxy set, but primary proxy set is reachable
			// we will try switch to primary set
			Logger.w("<TAS HA> -- Current using backup proxy set. And only primary proxy set is reachable. Try to switch to primary proxy set");
			RcRegistrationManager.trySwitchToPrimaryProxySet(true);
		}
		else {
			// curent using backup proxy set. backup is reachable too.
			// we will refresh registration
			Logger.w("<TAS HA> -- Current using bakcup proxy set. And backup proxy is reachable. Still stay on backup proxy set");
			RcRegistrationManager.ScheduleNewRegistration();
		}
	}

	@Override
	public void onAllProxiesNotReachableDetected() {
		// current primary and backup proxy set will be not reachable
		// we will stick current primary or backup proxy set
		Logger.w("<TAS HA> -- All proxies are NOT reachable. Don't try to switch proxy set.");
		RcRegistrationManager.ScheduleNewRegistration();
	}

}
