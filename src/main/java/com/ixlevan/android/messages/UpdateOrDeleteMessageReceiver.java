/*
 * Reacts to completion broadcasts for message deletion and read-status changes by updating the
 * local message rows. For a finished delete, the listed messages get locally_deleted and
 * REST_availability reset to 0, and the handler then gets message -101. For a failed read-status
 * update, the listed messages get Status reset to 0, then -102 is sent. Each update runs on a new
 * single-thread executor, so the provider write happens off the thread that delivers the
 * broadcast.
 */
package com.ixlevan.android.messages;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.UriHelper;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UpdateOrDeleteMessageReceiver extends BroadcastReceiver {

    private Handler handler;

    /**
     * The registering component supplies this handler and tells the results apart by the message
     * codes -101 and -102.
     */
    public UpdateOrDeleteMessageReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        String action = intent.getAction();

        if (Objects.equals(action, "com.ixlevan.android.intent.action.ACTION_DELETE_MESSAGE_DONE")) {
            Logger3.error("[RC]UpdateOrDeleteMessageReceiver", "ACTION DELETE MESSAGES DONE...");
            final long[] ids = intent.getLongArrayExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_DELETE_MSG");
            // A missing or empty id array skips the update, which also keeps
            // buildMessageIdSelection from running on an empty array.
            if (ids != null && ids.length > 0) {
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        ContentValues contentValues = new ContentValues();
                        contentValues.put("locally_deleted", 0);
                        contentValues.put("REST_availability", 0);
                        StringBuilder mCondition = buildMessageIdSelection(ids);
                        updateMessages(context, contentValues, mCondition);

                        Message msg = handler.obtainMessage(-101);
                        handler.sendMessage(msg);
                    }
                });
                // shutdown lets the task already submitted run to completion; it only stops new
                // tasks, so the worker thread ends after the update.
                executor.shutdown();
            }


        } else if (intent.getAction().equals("com.ixlevan.android.intent.action.ACTION_BATCH_SET_READ_STATUS_DONE")
            || intent.getAction().equals("com.ixlevan.android.intent.action.ACTION_SET_READ_STATUS_DONE")) {
            Logger3.error("[RC]UpdateOrDeleteMessageReceiver", "ACTION SET READ STATUS DONE...");
            final long[] ids = intent.getLongArrayExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_UPDATE_MSG");
            boolean isSuccess = intent.getBooleanExtra("com.ixlevan.android.intent.extra.EXTRA_MSGAPI_SUCCESS", true);

            // Only a failed update with ids continues; because the success flag defaults to true,
            // a broadcast without it changes nothing.
            if (isSuccess || ids == null || ids.length <= 0) {
                return;
            }

            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("Status", 0);
                    StringBuilder mCondition = buildMessageIdSelection(ids);
                    updateMessages(context, contentValues, mCondition);

                    Message msg = handler.obtainMessage(-102);
                    handler.sendMessage(msg);
                }
            });
            executor.shutdown();

        }
    }

    /**
     * The selection has no arguments; message ids are numbers appended directly into the condition
     * text.
     */
    private void updateMessages(Context context, ContentValues contentValues, StringBuilder mCondition) {
        context.getContentResolver().update(
                UriHelper.buildProviderUriForMailbox("messages", UserSettings.getInstanceFor(context).getCurrentMailboxId()),
                contentValues, mCondition.toString(), null);
    }

    /**
     * Joins the ids with OR, such as [5, 9] giving "MsgID = 5 OR MsgID = 9"; it needs at least one
     * id, which both callers check first.
     */
    private StringBuilder buildMessageIdSelection(long[] mMessageIds) {
        final StringBuilder mCondition = new StringBuilder(100);
        for (int i = 0; i < mMessageIds.length - 1; i++) {
            mCondition.append("MsgID").append(" = ").append(mMessageIds[i]).append(" OR ");
        }
        mCondition.append("MsgID").append(" = ").append(mMessageIds[mMessageIds.length - 1]);
        return mCondition;
    }
}
