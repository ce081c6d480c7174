/*
 * Lists the columns, and their matching positions, used to read rows of the presence provider.
 */
package com.lorsatec.android.restapi.presence;

public class PresenceQuery
{
    public final static String[] PROJECTION = new String[] {
            "_id",
            "EXT_PIN",
            "EXT_MAILBOXID",
            "PRESENCE_STATUS",
            "TELEPHONY_STATUS",
            "DND_STATUS",
            "USER_STATUS",
            "CUSTOM_MESSAGE_BYTE" };

    /**
     * Each index must equal its column's position in PROJECTION, so reordering the array means
     * updating these.
     */
    public final static int INDEX_ID = 0;
    public final static int INDEX_PIN = 1;
    public final static int INDEX_MAILBOX_ID = 2;
    public static final int INDEX_PRESENCE_STATUS = 3;
    public final static int INDEX_TELEPHONY_STATUS = 4;
    public static final int INDEX_DND_STATUS = 5;
    public static final int INDEX_USER_STATUS = 6;
    public static final int INDEX_CUSTOM_MESSAGE = 7;
}
