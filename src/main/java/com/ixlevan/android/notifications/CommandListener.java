/*
 * Callback that CommandHandler and ServiceHandler pass each received Message to.
 */
package com.ixlevan.android.notifications;

import android.os.Message;

interface CommandListener {
	void onCommand(Message msg);
}
