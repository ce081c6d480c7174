/*
 * Collects logs into an archive on a worker thread and opens an e-mail with it attached, using
 * messages on one Handler to order the steps. startCollecting posts 1, which shows a progress
 * dialog and starts LogZipThread. The thread posts 2 with the archive path; 2 dismisses the dialog
 * and re-posts the path as 3. Step 3 picks recipients, subject and body and composes the mail.
 * sendFile enters at step 3 with a ready path, skipping collection and the dialog.
 */
package com.lorsatec.android.logging;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.ixlevan.android.R;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.utils.EmailComposer;
import com.lorsatec.android.logging.diagnostics.AppInfoReport;

/**
 * Collects the logs on a background thread and hands them to an e-mail composer.
 */

public class LogFilesSender  {
    private Handler handler;
    private ProgressDialog progressDialog;
    private Context context;

    private String[] recipients;
    private String subject;
    private String body;
    private CompletionListener listener;
    /**
     * Chooses between archiveRuntimeLogs and the user-initiated archiveLogs in the worker thread.
     */
    private boolean collectAll = false;


    LogZipThread sendThread;

    public interface CompletionListener {
        void onComplete();
    }

    public LogFilesSender(Context context) {
        this(context, null);
    }

    public LogFilesSender(Context context, CompletionListener listener) {
        if (context == null) {
            throw new IllegalArgumentException("context");
        }
        this.context = context;
        this.listener = listener;
        // The no-argument Handler binds to the constructing thread's Looper, so the sender must be
        // built on a thread with one. The main thread is needed, since the dialog is shown from
        // these messages.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    if (msg == null) {
                        return;
                    }

                    switch (msg.what) {
                        case 1: {

                            showProgress();

                            // If a collection is already showing its dialog, showProgress throws
                            // before this line. The catch below logs it, and no second thread
                            // starts.
                            sendThread = new LogZipThread(handler);
                            sendThread.start();

                        }
                        break;
                        case 2 : {
                            // The path is passed on as a separate message 3, so the dialog is
                            // dismissed before the e-mail is composed.
                            Message msg2 = handler.obtainMessage();
                            if (msg2 == null) {
                                return;
                            }

                            msg2.what = 3;
                            msg2.obj = msg.obj;
                            handler.sendMessage(msg2);

                            hideProgress();
                        }
                        break;
                        case 3 : {
                            String fileName = (String)msg.obj;

                            String[] r;
                            String s;
                            String b;

                            // The default feedback address, subject and app summary are used only
                            // when both subject and body are empty. Otherwise the caller's details
                            // are used, with null recipients becoming an empty array.
                            if (TextUtils.isEmpty(subject) &&
                                    TextUtils.isEmpty(body)) {
                                r = new String[]{
                                        context.getString(R.string.settings_about_feedback_email),
                                };
                                // The subject is filled in with the current mailbox id from the
                                // user settings.
                                s = context.getResources().getString(R.string.landt_email_subj,
                                        UserSettings.getInstanceFor(context).getCurrentMailboxId());

                                // Always add an app info summary.
                                b = AppInfoReport.buildDebugSummary(context);
                            } else {
                                r = recipients == null ? new String[]{} : recipients;
                                s = subject;
                                b = body;
                            }

                            EmailComposer emailComposer = new EmailComposer(context);
                            emailComposer.compose(r, s, b, fileName);


                            // The listener fires only on the e-mail path. If collection throws in
                            // the thread, message 2 is sent without a path, so the dialog closes
                            // and the e-mail is composed with no attachment.
                            if (listener != null) {
                                listener.onComplete();
                            }
                        }
                        break;
                    }
                } catch (Throwable err) {
                    Logger3.errorWithStack("[RC]LogFilesSender", " ", err);
                }
            }
        };
    }

    /**
     * Takes effect only if called before message 3 is handled.
     */
    public void setEmailDetails(String[] recipients, String subject, String body) {
        this.recipients = recipients;
        this.subject = subject;
        this.body = body;
    }

    public void setCollectAll(boolean value) {
        collectAll = value;
    }

    public void sendFile(String pathToZip) {
        // Goes straight to composing with an existing archive path.
        Message msg = handler.obtainMessage();

        msg.what = 3;
        msg.obj = pathToZip;
        handler.sendMessage(msg);
    }

    public void startCollecting() {
        Message msg = handler.obtainMessage();

        msg.what = 1;
        handler.sendMessage(msg);
    }

    private void showProgress() {
        // Guards against showing a second dialog while one is still tracked; hideProgress clears
        // the field.
        if (progressDialog != null) {
            throw new IllegalStateException("dialog should be null/ Trying to show in twice");
        }

        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getResources().getString(R.string.landt_collecting_log_message));
        progressDialog.show();
    }

    private void hideProgress() {
        if (progressDialog != null) {

            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private class LogZipThread extends Thread {

        Handler replyHandler;

        LogZipThread(Handler handler) {
            super("ZipThread");

            replyHandler = handler;
        }

        public void run() {
            try {

                String path = collectAll
                        ? LogManager.archiveRuntimeLogs()
                        : LogManager.archiveLogs(LogManager.LogTrigger.USER_INITIATED, null);

                // Sends the archive path back to the handler's thread as step 2.
                Message msg = handler.obtainMessage();
                msg.what = 2;
                msg.obj = path;
                handler.sendMessage(msg);

            } catch (Throwable err) {
                Logger3.errorWithException("[RC]LogFilesSender", "Can't collect logs.", err);
                // An empty message 2 carries a null path through to step 3.
                handler.sendEmptyMessage(2);
            }
        }

    }
}
