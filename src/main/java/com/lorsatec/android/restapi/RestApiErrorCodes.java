/*
 * Defines the numeric result codes shared by REST requests and API calls, and turns any code into
 * a readable message with the number appended. Zero means success and every error code is
 * negative.
 */
package com.lorsatec.android.restapi;

/**
 * Result codes of REST requests and API calls.
 */
public class RestApiErrorCodes {
    /**
     * Success; RestApiResult treats exactly this value as success.
     */
    public static final int OK = 0;
    public static final int NETWORK_ERROR = -1;
    public static final int NETWORK_TIMEOUT = -2;
    public static final int INVALID_SESSION_STATE = -202;
    public static final int HTTP_ERROR = -204;
    public static final int NO_CONNECTION = -206;
    public static final int AUTHORIZATION_ERROR = -207;
    public static final int FORBIDDEN = -209;
    public static final int PROCESSING_ERROR = -500;
    public static final int FULL_SYNC_REQUIRED = -1306;

    /**
     * Returns a fixed message for each known code followed by the code in parentheses, so
     * getMsg(-2) gives "Network timeout (-2)". The -300 block and -411 are matched as literals
     * because they have no named constant in this class.
     */
    public static String getMsg(int code) {
        String msg;
        switch (code) {
            case OK: msg = "OK"; break;
            case NETWORK_ERROR: msg = "Network error"; break;
            case NETWORK_TIMEOUT: msg = "Network timeout"; break;
            case INVALID_SESSION_STATE: msg = "Invalid session state"; break;
            case HTTP_ERROR: msg = "HTTP error"; break;
            case NO_CONNECTION: msg = "No connection"; break;
            case AUTHORIZATION_ERROR: msg = "Authorization error"; break;
            case FORBIDDEN: msg = "Forbidden"; break;
            case -301: msg = "Invalid draft"; break;
            case -302: msg = "Invalid recipient"; break;
            case -303: msg = "Invalid sender"; break;
            case -304: msg = "Invalid message type"; break;
            case -306: msg = "Empty syncToken"; break;
            case -307: msg = "No message"; break;
            case -308: msg = "Attachment not available"; break;
            case -309: msg = "Already loading"; break;
            case -310: msg = "Already loaded"; break;
            case -311: msg = "No attachment URI"; break;
            case -312: msg = "Invalid response"; break;
            case -313: msg = "File error"; break;
            case -314: msg = "Empty content"; break;
            case -315: msg = "Save error"; break;
            case -316: msg = "Empty id list"; break;
            case -400: msg = "REST logical error"; break;
            case -411: msg = "No text permission"; break;
            case PROCESSING_ERROR: msg = "Processing error"; break;
            case FULL_SYNC_REQUIRED: msg = "Full sync required"; break;
            default:
                // Unlisted codes from -401 down to -410 share the REST logical error text, which
                // matches the numbers RestErrorResponse.Codes produces. getMsg(-405) gives "REST
                // logical error (-405)", and getMsg(-999) gives "Error (-999)".
                msg = code <= -401 && code >= -410 ? "REST logical error" : "Error";
        }
        return msg + " (" + code + ")";
    }
}
