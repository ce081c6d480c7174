/*
 * Full-screen error screen that shows a header and a message taken from intent extras. It offers
 * buttons to open the logging screen or the system app-details settings page. launch fills the
 * extras with the internal-error texts and sets the database-error flag, so a screen started
 * through it shows only the clear-data button. Without that flag, both buttons are made visible
 * only when GeneralSettings reports an internal error, and in that case runtime logs are archived
 * first. Back sends the whole task to the background and finishes this screen.
 */
package com.ixlevan.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.encryption.EncryptionProgressControl;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

public class GeneralErrorActivity extends Activity implements View.OnClickListener {
	static {
		try {
			if (!com.appdynamics.eumagent.runtime.b_2.a) {
				com.appdynamics.eumagent.runtime.b_2.a = true;
			}
		} catch (Throwable e) {}
	}

	/**
	 * The flags let the screen start from a non-Activity or background context and keep it out of
	 * recents. The header and message strings are resolved from the given context's resources.
	 */
	public static void launch(Context context) {
		Intent intent = new Intent(context, GeneralErrorActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				| Intent.FLAG_FROM_BACKGROUND);
		intent.putExtra("com.ixlevan.android.intent.extra.ACTION_GENERAL_ERROR_IS_DB_ERROR", true);
		intent.putExtra("com.ixlevan.android.intent.extra.ACTION_GENERAL_ERROR_TEXT",
				context.getString(R.string.internal_error_msg));
		intent.putExtra("com.ixlevan.android.intent.extra.ACTION_GENERAL_ERROR_HEADER",
				context.getString(R.string.internal_error_header));
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		g.a(this, savedInstanceState);
		super.onCreate(savedInstanceState);
		Logger3.info("[RC]GeneralErrorActivity", "onCreate");
		ActivityUtils.lockPortraitIfPhone(this);
		// The layout must provide ctrProgress, txtError, header, send_log and clear_data, and the
		// progress control is switched to its error state.
		setContentView(R.layout.general_error_activity);
		((EncryptionProgressControl) findViewById(R.id.ctrProgress))
				.setError();

		TextView txtError = ((TextView) findViewById(R.id.txtError));

		// The header and message text come only from the launching intent's extras.
		Intent intent = this.getIntent();
		((HeaderViewBase) findViewById(R.id.header)).setNameText(intent
				.getStringExtra("com.ixlevan.android.intent.extra.ACTION_GENERAL_ERROR_HEADER"));
		txtError.setText(intent
				.getStringExtra("com.ixlevan.android.intent.extra.ACTION_GENERAL_ERROR_TEXT"));

		Button sendLog = (Button) findViewById(R.id.send_log);
		g.a(sendLog, this);

		Button clearData = (Button) findViewById(R.id.clear_data);
		g.a(clearData, this);

		// The database-error case hides send-log and shows clear-data. Otherwise, an internal
		// error shows both buttons and archives logs. If neither holds, visibility stays as the
		// layout defines it.
		if (intent.getBooleanExtra("com.ixlevan.android.intent.extra.ACTION_GENERAL_ERROR_IS_DB_ERROR", false)) {
			sendLog.setVisibility(View.GONE);
			clearData.setVisibility(View.VISIBLE);
		} else if (GeneralSettings.getInstance().isInternalError()) {
			clearData.setVisibility(View.VISIBLE);
			sendLog.setVisibility(View.VISIBLE);
			writeLogsToFile();
		}
	}

	@Override
	public void onBackPressed() {
		// Sends the whole task to the background rather than revealing the previous activity, and
		// removes the error screen.
		moveTaskToBack(true);
		finish();
	}

	public void onClick(View view) {
		Intent i;
		switch (view.getId()) {
		case R.id.send_log:
			// Opens LoggingScreen with extras that disable its log view and mark that it follows
			// an internal error.
			i = new Intent(getApplicationContext(), LoggingScreen.class);
			i.putExtra("disable_logs_view", true);
			i.putExtra("extra_after_internal_error", true);
			startActivity(i);
			break;
		case R.id.clear_data:
			i = new Intent();
			// Opens the system app-details page for this package, where the user can clear the
			// app's data.
			i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			i.setData(Uri.fromParts("package", this.getPackageName(), null));
			startActivity(i);
			break;
		}
	}

	/**
	 * Archives runtime logs. Any Throwable, errors included, is logged and swallowed, so setting
	 * up the screen carries on.
	 */
	private void writeLogsToFile() {
		try {
			Logger3.info("[RC]GeneralErrorActivity",
					"Write logs to file system...");
			com.lorsatec.android.logging.LogManager.archiveRuntimeLogs();
		} catch (Throwable tr) {
			Logger3.infoWithException("[RC]GeneralErrorActivity",
					"Error occurred when we try write logs to file system.", tr);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		g.a(this, event);
		return super.dispatchTouchEvent(event);
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
		g.a(this, configuration);
		super.onConfigurationChanged(configuration);
	}

	@Override
	protected void onDestroy() {
		g.e(this);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		g.c(this);
		super.onPause();
	}

	@Override
	protected void onRestart() {
		g.f(this);
		super.onRestart();
	}

	@Override
	protected void onResume() {
		g.b(this);
		super.onResume();
	}

	@Override
	protected void onStart() {
		g.a(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		g.d(this);
		super.onStop();
	}
}
