/*
 * Interface with one method that returns the ongoing-call channel String for a Context.
 */
package com.ixlevan.wtl;

import android.content.Context;

public interface INotificationChannelCreator {
    String getOngoingCallChannel(Context context);
}
