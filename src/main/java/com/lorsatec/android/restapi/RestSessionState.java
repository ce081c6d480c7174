/*
 * Lifecycle states a REST session's authorization reports through RestSessionStateChange.
 */
package com.lorsatec.android.restapi;

public enum RestSessionState {
    NOT_AUTHORIZED, AUTHORIZATION, AUTHORIZED, AUTHORIZATION_FAILED
}
