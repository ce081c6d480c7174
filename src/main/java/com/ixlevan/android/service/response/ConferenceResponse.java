/*
 * A plain holder whose private fields gson fills by their JSON names. A key missing from the body
 * leaves its field null, or false for allowJoinBeforeHost.
 */
package com.ixlevan.android.service.response;

import com.ixlevan.android.model.conference.PhoneNumber;

/**
 * Body of the conferencing settings.
 */
public class ConferenceResponse extends AbstractResponse {
    private String uri;
    private String tapToJoinUri;
    private boolean allowJoinBeforeHost;
    private String participantCode;
    private String hostCode;
    private String phoneNumber;
    private String mode;
    private PhoneNumber[] phoneNumbers;

    public String getUri() {
        return uri;
    }

    public String getTapToJoinUri() {
        return tapToJoinUri;
    }

    /**
     * False both when the server says so and when the key is absent.
     */
    public boolean isAllowJoinBeforeHost() {
        return allowJoinBeforeHost;
    }

    public String getParticipantCode() {
        return participantCode;
    }

    public String getHostCode() {
        return hostCode;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getMode() {
        return mode;
    }

    /**
     * Separate from the single phoneNumber string; either one may be null.
     */
    public PhoneNumber[] getPhoneNumbers() {
        return phoneNumbers;
    }
}
