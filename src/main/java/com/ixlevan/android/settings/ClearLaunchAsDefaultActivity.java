/*
 * Lets the user see whether the app is a preferred (default) handler, clear those defaults, and
 * switch interception of native-dialer calls on or off. The switch is stored as
 * native_call_interrupt_enable in the NativeCallInterceptor preferences. setCallInterceptEnabled
 * also enables or disables the VoipCallAgentActivity component and, when turning the switch off,
 * drops the call default. Turning the switch on needs READ_PHONE_STATE on Android M and later. The
 * permission result and the return from the system app settings both end in
 * applyCallInterceptSetting. updateClearDefaultViews refreshes the button and text after each
 * change and on every resume.
 */
package com.ixlevan.android.settings;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.voip.VoipCallAgentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity which lets the user clear the app's default-launch settings and
 * toggle intercepting calls made from the native dialer.
 */
public class ClearLaunchAsDefaultActivity extends SwipeBackActivity
		implements HeaderViewBase.HeaderButtons {
	/**
	 * Set in onCreate from the permission row. The permission result and settings-return handlers
	 * set it to match the grant.
	 */
	private ToggleButton interceptToggle;
	/**
	 * updateClearDefaultViews changes nothing unless both this and contentText were found in the
	 * layout.
	 */
	private Button clearDefaultButton;
	private TextView contentText;
	private SharedPreferences prefs = null;

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clear_launch_as_default);
		
		// Same file and "native_call_interrupt_enable" key as updateClearDefaultViews and
		// setCallInterceptEnabled; a missing key reads as true, so interception counts as on until
		// turned off.
		prefs = getSharedPreferences("NativeCallInterceptor", MODE_PRIVATE);
		
		HeaderViewBase headerViewBase = (HeaderViewBase) findViewById(R.id.header);
		// Header events come back to this activity's HeaderButtons methods, and only the back
		// button does anything.
		headerViewBase.setButtonsClickCallback(this);
		headerViewBase.setTitleLayoutOnClickListener(null);
		headerViewBase.setNameText(
				getResources().getString(R.string.default_app), this);

		clearDefaultButton = (Button) findViewById(R.id.clear_default_button);
		if (clearDefaultButton != null) {
			g.a(clearDefaultButton, new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// Clears every preferred activity of this package, both the call and the VIEW
					// defaults, then refreshes the button and text.
					clearPreferredActivities(getApplicationContext());
					updateClearDefaultViews();
				}
			});
		}
		contentText = (TextView) findViewById(R.id.clear_default_content);
		View permissionView = findViewById(R.id.call_intercept_permission);
		// On a tablet without telephony the intercept row is hidden, but its views are still set
		// up below.
		if(ActivityUtils.isTablet()) {
			if(!NetworkUtils.isTelephonySupported(this)) {
				permissionView.setVisibility(View.GONE);
			}
		}
		if (permissionView != null) {
			((TextView) permissionView
					.findViewById(R.id.settings_toggle_item_header))
					.setText(getString(R.string.setting_call_from_android_dialer));
			interceptToggle = (ToggleButton) permissionView
					.findViewById(R.id.settings_toggle_button);
			boolean isOn = prefs.getBoolean("native_call_interrupt_enable", true);
			interceptToggle.setChecked(isOn);

			// Asks for the phone permissions at once when the stored setting is on but
			// READ_PHONE_STATE isn't granted, except on tablets without telephony. The answer
			// arrives in onRequestPermissionsResult under REQ_PERM_READ_PHONE.
			if(isOn && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
					!= PackageManager.PERMISSION_GRANTED
					&& (!ActivityUtils.isTablet() || NetworkUtils.isTelephonySupported(this))) {
				requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE},REQ_PERM_READ_PHONE);
			}

			interceptToggle.setEnabled(true);
			interceptToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Turning on without the permission saves nothing yet; the setting is applied
					// only once a later result grants it. Turning off, turning on with the
					// permission held, or any change below M saves at once.
					if(isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
							!= PackageManager.PERMISSION_GRANTED){
						requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE},REQ_PERM_READ_PHONE);
					}else{
						applyCallInterceptSetting(isChecked);
					}
				}
			});
			TextView description = (TextView) permissionView
					.findViewById(R.id.settings_toggle_item_description);
			description.setText(R.string.settings_call_from_android_dialer_label);
			description.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Saves first, so updateClearDefaultViews reads the new preference value and the updated
	 * defaults.
	 */
	private void applyCallInterceptSetting(boolean isChecked) {
		setCallInterceptEnabled(this, isChecked);
		updateClearDefaultViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on resume picks up defaults that changed while this screen was in the
		// background.
		updateClearDefaultViews();
	}

	/**
	 * Voip is set as the default handler of CALL intent or not.
	 * 
	 * @return True if app is default app defined.
	 */
	public static boolean isVoipSetAsDefault(Context context) {
		// getPreferredActivities fills prefered with this package's preferred components for an
		// ACTION_CALL filter. Only an exact class-name match with VoipCallAgentActivity counts.
		IntentFilter filter = new IntentFilter(Intent.ACTION_CALL);
		List<IntentFilter> filters = new ArrayList<IntentFilter>();
		filters.add(filter);

		List<ComponentName> prefered = new ArrayList<ComponentName>();
		PackageManager packageManager = context.getPackageManager();
		packageManager.getPreferredActivities(filters, prefered, context
				.getPackageName());
		for (ComponentName componentName : prefered) {
			if (componentName.getClassName().equals(
					VoipCallAgentActivity.class.getName())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * True when this app is a default handler: VoipCallAgentActivity for calls or LoginScreen.
	 */
	public static boolean hasPreferredActivities(Context context) {
		return isVoipSetAsDefault(context) || isLoginScreenSetAsDefault(context);
	}

	private static void clearPreferredActivities(Context context) {
		PackageManager pm = context.getPackageManager();
		// Removes all of this package's preferred activities in one call.
		pm.clearPackagePreferredActivities(context.getPackageName());
	}

	private static boolean isLoginScreenSetAsDefault(Context context) {
		// Same lookup as isVoipSetAsDefault, but for ACTION_VIEW with the default category,
		// matched against LoginScreen.
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		List<IntentFilter> filters = new ArrayList<IntentFilter>();
		filters.add(filter);

		List<ComponentName> prefered = new ArrayList<ComponentName>();
		PackageManager packageManager = context.getPackageManager();
		packageManager.getPreferredActivities(filters, prefered,
				context.getPackageName());
		for (ComponentName componentName : prefered) {
			if (componentName.getClassName().equals(
					LoginScreen.class.getName())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Picks one of three texts. With interception on, the button is enabled when either default is
	 * set. With it off, only a LoginScreen default enables the button and shows the without-call
	 * text. Example: interception off and only the call default set gives a disabled button and
	 * the no-default text.
	 */
	private void updateClearDefaultViews() {
		boolean isVoipSetAsDefault = isVoipSetAsDefault(this);
		boolean isLoginScreenSetAsDefault = isLoginScreenSetAsDefault(this);
		if (clearDefaultButton != null && contentText != null) {
			if(prefs == null)
			{
				prefs = getSharedPreferences("NativeCallInterceptor", MODE_PRIVATE);
			}
			if(prefs.getBoolean("native_call_interrupt_enable",true))
			{
				if (!isVoipSetAsDefault && !isLoginScreenSetAsDefault) {
					clearDefaultButton.setEnabled(false);
					contentText.setGravity(Gravity.LEFT);
					contentText
							.setText(getString(R.string.content_have_no_set_as_default));
				} else {
					clearDefaultButton.setEnabled(true);
					contentText.setGravity(Gravity.LEFT);
					contentText
							.setText(getString(R.string.content_have_set_as_default));

				}
			}else {
				if (isLoginScreenSetAsDefault) {
					clearDefaultButton.setEnabled(true);
					contentText.setGravity(Gravity.LEFT);
					contentText
							.setText(getString(R.string.content_have_set_as_default_without_call));
				} else {
					clearDefaultButton.setEnabled(false);
					contentText.setGravity(Gravity.LEFT);
					contentText
							.setText(getString(R.string.content_have_no_set_as_default));
				}
			}

		}
	}
	
	/**
	 * Static, so any Context can change the setting. A null context only logs and returns.
	 * commit() writes synchronously before the component change, so a later read sees the new
	 * value.
	 */
	public static void setCallInterceptEnabled(Context context, boolean isEnabled)
	{
		if(context==null)
		{
			Logger3.info("[RC]ClearLaunchAsDefaultActivity", "settingCallInterceptEnable() context=null");
			return;
		}
		SharedPreferences.Editor editor = null;
		SharedPreferences pref = context.getSharedPreferences("NativeCallInterceptor", Context.MODE_PRIVATE);
		
		editor = pref.edit();
    	editor.putBoolean("native_call_interrupt_enable", isEnabled);
    	editor.commit();
    	
    	// Turning off drops the call default. Because the clear removes all of the package's
    	// defaults, a LoginScreen default set alongside it is lost too.
    	if(!isEnabled)
		{
    		if(isVoipSetAsDefault(context))
    		{
    			// clear default app setting 
    			PackageManager pm = context.getPackageManager();
				pm.clearPackagePreferredActivities(context.getPackageName());
    		}
		}

        // DONT_KILL_APP keeps the running process alive while the component state changes. A
        // failure is only logged, after the preference has already been saved.
        try {
	    	ComponentName cn = new ComponentName(context,"com.ixlevan.android.voip.VoipCallAgentActivity");
	
	        // Enable or disable our component
        	context.getPackageManager().setComponentEnabledSetting(cn,
		            isEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED :
		                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
		            PackageManager.DONT_KILL_APP);
            
        } catch(Throwable t) {
        	Logger3.error("[RC]ClearLaunchAsDefaultActivity", "settingCallInterceptEnable:"+t.toString());
        }
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRightButtonClick() {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onRightSecondButtonClick() {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onTitleClick() {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onLeftSecondButtonClick() {

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackButtonClick() {
		// Both back paths return RESULT_OK and record how the screen closed: BACK for the header
		// button here, HARDWARE_BACK for the key.
		setResult(Activity.RESULT_OK);
		registerListener(GoBackTracker.DismissMethod.BACK);
		finish();
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_OK);
		registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
		super.onBackPressed();
	}

	@TargetApi(Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Android hands back empty arrays when the request is interrupted. That case is ignored
		// and the toggle stays as it is.
		if(grantResults.length == 0){
			return;
		}
		if (requestCode == REQ_PERM_READ_PHONE) {
			// Only index 0, READ_PHONE_STATE, decides; CALL_PHONE's result isn't checked. If the
			// toggle was checked, unchecking it fires the change listener, which saves the setting
			// as off.
			if(grantResults[0] != PackageManager.PERMISSION_GRANTED){
				interceptToggle.setChecked(false);

				showDialog(DLG_PERM_DENIED);
				// The rationale check returns false after a "don't ask again" denial, so that case
				// gets its own log label.
				if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
					FlurryEvents.logSystemPermissionDialog("Phone", "Default Launching Settings", "Deny");
				} else {
					FlurryEvents.logSystemPermissionDialog("Phone", "Default Launching Settings", "Deny & Don't show again");
				}
			}else{
				// The toggle is normally already checked here, so setChecked(true) fires no change
				// event. That is why the setting is applied explicitly.
				interceptToggle.setChecked(true);
				applyCallInterceptSetting(true);
				FlurryEvents.logSystemPermissionDialog("Phone", "Default Launching Settings", "Allow");

			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case DLG_PERM_DENIED:
				// The dialog can't be dismissed by touch or back, so the user must choose. OK asks
				// again while the system still allows a prompt; otherwise it opens this app's
				// system details page, whose return is handled in onActivityResult. Cancel leaves
				// the toggle off.
				AlertDialog alertDialog = AppAlertDialog.createKeyBlockingBuilder(this)
						.setTitle(R.string.permission_denied_alert_title_phone)
						.setMessage(String.format(getString(R.string.permission_denied_alert_content_phone_call_from_phone), getString(R.string.app_name)))
						.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {

							@TargetApi(Build.VERSION_CODES.M)
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
									requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE},
											REQ_PERM_READ_PHONE);
								} else {
									Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
									Uri uri = Uri.parse("package:" + getPackageName());
									intent.setData(uri);
									startActivityForResult(intent, REQ_PERM_DETAIL_SETTINGS);
								}
								FlurryEvents.logCustomPermissionDialog("Phone", "Default Launching Settings", "OK");
							}
						}).setNegativeButton(getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								FlurryEvents.logCustomPermissionDialog("Phone", "Default Launching Settings", "Cancel");
							}
						}).create();
				alertDialog.setCanceledOnTouchOutside(false);
				alertDialog.setCancelable(false);
				dialog = alertDialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQ_PERM_DETAIL_SETTINGS:
				// Checks the permission again on return from the details page. Still denied shows
				// the dialog again; granted turns interception on.
				if(checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
						!= PackageManager.PERMISSION_GRANTED){
					interceptToggle.setChecked(false);
					showDialog(DLG_PERM_DENIED);
				}else{
					interceptToggle.setChecked(true);
					applyCallInterceptSetting(true);
				}
				break;
		}
	}
	/**
	 * The two request codes distinguish the permission prompt from the details-page return.
	 * DLG_PERM_DENIED is the id passed to showDialog and onCreateDialog.
	 */
	private static final int REQ_PERM_READ_PHONE = 1;
	private static final int REQ_PERM_DETAIL_SETTINGS = 2;
	private static final int DLG_PERM_DENIED = 3;

}
