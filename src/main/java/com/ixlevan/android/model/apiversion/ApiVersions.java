/*
 * Carries four strings of one server API version entry. Nothing in the class assigns the fields,
 * so each reads null until filled from outside, such as by reflection.
 */
package com.ixlevan.android.model.apiversion;

/**
 * One REST API version of the server.
 */
public class ApiVersions {
    private String uri;
    private String versionString;
    private String releaseDate;
    private String uriString;

    public String getUri() {
        return uri;
    }

    public String getVersionString() {
        return versionString;
    }

    public String getReleaseDate() {
        return releaseDate;
    }

    public String getUriString() {
        return uriString;
    }
}
