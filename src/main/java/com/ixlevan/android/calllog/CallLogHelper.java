/*
 * Turns a missed-call push into local call log rows. When the cursor returns any row for the
 * push's session id with direction value 1, it only bumps the unread badge and returns. Otherwise
 * it builds an inbound missed CallLogInfo from the push. It then inserts two rows in one batch
 * that differ only in RCM_FOLDER, 0 and 1. The badge is bumped only after the batch succeeds. If
 * the content values come back null, nothing is written and the badge is unchanged.
 */
package com.ixlevan.android.calllog;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.CallerInfo;
import com.lorsatec.android.restapi.calllog.parses.CallLogInfo;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;

import java.util.ArrayList;

class CallLogHelper {
    static void generateLocalData(final Context context, MissedCallPushData pushData) {
        final long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        // The query runs against the current mailbox's call_log URI and filters on session id and
        // direction "1".
        Cursor callLogCursor = context.getContentResolver().query(UriHelper
                        .buildProviderUriForMailbox("call_log",
                                mailboxId),
                null, "REST_CYSNC_SESSION_ID = ? AND REST_CSYNC_DIRECTION = ?", new String[]{String.valueOf(pushData
                                .getSessionId()),
                        String.valueOf(1)}, null);
        // A matching row means no insert is made, but the unread count still goes up by one.
        if (callLogCursor != null && callLogCursor.getCount() > 0) {//this call log already sync from server
            if (callLogCursor != null) {
                callLogCursor.close();
            }
            bumpBadgeCount(context);
            Logger3.verbose("[RC]CallLogHelper", "generateLocalData() this call log already sync from server");
            return;
        }
        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
        CallLogInfo callLogInfo = new CallLogInfo();
        CallerInfo to = new CallerInfo();
        to.phoneNumber = pushData.getTo();
        to.name = pushData.getToName();
        callLogInfo.to = to;

        CallerInfo from = new CallerInfo();
        from.phoneNumber = pushData.getFrom();
        from.name = pushData.getFromName();
        callLogInfo.from = from;
        callLogInfo.startTime = pushData.getTimestamp();
        // The result is a localized string from resources, and the direction is the literal
        // "Inbound".
        callLogInfo.result = context.getString(R.string.calllog_status_177_missed);
        callLogInfo.direction = "Inbound";
        callLogInfo.sessionId = pushData.getSessionId();
        ContentValues callLogValue = callLogInfo.fillCallLogContentValues();

        // A null result skips both the insert and the badge update.
        if (callLogValue != null) {
            // The mailbox id and folder and log type values are added before the bind conversion,
            // so both inserts carry them.
            callLogValue.put("mailboxId", mailboxId);
            callLogValue.put("RCM_FOLDER", 0);
            callLogValue.put("RCM_LOG_TYPE", 0);
            ContentValues value = callLogInfo.fillCallLogContentValues4Bind(callLogValue);
            operations.add(ContentProviderOperation
                    .newInsert(UriHelper.buildProviderUri("call_log"))
                    .withValues(value)
                    .build());
            // The second insert reuses the same values with RCM_FOLDER changed to 1.
            value.put("RCM_FOLDER", 1);
            operations.add(ContentProviderOperation
                    .newInsert(UriHelper.buildProviderUri("call_log"))
                    .withValues(value)
                    .build());

            try {
                // Both inserts go through one applyBatch call on the provider authority. On an
                // exception the error is logged and the badge is not bumped.
                context.getContentResolver().applyBatch("com.ixlevan.android.provider.rcmprovider",
                        operations);
                bumpBadgeCount(context);
            } catch (Exception e) {
                Logger3.error("[RC]CallLogHelper", "generateLocalData() Error: " + e.getMessage());
            } finally {
                // The cursor from the duplicate check is closed here on this path.
                if (callLogCursor != null) {
                    callLogCursor.close();
                }
                operations.clear();
            }
        }
    }

    /**
     * Reads the unread count, increments it, stores it, and pushes it to the provider badge. It
     * then broadcasts the update action, so a stored 3 becomes 4 everywhere.
     */
    private static void bumpBadgeCount(Context context) {
        int unreadCallLogCount = UserSettings.getInstance().getUnreadCallLog();
        UserSettings.getInstance().setUnreadCallLog(++unreadCallLogCount);
        RcmProviderHelper.setCallLogBadge(IxleVanApp.getAppContext(), unreadCallLogCount);
        context.sendBroadcast(new Intent("com.ixlevan.android.intent.action.ACTION_UPDATE_CALL_LOG_BADGE"));
    }
}
