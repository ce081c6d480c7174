/*
 * Message helpers for the current mailbox: dialogs and flows for deleting, forwarding, sharing and
 * calling back, contact and favorite actions, and reads and writes of single message rows through
 * the content provider. Most database helpers build the "messages" URI for the current mailbox
 * from UserSettings and filter by MsgID; a few filter by the local _id or write through the
 * "load_messages_body" URI. A single-message delete marks the row locally first (REST_availability
 * 10, locally_deleted 1), calls the REST API on a new thread, and clears the marks if the call
 * reports failure. Text conversations are gathered by conversation id, marked together and deleted
 * on the server in batches of up to 30 ids.
 */
package com.ixlevan.android.messages;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Telephony;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.lorsatec.android.restapi.MsgAPI;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.messaging.MsgApiRest;
import com.lorsatec.android.restapi.messaging.RestRequestGetMessagesById;
import com.lorsatec.android.restapi.messaging.parsers.MessageInfo.MessageType;
import com.lorsatec.android.utils.AnalyticsTracker;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.contacts.ContactChooserDialog;
import com.ixlevan.android.contacts.ContactChooserDialog.ChooserListener;
import com.ixlevan.android.contacts.ContactEditActivity;
import com.ixlevan.android.contacts.ContactProxyProvider;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.MatchedContact;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.NumberRecord2;
import com.ixlevan.android.contacts.PersonalFavorites;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.Contact.ContactField;
import com.ixlevan.android.contacts.device.Contact.ContactType;
import com.ixlevan.android.contacts.device.ContactConverter;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.contacts.device.ContactStore;
import com.ixlevan.android.contacts.device.DeviceContact;
import com.ixlevan.android.contacts.data.model.DeviceFavorites;
import com.ixlevan.android.contacts.device.PersonalContact;
import com.ixlevan.android.contacts.device.PersonalFavorites2;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.pdfviewer.PDFPreviewActivity;
import com.ixlevan.android.provider.DatabaseTables.TranscriptionStatus;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.AttachmentUtils;
import com.ixlevan.android.utils.AttachmentUtils.AttachmentType;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.FeatureUtils;
import com.ixlevan.android.utils.FileHelper;
import com.ixlevan.android.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Holds only static helpers and the nested MigrateTask and DeleteCallback types; its static fields
 * are all final, so it keeps no changing state of its own.
 */
public class MessageUtils {

    private static final String TAG = "[RC]MessageUtils";

    /**
     * The order is fixed: updateDuration reads these values by index 0 to 3.
     */
    private static final String[] attachmentProjection = new String[]{
            "MsgType",
            "file_path",
            "duration_synchronized",
            "FileExt"
    };
    private static final String[] idProjection = new String[]{"MsgID"};

    /**
     * Builds the stored file path from the message id and extension and passes it as both
     * "filePath" and "originalFilePath". It starts PDFPreviewActivity with request code 1, so the
     * caller's onActivityResult sees the result under code 1. The file's existence is not checked
     * here.
     */
    public static void showPdfPreview(MessageRecord message, Activity activity) {

        final File file = new File(FileHelper.getMessageFilePath(activity, String.valueOf(message.msgId), message.fileExtension));
        Intent intent = new Intent(activity, PDFPreviewActivity.class);
        intent.putExtra("filePath", file.getAbsolutePath());
        intent.putExtra("originalFilePath", file.getAbsolutePath());
        intent.putExtra("messageId", message.msgId);
        activity.startActivityForResult(intent, 1);
    }

