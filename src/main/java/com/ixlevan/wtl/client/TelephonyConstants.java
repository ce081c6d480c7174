package com.ixlevan.wtl.client;

/**
 * Telephony Constants Class
 */
public class TelephonyConstants {

    /**
     * 4xx codes
     */
    public static final int  PJSIP_CLIENT_FORBIDEN = 403;
    /**
     * These values are SIP response status codes, so they compare directly to codes from the SIP
     * stack and to the entries checked by AccountAuthority.hasErrorCode.
     */
    public static final int  PJSIP_CLIENT_NOT_FOUND = 404;
    public static final int  PJSIP_CLIENT_REQUEST_TERMINATED = 487;
    public static final int  PJSIP_CLIENT_BAD_EXT = 420;
    public static final int  PJSIP_CLIENT_REQUEST_TIME_OUT = 408;
    
    /**
     * 5xx codes.
     */
    public static final int  PJSIP_SERVER_INTERNAL_ERROR = 500;
    public static final int  PJSIP_SERVER_NOT_IMPLEMENTED = 501;
    public static final int  PJSIP_SERVER_BAD_GW = 502;
    public static final int  PJSIP_SERVICE_UNAVAILABLE = 503;
    public static final int  PJSIP_SERVICE_TIME_OUT = 504;

    /**
     * Global failure codes.
     */
    public static final int  PJSIP_BUSY_EVERYWHERE = 600;
    /**
     * 600 and 603 are 6xx global failures. PJSIP_LOCAL_ERROR (5999) lies outside the SIP range of
     * 100 to 699, so it never matches a real response.
     */
    public static final int  PJSIP_DECLINE = 603;

    /**
     * Unauthorized code.
     */
    public static final int  PJSIP_SERVICE_UNAUTHORIZED = 401;

    /**
     * This is local code to identify unknown error in SIP stack.
     */
    public static final int  PJSIP_LOCAL_ERROR = 5999;
}
