/*
 * Reads and interprets the signed-in mailbox's own presence. loadOwnPresence pulls one provider
 * row into a PresenceInfo, and setPresenceStatus writes a user status back through
 * RcmProviderHelper. The icon and label helpers compare a PresenceInfo status string against
 * PresenceState names and map it to drawable or string resources. The helpers that take a Context
 * also ask DndManager, and its extended status 3 overrides the status-based result. Helpers
 * reading userStatus have that override, while those reading presenceStatus ignore do-not-disturb
 * entirely.
 */
package com.ixlevan.android.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.presence.PresenceQuery;
import com.lorsatec.android.restapi.presence.parsers.PresenceInfo;
import com.ixlevan.android.R;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;

public class PresenceHelper
{

    /**
     * Each constant's toString gives the exact status string that this class stores and compares;
     * for example DONOTDISTURB renders as "DoNotDisturb".
     */
    public enum PresenceState
    {
        DEFAULT
        {
            @Override
            public String toString()
            {
                return "Default";
            }
        },
        AVAILABLE
        {
            @Override
            public String toString()
            {
                return "Available";
            }
        },
        BUSY
        {
            @Override
            public String toString()
            {
                return "Busy";
            }
        },
        DONOTDISTURB
        {
            @Override
            public String toString()
            {
                return "DoNotDisturb";
            }
        },
        OFFLINE
        {
            @Override
            public String toString()
            {
                return "Offline";
            }
        };

        /**
         * Matches case-sensitively against each constant's toString. Any unmatched value,
         * including null or "available", yields AVAILABLE rather than DEFAULT.
         */
        public static PresenceState fromString(String str)
        {
            PresenceState[] presenceStates = PresenceState.values();

            for (PresenceState compare : presenceStates)
            {
                if (compare.toString().equals(str))
                {
                    return compare;
                }
            }
            return AVAILABLE;
        }
    }

    /**
     * Stores the raw string in the USER_STATUS column of the current mailbox's presence record,
     * without checking it against PresenceState.
     */
    public static void setPresenceStatus(Context context, String presenceState)
    {
        RcmProviderHelper.setValueForMailbox(context, "presence", "USER_STATUS", presenceState);
    }

