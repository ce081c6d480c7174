/*
 * Places a RingOut call through the CallService and shows its progress on a status screen.
 * onCreate reads the numbers from the intent and asks RcmProviderHelper for the RingOut mode. In
 * two-leg mode (ANOTHER_PHONE) the service calls a second phone and then the destination. In the
 * direct mode (MY_ANDROID) the service request is sent after the CALL_PHONE permission is granted,
 * and the native dialer then calls the login number. Service replies arrive in onServiceResponse
 * and are posted to ResponseHandler, which sends them by request type to handleTwoLegResponse or
 * handleOneLegResponse. DelayedActionHandler drives the delayed reveal of the window, the status
 * polling loop and the delayed finish. The fields visible, statusText and callButtonEnabled hold
 * the screen state that rebuildLayout puts back after it rebuilds the views.
 */
package com.ixlevan.android.ringout;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.model.ringout.Status;
import com.ixlevan.android.phone.PhoneFormatter;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.rcfragments.RingOutFragment;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.call.CallService;
import com.ixlevan.android.service.response.RingoutResponse;
import com.ixlevan.android.status.AccountPhoneNumbers;
import com.ixlevan.android.status.PermissionControl;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.PhoneNumberUtils2;
import com.ixlevan.android.utils.ui.widget.RCRoundButtonWithText;
import com.ixlevan.android.voip.NativePhoneCall;
import com.ixlevan.android.voip.RuntimeAppInstallChecker;
import com.ixlevan.android.voip.VoipEmptyActivity;
import com.ixlevan.phoneparser.PhoneParser;

import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * Registers itself with the CallService as a listener. Every way out ends in doFinish, which also
 * starts VoipEmptyActivity unless the call was flagged as one-leg.
 */
public class RingOutCall extends SwipeBackActivity implements CallService.CallServiceListener {

    private static final String TAG = "[RC]ROCall";

    /**
     * Result codes passed to setResult. OK and CANCELED also store the destination as the last
     * called number; FAILED does not.
     */
    private static final int MSG_RESULT_OK                     =              1;
    private static final int MSG_RESULT_FAILED                 =              2;
    private static final int MSG_RESULT_CANCELED               =              3;

    /**
     * Message "what" values for DelayedActionHandler only. They reuse the numbers of the result
     * codes without clashing, because a different handler carries them.
     */
    private static final int MSG_VISIBLE                       =              1;
    private static final int MSG_FINISH                        =              2;
    private static final int MSG_GET_STATUS                    =              3;

    /**
     * Dialog ids passed to showDialog and built in onCreateDialog.
     */
    private static final int DIALOG_CALL_FAILED_NOT_NETWORK    =              1;
    private static final int DIALOG_CALL_FAILED                =              2;
    private static final int DIALOG_CALL_FAILED_STATUS         =              3;
    private static final int DIALOG_CALL_NO_INTERNATIONAL_PERMISSION = 4;
    private static final int DIALOG_CALL_REQUIRE_CALL_PHONE_PERMISSION = 5;

    /**
     * Request codes copied into permissionRequestCode and settingsRequestCode. They match the
     * permission result and the settings-screen result back to this activity.
     */
    private static final int REQUEST_CALL_PHONE_PERMISSION   =   1;
    private static final int REQUEST_APPLICATION_SETTINGS    =   2;

    /**
     * Compared with the value of RcmProviderHelper.getRingoutMode. In onCreate, any value other
     * than ANOTHER_PHONE takes the MY_ANDROID branch.
     */
    private static final int RINGOUT_MODE_MY_ANDROID         =   0;
    private static final int RINGOUT_MODE_ANOTHER_PHONE      =   1;

    // Request types of the call service
    private static final int RINGOUT_INIT_CALL               = 110;
    /**
     * ResponseHandler sends INIT_CALL replies to handleTwoLegResponse with started=true and
     * GET_STATUS replies with started=false.
     */
    private static final int RINGOUT_GET_STATUS              = 120;
    /**
     * Sent from the end-call button in two-leg mode. ResponseHandler has no case for this type, so
     * its reply is not handled.
     */
    private static final int RINGOUT_CANCEL_CALL             = 130;
    /**
     * Type of the direct request. Its reply is handled by handleOneLegResponse.
     */
    private static final int RINGOUT_ONE_LEG_DIRECT          = 160;

    /**
     * Keys read from the Bundle the CallService hands to onServiceResponse. Bundle.getInt yields 0
     * for a missing key, and both response handlers treat an error code of 0 as success.
     */
    private static final String BUNDLE_KEY_ERROR_CODE = "error_code";
    private static final String BUNDLE_KEY_REQUEST_TYPE = "object_type";

    /**
     * Compared with Status.getCallStatus. USER_STATUS_SUCCESS decides whether buildStatusText
     * shows the caller-side or the callee-side message.
     */
    private static final String CALL_STATE_SUCCESS = "Success";
    private static final String CALL_STATE_ERROR = "Error";
    private static final String CALL_STATE_IN_PROGRESS = "InProgress";
    private static final String CALL_STATE_CANNOT_REACH = "CannotReach";
    private static final String USER_STATUS_SUCCESS = "Success";

    /**
     * Read once in onCreate with a default of false. It controls whether doFinish starts
     * VoipEmptyActivity.
     */
    private static final String EXTRA_CALL_IS_ONE_LEG = ".intent.extra.CALL_IS_ONE_LEG";

    /**
     * Set when the call was started as a one-leg call; in that case
     * VoipEmptyActivity is not launched when this activity finishes.
     */
    private boolean oneLegCall = false;

    /**
     * Created in onCreate on the UI thread, so the messages it posts are handled there.
     */
    private ResponseHandler responseHandler;

