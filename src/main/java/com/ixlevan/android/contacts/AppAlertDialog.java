/*
 * Builds AlertDialog builders that all use the same accessibility dialog style, with two kinds of
 * key handling. The lighter kind consumes only the search key, so back still cancels the dialog.
 * The locked kind is non-cancelable and consumes every key, so the user cannot dismiss it. Callers
 * get a Builder back, add any buttons, and call show themselves. showAlert is the exception: it
 * shows at once with a single OK button.
 */
package com.ixlevan.android.contacts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.ixlevan.android.R;

/**
 * Centralized place for building notification dialogs.
 */
public class AppAlertDialog extends AlertDialog {

	/**
	 * Uses the same style resource as every builder below, so dialogs built directly look the same
	 * as builder-made ones.
	 */
	protected AppAlertDialog(Context context) {
		super(context, R.style.RCAccessibilitySupportDialog);
	}

	public static Builder createKeyBlockingBuilder(Context context) {
		return new Builder(context, R.style.RCAccessibilitySupportDialog)
				.setOnKeyListener(new OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Returning true marks the search key as handled so it goes no further.
						// Every other key, back included, returns false and gets the default
						// handling.
						if (keyCode == KeyEvent.KEYCODE_SEARCH) {
							return true;
						} else {
							return false;
						}
					}

				});
	}

	/**
	 * Displays the alert with the specified title and message
	 *
	 */
	public static Builder createBuilder(Context context) {
		// Gives exactly the createKeyBlockingBuilder result, so these dialogs can still be
		// cancelled with back.
		return createKeyBlockingBuilder(context);
	}

	public static void showAlert(Context context, int titleResId, int messageId) {
		// Builds and shows in one call; the only button dismisses the dialog and does nothing
		// else.
		AppAlertDialog.createKeyBlockingBuilder(context).setTitle(titleResId)
				.setMessage(messageId)
				.setPositiveButton(R.string.dialog_btn_ok, new OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	/**
	 *
	 * Creates the builder for force upgrade dialog.
	 *
	 */
	public static Builder createForceUpgradeDialog(Context context,
			String version, String url) {
		// setCancelable(false) together with a listener that consumes every key means back cannot
		// close this dialog. Any way out must come from buttons the caller adds.
		Builder builder = new Builder(context,
				R.style.RCAccessibilitySupportDialog).setCancelable(false);
		builder.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return true;
			}
		});
		// version and url fill the format placeholders of the string resource, in that order.
		String content = context.getString(R.string.force_upgrade_content,
				version, url);
		builder.setTitle(R.string.upgrade_dialog_title).setMessage(content);
		return builder;
	}

	public static Builder createSp966ForceUpgradeDialog(Context context) {
		// Locked the same way as createForceUpgradeDialog, but with fixed text that takes no
		// format arguments.
		Builder builder = new Builder(context,
				R.style.RCAccessibilitySupportDialog).setCancelable(false);
		builder.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return true;
			}
		});
		String content = context
				.getString(R.string.sp966_force_upgrade_dialog_content);
		builder.setTitle(R.string.sp966_force_upgrade_dialog_title).setMessage(
				content);
		return builder;
	}

	/**
	 *
	 * Creates the builder for optional upgrade dialog.
	 *
	 */
	public static Builder createOptionalUpgradeDialog(Context context,
			String version, String url) {
		// Unlike the forced variant, this uses the search-only key filter, so back still cancels
		// it.
		Builder builder = createKeyBlockingBuilder(context);
		String content = context.getString(R.string.optional_upgrade_content,
				version, url);
		builder.setTitle(R.string.upgrade_dialog_title).setMessage(content);
		return builder;
	}

	/**
	 *
	 * Creates the builder for credential expired in dialog.
	 *
	 */
	public static Builder createCredentialExpiredInDialog(Context context,
			String expiredIn) {
		Builder builder = createKeyBlockingBuilder(context);
		String content = context.getString(
				R.string.credential_expiredIn_dialog_content, expiredIn);
		builder.setTitle(R.string.credential_expiredIn_dialog_title).setMessage(
				content);
		// Kept cancelable, so back dismisses this notice while the search key stays blocked.
		builder.setCancelable(true);
		return builder;
	}

	/**
	 *
	 * Creates the builder for credential expired dialog.
	 *
	 */
	public static Builder createCredentialExpiredDialog(Context context) {
		// Locked like the force-upgrade dialog: not cancelable, and every key is consumed.
		Builder builder = new Builder(context,
				R.style.RCAccessibilitySupportDialog).setCancelable(false);
		builder.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				return true;
			}
		});
		String content = context
				.getString(R.string.credential_expired_dialog_content);
		builder.setTitle(R.string.credential_expired_dialog_title).setMessage(
				content);
		return builder;
	}

}
