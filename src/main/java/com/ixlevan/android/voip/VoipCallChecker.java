package com.ixlevan.android.voip;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.lorsatec.android.utils.DialogHelper;
import com.ixlevan.android.R;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.phoneparser.PhoneParser;

/**
 * Checks a number before a VoIP call or a transfer goes to it: it must be an extension or a
 * valid phone number, and not a special (emergency or service) number.
 */
public final class VoipCallChecker {
    private VoipCallChecker() {
    }

    public static boolean isValidTransferNumber(Context context, String number, boolean showError) {
        boolean valid = false;
        if (!TextUtils.isEmpty(number)) {
            PhoneParser parser = PhoneParserProvider.createParser(number);
            valid = parser != null && !parser.isEmpty() && !parser.isSpecialNumber()
                    && (parser.isRCExtension() || parser.checkValidForCountry());
        }
        if (!valid && showError && context instanceof Activity && !((Activity) context).isFinishing()) {
            DialogHelper.createErrorDialog(context, context.getString(R.string.voip_invalid_number_title),
                    context.getString(R.string.voip_invalid_number_message)).show();
        }
        return valid;
    }

    /** True when VoIP is enabled and the number can be called over it. */
    public static boolean canCall(Activity activity, String number, boolean showError) {
        if (!VoipAvailability.isAvailable(activity)) {
            if (showError) {
                DialogHelper.createErrorDialog(activity, activity.getString(R.string.voip_unavailable_title),
                        activity.getString(R.string.voip_unavailable_content)).show();
            }
            return false;
        }
        return isValidTransferNumber(activity, number, showError);
    }
}
