/*
 * Turns call-log records into display pieces: a duration string, a text label for a numeric status
 * code, and an icon plus accessibility description on an ImageView. classifyCall combines
 * direction, status code and failure code into an icon type from 1 to 6. getCallLogIcon maps that
 * type to a drawable preloaded by the constructor, and bindCallIcon applies both to the view. The
 * bind methods return the type they applied, and callers pass it back as the previous value, so
 * the drawable is only replaced when the type changes. Intercom rows use types 7 and 8, kept apart
 * from 1 to 6 so one stored value can track either kind.
 */
package com.ixlevan.android.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.ixlevan.android.R;

import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

public class CallLogIcons {
    /**
     * Durations are formatted as times after the epoch, so a UTC zone keeps the local offset from
     * shifting hours into the result.
     */
    private static TimeZone utcZone = TimeZone.getTimeZone("UTC");

    /**
     * Kept for resolving label strings in getCallLogLabel.
     */
    private Context context;

    /**
     * Each drawable is loaded once in the constructor and shared by all rows bound through this
     * instance.
     */
    private Drawable missedIcon;
    private Drawable incomingIcon;
    private Drawable outgoingIcon;
    private Drawable faxErrorIcon;
    private Drawable faxInIcon;
    private Drawable faxOutIcon;
    private Drawable intercomInIcon;
    private Drawable intercomOutIcon;

    public CallLogIcons(Context context) {
        this.context = context;

        Resources r = context.getResources();

        missedIcon = r.getDrawable(R.drawable.ic_call_log_call_missed);
        incomingIcon = r.getDrawable(R.drawable.ic_call_log_call_in);
        outgoingIcon = r.getDrawable(R.drawable.ic_call_log_call_out);

        faxErrorIcon = r.getDrawable(R.drawable.ic_call_log_fax_x);
        faxInIcon = r.getDrawable(R.drawable.ic_call_log_fax_in);
        faxOutIcon = r.getDrawable(R.drawable.ic_call_log_fax_out);

        intercomInIcon = r.getDrawable(R.drawable.ic_intercom_in);
        intercomOutIcon = r.getDrawable(R.drawable.ic_intercom_out);

    }

    /**
     * Reads the duration as minutes with a fraction: the whole part becomes minutes, and the
     * fraction is scaled by 60 and rounded to seconds. For 2.5, mins is 2 and secs is 30 + 120 =
     * 150, so the pattern becomes "mm:ss" and the result is "02:30". 0.75 gives 45 seconds and
     * "0:45", and 90.0 gives 5400 seconds and "01:30:00". Negative input is clamped to zero and
     * prints "0:00".
     */
    public static String formatDuration(float duration) {
        if (duration < 0.0f) {
            duration = 0;
        }
        // Under a minute the pattern keeps a literal leading 0 rather than a two-digit minute
        // field.
        String timeFormat = "0:ss";
        int mins = (int)Math.floor((double)duration);
        // Adding mins * 60 turns the two parts into a single count of seconds, and that count
        // decides the pattern below.
        int secs = Math.round((duration - (float)mins) * 60.0f);
        secs += mins * 60;
        if (secs >= 60) {
            timeFormat = "mm:ss";
            if (secs >= 3600) {
                timeFormat = "HH:mm:ss";
            }
        }
        // The seconds are multiplied by a long, so the millisecond conversion of large durations
        // is done in long arithmetic rather than int.
        Date tempTime = new Date(secs * 1000L);
        return (FastDateFormat.getInstance(timeFormat, utcZone)).format(tempTime);
    }

