/*
 * Maps RingOut status keys to string resource IDs in two tables, one for the user side and one for
 * the called party side, filled once when the class loads. A key not listed gives null from
 * HashMap.get, so an unknown status finds no resource.
 */
package com.ixlevan.android.ringout;

import com.ixlevan.android.R;

import java.util.HashMap;

class RingOutStatusStrings {
    /**
     * Nine keys. It has no "Success" entry, unlike the party map.
     */
    static HashMap<String, Integer> userStatusMessages = new HashMap<String, Integer>();
    /**
     * Ten keys: the user map's nine plus "Success".
     */
    static HashMap<String, Integer> partyStatusMessages = new HashMap<String, Integer>();

    static{
        // Keys match exactly and case-sensitively; "busy" would not find the "Busy" entry.
        userStatusMessages.put("InProgress",              R.string.ringout_userStatus_eInProgress);
        userStatusMessages.put("Busy",                    R.string.ringout_userStatus_eBusy);
        userStatusMessages.put("NoAnswer",                R.string.ringout_userStatus_eNoAnswer);
        userStatusMessages.put("Rejected",                R.string.ringout_userStatus_eRejected);
        userStatusMessages.put("GenericError",            R.string.ringout_userStatus_eGenericError);
        userStatusMessages.put("Finished",                R.string.ringout_userStatus_eFinished);
        userStatusMessages.put("InternationalDisabled",   R.string.ringout_userStatus_eInternationalDisabled);
        userStatusMessages.put("DestinationBlocked",      R.string.ringout_userStatus_eDestinationBlocked);
        userStatusMessages.put("NotEnoughFunds",          R.string.ringout_userStatus_eNotEnoughFunds);

        partyStatusMessages.put("InProgress",             R.string.ringout_partyStatus_eInProgress);
        partyStatusMessages.put("Busy",                   R.string.ringout_partyStatus_eBusy);
        partyStatusMessages.put("NoAnswer",               R.string.ringout_partyStatus_eNoAnswer);
        partyStatusMessages.put("Rejected",               R.string.ringout_partyStatus_eRejected);
        partyStatusMessages.put("GenericError",           R.string.ringout_partyStatus_eGenericError);
        partyStatusMessages.put("InternationalDisabled",  R.string.ringout_partyStatus_eInternationalDisabled);
        partyStatusMessages.put("DestinationBlocked",     R.string.ringout_partyStatus_eDestinationBlocked);
        partyStatusMessages.put("NotEnoughFunds",         R.string.ringout_partyStatus_eNotEnoughFunds);
        partyStatusMessages.put("Finished",               R.string.ringout_partyStatus_eFinished);
        partyStatusMessages.put("Success",                R.string.ringout_partyStatus_eSuccess);
    }
}
