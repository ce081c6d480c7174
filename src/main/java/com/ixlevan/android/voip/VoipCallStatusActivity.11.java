package com.ixlevan.android.voip;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.drawee.view.SimpleDraweeView;
import com.lorsatec.android.activity.ActivityCallback;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.avatars.RestRequestDownloadExtensionProfileImage;
import com.lorsatec.android.sip.result.SipOperationResult;
import com.lorsatec.android.utils.media.AudioState;
import com.ixlevan.android.EnvConfig;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.phone.PhoneFormatter;
import com.ixlevan.android.profile.ProfileImageInfo;
import com.ixlevan.android.profile.ProfileImageOperator;
import com.ixlevan.android.profile.ProfileImageSyncService;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.ringout.RingOutCall;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.CallLogPollPolicy;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.ActiveCallKeyPadView;
import com.ixlevan.android.wtl.support.CallNameResolver;
import com.ixlevan.wtl.client.AccountAuthority;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;
import com.ixlevan.wtl.service.command.AsyncCommandResult;
import com.ixlevan.wtl.utils.AccountManagment;

import java.lang.ref.SoftReference;
import java.util.HashMap;

public class VoipCallStatusActivity extends SwipeBackActivity implements ActivityCallback {
	public static boolean inForeground;

	private CallStatusHandler activityHandler;
	private MainHandler activityHandler2;
	private FlagResetHandler flagResetHandler;
	private ContactAvatarLoader audioRouteController;

	private final int callType;
	private TelephonyCall currentCall;
	private CallInfoTask activeCallTracker = null;

	private boolean keypadVisible = false;

	private ActiveCallKeyPadView flipButton;
	private ActiveCallKeyPadView recordButton;
	private ActiveCallKeyPadView transferButton;
	private ActiveCallKeyPadView parkButton;
	private ActiveCallKeyPadView switchCallButton;
	private ActiveCallKeyPadView muteButton;
	private ActiveCallKeyPadView keyPadExtra;
	private ActiveCallKeyPadView speakerButton;
	private ActiveCallKeyPadView holdButton;
	private ImageView avatarImage;
	private ViewGroup buttonContainer;

	private Chronometer callTimer;
	private ImageView avatarImage2;
	private TextView durationText;
	private AudioState audioState = null;
	private boolean audioRouteShown = false;
	private ActiveCallKeyPadView endCallButton;
	private ActiveCallKeyPadView completeCallButton;
	private String callIdentifier;
	private boolean firstFocusDone = false;
	private TextView durationLabel;
	private SimpleDraweeView avatarView;
	private boolean autoDial;
	private boolean ringOutPending = false;
	private boolean callActivated;
	RingOutAgent.SwitchCallParam switchCallParam;
	String parkLocation;
	String toNumber;
	private String toName;
	private ImageView secureIndicator;
	private NetworkQualityTask networkQualityTask;
	private AlertDialog alertDialog;
	private final DialogInterface.OnCancelListener cancelListener;

	private boolean errorDialogShown;
	private int avatarHeight;
	private boolean callEnding;
	private LongSparseArray<CallNameResolver> contactInfoMap;


	/**
	 * Holds the activity through a SoftReference so queued messages do not keep a finished
	 * activity alive. Messages that arrive after the activity has been reclaimed are dropped
	 * without any action.
	 */
	private static class CallStatusHandler extends Handler {
		private final SoftReference<VoipCallStatusActivity> activityRef;

		public CallStatusHandler(VoipCallStatusActivity activity) {
			activityRef = new SoftReference<>(activity);
		}

