/*
 * Shows and removes the heads-up notification for a ringing VoIP call, with answer and voicemail
 * buttons, the caller's name and, once loaded, the caller's photo. One shared instance holds the
 * current call, the custom RemoteViews, the builder and the built notification.
 * showIncomingCallNotification fills these in a fixed order: caller name, RemoteViews, contact
 * binding, builder, then posting. cancelNotification clears them again. Contact binding finishes
 * later and starts a background photo load. Its main-thread result edits the same RemoteViews and
 * posts the notification again, but only while it is still marked as shown.
 */
package com.ixlevan.android.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.avatars.RestRequestDownloadExtensionProfileImage;
import com.lorsatec.android.sip.service.IncomingCallNotifier;
import com.lorsatec.parsers.sipmessage.SipMessageInput;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.ContactMatcher;
import com.ixlevan.android.contacts.ContactProxyProvider;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.profile.ProfileImageInfo;
import com.ixlevan.android.profile.ProfileImageOperator;
import com.ixlevan.android.profile.ProfileImageSyncService;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.utils.BitmapUtils;
import com.ixlevan.android.utils.NotificationUtils;
import com.ixlevan.android.utils.PhoneNumberUtils2;
import com.ixlevan.android.utils.VolumeKeyController;
import com.ixlevan.android.voip.VoipInCall;
import com.ixlevan.android.wtl.support.CallNameResolver;
import com.ixlevan.android.wtl.support.SipMessageParser;
import com.ixlevan.phoneparser.PhoneParser;
import com.ixlevan.wtl.WtlInstance;
import com.ixlevan.wtl.client.CallState;
import com.ixlevan.wtl.client.PhoneManager;
import com.ixlevan.wtl.client.TelephonyCall;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class IncomingCallHeadsUpNotification {
    private static final String TAG = "[RC]InComingCallHeadsUpNotification";

    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built object to
     * another thread.
     */
    private static volatile IncomingCallHeadsUpNotification instance;
    private Context context;
    private Handler mainHandler;
    private TelephonyCall incomingCall;
    private CallNameResolver callSupport;
    private RemoteViews remoteViews;
    private Notification notification;
    private NotificationCompat.Builder notificationBuilder;
    private VolumeKeyController volumeKeyController;
    /**
     * Written by cancelNotification and read by the photo task on the main thread. It is volatile
     * so a cancel from any thread is seen before a late photo result posts the notification again.
     */
    private volatile boolean notificationShown;

    public static IncomingCallHeadsUpNotification getInstance() {
        if (instance == null) {
            synchronized (IncomingCallHeadsUpNotification.class) {
                if (instance == null) {
                    instance = new IncomingCallHeadsUpNotification();
                }
            }
        }
        return instance;
    }

    public IncomingCallHeadsUpNotification() {
        context = IxleVanApp.getAppContext();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Synchronized so two calls arriving together cannot interleave while the shared fields are
     * replaced. The argument only decides which call the volume-key listener silences. The
     * notification itself shows the first incoming call still in INITIAL state, if any exists.
     */
    public synchronized void showIncomingCallNotification(TelephonyCall mIncomingTelephonyCall) {
        if (SharedState.debugEnabled) {
            Logger3.verbose(TAG, "showIncomingCallHeadsUpNotification");
        }

        // Prefer the first incoming call that is still ringing
        long incomingCallId = mIncomingTelephonyCall.getId();
        // Any incoming call still in INITIAL state takes precedence over the argument. The
        // volume key listener still uses the argument's call.
        for (TelephonyCall call : PhoneManager.calls()) {
            if (call.callInfo().isIncoming() && call.state() == CallState.INITIAL) {
                incomingCallId = call.getId();
                break;
            }
        }

        // Returns early when the chosen call already owns the notification, so repeated show
        // requests for one ringing call do not rebuild it or restart the service.
        if (incomingCall != null && incomingCallId == incomingCall.getId()) {
            return;
        }

        // Looked up again by id because the chosen id may come from the PhoneManager loop rather
        // than the argument. The lookup can return null, which the next check handles.
        incomingCall = PhoneManager.getTelephonyCallById(incomingCallId);

        if (incomingCall == null) {
            if (SharedState.debugEnabled) {
                Logger3.error(TAG, "mIncomingTelephonyCall is null");
            }
            return;
        }

        if (incomingCall.callInfo() == null) {
            if (SharedState.debugEnabled) {
                Logger3.error(TAG, "mIncomingTelephonyCall.callInfo() is null");
            }
            return;
        }

        // A null name stops the method before anything is built. This matters because
        // resolveCallerName and prepareCallerPhoto both read the name.
        if (incomingCall.callInfo().name() == null) {
            if (SharedState.debugEnabled) {
                Logger3.error(TAG, "mIncomingTelephonyCall.callInfo().name() is null");
            }
            return;
        }

        // A new resolver is made for each shown call so contact, display name and profile image
        // state from an earlier call is not reused.
        callSupport = new CallNameResolver();

        // App Intent
        Intent notificationIntent = new Intent(context, VoipInCall.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from the application context
        // rather than from an activity.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        notificationIntent.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, incomingCallId);

        // This tap and full-screen intent uses request code 0. The answer button gets its own
        // time-based request code, so the two PendingIntents stay separate.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        String caller = resolveCallerName();

        // Must run before the builder is made: the builder is handed this same remoteViews object,
        // and later edits to it by the photo task show up when the notification is rebuilt.
        setupRemoteViews(caller, notificationIntent, mIncomingTelephonyCall);

        // Only starts contact binding here; the photo arrives later through LoadContactPhotoTask.
        prepareCallerPhoto();

        notificationBuilder =
                new NotificationCompat.Builder(context, NotificationUtils.getIncomingCallChannelId(context))
                        .setContentTitle(context.getString(R.string.app_label))
                        .setAutoCancel(false)
                        .setCategory(Notification.CATEGORY_CALL)
                        .setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setOngoing(true)
                        .setWhen(System.currentTimeMillis())
                        .setContentText(caller)
                        .setSmallIcon(R.drawable.ic_stat_notify_call)
                        .setContentIntent(contentIntent)
                        .setOngoing(true)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setCustomHeadsUpContentView(remoteViews)
                        .setCustomContentView(remoteViews)
                        .setFullScreenIntent(contentIntent, true);

        notification = notificationBuilder.build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Set before notify so a photo result finishing right after this point is allowed to post
        // its update.
        notificationShown = true;
        // The id 1433 must match the one used in cancelNotification and in the photo update.
        // Otherwise they would touch a different notification.
        notificationManager.notify(1433, notification);

        startVolumeKeyController(mIncomingTelephonyCall);

        //start service
        Logger3.verbose(TAG, "start InComingCallForegroundService");
        InComingCallForegroundService.start();
    }

    /**
     * The answer and voicemail buttons get their own PendingIntents. Theme colours and icons are
     * chosen from the current night-mode bits.
     */
    private void setupRemoteViews(String caller, Intent intent, TelephonyCall mIncomingTelephonyCall) {
        // RemoteViews for notification
        remoteViews =
                new RemoteViews(context.getPackageName(), R.layout.notification_incoming_call);

        remoteViews.setTextViewText(R.id.tv_caller, caller);

        remoteViews.setOnClickPendingIntent(R.id.btn_answer, createAnswerIntent(context, intent));
        remoteViews.setOnClickPendingIntent(R.id.btn_voicemail, createVoicemailIntent(context,
                incomingCall.getId()));

        // With UI_MODE_NIGHT_UNDEFINED neither case matches. Then no colours are set and
        // updateAnswerButton is not called, so the answer button stays enabled.
        switch (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) {
            case Configuration.UI_MODE_NIGHT_NO:
                remoteViews.setTextColor(R.id.tv_content, ContextCompat.getColor(context, R.color.text_color_main));
                remoteViews.setTextColor(R.id.tv_caller, ContextCompat.getColor(context, R.color.text_color_main));
                remoteViews.setImageViewResource(R.id.img_info, R.drawable.ico_hu_info_black);
                // When another VoIP call is already in progress, answering means holding it, so
                // the button gets the hold-and-answer background.
                if (hasActiveCalls())
                    remoteViews.setInt(R.id.btn_answer, "setBackgroundResource", R.drawable.bg_hu_notification_hold_answer_blue);
                // Called after the hold-and-answer background so that, during a cellular call, the
                // disabled drawable replaces it.
                updateAnswerButton(false);
                break;
            case Configuration.UI_MODE_NIGHT_YES:
                remoteViews.setTextColor(R.id.tv_content, ContextCompat.getColor(context, R.color.white_title));
                remoteViews.setTextColor(R.id.tv_caller, ContextCompat.getColor(context, R.color.white_title));
                remoteViews.setImageViewResource(R.id.img_info, R.drawable.ico_hu_info_white);
                if (hasActiveCalls())
                    remoteViews.setInt(R.id.btn_answer, "setBackgroundResource", R.drawable.bg_hu_notification_hold_answer_white);
                updateAnswerButton(true);
                break;
        }
    }

    /**
     * Only acts while the system telephony state is off-hook. It then picks one of four disabled
     * drawables from two choices: the theme, and whether a VoIP call is active. For example, dark
     * theme with an active VoIP call gives ico_hu_answersecond_black_disabled. Finally it disables
     * the button.
     */
    private void updateAnswerButton(boolean isDarkTheme) {
        if (isCallOffHook(context)) {
            if (hasActiveCalls()) {
                if (isDarkTheme) {
                    remoteViews.setInt(R.id.btn_answer, "setBackgroundResource", R.drawable.ico_hu_answersecond_black_disabled);
                } else {
                    remoteViews.setInt(R.id.btn_answer, "setBackgroundResource", R.drawable.ico_hu_answersecond_disabled);
                }
            } else {
                if (isDarkTheme) {
                    remoteViews.setInt(R.id.btn_answer, "setBackgroundResource", R.drawable.ico_hu_answer_black_disabled);
                } else {
                    remoteViews.setInt(R.id.btn_answer, "setBackgroundResource", R.drawable.ico_hu_answer_disabled);
                }
            }
            remoteViews.setBoolean(R.id.btn_answer, "setEnabled", false);
        }
    }

    public void cancelNotification() {
        // The volume-key controller is released on the main thread, posted there when this is
        // called from another thread. The notification and service are stopped at once on the
        // calling thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    releaseVolumeKeyController();
                }
            });
        } else {
            releaseVolumeKeyController();
        }
        // Cleared before cancelling so a photo task finishing afterwards rebuilds the notification
        // but does not post it again.
        notificationShown = false;
        // Cancelling is skipped only when no notification has ever been built by this instance.
        if (notification != null) {
            NotificationManager notificationManager =
                    (NotificationManager) IxleVanApp.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(1433);
        }

        //stop service
        Logger3.verbose(TAG, "stop InComingCallForegroundService");
        InComingCallForegroundService.stop();
    }

    private PendingIntent createAnswerIntent(Context context, Intent notificationIntent) {
        // The extra name tells the in-call screen whether answering must handle an existing active
        // call. For example, one call on hold-able state plus the ringing one gives the MULTIPLE
        // variant.
        notificationIntent.putExtra(hasActiveCalls() ? "EXTRA_VOIP_INCOMING_MULTIPLE_CALL_NOTIFICATION_ANSWER"
                : "EXTRA_VOIP_INCOMING_CALL_NOTIFICATION_ANSWER", true);
        // The time-based request code keeps this PendingIntent apart from the content intent made
        // with request code 0 from the same Intent.
        PendingIntent answerIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis()), notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return answerIntent;
    }

    private PendingIntent createVoicemailIntent(Context context, long callId) {
        Intent voicemailIntent = new Intent(context, InComingCallToVoiceMailService.class);
        voicemailIntent.putExtra(WtlInstance.EXTRA_VOIP_INCOMING_CALL_INFO, callId);
        // A time-based request code here too, so each shown call gets its own voicemail
        // PendingIntent carrying that call's id.
        PendingIntent callToVoiceMailIntent = PendingIntent.getService(context, (int) (System.currentTimeMillis()), voicemailIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return callToVoiceMailIntent;
    }

    private void prepareCallerPhoto() {
        if (incomingCall != null) {
            if (incomingCall.callInfo() != null) {
                // Gives the resolver the SIP display name to match against before binding starts.
                callSupport.setMatchName(incomingCall.callInfo().name());
            }
            callSupport.bindContact(incomingCall.getId(), new CallNameResolver.BindContactListener() {
                @Override
                public void onContactBound(long contactId) {
                    // The callback may arrive after cancel or after a newer call has replaced
                    // these fields. It reads callSupport.getContactId() at that moment rather than
                    // the callback's argument.
                    if (incomingCall != null && callSupport != null) {
                        new LoadContactPhotoTask(callSupport.getContactId())
                                .execute();
                    }
                }
            });
        }
    }

    /**
     * Returns an empty string when no call is set. Otherwise the result depends on whether the SIP
     * name is parked-call text, and falls back from a resolved display name to the formatted
     * number.
     */
    private String resolveCallerName() {
        String caller;
        if (incomingCall == null) {
            if (SharedState.debugEnabled) {
                Logger3.error(TAG, "mIncomingTelephonyCall == null");
            }
            caller = "";
        } else {
            SipMessageInput sipMessageInput = SipMessageParser.parseSipMessage(incomingCall.getPrcHeader());
            String fromPhone = incomingCall.callInfo().from();
            // Anonymous callers skip phone parsing and are shown with the anonymous label instead
            // of a number.
            boolean isAnonymous = incomingCall.callInfo().isUnknown(fromPhone);
            boolean isIxleVanExtension = false;

            if (!isAnonymous) {
                PhoneParser phoneParser = PhoneParserProvider.createParser(fromPhone);
                if (phoneParser != null) {
                    isIxleVanExtension = phoneParser.isRCExtension();
                }
            }
            String toPhone;
            if (sipMessageInput != null && sipMessageInput.getBody() != null) {
                toPhone = sipMessageInput.getBody().getToPhone();
            } else {
                toPhone = "";
            }

            if (!PhoneNumberUtils2.isParkedCallText(incomingCall.callInfo().name())) {
                if (TextUtils.isEmpty(toPhone) || isIxleVanExtension) {
                    String uid = RcmProviderHelper.getPin(context);
                    if (SharedState.debugEnabled) {
                        Logger3.error(TAG, "callerId  pin:" + uid);
                    }

                }

            }
            String searchString = callSupport.getDisplayName(incomingCall.callInfo(), sipMessageInput, null, null);
            // A display name the call info treats as unknown is discarded, so the formatted number
            // is used instead.
            if (incomingCall.callInfo().isUnknown(searchString)) {
                searchString = "";
            }

            final String defaultCallerPhone;
            if (isAnonymous) {
                defaultCallerPhone = context.getString(R.string.call_name_anonymous);
            } else {
                defaultCallerPhone =
                        PhoneParserProvider.formatLocalCanonical(fromPhone);
            }
            final String defaultCallerName;
            if (!TextUtils.isEmpty(searchString)) {
                defaultCallerName = searchString;
            } else {
                defaultCallerName = defaultCallerPhone;
            }
            // For a parked call, the SIP name is not shown. Instead, the caller's number is looked
            // up in contacts. For example, a parked call from a number with exactly one matched
            // primary contact shows that contact's full name. With zero or several matches, the
            // formatted number stays.
            if (PhoneNumberUtils2.isParkedCallText(incomingCall.callInfo().name())) {
                caller = defaultCallerPhone;
                if (!incomingCall.callInfo().isUnknown(caller)) {
                    List<ContactProxyProvider.ContactMatchData.MatchedContact> matches =
                            ContactMatcher.matchContact(context, incomingCall.callInfo().from()).contacts;

                    ContactProxyProvider.ContactMatchData.MatchedContact c = null;
                    if (matches != null && matches.size() == 1) {
                        c = matches.get(0);
                    }

                    if (c != null && c.isMatched) {
                        if (c.isPrimary) {
                            caller = c.fullName;
                        } else {
                            // A matched contact that is not primary shows the number in its local
                            // canonical form rather than a name.
                            caller = c.parser.getLocalCanonical();
                        }
                    }
                }
            } else {
                caller = defaultCallerName;
            }
        }
        return caller;
    }

    public Notification getNotification() {
        return notification;
    }

    /**
     * Runs the photo load in the background and applies the result on the main thread through
     * onPostExecute.
     */
    private class LoadContactPhotoTask extends AsyncTask<Void, Void, Bitmap> {
        private long contactId;

        LoadContactPhotoTask(long contactId) {
            this.contactId = contactId;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return loadPhoto(params);
        }

        protected Bitmap loadPhoto(Void... params) {
            Bitmap photobitmap = null;
            if (SharedState.debugEnabled) {
                Logger3.verbose(TAG, "LoadContactPhotoTask doInBackground");
            }

            // A contact id of -1 means no phone contact was bound, so only the profile image below
            // can supply a photo.
            if (contactId != -1L) {
                InputStream input = openContactPhotoStream(contactId);

                BitmapFactory.Options options = new BitmapFactory.Options();
                // A sample size of 1 decodes the contact photo at full size.
                options.inSampleSize = 1;
                photobitmap = BitmapFactory.decodeStream(input, null, options);
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        Logger3.errorWithStack(TAG, "close photo stream error", e);
                    }
                }
            }
            // A profile image with a non-empty etag replaces any contact photo decoded above.
            if (callSupport.getProfileImage() != null &&
                    !TextUtils.isEmpty(callSupport.getProfileImage().getEtag())) {
                photobitmap = ProfileImageOperator.loadImage(callSupport.getProfileImage(), callSupport.getExtMailboxId());
            }
            photobitmap = BitmapUtils.circleCrop(photobitmap);
            return photobitmap;
        }

        @Override
        protected void onPostExecute(Bitmap photoBitmap) {
            updateNotificationWithPhoto(photoBitmap);
        }

        protected void updateNotificationWithPhoto(Bitmap photobitmap) {
            // The name is resolved again because contact binding has finished by now and may give
            // a better match than at first posting.
            remoteViews.setTextViewText(R.id.tv_caller, resolveCallerName());

            if (photobitmap != null) {
                remoteViews.setImageViewBitmap(R.id.iv_photo, photobitmap);
                // The cached profile image is shown right away. A LARGE download is queued only
                // when the operator reports it is needed for this etag, mailbox and URI.
                if (callSupport.getProfileImage() != null && ProfileImageOperator.isDownloadNeeded(callSupport.getProfileImage().getEtag(), callSupport.getExtMailboxId(), RestRequestDownloadExtensionProfileImage.PicSize.LARGE, callSupport.getProfileImage().getUri())) {
                    ProfileImageInfo imageInfo = new ProfileImageInfo(callSupport.getProfileImage(), RestRequestDownloadExtensionProfileImage.PicSize.LARGE, callSupport.getExtMailboxId());
                    ProfileImageSyncService.enqueue(context, imageInfo);
                }
            }

            // Update the notification
            notification = notificationBuilder.build();
            if (notificationShown) {
                NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(1433, notification);
            }

            super.onPostExecute(photobitmap);
        }

    }

    private InputStream openContactPhotoStream(long contactId) {
        return ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
                ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                        contactId));
    }

    /**
     * Counts calls that are neither FINISHED, TERMINATED nor INITIAL. A lone ringing call in
     * INITIAL state therefore gives false, and any connected or held call gives true.
     */
    private boolean hasActiveCalls() {
        int callNumbers = 0;
        for (TelephonyCall call: PhoneManager.calls()) {
            if (call.state() != CallState.FINISHED && call.state() != CallState.TERMINATED && call.state() != CallState.INITIAL) {
                callNumbers++;
            }
        }

        return callNumbers > 0;
    }

    /**
     * True only for CALL_STATE_OFFHOOK, meaning the system telephony service has a call dialing,
     * active or on hold. A missing TelephonyManager gives false.
     */
    private boolean isCallOffHook(Context context) {
        boolean ret = false;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            int state = tm.getCallState();
            switch (state) {
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    ret = true;
                    break;
            }
        }
        return ret;
    }

    private void startVolumeKeyController(final TelephonyCall call) {
        // Created only once while one exists. A second show before cancel keeps the listener bound
        // to the first call's argument.
        if (volumeKeyController == null) {
            volumeKeyController = new VolumeKeyController(context, new VolumeKeyController.VolumeKeyListener() {
                @Override
                public void onVolumeKeyPressed() {
                    if (call != null) {
                        if (volumeKeyController != null) {
                            try {
                                IncomingCallNotifier.getInstance().stopRingtone(call);
                                volumeKeyController.setSessionActive(false);
                            } catch (Exception e) {
                                Logger3.errorWithStack(TAG, "onVolumeClick error", e);
                            }
                        }
                    }
                }
            });

            volumeKeyController.setSessionActive(true);
        }
    }


    /**
     * Ends the session and releases the controller. It is then set to null so the next shown call
     * creates a fresh one. If release throws, it is logged and the field keeps its old value.
     */
    private void releaseVolumeKeyController() {
        if (volumeKeyController != null) {
            try {
                volumeKeyController.setSessionActive(false);
                volumeKeyController.release();
                volumeKeyController = null;
            } catch (Exception e) {
                Logger3.errorWithStack(TAG, "releaseVolumeKeyController error", e);
            }
        }
    }
}
