/*
 * Builds a text dump of the VoIP configuration and the current calls, shows it in a log window,
 * and rebuilds it when asked. A refresh first logs "Refreshing..." and then starts a background
 * task that reads network settings, provider flags, a summary of each call and the echo values.
 * Each line goes through appendLog as a Message to LogHandler, which appends it to the text view
 * on the UI thread. The clear button only empties the view, and a refresh adds to it rather than
 * replacing it. onDestroy drops pending messages and nulls the handler and view, so lines that
 * arrive after teardown are discarded.
 */
package com.ixlevan.android.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.client.media.Codec;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.List;

public class ConfigVOIPdumpActivity extends SwipeBackActivity {
	private static final String TAG = "ConfigVOIPdumpActivity";
	
	/**
	 * The only place output is shown; it is nulled in onDestroy, so LogHandler checks it before
	 * appending.
	 */
	private TextView logText;
	/**
	 * Built on the UI thread in onCreate, so handleMessage runs there; appendLog is its only
	 * sender and reads this field on whatever thread calls it.
	 */
	private Handler logHandler;
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger3.warn("[RC]"+TAG, "onCreate...");
		setContentView(R.layout.debug_log_window);
		initViews();
		
		// Must exist before refresh(), because appendLog silently drops lines while this is null,
		// including "Refreshing..." and every line from the task.
		logHandler = new LogHandler(this);
		
