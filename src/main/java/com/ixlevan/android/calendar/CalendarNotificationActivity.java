/*
 * Turns calendar meeting actions, whether tapped in a notification or started from the calendar
 * screen, into app behaviour. The intent's action string chooses one of several paths: show the
 * event in the Calendar tab, open meeting URLs, call a number, dial into a meeting, reply as
 * running late, or open the Calendar tab. handleIntent is the single entry point for both onCreate
 * and onNewIntent. It cancels the originating notification, logs analytics and checks call state
 * before anything that places a call. Dial-in goes through joinByPhoneNumber, which chooses
 * between a native dial, possibly after a confirmation and a CALL_PHONE request, and a RingOut
 * call. Permission and settings results return asynchronously, so the pending number and extension
 * are kept in fields until then.
 */
package com.ixlevan.android.calendar;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.view.Window;

import com.lorsatec.android.activity.RCMActivity;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.InstallUtils;
import com.ixlevan.android.utils.IntentUtils;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.NotificationUtils;
import com.ixlevan.android.utils.PhoneNumberUtils2;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.ui.ActivityUtils;
import com.ixlevan.android.utils.ui.widget.RCMListSwitcherPermission;
import com.ixlevan.android.voip.NativePhoneCall;
import com.ixlevan.phoneparser.PhoneParser;
import com.ixlevan.wtl.client.PhoneManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * Sets no content view of its own; all user interaction happens in AlertDialogs, and nearly every
 * path ends by finishing the activity from a dialog listener or right after launching something.
 */
public class CalendarNotificationActivity extends RCMActivity {
    private final String logTag = "[RC]CalendarNotificationActivity";

    /**
     * Request code passed to requestPermissions in placeCall and matched in
     * onRequestPermissionsResult; results carrying any other code are ignored there.
     */
    private int permissionRequestCode = 11;
    /**
     * Request code for the app-details settings screen; onActivityResult only acts when this code
     * comes back.
     */
    private int settingsRequestCode = 12;
    /**
     * Number waiting to be dialed while the CALL_PHONE request or the settings round-trip is
     * pending; set in placeCall and read by both result callbacks.
     */
    private PhoneParser pendingParser;
    /**
     * Meeting code appended to the pending number; placeCall stores it already normalized, so a
     * null extension is kept as the empty string.
     */
    private String pendingExtension;
    /**
     * Rationale flag sampled just before the permission request; compared with the value after a
     * denial to decide between finishing and offering the settings screen.
     */
    private boolean shouldShowRationale = true;

    /**
     * Reassigned on every handleIntent call, so a later onNewIntent overwrites it; it selects the
     * Entries value in reportMeetingAction and whether a notification is cancelled.
     */
    private boolean fromNotification = false;

    /**
     * Bundles the dial-in extras so dialInMeeting, pickDialInNumber and the chooser callback pass
     * one object; displayNumbers must match phoneNumbers in length only when there are several
     * numbers.
     */
    private static class DialInInfo {
        String[] phoneNumbers;
        String[] displayNumbers;
        String meetingCode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The intent is handled first so its notification is cancelled before the broadcast goes
        // out and the group summary is refreshed.
        handleIntent(getIntent());
        sendBroadcast(new Intent("CLICK_NOTIFICATION_ACTION"));
        NotificationUtils.updateGroupSummary(this);
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // An already running instance receives later taps here and routes them through the same
        // handler, which recomputes fromNotification for the new intent.
        handleIntent(newIntent);
    }

