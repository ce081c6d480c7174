package com.lorsatec.android.sip.result;

/**
 * SIP status codes the VoIP code compares with, and their descriptions.
 */
public class SipErrorCodes {

    public enum StatusCode {
        PJSIP_SC_BUSY_HERE(486, "Busy here"),
        PJSIP_SC_BUSY_EVERYWHERE(600, "Busy everywhere"),
        /** The app's own code: the HTTP registration could not add the SIP account. */
        PJSIP_SC_HTTP_REG_FAILED_ACCOUNT_STATUS_CODE_EXTENDED(1001, "HTTP registration failed to add the account");

        private final int code;
        private final String description;

        StatusCode(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public int getCode() {
            return code;
        }
    }

    public enum PjsipStatusCode {
        PJSIP_SC_OK(200), PJSIP_SC_ACCEPTED(202);

        private final int value;

        PjsipStatusCode(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /** The description of a status code, or the number itself when it is not known. */
    public static String getDescription(int code) {
        for (StatusCode status : StatusCode.values()) {
            if (status.code == code) {
                return status.description + " (" + code + ")";
            }
        }
        return "code " + code;
    }
}