    /**
     * Maps each listed status code to its localized label. Any code not listed returns an empty
     * string, so callers can test the result for emptiness.
     */
    public String getCallLogLabel(int statusCode) {
        String label = "";
        switch (statusCode) {
            case 194: {
                label = this.context.getString(R.string.calllog_label_194_no_fax_machine);
                break;
            }
            case 203: {
                label = this.context.getString(R.string.calllog_label_203_suspended_account);
                break;
            }
            case 204: {
                label = this.context.getString(R.string.calllog_label_204_call_failed);
                break;
            }
            case 177: {
                label = this.context.getString(R.string.calllog_label_177_missed);
                break;
            }
            case 180: {
                label = this.context.getString(R.string.calllog_label_180_reject);
                break;
            }
            case 178: {
                label = this.context.getString(R.string.calllog_label_178_accept_call);
                break;
            }
            case 209: {
                label = this.context.getString(R.string.calllog_label_209_restricted_number);
                break;
            }
            case 239: {
                label = this.context.getString(R.string.calllog_label_239_hang_up);
                break;
            }
            case 208: {
                label = this.context.getString(R.string.calllog_label_208_no_calling_credit);
                break;
            }
            case 242: {
                label = this.context.getString(R.string.calllog_label_242_poor_line_quality);
                break;
            }
            case 250: {
                label = this.context.getString(R.string.calllog_label_250_international_restriction);
                break;
            }
            case 189: {
                label = this.context.getString(R.string.calllog_label_189_no_answer);
                break;
            }
            case 211: {
                label = this.context.getString(R.string.calllog_label_211_answered_not_accepted);
                break;
            }
            case 252: {
                label = this.context.getString(R.string.calllog_label_252_abandoned);
                break;
            }
            case 253: {
                label = this.context.getString(R.string.calllog_label_253_declined);
                break;
            }
            case 210: {
                label = this.context.getString(R.string.calllog_label_210_wrong_number);
                break;
            }
            case 205: {
                label = this.context.getString(R.string.calllog_label_205_call_failure);
                break;
            }
            case 190: {
                label = this.context.getString(R.string.calllog_label_190_international_disabled);
                break;
            }
            case 188: {
                label = this.context.getString(R.string.calllog_label_188_connected);
                break;
            }
            case 191: {
                label = this.context.getString(R.string.calllog_label_191_busy);
                break;
            }
            case 237: {
                label = this.context.getString(R.string.calllog_label_237_force_stopped);
                break;
            }
            case 176: {
                label = this.context.getString(R.string.calllog_label_176_in_progress);
                break;
            }
            case 207: {
                label = this.context.getString(R.string.calllog_label_207_ip_phone_offline);
                break;
            }
            case 175: {
                label = this.context.getString(R.string.calllog_label_175_unknown);
                break;
            }
            case 206: {
                label = this.context.getString(R.string.calllog_label_206_internal_error);
                break;
            }
            case 185: {
                label = this.context.getString(R.string.calllog_label_185_fax_on_demand);
                break;
            }
            case 184: {
                label = this.context.getString(R.string.calllog_label_184_fax_receive_error);
                break;
            }
            case 183: {
                label = this.context.getString(R.string.calllog_label_183_fax_received);
                break;
            }
            case 244: {
                label = this.context.getString(R.string.calllog_label_244_partially_sent);
                break;
            }
            case 192: {
                label = this.context.getString(R.string.calllog_label_192_fax_send_error);
                break;
            }
            case 193: {
                label = this.context.getString(R.string.calllog_label_193_fax_sent);
                break;
            }
            case 269: {
                label = this.context.getString(R.string.calllog_label_269_fax_send_error);
                break;
            }
            case 267: {
                label = this.context.getString(R.string.calllog_label_267_fax_receipt_error);
                break;
            }
            case 186: {
                label = this.context.getString(R.string.calllog_label_186_fax_partial_receive);
                break;
            }
            case 187: {
                label = this.context.getString(R.string.calllog_label_187_blocked);
                break;
            }
            case 179: {
                label = this.context.getString(R.string.calllog_label_179_voicemail);
                break;
            }
            case 182: {
                label = this.context.getString(R.string.calllog_label_182_reply);
                break;
            }
        }
        return label;
    }

    /**
     * The icon type comes from classifyCall, and the drawable is applied only when that type
     * differs from previousIcon. The content description is set on every call. Type 2 has no case
     * of its own and keeps the incoming-call description, as does any unexpected type.
     */
    public int bindCallIcon(int direction, int statusCode, int callFailureCode, ImageView iconView, int previousIcon) {
        int descriptionSuffix = R.string.accessibility_incoming_call;
        int altIconType = this.classifyCall(direction, statusCode, callFailureCode);
        Drawable iconDrawable = this.getCallLogIcon(altIconType);
        if (previousIcon != altIconType) {
            iconView.setImageDrawable(iconDrawable);
        }
        // Types 5, 6, 1, 3 and 4 each select their own description resource in place of the
        // incoming-call default.
        switch (altIconType) {
            case 5: {
                descriptionSuffix = R.string.accessibility_incoming_fax;
                break;
            }
            case 6: {
                descriptionSuffix = R.string.accessibility_outgoing_fax;
                break;
            }
            case 1: {
                descriptionSuffix = R.string.accessibility_missed_call;
                break;
            }
            case 3: {
                descriptionSuffix = R.string.accessibility_outgoing_call;
                break;
            }
            case 4: {
                descriptionSuffix = R.string.accessibility_fax_failed;
                break;
            }
            default:
        }
        iconView.setContentDescription(iconView.getContext().getString(descriptionSuffix));
        return altIconType;
    }