		refresh();		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();		
		// Nulling the view and the handler here lets a RefreshTask that is still running finish
		// without touching a destroyed screen; its later appendLog calls find a null handler and
		// do nothing.
		logText = null;
		if (logHandler!=null) {
			try {
				// A null token removes every pending message and callback, so queued dump lines
				// are not delivered after destroy.
				logHandler.removeCallbacksAndMessages(null);
			} catch(Throwable e) {
				Logger3.errorWithStack("[RC]"+TAG, "mHandler removeCallbacksAndMessages", e);
			}
			logHandler = null;
		}
	}
	
	private void initViews() {
		TextView header = (TextView) findViewById(R.id.debug_log_header);
		header.setText(R.string.config_screen_voip_service_dump_header);
		
		logText = (TextView) findViewById(R.id.debug_log_text_view);		
		
		Button clearButton = (Button) findViewById(R.id.debug_log_left_button);
		clearButton.setText(R.string.config_screen_voip_clear_button_title);
		g.a(clearButton, new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Clears only the on-screen text; a task already running keeps appending after the
				// clear.
				if (! isFinishing()) {
					logText.setText("");
				}
			}
		});
		
		Button refreshButton = (Button) findViewById(R.id.debug_log_right_button);
		refreshButton.setText(R.string.config_screen_voip_refresh_button_title);
		g.a(refreshButton, new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				refresh();
			}
		});		
	}
	
	/**
	 * Can be called from the background task; it never touches the view itself but posts the line
	 * as Message.obj, and LogHandler appends it with a trailing newline. Null lines, a finishing
	 * activity or a missing handler drop the line, and any exception is swallowed.
	 */
	private void appendLog(String line) {		
		if (! isFinishing()) {
			if (line==null) {
				return;
			}
			try {
				if (logHandler!=null) {
					Message m = logHandler.obtainMessage();
					m.obj = line;
					logHandler.sendMessage(m);
				}
			} catch(Throwable e) {
			}
		}				
	}
	
	/**
	 * Does nothing once finishing; otherwise the dump is appended below the existing text. If the
	 * task cannot be started, a toast shows the error and the screen closes.
	 */
	private void refresh() {
		if (! isFinishing()) {
			try {
				appendLog("Refreshing...");				
				
				// THREAD_POOL_EXECUTOR runs the task at once instead of queuing it behind other
				// AsyncTasks on the default serial executor.
				new RefreshTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);			
			} catch(Throwable e) {
				Toast.makeText(this, "Refresh failed : "+e.toString(), Toast.LENGTH_LONG).show();
				finish();
			}
		}		
	}

	/**
	 * Joins the from, to and callInfo values directly, without separators; the codec title is read
	 * from the Codec.PCMU constant, not from the call.
	 */
	private String describeCall(TelephonyCall call) {
		StringBuilder sb = new StringBuilder();		
	 	sb.append("Codec: ").append(Codec.PCMU.getTitle());
		sb.append("from: ").append(call.callInfo().from());
		sb.append("to: ").append(call.callInfo().to());
		sb.append("incoming: ").append(call.callInfo());		
		return sb.toString();
	}

	@Override
	public void onBackPressed() {
		registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
		super.onBackPressed();
	}

	/**
	 * Uses only doInBackground and returns nothing; all output goes through appendLog. The first
	 * Throwable ends the dump and becomes one "Error refreshing" line.
	 */
	private class RefreshTask extends AsyncTask {
		@Override
		protected Void doInBackground(Object... params) {
			if (! isFinishing()) {
				try {
					appendLog(NetworkUtils.getVoipConfigDump(ConfigVOIPdumpActivity.this));					
					appendLog("RegisterExpiration:" + NetworkUtils.getRegisterExpiration(ConfigVOIPdumpActivity.this));
					appendLog("ForcedSIPport:" + NetworkUtils.getForcedSipPort(ConfigVOIPdumpActivity.this));					
					appendLog("===============");
					appendLog("===============");
					if (RcmProviderHelper.isAlwaysPartialLockForStack(ConfigVOIPdumpActivity.this)) {
						appendLog("  Always CPU Lock for SIP: TRUE");						
					}
					if (RcmProviderHelper.isDscpEnabled(ConfigVOIPdumpActivity.this)) {
						appendLog("  DSCP enabled.");
					} else {
						appendLog("  DSCP disabled.");
					}
					List<TelephonyCall> calls = PhoneManager.calls();
					
					// The count includes null entries, which are listed as "NULL" but counted as
					// neither active nor ending.
					appendLog("> Current calls " +calls.size());
					StringBuffer callDetails = new StringBuffer();
					int callIndex = 1;
					int activeCalls = 0;
					int endingCalls = 0;
					for (TelephonyCall call : calls) {
						callDetails.append('\n');
						callDetails.append("  Call ").append(callIndex).append("/").append(calls.size());
						callDetails.append('\n');
						if (call==null) {
							callDetails.append("  NULL");
						} else {
							// Any state other than FINISHED or TERMINATED counts as active. For
							// example, with [a FINISHED call, null, a call in another state] the
							// totals line reads Active 1, Ending 1 under "> Current calls 3".
							if (call.state() != CallState.FINISHED && call.state() != CallState.TERMINATED) {
								activeCalls++;
							} else {
								endingCalls++;
							}
							callDetails.append(describeCall(call));							
						}						
						callIndex++;
						callDetails.append('\n');						
					}
					
					appendLog("   Active(alive): "+activeCalls+" Ending:"+endingCalls);
					
					// The per-call details are buffered and sent as one message after the totals,
					// because the totals are only known once the loop has finished.
					appendLog(callDetails.toString());
					appendLog("< Current calls");
					
					appendLog("===============");					
					
					appendLog("Echo: ");
					int echo = RcmProviderHelper.getDeviceEchoValueSpeaker(ConfigVOIPdumpActivity.this); 					
					// Integer division treats 8 samples as one millisecond and truncates, so 100
					// samples prints as 12ms.
					appendLog(" Ext. Speaker: "+echo+" samples ~ "+ (echo/8)+"ms");		
					echo = RcmProviderHelper.getDeviceEchoValueEarpiece(ConfigVOIPdumpActivity.this);
					appendLog(" Int. Speaker: "+echo+" samples ~ "+ (echo/8)+"ms");
					
					appendLog("Dump finished");
					appendLog("===============");
					
				} catch (final Throwable e) {
					try {
						appendLog("Error refreshing : "+e.toString());					
					} catch(Throwable ex2) {
					}
				}
			}
			return null;
		}		
	}
	
	/**
	 * Static, holding the activity only through a WeakReference, so queued messages do not keep a
	 * destroyed activity alive.
	 */
	private static final class LogHandler extends Handler {
		private final WeakReference<ConfigVOIPdumpActivity> controller;

		public LogHandler(ConfigVOIPdumpActivity activity) {
			controller = new WeakReference<ConfigVOIPdumpActivity>(activity);
		}

		@Override
		public void handleMessage(Message m) {
			if (m!=null) {
				if (m.obj!=null) {
					ConfigVOIPdumpActivity activity = controller.get();
					// Drops the line if the activity has been collected or is finishing.
					if (!(activity == null || activity.isFinishing())) {
						if (activity.logText!=null) {
							activity.logText.append((String)m.obj);
							activity.logText.append("\n");							
						}
					}
				}
			}			
		}
	}	
}
