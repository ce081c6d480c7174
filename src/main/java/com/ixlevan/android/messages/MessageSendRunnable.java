/*
 * Sends one draft through MsgAPI on a worker thread and, when the request succeeds, blocks that
 * thread until a send-done broadcast naming the same draft URI arrives. The run method and the
 * inner receiver share the latch and lock from WorkerBase: run creates the latch, the receiver
 * counts it down, and run unregisters the receiver when it finishes.
 */
package com.ixlevan.android.messages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.MsgAPI;
import com.lorsatec.android.restapi.RestApiResult;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.utils.WorkerBase;

import java.util.concurrent.CountDownLatch;

public class MessageSendRunnable extends WorkerBase {

	private SendDoneReceiver doneReceiver;
	private Uri draftUri;
	private String messageText;

	public MessageSendRunnable(Uri draftUri, Long draftid, String messageText) {
		this.draftUri = draftUri;
		this.messageText = messageText;
		doneReceiver = new SendDoneReceiver();
	}

	@Override
	public void run() {
		if( draftUri == null ) {
			return;
		}
		try {
			Context ctx = IxleVanApp.getAppContext();
			// The latch is created and the receiver registered before the send call, so a done
			// broadcast sent while sendMessage is still running is not missed.
			latch = new CountDownLatch(1);
			IntentFilter filter = new IntentFilter("com.ixlevan.android.intent.action.ACTION_SEND_MESSAGE_DONE");
			IxleVanApp.getAppContext().registerReceiver(doneReceiver, filter);

			RestApiResult ret = MsgAPI.getInstance().sendMessage(ctx, draftUri, messageText);
			if( ret != null && ret.success ) {
				// Waits with no timeout until SendDoneReceiver counts the latch down; an errorCode
				// of -1 marks the draft failed instead, and a null result or any other code just
				// ends the run.
				latch.await();
			} else if (ret != null && ret.errorCode == -1){
				//Send message request failed
				MessageDraftUtils.getInstance().markDraftFailed(ctx, draftUri);
			}
		} catch (Exception e) {
			Logger3.error("[RC]MsgRunnable", e.getMessage() );
		} finally {
			if( doneReceiver != null ) {
				IxleVanApp.getAppContext().unregisterReceiver(doneReceiver);
				doneReceiver = null;
			}
		}
	}

	class SendDoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ( TextUtils.isEmpty(intent.getAction())
					|| !"com.ixlevan.android.intent.action.ACTION_SEND_MESSAGE_DONE".equals(intent
					.getAction())
					) {
				return;
			}

			lock.lock();
			try {
				// Verify that draft uri matches
				String intentDraftUri = intent
						.getStringExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_DRAFT_URI");

				// Broadcasts for other drafts are ignored, so the latch is released only by the
				// done event for this runnable's own URI.
				if (TextUtils.isEmpty(intentDraftUri)
						|| !intentDraftUri.equals(draftUri.toString())) {
					return;
				}

				// Counting down only from 1 makes a repeated broadcast for the same draft a no-op.
				if (latch != null && latch.getCount() == 1) {
					latch.countDown();
				}
			} finally {
				lock.unlock();
			}
		}
	}

}
