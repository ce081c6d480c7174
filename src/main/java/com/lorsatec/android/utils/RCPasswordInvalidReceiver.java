/*
 * Shows a blocking dialog when the REST session reports an invalid refresh grant, and restarts the
 * application once the user confirms. The host creates one instance with its own context and calls
 * startMonitoring. That registers a second instance, built from receiverContext, as the actual
 * broadcast receiver, and shows the dialog at once if the current session's auth is already
 * invalid. stopMonitoring dismisses dialogs held by either instance and unregisters the inner
 * receiver. For a LoginScreen or SSOLoginActivity context both steps return early.
 */
package com.lorsatec.android.utils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.RestSessionState;
import com.lorsatec.android.restapi.RestSessionStateChange;
import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.settings.SSOLoginActivity;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.BucketUtils;

import java.util.Objects;

public class RCPasswordInvalidReceiver extends BroadcastReceiver {
	private static final String TAG = "[RC]RCPasswordInvalidHelper";
	private Context context;
	private Dialog dialog;
	/**
	 * The receiver actually registered is this separate instance, built with receiverContext. Its own
	 * context and dialog fields are the ones used in onReceive.
	 */
	private RCPasswordInvalidReceiver invalidReceiver;

	public RCPasswordInvalidReceiver(Context context){
		super();
		this.context=context;
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger3.warn(TAG, "InvalidGrantIntentReceiver...");		
		// Only the session-state-change action is handled; any other action falls through with no
		// effect.
		boolean isAuthorizationFailed =  Objects.equals(intent.getAction(),"com.ixlevan.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION");
		try {
			if (isAuthorizationFailed) {
				RestSessionStateChange stateChanged=(RestSessionStateChange) intent.getParcelableExtra("com.ixlevan.android.restapi.REST_SESSION_STATE_TAG");
				Logger3.error(TAG,"stateChange:"+stateChanged.toString()+"-->error type:"+stateChanged.getError_type());

				String error_type = stateChanged.getOriginalErrorType();
				// Needs both the AUTHORIZATION_FAILED state and the original error type
				// invalid_grant; other failures are only logged above.
				if(RestSessionState.AUTHORIZATION_FAILED == stateChanged.getState() && !TextUtils.isEmpty(error_type) && "invalid_grant".equals(error_type)){
					Logger3.error(TAG,"InvalidGrantIntentReceiver: onReceive : show dialog");
					
					//Analytics
					FlurryEvents.logEvent("Refresh Token Invalid" , "Duration", String.valueOf(BucketUtils.getSessionDuration()));
					
					if (GeneralSettings.getInstance().isSsoLogin()) {
						FlurryEvents.logEvent("Refresh Token Invalid and Logout","Cause", "SSO Login");
					} else {
						FlurryEvents.logEvent("Refresh Token Invalid and Logout","Cause", "Others");
					}
					
					UserSettings.getInstance().setActionReason(0L);
					
					
					// A dialog already held is not replaced, so repeated broadcasts show one
					// dialog; the OK handler clears the field so a later failure can show it
					// again.
					if(dialog == null){
						dialog=createAuthErrorDialog(this.context);	
						dialog.show();
					}
				}
			}
		} catch (Throwable e) {
			Logger3.warn(TAG,"InvalidGrantIntentReceiver: onReceive : err:"+e.toString());
		}
	}
	
	public void startMonitoring(Context receiverContext) { // register receiver
		// stopMonitoring makes the same check, so for these contexts neither call touches the
		// receiver.
		if(this.context instanceof LoginScreen || this.context instanceof SSOLoginActivity){
			return;
		}
		// The inner receiver is reused across calls. It is registered with the outer context, so
		// stopMonitoring unregisters it with that same context.
		if(invalidReceiver==null){
			invalidReceiver = new RCPasswordInvalidReceiver(receiverContext);
		}
		this.context.registerReceiver(invalidReceiver, new IntentFilter("com.ixlevan.android.restapi.REST_SESSION_STATE_CHANGE_NOTIFICATION"));
		
		RestSession instance = RestSession.get(UserSettings.getInstance().getCurrentMailboxId());
		if (instance != null && !instance.isAuthValid()) {
			// The dialog is built from the outer context but stored on the inner receiver, so that
			// receiver's onReceive sees it and does not show a second one.
			invalidReceiver.dialog=invalidReceiver.createAuthErrorDialog(this.context);
			invalidReceiver.dialog.show();
		}
	}

	public void stopMonitoring() { //unregister receiver 
		if (this.context instanceof LoginScreen || this.context instanceof SSOLoginActivity) {
			return;
		}
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (invalidReceiver != null && invalidReceiver.dialog != null) {
			invalidReceiver.dialog.dismiss();
			invalidReceiver.dialog = null;
		}
		// unregisterReceiver throws if the receiver is not registered; the error is logged and the
		// field is cleared in finally, so the next startMonitoring creates a new inner receiver.
		try {
			if (invalidReceiver != null) {
				this.context.unregisterReceiver(invalidReceiver);
			}
		} catch (Throwable e) {
			Logger3.errorWithException(TAG, e);
		} finally {
			invalidReceiver = null;
		}
	}
	
	public Dialog createAuthErrorDialog(Context context) {
		// Show a different alert message for SSO login
		boolean isSSOLogin=GeneralSettings.getInstance().isSsoLogin();
		String dialogTitle = context.getString(R.string.invalid_password_title);
		String dialogMsg =  context.getString(R.string.invalid_password_msg);
		Logger3.verbose(TAG, "createAuthErrorDialog isSSOLogin ="+isSSOLogin);
		// SSO logins get the invalid-token title and message instead of the invalid-password ones.
		if(isSSOLogin){
			dialogTitle = context.getString(R.string.error_code_alert_invalid_token);
			dialogMsg = context.getString(R.string.invalid_token);

		}		 
		// Not cancelable, so the OK button is the only way out; it marks login inactive and
		// restarts the application with the stored login number and extension.
		return new AlertDialog.Builder(context, R.style.RCAccessibilitySupportDialog)
				.setCancelable(false)
				.setTitle(dialogTitle)
				.setMessage(dialogMsg)
				.setIcon(R.drawable.symbol_exclamation)
				.setPositiveButton(context.getString(R.string.dialog_btn_ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						GeneralSettings.getInstance().setLoginActive(false);
						IxleVanApp.restartApplication(
								RcmProviderHelper.getLoginNumber(context),
								RcmProviderHelper.getLoginExt(context), "",
								false,true, true, context);
						RCPasswordInvalidReceiver.this.dialog=null;
					}
				})
				.create();
	}
}
