/*
 * Starts a RingOut call by launching CallValidator from a live activity, with the target number,
 * name, caller ID and call options as intent extras. Every call overload fills in defaults and
 * funnels into the nine-argument call. That call refuses repeat requests for one second, using a
 * flag that a task on the main looper resets. switchCall adds a SwitchCallParam, a Parcelable
 * carrying the active call's ID and SIP tags. An agent holds its activity until release clears the
 * reference.
 */
package com.ixlevan.android.ringout;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.calendar.CalendarNotificationActivity;
import com.ixlevan.android.calendar.CalendarRedirectActivity;
import com.ixlevan.android.messages.MessagesNotification;
import com.ixlevan.android.model.parklocation.BasicPresenceInfo;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.reporting.TraceLogger;

public class RingOutAgent {
	private Handler handler;
	/**
	 * Set when a request is accepted and cleared by a delayed task one second later; while it is
	 * true, call returns false at once.
	 */
	private boolean callInProgress;
	private Activity activity;
	private IxleVanApp app;

    /**
     * description where the ringout was initiated from
     */
    private String callFrom = "Tap Call Button in Dial Pad";

	/**
	 * 
	 * @param activity - Currently active activity used to launch CallValidator
	 */
	public RingOutAgent(Activity activity) {
		this.activity = activity;
		this.app = (IxleVanApp) activity.getApplication();
		this.handler = new Handler(Looper.getMainLooper());
		callInProgress = false;
	}

	/**
	 * Clears the references so the activity is not held. call uses handler before its activity
	 * check, so no call method may be invoked after this.
	 */
	public void release() {
		handler = null;
		activity = null;
		app = null;
	}

    /**
     * The description is sent as the CALL_FROM extra on each later call; until this is called the
     * extra carries the dial-pad label.
     */
    public void setCallFrom(String description){
        this.callFrom = description;
    }

	public boolean call(String toNumber, String toName) {
		return call(toNumber, toName, null, false);
	}

	public boolean call(String toNumber, String toName, String callerId) {
		return call(toNumber, toName, callerId, false);
	}

	public boolean call(String toNumber, String toName, String callerId, boolean noDelay) {
		return call(toNumber, toName, callerId, noDelay, false);
	}

	public boolean call(String toNumber, String toName, String callerId, boolean noDelay, boolean isConferenceCall) {
		return call(toNumber, toName, callerId, noDelay, isConferenceCall, false, null,  null);
	}

	public boolean call(String toNumber, String toName, String callerId, boolean noDelay, boolean isConferenceCall, String dialInSuffix) {
		return call(toNumber, toName, callerId, noDelay, isConferenceCall, false, null, dialInSuffix);
	}

	/**
	 * Each shorter overload fills its missing options with false or null and ends here, with no
	 * switch parameter.
	 */
	public boolean call(String toNumber, String toName, String callerId, boolean noDelay, boolean isConferenceCall, boolean joinAsHost, String parkLocation, String dialInSuffix) {
		return call(toNumber, toName, callerId, noDelay, isConferenceCall, joinAsHost, parkLocation, dialInSuffix, null);
	}
    /**
     * Always uses the provider's caller ID and noDelay true. The SIP tags stay null when the
     * active call has no SIP data.
     */
    public boolean switchCall(String toNumber, String toName, BasicPresenceInfo.ActiveCall call) {
        String callerId = RcmProviderHelper.getCallerId(app);
        SwitchCallParam switchCallParam = new SwitchCallParam();
        switchCallParam.callId = call.getId();
        if(call.getSipData() != null) {
            switchCallParam.fromTag = call.getSipData().getFromTag();
            switchCallParam.toTag = call.getSipData().getToTag();
        }
        return call(toNumber, toName, callerId, true, false, false, null, null, switchCallParam);
    }

