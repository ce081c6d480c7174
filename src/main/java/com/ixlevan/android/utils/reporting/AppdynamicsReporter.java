/*
 * Static error-reporting helpers: most write warnings or errors to Logger3 under one shared tag,
 * and reportException passes the throwable, with the constant 1, to f.a.
 */
package com.ixlevan.android.utils.reporting;

import com.appdynamics.eumagent.runtime.f;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.RestErrorResponse;
import com.ixlevan.android.encryption.UserSettings;

import org.apache.commons.lang.StringUtils;

public class AppdynamicsReporter {
    private static String tag = "AppdynamicsUtils";

    private static boolean reportingEnabled = false;

    /**
     * Logs only when a refresh token is currently stored; with none stored the call is silent.
     */
    public static void clearRefreshTokenError(String error, String description) {
        if (!StringUtils.isEmpty(UserSettings.getInstance().getRefreshToken())) {
            Logger3.warn(tag, "clear refresh token: error: " + error + " description : " + description);
        }
    }

    public static void clearRefreshToken() {
        Logger3.warn(tag, "clear refresh token");
    }

    /**
     * response enters the message through string conversion, so a null response prints as "null".
     */
    public static void reportServerError(String method, int httpCode, RestErrorResponse response) {
        Logger3.error(tag, "internal server error: " + response + " htppCode: " + httpCode);
    }

    public static void reportServerErrorDetail(int httpCode, String error, String errorDescription) {
        Logger3.error(tag, "internal server error: " + error + " description : " + errorDescription + " htppCode: " + httpCode);
    }

    public static void reportRegistrationError(int httpCode) {
        Logger3.error(tag, "HttpReg internal server error. htppCode: " + httpCode);
    }

    public static void logMessage(String message) {
    }

    public static void logEvent(String event) {
    }

    public static void clearState() {
    }

    public static void reportException(Throwable exc) {
        f.a(exc, 1);
    }
}
