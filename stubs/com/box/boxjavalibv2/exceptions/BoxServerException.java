// Stand-in for the Box Java SDK's BoxServerException: the server answered with an error status.
package com.box.boxjavalibv2.exceptions;

public class BoxServerException extends Exception {
    private final int statusCode;

    public BoxServerException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
