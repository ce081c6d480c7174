/*
 * Builds content-provider queries over one conversation's text messages. The filter and its
 * argument are produced only for message types 10 and 20; any other type gets neither.
 * countTextMessages counts matching rows in the current mailbox, and queryTextMessages uses that
 * count to page to the newest rows. getTextMessage loads a single record from a given uri.
 */
package com.ixlevan.android.messages;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lorsatec.android.logging.Logger2;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.UriHelper;

public class TextMessageQuery {

    /**
     * Any other type returns null, which ContentResolver.query treats as no selection. The same
     * type check gates buildSelectionArgs, so the placeholder always receives its argument.
     */
    public static String buildWhereClause(int msgType) {
        String whereClause = null;
        if (msgType == 20 || msgType == 10) {
            whereClause = "REST_availability=0 AND RCM_SEND_STATUS<>1 AND REST_conversationId= ?";

        }
        return whereClause;
    }

    public static String[] buildSelectionArgs(MessageRecord msg, int msgType) {
        String[] selectionArgs = null;
        if (msgType == 20 || msgType == 10) {
            selectionArgs = new String[] {
                String.valueOf(msg.conversationId)
            };
        }
        return selectionArgs;
    }

    /**
     * Uses SQLite's offset-then-count LIMIT form. It is passed in the sort-order slot of query.
     */
    private static String buildLimitClause(int start, int limit) {
        return " LIMIT " + start + "," + limit;
    }

    /**
     * Retrieve text message list
     * 
     * @param context
     * @param msg
     *            . The conversation record
     * @param totalCount
     *            . The max count to retrieve
     * @return
     */
    public static Cursor queryTextMessages(Context context, MessageRecord msg, int totalCount, Uri uri) {
        Cursor cursor = null;
        int messageCount = countTextMessages(context, msg);
        int limit = totalCount;
        int offset = 0;
        // With 50 messages and totalCount 20, offset becomes 30 and limit 50, so the rows from the
        // 31st onward are returned, which is the last 20. When the count is at most totalCount,
        // offset stays 0 and every row is returned.
        if (messageCount > totalCount) {
            offset = messageCount - totalCount;
            limit = messageCount;
        }
        Uri messUri = UriHelper.buildMessageUri("query_text_message_thread_by_conversationid");
        cursor = context.getContentResolver().query(messUri, MessageProjection.COLUMNS, buildWhereClause(msg.messageType.getValue()),
                buildSelectionArgs(msg, msg.messageType.getValue()), buildLimitClause(offset, limit));
        return cursor;
    }

    /**
     * Get text message count
     * 
     * @param context
     * @param msg
     * @return
     */
    public static int countTextMessages(Context context, MessageRecord msg) {
        // A conversation id of 0 or less returns 0 without querying.
        if (msg.conversationId <= 0) {
            Logger2.debug("[RC]TextMessagesQuery", "runQueryOnBackgroundThread no conversation ID");
            return 0;
        }

        Cursor cursor = null;
        // The count is scoped to the mailbox currently set in UserSettings.
        long mailboxId = UserSettings.getInstance().getCurrentMailboxId();
        try {
            Uri uri = UriHelper.buildProviderUriForMailbox("messages", mailboxId);
            cursor = context.getContentResolver().query(
                    uri,
                    new String[] {
                        "_id"
                    },
                    buildWhereClause(msg.messageType.getValue()),
                    buildSelectionArgs(msg, msg.messageType.getValue()),
                    null);
            // A null cursor, a closed cursor or any thrown error all return 0. The finally block
            // still closes the cursor after the return value has been read.
            if ((cursor != null) && !cursor.isClosed()) {
                return cursor.getCount();
            } else {
                Logger2.debug("[RC]TextMessagesQuery", "get count failed");
                return 0;
            }
        } catch (Throwable e) {
            Logger3.error("[RC]TextMessagesQuery", " get count in database error: " + e.toString());
            return 0;
        } finally {
            try {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            } catch (Exception e) {
                Logger3.error("[RC]TextMessagesQuery", " close cursor error: " + e.toString());
            }
        }
    }

    /**
     * Loads the message at the given uri, or returns null if there is none.
     */
    public static MessageRecord getTextMessage(Context context, Uri uri) {
        MessageRecord record = null;
        Cursor cursor = null;
        try
        {
            // A null uri returns null without querying. Otherwise only the first row is parsed,
            // and errors are logged and also give null.
            if (uri != null) {
                cursor = context.getContentResolver().query(uri, MessageProjection.COLUMNS, null, null, null);
                if ((cursor != null) && cursor.moveToFirst()) {
                    record = MessagesQuery.parseMessageHeader(cursor);
                }
            }
        }
        catch (Throwable ex) {
            Logger3.error("[RC]TextMessagesQuery", " getTextMessage error: " + ex.toString());
        }
        finally {
            if ((cursor != null) && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return record;
    }
}
