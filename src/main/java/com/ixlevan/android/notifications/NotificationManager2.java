/*
 * Routes push-notification work through a single command callback: Messages posted to the
 * CommandExecuter handler come back through onCommand, which either starts or stops delivery or
 * forwards the message to a PubNubConnection or PlatformConnection. initialize must run first,
 * because it creates both connections and registers the Wi-Fi and connectivity receivers; those
 * receivers post network-change messages back into the same handler. start picks subscription
 * filters from the enabled features and queues them. handlePubNubMessage decrypts and parses each
 * incoming payload and dispatches it by event path. Static helpers share a partial wake lock, a
 * release deadline and AlarmManager alarms that keep the CPU awake for bounded periods.
 */
package com.ixlevan.android.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.common.RestUtils;
import com.lorsatec.android.utils.wifi.WifiWatcher;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.status.PermissionControl;
import com.ixlevan.android.ApplicationStateMonitor;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.blf.BlfListService;
import com.ixlevan.android.utils.BucketUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.UpdatePolicy;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class NotificationManager2 implements CommandListener {

	private static final String TAG = "[RC]NotificationManager";

	/**
	 * Values of Message.what sent through the CommandExecuter handler; onCommand also handles the
	 * unnamed codes 2–11, even and odd values as two groups.
	 */
	private static final int EVENT_PUBNUB_SYNC = 1;
	private static final int EVENT_PLATFORM_CONNECTION_FAIL = 12;
	private static final int EVENT_PLATFORM_CONNECTION_TRY = 20;
	private static final int EVENT_PLATFORM_EVENT_FILTER_CHANGED = 21;
	private static final int EVENT_PLATFORM_POLLING_STATE_CHANGED = 22;
	private static final int EVENT_PUBNUB_LOGOUT = 30;
	private static final int EVENT_PUBNUB_SUBSCRIPTION = 32;
	private static final int EVENT_PUBNUB_DISCONNECTANDRESUBSCRIBE = 33;
	private static final int EVENT_PUBNUB_DELIVERY_ENCRYPT_CHANGED = 34;
	private static final int EVENT_PUBNUB_MESSAGE = 35;
	private static final int EVENT_PLATFORM_NETWORK_CHANGED = 36;
	private static final int EVENT_PLATFORM_SESSION_CHANGED = 37;
	private static final int EVENT_PLATFORM_START = 38;
	private static final int EVENT_PLATFORM_STOP = 39;

	/**
	 * Values of Message.arg1 for EVENT_PLATFORM_EVENT_FILTER_CHANGED, read by
	 * PlatformConnection.onPlatformEventFilterChanged.
	 */
	private static final int FILTER_CHANNEL_ADD = 1;
	private static final int FILTER_CHANNEL_REMOVE = 2;
	private static final int FILTER_CHANNEL_REMOVE_ALL = 3;

	/**
	 * 600000 ms is 10 minutes between wake-up alarms while no network is available.
	 */
	private static final long WAKE_UP_ALARM_INTERVAL = 600000L;
	/**
	 * 300000 ms, or 5 minutes, is the timeout passed to wakeLock.acquire, so the lock lapses by
	 * itself even if the release alarm never fires.
	 */
	private static final long CPU_RELEASE_INTERVAL = 300000L;

	private Context context;
	/**
	 * Set by start and cleared by stop; while false, onCommand turns every command except
	 * EVENT_PLATFORM_START into a call to start.
	 */
	private boolean notificationEnabled = false;
	/**
	 * Set by initialize and cleared by destroy; destroy does nothing unless this is true.
	 */
	private boolean running = false;
	private WifiManager wifiManager;
	private WifiStateReceiver wifiStateReceiver;
	private PubNubConnection pubNub;
	private PlatformConnection platform;
	private WifiWatcher wifiStateHelper;
	/**
	 * Static, so the last network type seen is shared by all instances; ConnectionChangeReceiver
	 * uses it to log old->new transitions.
	 */
	private static NetworkUtils.NetworkType connectionType = NetworkUtils.NetworkType.NONE;
	/**
	 * Created lazily by acquireCpu and not reference-counted, so a single release drops it no
	 * matter how many times it was acquired.
	 */
	private static PowerManager.WakeLock wakeLock;
	/**
	 * ElapsedRealtime deadline of the pending CPU release; acquireCpu only moves it later, so a
	 * shorter request never cuts an earlier, longer one short.
	 */
	private static long cpuReleaseTime;
	private ConnectionChangeReceiver connectionReceiver;

	/**
	 * Registered in initialize for WIFI_STATE_CHANGED_ACTION; it starts or stops the WifiWatcher
	 * to match the radio state.
	 */
	private class WifiStateReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Fetched here too, so the receiver still has a WifiManager if the field was never
			// set.
			if (wifiManager == null) {
				wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			}
			// The current state is read from WifiManager, not from the intent; the previous state
			// from the extra is only logged. Intermediate states such as enabling or disabling
			// leave the watcher as it is.
			int state = wifiManager.getWifiState();
			int previousState = intent.getIntExtra(WifiManager.EXTRA_PREVIOUS_WIFI_STATE,
					WifiManager.WIFI_STATE_UNKNOWN);
			if (state == WifiManager.WIFI_STATE_ENABLED) {
				wifiStateHelper.startWatching();
			} else if (state == WifiManager.WIFI_STATE_DISABLED) {
				wifiStateHelper.stopWatching();
			}
			PubNubLog.debug(TAG, "WifiStateChangedReceiver: State: " + stateName(state) + " Previous: "
					+ stateName(previousState));
		}
	}

	public NotificationManager2(Context context) {
		// A null context is only logged; the first registerReceiver in initialize would then throw
		// a NullPointerException.
		if (context == null) {
			Logger3.error(TAG, "context=null");
		}
		this.context = context;
	}

	/**
	 * Maps WifiManager state ints to log names; 0–4 are WIFI_STATE_DISABLING through
	 * WIFI_STATE_UNKNOWN, and any other value also gives "Unknown".
	 */
	private static String stateName(int state) {
		switch (state) {
		case 0:
			return "Disabling";
		case 1:
			return "Disabled";
		case 2:
			return "Enabling";
		case 3:
			return "Enabled";
		case 4:
			return "Unknown";
		}
		return "Unknown";
	}

	public boolean isRunning() {
		return running;
	}

	/**
	 * The connections are rebuilt on each call, but the receivers and the watcher are created and
	 * registered at most once, because of the null guards. Must run before onCommand needs pubNub
	 * or platform.
	 */
	public void initialize() {
		running = true;
		pubNub = new PubNubConnection(context);
		platform = new PlatformConnection(context);
		if (wifiManager == null) {
			wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		}
		if (wifiStateReceiver == null) {
			wifiStateReceiver = new WifiStateReceiver();
			IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
			context.registerReceiver(wifiStateReceiver, filter);
		}
		if (wifiStateHelper == null) {
			wifiStateHelper = new WifiWatcher(context);
		}
		if (connectionReceiver == null) {
			connectionReceiver = new ConnectionChangeReceiver();
			context.registerReceiver(connectionReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		}
	}

	/**
	 * Stops the connections before unregistering the receivers; the fields are nulled so that a
	 * later initialize registers them again.
	 */
	public void destroy() {
		if (running) {
			stop();
			running = false;
			if (wifiStateReceiver != null) {
				context.unregisterReceiver(wifiStateReceiver);
				wifiStateReceiver = null;
			}
			if (connectionReceiver != null) {
				context.unregisterReceiver(connectionReceiver);
				connectionReceiver = null;
			}
		}
	}

	/**
	 * arg1 selects the UpdatePolicy call: 0 and 1 set polling without the second flag, 2 schedules
	 * a delayed poll of 100, and 3 and 4 set the second flag with 100. A null message or any other
	 * value does nothing. For example, arg1=3 leads to updatePollingState(context, true, true,
	 * 100).
	 */
	private void handlePollingState(Message msg) {
		PubNubLog.debug(TAG, "onPollingStateChanged()");
		if (msg != null) {
			switch (msg.arg1) {
			case 0: {
				UpdatePolicy.updatePollingState(context, false, false, 0);
				break;
			}
			case 1: {
				UpdatePolicy.updatePollingState(context, true, false, 0);
				break;
			}
			case 2: {
				UpdatePolicy.scheduleDelayedPoll(IxleVanApp.getAppContext(), 100);
				break;
			}
			case 3: {
				UpdatePolicy.updatePollingState(context, true, true, 100);
				break;
			}
			case 4: {
				UpdatePolicy.updatePollingState(context, false, true, 100);
				break;
			}
			}
		}
	}

	/**
	 * While disabled, it posts polling state 3 instead of calling platform; when onCommand
	 * receives that message it still sees notificationEnabled false, so the message causes start()
	 * rather than handlePollingState.
	 */
	private void handleNetworkChanged() {
		PubNubLog.debug(TAG, "onNetworkChanged()");
		if (!notificationEnabled) {
			// If notification is not enabled, start it.
			Handler handler = CommandExecuter.getInstance().getHandler();
			if (handler != null) {
				Message msgOut = handler.obtainMessage(EVENT_PLATFORM_POLLING_STATE_CHANGED);
				msgOut.arg1 = 3;
				handler.sendMessage(msgOut);
			}
		} else {
			if (platform != null) {
				platform.onNetworkChanged();
			}
		}
	}

	/**
	 * Same flow as handleNetworkChanged, but the enabled case calls platform.onSessionChanged.
	 */
	private void handleSessionChanged() {
		PubNubLog.debug(TAG, "onSessionChanged()");
		if (!notificationEnabled) {
			// If notification is not enabled, start it.
			Handler handler = CommandExecuter.getInstance().getHandler();
			if (handler != null) {
				Message msgOut = handler.obtainMessage(EVENT_PLATFORM_POLLING_STATE_CHANGED);
				msgOut.arg1 = 3;
				handler.sendMessage(msgOut);
			}
		} else {
			if (platform != null) {
				platform.onSessionChanged();
			}
		}
	}

	/**
	 * Calls platform directly instead of going through the handler, so initialize must already
	 * have created platform.
	 */
	void requestImmediatePoll() {
		platform.requestRenewSubscription(0);
	}

	/**
	 * Queued through the handler; the list itself travels as msg.obj. Filter messages already
	 * queued are kept, unlike in the remove paths.
	 */
	void requestAddSubscription(ArrayList<ApiPath> filters) {
		PubNubLog.debug(TAG, "requestAddSubscription: begin");
		Handler handler = CommandExecuter.getInstance().getHandler();
		if (handler != null) {
			Message msgOut = handler.obtainMessage(EVENT_PLATFORM_EVENT_FILTER_CHANGED);
			// filter channel action
			msgOut.arg1 = FILTER_CHANNEL_ADD;
			msgOut.obj = filters;
			handler.sendMessage(msgOut);
			PubNubLog.debug(TAG, "requestAddSubscription: finish");
		}
	}

	void requestRemoveSubscription(ArrayList<ApiPath> filters) {
		PubNubLog.debug(TAG, "requestRemoveSubscription: begin");
		Handler handler = CommandExecuter.getInstance().getHandler();
		if (handler != null) {
			// Dropping queued filter changes, including pending adds, means this removal replaces
			// any add that has not yet been processed.
			handler.removeMessages(EVENT_PLATFORM_EVENT_FILTER_CHANGED);
			Message msgOut = handler.obtainMessage(EVENT_PLATFORM_EVENT_FILTER_CHANGED);
			// filter channel action
			msgOut.arg1 = FILTER_CHANNEL_REMOVE;
			msgOut.obj = filters;
			handler.sendMessage(msgOut);
			PubNubLog.debug(TAG, "requestRemoveSubscription: finish");
		}
	}

	private void requestClearSubscriptions() {
		PubNubLog.debug(TAG, "requestRemoveSubscription: begin");
		Handler handler = CommandExecuter.getInstance().getHandler();
		if (handler != null) {
			// Clears every queued filter change before the remove-all is queued, so start's later
			// add arrives after it.
			handler.removeMessages(EVENT_PLATFORM_EVENT_FILTER_CHANGED);
			Message msgOut = handler.obtainMessage(EVENT_PLATFORM_EVENT_FILTER_CHANGED);
			// filter channel action
			msgOut.arg1 = FILTER_CHANNEL_REMOVE_ALL;
			msgOut.obj = null;
			handler.sendMessage(msgOut);
			PubNubLog.debug(TAG, "requestRemoveSubscription: finish");
		}
	}

	/**
	 * Adds one filter for the current mailbox id's presence/line path; it is queued like any other
	 * add.
	 */
	void subscribeToPresence() {
		ArrayList<ApiPath> filters = new ArrayList<ApiPath>();
		filters.add(new ApiPath("~", String.valueOf(UserSettings.getInstanceFor(context).getCurrentMailboxId()),
				"presence/line"));
		requestAddSubscription(filters);
	}

	private void stop() {
		try {
			PubNubLog.debug(TAG, "stop()");
			// Connections are shut down only if delivery was on, but the finally block resets
			// polling state either way, even when shutdown throws.
			if (notificationEnabled) {
				notificationEnabled = false;
				if (pubNub != null) {
					pubNub.shutdown();
				}
				if (platform != null) {
					platform.disconnect();
				}
			}
		} catch (Throwable e) {
			PubNubLog.error(TAG, "stop : error : " + e.toString());
		} finally {
			UpdatePolicy.updatePollingState(context, true, false, 0);
		}
	}

	/**
	 * Does nothing if already enabled. The clear and the add are both posted to the handler, so
	 * they run in that order. For example, with read messages, HUD and presence status all
	 * enabled, four filters are added: message-store, presence/line, presence/line/presence?…, and
	 * directory/contacts.
	 */
	private void start() {
		PubNubLog.debug(TAG, "start() & NotificationEnable " + notificationEnabled);
		if (!notificationEnabled) {
			notificationEnabled = true;
			UpdatePolicy.updatePollingState(context, true, false, 0);
			requestClearSubscriptions();
			ArrayList<ApiPath> filters = new ArrayList<ApiPath>();
			// Subscribe only to the events of enabled features
			if (PermissionControl.getInstance().isReadMessagesEnabled(IxleVanApp.getAppContext())) {
				filters.add(new ApiPath("~", "~", "message-store"));
			}
			if (PermissionControl.getInstance().isHudEnabled(IxleVanApp.getAppContext())) {
				filters.add(new ApiPath("~", "~", "presence/line"));
				if (PermissionControl.getInstance().isReadPresenceStatusEnabled(IxleVanApp.getAppContext())) {
					filters.add(new ApiPath("~", "~",
							"presence/line/presence?detailedTelephonyState=true&sipData=true"));
				}
			} else {
				if (PermissionControl.getInstance().isReadPresenceStatusEnabled(IxleVanApp.getAppContext())) {
					filters.add(new ApiPath("~", "~", "presence?detailedTelephonyState=true&sipData=true"));
				}
			}
			// Added whatever the permissions, and with an empty middle segment instead of "~".
			filters.add(new ApiPath("~", "", "directory/contacts"));
			PubNubLog.debug(TAG, "add filter amount: " + filters.size());
			requestAddSubscription(filters);
		}
	}

	/**
	 * Any failure, including the IllegalStateException thrown for a failed decryption, ends in the
	 * catch block. That block posts polling state 2; since delivery is enabled, this reaches
	 * handlePollingState and schedules a delayed poll. syncTime runs in finally after both success
	 * and failure.
	 */
	private void handlePubNubMessage(Object message) {
		try {
			if (message == null || !(message instanceof PubNubConnection.MessageEvent)) {
				PubNubLog.error(TAG, "onMessage: error msg=null");
				return;
			}
			PubNubConnection.MessageEvent msg = (PubNubConnection.MessageEvent) message;
			if (msg.getMessage() == null) {
				PubNubLog.error(TAG, "onMessage: error msg.message=null");
				return;
			}
			String realMessageText = null;
			if (msg.isEncrypted()) {
				realMessageText = decrypt(msg.getMessage(), msg.getEncryptionKey(), msg.getEncryptionAlgorithm());
				if (realMessageText == null) {
					throw new IllegalStateException("message decryption failed");
				}
			} else {
				realMessageText = msg.getMessage();
			}

			PubNubLog.debug(TAG, "onMessage channel:" + msg.getChannel() + " ;text:" + realMessageText
					+ "  checking  : " + msg.getMessage());
			parsePubNubNotification(realMessageText);
		} catch (Throwable e) {
			PubNubLog.error(TAG, "onMessage : checking error : " + e.toString());
			Handler handler = CommandExecuter.getInstance().getHandler();
			if (handler != null) {
				Message msgOut = handler.obtainMessage(EVENT_PLATFORM_POLLING_STATE_CHANGED);
				msgOut.arg1 = 2;
				handler.sendMessage(msgOut);
			}
		} finally {
			pubNub.syncTime();
		}
	}

	/**
	 * Invalid or non-object JSON makes the cast or the get throw; handlePubNubMessage's catch
	 * handles that. The order of the checks matters:
	 * "presence/line/presence?detailedTelephonyState=true&sipData=true" contains "presence/line",
	 * so the first branch excludes the detailed suffix and the event falls through to the second
	 * branch. Events that match no branch are ignored.
	 */
	private void parsePubNubNotification(String rawMessage) {
		// action parsing
		JSONObject message = (JSONObject) JSONValue.parse(rawMessage);

		String event = (String) message.get("event");
		if (TextUtils.isEmpty(event)) {
			PubNubLog.debug(TAG, "empty event, return");
			return;
		}
		if (event.contains("presence/line") && !event.contains("/presence?detailedTelephonyState=true&sipData=true")) {

			// In the background, no refresh runs; a pending flag is set on ApplicationStateMonitor
			// for later.
			if (ApplicationStateMonitor.getInstance().isForeground()) {
				PubNubLog.debug(TAG, "parsePubNubNotification BLF list change");
				ApplicationStateMonitor.getInstance().setBlfRefreshPending(false);
				((BlfListService) ServiceFactory.getInstance().getService(BlfListService.class.getName()))
						.refresh(IxleVanApp.getAppContext());
			} else {
				PubNubLog.debug(TAG, "Skip the BLF list presence change");
				ApplicationStateMonitor.getInstance().setBlfRefreshPending(true);
			}
		} else if (event.contains("/presence?detailedTelephonyState=true&sipData=true")) {

			if (ApplicationStateMonitor.getInstance().isForeground()) {
				PubNubLog.debug(TAG, "parsePubNubNotification BLF list presence change");
				ApplicationStateMonitor.getInstance().setPresenceRefreshPending(false);
				String body = message.get("body").toString();
				NotificationParser.dispatchPresenceNotification(NotificationParser.parsePresenceBody(body));
			} else {
				PubNubLog.debug(TAG, "Skip the BLF list presence change");
				ApplicationStateMonitor.getInstance().setPresenceRefreshPending(true);
			}
		} else if (event.contains("message-store")) {
			PubNubLog.debug(TAG, "parsePubNubMessageNotification");
			String body = message.get("body").toString();
			NotificationParser.handleMessageNotification(body, "PubNub");
		} else if (event.contains("directory/contacts")) {
			PubNubLog.debug(TAG, "parseCompanyContact list change");
			String body = message.get("body").toString();
			NotificationParser.handleCompanyContacts(body);
		}
	}

	/**
	 * The same algorithm string serves as the key-spec algorithm and the Cipher transformation,
	 * and the key is Base64 with default flags. Security and argument errors return null, which
	 * the caller treats as failure. A null keyString throws a NullPointerException to the caller.
	 * The plaintext is decoded with the platform default charset.
	 */
	public static String decrypt(String inputMessage, String keyString, String algorithmString) {
		try {
			Key key = new SecretKeySpec(Base64.decode(keyString.getBytes(), 0), algorithmString);
			Cipher cipher = Cipher.getInstance(algorithmString);
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] cipherText = Base64.decode(inputMessage, 0);
			byte[] plainText = cipher.doFinal(cipherText);
			return new String(plainText);
		} catch (GeneralSecurityException e) {
			PubNubLog.error(TAG, "decrypt : error : " + e.toString());
		} catch (IllegalArgumentException e) {
			PubNubLog.error(TAG, "decrypt : error : " + e.toString());
		}
		return null;
	}

	/**
	 * Request code 0 with FLAG_UPDATE_CURRENT, then cancel before set, keeps a single pending
	 * release alarm. triggerAtTime must be on the elapsedRealtime clock to match
	 * ELAPSED_REALTIME_WAKEUP.
	 */
	private static void scheduleCpuRelease(Context context, long triggerAtTime) {
		Intent intent = new Intent(context, PubNubReleaseCpuReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mgr.cancel(sender);
		mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, sender);
	}

	/**
	 * The interval is relative; with WAKE_UP_ALARM_INTERVAL the alarm fires 10 minutes after the
	 * current elapsedRealtime, replacing any earlier one.
	 */
	private static synchronized void scheduleWakeUpAlarm(Context context, long interval) {
		long triggerAtTime = SystemClock.elapsedRealtime() + interval;
		PubNubLog.debug(TAG, "scheduleWakeUpAlarm(): next " + BucketUtils.formatDuration(interval));
		Intent intent = new Intent(context, PubNubWakeUpReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		mgr.cancel(sender);
		mgr.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerAtTime, sender);
	}

	/**
	 * Reschedules only when the network is down; when the network is available it schedules
	 * nothing, so the chain of wake-up alarms ends here.
	 */
	void handleWakeUpEvent() {
		PubNubLog.debug(TAG, "onWakeUpEvent()");
		if (!NetworkUtils.isNetworkAvailable()) {
			PubNubLog.debug(TAG, "onWakeUpEvent(),no network");
			scheduleWakeUpAlarm(context, WAKE_UP_ALARM_INTERVAL);
		}
	}

	/**
	 * Grab the CPU wake lock so the app doesn't get suspended.
	 */
	static void acquireCpu(long cpuReleaseInterval) {
		Context context = IxleVanApp.getAppContext();
		if (context != null) {
			// If the lock cannot be created, the method returns before any release alarm is
			// scheduled.
			if (wakeLock == null) {
				try {
					PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
					wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PubNub WakeLock");
					wakeLock.setReferenceCounted(false);
				} catch (Throwable e) {
					PubNubLog.error(TAG, "acquireCPU : create lock error : " + e.toString());
					return;
				}
			}
			// Computed before acquiring, so finally can use it. For example, at elapsed 1,000,000
			// with an interval of 60000, releaseTime is 1,060,000; if cpuReleaseTime is already
			// 1,200,000, it stays and the alarm is set for 1,200,000.
			long releaseTime = SystemClock.elapsedRealtime() + cpuReleaseInterval;
			try {
				wakeLock.acquire(CPU_RELEASE_INTERVAL);
				if (releaseTime > cpuReleaseTime) {
					cpuReleaseTime = releaseTime;
					PubNubLog.debug(TAG, ".scheduleCpuReleaseAlarm(): release "
							+ BucketUtils.formatDuration(cpuReleaseInterval));
				}
			} catch (Throwable e) {
				PubNubLog.error(TAG, "acquireCPU : acquire error : " + e.toString());
				return;
			} finally {
				// the release alarm is always scheduled, even if acquiring failed
				scheduleCpuRelease(context, Math.max(releaseTime, cpuReleaseTime));
			}
		}
	}

	/**
	 * A single release frees the lock because it is not reference-counted; errors, such as
	 * releasing a lock that is not held, are only logged. cpuReleaseTime is left unchanged.
	 */
	static void releaseCpu(Context context) {
		if (context != null && wakeLock != null) {
			try {
				PubNubLog.debug(TAG, "onReleaseCpuAlarm()");
				wakeLock.release();
			} catch (Throwable e) {
				PubNubLog.error(TAG, "onReleaseCpuAlarm : error : " + e.toString());
			}
		}
	}

	@Override
	public void onCommand(Message cmd) {
		try {
			if (cmd == null) {
				PubNubLog.error(TAG, "onCommandCallBack : cmd =null");
				return;
			}
			if (!notificationEnabled && cmd.what != EVENT_PLATFORM_START) {
				PubNubLog.error(TAG, "onCommandCallBack : cmd is illegal. cmd:" + cmd.what);
				start();
				return;
			}
			switch (cmd.what) {
			case EVENT_PLATFORM_START: {
				start();
				break;
			}
			case EVENT_PLATFORM_STOP: {
				stop();
				break;
			}
			case EVENT_PLATFORM_POLLING_STATE_CHANGED: {
				PubNubLog.debug(TAG, "EVENT_PLATFORM_POLLING_STATE_CHANGED");
				handlePollingState(cmd);
				break;
			}
			// Even codes 2–10 ask for a platform connection; they are forwarded only when the
			// network is available and the session validates, otherwise only logged.
			case 2:
			case 4:
			case 6:
			case 8:
			case 10: {
				PubNubLog.debug(TAG, "EVENT_PLATFORM_CREATE_CONNECTION");
				if (NetworkUtils.isNetworkAvailable()) {
					if (RestUtils.validateSession(context)) {
						PubNubLog.debug(TAG, "onCommandCallBack: validate Session");
						platform.onExecutePlatformConnection(cmd);
					} else {
						PubNubLog.debug(TAG, "onCommandCallBack: invalidate Session");
					}
				} else {
					PubNubLog.debug(TAG, "onCommandCallBack: network is not available");
				}
				break;
			}
			// Odd codes 3–11 carry connection results back to platform.
			case 3:
			case 5:
			case 7:
			case 9:
			case 11: {
				PubNubLog.debug(TAG, "EVENT_PLATFORM_CONNECTION_FINISH");
				if (platform != null) {
					platform.onPlatformConnectionCallback(cmd);
				}
				break;
			}
			// The retry is posted at once with no delay; it arrives back here as
			// EVENT_PLATFORM_CONNECTION_TRY.
			case EVENT_PLATFORM_CONNECTION_FAIL: {
				PubNubLog.debug(TAG, "EVENT_PLATFORM_CONNECTION_FAIL");
				Handler handle = CommandExecuter.getInstance().getHandler();
				if (handle != null) {
					handle.sendEmptyMessage(EVENT_PLATFORM_CONNECTION_TRY);
				}
				break;
			}
			case EVENT_PLATFORM_CONNECTION_TRY: {
				PubNubLog.debug(TAG, "EVENT_PLATFORM_CONNECTION_TRY");
				if (platform != null) {
					platform.onPlatformConnectionTry();
				}
				break;
			}
			case EVENT_PLATFORM_EVENT_FILTER_CHANGED: {
				PubNubLog.debug(TAG, "EVENT_PLATFORM_EVENT_FILTER_CHANGED");
				if (platform != null) {
					platform.onPlatformEventFilterChanged(cmd);
				}
				break;
			}
			case EVENT_PUBNUB_DELIVERY_ENCRYPT_CHANGED: {
				PubNubLog.debug(TAG, "EVENT_PUBNUB_DELIVERY_ENCRYPT_CHANGED");
				if (pubNub != null) {
					// The platform's current encryption settings are pushed into pubNub before
					// resubscribing, so the new connection uses them; platform is not null-checked
					// here.
					pubNub.updateListener(platform.isEncryptionEnabled(), platform.getEncryptionKey(),
							platform.getEncryptionAlgorithm());
					// renew connection
					pubNub.disconnectAndResubscribe();
				}
				break;
			}
			case EVENT_PUBNUB_SUBSCRIPTION: {
				PubNubLog.debug(TAG, "EVENT_PUBNUB_SUBSCRIPTION");
				if (pubNub != null) {
					pubNub.handleSubscriptionMessage(cmd);
				}
				break;
			}
			case EVENT_PUBNUB_DISCONNECTANDRESUBSCRIBE: {
				PubNubLog.debug(TAG, "EVENT_PUBNUB_DISCONNECTANDRESUBSCRIBE");
				if (pubNub != null) {
					pubNub.disconnectAndResubscribe();
				}
				break;
			}
			case EVENT_PUBNUB_MESSAGE: {
				handlePubNubMessage(cmd.obj);
				break;
			}
			case EVENT_PLATFORM_NETWORK_CHANGED: {
				handleNetworkChanged();
				break;
			}
			case EVENT_PLATFORM_SESSION_CHANGED: {
				handleSessionChanged();
				break;
			}
			case EVENT_PUBNUB_SYNC: {
				// The instanceof test already rejects null; any other payload type is ignored.
				if (cmd.obj != null && cmd.obj instanceof Long) {
					pubNub.onSyncTime((Long) cmd.obj);
				}
				break;
			}
			case EVENT_PUBNUB_LOGOUT: {
				PubNubLog.debug(TAG, "pubnub--logout!");
				break;
			}
			}
		} catch (Throwable e) {
			PubNubLog.error(TAG, "onCommandCallBack : error ;" + e.toString());
			UpdatePolicy.updatePollingState(context, true, false, 0);
		}
	}

	/**
	 * Registered in initialize for CONNECTIVITY_ACTION. It updates the static connectionType and
	 * logs the transition; a change to NONE is only logged, so losing connectivity posts nothing.
	 */
	private class ConnectionChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			StringBuilder fmt = new StringBuilder("CONN(");
			fmt.append(connectionType.name());
			fmt.append("->");
			connectionType = NetworkUtils.getNetworkType();
			fmt.append(connectionType.name());
			fmt.append(")");
			PubNubLog.debug(TAG, fmt.toString());
			if (connectionType != NetworkUtils.NetworkType.NONE) {
				Handler handler = CommandExecuter.getInstance().getHandler();
				if (handler != null) {
					handler.sendEmptyMessage(EVENT_PLATFORM_NETWORK_CHANGED);
				}
			}
		}
	}
}