    /**
     * Mirrors the window visibility through the setVisible override. rebuildLayout re-applies it
     * after setContentView, and DelayedActionHandler reads it before revealing the window.
     */
    private boolean visible;

    /**
     * Fixed in onCreate. Both response handlers return early when a reply does not match this
     * mode.
     */
    private int ringOutMode;

    // Destination number
    private PhoneParser destinationNumber;
    /**
     * The direct request sends its raw digits (getAsNumRaw), while the two-leg request sends its
     * E.164 form.
     */
    private PhoneParser sourceNumber;

    private TextView statusTextView;
    private RCRoundButtonWithText endCallButton;

    /**
     * Stays null until an IN_PROGRESS reply to the initial two-leg request supplies the URI. It is
     * then passed along with every status and cancel request.
     */
    private String statusUri;
    /**
     * Set when Retry is chosen, so that the cancel listener of the failed-status dialog does not
     * finish the activity.
     */
    private boolean retryRequested = false;

    /**
     * callerIdLabel is the text shown on screen. callerIdNumber is the E.164 value sent to the
     * service, and it is empty when the caller ID is "anonymous".
     */
    private String callerIdLabel;
    private String callerIdNumber;

    /**
     * While true, onBackPressed swallows the back key. It is cleared only when a two-leg call
     * reaches Success, Error or CannotReach.
     */
    private boolean callInProgress;
    /**
     * Remembered so that rebuildLayout restores the enabled state of the end-call button on the
     * new views.
     */
    private boolean callButtonEnabled;
    /**
     * Last text passed to setStatusText, shown again after a layout rebuild.
     */
    private String statusText;

    /**
     * Orientation the current layout was built for. onRestart and onConfigurationChanged compare
     * against it so they rebuild only when it changed.
     */
    private int orientation;
    private DelayedActionHandler delayedActionHandler;

    /**
     * True only in two-leg mode when the configured RingOut phone equals this device's number
     * after E.164 formatting. In that case this device rings, so its phone state can be watched.
     */
    private boolean callerIsLoginNumber;
    /**
     * Created only when callerIsLoginNumber is true, and stopped in onDestroy.
     */
    private TwoLegPhoneStateListener twoLegListener;
    /**
     * Static, so it outlives the activity that created it. That lets it keep following the native
     * call after this activity finishes.
     */
    private static OneLegPhoneStateListener oneLegListener;

    private CallService callService;

    /**
     * Per-instance copies of the request codes, used when asking for permissions and when opening
     * the settings screen.
     */
    private int permissionRequestCode = REQUEST_CALL_PHONE_PERMISSION;
    private int settingsRequestCode = REQUEST_APPLICATION_SETTINGS;