    private void handleIntent(Intent intent) {
        // A null intent leaves nothing to act on, so the screen closes at once.
        if(intent == null) {
            finish();
            return;
        }
        fromNotification = intent.getBooleanExtra("from_notification", false);
        String meetingTypes = intent.getStringExtra("event_type");
        if(fromNotification) {
            // The alarm id is used as the notification id to cancel; when the extra is absent, the
            // default -1 is cancelled instead.
            int alarmId = intent.getIntExtra("event_alert_alarm_id", -1);
            NotificationManager notificationManager = (NotificationManager) CalendarNotificationActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(alarmId);
        }
        // Numbers are parsed further down, in callPhoneNumbers and joinByPhoneNumber, so an empty
        // parser settings key is rebuilt before any action runs.
        if(PhoneParser.isSettingsKeyEmpty()) {
            Logger3.info(logTag, "Using current dialing plan to re-set the station info for Phone Parse lib");
            PhoneParserProvider.setSettingsKey(false);
        }
        String action = intent.getAction();
        if ("calendar_notification_action_view".equals(action)) {
            EventInstance event = intent.getParcelableExtra("event_instance");
            // Without the parcelled event there is nothing to show, so the activity closes.
            if (event == null) {
                finish();
                return;
            }
            // check whether can view the event in calendar tab or not.
            if(fromNotification) {
                FlurryEvents.logEventWithNamedParam("Calendar Integration - Multiple Meetings Notification", "Options", "View");
                Calendar cal1 = Calendar.getInstance();
                cal1.setTimeInMillis(event.startTime);
                Calendar cal2 = Calendar.getInstance();
                // Viewing is allowed only when the event starts on today's date in the default
                // time zone. An event starting at 23:30 yesterday has a different DAY_OF_YEAR and
                // gets the dialog. The year check stops the same day number one year apart from
                // counting as today.
                boolean canView = cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
                if (!canView) {
                    AlertDialog dialog = new AlertDialog.Builder(this, R.style.RCAccessibilitySupportDialog)
                            .setIcon(R.drawable.symbol_exclamation)
                            .setTitle(R.string.calendar_notification_view_today_event_only_dialog_title)
                            .setMessage(R.string.calendar_notification_view_today_event_only_dialog_content)
                            .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .create();
                    dialog.show();
                    // Returning here leaves the dialog on screen; its OK or cancel listener
                    // finishes the activity.
                    return;
                }
            }
            Intent launchIntent = new Intent();
            // The tab is passed as an enum ordinal. Because this if stands apart from the else-if
            // chain below, a view action also reaches the final else and finishes after the
            // launch.
            launchIntent.putExtra("calendar_notification_action_view_extra", IxleVanMain.MenuTab.Calendar.ordinal());
            launchIntent.putExtra("calendar_event", event);
            LoginScreen.Launcher.launch(this, launchIntent);
        }
        // Join only checks that no call is active; it skips the call-capacity check that call and
        // dial-in apply, because it opens URLs instead of placing a call.
        if ("calendar_notification_action_join".equals(action)) {
            if(fromNotification) {
                FlurryEvents.logEventWithNamedParam("Calendar Integration - Multiple Meetings Notification", "Options", "Join");
            }
            reportMeetingAction("Join", meetingTypes);
            if (isNotInCall()) {
                // The meeting_url extra is a list of URI strings; launchMeetingUrls opens a single
                // entry directly and passes several to openMeetingApp.
                ArrayList<String> phoneNumbers = intent.getStringArrayListExtra("meeting_url");
                String appName = intent.getStringExtra("meeting_app_name");
                launchMeetingUrls(phoneNumbers, appName);
            } else {
                showOnCallError();
            }
        }
        else if ("calendar_notification_action_call".equals(action)) {
            if(fromNotification) {
                FlurryEvents.logEventWithNamedParam("Calendar Integration - Multiple Meetings Notification", "Options", "Call");
            }
            reportMeetingAction("Call", meetingTypes);
            // Placing a call needs no active call and fewer than three active calls; failing
            // either check shows the same on-call error.
            if (isNotInCall() && hasCallCapacity()) {
                String[] phoneNumbers = intent.getStringArrayExtra("phone_number");
                String[] displayNumbers = intent.getStringArrayExtra("display_number");
                // Both arrays are validated inside callPhoneNumbers, so missing or mismatched
                // extras just finish the activity.
                callPhoneNumbers(phoneNumbers, displayNumbers);
            } else {
                showOnCallError();
            }
        }
        else if ("calendar_notification_action_dialin".equals(action)) {
            if(fromNotification) {
                FlurryEvents.logEventWithNamedParam("Calendar Integration - Multiple Meetings Notification", "Options", "Dial-in");
            }
            reportMeetingAction("Dial-in", meetingTypes);
            if (isNotInCall() && hasCallCapacity()) {
                DialInInfo info = new DialInInfo();
                info.phoneNumbers = intent.getStringArrayExtra("phone_number");
                info.displayNumbers = intent.getStringArrayExtra("display_number");
                info.meetingCode = intent.getStringExtra("meeting_code");
                // Null or inconsistent arrays are rejected inside dialInMeeting, which finishes in
                // that case.
                dialInMeeting(info);
            } else {
                showOnCallError();
            }
        }
        else if ("calendar_notification_action_reply".equals(action)) {
            // The event is passed to the dialog as is, even when the extra is absent; the activity
            // finishes once the dialog reports that it was dismissed.
            EventInstance event = intent.getParcelableExtra("event_instance");
            RunningLateDialog runningLateDialog = new RunningLateDialog(this, new RunningLateDialog.DismissCallback() {
                @Override
                public void onDismissed() {
                    finish();
                }
            }, event);
            runningLateDialog.show();
        }
        else if ("calendar_notification_action_notification".equals(action)) {
            // Opens the Calendar tab through the same login launcher as the view action, but with
            // no event attached.
            Intent launchIntent = new Intent();
            launchIntent.putExtra("calendar_notification_action_notification_extra", IxleVanMain.MenuTab.Calendar.ordinal());
            LoginScreen.Launcher.launch(this, launchIntent);
        }
        else {
            // Unrecognized actions end here, and so does the view action after its launch.
            finish();
        }
    }

