/*
 * Keeps one ongoing-call status bar notification for VoIP calls, along with per-call network
 * statistics that are sent as analytics events. The nested receiver turns call broadcasts into
 * calls on the shared instance. updateCallsCount or notifyIncomingCall rebuilds the notification,
 * and show or cancel posts or removes it under one fixed id. During a rebuild the code picks the
 * call the notification should open, and when the total call count changes it adds or reports call
 * records. Network switches feed setNetworkState, which adds up mobile time per record; reportCall
 * later turns each record into a call length, a cellular length and their buckets.
 */
package com.ixlevan.android;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.sip.service.IncomingCallNotifier;
import com.ixlevan.android.communicate.thirdpartyapp.BadgeInfo;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.notifications.ActiveCallForegroundService;
import com.ixlevan.android.notifications.IncomingCallHeadsUpNotification;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.NotificationUtils;
import com.ixlevan.android.voip.VoipCallStatusActivity;
import com.ixlevan.android.voip.VoipInCall;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class RcmStatusNotification {
	private final static String LOG_TGA = "[RC]RcmStatusNotification";
	
	/**
	 * Fixed id shared by show and cancel, so each show replaces the previously posted notification
	 * and cancel removes it.
	 */
	private static final int RCM_NOTIFICATIONID_VOIP_CALL = 1432;
	
	private static RcmStatusNotification instance = null;
	
	/**
	 * Synchronized so the receiver and other callers share one instance; a replacement instance
	 * starts with empty call records, zero counts and no current call.
	 */
	public static synchronized RcmStatusNotification getInstance() {
		// An instance made for an earlier application context is obsolete (see checkContext).
		if (instance == null || instance.context != IxleVanApp.getAppContext()) {
			instance = new RcmStatusNotification();
		}
		return instance;
	}
	
	/**
	 * Unlike getInstance, this always replaces the instance, first cancelling the old notification
	 * and clearing its fields through destroy.
	 */
	public static synchronized void reset() {
		if (instance != null) {
			instance.destroy();
		}
		instance = new RcmStatusNotification();
	}
	
	private final String appLabel;
	
	private Context context = null;
	/**
	 * Set to an empty placeholder by the constructor and replaced by updateCallsCount and
	 * notifyIncomingCall; only show posts it.
	 */
	private Notification notification;
	/**
	 * -1 means no current call; previousCallId keeps the last current call that was still live
	 * when it was replaced.
	 */
	private long currentCallId = -1;
	private long previousCallId = -1;
    // 1 = Wi-Fi, 0 = mobile network
    public int networkState = 1;

    /**
     * Per-call statistics keyed by call id; entries are created in mainTainCallMap and removed
     * after reportCall has turned them into an analytics event.
     */
    private HashMap<Long, CallRecord> callRecords;

    /**
     * Times are milliseconds compared against SystemClock.elapsedRealtime; callStartTime 0 means
     * the start is not yet known and is filled in lazily, switchTime marks the last network
     * change, and cellularLength sums the time spent on the mobile network.
     */
    private class CallRecord {
        public long callId;
        public long callStartTime;
        public long switchTime;
        public boolean incoming;
        public String network;
        public int switches;
        public long callLength;
        public long cellularLength;
        @Override
        public String toString() {
            return "callId:" + callId + "==callStartTime:" + callStartTime
                    + "==switchTime:" + switchTime + "==isIncoming:"
                    + incoming + "==initNetWork:" + network + "==switches"
                    + switches + "==callLength:" + callLength
                    + "==cellularLenght:" + cellularLength;
        }
    }
	
	private Intent callStatusIntent;
	
	private Intent incomingCallIntent;
	/**
	 * When true, updateCallsCount keeps the notification opening the incoming-call screen instead
	 * of the call status screen.
	 */
	private boolean incomingCall;
	
	private int callsTotal;
	/**
	 * Total seen at the last record maintenance, so mainTainCallMap runs only when the total
	 * differs from it.
	 */
	private int lastCallsTotal;
	private int callsOnHold;
	
	private RcmStatusNotification() {
		Logger3.info(LOG_TGA, "RcmStatusNotification(): constructor");
		context = IxleVanApp.getAppContext();
	    // Placeholder until a call count or an incoming call builds the real notification; the
	    // ongoing flag keeps the user from swiping it away.
	    notification =   new NotificationCompat.Builder(context, NotificationUtils.getOngoingCallChannelId(context)).build();
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		appLabel = context.getString(R.string.app_label);

		callStatusIntent = new Intent(context, VoipCallStatusActivity.class);
		callStatusIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

		incomingCallIntent = new Intent(context, VoipInCall.class);
		incomingCallIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
		incomingCall = false;

		callsTotal = 0;
		lastCallsTotal = 0;
		callsOnHold = 0;

        callRecords = new HashMap<Long, CallRecord>();
	}
	
	public void show() {
		Logger3.info(LOG_TGA, "show()...");
		
		// A context mismatch destroys this instance, so nothing is posted; the next getInstance
		// call builds a fresh one.
		if(!checkContext())
		{
			Logger3.warn(LOG_TGA, "show(): Application context changed; return");
			return;
		}
		// No notification is posted while no mailbox is selected (id 0) or the settings can't be
		// read.
		if (!isMailboxValid()) {
			return;
		}
		try {
			final NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.notify(RCM_NOTIFICATIONID_VOIP_CALL,
					notification);

			// The test is strictly greater than O, so the foreground service runs from API 27 up;
			// cancel uses the same test to stop it.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
				Logger3.verbose(LOG_TGA, "start ActiveCallForegroundService");
				ActiveCallForegroundService.start();
			}
		} catch (Exception e) {
			Logger3.error(LOG_TGA, "show e:" + e);
		}
	}
	
	/**
	 * removeRecords also clears the current call id, which through setCurrentCallId may first move
	 * a still-live call into previousCallId; the stop-incoming path passes false so the current id
	 * survives.
	 */
	public void cancel(boolean removeRecords) {
		Logger3.info(LOG_TGA, "cancel()...");

		try {
			final NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancel(RCM_NOTIFICATIONID_VOIP_CALL);
			if(removeRecords) {
				setCurrentCallId(-1);
			}

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
				Logger3.verbose(LOG_TGA, "stop ActiveCallForegroundService");
				ActiveCallForegroundService.stop();
			}
		} catch (Exception e) {
			Logger3.error(LOG_TGA, "cancel e:" + e);
		}
	}
	
	/**
	 * previousCallId changes only when the call being replaced is live: replacing an answered call
	 * 5 with 7 makes 5 the previous call, while replacing a ringing INITIAL call keeps the old
	 * previous id.
	 */
	public void setCurrentCallId(long callId) {
        TelephonyCall curCall = PhoneManager.getTelephonyCallById(currentCallId);
        if (curCall != null && curCall.state() != CallState.INITIAL
                && curCall.state() != CallState.TERMINATED
                && curCall.state() != CallState.FINISHED) {
            previousCallId = currentCallId;
        }
		currentCallId = callId;
		Logger.d("set up notification call id: #" + callId + " previous call id: #" + previousCallId);
	}
	
	public long getCurrentCallId() {
		return currentCallId;
	}
	
	public Notification getNotification() {
		return notification;
	}

    /**
     * Records the network name of the given call and updates the current network state.
     *
     * @param callId the call to update
     * @param info mobile or Wi-Fi
     */
    public void updateNetworkType(long callId, NetworkUtils.NetworkType info) {
        // A call without a record only updates networkState; unlike setNetworkState, no time is
        // added to any record here.
        CallRecord callRecord = callRecords.get(callId);
        if (callRecord != null) {
            // Mobile stores the network name from NetworkUtils and every other type is stored as
            // WiFi, though only WIFI sets networkState to 1.
            callRecord.network = info == NetworkUtils.NetworkType.MOBILE ? NetworkUtils
                    .getNetworkName(context) : "WiFi";
        }
        if (info.equals(NetworkUtils.NetworkType.WIFI)) {
            networkState = 1;
        } else {
            networkState = 0;
        }
        Logger3.error(LOG_TGA, "setNetWorkState call id: #" + callId
                + "==info.initNetWork: #" + (callRecord != null ? callRecord.network : null)
                + "==mPreviousNetWork:" + networkState);
    }

    /**
     * Runs only on a real change. Each record with an unknown start first takes the call's start
     * as both its start and switch time; then a switch is counted and switchTime moves to now.
     */
    public void setNetworkState(int state) {
        if (state != networkState) {
            networkState = state;
            long currentTime = SystemClock.elapsedRealtime();
            // For example, switchTime 10000 ms and now 25000 ms add 15000 ms to cellularLength.
            if (state == 1) {
                // Switched to Wi-Fi: add the time spent on the mobile network
                for (Map.Entry<Long, RcmStatusNotification.CallRecord> callRecord : callRecords
                        .entrySet()) {
                    CallRecord info = callRecord.getValue();
                    if (info.callStartTime == 0) {
                        TelephonyCall call = PhoneManager
                                .getTelephonyCallById(info.callId);
                        info.callStartTime = call != null ? call
                                .getCallStartTime() : 0;
                        info.switchTime = call != null ? call
                                .getCallStartTime() : 0;
                    }
                    info.cellularLength += currentTime - info.switchTime;
                    info.switches++;
                    info.switchTime = currentTime;
                }
            } else if (state == 0) {
                for (Map.Entry<Long, RcmStatusNotification.CallRecord> callRecord : callRecords
                        .entrySet()) {
                    CallRecord info = callRecord.getValue();
                    if (info.callStartTime == 0) {
                        TelephonyCall call = PhoneManager
                                .getTelephonyCallById(info.callId);
                        info.callStartTime = call != null ? call
                                .getCallStartTime() : 0;
                        info.switchTime = call != null ? call
                                .getCallStartTime() : 0;
                    }
                    info.switches++;
                    info.switchTime = currentTime;
                }
            }
        }
    }
	
	/**
	 * Fills in the current call's start time only if it was unknown, and restarts switch timing
	 * from it so cellular time is not measured from 0.
	 */
	public void updateCallStartTime() {
		long callId = getCurrentCallId();
        CallRecord callRecord = callRecords.get(callId);
        if (callRecord != null) {
            if (callRecord.callStartTime == 0) {
                TelephonyCall call = PhoneManager.getTelephonyCallById(callId);
                callRecord.callStartTime = call != null ? call
                        .getCallStartTime() : 0;
                callRecord.switchTime = callRecord.callStartTime;
            }
        }
	}

    /**
     * Returns the first live INITIAL incoming call that has a caller name, or null; the
     * stop-incoming path uses it to decide whether another call still rings.
     */
    public TelephonyCall findIncomingCall() {
        TelephonyCall incomingCall = null;
        for (TelephonyCall call : PhoneManager.calls()) {
            if (call != null) {
                if (call.state() != CallState.TERMINATED
                        && call.state() != CallState.FINISHED) {
                    if (call.callInfo().isIncoming()
                            && call.state() == CallState.INITIAL) {
                        if (call.callInfo() != null
                                && call.callInfo().name() != null) {
                            incomingCall = call;
                            break;
                        }
                    }
                }
            }
        }
        return incomingCall;
    }

	public long getPreviousCallId() {
		return previousCallId;
	}
	
	/**
	 * Rebuilds the notification for the given counts without posting it, so callers follow with
	 * show; when no call is incoming and the total is 0, only the stored counts change.
	 */
	private synchronized void updateCallsCount(int callsTotal, int callsOnHold) {
		Logger3.verbose(LOG_TGA, "updateCallsCount(callsTotal=" + callsTotal + ", callsOnHold=" + callsOnHold
				+ "); mIsIncomingCall=" + incomingCall);
		
		this.callsTotal = callsTotal;
		this.callsOnHold = callsOnHold;
		
		if (incomingCall || callsTotal > 0) {
			Intent intent;
			if (incomingCall) {
				intent = incomingCallIntent;
			} else {
				intent = callStatusIntent;
			}
			// The current call is preferred while it is live; otherwise the last call in
			// PhoneManager's order that is neither ringing nor ended is used.
			TelephonyCall tmpCall = null;
			for (TelephonyCall call : PhoneManager.calls()) {
				if (call.getId() == getCurrentCallId()) {
					if(call.state() != CallState.TERMINATED && call.state() != CallState.FINISHED) {
						tmpCall = call;
					}
				}
			}
			if (tmpCall == null) {
				for (TelephonyCall call : PhoneManager.calls()) {
					if(call.state() != CallState.INITIAL && call.state() != CallState.TERMINATED && call.state() != CallState.FINISHED) {
						tmpCall = call;
					}
				}
			}
			// With no usable call, the records are reported and cleared, the remembered total
			// resets so the next non-zero total rebuilds them, and the notification is cancelled
			// with the current id reset.
			if(tmpCall == null) {
				closeAllCallRecords();
				this.lastCallsTotal = 0;
				RcmStatusNotification.getInstance().cancel(true);
			} else {
				// The status screen gets the chosen call: type 2 with the incoming-call extra for
				// an inbound call, or type 1 with the outgoing id otherwise; the incoming intent
				// already carries its extras from notifyIncomingCall.
				if (!incomingCall){
					if (tmpCall.callInfo().isIncoming()) { 
						intent.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, tmpCall.getId());
						intent.putExtra("com.ixlevan.android.intent.extra.VOIP_CALL_TYPE", 2);
					} else {
						intent.putExtra("com.ixlevan.android.intent.extra.VOIP_CALL_TYPE", 1);
						intent.putExtra("com.ixlevan.android.intent.extra.VOIP_OUTGOING_CALL_ID", tmpCall.getId());
					}
				} 
				
				if (this.callsTotal != this.lastCallsTotal) {
					mainTainCallMap();
					this.lastCallsTotal = this.callsTotal; // Remember this for next time.
				}
				// FLAG_UPDATE_CURRENT with request code 0 lets the extras just set replace those
				// of an earlier pending intent for the same screen.
				notification = new NotificationCompat.Builder(context, NotificationUtils.getOngoingCallChannelId(context))
						.setContentTitle(appLabel)
						.setContentText(getContentText(callsTotal, callsOnHold))
						.setSmallIcon(R.drawable.ic_stat_notify_call)
								.setContentIntent(
										PendingIntent.getActivity(context, 0,
												intent,
												PendingIntent.FLAG_UPDATE_CURRENT)).build();
		        notification.flags |= Notification.FLAG_ONGOING_EVENT;	
			}
			
		}
	}

    /**
     * When PhoneManager has at least as many calls as there are records, each live call without a
     * record gets one stamped with its start time, direction and current network, and each ended
     * call that still has a record is reported and removed.
     */
    private void mainTainCallMap() {
        if (PhoneManager.calls().size() >= callRecords.size()) {
            for (TelephonyCall call : PhoneManager.calls()) {
                if (call.state() != CallState.FINISHED
                        && call.state() != CallState.TERMINATED) {
                    if (!callRecords.containsKey(call.getId())) {
                        CallRecord info = new CallRecord();
                        info.callId = call.getId();
                        info.callStartTime = call.getCallStartTime();
                        info.switchTime = call.getCallStartTime();
                        info.incoming = call.callInfo().isIncoming();
                        callRecords.put(call.getId(), info);
                        Logger3.error(LOG_TGA, "mainTainCallMap add call id:"
                                + call.getId() + "==call info:" + info.toString());
                        updateNetworkType(call.getId(), NetworkUtils.getNetworkType());
                    }
                } else {
                    if (callRecords.containsKey(call.getId())) {
                        Logger3.error(LOG_TGA,
                                "mainTainCallMap move call:" + call.getId());
                        reportCall(true, call.getId());
                    }
                }
            }
        } else {
            // With fewer calls than records, every record whose call PhoneManager no longer finds
            // is reported and removed.
            for (Iterator<Map.Entry<Long, RcmStatusNotification.CallRecord>> it = callRecords
                    .entrySet().iterator(); it.hasNext();) {
                Map.Entry<Long, RcmStatusNotification.CallRecord> call = it.next();
                long callId = call.getKey();
                TelephonyCall tmpCall = PhoneManager.getTelephonyCallById(callId);
                if (tmpCall == null) {
                    reportCall(false, callId);
                    it.remove();
                }
            }
        }
    }

    /**
     * Reports every record without removing it inside the loop, then clears the map at once, so
     * the map is never changed while it is being iterated.
     */
    private void closeAllCallRecords() {
        Set<Map.Entry<Long, CallRecord>> set = callRecords.entrySet();
        for (Map.Entry<Long, CallRecord> call : set) {
            reportCall(false, call.getKey());
        }
        callRecords.clear();
    }

    /**
     * Sends one Active VoIP Call analytics event built from the record; a missing record sends
     * nothing, but remove still applies.
     */
    private void reportCall(boolean remove, long callId) {
        if (callId != -1 && callRecords != null && callRecords.size() > 0) {
            CallRecord CallRecord = callRecords.get(callId);
            if (CallRecord != null) {
                HashMap<String, String> shortTermProps = new HashMap<String, String>();
                shortTermProps.put("Type",
                        CallRecord.incoming ? "Inbound" : "Outbound");
                shortTermProps.put("Network", CallRecord.network);
                shortTermProps.put("Switches",
                        String.valueOf(CallRecord.switches));
                if (CallRecord.callStartTime == 0) {
                    TelephonyCall tmpCall = PhoneManager
                            .getTelephonyCallById(CallRecord.callId);
                    if (tmpCall != null) {
                        CallRecord.callStartTime = tmpCall.getCallStartTime();
                    }
                }
                // Lengths are sent in whole seconds: a start 90500 ms ago gives 90 and bucket 1-2,
                // and an unknown start gives 0.
                long callLength = CallRecord.callStartTime != 0 ? (SystemClock
                        .elapsedRealtime() - CallRecord.callStartTime) / 1000
                        : 0;
                shortTermProps.put("Call Length",
                        String.valueOf(callLength));
                String bucketCallLength = formatCallLengthBucket(callLength);
                shortTermProps.put("Call Length Bucket",
                        bucketCallLength);

                // While still on mobile, the stretch since the last switch is added first so the
                // cellular length runs up to now.
                if (networkState == 0) {
                    CallRecord.cellularLength += SystemClock.elapsedRealtime()
                            - CallRecord.switchTime;
                }
                long cellularLength = CallRecord.cellularLength / 1000;
                shortTermProps.put("Cellular Call Length",
                        String.valueOf(cellularLength));
                String bucketCellularLength = formatCallLengthBucket(cellularLength);
                shortTermProps.put("Cellular Call Length Bucket", bucketCellularLength);
                FlurryEvents.logEventWithProperties("Active VoIP Call", shortTermProps);
            }
            if (remove) {
                callRecords.remove(callId);
            }
        }
    }

    /**
     * Maps a length in seconds to a minute range: 0 gives 0-1 and 125 gives 2-3, while an exact
     * minute such as 120 gives 1-2, so a bucket's upper end is inclusive.
     */
    private String formatCallLengthBucket(long CallLength) {
        String bucketCallLength;
        long min = CallLength / 60;
        long sec = CallLength % 60;
        if (min != 0 && sec == 0) {
            bucketCallLength = min -1 + "-" + min;
        } else {
            bucketCallLength = min + "-" + (min + 1);
        }
        return bucketCallLength;
    }
	
	/**
	 * Builds a notification that opens the incoming-call screen but does not post it. The first
	 * ringing incoming call in PhoneManager replaces the passed call and becomes current; if none
	 * rings, the passed call's id is used and the current id stays.
	 */
	public synchronized void notifyIncomingCall(TelephonyCall call, int callsNumber) {
		if (SharedState.debugEnabled) {
			Logger3.verbose(LOG_TGA, "notifyIncomingCall(callsNumber=" + callsNumber + ")");
		}
		long callId = call.getId();
		
		for(TelephonyCall iCall : PhoneManager.calls()) {
			if (iCall.callInfo().isIncoming()) {
		        if(iCall.state() == CallState.INITIAL) {
					callId = iCall.getId();
					setCurrentCallId(callId);
		        	break;
		        }
			}
        }
		
		incomingCallIntent.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, callId);
		incomingCallIntent.putExtra("com.ixlevan.android.intent.extra.VOIP_INCOMING_CALL_INFO_CALL_COUNT", callsNumber);
		
		final String contentText;
		// The text uses the caller's count, so a count of 2 shows the multiple-calls string with
		// 2.
		if (callsNumber > 1) {
			contentText = context.getString(R.string.status_notification_multiple_active_calls, callsNumber);
		} else {
			contentText = context.getString(R.string.status_notification_one_active_call);
		}

		notification = new NotificationCompat.Builder(context, NotificationUtils.getOngoingCallChannelId(context)).setContentTitle(appLabel)
				.setContentText(contentText).setSmallIcon(R.drawable.ic_stat_notify_call).setContentIntent(
						PendingIntent.getActivity(context, 0, incomingCallIntent, PendingIntent.FLAG_UPDATE_CURRENT)).build();
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
	}
	
	/**
	 * Subtracts the calls on hold from the total to count the calls still making sound. A total of
	 * 3 with 1 on hold joins the two-active text and the one-on-hold text, a total of 1 with 1 on
	 * hold shows only the on-hold text, and 0 with 0 gives an empty string.
	 */
	private String getContentText(int callsTotal, int callsOnHold) {
		Logger3.verbose(LOG_TGA, "getContentText(callsTotal=" + callsTotal + ", callsOnHold=" + callsOnHold + ")");
		final String result;
		
		if (callsTotal <= 0 && callsOnHold <= 0) {
			result = "";
		} else {
			String activeCallsText = null;
			String callsOnHoldText = null;

			int callsMakingSound = callsTotal - callsOnHold;

			// Compose the "active calls" string
			if (callsMakingSound == 1) {
				activeCallsText = context.getString(R.string.status_notification_one_active_call);
			} else if (callsMakingSound > 1) {
				activeCallsText = context.getString(R.string.status_notification_multiple_active_calls, callsMakingSound);
			}

			// Compose the "calls on hold" string
			if (callsOnHold == 1) {
				callsOnHoldText = context.getString(R.string.status_notification_one_call_on_hold);
			} else if (callsOnHold > 1) {
				callsOnHoldText = context.getString(R.string.status_notification_multiple_calls_on_hold, callsOnHold);
			}

			if (callsMakingSound > 0 && callsOnHold > 0) {
				result = context.getString(R.string.status_notification_calls_all, activeCallsText, callsOnHoldText);
			} else if (callsMakingSound > 0) {
				result = activeCallsText;
			} else if (callsOnHold > 0) {
				result = callsOnHoldText;
			} else {
				result = null;
			}
		}
		
		return result;
	}

	private boolean isMailboxValid() {
		try {
			UserSettings userSettings = UserSettings.getInstanceFor(context);
			return (userSettings.getCurrentMailboxId() != 0);
		} catch (Exception e) {
			Logger3.error(LOG_TGA, "isMailboxValid e:" + e);
			return false;
		}
	}
	
	/**
	 * Checks if the stored context still valid and the same as returned 
	 * by IxleVanApp.getAppContext(). If they don't match than this object
	 * is obsolete so we "destroy" it.
	 */
	private synchronized boolean checkContext() {
		// Compares the contexts by identity, as getInstance does; a mismatch cancels the
		// notification and clears this instance.
		boolean result = (context != null && context == IxleVanApp.getAppContext());
		if(!result)
		{
			Logger3.error(LOG_TGA, "checkContext(): context is invalid");
			destroy();
		}
		return result;
	}
	
	/**
	 * Afterwards the instance holds no context or intents and is not used again, since getInstance
	 * replaces it.
	 */
	private void destroy() {
		try {
			Logger3.info(LOG_TGA, "destroy...");
			cancel(true);

			context = null;
			notification = null;
			callStatusIntent = null;
			incomingCallIntent = null;
		} catch (Exception e) {
			Logger3.error(LOG_TGA, "destroy e:" + e);
		}
	}
	
	/**
	 * Turns the VoIP broadcasts into calls on the shared instance; every branch goes through
	 * getInstance, so a changed app context gets a fresh instance.
	 */
	public static class NotificationBroadcastReciever extends BroadcastReceiver {
		@Override
		@TargetApi(23)
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger3.info(LOG_TGA, "onReceive(): action: " + action);

			if (WtlInstance.ACTION_VOIP_CALLS_NUMBER_CHANGED.equals(action)) {
				// -1 marks a missing extra, and such broadcasts are ignored.
				final int callsTotal = intent.getIntExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_TOTAL, -1);
				final int callsOnHold = intent.getIntExtra(WtlInstance.EXTRA_VOIP_CALLS_NUMBER_CHANGED_ON_HOLD, -1);
				Logger3.verbose(LOG_TGA, "onReceive(): calls_total=" + callsTotal + ", calls_on_hold=" + callsOnHold);

				if (callsTotal >= 0 && callsOnHold >= 0) {
					// The incoming flag is cleared only when no call is on hold. The notification
					// is then rebuilt and posted, or removed together with the current id when
					// both counts are 0.
					if(callsOnHold == 0)
					{
						getInstance().incomingCall = false;
					}
					getInstance().updateCallsCount(callsTotal, callsOnHold);

					if(callsTotal > 0 || callsOnHold > 0)
					{
						getInstance().show();
					} else {
						getInstance().cancel(true);
					}
				}
			} else if (WtlInstance.ACTION_VOIP_NOTIFY_ALL_CALLS_TERMINATED.equals(action)) {
				// Disposal happens when a delayed dispose is pending, or when VoIP is enabled,
				// incoming calls are off and the instance is initialized.
				boolean dontDispose = false;
				if (RcmProviderHelper.isUserVoipEnabled(IxleVanApp.getAppContext())) {
					if (!RcmProviderHelper.isUserIncomingCallsEnabled(IxleVanApp.getAppContext())) {
						dontDispose = true;
					}
				}

				if (WtlInstance.isDelayingDispose() || (dontDispose && WtlInstance.isInitialized())) {
					WtlInstance.dispose();
				}
			} else if (WtlInstance.ACTION_VOIP_NOTIFY_INCOMING_CALL.equals(action)) {

		        // No notification is shown when the third-party app is installed and its call flag
		        // marks incoming calls as muted.
		        if (BadgeInfo.isGlipInstalled(context)
		    	        && BadgeInfo.hasFlagBit(BadgeInfo.getCallFlag(context)))
		    	{
		            Logger3.verbose(LOG_TGA, "onReceive(): due to incoming call is muted, will not notify the incoming call notification");
		            return;
		    	}

                long callId = intent.getLongExtra(
                        WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, -1);
                TelephonyCall incomingCall = PhoneManager
                        .getTelephonyCallById(callId);
                int callsNumber = 0;

				// Counts the calls that have not ended, including the new ringing call.
				for (TelephonyCall call : PhoneManager.calls()) {
					if (call.state() != CallState.FINISHED
							&& call.state() != CallState.TERMINATED) {
						callsNumber++;
					}
				}
				Logger3.verbose(LOG_TGA, "onReceive(): calls_number="
						+ callsNumber + (incomingCall == null ? "; call==null!!!" : ""));

				if (incomingCall != null && callsNumber >= 0) {
                    // Where overlay permission is needed, a heads-up notification is shown instead
                    // of the status notification.
                    if (NotificationUtils.needsOverlayPermission()) {
                        IncomingCallHeadsUpNotification.getInstance()
                                .showIncomingCallNotification(incomingCall);
                    } else {
                        // Setting the flag keeps later count changes pointing at the incoming-call
                        // screen until the call stops ringing.
                        getInstance().incomingCall = true;
                        getInstance().notifyIncomingCall(incomingCall,
                                callsNumber);
                        getInstance().show();
                    }
				}
            } else if (WtlInstance.ACTION_VOIP_STOP_NOTIFY_INCOMING_CALL
                    .equals(action)) {
                Logger3.verbose(LOG_TGA,
                        "onReceive(): ACTION_VOIP_STOP_NOTIFY_INCOMING_CALL");
                // In the overlay path the heads-up moves to another ringing call if there is one;
                // otherwise the ended call's ringtone stops and the heads-up is cancelled.
                if(NotificationUtils.needsOverlayPermission()) {
                    long callId = intent.getLongExtra(
                            WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, -1);
                    TelephonyCall terminateCall = PhoneManager
                            .getTelephonyCallById(callId);
                    TelephonyCall call = getInstance().findIncomingCall();
                    if (call == null) {
                        IncomingCallNotifier.getInstance()
                                .stopRingtone(terminateCall);
                        IncomingCallHeadsUpNotification.getInstance()
                                .cancelNotification();
                    } else {
                        IncomingCallHeadsUpNotification.getInstance()
                                .showIncomingCallNotification(call);
                    }
                }
                
				// With no calls left, the notification is removed but the current call id is kept;
				// otherwise it is rebuilt from the stored counts so it opens the call status
				// screen again.
				getInstance().incomingCall = false;
				if(getInstance().callsTotal <= 0)
				{
					RcmStatusNotification.getInstance().cancel(false);
				} else {
					getInstance().updateCallsCount(getInstance().callsTotal, getInstance().callsOnHold);
					getInstance().show();
				}
			}
		}
	}
}