    /**
     * Sets up the call from the intent and starts it at once. The international check must come
     * before the request: when it fails, the method returns before any request is sent and before
     * the reveal timer is scheduled.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Calls are started only from a fresh intent. A restored instance finishes instead of
        // sending a second call request with fields that were not restored.
        if (savedInstanceState != null) {
            Logger3.verbose(TAG, "onCreate(): Activity re-creation forbidden; FINISH");
            doFinish();
            return;
        }

        // Extract call scenario from intent
        Intent intent = getIntent();
        // Checked before later reads of getIntent() because the value is stored for doFinish. When
        // the activity finishes at the re-creation check above, this flag is still false.
        if (intent != null) {
            oneLegCall = intent.getBooleanExtra(EXTRA_CALL_IS_ONE_LEG, false);
        }

        // Set false, which means refresh can not be suppressed next time
        RingOutFragment.setSuppressRefresh(false);

        // Extract data from intent
        String to = getIntent().getStringExtra("com.ixlevan.android.intent.extra.CALL_TO_NUMBER");
        String from = getIntent().getStringExtra("com.ixlevan.android.intent.extra.CALL_FROM_NUMBER");
        String callerId = getIntent().getStringExtra("com.ixlevan.android.intent.extra.CALL_CALLER_ID");

        if (SharedState.debugEnabled) {
            Logger3.verbose(TAG, "onCreate(): TO = " + to
                + ", FROM = " + from);
        }

        // Both numbers are required. If the activity finishes here, destinationNumber and
        // sourceNumber stay null.
        if (TextUtils.isEmpty(to) || TextUtils.isEmpty(from)) {
            doFinish();
            return;
        }

        destinationNumber = PhoneParserProvider.createParser(to);
        sourceNumber = PhoneParserProvider.createParser(from);

        // The literal "anonymous" replaces the caller ID with the blocked-ID text and sends an
        // empty caller ID number.
        if (TextUtils.equals(callerId, "anonymous")) {
            callerIdLabel = getResources().getString(R.string.caller_id_blocked_text);
            callerIdNumber = "";
        } else {
            PhoneParser pp = PhoneParserProvider.createParser(callerId);
            callerIdLabel = pp.getLocalCanonical();
            callerIdNumber = pp.getE164();
        }

        // The mode is read once here. Later setting changes do not affect this call.
        ringOutMode = RcmProviderHelper.getRingoutMode(this);

        // The service reports back through onServiceResponse, which hands each reply to
        // responseHandler.
        callService = (CallService) ServiceFactory.getInstance().getService(CallService.class.getName());
        callService.addListener(this);

        // The end-call button stays disabled until a request has actually been sent.
        callButtonEnabled = false;

        // The screen is visible from the start unless the mode is MY ANDROID PHONE
        // and no immediate display was requested
        visible = (ringOutMode != RINGOUT_MODE_MY_ANDROID)
            || getIntent().getBooleanExtra("NO_DELAY", false);
        // statusText must be set before rebuildLayout, because rebuildLayout passes it to
        // setStatusText.
        statusText = "";
        callInProgress = true;
        rebuildLayout(DeviceUtils.getOrientation(this));
        // With DEFAULT_KEYS_DISABLE, unhandled keys do not start dialing or search on this screen.
        setDefaultKeyMode(Activity.DEFAULT_KEYS_DISABLE);

        // Both handlers hold the activity weakly, so pending delayed messages do not keep a
        // finished activity alive.
        responseHandler = new ResponseHandler(this);
        delayedActionHandler = new DelayedActionHandler(this);

        // The static one-leg listener is cleared, dropping any reference left by an earlier
        // instance.
        oneLegListener = null;
        twoLegListener = null;

        // for two-leg RingOut, determine if the RingOut number is this device's number
        callerIsLoginNumber = (ringOutMode == RINGOUT_MODE_ANOTHER_PHONE)
            && Objects.equals(
            PhoneParserProvider.formatE164(RcmProviderHelper.getRingoutAnotherPhone(this)),
            PhoneParserProvider.formatE164(DeviceUtils.getDeviceNumber(this)));

        // if the destination is in another country and the user cannot make
        // international calls, show an error
        if (!PermissionControl.getInstance().isInternationalCallsEnabled(this)
            && PhoneFormatter.isDifferentCountry(destinationNumber, sourceNumber) ) {
            // The dialog is shown and no request is sent. Its OK button finishes the activity with
            // FAILED.
            showDialog(DIALOG_CALL_NO_INTERNATIONAL_PERMISSION);
            return;
        }

        // make non-visible activity handle the response
        if (ringOutMode == RINGOUT_MODE_ANOTHER_PHONE) {
            Logger3.verbose(TAG, "onCreate(): mode - ANOTHER PHONE");
            // A two-leg call needs no runtime permission here.
            startTwoLegCall(this, sourceNumber, destinationNumber);
        } else {
            Logger3.verbose(TAG, "onCreate(): mode - MY ANDROID");
            // Without CALL_PHONE, the call starts later from onRequestPermissionsResult, once the
            // permission is granted.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                startDirectCall(this, sourceNumber, destinationNumber);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE}, permissionRequestCode);
            }
        }

        // Example: in MY_ANDROID mode without NO_DELAY, the window starts hidden. MSG_VISIBLE
        // reveals it 1500 ms later unless handleOneLegResponse or the end-call button removes the
        // message first.
        if (!visible) {
            // scheduled making visible if the call takes too much time
            delayedActionHandler.sendEmptyMessageDelayed(MSG_VISIBLE, 1500);
        }
    }

    /**
     * The layout is rebuilt only when the orientation changed while the activity was stopped.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        int o = DeviceUtils.getOrientation(this);
        if (o != orientation) {
            Logger3.verbose(TAG, "onRestart(): orientation changed: " + o);
            rebuildLayout(o);
        }
    }

    /**
     * Only the two-leg listener is stopped here. The one-leg listener stays active and stops
     * itself when the native call goes back to idle.
     */
    @Override
    protected void onDestroy() {
        if (twoLegListener != null) {
            twoLegListener.stopListening();
        }
        super.onDestroy();
    }

