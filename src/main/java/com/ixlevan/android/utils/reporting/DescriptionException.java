/*
 * Exception whose message fromDescription builds from a description by adding a fixed prefix.
 */
package com.ixlevan.android.utils.reporting;

public class DescriptionException extends Exception {

    public DescriptionException(String message) {
        super(message);
    }

    public static DescriptionException fromDescription(String description) {
        return new DescriptionException("desription: " + description);
    }

}
