/*
 * Two static checks that first require UserInfoUtils.isAvailableOnDevice and then read a provider
 * flag for the current mailbox id. The local check reads the call-recording flag and the remote
 * check reads the call-park flag.
 */
package com.ixlevan.android.voip;

import android.content.Context;

import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.utils.UserInfoUtils;

public class EncryptedSyncChecker {
	public static boolean isEncryptedSyncLocal(Context context) {
		// Because && short-circuits, the mailbox id and provider flag are read only after the
		// device check passes. This check gets UserSettings through getInstanceFor(context), while
		// the remote check uses getInstance().
		return UserInfoUtils.isAvailableOnDevice(context) && RcmProviderHelper.isCallRecordingEnabled(context, UserSettings.getInstanceFor(context).getCurrentMailboxId());
	}

	public static boolean isEncryptedSyncRemote(Context context) {
		return UserInfoUtils.isAvailableOnDevice(context) && RcmProviderHelper.isCallParkEnabled(context, UserSettings.getInstance().getCurrentMailboxId());
	}
}
