/*
 * Static accessors map behavior names onto stored DialogFlags flags, and consumePendingBehavior
 * performs a one-shot transition from one flag to another.
 */
package com.lorsatec.android.utils;

import android.content.Context;

import com.lorsatec.android.activity.DialogFlags;
import com.ixlevan.android.utils.SharedCounter;

/**
 * Each accessor reads or writes the DialogFlags flag named in its body; a getter reads the flag its
 * setter writes.
 */
public class RCBehaviorHelper {
	public static boolean hasPendingBehavior() {
		return DialogFlags.getUpgradeDialogShown();
	}

	public static void setPendingBehavior(boolean pending) {
		DialogFlags.setUpgradeDialogShown(pending);
	}

	public static void setBehaviorActive(boolean activated) {
		DialogFlags.setResetPasswordRequired(activated);
	}

	public static boolean isBehaviorActive() {
		return DialogFlags.getResetPasswordRequired();
	}

	public static void setBehaviorMuted(boolean requesting) {
		DialogFlags.setPasswordOptionShown(requesting);
	}

	public static void setBehaviorSent(boolean requesting) {
		DialogFlags.setUpgradeOptionalShown(requesting);
	}

	public static boolean isBehaviorSent() {
		return DialogFlags.getUpgradeOptionalShown();
	}

	/**
	 * When ResetPasswordRequired is set, sets UpgradeDialogShown (the flag hasPendingBehavior
	 * reads), clears ResetPasswordRequired, logs account and device info and resets the shared
	 * counter, then returns true. Because the flag is cleared, a second call returns false until
	 * setBehaviorActive(true) sets it again.
	 */
	public static boolean consumePendingBehavior(Context context) {
		if (DialogFlags.getResetPasswordRequired()) {
			DialogFlags.setUpgradeDialogShown(true);
			DialogFlags.setResetPasswordRequired(false);

			AnalyticsTracker.trackAccountAndDeviceInfo(context, "[RC]RCBehaviorHelper");

			SharedCounter.getInstance().reset();
			return true;
		}
		return false;
	}
}
