/*
 * Sends the user's own presence and mood updates and asks the server for other users' presence,
 * each through the RestSession of the current mailbox. Own-status updates first check the local
 * presence provider. Favorite refreshes read contact IDs from the cloud favorites provider, group
 * them by account user ID and send them in batches of at most 30. Failures are logged and not
 * rethrown. Only updateUserStatus returns a result, only the mood update broadcasts a failure
 * intent, and the two refresh methods return early without their matching permission.
 */
package com.lorsatec.android.restapi.presence;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestSession;
import com.ixlevan.android.contacts.PersonalFavorites;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.status.PermissionControl;
import com.ixlevan.android.utils.DndManager;
import com.ixlevan.android.utils.UserInfoUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PresenceAPI
{
    private final static String TAG = "[RC]PresenceAPI";
    private final static int MAX_RECIPIENT_COUNT = 30;

    /**
     * The session is looked up on each call from the current mailbox ID. Both a missing session
     * and a rejected request broadcast UPDATE_MOOD_FAILED, while success sends no broadcast here.
     */
    public static void updateMoodInfo(final Context context, final String message)
    {
        Logger3.verbose(TAG, "Change the mood info to: " + message);
        // The request escapes the raw text for its JSON body itself.
        RestRequestUpdatePresence request = new RestRequestUpdatePresence(message);
        final long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        RestSession session = RestSession.get(mailboxId);
        if (session == null)
        {
            Logger3.error(TAG, "updateMoodInfo() failed: error -202 Invalid Session State");

            Intent intentUpdateMoodInfoFailed = new Intent(
                "com.ixlevan.android.intent.action.UPDATE_MOOD_FAILED");
            context.sendBroadcast(intentUpdateMoodInfoFailed);
            return;
        }
        if (!session.sendRequest(request))
        {
            final int result = request.getResult();
            Logger3.error(TAG, "updateMoodInfo() failed: error " + result +
                ": " + RestApiErrorCodes.getMsg(result));

            Intent intentUpdateMoodInfoFailed = new Intent(
                    "com.ixlevan.android.intent.action.UPDATE_MOOD_FAILED");
            context.sendBroadcast(intentUpdateMoodInfoFailed);
            return;
        }
    }

    /**
     * Returns true when there is nothing to send or the request succeeds. Returns false on a null
     * cursor, a missing session, a failed request or any thrown error.
     */
    public static boolean updateUserStatus(final Context context, final String presenceStatus, final String dndStatus) {
        Cursor cursor = null;
        try {
            // With no presence status, only the extended DND status is applied locally through
            // DndManager, and no request goes to the server.
            if (TextUtils.isEmpty(presenceStatus)) {
                DndManager.getInstance().setExtendedDndStatus(context, dndStatus);
                return true;
            }
            final long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
            // The query only tests whether a presence row exists for this mailbox; none of its
            // columns is read.
            cursor = context.getContentResolver().query(
                    UriHelper.buildProviderUriForMailbox("presence", mailboxId),
                    PresenceQuery.PROJECTION,
                    "EXT_MAILBOXID=" + mailboxId,
                    null,
                    null);

            if (cursor == null)
            {
                return false;
            }

            if (cursor.moveToFirst()) {
                RestRequestUpdatePresence request = new RestRequestUpdatePresence(presenceStatus, dndStatus);

                RestSession session = RestSession.get(UserSettings.getInstanceFor(context).getCurrentMailboxId());
                if (session == null) {
                    Logger3.error(TAG, "updateOwnPresenceStatus() failed: error -202 Invalid Session State");
                    return false;
                }
                if (!session.sendRequest(request)) {
                    final int result = request.getResult();
                    Logger3.error(TAG, "updateOwnPresenceStatus() failed: error " + result +
                        ": " + RestApiErrorCodes.getMsg(result));
                    return false;
                }
                return true;
            } else {
                // When the mailbox has no presence row, nothing is sent, yet the call still
                // reports success.
                return true;
            }
        } catch (Throwable th) {
            Logger3.errorWithStack(TAG, "updateOwnPresenceStatus: error: " + th.getMessage(), th);
            return false;
        }
        finally
        {
            // Errors from closing are logged and not rethrown, so they cannot replace the value
            // already returned from the try block.
            if (cursor != null)
            {
                try
                {
                    cursor.close();
                } catch (Throwable th)
                {
                    Logger3.error(TAG, "updateOwnPresenceStatus: close cursor error: " + th.getMessage());
                }
            }
        }
    }

    public static void refreshFavoritePresenceList(final Context context)
    {
        if (!PermissionControl.getInstance().isPresenceEnabled(context))
        {
            Logger3.info(TAG, "refreshFavoritePresenceList() no permission, return");
            return;
        }

        Cursor cursor = null;
        try
        {
            final long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
            // Column order matters because requestPresenceStatusFromServer reads contact_id at
            // index 0 and account_id at index 1. Only cloud company contacts are selected, ordered
            // by the sort column.
            cursor = context.getContentResolver().query(
                UriHelper.buildProviderUriForMailbox("cloud_favorites",
                    mailboxId),
                new String[] { "contact_id",
                    "account_id" },
                "contact_type = ? ",
                new String[] { String.valueOf(PersonalFavorites.getContactTypeValue(Contact.ContactType.CLOUD_COMPANY)) },
                "sort");
            // Only a non-null cursor already on its first row is passed on, because the grouping
            // loop reads the current row before moving.
            if (cursor != null && cursor.moveToFirst())
            {
                requestPresenceStatusFromServer(context, cursor);
            }
        } catch (Exception Ex)
        {
            Logger3.error(TAG, "refreshFavoritePresenceList() error " + Ex.toString());
        } finally
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
    }

    /**
     * Uses a narrower permission than the favorites refresh and sends one request for a single
     * contact under the given account user ID. Errors are only logged.
     */
    public static void refreshSinglePresenceStatus(final Context context, final long contactId, final String accountUserId)
    {
        if (!PermissionControl.getInstance().isReadPresenceStatusEnabled(context))
        {
            Logger3.info(TAG, "refreshSinglePresenceStatus() no permission, return");
            return;
        }

        try
        {
            Long[] contactList =
                    {
                            contactId
                    };
            RestRequestGetSpecificPresence request = new RestRequestGetSpecificPresence(
                    contactList, accountUserId);
            final long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
            RestSession session = RestSession.get(mailboxId);
            if (session == null) {
                Logger3.error(TAG, "refreshSinglePresenceStatus() failed: error -202 Invalid Session State");
                return;
            }
            if (!session.sendRequest(request)) {
                final int result = request.getResult();
                Logger3.error(TAG, "refreshSinglePresenceStatus() failed: error " + result +
                    ": " + RestApiErrorCodes.getMsg(result));
                return;
            }
        } catch (Exception Ex)
        {
            Logger3.error(TAG, "refreshSinglePresenceStatus() error " + Ex.toString());
        }
    }

    /**
     * Groups contacts by account user ID so that each request names one account. For rows (1,"a"),
     * (2,""), (3,"a") with default user "d", the map becomes a→[1,3] and d→[2], giving one batched
     * call per key. HashMap gives no fixed order between keys.
     */
    private static void requestPresenceStatusFromServer(final Context context, final Cursor cursor) {
        Map<String, List<Long>> maps = new HashMap<>();
        final String defaultUserId = UserInfoUtils.getAccountUserId(context);

        do {
            long contactId = cursor.getLong(0);
            String accountUserId = cursor.getString(1);

            // if accountUserId is empty, just use default accountUserId
            if (TextUtils.isEmpty(accountUserId)) {
                accountUserId = defaultUserId;
            }
            if (maps.containsKey(accountUserId)) {
                List<Long> ids = maps.get(accountUserId);
                ids.add(contactId);
            } else {
                List<Long> ids = new ArrayList<>();
                ids.add(contactId);
                maps.put(accountUserId, ids);
            }
        } while (cursor.moveToNext());

        for (Map.Entry<String, List<Long>> entry : maps.entrySet()) {
            List<Long> ids = entry.getValue();
            final int count = ids.size();
            if (count > 0) {
                doPresenceStatusRequest(context, entry.getKey(), ids, 0, count);
            }
        }
    }

    /**
     * Sends the IDs from startIndex in chunks of at most 30 and recurses on the rest. For 75 IDs,
     * (0,75) sends 0–29 and leaves 45, then (30,45) sends 30–59 and leaves 15, then (60,15) sends
     * 60–74 and stops, three requests in all. A failed or session-less batch is only logged, and
     * the following batches are still sent. Recursion depth grows by one for every 30 IDs.
     */
    private static void doPresenceStatusRequest(final Context context, final String accountUserId, final List<Long> ids, final int startIndex, final int countLeft) {
        final int count = countLeft > 30 ? 30 : countLeft;
        final int leftCount = countLeft - count;
        final int nextIndex = startIndex + count;

        // make a max recipient count of contactList, max is 30
        List<Long> list = ids.subList(startIndex, startIndex + count);
        // subList is a view of ids, and toArray copies the chunk into a new array sized to count.
        RestRequestGetSpecificPresence request = new RestRequestGetSpecificPresence(list.toArray(new Long[count]), accountUserId);
        RestSession session = RestSession.get(UserSettings.getInstanceFor(context).getCurrentMailboxId());
        if (session == null) {
            Logger3.error(TAG, "requestPresenceStatusFromServer() failed: error -202 Invalid Session State");
        } else {
            if (!session.sendRequest(request)) {
                final int result = request.getResult();
                Logger3.error(TAG, "requestPresenceStatusFromServer() failed: error " + result +
                    ": " + RestApiErrorCodes.getMsg(result));
            }
        }

        if (leftCount > 0) {
            doPresenceStatusRequest(context, accountUserId, ids, nextIndex, leftCount);
        }
    }
}
