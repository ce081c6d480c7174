/*
 * Maps a REST error body onto one object by Gson field names, covering both the server's own error
 * shape and the OAuth one, and turns the server's textual error code into a negative number. parse
 * fills errorCode from the first entry of errors when the top level has none, so numericErrorCode
 * works for either placement.
 */
package com.lorsatec.android.restapi;

import com.google.gson.Gson;

import java.util.List;

/**
 * Error body of a failed REST call: {"errorCode":..,"message":..,"parameterName":..,"errors":[..]},
 * or the OAuth form {"error":..,"error_description":..,"errors":[..]}.
 */
public class RestErrorResponse {

    /** Logical error codes; a server code starting with a name maps to its number. */
    public enum Codes {
        /**
         * The first constant whose name is a prefix of the server code wins. No name here is a
         * prefix of another, so declaration order does not change the result.
         */
        InvalidParameter(-401), InternationalProhibited(-402), InsufficientFunds(-403), MessageNotDelivered(-404),
        FeatureNotAvailable(-405), ProviderNotAvailable(-406), RejectedByRecipient(-407), OldThreadReply(-410);

        private final int number;

        Codes(int number) {
            this.number = number;
        }
    }

    public static class Error {
        public String errorCode;
        public String message;
        public String parameterName;
    }

    public String errorCode;
    public String message;
    public String parameterName;
    public String error;
    public String error_description;
    public List<Error> errors;

    public static RestErrorResponse parse(String body) {
        try {
            RestErrorResponse response = new Gson().fromJson(body, RestErrorResponse.class);
            // The first entry's values are copied only when errorCode is absent, and a top-level
            // parameterName is kept over the entry's.
            if (response != null && response.errorCode == null && response.errors != null && !response.errors.isEmpty()) {
                Error first = response.errors.get(0);
                response.errorCode = first.errorCode;
                if (response.parameterName == null) {
                    response.parameterName = first.parameterName;
                }
            }
            return response;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** -400 when the code is none of Codes. */
    public int numericErrorCode() {
        if (errorCode != null) {
            for (Codes code : Codes.values()) {
                if (errorCode.startsWith(code.name())) {
                    return code.number;
                }
            }
        }
        return -400;
    }

    @Override
    public String toString() {
        return "RestErrorResponse{errorCode=" + errorCode + ", error=" + error + ", message=" + message + "}";
    }
}
