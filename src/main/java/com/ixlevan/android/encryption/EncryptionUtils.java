package com.ixlevan.android.encryption;

import android.content.Context;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.utils.ui.ActivityUtils;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.security.Security;

public class EncryptionUtils {

    /**
     * Registers BouncyCastle as the "BC" provider the settings ciphers ask for, replacing a
     * platform provider of that name that lacks them. Runs when the app starts.
     */
    public static synchronized void init(Context context) {
        if (!(Security.getProvider("BC") instanceof BouncyCastleProvider)) {
            Security.removeProvider("BC");
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    /**
     * The context is unused. The result is false only when migration is confirmed and not in
     * progress, not failed and not pending.
     */
    public static boolean isEncryptionRequired(Context context) {
        GeneralSettings gs = GeneralSettings.getInstance();
        return (gs.isMigrationInProgress()
                || gs.isMigrationError()
                || !gs.isMigrationConfirmed()
                || gs.isMigrationShouldStart());
    }
	
	/**
	 * Checks if migration occurs and forces logout in that case
	 */
	public static void logoutIfEncrypted(Context context) {
		if (UserSettings.getInstance().isEncrypted() || isEncryptionRequired(context)) {
			// user business cycle needs to be changed: logout, clear
			// data; login
            Logger3.error("[RC]EncryptUtils", "User encrypted, logout and relogin");
			// The encrypted flag is cleared before logout, and migration state is reset after it.
			UserSettings.getInstance().setEncrypted(false);
			ActivityUtils.logout(context);
			GeneralSettings.getInstance().resetMigrationState();
		}
	}

}
