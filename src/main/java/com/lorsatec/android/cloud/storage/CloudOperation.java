package com.lorsatec.android.cloud.storage;

/**
 * Represents an async storage operation.
 *
 * The cloud operation is already started when the `CloudOperation` object is returned.
 */
public interface CloudOperation {

    /** Checks if the operation is running **/
    boolean isRunning();

    /** Cancels current operation if it's running **/
    void cancel();
}
