/*
 * Offers a choice between speaker, Bluetooth and headset audio routes in an alert dialog and
 * reports the resulting audio state to a Handler supplied by the caller. The constructor inflates
 * the title and body layouts and builds the dialog, and show() displays it. A tap on one of the
 * three rows runs the matching route call on a new background thread and then posts the media
 * manager's current AudioState. The dialog is dismissed at once on the calling thread.
 */
package com.ixlevan.android.voip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.utils.media.AudioState;
import com.lorsatec.android.utils.media.RCMediaManager;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.AppAlertDialog;

class AudioSourceDialog implements DialogInterface.OnDismissListener, View.OnClickListener {
    private static final String LOG_TAG = "[AC]AudioSourceNavDialog";

    private RCMediaManager mediaManager;
    private Handler handler;
    private AlertDialog dialog;

    /**
     * The cancel listener runs when the dialog is cancelled, including by a touch outside it,
     * which is enabled below. Picking a row dismisses the dialog instead of cancelling it.
     */
    public AudioSourceDialog(Context context, RCMediaManager _mediaManager, Handler _handler, DialogInterface.OnCancelListener cancelListener) {
        mediaManager = _mediaManager;
        handler = _handler;
        LayoutInflater factory = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View aNavView = factory.inflate(R.layout.audio_source_choice, null);
        View aNavTitleView = factory.inflate(R.layout.audio_source_choice_title, null);

        dialog = AppAlertDialog.createKeyBlockingBuilder(context)
                .setCustomTitle(aNavTitleView)
                .setOnCancelListener(cancelListener)
                .setView(aNavView)
                .create();

        dialog.setCanceledOnTouchOutside(true);

        com.appdynamics.eumagent.runtime.g.a((LinearLayout) aNavView.findViewById(R.id.voip_layout_speaker), this);
        com.appdynamics.eumagent.runtime.g.a((LinearLayout) aNavView.findViewById(R.id.voip_layout_bluetooth), this);
        com.appdynamics.eumagent.runtime.g.a((LinearLayout) aNavView.findViewById(R.id.voip_layout_headset), this);

    }

    public void show() {
        dialog.show();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    @Override
    public void onClick(final View v) {
        // Routing runs off the UI thread so the dialog can close without waiting for it. The
        // caller learns the outcome only through the handler message.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    switch (v.getId()) {
                        case R.id.voip_layout_speaker:
                            mediaManager.routeSpeaker();
                            break;
                        case R.id.voip_layout_bluetooth:
                            mediaManager.routeBluetooth();
                            break;
                        case R.id.voip_layout_headset:
                            mediaManager.routeInternal();
                            break;
                    }

                    // Sent even when the view id matches none of the three rows, so the caller
                    // still gets the current state. Both what and arg1 are 1010.
                    sendStateMessage(1010, 1010, mediaManager.getAudioState());
                } catch (Exception e) {
                    Logger3.errorWithStack(LOG_TAG, " btnSpeaker listener: ", e);
                }
            }

        }, "VCSactv:mBtnSpeaker:" + "onClick");
        thread.start();

        dialog.dismiss();
    }

    /**
     * Does nothing when no handler was passed. Any Throwable raised while building or sending the
     * message is caught and dropped.
     */
    private void sendStateMessage(int msg, int arg1, AudioState obj) {
        if (handler != null) {
            try {
                android.os.Message aMsg = Message.obtain(handler, msg);
                aMsg.arg1 = arg1;
                aMsg.obj = obj;
                aMsg.sendToTarget();
            } catch (Throwable th) {
            }
        }
    }
}
