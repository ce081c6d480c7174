/*
 * Describes one country as five strings (id, uri, name, ISO code and calling code) and serves as
 * the nested country object of PhoneNumber and NumberRecord.
 */
package com.ixlevan.android.model.conference;

/**
 * A country as the REST replies give it.
 */
public class Country {
    private String id;
    private String uri;
    private String name;
    private String isoCode;
    private String callingCode;

    public String getId() {
        return id;
    }

    public String getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public String getCallingCode() {
        return callingCode;
    }
}
