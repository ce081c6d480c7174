/*
 * Shows an editable screen of service endpoints. In onCreate each row is filled from EnvConfig,
 * and a row's picker icon opens a list dialog that writes the chosen entry into that row's edit
 * field. Picking an environment refills the REST, messaging, HTTP registration and both mobile
 * settings rows with that environment's presets through applyStoredUrls, and a check row hides the
 * setup URL row while checked. Save reads every row back, rejects any empty one, writes the rest
 * to EnvConfig, then clears the account and calls IxleVanApp.restartApplication before finishing;
 * the defaults button does the same without reading any row. The helpers share only the row views
 * found by ID, and each dialog holds the activity and one row's text field until it is dismissed.
 */
package com.ixlevan.android.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.CommonHttpRequest;
import com.ixlevan.android.EnvConfig;
import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.account.AccountResetter;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.listeners.GoBackTracker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/*
 * Lets the user view and change the environment and service URLs the app connects to.
 */
public class ConfigURLActivity extends SwipeBackActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_url_activity);

		// Save handler: the account is cleared, the restart requested, a restart broadcast sent
		// and the screen finished only when saveConfiguration accepts every row; a rejected row
		// keeps the screen open with its toast already shown and just logs a warning.
		g.a(findViewById(R.id.config_screen_url_save_button),new View.OnClickListener() {
			public void onClick(View v) {
				if (false == saveConfiguration(ConfigURLActivity.this)) {
					Logger3.warn("[RC]ConfigURLActivity",
							"storeConfiguration returned false");
				} else {
					AccountResetter.clearAccount(ConfigURLActivity.this);
					IxleVanApp.restartApplication("", "", "", false, true,
							true, ConfigURLActivity.this);
					
					// The broadcast goes through the application context, which stays valid after
					// finish() below ends this activity.
					Intent restartIntent = new Intent("com.ixlevan.android.intent.action.ACTION_RESTART_APPLICATION");
					ConfigURLActivity.this.getApplicationContext().sendBroadcast(restartIntent);

					finish();
				}
			}
		});

		// The environment row uses the REST names array as its choice list, so environment names
		// are the REST display names; applyStoredUrls relies on this when it looks the chosen name
		// up in each names array.
		setupPickerRow(R.id.config_screen_url_env,
				R.string.config_screen_url_env, EnvConfig.getEnvName(this),
				R.array.config_screen_url_rest_names);

		// Each pair row starts with the URL currently stored in EnvConfig and offers display names
		// paired index for index with the URLs in the matching values array.
		setupPairPickerRow(R.id.config_screen_url_rest,
				R.string.config_screen_url_rest, EnvConfig.getRestUrl(this),
				R.array.config_screen_url_rest_names,
				R.array.config_screen_url_rest_values);

		setupPairPickerRow(R.id.config_screen_url_messaging,
				R.string.config_screen_url_messaging,
				EnvConfig.getMsgSyncUrl(this),
				R.array.config_screen_url_messaging_names,
				R.array.config_screen_url_messaging_values);

		// getSignupUrl and getSetupUrl return a value that is converted with toString() for the
		// row, unlike the plain string getters used elsewhere.
		setupPairPickerRow(R.id.config_screen_url_signup, 
				R.string.config_screen_url_signup, 
				EnvConfig.getSignupUrl(this, false).toString(),
				R.array.config_screen_url_signup_names,
				R.array.config_screen_url_signup_values);

		// setupCheckRow changes the visibility of the whole setup URL row, while the
		// setupPairPickerRow call below only touches the edit field inside it, so a row hidden
		// here stays hidden.
		setupCheckRow(R.id.config_screen_option_url_setup_override,
				R.string.config_screen_option_setup_url_overriding_enabled_name,
				EnvConfig.isSetupUrlOverridingEnabled(this),
				R.id.config_screen_url_setup);
		setupPairPickerRow(R.id.config_screen_url_setup,
				R.string.config_screen_url_setup,
				EnvConfig.getSetupUrl(this, false).toString(),
				R.array.config_screen_url_setup_names,
				R.array.config_screen_url_setup_values);

		setupPairPickerRow(R.id.config_screen_url_setup_signup,
				R.string.config_screen_url_setup_signup,
				EnvConfig.getSetupSignupSettingsUrl(this),
				R.array.config_screen_url_setup_signup_names,
				R.array.config_screen_url_setup_signup_values);

		setupPairPickerRow(R.id.config_screen_url_mobile_settings_base,
				R.string.config_screen_url_mobile_settings_base,
				EnvConfig.getWebSettingsBaseUrl(this),
				R.array.config_screen_url_mobile_settings_base_names,
				R.array.config_screen_url_mobile_settings_base_values);
		setupPairPickerRow(R.id.config_screen_url_mobile_settings_base_enhance,
				R.string.config_screen_url_mobile_settings_base_enhance,
				EnvConfig.getWebSettingsBaseEnhanceUrl(this),
				R.array.config_screen_url_mobile_settings_base_enhance_names,
				R.array.config_screen_url_mobile_settings_base_enhance_values);
		
		setupPairPickerRow(R.id.config_screen_url_httpreg,
				R.string.config_screen_url_httpreg,
				EnvConfig.getHttpRegUrl(this, false),
				R.array.config_screen_url_httpreg_names,
				R.array.config_screen_url_httpreg_values);

		setupPairPickerRow(R.id.config_screen_url_fetch_app_version, R.string.config_screen_url_fetch_app_version,
				EnvConfig.getUpgradeUrl(this, false),
				R.array.config_screen_url_fetch_app_version_names,
				R.array.config_screen_url_fetch_app_version_values);

		// Opens the setup signup settings URL already stored in EnvConfig, not the text currently
		// in the row, so unsaved edits are not used; any failure, such as no activity able to
		// handle ACTION_VIEW, ends as a short toast with the exception message.
		g.a(findViewById(R.id.config_screen_url_launch_signup_settup_settings_button),
				new View.OnClickListener() {
					public void onClick(View v) {
						try {
							Intent intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(EnvConfig
											.getSetupSignupSettingsUrl(ConfigURLActivity.this)));
							startActivity(intent);
						} catch (Throwable t) {
							Toast.makeText(ConfigURLActivity.this,
									"Error:" + t.getMessage(),
									Toast.LENGTH_SHORT).show();
						}
					}
				});

		// Reset clears the account and restores EnvConfig defaults without reading or checking any
		// row, then restarts and finishes; unlike Save it sends no restart broadcast and does not
		// invalidate the access token.
		g.a(findViewById(R.id.config_screen_url_set_default_button),
				new View.OnClickListener() {
					public void onClick(View v) {
						AccountResetter.clearAccount(ConfigURLActivity.this);
						EnvConfig.resetToDefaults(ConfigURLActivity.this);
						IxleVanApp.restartApplication("", "", "", false,
								true, true, ConfigURLActivity.this);
						finish();
					}
				});

	}

	/**
	 * Fills the URL rows with the preset values of the given environment.
	 * @param env environment name
	 */
	private void applyStoredUrls(String env) {
		// For REST and messaging the *_values variables hold URLs and *_names the display names;
		// for HTTP registration and both mobile settings rows the variable names are the other way
		// round (httpreg_names holds the values array), but each lookup below still searches a
		// names array and reads the values array.
		String[] rest_values = getResources().getStringArray(R.array.config_screen_url_rest_values);
		String[] messaging_values = getResources().getStringArray(
				R.array.config_screen_url_messaging_values);
		
		String[] httpreg_names = getResources().getStringArray(R.array.config_screen_url_httpreg_values);
		
		String[] webbase_names = getResources().getStringArray(
				R.array.config_screen_url_mobile_settings_base_values);
		
		String[] webbase_enhance_names = getResources().getStringArray(
				R.array.config_screen_url_mobile_settings_base_enhance_values);
		
		String[] rest_names = getResources().getStringArray(R.array.config_screen_url_rest_names);
		String[] messaging_names = getResources().getStringArray(
				R.array.config_screen_url_messaging_names);
		String[] httpreg_values = getResources().getStringArray(R.array.config_screen_url_httpreg_names);
		String[] webbase_values = getResources().getStringArray(
				R.array.config_screen_url_mobile_settings_base_names);
		String[] webbase_enhance_values = getResources().getStringArray(
				R.array.config_screen_url_mobile_settings_base_enhance_names);
		
		// Each lookup finds env in a names array and reads the URL at the same index, so names and
		// values arrays must line up; if env is absent, indexOfValue gives 0, e.g. "X" against
		// {"Dev","Prod"} fills the first preset. Signup, setup, setup signup and app version rows
		// are left unchanged.
		setRowText(R.id.config_screen_url_rest, rest_values[indexOfValue(rest_names, env)]);
		setRowText(R.id.config_screen_url_messaging, messaging_values[indexOfValue(messaging_names, env)]);
		setRowText(R.id.config_screen_url_httpreg, httpreg_names[indexOfValue(httpreg_values, env)]);
		setRowText(R.id.config_screen_url_mobile_settings_base, webbase_names[indexOfValue(webbase_values, env)]);
		setRowText(R.id.config_screen_url_mobile_settings_base_enhance, webbase_enhance_names[indexOfValue(webbase_enhance_values, env)]);
	}

	/**
	 * Returns the index of the first element equal to val, or 0 if there is none.
	 */
	private int indexOfValue(CharSequence[] stringArray, String val) {
		// Starting at 0 makes a missing value fall back to the first entry; "C" in {"A","B","C"}
		// returns 2, only the first of duplicate entries is found, and the match is
		// case-sensitive.
		int index = 0;
		for (int i = 0; i < stringArray.length; i++) {
			if (stringArray[i].equals(val)) {
				index = i;
				break;
			}
		}
		return index;
	}

	/**
	 * Shows the edit field of a row and sets its text.
	 */
	private void setRowText(int rowID, CharSequence content) {
		final View row = findViewById(rowID);
		// The edit field is made visible before its text is set, as the setup methods below also
		// do.
		row.findViewById(R.id.edit).setVisibility(View.VISIBLE);
		((TextView) row.findViewById(R.id.edit)).setText(content);
	}

	/**
	 * Sets up a row whose picker offers a single list of names.
	 */
	private void setupPickerRow(int rowID, final int nameResID,
			String initialValue, final int namesResID) {
		final View row = findViewById(rowID);
		row.findViewById(R.id.edit).setVisibility(View.VISIBLE);

		((TextView) row.findViewById(R.id.label)).setText(nameResID);
		((TextView) row.findViewById(R.id.edit)).setText(initialValue);

		((ImageView) row.findViewById(R.id.imgright))
				.setImageResource(R.drawable.ic_list_link);
		
		// The dialog is rebuilt from the resource arrays on every tap, and its choice is written
		// into this row's edit field.
		g.a(row.findViewById(R.id.imgright), new View.OnClickListener() {
			public void onClick(View v) {
				Resources res = ConfigURLActivity.this.getResources();
				new SingleChoiceDialog(ConfigURLActivity.this,
						(TextView) row.findViewById(R.id.edit), res
								.getString(nameResID), res
								.getStringArray(namesResID)).show();
			}
		});

	}

	/**
	 * Sets up a row whose picker offers name/value pairs.
	 */
	private void setupPairPickerRow(int rowID, final int labelResID,
			String initialValue, final int namesResID, final int valuesResID) {
		final View row = findViewById(rowID);
		row.findViewById(R.id.edit).setVisibility(View.VISIBLE);

		((TextView) row.findViewById(R.id.label)).setText(labelResID);
		((TextView) row.findViewById(R.id.edit)).setText(initialValue);
		((ImageView) row.findViewById(R.id.imgright))
				.setImageResource(R.drawable.ic_list_link);
		
		// The pair dialog writes the chosen URL value, not its display name, into this row's edit
		// field.
		g.a(row.findViewById(R.id.imgright), new View.OnClickListener() {
			public void onClick(View v) {
				Resources res = ConfigURLActivity.this.getResources();
				new PairChoiceDialog(ConfigURLActivity.this,
						(TextView) row.findViewById(R.id.edit), res
								.getString(labelResID), res
								.getStringArray(namesResID), res
								.getStringArray(valuesResID)).show();
			}
		});
	}

	/**
	 * Links a checkbox row to another row: checked hides the target row with GONE, unchecked makes
	 * it VISIBLE.
	 */
	private void setupCheckRow(int rowID, int labelID,
			boolean initialState, final int targetID) {
		final View row = findViewById(rowID);

		((TextView) row.findViewById(R.id.check_box_label)).setText(labelID);
		((CheckBox) row.findViewById(R.id.checkbox))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						findViewById(targetID).setVisibility(isChecked ? View.GONE : View.VISIBLE);
					}
				});

		((CheckBox) row.findViewById(R.id.checkbox)).setChecked(initialState);
	}

	/**
	 * Validates and stores the URL configuration.
	 * @param context context used for storing
	 */
	private boolean saveConfiguration(Context context) {
		// Token invalidation starts on its own thread before any row is checked, so it runs on
		// every Save press, including ones that return false below; it is not awaited.
		new Thread(new Runnable() {
			public void run() {
				CommonHttpRequest.invalidateAccessToken();
			}
		}, "token_invalidate").start();

		// Each row is read trimmed by getRowText, so whitespace-only input such as "  " counts as
		// empty; the first empty row shows its toast and returns false, and nothing reaches
		// EnvConfig unless all ten rows pass.
		String s = getRowText(R.id.config_screen_url_env);
		if (s.length() == 0) {
			Toast.makeText(this, "Invalid Env Name", Toast.LENGTH_LONG).show();
			return false;
		}
		String env_name = s.trim();

		s = getRowText(R.id.config_screen_url_rest);
		if (s.length() == 0) {
			Toast.makeText(this, "Invalid REST URL", Toast.LENGTH_LONG).show();
			return false;
		}
		String rest_url = s.trim();

		s = getRowText(R.id.config_screen_url_messaging);
		if (s.length() == 0) {
			Toast.makeText(this, "Invalid Messaging Sync URL", Toast.LENGTH_LONG).show();
			return false;
		}
		String msgsync_url = s.trim();

		s = getRowText(R.id.config_screen_url_signup);
		if (s.length() == 0) {
			Toast.makeText(this, "Invalid SignUp URL", Toast.LENGTH_LONG).show();
			return false;
		}
		String signup_url = s.trim();

		// The override flag is read, but the setup URL below is still required even while the flag
		// hides its row.
		boolean enabled = isRowChecked(R.id.config_screen_option_url_setup_override);

		s = getRowText(R.id.config_screen_url_setup);
		if (s.length() == 0) {
			Toast.makeText(this, "Invalid Setup URL", Toast.LENGTH_LONG).show();
			return false;
		}
		String setup_url = s.trim();
		
		s = getRowText(R.id.config_screen_url_setup_signup);
		if (s.length() == 0) {
			Toast.makeText(this, "Invalid Setup Signup Settings URL", Toast.LENGTH_LONG).show();
			return false;
		}
		String setup_signup_settings_url = s.trim();
		
		s = getRowText(R.id.config_screen_url_mobile_settings_base);
		if (s.length() == 0) {
			Toast.makeText(this, "Invalid Mobile Settings URL", Toast.LENGTH_LONG).show();
			return false;
		}
		String mobile_settings_base_url = s.trim();

		s = getRowText(R.id.config_screen_url_httpreg);
		if (s.length() == 0) {
			Toast.makeText(this, "Invalid HTTP Registation URL", Toast.LENGTH_LONG).show();
			return false;
		}
		String httpreg_base_url = s.trim();

		s = getRowText(R.id.config_screen_url_fetch_app_version);
		if (s.length() == 0) {
			Toast.makeText(this, "Invalid fetch_app_version URL", Toast.LENGTH_LONG).show();
			return false;
		}
		String fetch_app_version_url = s.trim();

		s = getRowText(R.id.config_screen_url_mobile_settings_base_enhance);
		if (s.length() == 0) {
			Toast.makeText(this, "Invalid Mobile Settings Enhance URL", Toast.LENGTH_LONG).show();
			return false;
		}
		String mobile_settings_base_enhance_url = s.trim();

		// The result of setRestUrl is only logged and no other setter's result is examined, so
		// once the checks pass the method returns true.
		EnvConfig.setEnvName(context, env_name);
		if (EnvConfig.setRestUrl(context, rest_url)) {
			Logger3.info("[RC]ConfigURLActivity", "set_REST_URL() true");
		} else {
			Logger3.info("[RC]ConfigURLActivity", "set_REST_URL() false");
		}
		EnvConfig.setMsgSyncUrl(context, msgsync_url);
		EnvConfig.setSignupUrl(context, signup_url);
		EnvConfig.setSetupUrlOverridingEnabled(context, enabled);
		EnvConfig.setSetupUrl(context, setup_url);
		EnvConfig.setSetupSignupSettingsUrl(context, setup_signup_settings_url);
		EnvConfig.setWebSettingsBaseUrl(context, mobile_settings_base_url);
		EnvConfig.setHttpRegUrl(context, httpreg_base_url);
		EnvConfig.setUpgradeUrl(context, fetch_app_version_url);
		EnvConfig.setWebSettingsBaseEnhanceUrl(context, mobile_settings_base_enhance_url);
		// A LoginScreen.ClientInfoTask is started on the thread pool executor after storing, so it
		// can run alongside other AsyncTasks; its result is not awaited.
		new LoginScreen.ClientInfoTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

		return true;
	}

	/**
	 * Trimming here lets callers' length checks reject whitespace-only input; the cast requires
	 * the row's edit view to be an EditText.
	 */
	private String getRowText(int rowID) {
		final View row = findViewById(rowID);
		EditText view = ((EditText) row.findViewById(R.id.edit));
		return view.getText().toString().trim();
	}

	private boolean isRowChecked(int rowID) {
		final View row = findViewById(rowID);
		return ((CheckBox) row.findViewById(R.id.checkbox)).isChecked();
	}

	@Override
	public void onBackPressed() {
		// The dismissal is passed as HARDWARE_BACK before super.onBackPressed() handles the back
		// press.
		registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
		super.onBackPressed();
	}

	/**
	 * Shows one list of names; picking an item writes it into the row and then calls
	 * applyStoredUrls with it, so choosing an environment overwrites five URL rows at once.
	 */
	private class SingleChoiceDialog implements DialogInterface.OnClickListener,
			DialogInterface.OnDismissListener {

		public SingleChoiceDialog(Context context, TextView view, String title,
				String[] values) {
			this.context = context;
			this.textView = view;
			this.items = new java.util.ArrayList<String>();
			// Copying the values into a list lets the adapter and onClick index the same items by
			// position.
			Collections.addAll(this.items, values);

			this.adapter = new ArrayAdapter<String>(this.context, R.layout.simple_list_item_for_set_env, items);
			this.dialog = AppAlertDialog.createKeyBlockingBuilder(this.context)
					.setAdapter(this.adapter, this).setTitle(title)
					.create();
		}

		public void show() {
			// An empty array produces no dialog at all.
			if (this.items.size() != 0) {
				this.dialog.show();
			}
		}

		public void onClick(DialogInterface dialog, int which) {
			String env = items.get(which);
			this.textView.setText(items.get(which));
			
			applyStoredUrls(env);
		}

		public void onDismiss(DialogInterface dialog) {
			// Dismissing drops the references to the activity, dialog, adapter and row field; the
			// items list is kept.
			this.context = null;
			this.dialog = null;
			this.adapter = null;
			this.textView = null;
		}

		private Context context;
		private AlertDialog dialog;
		private ArrayAdapter adapter;
		private ArrayList<String> items;
		private TextView textView;
	}
	
	/**
	 * Shows two-line items, display name above URL, built from parallel name and value arrays.
	 */
	private class PairChoiceDialog implements DialogInterface.OnClickListener,
			DialogInterface.OnDismissListener {

		public PairChoiceDialog(Context context, TextView view, String title,
				String[] names, String[] values) {
			this.context = context;
			this.textView = view;
			String[] from = new String[] { "NAME", "VALUE" };
			int[] to = new int[] { android.R.id.text1, android.R.id.text2 };

			this.rows = new java.util.ArrayList<HashMap<String, String>>();
			// The loop runs over names.length, so values needs at least as many entries as names
			// or an ArrayIndexOutOfBoundsException is thrown; extra values are ignored.
			for (int i = 0; i < names.length; ++i) {
				HashMap<String, String> m;
				m = new HashMap<String, String>();
				m.put("NAME", names[i]);
				m.put("VALUE", values[i]);
				rows.add(m);
			}

			// from and to bind NAME to text1 and VALUE to text2 of each item view.
			this.adapter = new SimpleAdapter(this.context, rows,
					R.layout.simple_list_item_2, from, to);

			this.dialog = AppAlertDialog.createKeyBlockingBuilder(this.context)
					.setAdapter(this.adapter, this).setTitle(title)
					.create();
		}

		public void show() {
			if (this.rows.size() != 0) {
				this.dialog.show();
			}
		}

		public void onClick(DialogInterface dialog, int which) {
			// Only the VALUE string goes into the row, so picking the item {NAME "Prod", VALUE its
			// URL} puts the URL, not "Prod", in the field.
			this.textView.setText(this.rows.get(which).get("VALUE"));
		}

		public void onDismiss(DialogInterface dialog) {
			// Dismissing drops the references to the activity, dialog, adapter, row field and the
			// built rows.
			this.context = null;
			this.dialog = null;
			this.adapter = null;
			this.textView = null;
			this.rows = null;
		}
		
		private Context context;
		private AlertDialog dialog;
		private SimpleAdapter adapter;
		private TextView textView;
		private List<HashMap<String, String>> rows;
	}

}
