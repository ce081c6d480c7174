/*
 * Declares three no-argument lifecycle callbacks, start, stop and reset, for implementers to
 * define.
 */
package com.lorsatec.android.utils.state;

public interface StateListener {

    void start();

    void stop();

    void reset();
}
