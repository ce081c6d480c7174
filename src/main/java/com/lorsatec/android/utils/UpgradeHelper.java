/*
 * Chooses first-upgrade and migration steps by comparing a fixed build version code with the code
 * stored in GeneralSettings. runUpgradeStep and runPostUpgradeStep mark the current user for one
 * path or the other. The should… checks also return true for users recorded in those lists, apart
 * from the version comparison. recordUpgradeVersion stores the current code, after which
 * isUpgradeNeeded is false, and clears both marks.
 */
package com.lorsatec.android.utils;

import android.content.Context;

import com.ixlevan.android.account.AccountResetter;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.utils.UserInfoUtils;

public class UpgradeHelper {
	
	public static int getVersionCode() {
		return 1302200011;
	}
	
	public static boolean isUpgradeNeeded() {
		return getVersionCode() > GeneralSettings.getInstance().getStoredVersionCode();
	}
	
	public static boolean shouldPromptMigration(Context context) {
		return (isUpgradeNeeded() && AccountResetter.isResetRequired(context))
				|| GeneralSettings.getInstance().isMigrationUser(String.valueOf(GeneralSettings.getInstance().getCurrentUser()));
	}
	
	public static boolean shouldRunFirstUpgrade(Context context) {
		// A stored code of 0 with a newer build selects the first-upgrade path; an older nonzero
		// code is left to the migration check.
		return (isUpgradeNeeded() && GeneralSettings.getInstance().getStoredVersionCode() == 0)
				|| GeneralSettings.getInstance().isFirstUpgradeUser(String.valueOf(GeneralSettings.getInstance().getCurrentUser()));
	}
	
	public static void recordUpgradeVersion() {
		GeneralSettings.getInstance().setStoredVersionCode(getVersionCode());
		GeneralSettings.getInstance().clearMigration();
		GeneralSettings.getInstance().clearFirstUpgrade();
	}
	
	public static void runUpgradeStep(Context context) {
		if (isUpgradeNeeded() && GeneralSettings.getInstance().getStoredVersionCode() == 0) {
			GeneralSettings.getInstance().markFirstUpgrade();
			GeneralSettings.getInstance().addFirstUpgradeUser(String.valueOf(GeneralSettings.getInstance().getCurrentUser()));
		}
	}
	
	public static void runPostUpgradeStep(Context context) {
		if (isUpgradeNeeded() && AccountResetter.isResetRequired(context)) {
			GeneralSettings.getInstance().markMigration();
			GeneralSettings.getInstance().addMigrationUser(String.valueOf(GeneralSettings.getInstance().getCurrentUser()));
		}
	}
	
	/**
	 * Adds the name to both user lists, so both should… checks return true when it matches the
	 * current user's string form.
	 */
	public static void storeAccount(String username) {
		GeneralSettings.getInstance().addFirstUpgradeUser(username);
		GeneralSettings.getInstance().addMigrationUser(username);
	}

}
