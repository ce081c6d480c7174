/*
 * Starts the CreateNewMessage screen with message details carried as Intent extras, in three
 * variants: recipient only, recipient plus body, mode and sender number, or body alone. Each
 * variant logs at verbose level only when the shared debug flag is on. Each does nothing if the
 * held activity is null or already finishing. The Intent takes its package from the application
 * context but is launched from the held activity.
 */
package com.ixlevan.android.contacts;

import android.app.Activity;
import android.content.Intent;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.messages.CreateNewMessage;

public class CreateNewMessageAgent {

    /**
     * Held for the agent's lifetime and used both for the finishing check and to start the screen.
     */
    private Activity activity;

    public CreateNewMessageAgent(Activity activity) {
        this.activity = activity;
    }

    /**
     * fromEntry is passed unchanged in the create_new_message_from extra; null arguments simply
     * become null extras.
     */
    public void openNewMessage(String number, String name, String fromEntry) {
        if (SharedState.debugEnabled) {
            Logger3.verbose("[RC]CreateNewMessageAgent", "Create New Message : number:" + number + " name :" + name);
        }
        if (activity != null && !activity.isFinishing()) {
            Intent newSMSIntent = new Intent(IxleVanApp.getAppContext(), CreateNewMessage.class);
            newSMSIntent.putExtra("com.ixlevan.android.intent.extra.MESSAGES_TO_NUMBER", number);
            newSMSIntent.putExtra("com.ixlevan.android.intent.extra.create_new_message_from", fromEntry);
            newSMSIntent.putExtra("com.ixlevan.android.intent.extra.MESSAGES_TO_NAME", name);
            activity.startActivity(newSMSIntent);
        }
    }

    /**
     * messageType goes in the MESSAGES_MODE extra as an int and fromNumber in
     * MESSAGES_FROM_NUMBER; the debug log shows only number and name.
     */
    public void openNewMessageWithDetails(String number, String name, String messageBody, int messageType, String fromNumber, String fromEntry) {
        if (SharedState.debugEnabled) {
            Logger3.verbose("[RC]CreateNewMessageAgent", "Create New Message : number:" + number + " name :" + name);
        }
        if (activity != null && !activity.isFinishing()) {
            Intent newSMSIntent = new Intent(IxleVanApp.getAppContext(), CreateNewMessage.class);
            newSMSIntent.putExtra("com.ixlevan.android.intent.extra.create_new_message_from", fromEntry);
            newSMSIntent.putExtra("com.ixlevan.android.intent.extra.MESSAGES_TO_NUMBER", number);
            newSMSIntent.putExtra("com.ixlevan.android.intent.extra.MESSAGES_TO_NAME", name);
            newSMSIntent.putExtra("com.ixlevan.android.intent.extra.SEND_CONTENT", messageBody);
            newSMSIntent.putExtra("com.ixlevan.android.intent.extra.MESSAGES_MODE", messageType);
            newSMSIntent.putExtra("com.ixlevan.android.intent.extra.MESSAGES_FROM_NUMBER", fromNumber);
            activity.startActivity(newSMSIntent);
        }
    }

    /**
     * No recipient extras are set here, so only the body and fromEntry reach the new message
     * screen.
     */
    public void openNewMessageWithContent(String messageBody, String fromEntry) {
        if (SharedState.debugEnabled) {
            Logger3.verbose("[RC]CreateNewMessageAgent", "Create New Message : content:" + messageBody);
        }
        if (activity != null && !activity.isFinishing()) {
            Intent newSMSIntent = new Intent(IxleVanApp.getAppContext(), CreateNewMessage.class);
            newSMSIntent.putExtra("com.ixlevan.android.intent.extra.create_new_message_from", fromEntry);
            newSMSIntent.putExtra("com.ixlevan.android.intent.extra.SEND_CONTENT", messageBody);
            activity.startActivity(newSMSIntent);
        }
    }
}