    /**
     * Load own presence status from RCM
     */
    public static PresenceInfo loadOwnPresence(final Context context)
    {
        // Stays null when the cursor is null, has no rows, or a step throws before the object is
        // created, so callers must handle a null result.
        PresenceInfo presenceData = null;
        Cursor cursor = null;
        try
        {
            final UserSettings userSettings = UserSettings.getInstanceFor(context);
            final long mailboxId = userSettings.getCurrentMailboxId();
            final ContentResolver resolver = context.getContentResolver();
            final Uri presenceUri = UriHelper.buildProviderUriForMailbox("presence", mailboxId);

            // Narrows to the current mailbox both through the URI and through the EXT_MAILBOXID
            // selection; only the first row is read.
            cursor = resolver.query(presenceUri, PresenceQuery.PROJECTION, "EXT_MAILBOXID=" + mailboxId, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    presenceData = new PresenceInfo();
                    // Columns are read by position, so indexes 5, 6 and 7 depend on the order of
                    // PresenceQuery.PROJECTION.
                    presenceData.userStatus = cursor.getString(6);
                    presenceData.dndStatus = cursor.getString(5);
                    // A null blob leaves customMessage unset; otherwise the bytes are decoded as
                    // UTF-8.
                    final byte[] blob = cursor.getBlob(7);
                    if (blob != null)
                    {
                        presenceData.customMessage = new String(blob, "utf-8");
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // Any failure is logged with its stack and swallowed. If it happens after presenceData
            // was created, the partly filled object is still returned.
            Logger3.errorWithStack("[RC]PresenceIndicatorHelper", "updateOwnPresenceStatus: error: " + t.getMessage(), t);
        }
        finally
        {
            // The cursor is closed on every path, and a failing close is only logged so it cannot
            // replace the result.
            if (cursor != null)
            {
                try
                {
                    cursor.close();
                }
                catch (Throwable t)
                {
                    Logger3.error("[RC]PresenceIndicatorHelper", "updateOwnPresenceStatus: close cursor error: " + t.getMessage());
                }
            }
        }

        return presenceData;
    }

    /**
     * Expects a non-null presenceInfo. Returns -1 when userStatus is Default, DoNotDisturb, null
     * or unknown, unless the DndManager override below applies.
     */
    public static int getPresenceIcon(Context context, PresenceInfo presenceInfo)
    {
        int icon = -1;

        if (TextUtils.equals(presenceInfo.userStatus, PresenceState.AVAILABLE.toString()))
        {
            icon = R.drawable.icon_for_headerbar_online;
        }
        else if (TextUtils.equals(presenceInfo.userStatus, PresenceState.BUSY.toString()))
        {
            // Whatever telephonyStatus holds, a BUSY user ends with the busy header icon set just
            // below.
            if (TextUtils.equals(presenceInfo.telephonyStatus, "OnHold"))
            {
                // no separate on-hold icon in the header bar
            }
            icon = R.drawable.icon_for_headerbar_busy;
        }
        else if (TextUtils.equals(presenceInfo.userStatus, PresenceState.OFFLINE.toString()))
        {
            icon = R.drawable.icon_for_headerbar_offline;
        }

        // DndManager's extended status 3 replaces any icon chosen above, even the -1 fallback, so
        // do-not-disturb wins over every userStatus.
        if (DndManager.getInstance().getExtendedDndStatus(context) == 3)
        {
            icon = R.drawable.icon_for_headerbar_do_not_disturb;
        }

        return icon;
    }

    public static String getPresenceLabel(Context context, PresenceInfo presenceInfo)
    {
        // Unmatched statuses keep the empty string, and OFFLINE is labelled with the "invisible"
        // string.
        String presenceLabel = "";

        if (TextUtils.equals(presenceInfo.userStatus, PresenceState.AVAILABLE.toString()))
        {
            presenceLabel = context.getString(R.string.my_profile_dnd_available);
        }
        else if (TextUtils.equals(presenceInfo.userStatus, PresenceState.BUSY.toString()))
        {
            presenceLabel = context.getString(R.string.my_profile_dnd_busy);
        }
        else if (TextUtils.equals(presenceInfo.userStatus, PresenceState.OFFLINE.toString()))
        {
            presenceLabel = context.getString(R.string.my_profile_dnd_invisible);
        }

        // Uses the same override as getPresenceIcon, so the header icon and label agree for a
        // given state.
        if (DndManager.getInstance().getExtendedDndStatus(context) == 3)
        {
            presenceLabel = context.getString(R.string.my_profile_dnd_do_not_disturb);
        }

        return presenceLabel;
    }

    /**
     * Reads presenceStatus instead of userStatus and skips the DndManager check, so the result
     * reflects only the reported presence; unmatched values give "".
     */
    public static String getPresenceStatusLabel(Context context, PresenceInfo presenceInfo)
    {
        String presenceLabel = "";

        if (TextUtils.equals(presenceInfo.presenceStatus, PresenceState.AVAILABLE.toString()))
        {
            presenceLabel = context.getString(R.string.my_profile_dnd_available);
        }
        else if (TextUtils.equals(presenceInfo.presenceStatus, PresenceState.BUSY.toString()))
        {
            presenceLabel = context.getString(R.string.my_profile_dnd_busy);
        }
        else if (TextUtils.equals(presenceInfo.presenceStatus, PresenceState.OFFLINE.toString()))
        {
            presenceLabel = context.getString(R.string.my_profile_dnd_invisible);
        }

        return presenceLabel;
    }

    /**
     * Needs no Context because there is no do-not-disturb override; returns -1 for an unmatched
     * presenceStatus.
     */
    public static int getPresenceStatusIcon(PresenceInfo presenceInfo)
    {

        int icon = -1;

        if (TextUtils.equals(presenceInfo.presenceStatus, PresenceState.AVAILABLE.toString()))
        {
            icon = R.drawable.icon_online;
        }
        else if (TextUtils.equals(presenceInfo.presenceStatus, PresenceState.BUSY.toString()))
        {
            // For BUSY, a telephonyStatus of "OnHold" picks the on-hold icon, unlike the
            // header-bar variant, which always shows busy.
            if (TextUtils.equals(presenceInfo.telephonyStatus, "OnHold"))
            {
                icon = R.drawable.icon_on_hold;
            }
            else
            {
                icon = R.drawable.icon_busy;
            }
        }
        else if (TextUtils.equals(presenceInfo.presenceStatus, PresenceState.OFFLINE.toString()))
        {
            icon = R.drawable.icon_offline;
        }

        return icon;
    }

    /**
     * A null or unknown userStatus becomes AVAILABLE through fromString, then extended DND status
     * 3 forces DONOTDISTURB. For example, "Busy" with status 3 returns DONOTDISTURB.
     */
    public static PresenceState getUserStatus(Context context, PresenceInfo presenceInfo)
    {
        PresenceState status = PresenceState.fromString(presenceInfo.userStatus);

        if (DndManager.getInstance().getExtendedDndStatus(context) == 3)
        {
            status = PresenceState.DONOTDISTURB;
        }

        return status;
    }

}