    /**
     * Logged before the in-call checks run, so attempts that end in the on-call error still count.
     * types comes from the event_type extra and is null when that extra is missing.
     */
    private void reportMeetingAction(String option, String types) {
        HashMap<String, String> params = new HashMap<>();
        params.put("Entries", fromNotification ? "Notification" : "Calendar screen");
        params.put("Option", option);
        params.put("Types", types);
        FlurryEvents.logEventWithProperties("Calendar Integration - Meetings Detection and Join", params);
    }

    private boolean isNotInCall() {
        return !PhoneNumberUtils2.isCallActive(this);
    }

    private boolean hasCallCapacity() {
        // Counts calls tracked by PhoneManager: with 2 active calls another is allowed, with 3 or
        // more it is blocked.
        return PhoneManager.activeCalls().size() < 3;
    }

    private void showOnCallError() {
        // The OK button and a back-cancel both finish, so leaving this dialog always ends the
        // activity.
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.RCAccessibilitySupportDialog)
                .setIcon(R.drawable.symbol_exclamation)
                .setTitle(getString(R.string.calendar_notification_action_on_call_error_title))
                .setMessage(R.string.calendar_notification_action_on_call_error_content)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .create();
        dialog.show();
    }

    private void openMeetingApp(final List<String> phoneNumbers, String appName) {
        // Only the first URI decides whether a handler exists; the only caller passes a list of at
        // least two entries, so get(0) is present.
        Uri uri = Uri.parse(phoneNumbers.get(0));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The flagged intent is used for the availability check; the activity actually started is
        // a new ACTION_VIEW for the same URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (IntentUtils.isIntentAvailable(this, intent)) {
            Logger3.info(logTag, "start rc Meetings app");
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
            finish();
        } else {
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.RCAccessibilitySupportDialog)
                .setIcon(R.drawable.symbol_exclamation)
                .setTitle(R.string.calendar_dialog_install_app_title)
                .setMessage(String.format(getString(R.string.calendar_dialog_install_app_content), appName))
                .setPositiveButton(R.string.calendar_dialog_install_app_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Logger3.info(logTag, "open Market for meeting");
                        // Every URL of the list is tried in turn (a store link among them), not
                        // just the first entry.
                        for (String url : phoneNumbers.subList(0, phoneNumbers.size())) {
                            if (InstallUtils.startActivitySafely(CalendarNotificationActivity.this, new Intent(Intent.ACTION_VIEW, Uri.parse(url)))) {
                                break;
                            }
                        }
                        // The activity finishes whether or not any URL could be opened.
                        finish();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .create();
            dialog.show();
        }
    }

    private void launchMeetingUrls(final ArrayList<String> phoneNumbers, String appName) {
        // Opening meeting links needs a connection; when offline, a dialog is shown and the
        // activity finishes on OK or cancel.
        if (!NetworkUtils.isConnected()) {
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.RCAccessibilitySupportDialog)
                    .setIcon(R.drawable.symbol_exclamation)
                    .setTitle(getString(R.string.calendar_dialog_no_connection_title))
                    .setMessage(getString(R.string.calendar_dialog_no_connection_content))
                    .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .create();
            dialog.show();
        } else {
            try {
                Logger3.info(logTag, "start Meetings app");
                if (phoneNumbers != null && phoneNumbers.size() > 0) {
                    // A single URL is opened without an availability check; if no app handles it,
                    // startActivity throws ActivityNotFoundException, and the catch below logs it
                    // and finishes.
                    if (phoneNumbers.size() == 1) {
                        Uri uri = Uri.parse(phoneNumbers.get(0));
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        finish();
                    } else {
                        // With several URLs, the first is opened if something resolves it;
                        // otherwise the install dialog tries them in order.
                        openMeetingApp(phoneNumbers, appName);
                    }
                } else {
                    // A null or empty list leaves nothing to open.
                    finish();
                }
            } catch (Exception e) {
                Logger3.errorWithStack(logTag, "fail to start rc Meetings app", e);
                finish();
            }
        }
    }

    private void callPhoneNumbers(String[] phoneNumbers, String[] displayNumbers) {
        // Rejects null arrays, an empty list, and arrays of different lengths, such as 2 numbers
        // with 1 display string; handleIntent relies on this check to finish on bad extras.
        if (phoneNumbers == null || displayNumbers == null || phoneNumbers.length <= 0 || phoneNumbers.length != displayNumbers.length) {
            finish();
            return;
        }
        // A single number is converted to E.164 by the parser and handed to the login launcher
        // with a CALL_FROM tag; that flow places the call, not this method.
        if (phoneNumbers.length == 1) {
            Intent intent = new Intent();
            intent.putExtra("PhoneNumber", PhoneParserProvider.createParser(phoneNumbers[0]).getE164());
            intent.putExtra("com.ixlevan.android.intent.extra.CALL_FROM", "Calendar join meetings through call and dial in");
            LoginScreen.Launcher.launch(this, intent);
        }
        else {
            // Several numbers go to a chooser that calls this method again with one-element
            // arrays.
            selectCallNumber(phoneNumbers, displayNumbers);
        }
    }

    private void dialInMeeting(DialInInfo dialInInfo) {
        // With one number the display array may have any length; 1 phone number with 0 display
        // strings passes. With 2 or more numbers the lengths must match, so 2 against 3 finishes.
        if (dialInInfo.phoneNumbers == null || dialInInfo.displayNumbers == null || dialInInfo.phoneNumbers.length == 0 || (dialInInfo.phoneNumbers.length > 1 && dialInInfo.phoneNumbers.length != dialInInfo.displayNumbers.length)) {
            finish();
            return;
        }
        // Dial-in is limited to accounts for which isSpecialAccount returns true; other accounts
        // see a no-permission dialog, and the activity finishes.
        if (!UserInfoUtils.isSpecialAccount(this)) {
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.RCAccessibilitySupportDialog)
                .setIcon(R.drawable.symbol_exclamation)
                .setTitle(getString(R.string.text_message_conference_dialog_no_permission_title))
                .setMessage(getString(R.string.text_message_conference_dialog_no_permission))
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .create();
            dialog.show();
            return;
        }

        if (dialInInfo.phoneNumbers.length > 1) {
            pickDialInNumber(dialInInfo);
        } else {
            // The meeting code is the extension that gets appended after the dialed number.
            joinByPhoneNumber(dialInInfo.phoneNumbers[0], dialInInfo.meetingCode);
        }
    }

    private void joinByPhoneNumber(final String option, final String extension) {
        // The chosen number is parsed once, and the same parser feeds every branch below.
        final PhoneParser parser = PhoneParserProvider.createParser(option);
        boolean telephonyAvailable = NetworkUtils.isTelephonyAvailable(this);
        boolean wifiOn = RcmProviderHelper.isUserWifiVoipEnabled(this);
        // Internet calling needs three things at once: VoIP over Wi-Fi enabled, the 911 terms
        // accepted for the account's brand, and the list permission.
        boolean enableInternetCall = wifiOn
                && GeneralSettings.getInstance().isTos911Accepted(UserInfoUtils.getBrandId2(this))
                && RCMListSwitcherPermission.getInstance().hasListPermission(this);
        NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();
        boolean wifiOff = networkType != NetworkUtils.NetworkType.WIFI && networkType != NetworkUtils.NetworkType.FULL;
        boolean offline = networkType == NetworkUtils.NetworkType.MOBILE;
        boolean data3g4gOff = !RcmProviderHelper.isUser3g4gVoipEnabled(this);
        // True only on a MOBILE connection with 3G/4G VoIP turned off; offline already implies
        // wifiOff, since MOBILE is neither WIFI nor FULL.
        boolean wifiOffline = wifiOff && offline && data3g4gOff;
        // Branches are checked in order. With internet calling enabled, telephony present, and a
        // MOBILE connection with 3G/4G VoIP off, wifiOffline is true and the native dial path
        // runs. The same user on Wi-Fi passes the connection check and reaches callViaRingOut.
        if ((!enableInternetCall || wifiOffline) && telephonyAvailable) {
            confirmVoipJoin(parser, extension);
        } else if (!NetworkUtils.isConnected()) {
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.RCAccessibilitySupportDialog)
                    .setIcon(R.drawable.symbol_exclamation)
                    .setTitle(getString(R.string.calendar_dialog_no_connection_title))
                    .setMessage(getString(R.string.calendar_dialog_no_connection_content))
                    .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            finish();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .create();
            dialog.show();
        } else if (enableInternetCall) {
            callViaRingOut(parser, extension);
        } else if (telephonyAvailable) {
            confirmVoipJoin(parser, extension);
        } else {
            // Reached only when connected, internet calling is off and the device has no
            // telephony; the user can still join through callViaRingOut or cancel.
            AlertDialog dialog = new AlertDialog.Builder(this, R.style.RCAccessibilitySupportDialog)
                .setIcon(R.drawable.symbol_exclamation)
                .setTitle(getString(R.string.text_message_conference_dialog_join_title))
                .setMessage(getString(R.string.text_message_conference_dialog_voip_off_tablet))
                .setPositiveButton(R.string.text_message_conference_dialog_join, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        callViaRingOut(parser, extension);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .create();
            dialog.show();
        }
    }

    private void pickDialInNumber(final DialInInfo dialInInfo) {
        // The chooser lists the phoneNumbers entries themselves, and the tapped index selects the
        // same entry to join with.
        CharSequence[] items = dialInInfo.phoneNumbers;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RCAccessibilitySupportDialog);
        builder.setTitle(R.string.calendar_notification_action_dialog_select_number);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String option = dialInInfo.phoneNumbers[which];
                // The activity is not finished here, because every path in joinByPhoneNumber ends
                // the activity itself.
                joinByPhoneNumber(option, dialInInfo.meetingCode);
            }
        });
        builder.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    private void confirmVoipJoin(final PhoneParser parser, final String extension) {
        // JoinConferenceChecker decides whether to ask first; when it says no, the call is placed
        // immediately.
        if (new JoinConferenceChecker(this).shouldConfirm()) {
            new AlertDialog.Builder(this, R.style.RCAccessibilitySupportDialog)
                .setIcon(R.drawable.symbol_exclamation)
                .setTitle(getString(R.string.calendar_notification_action_dialog_join_conference_title))
                .setMessage(getString(R.string.calendar_notification_action_dialog_join_conference_content))
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, int which) {
                        dialog.dismiss();
                        placeCall(parser, extension);
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .create()
                .show();
        } else {
            placeCall(parser, extension);
        }
    }

    private void placeCall(PhoneParser parser, String extension) {
        // Pending values are cleared first, so a number left over from an earlier request cannot
        // be dialed by mistake.
        pendingParser = null;
        pendingExtension = null;
        // Without this step, string concatenation would append the text null to the dialed number.
        if (extension == null) {
            extension = "";
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
            // The dial string is the E.164 number followed directly by the extension: +14155550100
            // with 98765 gives +1415555010098765.
            NativePhoneCall.dialinFromNative(this, parser.getE164() + extension);
            reportOutgoingCall();
            finish();
        } else {
            pendingParser = parser;
            pendingExtension = extension;
            // Sampled before the request, so onRequestPermissionsResult can compare it with the
            // value after the user answers.
            shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE);
            // READ_PHONE_STATE is requested together with CALL_PHONE, but only the first result,
            // CALL_PHONE, is examined afterwards.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE}, permissionRequestCode);
        }
    }

    private void reportOutgoingCall() {
        HashMap<String, String> params = new HashMap<String, String>();
        NetworkUtils.NetworkType networkType = NetworkUtils.getNetworkType();
        String networkTypeParam = "";
        // WIFI and FULL both report Wi-Fi, MOBILE reports Mobile, and any other network type
        // leaves the parameter as an empty string.
        if (networkType == NetworkUtils.NetworkType.WIFI) {
            networkTypeParam = "Wi-Fi";
        } else if (networkType == NetworkUtils.NetworkType.MOBILE) {
            networkTypeParam = "Mobile";
        } else if (networkType == NetworkUtils.NetworkType.FULL) {
            networkTypeParam = "Wi-Fi";
        }
        params.put("Entries", "Calendar join meetings through call and dial in");
        params.put("Types", "One Leg");
        params.put("Network Type", networkTypeParam);
        FlurryEvents.logEventWithProperties("Outgoing Call", params);
    }

    private void callViaRingOut(final PhoneParser parser, final String extension) {
        RingOutAgent ringoutAgent = new RingOutAgent(this);
        ringoutAgent.setCallFrom("Calendar join meetings through call and dial in");
        // RingOutAgent receives the parser's original text rather than its E.164 form, with the
        // meeting code as the last argument; the activity finishes right after this request.
        ringoutAgent.call(parser.getOriginal(), null, null, true, true, extension);
        finish();
    }

    private void selectCallNumber(final String[] phoneNumbers, final String[] displayNumbers) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.RCAccessibilitySupportDialog);
        builder.setTitle(R.string.calendar_notification_action_dialog_select_number);
        // Display strings label the items, and the phoneNumbers entry at the same index is what
        // gets called; callPhoneNumbers already checked that both arrays have equal length.
        builder.setItems(displayNumbers, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String option = phoneNumbers[which];
                String optionDisplay = displayNumbers[which];
                callPhoneNumbers(new String[] { option }, new String[] { optionDisplay });
                // Called with a single entry, callPhoneNumbers starts the login launch, and this
                // screen then closes.
                finish();
            }
        });
        builder.setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                finish();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results with another request code are ignored, and so are empty results from an
        // interrupted request.
        if (grantResults != null && grantResults.length != 0 && requestCode == permissionRequestCode) {
            // Index 0 is CALL_PHONE because it came first in the requested array.
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                String number = pendingParser.getE164() + pendingExtension;
                NativePhoneCall.dialinFromNative(this, number);
                reportOutgoingCall();
                finish();
            } else {
                boolean shouldShowNow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CALL_PHONE);
                // First time to ask, would pop up permission dialog --> shouldShowRequestPermissionRationale return false
                // Already rejected and check the "don't ask again" --> shouldShowRequestPermissionRationale return false
                if (shouldShowRationale || shouldShowNow) {
                    finish();
                } else {
                    AlertDialog dialog = new AlertDialog.Builder(this, R.style.RCAccessibilitySupportDialog)
                            .setIcon(R.drawable.symbol_exclamation)
                            .setTitle(getString(R.string.permission_denied_alert_title_phone))
                            .setMessage(String.format(getString(R.string.permission_denied_alert_content_phone_ringout), getString(R.string.brand_AppName)))
                            .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    // Opens this app's details page in system settings; the return
                                    // arrives in onActivityResult with settingsRequestCode.
                                    Intent settingIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                    settingIntent.setData(Uri.parse("package:" + getPackageName()));
                                    startActivityForResult(settingIntent, settingsRequestCode);
                                }
                            })
                            .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    finish();
                                }
                            })
                            .create();
                    dialog.show();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not used; the permission is checked again directly, and the activity
        // finishes whether or not it was granted.
        if (requestCode == settingsRequestCode) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                String number = pendingParser.getE164() + pendingExtension;
                NativePhoneCall.dialinFromNative(this, number);
                reportOutgoingCall();
            }
            finish();
        }
    }

    @Override
    protected boolean shouldApplyUiTheme() {
        // On tablets this returns false instead of the base class's theme decision; other devices
        // keep the base decision.
        return ActivityUtils.isTablet() ? false : super.shouldApplyUiTheme();
    }
}
