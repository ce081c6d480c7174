/*
 * Keeps calendar preferences for one mailbox in a SharedPreferences file whose name comes from the
 * current mailbox id, fixed once in the constructor. Each getter reads that file directly, and
 * each write uses commit, so the value is stored before the method returns. The alert minutes
 * default to 30. The ignore list is a set of Long ids kept as a Gson JSON string. The first-time
 * ringout flag reads true until it is consumed once.
 */
package com.ixlevan.android.calendar;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.encryption.UserSettings;

import java.lang.reflect.Type;
import java.util.HashSet;
import java.util.Set;

public class CalendarSettings {
    private Context context;
    private String prefsName;

    public CalendarSettings(Context context) {
        this.context = context;
        long mailboxId = UserSettings.getInstanceFor(this.context).getCurrentMailboxId();
        // The name is built once, for example mailbox 42 gives "calendar_setting_42". If the
        // current mailbox changes later, this instance keeps using the earlier file.
        prefsName = "calendar_setting_" + mailboxId;
    }

    /**
     * Writes only when the value differs and reports whether it did. On a fresh file, saving 30
     * matches the default, so it returns false and writes nothing.
     */
    public boolean saveAlertMinutes(int minutes) {
        boolean changed = false;
        int alertMinutes = getAlertMinutes();
        // The comparison is against the stored value or the default of 30.
        if (alertMinutes != minutes) {
            changed = true;
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putInt("calendar_event_alert_setting",
                    minutes).commit();
        }
        return changed;
    }

    public int getAlertMinutes() {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getInt("calendar_event_alert_setting",
                30);
    }

    /**
     * Only sets the flag to true. Nothing in this class sets it back to false.
     */
    public void markNoneSelected() {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                .putBoolean("calendar_event_alert_setting_none_slected", true).commit();
    }

    public boolean isNoneSelected() {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean("calendar_event_alert_setting_none_slected",
                false);
    }

    /**
     * Returns true only when a new JSON string was committed. Equal size plus containsAll means
     * the two sets hold the same ids, so nothing is rewritten. A null argument throws inside the
     * try, which is logged, and the method returns false.
     */
    public boolean saveIgnoreList(Set<Long> ignoreList) {
        boolean changed = false;
        try {
            Set<Long> currentIgnoreList = getIgnoreList();
            if (currentIgnoreList.size() == ignoreList.size() && currentIgnoreList.containsAll(ignoreList)) {
                // Set contains the newly requested entries, no change needed.
                return changed;
            }

            Gson gson = new Gson();
            String jsonIgnoreList = gson.toJson(ignoreList);
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                    .putString("calendar_setting_ignore_list", jsonIgnoreList).commit();
            changed = true;
        } catch (Exception e) {
            Logger3.error("[RC]GeneralSettings", "fail to set calendar ignore list", e);
        }
        return changed;
    }

    /**
     * Never returns null. A missing or empty string, a JSON null, or a parse failure (which is
     * logged) all give a new empty HashSet.
     */
    public Set<Long> getIgnoreList() {
        Set<Long> ignoreListSet = null;
        try {
            String ignoreList = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString
                    ("calendar_setting_ignore_list", "");
            if (!TextUtils.isEmpty(ignoreList)) {
                Gson gson = new Gson();
                // The TypeToken keeps the generic Set<Long> type so Gson decodes the elements as
                // Long.
                Type type = new TypeToken<Set<Long>>() {
                }.getType();
                ignoreListSet = gson.fromJson(ignoreList, type);
            }
        } catch (Exception e) {
            Logger3.error("[RC]GeneralSettings", "fail to get calendar ignore list", e);
        }
        return ignoreListSet == null ? new HashSet<Long>() : ignoreListSet;
    }

    /**
     * Reads the flag with a default of true, then stores false when it was true. The first call
     * returns true and later calls return false.
     */
    public boolean consumeFirstTimeRingout(){
        boolean result =
                context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean("calendar_setting_dialin_first_time_ringout",true);
        //consume it so it will ring out second time
        if(result)
            context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                .putBoolean("calendar_setting_dialin_first_time_ringout", false).commit();
        return result;
    }

}
