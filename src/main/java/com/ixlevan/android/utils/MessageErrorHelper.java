/*
 * Turns message failures into a localized text plus a retryable flag that callers use to decide
 * whether to offer a resend. getSendError() maps specific negative error codes to their own
 * strings and uses the MMS wording for one code when isMms is set. Any unlisted code falls back to
 * a generic resend message marked retryable.
 */
package com.ixlevan.android.utils;

import android.content.Context;

import com.ixlevan.android.R;

public class MessageErrorHelper {

    /**
     * Plain result holder with public mutable fields; each helper call returns a new instance.
     */
    public static class ErrorInfo {
        public String message;
        public boolean retryable;
    }

    /**
     * A fixed, non-retryable delivery failure that does not depend on any error code.
     */
    public static ErrorInfo getCannotDeliverError(Context context) {
        ErrorInfo errorInfo = new ErrorInfo();
        errorInfo.message = context.getString(R.string.message_cannot_be_delivered);
        errorInfo.retryable = false;
        return errorInfo;
    }

    /**
     * retryable is true for -403, -404, -405, -406 and every unlisted code, and false for -401,
     * -402, -407, -410 and -411. Example: err 0 gives the resend message with retryable true.
     */
    public static ErrorInfo getSendError(Context context, int err, boolean isMms) {
        ErrorInfo errorInfo = new ErrorInfo();
        if (err == -407) {
            errorInfo.message = context.getString(R.string.message_error_rejected_by_recipient);
            errorInfo.retryable = false;
        } else if (err == -402) {
            if (isMms) errorInfo.message = context.getString(R.string.message_error_international_mms_prohibited);
            else errorInfo.message = context.getString(R.string.message_error_international_prohibited);
            errorInfo.retryable = false;
        } else if (err == -403) {
            errorInfo.message = context.getString(R.string.message_error_insufficient_funds);
            errorInfo.retryable = true;
        } else if (err == -405) {
            errorInfo.message = context.getString(R.string.message_error_feature_not_available);
            errorInfo.retryable = true;
        } else if (err == -404 || err == -406) {
            errorInfo.message = context.getString(R.string.message_not_delivered);
            errorInfo.retryable = true;
        } else if (err == -401) {
            errorInfo.message = context.getString(R.string.message_invalid_parameter_recipient);
            errorInfo.retryable = false;
        } else if (err == -410) {
            errorInfo.message = context.getString(R.string.message_out_of_thread_reply);
            errorInfo.retryable = false;
        } else if (err == -411) {
            errorInfo.message = context.getString(R.string.no_text_permission_dialog_content);
            errorInfo.retryable = false;
        } else {
            errorInfo.message = context.getString(R.string.message_resend_message);
            errorInfo.retryable = true;
        }
        return errorInfo;
    }

}
