/*
 * Shows a cancellable, indeterminate progress dialog while waiting and gives up after ten seconds.
 * beginWaiting shows the dialog and posts a delayed message to an inner Handler. If that message
 * fires, cancelPending clears the dialog and the request id, and onWaitFinished is then called
 * with an empty message. A user cancel of the dialog, or a direct call to cancelPending, removes
 * the queued message so the timeout never fires. This class never calls onWaitStarted, onCancelled
 * or isWaitEnabled.
 */
package com.ixlevan.android.communicate.thirdpartyapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.ixlevan.android.R;

import java.util.concurrent.atomic.AtomicLong;

public abstract class TimedProgressTask {
    private final TimeoutHandler timeoutHandler;
    /**
     * Public so callers can set or compare the id of the awaited request; -1 means none, and
     * cancelPending restores that value.
     */
    public final AtomicLong pendingRequestId;
    private Context context;
    private ProgressDialog progressDialog;

    public TimedProgressTask(Context context) {
        this.context = context;
        this.pendingRequestId = new AtomicLong(-1L);
        // The no-argument Handler binds to the Looper of the constructing thread, so the task must
        // be created on a thread that has a Looper for the timeout to be delivered.
        this.timeoutHandler = new TimeoutHandler(context);
    }

    public abstract void onWaitStarted();

    public abstract void onWaitFinished(String message, Context context);

    public abstract void onCancelled();

    public abstract boolean isWaitEnabled();

    private void showProgress(Context context) {
        // The dialog is built once and reused on each show until dismissProgress sets it to null.
        if(this.progressDialog == null) {
            this.progressDialog = new ProgressDialog(context);
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setCanceledOnTouchOutside(false);
            this.progressDialog.setCancelable(true);
            this.progressDialog.setMessage(context.getString(R.string.please_wait_unencryption));
            // A back-button cancel goes through cancelPending, so the timeout and the request id
            // are cleared together with the dialog.
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    cancelPending();
                }
            });
        }

        this.progressDialog.show();
    }

    private void dismissProgress() {
        if(this.progressDialog != null) {
            this.progressDialog.dismiss();
            this.progressDialog = null;
        }

    }

    public void cancelPending() {
        this.timeoutHandler.cancelTimeout();
        this.pendingRequestId.set(-1L);
        this.dismissProgress();
    }

    public void beginWaiting() {
        this.showProgress(this.context);
        this.timeoutHandler.scheduleTimeout();
    }

    private class TimeoutHandler extends Handler {
        private final Context context;

        public TimeoutHandler(Context context) {
            this.context = context;
        }

        public void handleMessage(Message msg) {
            switch(msg.what) {
            case 1:
                // Cancelling first means the dialog is gone and the id is -1 before onWaitFinished
                // runs; the message passed to it is empty.
                TimedProgressTask.this.cancelPending();
                TimedProgressTask.this.onWaitFinished("", this.context);
            default:
            }
        }

        private void scheduleTimeout() {
            // Sends message code 1 after 10000 ms; this is the only code handleMessage acts on.
            this.sendEmptyMessageDelayed(1, 10000L);
        }

        private void cancelTimeout() {
            this.removeMessages(1);
        }
    }
}
