/*
 * Looks up the recipients of one stored message. It queries the message_recipients provider URI
 * for the current mailbox, filtered by the message's id, and copies each row's phone number,
 * extension, location and name into a CallerInfoData array. When the cursor is null or has no
 * rows, it returns null instead of an empty array.
 */
package com.lorsatec.android.restapi;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.utils.ui.TextFormatUtils;

public class MsgApiUtils {
    private static final String TAG = "[RC]" + MsgApiUtils.class.getSimpleName();

    public static CallerInfoData[] getMsgRecipients(long restMessageId) {
        CallerInfoData[] result = null;
        Logger3.info(TAG,"getMsgRecipients(" + TextFormatUtils.maskLong(restMessageId) + ")");

        Context context = IxleVanApp.getAppContext();
        // These column strings must match those passed to getColumnIndex below exactly, spelling
        // included.
        String[] projection = { "REST_PHONE_NUMBER", "REST_EXTENSIO_NNUMBER", "REST_LOCATION", "REST_NAME" };

        long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        Uri uri = UriHelper.buildProviderUriForMailbox("message_recipients", mailboxId);

        // The selection concatenates a long, so the filter text holds only digits and an optional
        // minus sign.
        Cursor cursor =  context.getContentResolver().query( uri, projection, "RCM_REST_MSG_ID=" + restMessageId,  null, null );
        if( cursor != null && cursor.moveToFirst() ) {
            int iPhoneNum = cursor.getColumnIndex("REST_PHONE_NUMBER");
            int iExtNum   = cursor.getColumnIndex("REST_EXTENSIO_NNUMBER");
            int iLocation = cursor.getColumnIndex("REST_LOCATION");
            int iName     = cursor.getColumnIndex("REST_NAME");


            // The array is sized from getCount and filled in cursor order; for example, three rows
            // give indices 0, 1 and 2.
            result = new CallerInfoData[cursor.getCount()];
            int count = 0;
            do {
                CallerInfoData cd = new CallerInfoData();
                cd.phoneNumber = cursor.getString(iPhoneNum);
                cd.extensionNumber = cursor.getString(iExtNum);
                cd.location = cursor.getString(iLocation);
                cd.name = cursor.getString(iName);
                result[count++] = cd;
            } while( cursor.moveToNext() );
            // The cursor is closed on both branches, so no path leaves it open.
            cursor.close();
        }
        else {
            Logger3.verbose(TAG,"getMsgRecipients(" + TextFormatUtils.maskLong(restMessageId) + "): empty cursor; return null");
            if( cursor != null ) cursor.close();
        }

        return result;
    }

}