	public boolean call(String toNumber, String toName, String callerId, boolean noDelay, boolean isConferenceCall, boolean joinAsHost, String parkLocation, String dialInSuffix, SwitchCallParam switchCall) {
        TraceLogger.trace("RingOutAgent call; isConference: " + isConferenceCall);

		if (SharedState.debugEnabled) {
			Logger3.verbose("[RC]RingOutAgent", "Calling :"+ toNumber +" name :" + toName + " callerID :" + callerId + " nodelay :" + noDelay);
		}

		// A request within one second of the last accepted one is refused. E.g. a tap at 0 ms is
		// accepted, a tap at 300 ms returns false, and a tap at 1200 ms is accepted again.
		if (callInProgress) {
			return false;
		}

		callInProgress = true;
		// The reset is scheduled before the activity check, so even a request that then returns
		// false blocks others for one second.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				callInProgress = false;
			}
		}, 1000L);
		
		// An empty or null caller ID is replaced by the one stored in the provider.
		if (TextUtils.isEmpty(callerId)) {
			callerId = RcmProviderHelper.getCallerId(app);
		}

		// Without a live activity nothing can be launched, as after release or while the activity
		// is finishing, and the method returns false.
		if (activity != null && !activity.isFinishing()) {
			Intent intent = new Intent(app, CallValidator.class);
			intent.putExtra("com.ixlevan.android.intent.extra.CALL_TO_NUMBER", toNumber);
            intent.putExtra("com.ixlevan.android.intent.extra.CALL_FROM", callFrom);
			intent.putExtra("com.ixlevan.android.intent.extra.CALL_TO_NAME", toName);
			intent.putExtra("com.ixlevan.android.intent.extra.CALL_CALLER_ID", callerId);
			intent.putExtra("NO_DELAY", noDelay);
			intent.putExtra("FROM_TEXT_CONFERENCE", isConferenceCall);
			intent.putExtra("FROM_JOIN_AS_HOST", joinAsHost);
			intent.putExtra("FROM_PARK_LOCATION", parkLocation);
            // May be null for ordinary calls; being Parcelable, it travels inside the intent.
            intent.putExtra("FROM_CALL_SWITCH", switchCall);
			if(!TextUtils.isEmpty(dialInSuffix)) {
				intent.putExtra("com.ixlevan.android.intent.extra.dialin_suffix", dialInSuffix);
			}

			// Where isAboveKitKat is false, both notification screens add NEW_TASK and
			// EXCLUDE_FROM_RECENTS. Only the messages notification closes itself after launching.
			if (activity instanceof MessagesNotification) {
				if(!DeviceUtils.isAboveKitKat()) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				}
				activity.startActivityForResult(intent, 100);
				activity.finish();
			} else if (activity instanceof CalendarNotificationActivity && !(activity instanceof CalendarRedirectActivity)) {
				if(!DeviceUtils.isAboveKitKat()) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				}
				activity.startActivityForResult(intent, 100);
			} else {
				activity.startActivityForResult(intent, 100);
			}
			return true;
		}
		
		return false;
	}

    public static class SwitchCallParam implements Parcelable {
        public String callId;
        public String fromTag;
        public String toTag;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The write order callId, fromTag, toTag must match the read order in the Parcel
            // constructor, or the fields come back swapped.
            dest.writeString(callId);
            dest.writeString(fromTag);
            dest.writeString(toTag);
        }

        public SwitchCallParam(){}

        protected SwitchCallParam(Parcel in) {
            this.callId = in.readString();
            this.fromTag = in.readString();
            this.toTag = in.readString();
        }

        /**
         * The raw Creator works with Object, so createFromParcel and newArray delegate to typed
         * helpers that build SwitchCallParam values.
         */
        public static final Parcelable.Creator<SwitchCallParam> CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel source) {
                return parseParcel(source);
            }

            @Override
            public Object[] newArray(int size) {
                return createArray(size);
            }

            public SwitchCallParam parseParcel(Parcel source) {
                return new SwitchCallParam(source);
            }

            public SwitchCallParam[] createArray(int size) {
                return new SwitchCallParam[size];
            }
        };
    }

}
