// Stand-in for the Box Java SDK's AuthFatalFailureException: the token is no longer accepted.
package com.box.boxjavalibv2.exceptions;

public class AuthFatalFailureException extends Exception {
    public AuthFatalFailureException(String message) {
        super(message);
    }
}
