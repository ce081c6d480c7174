/*
 * One change entry: a type string with its new and updated counts.
 */
package com.ixlevan.android.notifications;

public class NotificationMessageChanges {
    public String type;
    public int newCount;
    public int updatedCount;
}