		@Override
		public void handleMessage(Message msg) {
			VoipCallStatusActivity activity = activityRef.get();
			if (activity != null) {
				switch (msg.what) {
					// Message 2 finishes the activity only when it is not already finishing and
					// the call has not ended. The park location and switch-call parameter are
					// cleared after finish so a later message cannot reuse them.
					case 2:
						if (!activity.isFinishing()) {
							CallLogPollPolicy.getInstance(activity).handleEvent(activity, 2);
							if (!activity.callEnded) {
								activity.finish();
								if (!TextUtils.isEmpty(activity.parkLocation)) {
									activity.parkLocation = null;
								}
								if (activity.switchCallParam != null) {
									activity.switchCallParam = null;
								}
							}
						}
						break;
					case 3:
						// Messages 3 and 4 must carry a Long in obj, or the cast throws.
						activity.setStartRecordingState2((Long) msg.obj, false);
						break;
					case 4:
						activity.setEndRecordingState2((Long) msg.obj, false);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Runs after a delay for a single transfer attempt. If transferCallId was not set to this id
	 * by then, the transfer is treated as failed and the call is hung up.
	 */
	private class TransferTimeoutTask implements Runnable {
		long callId;

		TransferTimeoutTask(long callId) {
			this.callId = callId;
		}

		@Override
		public void run() {
			pendingTransferIds.remove(callId);
			if (transferCallId != callId) {
				// that means transfer is failed.
				TelephonyCall callReal = PhoneManager.getTelephonyCallById(callId);
				if (callReal != null) {
					// Read before hangUp so the call being ended is still counted. A count of 1
					// means no other active call remains, so the final end-of-call result is sent.
					int count = PhoneManager.activeCalls().size();
					callReal.hangUp();
					if (count == 1) {
						Logger3.warn("[RC]VoipCallStatusActivity",
								"Transfer failed , End call and Finish activity. No more active calls.");
						sendCallInfo(new SipOperationResult(true, true, 1, 0, 0, null, false));
					}
				}
			}
		}
	}

	/**
	 * Returns false and leaves the quality icon untouched, apart from hiding it, when the view is
	 * missing or the centered duration text is visible. -1 removes the icon from layout, 0 to 3
	 * pick an icon and spoken level, and any other value hides it but keeps its space.
	 */
	private boolean updateSignalQuality(int signalQuality) {
		if (avatarImage2 != null) {
			if (durationText.getGravity() == Gravity.CENTER && durationText.getVisibility() == View.VISIBLE) {
				avatarImage2.setVisibility(View.INVISIBLE);
			}
			else {
				switch (signalQuality) {
					case -1:
						avatarImage2.setVisibility(View.GONE);
						break;
					case 0:
						avatarImage2.setVisibility(View.VISIBLE);
						avatarImage2.setImageResource(R.drawable.icon_in_call_quality_unusable);
						avatarImage2.setContentDescription(getResources().getString(R.string.accessibility_signal_strength, 0));
						break;
					case 1:
						avatarImage2.setVisibility(View.VISIBLE);
						avatarImage2.setImageResource(R.drawable.icon_in_call_quality_poor);
						avatarImage2.setContentDescription(getResources().getString(R.string.accessibility_signal_strength, 1));
						break;
					case 2:
						avatarImage2.setVisibility(View.VISIBLE);
						avatarImage2.setImageResource(R.drawable.icon_in_call_quality_average);
						avatarImage2.setContentDescription(getResources().getString(R.string.accessibility_signal_strength, 2));
						break;
					case 3:
						avatarImage2.setVisibility(View.VISIBLE);
						avatarImage2.setImageResource(R.drawable.icon_in_call_quality_perfect);
						avatarImage2.setContentDescription(getResources().getString(R.string.accessibility_signal_strength, 3));
						break;
					default:
						avatarImage2.setVisibility(View.INVISIBLE);
						break;
				}

				// Needs currentCall to be non-null. It must run after the switch above, because it
				// reads the icon visibility that the switch just set.
				setQualityPerfectVisibility(signalQuality, currentCall.getVoiceQualityIndicator());
				return true;
			}
		}

		return false;
	}

	/**
	 * The perfect-quality mark appears only for level 3, with a valid voice quality indicator,
	 * while the quality icon is visible. Every other case hides it.
	 */
	private void setQualityPerfectVisibility(int signalQuality, boolean voiceQualityIndicatorValid) {
		if ((3 == signalQuality && voiceQualityIndicatorValid) &&
				avatarImage2.getVisibility() == View.VISIBLE) {
			avatarImage.setVisibility(View.VISIBLE);
		} else {
			avatarImage.setVisibility(View.INVISIBLE);
		}
	}

	private void showFirstRecordDialog() {
		String message = getResources().getString(R.string.first_record_dialog_message, EnvConfig.getWebSettingsBaseEnhanceUrl(this));
		AppAlertDialog.createKeyBlockingBuilder(this)
				.setTitle(R.string.first_record_dialog_title)
				.setIcon(R.drawable.symbol_exclamation)
				.setMessage(message)
				.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				})
				.setOnCancelListener(cancelListener)
				.create().show();
	}

	private void initCallButtons() {
		buttonContainer = (ViewGroup) findViewById(R.id.voip_9_buttons_group);
		muteButton = (ActiveCallKeyPadView) buttonContainer.findViewById(R.id.btn_mute);
		keyPadExtra = (ActiveCallKeyPadView) buttonContainer.findViewById(R.id.btn_dialpad);
		speakerButton = (ActiveCallKeyPadView) buttonContainer.findViewById(R.id.btn_speaker);
		holdButton = (ActiveCallKeyPadView) buttonContainer.findViewById(R.id.btn_hold);
		recordButton = (ActiveCallKeyPadView) buttonContainer.findViewById(R.id.btn_record);
		switchCallButton = (ActiveCallKeyPadView) buttonContainer.findViewById(R.id.btn_switch);
		flipButton = (ActiveCallKeyPadView) buttonContainer.findViewById(R.id.btn_flip);
		transferButton = (ActiveCallKeyPadView) buttonContainer.findViewById(R.id.btn_transfer);
		parkButton = (ActiveCallKeyPadView) buttonContainer.findViewById(R.id.btn_park);

		boolean networkAvailable = NetworkUtils.isNetworkAvailable(this);

		// Without auto-dial, record, flip, transfer and park start disabled. Switch depends only
		// on network availability and the number prefix.
		if (!autoDial) {
			recordButton.setEnabled(false);
			flipButton.setEnabled(false);
			transferButton.setEnabled(false);
			parkButton.setEnabled(false);
		}
		switchCallButton.setEnabled(networkAvailable && !PhoneFormatter.hasStarVietnamPrefix(toNumber));
	}


	private void setButtonDrawable(ActiveCallKeyPadView button, int resId) {
		button.setDrawable(resId);
	}

	private void setSecureIndicatorVisibility(int visibility) {
		// Only changes visibility in SECURE media mode. In any other mode, or with no account, the
		// indicator keeps its current state.
		if (AccountManagment.getAccount(IxleVanApp.getAppContext()) != null && AccountAuthority.MediaMode.SECURE
				.equals(AccountManagment.getAccount(IxleVanApp.getAppContext()).getMediaMode())) {
			secureIndicator.setVisibility(visibility);
		}
	}

	private void showErrorDialog(Context context, int title, int message) {
		AppAlertDialog.createKeyBlockingBuilder(context).setTitle(title)
				.setIcon(R.drawable.symbol_exclamation).setMessage(message)
				.setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						errorDialogShown = false;
					}
				})
				.create().show();
		// Set after show() and cleared only by the OK button. ActiveCallHandler checks it so that
		// error dialogs do not stack.
		errorDialogShown = true;
	}

	/**
	 * Order of preference: a local contact photo when the contact id is not negative, then a
	 * server profile image with a non-empty etag, then the placeholder. The placeholder is set
	 * before any asynchronous load so a previous caller's picture is not left showing.
	 */
	private void updateAvatar() {
		if (contactInfoMap == null || currentCall == null) {
			return;
		}

		CallNameResolver nameResolver = contactInfoMap.get(currentCall.getId());
		if (avatarView == null || nameResolver == null || !ProfileImageOperator.hasStoragePermission(this)) {
			return;
		}

		if (nameResolver.getContactId() >= 0) {
			avatarView.setImageResource(R.drawable.ico_empty_avatar_middle);
			if (audioRouteController != null) {
				audioRouteController.loadPhoto(nameResolver.getContactId(), avatarView, avatarHeight, avatarHeight);
			}
		}
		else if (nameResolver.getProfileImage() != null && !TextUtils.isEmpty(nameResolver.getProfileImage().getEtag())) {
			if (ProfileImageOperator.isDownloadNeeded(nameResolver.getProfileImage().getEtag(), nameResolver.getExtMailboxId(),
					RestRequestDownloadExtensionProfileImage.PicSize.LARGE, nameResolver.getProfileImage().getUri())) {
				avatarView.setImageResource(R.drawable.ico_empty_avatar_middle);
				ProfileImageSyncService.enqueue(this, new ProfileImageInfo(nameResolver.getProfileImage(),
						RestRequestDownloadExtensionProfileImage.PicSize.LARGE, nameResolver.getExtMailboxId()));
			}
			else {
				ProfileImageOperator.displayImage2(avatarView, nameResolver.getProfileImage(), nameResolver.getExtMailboxId(),
						avatarHeight, avatarHeight);
			}
		}
		else {
			avatarView.setImageResource(R.drawable.ico_empty_avatar_middle);
		}
	}

	/**
	 * Switches the active call after a 350 ms delay. Inside the runnable, nothing happens if the
	 * activity is released or the target call is null.
	 */
	private void activateCallDelayed(final TelephonyCall calling) {
		Runnable activateRunnable = new Runnable() {
			@Override
			public void run() {

				if (isReleased() || calling == null) {
					return;
				}
				callActivated = true;
				// Replaces any pending message 130 so only one is outstanding, due 4 seconds after
				// activation.
				if (flagResetHandler != null) {
					flagResetHandler.removeMessages(130);
					Message flagResetMsg = flagResetHandler.obtainMessage();
					flagResetMsg.what = 130;
					flagResetMsg.arg1 = 13;
					flagResetHandler.sendMessageDelayed(flagResetMsg, 4000L);
				}

				if (ActivityUtils.isTablet()) {
					// On tablets an open keypad is closed by a simulated click, so the button's
					// own toggle handling runs.
					if (keypadVisible) {
						keyPadExtra.performClick();
					}
				}
				// The old call is deactivated before the new one becomes current and active.
				currentCall.deactiveCall();

				setCurrentCall(calling);
				calling.activeCall();

				for (TelephonyCall call : PhoneManager.calls()) {
					if (call.getId() != currentCall.getId() && (call.state() != CallState.TERMINATED && call.state() != CallState.FINISHED)) {
						// Statistics are gathered only for calls that were not already held. RTCP
						// XR is sent only when a call moves from unheld to held, so calls already
						// on hold do not report again.
						boolean holdBeforeAction = call.getMedia().isHold();
						if (!call.getMedia().isHold()) {
							call.updateMediaStatistics();
							call.getRTCPStatistics();
						}
						call.getMedia().setHold(true, new AsyncCommandResult());
						if (!holdBeforeAction) {
							call.sendRTCPXRStatistics();
						}
					}
				}
				// Every other live call is held first. Only then is the new call taken off hold,
				// at both the call and media level.
				currentCall.setHold(false);
				currentCall.getMedia().setHold(false, new AsyncCommandResult());

				if (currentCall.callInfo().isIncoming()) {
					toNumber = currentCall.callInfo().from();
					toName = currentCall.callInfo().name();
					// When the call info has no name, the number doubles as the display name.
					if (toName == null) {
						toName = toNumber;
					}
				}
				else {
					toNumber = CallNameResolver.resolveParkedNumber(currentCall.callInfo().to());
					toName = currentCall.callInfo().name();
					if (toName == null) {
						toName = toNumber;
					}
				}

				onDataChanged().refresh();
				VoipCallStatusActivity.this.lockScreen2(4);
				// The timer base comes from the call's own start time, so elapsed time carries on
				// across a switch instead of restarting.
				callTimer.setBase(currentCall.getCallStartTime());
				callTimer.setGravity(Gravity.RIGHT);
				callTimer.start();
				PhoneManager.setActiveCall(currentCall);
				updateControls(null, false);
			}
		};
		activityHandler2.removeCallbacks(activateRunnable);

		activityHandler2.postDelayed(activateRunnable, 350);
	}

	/**
	 * Offered when RingOut is available. The dialog cannot be cancelled, so the user must choose a
	 * button. Every button clears alertDialog and networkQualityTask so the warning can be built
	 * again later.
	 */
	private AlertDialog createThreeButtonNetworkDialog() {
		AlertDialog.Builder builder = AppAlertDialog.createKeyBlockingBuilder(this);


		final AlertDialog dialog;
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view =
				layoutInflater.inflate(R.layout.vertical_three_buttons_dialog_layout, null);

		builder.setTitle(R.string.network_quality_warning_dialog_title)
				.setIcon(R.drawable.symbol_exclamation);
		builder.setView(view);
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		TextView dialogMessage = (TextView) view.findViewById(R.id.vertical_dialog_message);
		TextView button1 = (TextView) view.findViewById(R.id.vertical_dialog_button_1);
		TextView button2 = (TextView) view.findViewById(R.id.vertical_dialog_button_2);
		TextView button3 = (TextView) view.findViewById(R.id.vertical_dialog_button_3);

		dialogMessage.setText(R.string.network_quality_warning_dialog_with_ringout_content);
		button1.setText(R.string.network_quality_warning_dialog_use_ringout);
		com.appdynamics.eumagent.runtime.g.a(button1, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reportBadNetworkPopup(true, "Yes, Use RingOut");
				// RingOut is launched before the VoIP call is hung up.
				launchRingOutCall();
				hangUpCall();
				dialog.dismiss();
				alertDialog = null;
				networkQualityTask = null;
			}
		});

		button2.setText(R.string.network_quality_warning_dialog_use_voip);
		com.appdynamics.eumagent.runtime.g.a(button2, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reportBadNetworkPopup(true, "Continue with VoIP");
				startCall(currentCall);
				dialog.dismiss();
				alertDialog = null;
				networkQualityTask = null;
			}
		});

		button3.setText(R.string.network_quality_warning_dialog_cancel);
		com.appdynamics.eumagent.runtime.g.a(button3, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reportBadNetworkPopup(true, "Cancel");
				hangUpCall();
				dialog.dismiss();
				alertDialog = null;
				networkQualityTask = null;
			}
		});

		return dialog;
	}

	/**
	 * Same warning as the three-button dialog but without the RingOut choice.
	 */
	private AlertDialog createTwoButtonNetworkDialog() {
		AlertDialog.Builder builder = AppAlertDialog.createKeyBlockingBuilder(this);

		final AlertDialog dialog;
		LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view =
				layoutInflater.inflate(R.layout.vertical_two_buttons_dialog_layout, null);

		builder.setTitle(R.string.network_quality_warning_dialog_title)
				.setIcon(R.drawable.symbol_exclamation);
		builder.setView(view);
		dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);

		TextView dialogMessage = (TextView) view.findViewById(R.id.vertical_dialog_message);
		TextView button1 = (TextView) view.findViewById(R.id.vertical_dialog_button_1);
		TextView button2 = (TextView) view.findViewById(R.id.vertical_dialog_button_2);

		dialogMessage.setText(R.string.network_quality_warning_dialog_without_ringout_content);
		button1.setText(R.string.network_quality_warning_dialog_use_voip);
		com.appdynamics.eumagent.runtime.g.a(button1, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reportBadNetworkPopup(false, "No, Use VoIP");
				startCall(currentCall);
				dialog.dismiss();
				alertDialog = null;
				networkQualityTask = null;
			}
		});

		button2.setText(R.string.network_quality_warning_dialog_cancel);
		com.appdynamics.eumagent.runtime.g.a(button2, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reportBadNetworkPopup(false, "Cancel");
				hangUpCall();
				dialog.dismiss();
				alertDialog = null;
				networkQualityTask = null;
			}
		});

		return dialog;
	}

	private boolean isSimReady() {
		int simState = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getSimState();
		// Only SIM_STATE_READY counts. Absent, locked or unknown states all return false.
		return simState == TelephonyManager.SIM_STATE_READY;
	}

	/**
	 * The analytics Type field records whether the RingOut option was offered, and Option records
	 * the label of the button pressed.
	 */
	private void reportBadNetworkPopup(boolean ringOutCapable, String option) {
		HashMap<String, String> map = new HashMap<>();
		if (ringOutCapable) {
			map.put("Type", "RingOut capable");
		} else {
			map.put("Type", "Not RingOut capable");
		}
		map.put("Option", option);
		Logger3.info("[RC]VoipCallStatusActivity", "Report bad network popup to Flurry: " + map.toString());
		FlurryEvents.logEvent("Bad Network Pop up", map);
	}

	private void hangUpCall() {
		// The keypad is closed before hang-up so its panel state is reset.
		if (keypadVisible) {
			keypadVisible = false;
			keyPadExtra.setSelected(false);
			updateKeypadPanel();
		}
		speakerButton.setEnabled(false);
		// Counted before hangUp. Zero means no active call existed even beforehand, so the
		// end-of-call result is sent here directly.
		int count = PhoneManager.activeCalls().size();
		callEnding = false;
		currentCall.hangUp();
		if (count == 0) {
			sendCallInfo(new SipOperationResult(true, true, 1, 0, 0, null, false));
		}
		lockScreen2(4);
		updateCallStatusViews();
	}

	private boolean isRingOutCapable() {
		// Requires calling mode 0 and no RingOut call already in progress.
		return RcmProviderHelper.getCallingMode(this) == 0 && !RingOutCall.hasActiveCall(this);
	}

	private void showSwitchCallSuccessToast() {
		Toast.makeText(this, R.string.switch_call_success, Toast.LENGTH_LONG).show();
	}

	/**
	 * TalkBack hears the button text followed by its selected or unselected state.
	 */
	private void announceButtonState(View view, String text, boolean selected) {
		if (selected) {
			view.announceForAccessibility(text + "," + getString(R.string.accessibility_call_button_selected));
		} else {
			view.announceForAccessibility(text + "," + getString(R.string.accessibility_call_button_unselected));
		}
	}

	private final class ActiveCallHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Missing keys read as null, false or 0 from the Bundle, so a message without error
			// ids shows no dialog.
			String commandType = msg.getData().getString("sip_command_type");
			boolean isLastPressed = msg.getData().getBoolean("button_pressed_status");

			boolean needToResetRecord = false;
			if ("recording".equals(commandType)) {
				Logger3.info("[RC]VoipCallStatusActivity", "Recording handleMessage: media is in recording status " + (currentCall.getMedia().isRecording()));
				// The stop state shows only while recording and not on hold. A held call shows the
				// record state even while media is recording.
				if (currentCall.getMedia().isRecording() && !currentCall.getMedia().isHold()) {
					needToResetRecord = true;
				}

				recordButton.setText(needToResetRecord ? R.string.voip_call_button_text_stop : R.string.voip_call_button_text_record);
				recordButton.setSelected(needToResetRecord);
				setButtonDrawable(recordButton, needToResetRecord ? R.drawable.active_call_stop_record : R.drawable.active_call_record);
			}
			else if ("flip".equals(commandType) && !isLastPressed) {
				endCallButton.setVisibility(View.VISIBLE);
				completeCallButton.setVisibility(View.GONE);
				currentCall.callInfo().setFlipped(false);
				transferButton.setEnabled(true);
				flipButton.setEnabled(true);
				sendDelayedMessage(1000, 0, 0L);
			}

			Bundle bundle = msg.getData();
			int errorTitle = bundle.getInt("sip_error_title");
			int errorMessage = bundle.getInt("sip_error_message");

			// An error dialog needs both ids non-zero, a live activity, and no other error dialog
			// already showing.
			if (!isFinishing() && errorTitle != 0 && errorMessage != 0 && !errorDialogShown) {
				showErrorDialog(VoipCallStatusActivity.this, errorTitle, errorMessage);
			}
		}
	}

	private class ProfileImageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null intent and any other action are ignored. Only the profile-image-updated
			// action refreshes the avatar.
			if (intent == null) {
				return;
			}

			if (TextUtils.equals("com.ixlevan.android.intent.action.ACTION_PROFILE_EXTENSION_IMAGE_UPDATED", intent.getAction())) {
				updateAvatar();
			}
		}
	}

}
