/*
 * An empty interface that declares no methods or constants.
 */
package com.lorsatec.android.activity;

public interface ActivityCallback {
}