    /**
     * Show a confirmation dialog before deletion message
     */
    public static void confirmDeleteMessage(final Activity activity, final MessageRecord message,
            final DeleteCallback callback) {

        // Connectivity is checked twice, here before any dialog and again in the confirm click,
        // because it can change while the dialog is open; the click also refuses offline mode.
        if (FeatureUtils.isNetworkAvailable()) {
            Logger3.info(TAG, "User: Delete: Network error dialog");
            final int resId;
            // SMS and pager messages are deleted as whole conversations further down, so they get
            // the text-message wording; every other type gets the generic wording.
            final boolean isTextMsg =
                    (message.messageType == MessageType.SMS || message.messageType == MessageType.PAGER);
            if (isTextMsg) {
                resId = R.string.text_msg_del_confirmation;
            } else {
                resId = R.string.msg_del_confirmation;
            }
            AppAlertDialog.createKeyBlockingBuilder(activity)
                    .setTitle(R.string.delete)
                    .setMessage(resId)
                    .setIcon(R.drawable.symbol_exclamation)
                    .setPositiveButton(R.string.dialog_btn_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!FeatureUtils.isInOfflineMode(activity)
                                    && FeatureUtils.isNetworkAvailable()) {
                                // onBeforeDelete runs on the UI thread before the worker thread
                                // starts, so the caller can react before any row changes.
                                if (callback != null) {
                                    callback.onBeforeDelete();
                                }
                                deleteMessageWithProgress(activity, message, callback);
                            } else {
                                createOfflineDeleteDialog(activity).show();
                            }
                        }
                    })
                    .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                        // Cancel needs no work of its own: an AlertDialog button closes the dialog
                        // after its listener returns.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
        } else {
            createOfflineDeleteDialog(activity).show();
        }
    }

    /**
     * Builds but does not show the error dialog used whenever a delete is tried offline or without
     * network; callers call show() themselves.
     */
    private static Dialog createOfflineDeleteDialog(final Activity activity) {
        return AppAlertDialog.createKeyBlockingBuilder(activity)
                .setTitle(R.string.error_code_alert_title)
                .setMessage(R.string.offline_mode_alerttext_delmsg)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * Shows a progress dialog, then deletes on a new thread; a handler dismisses the dialog 500 ms
     * after the thread ends. The Handler is built with the no-argument constructor, so it binds to
     * the calling thread's Looper; the caller must therefore be on a Looper thread, in practice
     * the UI thread that also shows the dialog.
     */
    static void deleteMessageWithProgress(final Activity activity, final MessageRecord message,
            final DeleteCallback callbacks) {
        final ProgressDialog progressDialog = new ProgressDialog(activity);
        progressDialog.setOwnerActivity(activity);
        progressDialog.setMessage(activity.getResources().getString(R.string.landt_deleting_log));
        progressDialog.setTitle(activity.getResources().getString(R.string.landt_collecting_log_message));
        progressDialog.show();
        // Only what == 1 is acted on; dismissal sits in a try so a dialog whose window is already
        // gone is only logged instead of crashing.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    try {
                        if (progressDialog.getOwnerActivity() != null && progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Throwable e) {
                        Logger3.errorWithStack(TAG, "deleteRestMessage progressDialog.dismiss-fail: " + e.toString(), e);
                    }
                }
            }
        };

        Thread deleteMsgThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Text messages skip the single-row marking: deleteConversation handles every
                    // message with the same conversation id, then the conversation's drafts are
                    // removed. The finally block still posts the dismiss message after this
                    // return.
                    if (MessageType.SMS.equals(message.messageType) || MessageType.PAGER
                            .equals(message.messageType)) {
                        deleteConversation(activity, message.conversationId);
                        MessageDraftUtils.getInstance()
                                .deleteConversationDrafts(activity, message.conversationId);
                        return;
                    }

                    // The row is marked as being deleted before the network call, so any query
                    // that filters on REST_availability <> 10 drops it at once. The update matches
                    // the local _id (rowId), while the API call below uses the server msgId.
                    ContentValues values = new ContentValues();
                    values.put("REST_availability", 10);

                    values.put("locally_deleted", 1);
                    activity.getContentResolver().update(UriHelper.buildProviderUriForMailbox("messages",
                            UserSettings.getInstanceFor(activity).getCurrentMailboxId()),
                            values,
                            "_id = ?",
                            new String[]{String.valueOf(message.rowId)});
                    boolean success = MsgAPI.getInstance().deleteMessage(activity, message.msgId).success;

                    // A failed API result resets both marks to 0 so the message shows again; an
                    // exception thrown by the call skips this reset and is only logged.
                    if (!success) {
                        values.put("REST_availability", 0);
                        values.put("locally_deleted", 0);
                        activity.getContentResolver().update(UriHelper.buildProviderUriForMailbox("messages",
                                UserSettings.getInstanceFor(activity).getCurrentMailboxId()),
                                values,
                                "_id = ?",
                                new String[]{String.valueOf(message.rowId)});
                    }
                } catch (Throwable e) {
                    Logger3.errorWithStack(TAG, "deleteRestMessage new-thread-run failed: " + e.toString(), e);
                } finally {
                    if (handler != null) {
                        // Posted from finally so the dialog is dismissed after success, failure or
                        // an exception alike, 500 ms after the work ends.
                        handler.sendEmptyMessageDelayed(1, 500);
                    }
                }
            }
        }, "MSG:deleteSMSMessage");
        deleteMsgThread.start();
    }

    /**
     * Same delete sequence as deleteMessageWithProgress but with no dialog, handler or callback,
     * so any Context is enough and nothing has to be dismissed afterwards.
     */
    public static void deleteMessageInBackground(final Context activity, final MessageRecord message) {
        Thread deleteMsgThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if (MessageType.SMS.equals(message.messageType) || MessageType.PAGER
                        .equals(message.messageType)) {
                    deleteConversation(activity, message.conversationId);
                    MessageDraftUtils.getInstance()
                            .deleteConversationDrafts(activity, message.conversationId);
                    return;
                }
                // The row is matched by its local _id, while the API call below is made with the
                // server msgId.
                final String where = "_id = " + message.rowId;
                final ContentValues values = new ContentValues();
                // Mark it as being deleted first.
                values.put("REST_availability", 10);

                values.put("locally_deleted", 1);
                activity.getContentResolver().update(UriHelper.buildProviderUriForMailbox("messages",
                        UserSettings.getInstanceFor(activity).getCurrentMailboxId()), values, where,
                        null);
                boolean success = MsgAPI.getInstance().deleteMessage(activity, message.msgId).success;

                // A failed API result resets both marks so the message is listed again.
                if (!success) {
                    values.put("REST_availability", 0);
                    values.put("locally_deleted", 0);
                    activity.getContentResolver().update(UriHelper.buildProviderUriForMailbox("messages",
                            UserSettings.getInstanceFor(activity).getCurrentMailboxId()), values, where,
                            null);
                }

            }
        }, "MSG:deleteSMSMessage");
        deleteMsgThread.start();
    }

    /**
     * Execute forward fax of the message.
     * <p>
     * The method checks if fax was downloaded to internal storage and calls
     * {@link MessageUtils#forwardByEmail(android.app.Activity, MessageRecord)}.
     * <p>
     * If file doesn't exist on internal storage it checks for existence on external
     * storage and migrates the file to internal storage in async task.
     *
     * @param message message item to forward
     */
    public static void forwardMessage(Activity context, MessageRecord message, Handler mHandler, int messageType) {
        // Only faxes are looked for on disk here; every other type goes straight to
        // forwardByEmail, which shows the file-not-found alert if the file is missing.
        if (message.messageType.getValue() == MessageType.FAX.getValue()) {

            String internalPath = FileUtils.buildFileName(FileUtils.getInternalUserDirPath(context),
                    String.valueOf(message.msgId),
                    message.fileExtension);

            String externalPath = FileUtils.buildFileName(FileUtils.getExternalUserDirPath(context),
                    String.valueOf(message.msgId),
                    message.fileExtension);

            // An internal copy is forwarded at once; an external copy is first moved to internal
            // storage by MigrateTask, which then forwards or notifies mHandler. If neither file
            // exists, nothing happens and no alert is shown.
            if (FileUtils.fileExists(internalPath)) {
                forwardByEmail(context, message);

            } else if (FileUtils.fileExists(externalPath)) {
                MigrateTask migrateTask = new MigrateTask(context, mHandler, message, messageType);
                // Argument order matters: MigrateTask reads params[0] as the destination and
                // params[1] as the source.
                migrateTask.execute(new File(internalPath), new File(externalPath));
            }
        } else {
            forwardByEmail(context, message);
        }
    }

    /**
     * Execute forward by email process
     *
     * @param message message to forward
     */
    public static void forwardByEmail(Activity activity, MessageRecord message) {
        // The path comes from FileHelper; the existence check below is the only guard before the
        // share chooser opens.
        String filePath = FileHelper.getMessageFilePath(activity,
                String.valueOf(message.msgId),
                message.fileExtension);

        File file = new File(filePath);

        if (!file.exists()) {
            Logger3.error(TAG, "userActionForwardMSG file failed, file is null or not exists.");
            showFileNotFound(activity);
        } else {
            Logger3.info(TAG, "Forward: Start email client");
            // Analytics events are logged only for fax and voice messages; other types are shared
            // without an event.
            if (message.messageType.equals(MessageType.FAX)) {
                FlurryEvents.logEventWithNamedParam("Forward Fax", "Way of Sending Fax", "Send as Email");
            } else if (message.messageType.equals(MessageType.VOICE)) {
                FlurryEvents.logEventWithDefaults("Forward Voicemail by Email");
            }

            // Faxes are shared as PDF; every other type, voice included, is shared as MPEG audio.
            String mimeType = (message.messageType == MessageType.FAX) ? "application/pdf" : "audio/mpeg";
            shareFile(activity, file.getAbsolutePath(), mimeType);
        }
    }

    /**
     * Copies a message file from external to internal storage behind a progress dialog, then
     * forwards the message or notifies a handler. It needs an Activity because onPreExecute shows
     * a dialog on it. AsyncTask runs onPreExecute and onPostExecute on the UI thread and
     * doInBackground on a worker, so the dialog is created and dismissed on the UI thread while
     * the copy runs off it.
     */
    public static class MigrateTask extends AsyncTask<File, Void, Void> {

        private Activity activity;
        private Handler handler;
        private MessageRecord message;
        /**
         * The what value posted to the handler; when there is no handler, the value 10 alone makes
         * finishMigration forward by email.
         */
        private int messageWhat;

        private ProgressDialog progressDialog;

        public MigrateTask(Activity activity, Handler handler, MessageRecord message, int messageWhat) {
            this.activity = activity;
            this.handler = handler;
            this.message = message;
            this.messageWhat = messageWhat;
        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(activity.getString(R.string.settings_fetch_url_wait));
            progressDialog.show();

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(File... params) {
            return copyFile(params);
        }

        /**
         * params[0] is the destination and params[1] the source. The source is deleted only after
         * the copy returns without an IOException, so a failed copy leaves the external file in
         * place. Returns null always, as the Void result type requires.
         */
        protected Void copyFile(File... params) {
            File sourceFile = params[0];
            File fileFrom = params[1];
            try {
                com.ixlevan.android.encryption.StreamUtils.copyFile(fileFrom, sourceFile);
                FileUtils.deleteFile(fileFrom.getPath());
            } catch (IOException e) {
                e.printStackTrace();
                Logger3.error(TAG, "MigrateTask copy file failed:" + e.getMessage());
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            finishMigration(aVoid);
        }

        /**
         * Picks the follow-up: no handler with messageWhat 10 forwards by email, a handler gets
         * sendEmptyMessage(messageWhat) whether or not the copy worked, and no handler with any
         * other value only dismisses the dialog. Example: forwardMessage(activity, msg, null, 10)
         * ends in the email share once the copy finishes.
         */
        protected void finishMigration(Void aVoid) {
            progressDialog.dismiss();
            if (handler == null && messageWhat == 10) {
                forwardByEmail(activity, message);
            } else if (handler != null) {
                handler.sendEmptyMessage(messageWhat);
            }
        }
    }

    /**
     * Shows the file-not-found alert with resource strings for both title and text.
     */
    public static void showFileNotFound(Activity activity) {
        showAlert(activity, activity.getResources().getString(R.string.file_not_found), activity.getResources().getString(R.string.file_not_found_in_device));
    }

    /**
     * Builds a key-blocking alert with a single OK button that dismisses it and shows it at once,
     * so the context must be one that can host a dialog, such as an Activity.
     */
    public static void showAlert(Context context, String title, String message) {
        AppAlertDialog.createKeyBlockingBuilder(context)
                .setTitle(title)
                .setIcon(R.drawable.symbol_exclamation)
                .setMessage(message)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create()
                .show();
    }

    /**
     * Calls back the sender of the message, letting the user choose a number when the contact has several.
     */
    public static boolean callBackMessageSender(Context context, RingOutAgent ringOutAgent, final MessageRecord message, Cursor cursor, final String callFrom) {
        // Set before any branch so direct calls carry callFrom; the chooser listeners build their
        // own RingOutAgent and set callFrom on it again.
        ringOutAgent.setCallFrom(callFrom);
        if (!message.isValidNumber) {
            AppAlertDialog.createKeyBlockingBuilder(context)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.messageview_btnmsg_callback)
                    .setIcon(R.drawable.symbol_information)
                    .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            return false;
        } else {

            // Column 20 holds a ContactType ordinal; an out-of-range value throws, is logged, and
            // leaves UNKNOW, which sends the flow to the direct call at the end.
            ContactType contactType = ContactType.UNKNOW;
            try {
                contactType = ContactType.values()[cursor.getInt(20)];
            } catch (Throwable e) {
                Logger3.error(TAG, "callback, to contact type error=" + e.toString());
            }
            // Column 21 is read even when unused; only the device-contact branch passes it on.
            int deviceContactId = cursor.getInt(21);
            // a valid number, matched to a personal or device contact
            if (cursor.getLong(19) > 0
                    && (contactType == ContactType.CLOUD_PERSONAL || contactType == ContactType.DEVICE)) {

                if (contactType != ContactType.DEVICE) {
                    // Cloud personal contact
                    ContactField contactField = new ContactField();
                    // Cloud personal contacts are looked up by the sender's E.164 number, and only
                    // the first match is used.
                    List<Contact> contacts = ContactManager.getInstance().findContacts(ContactType.CLOUD_PERSONAL,
                            message.phoneNumber.getE164(), contactField, true);
                    PersonalContact cloudContactWrapper = null;
                    if (null != contacts && contacts.size() > 0) {
                        cloudContactWrapper = (PersonalContact) contacts.get(0);
                    }

                    List<NumberRecord2> records = new ArrayList<NumberRecord2>();
                    if (null != cloudContactWrapper) {
                        List<NumberRecord2> numbers = cloudContactWrapper.getNumberRecords(context);
                        if (numbers != null && !numbers.isEmpty()) {
                            records.addAll(numbers);
                        }
                    }

                    List<NumberRecord2> list = new ArrayList<NumberRecord2>();

                    // Moves the number equal to the sender's local canonical form to the front,
                    // followed by the contact's other numbers. The break right after remove is
                    // required: continuing the for-each after changing the list would throw
                    // ConcurrentModificationException. If no number matches, the list stays empty
                    // and the sender is called directly. Example: numbers A, B, C with the message
                    // from B give B, A, C.
                    for (NumberRecord2 numberRecord : records) {
                        if (message.phoneNumber.getLocalCanonical().equals(numberRecord.parser.getLocalCanonical())) {
                            list.add(0, numberRecord);
                            records.remove(numberRecord);
                            list.addAll(records);
                            break;
                        }
                    }

                    // A chooser appears only when the reordered list has more than one entry; a
                    // single matching number is called directly.
                    if (list.size() > 1) {
                        // Show the dialog to choose the phone number
                        ChooserListener listener = new ChooserListener() {
                            @Override
                            public void onSelected(Activity activity, NumberRecord2 number) {
                                RingOutAgent ringOutAgent = new RingOutAgent(activity);
                                ringOutAgent.setCallFrom(callFrom);
                                // The selected entry is dialed from its original text, not its
                                // E.164 form, and the method has already returned false by this
                                // time.
                                ringOutAgent.call(number.parser.getOriginal(), message.displayName, null);
                            }
                        };

                        ContactChooserDialog dialog = new ContactChooserDialog((Activity) context, list, listener);
                        dialog.show();
                        return false;
                    } else {
                        return ringOutAgent.call(message.phoneNumber.getE164(), message.displayName);
                    }
                } else {
                    // The device contact is loaded by the id from column 21; when none is found,
                    // the sender's number is called directly.
                    DeviceContact deviceContactWrapper = (DeviceContact) ContactManager.getInstance()
                            .loadContactWrapperById(
                                    ContactType.DEVICE, deviceContactId,
                                    true);
                    if (deviceContactWrapper != null) {
                        List<NumberRecord2> records = ContactProxyProvider.getProxy()
                                .getEntries(context, deviceContactId);
                        List<NumberRecord2> list = new ArrayList<NumberRecord2>();

                        // Same reordering as the cloud branch: the matching number first, break
                        // right after the list change, empty list when nothing matches.
                        for (NumberRecord2 numberRecord : records) {
                            if (message.phoneNumber.getLocalCanonical().equals(numberRecord.parser.getLocalCanonical())) {
                                list.add(0, numberRecord);
                                records.remove(numberRecord);
                                list.addAll(records);
                                break;
                            }
                        }

                        if (list.size() > 1) {
                            // Show the dialog to choose the phone number
                            ChooserListener listener = new ChooserListener() {
                                @Override
                                public void onSelected(Activity activity, NumberRecord2 number) {
                                    RingOutAgent ringOutAgent = new RingOutAgent(activity);
                                    ringOutAgent.setCallFrom(callFrom);
                                    ringOutAgent.call(number.parser.getOriginal(), message.displayName, null);
                                }
                            };

                            ContactChooserDialog dialog = new ContactChooserDialog((Activity) context, list, listener);
                            // The dialog is built before this check but shown only when the
                            // activity is still alive and not finishing; false is returned either
                            // way, so no call is placed in that case.
                            if (context == null || ((Activity) context).isFinishing()) {
                                Logger3.verbose(TAG, "The MessageDetailActivity is finished, hence, phone number select dialog cannot pop up");
                            } else {
                                dialog.show();
                            }
                            return false;
                        } else {
                            return ringOutAgent.call(message.phoneNumber.getE164(), message.displayName);
                        }
                    } else {
                        return ringOutAgent.call(message.phoneNumber.getE164(), message.displayName);
                    }
                }
            } else {
                return ringOutAgent.call(message.phoneNumber.getE164(), message.displayName);
            }
        }
    }

    /**
     * Lets the caller react just before a delete starts; confirmDeleteMessage calls it on the UI
     * thread, only after the user confirms while online.
     */
    public interface DeleteCallback {
        public void onBeforeDelete();
    }

    // ------ Message Details -------------
    // ------------------------------------

    public static void startNewContactFromMessage(final Activity activity, final MessageRecord message, final MatchedContact matchedContact) {
        // Does nothing unless the contact is marked matched; a missing editor activity is only
        // logged.
        if (matchedContact.isMatched) {
            try {
                ContactEditActivity.startNewContact(activity, message.displayName, 2, matchedContact.displayName);

            } catch (ActivityNotFoundException e) {
                Logger3.errorWithStack(TAG, "create new contact start activity error: ", e);
            }
        }
    }

    /**
     * Tracks the analytics event, then hands ContactConverter option 3 for fax messages and 1 for
     * any other type or a null message. Nothing happens when the contact is not matched.
     */
    public static void addToExistingContact(final Activity activity, final MessageRecord message, final MatchedContact matchedContact) {
        if (matchedContact.isMatched) {
            AnalyticsTracker
                    .trackAddToExistingContact("Add to Existing Contact in Context Menu of Messages", "Phone Number");
            int addNumberOption = message != null && message.messageType == MessageType.FAX ?
                    3 : 1;
            ContactConverter
                    .addToExistingContact(activity, addNumberOption, matchedContact.displayName);
        }
    }

    /**
     * A primary contact that is not yet a favorite is marked favorite in the store that fits its
     * source type; a non-primary matched contact gets a dialog offering a new contact or adding to
     * an existing one. A primary contact that is already a favorite is left alone here, and
     * handleFavoriteAction removes it. Source types other than the three cases fall through the
     * switch with no change.
     */
    public static void handleContactMenu(final Activity activity, final MessageRecord message, final MatchedContact contact) {
        if (contact.isPrimary) {
            // if not favorite, add to favorites
            if (!PersonalFavorites.isFavorite(contact.recordId, contact.sourceType, activity)) {
                switch (contact.sourceType) {
                    case CLOUD_COMPANY: {
                        // Company favorites are keyed by createdAt, with the stored favorite id
                        // looked up through getFavoriteId.
                        PersonalFavorites2.setFavorite(activity, contact.createdAt,
                                PersonalFavorites2.getFavoriteId(activity, contact.createdAt), true);
                        break;
                    }
                    case CLOUD_PERSONAL: {
                        ContactStore.updateFavorite(activity, contact.recordId, true);
                        break;
                    }
                    case DEVICE: {
                        DeviceFavorites.setFavorite(activity, contact.recordId, true);
                        break;
                    }

                }

            }

        } else if (contact.isMatched) {
            // offer to create a new contact or add to an existing one
            final Resources res = activity.getResources();
            CharSequence[] items = {
                    res.getString(R.string.messageview_menu_add_to_contacts_new),
                    res.getString(R.string.messageview_menu_add_to_existing)};

            AlertDialog.Builder builder = AppAlertDialog.createKeyBlockingBuilder(activity);
            builder.setTitle(res.getString(R.string.messageview_menu_first_create_contact_prompt));
            builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Index 0 is the first item, create new contact; any other index adds to an
                    // existing contact, matching the order of items.
                    if (which == 0) {
                        startNewContactFromMessage(activity, message, contact);
                    } else {
                        addToExistingContact(activity, message, contact);
                    }
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Reverse of the favorite branch of handleContactMenu: clears the favorite flag only when the
     * contact is primary and currently a favorite, using the same store for each source type;
     * other cases change nothing.
     */
    public static void handleFavoriteAction(final Activity activity, final MatchedContact contact) {
        if (contact.isPrimary
                && PersonalFavorites.isFavorite(contact.recordId, contact.sourceType, activity)) {
            switch (contact.sourceType) {
                case CLOUD_COMPANY: {
                    PersonalFavorites2.setFavorite(activity, contact.createdAt,
                            PersonalFavorites2.getFavoriteId(activity, contact.createdAt), false);
                    break;
                }
                case CLOUD_PERSONAL: {
                    ContactStore.updateFavorite(activity, contact.recordId, false);
                    break;
                }
                case DEVICE: {
                    DeviceFavorites.setFavorite(activity, contact.recordId, false);
                    break;
                }

            }
        }
    }

    /**
     * Returns the first row matching MsgID as strings in projection order, or null when no row
     * matches or the query returns no cursor. A null projection returns every column in the
     * provider's order. Each value is read with getString, so numbers come back as text and SQL
     * NULLs as null entries. The cursor is closed on both paths.
     */
    public static String[] readMessageFields(Context context, long msgId, String[] projection) {
        if (SharedState.debugEnabled) {
            ReleaseLogger.info(TAG, "readMessageFieldsFromDb(msgId = " + msgId + ")...");
        }
        String[] values = null;
        if (projection == null) {
            Logger3.warn(TAG, "readMessageFieldsFromDb(): projection is NULL; query all columns");
        }

        Cursor message = context.getContentResolver().query(
                UriHelper.buildProviderUriForMailbox("messages",
                        UserSettings.getInstanceFor(context).getCurrentMailboxId()),
                projection, "MsgID=" + msgId, null, null);
        if (message != null && message.moveToFirst()) {
            int columnsCount = message.getColumnCount();
            values = new String[columnsCount];
            for (int i = 0; i < columnsCount; i++) {
                values[i] = message.getString(i);
            }
            message.close();
        } else {
            Logger3.error(TAG, "readMessageFieldsFromDb(): empty cursor; return null");
            if (message != null) {
                message.close();
            }
        }

        return values;
    }

    /**
     * Returns null when no row matches; a matching row whose column is NULL also yields null.
     */
    public static String readMessageField(Context context, long msgId, String columnName) {
        String[] fields = null;
        fields = readMessageFields(context, msgId, new String[]{columnName});
        if (fields == null || fields.length == 0) {
            return null;
        }
        return fields[0];
    }

    /**
     * Returns -1 when the row is missing or the value is null, empty or not an integer, so a
     * stored -1 cannot be told apart from a missing value. Example: "12" gives 12, "abc" gives -1.
     */
    public static int readMessageIntField(Context context, long msgId, String columnName) {
        int result = -1;
        String value = readMessageField(context, msgId, columnName);
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Integer.parseInt(value);
            } catch (NumberFormatException e) {
            }
        }
        return result;
    }

    /**
     * Same rules as readMessageIntField for longs: -1 for a missing row, an empty value or
     * unparseable text.
     */
    public static long readMessageLongField(Context context, long msgId, String columnName) {
        long result = -1;
        String value = readMessageField(context, msgId, columnName);
        if (!TextUtils.isEmpty(value)) {
            try {
                result = Long.parseLong(value);
            } catch (NumberFormatException e) {
            }
        }
        return result;
    }

    /**
     * Writes the value as text to the row matching MsgID and returns whatever
     * RcmProviderHelper.updateRowsByColumn returns.
     */
    public static int updateMessageField(Context context, long msgId, String columnName, String value) {
        return RcmProviderHelper.updateRowsByColumn(context, "messages", columnName,
                value, "MsgID=" + msgId);
    }

    public static int updateMessageIntField(Context context, long msgId, String columnName, int value) {
        return updateMessageField(context, msgId, columnName, String.valueOf(value));
    }

    /**
     * Fills in a voice message's duration from its local audio file. Type, path, sync flag and
     * extension are read through attachmentProjection by index; only voice messages whose
     * duration_synchronized value passes isDurationNeeded are measured, and a file that cannot be
     * measured (-1) writes nothing.
     */
    public static void updateDuration(Context context, long messageId) {
        if (SharedState.debugEnabled) {
            ReleaseLogger.info(TAG, "updateDuration(msgId = " + messageId + ")...");
        }

        String duration = null;
        int messageType = 0;
        int durated = 0;
        String[] msgVars = readMessageFields(context, messageId, attachmentProjection);
        if (msgVars == null || msgVars.length == 0) {
            Logger3.warn(TAG, "updateDuration(): no data from DB; return");
            return;
        }
        // The FileExt column wins; when it is null, the text after the last dot of file_path is
        // used, e.g. ".../123.mp3" gives "mp3". A path with no dot splits into one element, the
        // whole path, which then becomes the extension.
        String extension = msgVars[3];
        String fileLocalePath = msgVars[1];
        if (fileLocalePath != null) {
            String[] fileList = fileLocalePath.split("\\.");
            int nLen = fileList.length;
            if (nLen > 0 && extension == null) {
                extension = fileLocalePath.split("\\.")[nLen - 1];
            }
        }

        // A null or unparseable type leaves messageType at its default of 0.
        try {
            if (msgVars[0] != null) {
                messageType = Integer.parseInt(msgVars[0]);
            }
        } catch (NumberFormatException e) {
            Logger3.errorWithStack(TAG, "Exception parsing message attributes [1]", e);
        }
        try {
            // A null or unparseable sync flag leaves durated at 0, which isDurationNeeded accepts.
            if (msgVars[2] != null) {
                durated = Integer.parseInt(msgVars[2]);
            }
        } catch (NumberFormatException e) {
            Logger3.errorWithStack(TAG, "Exception parsing message attributes []", e);
        }
        if (messageType == MessageType.VOICE.getValue() && isDurationNeeded(durated)) {
            String filename = FileHelper.getMessageFilePath(context, String.valueOf(messageId), extension);
            int sec = getAudioDuration(filename);
            if (sec != -1) {
                duration = String.valueOf(sec);
                writeDuration(context, messageId, duration, durated);

            }
        }
    }

    /**
     * Writes Duration for the MsgID row and, only when that update changed at least one row, sets
     * duration_synchronized to 1 in a second update. With a null duration this method writes
     * nothing. Any exception is logged as a warning and swallowed.
     */
    public static void writeDuration(Context ctx, long msgId, String duration, int syncStatus) {
        int updateCount = -1;
        try {
            long currentUserId = UserSettings.getInstanceFor(ctx).getCurrentMailboxId();
            String whereClause = "MsgID=" + msgId;
            ContentValues values = new ContentValues();
            if (duration != null) {
                syncStatus = 1;
                values.put("Duration", duration);
                updateCount = ctx.getContentResolver().update(
                        UriHelper.buildProviderUriForMailbox("messages", currentUserId),
                        values, whereClause, null);
            } else {
                syncStatus = syncStatus - 1;
            }

            if (updateCount > 0) {
                ContentValues updatedValue = new ContentValues();
                updatedValue.put("duration_synchronized", syncStatus);
                ctx.getContentResolver().update(
                        UriHelper.buildProviderUriForMailbox("messages", currentUserId),
                        updatedValue, whereClause, null);
            }
        } catch (Exception e) {
            Logger3.warn(TAG, "writing to store error");
        }

    }

    /**
     * True only for 0, -1 and -2; positive values and -3 or lower return false. Example: 1 gives
     * false, -2 gives true.
     */
    static boolean isDurationNeeded(int durated) {
        return durated <= 0 && durated > -3;
    }

    public static void updateReadStatus(Context context, long msgId, int isRead) {
        // Status is stored inverted: isRead 1 writes 0 and any other value writes 1, keyed by
        // MsgID.
        updateMessageIntField(context, msgId, "Status", isRead == 1 ? 0 : 1);
    }

    static void updateStatusByRecord(Context context, long recordId, int isRead) {
        // Same inverted Status write as updateReadStatus, keyed by the local _id instead of MsgID.
        RcmProviderHelper.updateRowsByColumn(context, "messages", "Status",
                String.valueOf(isRead == 1 ? 0 : 1), "_id=" + recordId);
    }

    /**
     * where is a comma-separated list of _id values spliced into an IN clause, e.g. "3,7,9"
     * becomes "_id in (3,7,9)"; the inverted Status value goes to every listed row.
     */
    static void updateStatusByIds(Context ctx, String where, int isRead) {
        int read = isRead == 1 ? 0 : 1;
        ContentValues values = new ContentValues();
        values.put("Status", String.valueOf(read));
        ctx.getContentResolver()
                .update(UriHelper.buildProviderUriForMailbox("messages",
                        UserSettings.getInstanceFor(ctx).getCurrentMailboxId()), values,
                        "_id in (" + where + ")", null);
    }

    /**
     * Writes sync_status for the MsgID row through the "load_messages_body" URI of the current
     * mailbox.
     */
    public static void updateSyncStatus(Context context, long messageId, int status, boolean fromMessageView) {
        ContentResolver cr = context.getContentResolver();
        long currentUserId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        ContentValues contentValues = new ContentValues();
        contentValues.put("sync_status", status);
        cr.update(UriHelper.buildProviderUriForMailbox("load_messages_body", currentUserId), contentValues, "MsgID = ? ", new
                String[]{String.valueOf(messageId)});
    }

    /**
     * Writes REST_transcription_sync_status for the MsgID row through the same
     * "load_messages_body" URI, taking the mailbox from UserSettings.getInstance().
     */
    public static void updateTranscriptionSyncStatus(Context context, long messageId, int status) {
        ContentResolver cr = context.getContentResolver();
        long currentUserId = UserSettings.getInstance().getCurrentMailboxId();
        ContentValues contentValues = new ContentValues();
        contentValues.put("REST_transcription_sync_status", status);
        cr.update(UriHelper.buildProviderUriForMailbox("load_messages_body", currentUserId), contentValues, "MsgID = ?", new String[]{String.valueOf(messageId)});
    }

    /**
     * Ids are queried before the rows are marked because the query skips rows whose
     * REST_availability is already 10; marking first would find no ids and send no delete
     * requests. For the same reason, messages already marked are not sent again on a repeated
     * call.
     */
    static void deleteConversation(Context ctx, long conversationId) {

        Uri uri = UriHelper.buildProviderUriForMailbox("messages",
                UserSettings.getInstanceFor(ctx).getCurrentMailboxId());

        LinkedList<Long> messageIds = new LinkedList<Long>();
        Cursor cr = null;

        try {
            cr = ctx.getContentResolver().query(uri,
                    new String[]{"MsgID"},
                    "REST_conversationId = ? AND REST_availability <> 10",
                    new String[]{"" + conversationId},
                    null);

            // On a fresh cursor moveToNext moves to the first row, so the do-while starts from it.
            if (cr != null && cr.moveToNext()) {
                // get message ids
                do {
                    long msgId = cr.getLong(0);
                    messageIds.add(Long.valueOf(msgId));
                } while (cr.moveToNext());
            }
        } finally {
            if (cr != null && !cr.isClosed()) {
                cr.close();
            }
        }

        // mark conversation messages deleted
        markConversationDeleted(ctx, conversationId);

        // send delete requests in batch
        deleteMessagesBatched(ctx, messageIds);
    }

    /**
     * Fewer than 30 ids go out in one request with the whole list; otherwise the list is drained
     * from the head in chunks of 30. Example: 65 ids give 30, 30 and 5; exactly 30 give a single
     * chunk of 30. The batched path empties messageIds, while the single request leaves it
     * unchanged.
     */
    private static void deleteMessagesBatched(Context ctx, LinkedList<Long> messageIds) {
        if (!messageIds.isEmpty()) {
            if (messageIds.size() < 30) {
                MsgApiRest.getInstance().deleteMessage(ctx, messageIds);
            } else {

                // Collect batch.
                while (!messageIds.isEmpty()) {
                    ArrayList<Long> batch = new ArrayList<Long>(30);
                    for (int i = 0; i < 30 && !messageIds.isEmpty(); i++) {
                        batch.add(messageIds.remove());
                    }

                    if (!batch.isEmpty()) {
                        // Send delete requests.
                        MsgApiRest.getInstance().deleteMessage(ctx, batch);
                    }
                }
            }
        }
    }

    /**
     * Sets the same two flags as a single delete on every not-yet-marked message in the
     * conversation, in one update.
     */
    private static void markConversationDeleted(Context ctx, long conversationId) {
        ContentValues values = new ContentValues();
        values.put("REST_availability", 10);
        values.put("locally_deleted", 1);

        String where = "REST_conversationId = ? AND REST_availability <> 10";
        Uri uri = UriHelper.buildProviderUriForMailbox("messages",
                UserSettings.getInstanceFor(ctx).getCurrentMailboxId());

        // Mark messages in conversation deleted.
        ctx.getContentResolver().update(uri, values, where, new String[]{"" + conversationId});
    }

    /**
     * Updates the row addressed by msgId in the URI path, with no where clause, storing the
     * validity as 1 or 0 together with the normalized number. Any error is only logged.
     */
    public static void updateValidBind(Context context, long msgId, boolean isValidNumber, String normalizedNumber) {
        long currentUserId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        try {
            Uri uri = UriHelper.buildProviderUriForMailboxWithId("messages", currentUserId, msgId);
            ContentValues values = new ContentValues();
            values.put("FromPhone_isValidNumber", isValidNumber ? 1 : 0);
            values.put("FromPhone_normalizedNumber", normalizedNumber);
            context.getContentResolver().update(uri, values, null, null);

        } catch (Throwable e) {
            Logger3.error(TAG, "updateValidBind(), error : " + e);
        }
    }

    /**
     * Returns the length in whole seconds, truncated: 4999 ms gives 4. Returns -1 when any step
     * throws. The player reads the file through the stream's file descriptor, and the finally
     * block stops and releases the player and closes the stream on every path.
     */
    private static int getAudioDuration(String filename) {
        int sec = -1;
        FileInputStream fis = null;
        MediaPlayer objMediaPlayer = null;
        try {
            objMediaPlayer = new MediaPlayer();
            if (objMediaPlayer == null) {
                return sec;
            }
            objMediaPlayer.reset();
            File localFile = new File(filename);
            fis = new FileInputStream(localFile);
            objMediaPlayer.setDataSource(fis.getFD());
            objMediaPlayer.prepare();
            sec = objMediaPlayer.getDuration() / 1000;
        } catch (Throwable t) {
            Logger3.errorWithStack(TAG, "getDurationFromFile(), exception when getting audio duration file : " + filename, t);
        } finally {
            if (objMediaPlayer != null) {
                try {
                    objMediaPlayer.stop();
                    objMediaPlayer.release();
                } catch (Throwable t) {
                    Logger3.error(TAG, "getDurationFromFile().finally, exception when releasing resources");
                }
            }

            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                }
            }
        }
        return sec;
    }

    /**
     * Picks the display text by fixed column indices: 3 is the type, 25 the transcription status
     * and 30 the attachment flag, set when above 0. For type 20, an attachment selects column 27;
     * without one, status 0 selects 26 and any other status 27. Every other type gets column 8
     * when the status is 0 and column 10 otherwise. The result can be null.
     */
    public static String getMessageText(final Cursor cursor) {
        final int transcriptionStatus = cursor.getInt(25);
        final int message_type = cursor.getInt(3);
        final boolean hasAttachment = cursor.getInt(30) > 0;
        String text = "";
        if (message_type == 20) {
            if (hasAttachment) {
                text = cursor.getString(27);
            } else {
                text = transcriptionStatus == 0 ? cursor.getString(26) : cursor.getString(27);
            }
        } else {
            text = transcriptionStatus == 0 ? cursor.getString(8)
                    : cursor.getString(10);
        }
        return text;
    }

    /**
     * Requests from the server every message whose REST_transcription_status is Unknown or
     * "NotSet", in batches, opening a new authenticated session for each batch. When a session
     * cannot be made it stops, leaving the remaining ids unsent. The cursor is closed in finally
     * on every return.
     */
    public static void fetchTranscriptions(Context ctx, long msgId) {
        RestSession session;
        LinkedList<String> messageIdsBatch;
        StringBuilder messageIdsBatchString;
        final Uri uri = UriHelper
                .buildProviderUriForMailbox("messages",
                        UserSettings.getInstance().getCurrentMailboxId());
        Cursor cursor = null;
        try {
            cursor = ctx.getContentResolver().query(
                    uri, new String[]{"MsgID"}, "REST_transcription_status = ? OR "
                            + "REST_transcription_status = ? ",
                    new String[]{TranscriptionStatus.Unknown.name(), "NotSet"}, null);

            if (cursor != null && cursor.moveToFirst()) {
                // set batch
                messageIdsBatch = new LinkedList<String>();
                messageIdsBatchString = new StringBuilder();

                do {
                    // add to ids
                    final String messageId = cursor.getString(0);
                    // The batch string holds ids plus separating commas; with ten-character ids it
                    // has 11k-1 characters after k ids, so the first flush happens at k = 92, at
                    // 1011 characters.
                    messageIdsBatch.add(messageId);
                    messageIdsBatchString.append(messageId);

                    // Send request when the batch is full or the last row is reached
                    if (messageIdsBatchString.length() > 1000
                            || cursor.isLast()) {

                        session = RestSession.createSessionAndAuth();
                        if (session == null) {
                            return;
                        }
                        session.sendRequest(new RestRequestGetMessagesById(messageIdsBatch));
                        // After the request for the last row the method returns, skipping the
                        // loop's final moveToNext.
                        if (cursor.isLast()) {
                            return;
                        }
                        // New containers are made for the next batch, so the list already handed
                        // to the request is not changed afterwards.
                        messageIdsBatch = new LinkedList<String>();
                        messageIdsBatchString = new StringBuilder();
                    } else {
                        messageIdsBatchString.append(",");
                    }

                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static Intent createSmsIntent(Context context, String address, String text) {
        if (FeatureUtils.isSmsCapable(context)) {
            Uri uri = Uri.fromParts("smsto", address, null);
            final Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
            intent.putExtra("sms_body", text);

            if (DeviceUtils.isKitKatOrAbove()) {
                String defaultSmsPackage = Telephony.Sms.getDefaultSmsPackage(context);
                if (!TextUtils.isEmpty(defaultSmsPackage)) {
                    intent.setPackage(defaultSmsPackage);
                }
            }

            return intent;
        } else {
            return null;
        }
    }

    /**
     * A positive count is shown as text; zero or a negative count sets GONE, so the badge takes no
     * space.
     */
    public static void setBadgeCount(int count, TextView badgeTextView) {
        if (count > 0) {
            badgeTextView.setVisibility(View.VISIBLE);
            badgeTextView.setText(String.valueOf(count));
        } else {
            badgeTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Accessibility text by count: 0 uses the plain send label, 1 the single-photo label, and any
     * other value the plural label formatted with the count, e.g. 3.
     */
    public static void setSendDescription(View sendButton, int attachmentsCount) {
        Context context = sendButton.getContext();
        if (attachmentsCount == 0) {
            sendButton.setContentDescription(context.getString(R.string.accessibility_send));
        } else if (attachmentsCount == 1) {
            sendButton.setContentDescription(context.getString(R.string.accessibility_send_photo));
        } else {
            sendButton.setContentDescription(context.getString(R.string.accessibility_send_photos, attachmentsCount));
        }
    }

    /**
     * Reads the content types of the given MMS attachments and builds a summary
     * text from the attachment type and count.
     *
     * @param mmsAttachmentIds ids of the attachments
     * @return the summary text, or an empty string
     */
    public static String getMmsAttachmentSummary(String mmsAttachmentIds) {
        String summary = "";
        int count = 0;
        AttachmentType showType = null;
        if (null != mmsAttachmentIds && mmsAttachmentIds.length() > 0) {
            // The ids travel encoded in the URI, and the provider behind
            // "query_mms_attachments_by_att_ids" resolves them.
            Uri uri = UriHelper.buildMessageUriWithEncodedId("query_mms_attachments_by_att_ids",
                    mmsAttachmentIds);
            Cursor cursor = IxleVanApp.getAppContext().getContentResolver().query(uri, null, null, null, null);
            try {
                if (null != cursor && cursor.moveToFirst()) {
                    int typeIndex = cursor.getColumnIndex("CONTENT_TYPE");
                    do {
                        String contentType = cursor.getString(typeIndex);
                        AttachmentType currentShowType = AttachmentUtils.typeOfMime(contentType);
                        if (showType == null) {
                            showType = currentShowType;
                        } else {
                            if (showType != currentShowType) {
                                showType = AttachmentType.FILE;
                            }
                        }
                    } while (cursor.moveToNext());
                    count = cursor.getCount();

                }
            } catch (Exception e) {
                Logger3.error(TAG, "setMMSAttachmentMsg: Exception:" + e);
            } finally {
                if (null != cursor) {
                    cursor.close();
                }
            }
            Context context = IxleVanApp.getAppContext();
            if (null != showType) {
                switch (showType) {
                    case IMAGE: {
                        summary = context.getResources().getString(count > 1 ? R.string.message_attachment_images :
                                R.string.message_attachment_image, count);
                        break;
                    }
                    case FILE: {
                        summary = context.getResources().getString(count > 1 ? R.string.message_attachment_files :
                                R.string.message_attachment_file, count);
                        break;
                    }
                    case VIDEO: {
                        summary = context.getResources().getString(count > 1 ? R.string.message_attachment_videos :
                                R.string.message_attachment_video, count);
                        break;
                    }
                    case AUDIO: {
                        summary = context.getResources().getString(count > 1 ? R.string.message_attachment_audios :
                                R.string.message_attachment_audio, count);
                        break;
                    }
                    default: {
                        summary = "";
                        Logger3.error(TAG, "setMMSAttachmentMsg: unknown showType: " + showType);
                    }

                }
            } else {
                Logger3.error(TAG, "setMMSAttachmentMsg: showType is null");
            }
        } else {
            Logger3.error(TAG,
                    "setMMSAttachmentMsg: mmsAttachmentIds is null or length(mmsAttachmentIds) == 0");

        }
        return summary;
    }

    /**
     * Constructs common share intent and open standard share menu. The menu shows list of clients that can perform
     * this action.
     *
     * @param context
     * @param path
     * @param mimeType
     */
    public static void shareFile(Context context, String path, String mimeType) {

        // Opens the system share chooser with ACTION_SEND. The FileProvider authority used is the
        // package name, so the app's provider must be declared with that authority. The read-grant
        // flag lets the receiving app open the content URI. If building the URI throws, for
        // example for a file outside the provider's paths, only a warning is logged and the
        // chooser still opens, without a stream.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);

        Uri contentUri = null;

        try {
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            File file = new File(path);
            contentUri = FileProvider.getUriForFile(context, context.getPackageName(), new File(path));
            Logger3.verbose(TAG, "Attachement path[size=" + file.length() + "]: " + path);
            Logger3.verbose(TAG, "Attachement URI: " + contentUri.toString());
        } catch (Throwable t) {
            Logger3.warn(TAG, "Error: " + t.toString());
        }

        if (contentUri != null) {
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
        }

        shareIntent.setType(mimeType);

        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.message_share_to)));

    }
}