    /**
     * Handles orientation changes that the activity receives itself. When the platform reports
     * UNDEFINED, the orientation is measured before it is compared.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int newOrientation = newConfig.orientation;

        if (newOrientation == Configuration.ORIENTATION_UNDEFINED) {
            // orientation is undefined, so detect it manually
            newOrientation = DeviceUtils.getScreenOrientation(this);
            Logger3.warn(TAG, "onConfigurationChanged(): ORIENTATION_UNDEFINED; calculated orientation = " + newOrientation);
        }

        if (newOrientation != orientation) {
            Logger3.verbose(TAG, "configurationChanged(): orientation changed; rebuild");
            rebuildLayout(newOrientation);
        } else {
            Logger3.verbose(TAG, "configurationChanged(): orientation not changed");
        }
    }

    /**
     * Builds each dialog once per id. showDialog reuses the same instance later, so per-show state
     * must be reset by whoever calls showDialog. OK, Cancel and back-key cancel finish the
     * activity with FAILED, except for Retry and the permission dialog's OK.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_CALL_FAILED_NOT_NETWORK:
                AlertDialog.Builder builder = AppAlertDialog.createKeyBlockingBuilder(this);
                dialog = builder
                    .setTitle(R.string.ringout_alert_title_call_failed)
                    .setMessage(R.string.ringout_alert_msg_connection_error)
                    .setIcon(R.drawable.symbol_exclamation)
                    .setPositiveButton(R.string.dialog_btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishWithResult(MSG_RESULT_FAILED);
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finishWithResult(MSG_RESULT_FAILED);
                        }
                    })
                    .create();
                    
                break;
            case DIALOG_CALL_FAILED:
                AlertDialog.Builder notUsefulBuilder = AppAlertDialog.createKeyBlockingBuilder(this);
                dialog = notUsefulBuilder
                    .setTitle(R.string.ringout_alert_title_call_failed)
                    .setMessage(R.string.ringout_alert_msg_call_fail)
                    .setIcon(R.drawable.symbol_exclamation)
                    .setPositiveButton(R.string.dialog_btn_ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finishWithResult(MSG_RESULT_FAILED);
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finishWithResult(MSG_RESULT_FAILED);
                        }
                    })
                    .create();
                break;
            case DIALOG_CALL_FAILED_STATUS:
                // Only runs the first time this dialog is created. handleOneLegResponse also
                // resets the flag before each showDialog, because a reused dialog skips this code.
                retryRequested = false;
                AlertDialog.Builder builder2 = AppAlertDialog.createKeyBlockingBuilder(this);
                dialog = builder2
                    .setTitle(R.string.ringout_alert_title_call_failed)
                    .setMessage(R.string.ringout_alert_msg_call_fail_try_again)
                    .setIcon(R.drawable.symbol_exclamation)
                    .setPositiveButton(R.string.dialog_btn_retry,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                retryRequested = true;
                                // Retry sends the direct request again with the same numbers. Its
                                // reply comes back through handleOneLegResponse.
                                startDirectCall(RingOutCall.this, sourceNumber, destinationNumber);
                            }
                        }
                    )
                    .setNegativeButton(R.string.dialog_btn_cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                finishWithResult(MSG_RESULT_FAILED);
                            }
                        }
                    )
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        // A back-key cancel after Retry was chosen is ignored, so the repeated
                        // request can still finish the flow.
                        public void onCancel(DialogInterface d) {
                            if (!retryRequested) {
                                finishWithResult(MSG_RESULT_FAILED);
                            }
                        }
                    })
                    .create();
                break;
            case DIALOG_CALL_NO_INTERNATIONAL_PERMISSION:
                AlertDialog.Builder builder3 = AppAlertDialog.createKeyBlockingBuilder(this);
                dialog = builder3
                    .setTitle(R.string.ringout_alert_title_call_failed)
                    .setMessage(R.string.no_international_calling_permission_for_paid_account)
                    .setIcon(R.drawable.symbol_exclamation)
                    .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishWithResult(MSG_RESULT_FAILED);
                        }
                    })
                    .setCancelable(false)
                    .create();
                break;
            case DIALOG_CALL_REQUIRE_CALL_PHONE_PERMISSION:
                AlertDialog.Builder builder4 = AppAlertDialog.createKeyBlockingBuilder(this);
                            // The message template is filled with the application name.
                            dialog = builder4.setTitle(R.string.permission_denied_alert_title_phone)
                    .setMessage(String.format(getString(R.string.permission_denied_alert_content_phone_ringout), getString(R.string.app_name)))
                    .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        // If the system would still show a rationale, the user has denied the
                        // permission without blocking it, so it is requested again. Otherwise the
                        // app-details settings screen opens, and onActivityResult checks the
                        // permission again afterwards.
                        @SuppressLint("NewApi")
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //Check whether the requesting permissions are banned.
                            if (ActivityCompat.shouldShowRequestPermissionRationale(RingOutCall.this,
                                    Manifest.permission.CALL_PHONE)) {
                                //Re request permissions
                                ActivityCompat.requestPermissions(RingOutCall.this, new String[]{Manifest.permission.CALL_PHONE,
                                                Manifest.permission.READ_PHONE_STATE},
                                        permissionRequestCode);
                            } else {
                                //In the settings interface to set permissions
                                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                // The package: URI opens the details page of this application.
                                intent.setData(Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, settingsRequestCode);
                            }
                        }
                    })
                    .setNegativeButton(getString(R.string.dialog_btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishWithResult(MSG_RESULT_FAILED);
                        }
                    }).create();

                // Neither touching outside nor the back key can close the dialog, so the user must
                // choose OK or Cancel.
                dialog.setCanceledOnTouchOutside(false);
                dialog.setCancelable(false);

                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Keeps the visible field in step with every visibility change, including those from
     * rebuildLayout, DelayedActionHandler and handleOneLegResponse.
     */
    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        this.visible = visible;
    }

    /**
     * In MY_ANDROID mode nothing clears callInProgress, so back is ignored for the whole life of
     * the activity there.
     */
    @Override
    public void onBackPressed() {
        if (!callInProgress) {
            super.onBackPressed();
        }
    }

    /**
     * Consumes the search key so it cannot open search over the call screen. All other keys keep
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            // block the search key
            case KeyEvent.KEYCODE_SEARCH:
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }

    /**
     * Consumes the release of the search key as well, matching onKeyDown.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean result;
	    switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                result = true;
                break;
			default:
                result = super.onKeyUp(keyCode, event);
                break;
	    }		
		return result; 	
	}

    /**
     * Finishes at once with the given result code.
     */
    private void finishWithResult(int state) {
        finishWithResultDelayed(state, 0);
    }

    /**
     * Example: a two-leg Success calls this with 5000, so the result is set now and MSG_FINISH
     * finishes the activity 5 s later, leaving the final status on screen. With delay 0 it
     * finishes immediately.
     */
    private void finishWithResultDelayed(final int resultCode, final long delay) {
        Logger3.verbose(TAG, "finish(resultCode = " + resultCode + ", delay = " + delay + "ms)...");

        // Only successful or user-cancelled calls store the destination's E.164 number as the last
        // called number.
        if (resultCode == MSG_RESULT_OK || resultCode == MSG_RESULT_CANCELED) {
            RcmProviderHelper.saveLastCallNumber(this, destinationNumber.getE164());
        }

        // The result is set before any delay, so the caller gets it however the activity later
        // finishes.
        setResult(resultCode);

        // A delayed finish goes through MSG_FINISH, which skips doFinish if the activity is
        // already finishing.
        if (delay > 0) {
            delayedActionHandler.sendEmptyMessageDelayed(MSG_FINISH, delay);
        } else {
            doFinish();
        }
    }

    /**
     * Finishes this activity and, unless the call is one-leg, starts VoipEmptyActivity as a new
     * task from the application context, since this activity is closing.
     */
    private void doFinish() {
        finish();
        if (!oneLegCall) {
            Intent voipRingoutIntent = new Intent(getApplicationContext(),
                VoipEmptyActivity.class);
            voipRingoutIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getApplication().startActivity(voipRingoutIntent);
        }
    }

    // rebuild the status layout for the given orientation
    private void rebuildLayout(int newOrientation) {
        orientation = newOrientation;

        setContentView(R.layout.ringout_status_portrait);
        // setContentView resets the views, so the saved visibility, status text and button state
        // are applied again below.
        setVisible(visible);

        ((TextView)findViewById(R.id.ringout_status_top_number))
            .setText(destinationNumber.getLocalCanonical());
        // The content description spaces out the digits so that accessibility services read the
        // number digit by digit.
        findViewById(R.id.ringout_status_top_number).setContentDescription(
                PhoneNumberUtils2.spaceOutDigits(destinationNumber.getLocalCanonical()));
        ((TextView)findViewById(R.id.ringout_status_mid_callerID))
            .setText(callerIdLabel);
        findViewById(R.id.ringout_status_mid_callerID).setContentDescription(
                PhoneNumberUtils2.spaceOutDigits(callerIdLabel));

        statusTextView = (TextView)findViewById(R.id.ringout_status_call_state);
        // statusTextView must be found before setStatusText runs, because setStatusText writes to
        // it.
        setStatusText(statusText);

        endCallButton = (RCRoundButtonWithText) findViewById(R.id.ringout_btn_end_call);
        // On click in two-leg mode, pending polls are removed and a cancel request is sent for
        // statusUri. In direct mode only the pending reveal is removed. Either way the activity
        // finishes with CANCELED, which stores the last called number.
        g.a(endCallButton, new View.OnClickListener() {
            public void onClick(View v) {
                if (ringOutMode == RINGOUT_MODE_ANOTHER_PHONE) {
                    delayedActionHandler.removeMessages(MSG_GET_STATUS);
                    sendCallRequest(RINGOUT_CANCEL_CALL);
                } else {
                    delayedActionHandler.removeMessages(MSG_VISIBLE);
                }
                finishWithResult(MSG_RESULT_CANCELED);
            }
        });
        // Restores the saved state, because the new button starts out with its layout default.
        endCallButton.setEnabled(callButtonEnabled);
    }

    //
    // RingOut Phone-to-Phone
    //

    private void startDirectCall(Context context, PhoneParser from, PhoneParser to) {
        String fromNumber = from.getAsNumRaw();
        String toNumber = to.getE164();
        if (SharedState.debugEnabled) {
            Logger3.verbose(TAG, "Start Direct RingOut call:" + "\n\t\t to: " + toNumber
                + "\n\t\t from: " + fromNumber + "\n\t\t SCallerID: " + callerIdNumber);
        }
        callService.startCall(context, fromNumber, toNumber, callerIdNumber, RINGOUT_ONE_LEG_DIRECT, null, false);
        endCallButton.setEnabled(true);
        callButtonEnabled = true;
        setStatusText((String)getText(R.string.ringout_status_call_initiated));
    }

    /**
     * Handles the service reply to the direct request. On success it has the native dialer call
     * the login number and finishes at once. On failure it reveals the window and shows an error
     * dialog.
     */
    private void handleOneLegResponse(Message msg) {
        if (ringOutMode != RINGOUT_MODE_MY_ANDROID) {
            return;
        }

		// The button is disabled and the pending reveal removed, so on success the window never
		// appears if it is still hidden.
		endCallButton.setEnabled(false);
		callButtonEnabled = false;
        delayedActionHandler.removeMessages(MSG_VISIBLE);

		Bundle bundle = msg.getData();
        int errorCode = bundle.getInt(BUNDLE_KEY_ERROR_CODE);
        // An error code of 0 means the service accepted the request.
        if (errorCode == 0) {

            /*
             * Start direct call from user's phone to his login number
             */

            String to = PhoneParserProvider.formatE164WithoutExtended(RcmProviderHelper.getLoginNumber(this));
            if (SharedState.debugEnabled) {
                Logger3.verbose(TAG, "oneLegRingOutResponseHandler(): Start NATIVE CALL to the login number " + to);
            }

            // 1. set state listener for outgoing call statuses
            oneLegListener = new OneLegPhoneStateListener(this);

            // 2. save pending outgoing call number to a special holder and enable phone state listener
            oneLegListener.placeCall(to);

            // Names the app's own call-interceptor activity, whose enabled state is switched off
            // around the native call below.
            final PackageManager pm = getPackageManager();
            final ComponentName nativeCallInterceptorActivity = new ComponentName(this, "com.ixlevan.android.voip.VoipCallAgentActivity");

            // 2.1 if native call interrupt feature is enabled:
            //      2.1.1 disable nativeCallInterceptorActivity
            //      2.1.2 set correct shared preferences variable
            //      2.1.3 launch native call
            //      2.1.4 restore the interceptor's previous state
            // 2.2 otherwise simply launch native call
            if (!RuntimeAppInstallChecker.isNativeCallInterruptEnabled(this)) {
                // 2.2
                launchNativeCall(to);
            } else {
                // 2.1
                if (pm.getComponentEnabledSetting(nativeCallInterceptorActivity) != PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
                    // 2.1.1
                    final int oldSetting = pm.getComponentEnabledSetting(nativeCallInterceptorActivity);

                    // DONT_KILL_APP keeps this process alive while the component state changes.
                    pm.setComponentEnabledSetting(nativeCallInterceptorActivity,
                            PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

                    // 2.1.2
                    Context appContext = IxleVanApp.getAppContext();
                    // Without an application context the preferences are not written, but the
                    // native call still starts.
                    if (appContext != null) {
                        SharedPreferences nppm = appContext.getSharedPreferences(
                                "NativeCallInterceptor", Activity.MODE_PRIVATE);
                        SharedPreferences.Editor editor = nppm.edit();
                        editor.putString("phoneNumber", to);
                        // the call is started from the app
                        editor.putBoolean("isFromRC", true);

                        if (SharedState.debugEnabled) {
                            Log.e(TAG, "set IS_FROM_APP_PHONENUMBER=" + to);
                        }
                        // commit() writes synchronously, so the values are stored before the
                        // native call starts.
                        editor.commit();
                    }

                    // 2.1.3
                    launchNativeCall(to);

                    // 2.1.4
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Runs on the UI thread 1000 ms after the native call was launched,
                            // restoring the interceptor to its saved state.
                            pm.setComponentEnabledSetting(nativeCallInterceptorActivity,
                                    oldSetting, PackageManager.DONT_KILL_APP);
                        }
                    }, 1000);
                }
            }

            // The activity finishes right after the native call starts. The static oneLegListener
            // keeps tracking the call.
            finishWithResult(MSG_RESULT_OK);
        } else {
            // return window if there is error when making call
            if (!visible) {
                // Errors must be visible even when the window was still hidden by the reveal
                // delay.
                setVisible(true);
            }

            // -1 and -2 are network errors
            if (errorCode == -1
                || errorCode == -2
                || msg.obj == null) {

                Logger3.warn(TAG, "oneLegRingOutResponseHandler(): Network not available");
                showDialog(DIALOG_CALL_FAILED_NOT_NETWORK);
            } else {
                // Reset before each show because onCreateDialog does not run again for a dialog
                // that has already been created.
                retryRequested = false;
                showDialog(DIALOG_CALL_FAILED_STATUS);
            }
        }
    }

    /**
     * Dials through NativePhoneCall with an ACTION_CALL intent. When the dial-in suffix extra is
     * present, it is appended directly after the number in the tel: URI. When it is missing or
     * empty, only the number is dialed.
     */
    private void launchNativeCall(String to) {
        Intent callIntent = new Intent(Intent.ACTION_CALL);
        // The dial-in suffix (e.g. a conference host code) follows the number as pauses and tones.
        String dialInSuffix = getIntent().getStringExtra("com.ixlevan.android.intent.extra.dialin_suffix");
        callIntent.setData(Uri.fromParts("tel", TextUtils.isEmpty(dialInSuffix) ? to : to + dialInSuffix, null));
        NativePhoneCall.startNativeCall(this, callIntent);
    }

    /**
     * Handles the reply to the CALL_PHONE request. An empty result array is ignored, and the
     * activity then waits with no dialog shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        if (grantResults == null || grantResults.length == 0) {
            return;
        }

        // Only the first result, the CALL_PHONE entry, decides. The READ_PHONE_STATE result is not
        // checked.
        if (requestCode == permissionRequestCode) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startDirectCall(this, sourceNumber, destinationNumber);
            } else {
                showDialog(DIALOG_CALL_REQUIRE_CALL_PHONE_PERMISSION);
            }
        }
    }

    /**
     * After the settings screen closes, the permission is checked again. Without it the activity
     * finishes with FAILED, whatever result code the screen returned.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == settingsRequestCode) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
                    == PackageManager.PERMISSION_GRANTED) {
                startDirectCall(this, sourceNumber, destinationNumber);
            } else {
                finishWithResult(MSG_RESULT_FAILED);
            }
        }
    }

    //
    // RingOut Phone-to-Anyphone
    //

    private void startTwoLegCall(Context context, PhoneParser from, PhoneParser to) {
        String fromNumber = from.getE164();
        String toNumber = to.getE164();
        boolean fPromptConfirm = RcmProviderHelper.isConfirmConnection(this);
        if (SharedState.debugEnabled) {
            Logger3.verbose(TAG, "Start two-leg RingOut call:"
                + "\n\t\t callerId: " + callerIdNumber + "\n\t\t from: " + fromNumber
                + "\n\t\t prompt: " + fPromptConfirm + "\n\t\t to: " + toNumber
                + "\n\t\t paramPrompt: " + fPromptConfirm);
        }
        callService.startCall(context, fromNumber, toNumber, callerIdNumber,
            RINGOUT_INIT_CALL, null, fPromptConfirm);
        if (callerIsLoginNumber) {
            twoLegListener = new TwoLegPhoneStateListener(this);
            twoLegListener.startListening();
        }
    }

    /**
     * Handles replies to both the initial request and status polls; started is true only for the
     * initial one. Success and Error/CannotReach end the call with a delayed finish. IN_PROGRESS
     * keeps polling.
     */
    private void handleTwoLegResponse(Message msg, boolean started) {
        if (ringOutMode != RINGOUT_MODE_ANOTHER_PHONE) {
            return;
        }

        Bundle bundle = msg.getData();
        int errorCode = bundle.getInt(BUNDLE_KEY_ERROR_CODE);
        // -1 and -2 are network errors
        if (errorCode != 403
            && (errorCode == -1
            || errorCode == -2
            || msg.obj == null)) {

            Logger3.warn(TAG, "twoLegRingOutResponseHandler(): Network not available");
            // A network failure on the initial request shows the connection error. A failure
            // during polling shows the generic call-failed dialog.
            if (started) {
                showDialog(DIALOG_CALL_FAILED_NOT_NETWORK);
            } else {
                showDialog(DIALOG_CALL_FAILED);
            }
        } else {
            if (errorCode == 0) {
                // When the reply has no status, nothing is scheduled, so polling stops and the
                // screen waits.
                Status status = ((RingoutResponse) msg.obj).getStatus();
                if (status != null) {
                    // Update status text
                    String callState = status.getCallStatus();
                    String userStatus = status.getCallerStatus();
                    String partyStatus = status.getCalleeStatus();
                    ReleaseLogger.verbose(TAG,
                        "twoLegRingOutResponseHandler():"
                            + "\n\t\t callState = " + callState
                            + "\n\t\t userStatus = " + userStatus
                            + "\n\t\t partyStatus = " + partyStatus
                    );

                    String statusText = buildStatusText(callState, userStatus, partyStatus);
                    Logger3.error(TAG,"2-leg status text:"+statusText);
                    setStatusText(statusText);

                    // Success finishes after 5000 ms and an error after 10000 ms. Both disable the
                    // button and clear callInProgress, so back then works at once.
                    if (callState.equals(CALL_STATE_SUCCESS)) {
                        Logger3.verbose(TAG, "twoLegRingOutResponseHandler(): Call success");
                        endCallButton.setEnabled(false);
                        callButtonEnabled = false;
                        callInProgress = false;
                        finishWithResultDelayed(MSG_RESULT_OK, 5000);
                    } else if (callState.equals(CALL_STATE_ERROR)
                        || callState.equals(CALL_STATE_CANNOT_REACH)) {
                        Logger3.warn(TAG,
                            "twoLegRingOutResponseHandler(): Call error:"
                                + "\n\t\t callState = " + callState
                                + "\n\t\t userStatus = " + userStatus
                                + "\n\t\t partyStatus = " + partyStatus
                        );
                        endCallButton.setEnabled(false);
                        callButtonEnabled = false;
                        callInProgress = false;
                        finishWithResultDelayed(MSG_RESULT_FAILED, 10000);
                    } else if (callState.equals(CALL_STATE_IN_PROGRESS)) {
                        // Only the initial reply supplies the status URI and enables the button.
                        // Poll replies reuse the URI already stored.
                        if (started) {
                            statusUri = ((RingoutResponse) msg.obj).getUri();
                            endCallButton.setEnabled(true);
                            callButtonEnabled = true;
                        }
                        // Example: when this device is the ringing phone and is on mobile data, no
                        // further poll is scheduled. The TwoLegPhoneStateListener then finishes
                        // the activity when the destination number rings in.
                        boolean mobileData = callerIsLoginNumber
                            && (NetworkUtils.getNetworkType() == NetworkUtils.NetworkType.MOBILE)
                            && NetworkUtils.isMobileDataAvailable(this);
                        if (mobileData) {
                            // No status polling over mobile data
                            Logger3.verbose(TAG, "GPRS; stop status polling");
                        } else {
                            // Schedule background polling
                            delayedActionHandler.sendEmptyMessageDelayed(MSG_GET_STATUS, 1000);
                        }
                    } else {
                        // Any other call state is treated as a failure, and the dialog finishes
                        // the activity with FAILED when dismissed.
                        Logger3.error(TAG,
                            "twoLegRingOutResponseHandler(): Unexpected call state: " + callState);
                        showDialog(DIALOG_CALL_FAILED);
                    }
                }

            } else if (errorCode == 403) {// 403 Forbidden

                // For 403, the caller ID is shown as disabled, the account's phone numbers are
                // refreshed, and the activity finishes after 10 s.
                Logger3.warn(TAG, "twoLegRingOutResponseHandler(): Invalid Caller ID");
                setStatusText(getResources().getString(R.string.ringout_userStatus_eCallerIDDisabled));
                AccountPhoneNumbers.refreshPhoneNumbers(this);
                finishWithResultDelayed(MSG_RESULT_FAILED, 10000);

            } else {
                Logger3.warn(TAG, "twoLegRingOutResponseHandler(): Call failed");
                showDialog(DIALOG_CALL_FAILED);
            }
        }
    }

    /**
     * Sends a status or cancel request for statusUri. The URI is still null if no IN_PROGRESS
     * reply to the initial request has arrived yet.
     */
    private void sendCallRequest(int requestType) {
        Logger3.verbose(TAG, "requestType:" + requestType + "   Uri: " + statusUri);
        callService.requestCall(this, requestType, statusUri);
    }

    /**
     * Maps the reported states to a display string. Example: InProgress with caller status Success
     * looks up the callee status in partyStatusMessages, while any other caller status is looked
     * up in userStatusMessages. A key with no entry gives an empty string, which hides the status
     * line.
     */
    @SuppressWarnings("deprecation")
    private String buildStatusText(String callState, String userStatus, String partyStatus) {

        String str;

        if (callState.equals(CALL_STATE_SUCCESS)) {
            str = (String) getText(R.string.ringout_callState_csSuccess);
        } else if (callState.equals(CALL_STATE_ERROR)) {
            str = (String) getText(R.string.ringout_callState_csError);
        } else if (callState.equals(CALL_STATE_IN_PROGRESS)
            || callState.equals(CALL_STATE_CANNOT_REACH)) {

            Integer reasonId;
            if (!userStatus.equals(USER_STATUS_SUCCESS)) {
                reasonId = RingOutStatusStrings.userStatusMessages.get(userStatus);
            } else {
                reasonId = RingOutStatusStrings.partyStatusMessages.get(partyStatus);
            }
            if (reasonId == null) {
                return "";
            }
            str = (String) getText(reasonId);
        } else {
            str = "";
        }
        return str;
    }

    // Sets status text, saving it to a local field and making it visible when not empty
    private void setStatusText(String text) {
        // Requires statusTextView, so it can only run after rebuildLayout. An empty text hides the
        // view entirely.
        statusText = text;
        statusTextView.setText(text);
        int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
        statusTextView.setVisibility(visibility);
    }

    //
    // CallServiceListener implementation
    //

    @Override
    public void onServiceResponse(Bundle bundle, RingoutResponse response) {
        // Posts the bundle and response to responseHandler instead of handling them here, so all
        // state changes happen on the UI thread. The activity may be finishing by the time the
        // message runs.
        Message msg = responseHandler.obtainMessage();
        msg.setData(bundle);
        msg.obj = response;
        responseHandler.sendMessage(msg);
    }

    /**
     * Returns false for any context.
     */
    public static boolean isDirectDialAllowed(@SuppressWarnings("UnusedParameters") Context context) {

        return false;
    }

    //
    // Special classes & utilities
    //

    private static class DelayedActionHandler extends Handler {
        /**
         * A weak reference, so delayed messages of up to 10 s do not keep a finished activity
         * alive.
         */
        private final WeakReference<RingOutCall> activityRef;

        public DelayedActionHandler(RingOutCall rec) {
            activityRef = new WeakReference<RingOutCall>(rec);
        }

        @Override
        public void handleMessage(Message msg) {
            // A message that arrives after the activity is gone is dropped.
            RingOutCall rec = activityRef.get();
            if (rec == null) {
                return;
            }

            switch (msg.what) {
                case MSG_VISIBLE:
                    if (!rec.visible) {
                        rec.setVisible(true);
                    }
                    break;
                case MSG_FINISH:
                    // Example: after a two-leg Success the back key works, so the user may leave
                    // during the 5 s delay. MSG_FINISH then finds the activity finishing and skips
                    // doFinish, so VoipEmptyActivity is not started a second time.
                    if (!rec.isFinishing()) {
                        rec.doFinish();
                    }
                    break;
                case MSG_GET_STATUS:
                    // Each IN_PROGRESS poll reply schedules the next MSG_GET_STATUS, which makes a
                    // polling loop with a 1 s interval until a final state arrives.
                    rec.sendCallRequest(RINGOUT_GET_STATUS);
                    break;
            }
        }
    }

    /**
     * ResponseHandler passes the responses from the CallService
     * to the RingOutCall Activity to handle.
     */
    private static class ResponseHandler extends Handler {
        /**
         * A weak reference, so a queued reply does not keep the activity alive.
         */
        private final WeakReference<RingOutCall> activityRef;

        public ResponseHandler(RingOutCall activity) {
            activityRef = new WeakReference<RingOutCall>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            RingOutCall activity = activityRef.get();
            // Replies that arrive after finishing are dropped. Types without a case, such as
            // cancel, are ignored.
            if (activity != null && !activity.isFinishing()) {
                Bundle bundle = msg.getData();
                int type = bundle.getInt(BUNDLE_KEY_REQUEST_TYPE);
                switch (type) {
                    case RINGOUT_INIT_CALL:
                        activity.handleTwoLegResponse(msg, true);
                        break;
                    case RINGOUT_GET_STATUS:
                        activity.handleTwoLegResponse(msg, false);
                        break;
                    case RINGOUT_ONE_LEG_DIRECT:
                        activity.handleOneLegResponse(msg);
                        break;
                }
            }
        }
    }

    /**
     * An inner class, so it can reach destinationNumber, the handler and the finish logic of its
     * activity. It finishes the two-leg call as soon as this device rings with the destination's
     * call.
     */
    private class TwoLegPhoneStateListener extends CallStateListener {

        private TwoLegPhoneStateListener(Context context) {
            super(context);
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Logger3.verbose(TAG, "TwoLegPhoneStateListener: state = " + callStateToString(state)
                + "; incomingNumber = " + (TextUtils.isEmpty(incomingNumber) ? "NONE" : incomingNumber)
                + " [RO destination number: " + destinationNumber + ']');
            // Only a ringing event whose incoming number matches the destination counts, using the
            // loose comparison of PhoneNumberUtils.compare. Other states are only logged.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                if (PhoneNumberUtils.compare(incomingNumber, destinationNumber.getAsNumRaw())) {
                    // Listening stops first, so a later ringing event cannot finish the activity a
                    // second time.
                    stopListening();
                    // stop any next polling messages
                    if (delayedActionHandler != null) {
                        delayedActionHandler.removeMessages(MSG_GET_STATUS);
                    }
                    if (!isFinishing()) {
                        Logger3.info(TAG, "onCallStateChanged(): finish activity");
                        finishWithResult(MSG_RESULT_OK);
                    }
                }
            }
        }
    }

    // detects native outgoing call statuses and stops listening at call end
    private static class OneLegPhoneStateListener extends CallStateListener {

        // set while the native call is off-hook
        private boolean callActive = false;

        /**
         * Used only through placeCall, which stores the pending number before listening starts.
         */
        private OneLegPhoneStateListener(Context context) {
            super(context);
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            Logger3.verbose(TAG, "OneLegPhoneStateListener: state = " + callStateToString(state)
                + "; incomingNumber = " + (TextUtils.isEmpty(incomingNumber) ? "NONE" : incomingNumber));

            // Going off-hook means the native call is under way, so the pending number is cleared.
            if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                // switch flag and reset pending outgoing call number
                callActive = true;
                OutgoingCallLauncher.updatePendingNumber(null);
            } else if (state == TelephonyManager.CALL_STATE_IDLE && callActive) {
                // if call was active and now there are no any calls then it was just finished:
                //      1. stop listening
                //      2. switch flag
                stopListening();
                // After the active call returns to idle the listener is done. An idle report that
                // comes before any off-hook state is ignored.
                callActive = false;
            }
        }

        /**
         * Resets the call flag and starts listening.
         */
        @Override
        void startListening() {
            // Clears the flag so an idle state reported before the call goes off-hook cannot stop
            // the listener early.
            callActive = false;
            super.startListening();
        }

        /**
         * 1. save pending outgoing call number to a special holder
         * 2. enable native phone state listener
         *
         * @param to number to call
         */
        void placeCall(String to) {
            // The number is stored before listening starts, so the off-hook event that clears it
            // always comes after it was set.
            OutgoingCallLauncher.updatePendingNumber(to);
            startListening();
        }
    }
}
