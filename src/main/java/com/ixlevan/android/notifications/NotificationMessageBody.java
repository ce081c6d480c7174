/*
 * Carries an extensionId, an array of changes and a package-private lastUpdated string.
 */
package com.ixlevan.android.notifications;

public class NotificationMessageBody {

    public String extensionId;
    public NotificationMessageChanges[] changes;
    String lastUpdated;
}
