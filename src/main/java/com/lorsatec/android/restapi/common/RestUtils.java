/*
 * Helpers for REST session handling: one turns UTC ISO-8601 timestamps into epoch milliseconds,
 * the others check whether the current mailbox has a usable session. validateSession keeps an
 * existing session unless it is in a permanent authorization failure. When there is no session, it
 * creates and authorizes one through restAuthorization, which destroys the new session if
 * authorization leaves it neither authorized nor authorizing.
 */
package com.lorsatec.android.restapi.common;

import android.content.Context;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestApiErrorCodes;
import com.lorsatec.android.restapi.RestSession;
import com.lorsatec.android.restapi.RestSessionState;
import com.ixlevan.android.encryption.EncryptedValueStore;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Util Methods for the REST API.
 */
public class RestUtils {

    //============================================================================================
    // DECLARATIONS
    //============================================================================================
    public static final String TAG = "[RC]" + RestUtils.class.getSimpleName();

    /**
     * Accepts only the exact pattern with milliseconds and a literal Z, read as UTC; a string
     * without the millisecond part, or any other parse failure, returns 0, the epoch instant. A
     * new formatter is created on each call, so no formatter is shared between threads.
     */
    public static long iso8601TimeToMilliseconds(String timeStr) {
        long time;

        try {
            TimeZone gmtTimeZone = TimeZone.getTimeZone("UTC");

            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            dateFormat.setTimeZone(gmtTimeZone);
            Date dt = dateFormat.parse(timeStr);

            time = dt.getTime();
        } catch (Throwable t) {
            Logger3.errorWithStack(TAG, "iso8601TimeToMilliseconds() failed: " + t.toString(), t);
            time = 0;
        }
        return time;
    }


    /**
     * Returns false when no mailbox is current (id 0), or when the existing session failed with
     * AUTHORIZATION_ERROR. Any other existing session returns true without contacting the server,
     * and a missing session triggers a fresh authorization whose outcome is returned.
     */
    public static boolean validateSession(Context context) {
        Logger3.verbose(TAG, "NotificationManager validateSession");
        boolean state = false;

        long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        if (0 != mailboxId) {
            RestSession session = RestSession.get(mailboxId);
            if (null == session) {
                Logger3.verbose(TAG, "NotificationManager validateSession restAuthorization");
                state = restAuthorization(context);
            } else {

                // Only this pairing counts as permanent; an AUTHORIZATION_FAILED state with a
                // different status code still returns true.
                if (session.getState() == RestSessionState.AUTHORIZATION_FAILED && session.getStatusCode() == RestApiErrorCodes.AUTHORIZATION_ERROR) {
                    //  No more trying to authorize
                    Logger3.error(TAG, "validateSession(): session is in un-recoverable authorization failed state (account) for mailboxId:" + mailboxId + "; stop checking account state.");
                    state = false;
                } else {
                    state = true;
                }
            }
        }
        return state;
    }

    /**
     * Creates a session for the current mailbox and authorizes it: SSO logins use token-only
     * authorization, and other logins pass the login number, the extension and the stored
     * encrypted value. Any throwable yields false.
     */
    private static boolean restAuthorization(Context context) {
        boolean isSuccess = false;
        try {
            RestSession session = RestSession.createSession(UserSettings.getInstanceFor(context).getCurrentMailboxId());
            if (null == session) {
                Logger3.verbose(TAG, "restAuthorization : invalid session.");
            } else {
                if (GeneralSettings.getInstance().isSsoLogin()) {
                    isSuccess = session.authorizeTokensOnly() == RestSession.AuthorizeRetCodes.OK;
                } else {
                    isSuccess = session.authorize(RcmProviderHelper.getLoginNumber(context), RcmProviderHelper.getLoginExt(context), new EncryptedValueStore(context).getValue(), false);
                }

                // The state check overrides the call's result: any state other than AUTHORIZED or
                // AUTHORIZATION destroys the session and forces false, while a false result with
                // one of those two states keeps the session.
                if (session.getState() == RestSessionState.AUTHORIZED || session.getState() == RestSessionState.AUTHORIZATION) {
                    // We authorized
                } else {
                    // We failed
                    Logger3.verbose(TAG, "destroy the session due to authorize failed.");
                    session.destroy(true);
                    isSuccess = false;
                }
                Logger3.verbose(TAG, "restAuthorization : request isSuccess " + isSuccess);
            }
        } catch (Throwable e) {
            Logger3.error(TAG, "restAuthorization : exception " + e.toString());
            isSuccess = false;
        }
        return isSuccess;

    }

}
