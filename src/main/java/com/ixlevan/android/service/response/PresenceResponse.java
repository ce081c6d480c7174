/*
 * Holds only the do-not-disturb status, as a raw string.
 */
package com.ixlevan.android.service.response;

public class PresenceResponse extends AbstractResponse {
    public String dndStatus;
}
