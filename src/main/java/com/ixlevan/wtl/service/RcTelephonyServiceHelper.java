package com.ixlevan.wtl.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;
import android.util.SparseArray;

import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.Logger;
import com.ixlevan.wtl.service.command.LorsaTecCommand;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helper class to perform calls to <i>RcTelephonyService</i>.
 *
 * @see RcTelephonyServiceCallbackListener
 * @see RcTelephonyService
 * @see LorsaTecCommand
 */
public class RcTelephonyServiceHelper {
	private String TAG = "TelephonyServiceHelper";
	/**
	 * Listeners are called from the Handler thread of each ResultReceiver.
	 */
	private ArrayList<RcTelephonyServiceCallbackListener> currentListeners = new ArrayList<RcTelephonyServiceCallbackListener>();
	/**
	 * Static, so ids stay unique across all helper instances in the process, counting up from 0.
	 */
	private static AtomicInteger idCounter = new AtomicInteger();

	
	/**
	 * Creates a new instance of <i>RcTelephonyServiceHelper</i>.
	 **/
	public RcTelephonyServiceHelper() {
		Logger.d(TAG + "telephony service is created");
	}

	/**
	 * Stops the underlying <i>RcTelephonyService</i> service.
	 **/
	public void stop() {
		Intent intent = new Intent(WtlInstance.getContext(),
				RcTelephonyService.class);
		WtlInstance.getContext().stopService(intent);
		// Pending entries are cleared, so results that arrive later no longer reach listeners.
		pendingActivities.clear();
		Logger.d(TAG + "Stop the telephony service");
	}

	/**
	 * Adds a new listener to receive callbacks from the <i>RcTelephonyService</i>.
	 * @param listener A new instance of <i>RcTelephonyServiceCallbackListener</i> interface to add.
	 **/
	public void addListener(RcTelephonyServiceCallbackListener listener) {
		currentListeners.add(listener);
	}

	/**
	 * Removes a listener from receiving callbacks from the <i>RcTelephonyService</i>.
	 * @param listener An instance of <i>RcTelephonyServiceCallbackListener</i> interface to remove.
	 **/
	public void removeListener(RcTelephonyServiceCallbackListener listener) {
		currentListeners.remove(listener);
	}

	/**
	 * Checks is a telephony request is pending.
	 * @param requestId Identifier of the request to check.
	 **/
	public boolean isPending(int requestId) {
		return pendingActivities.get(requestId) != null;
	}

	/**
	 * Checks whether the command carried by the intent is of the specified type.
	 * @param intent Intent to check.
	 * @param type Type of command to check.
	 **/
	public boolean check(Intent intent,
			Class<? extends LorsaTecCommand> type) {
		Parcelable command = intent.getParcelableExtra(RcTelephonyService.EXTRA_COMMAND);
		// Only an exact class match counts; a subclass of type returns false.
		return command != null && command.getClass().equals(type);
	}

	/**
	 * Request id to its intent, kept until a result other than code 2 arrives.
	 */
	private SparseArray<Intent> pendingActivities = new SparseArray<Intent>();

	/**
	 * Generates a unique identifier for the new request.
	 **/
	public int createId() {
		if (idCounter == null)
			idCounter = new AtomicInteger();
		if (idCounter != null)
			return idCounter.getAndIncrement();
		Log.d(TAG,"createId cannot generate the AtomicInteger");
		return 0;
	}

	/**
	 * Runs the call.
	 * @param requestId Identifier of the request.
	 * @param intent Intent to run.
	 * @return Identifier of request
	 **/
	public int runRequest(int requestId, Intent intent) {
		// The request is recorded before starting the service so that an early result finds it. If
		// the start throws IllegalStateException, the entry is removed again.
		pendingActivities.append(requestId, intent);
		try{
		WtlInstance.getContext().startService(intent);
		}catch(IllegalStateException ex){
			pendingActivities.remove(requestId);
			Logger.e(TAG, "error start service", ex);
		}
		return requestId;
	}

	/**
	 * Create an <i>Intent</i> to run the call.
	 * @param context Android application context.
	 * @param command command to call
	 * @param requestId Identifier of the request.
	 * @return Intent to run the command
	 **/
	public Intent createIntent(Context context, LorsaTecCommand command,
			final int requestId) {
		Intent intent = new Intent(context, RcTelephonyService.class);
		intent.setAction(RcTelephonyService.ACTION_EXECUTE_COMMAND);
		intent.putExtra(RcTelephonyService.EXTRA_COMMAND, command);
		intent.putExtra(RcTelephonyService.EXTRA_REQUEST_ID, requestId);
		intent.putExtra(RcTelephonyService.EXTRA_STATUS_RECEIVER,
				new ResultReceiver(new Handler()) {
					@Override
					protected void onReceiveResult(int resultCode,
							Bundle resultData) {
						// The intent is read before any removal so listeners still receive it with
						// the final result.
						Intent pendingIntent = pendingActivities.get(requestId);
						if (isPending(requestId)) {
							// result code 2 keeps the request pending
							if (resultCode != 2)
								pendingActivities.remove(requestId);
							// A copy is iterated so listeners may add or remove listeners during a
							// callback.
							ArrayList<RcTelephonyServiceCallbackListener> listeners = new ArrayList<RcTelephonyServiceCallbackListener>(currentListeners);

							for (RcTelephonyServiceCallbackListener listener : listeners) {
								if (listener != null) {
									listener.onServiceCallback(requestId, pendingIntent, resultCode, resultData);
								}
							}
						}
					}
				});
		return intent;
	}
	
	/** Create an <i>Intent</i> to restart service 
	 * @param context Android application context.
	 */
	public Intent createRestartIntent(Context context) {
			    Intent intent = new Intent(context, RcTelephonyService.class);
			    intent.setAction(RcTelephonyService.ACTION_RESTART_COMMAND);
			return intent;
		}
	
}