    /**
     * Returns 7 for direction 1 and 8 for any other direction. The content description is updated
     * on every call, the drawable only when lastDrawable differs.
     */
    public int bindIntercomIcon(ImageView imageLoader, int lastDrawable, int direction) {
        int currentId;
        if (direction == 1){
            currentId = 7;
            imageLoader.setContentDescription(imageLoader.getContext().getString(R.string.accessibility_incoming_call));
        } else {
            currentId = 8;
            imageLoader.setContentDescription(imageLoader.getContext().getString(R.string.accessibility_outgoing_call));
        }
        if (lastDrawable != currentId) {
            imageLoader.setImageDrawable(getIntercomIcon(direction));
        }
        return currentId;
    }

    /**
     * Direction 1 gives the incoming icon; every other value, including 0, gives the outgoing one.
     */
    public Drawable getIntercomIcon(int direction) {
        if (direction == 1)
            return this.intercomInIcon;
        else
            return this.intercomOutIcon;
    }

    /**
     * Types 1 to 6 each select one preloaded drawable. Any other value, including the intercom ids
     * 7 and 8, falls back to the incoming call icon.
     */
    public Drawable getCallLogIcon(int type) {
        Drawable loaderIcon;
        switch (type) {
            case 6: {
                loaderIcon = this.faxOutIcon;
                break;
            }
            case 5: {
                loaderIcon = this.faxInIcon;
                break;
            }
            case 4: {
                loaderIcon = this.faxErrorIcon;
                break;
            }
            case 3: {
                loaderIcon = this.outgoingIcon;
                break;
            }
            case 2: {
                loaderIcon = this.incomingIcon;
                break;
            }
            case 1: {
                loaderIcon = this.missedIcon;
                break;
            }
            default: {
                loaderIcon = this.incomingIcon;
            }
        }
        return loaderIcon;
    }

    /**
     * Category 0 from categorizeCode selects fax icons: 5 for direction 1, 6 otherwise, and 4 on
     * failure. Categories 1 and 2 both select call icons: 2, 3, or 1 on failure. Example:
     * direction 1, status 162 and failure 184 give category 0, then type 5, and 184 is a failure
     * code, so the result is 4. Direction 0, status 174 and failure 189 give type 3, and 189 is
     * not a failure for direction 0, so 3 stands.
     */
    public int classifyCall(int direction, int statusCode, int callFailureCode) {
        int iconType;

        if (this.categorizeCode(statusCode) == 0) {
            iconType = direction == 1 ? 5 : 6;
            if (CallLogIcons.isFailureCode(callFailureCode, direction)) {
                iconType = 4;
            }

        } else {
            iconType = direction == 1 ? 2 : 3;
            if (CallLogIcons.isFailureCode(callFailureCode, direction)) {
                iconType = 1;
            }
        }

        return iconType;
    }

    /**
     * Codes 162 and 166 give 0, the other listed codes give 1, and anything else gives 2.
     * classifyCall only distinguishes 0 from the rest.
     */
    private int categorizeCode(int statusCode) {
        int category;
        switch (statusCode) {
            case 174: {
                category = 1;
                break;
            }
            case 162: {
                category = 0;
                break;
            }
            case 172: {
                category = 1;
                break;
            }
            case 163: {
                category = 1;
                break;
            }
            case 167: {
                category = 1;
                break;
            }
            case 168: {
                category = 1;
                break;
            }
            case 171: {
                category = 1;
                break;
            }
            case 161: {
                category = 1;
                break;
            }
            case 265: {
                category = 1;
                break;
            }
            case 170: {
                category = 1;
                break;
            }
            case 164: {
                category = 1;
                break;
            }
            case 173: {
                category = 1;
                break;
            }
            case 165: {
                category = 1;
                break;
            }
            case 169: {
                category = 1;
                break;
            }
            case 160: {
                category = 1;
                break;
            }
            case 166: {
                category = 0;
                break;
            }
            default: {
                category = 2;
            }
        }
        return category;
    }

    /**
     * Every listed code counts as a failure regardless of direction, except 189, which counts only
     * when direction is nonzero. Unlisted codes are not failures.
     */
    public static boolean isFailureCode(int value, int direction) {
        int compareResult;
        switch (value) {
            case 205: {
                compareResult = 1;
                break;
            }
            case 194: {
                compareResult = 1;
                break;
            }
            case 189: {
                compareResult = (direction != 0) ? 1 : 0;
                break;
            }
            case 192: {
                compareResult = 1;
                break;
            }
            case 184: {
                compareResult = 1;
                break;
            }
            case 204: {
                compareResult = 1;
                break;
            }
            case 179: {
                compareResult = 1;
                break;
            }
            case 177: {
                compareResult = 1;
                break;
            }
            case 191: {
                compareResult = 1;
                break;
            }
            case 269: {
                compareResult = 1;
                break;
            }
            case 186: {
                compareResult = 1;
                break;
            }
            default: {
                compareResult = 0;
            }
        }
        return (compareResult != 0);
    }
}
