/*
 * Gson fills the private fields by their JSON names. Nested objects that only supply one value
 * stay private, and their getters fold the path into that single value, returning null or false
 * when any level is missing.
 */
package com.ixlevan.android.service.response;

import java.util.List;

/**
 * Body of the extension info read: id, extensionNumber, setupWizardState, permissions.admin.enabled,
 * site.code, regionalSettings.homeCountry.isoCode, serviceFeatures [{featureName, enabled}] and
 * contact {firstName, lastName}.
 */
public class ExtensionInfoResponse extends AbstractResponse {

    public static class ServiceFeature {
        public String featureName;
        public boolean enabled;
    }

    /**
     * These private wrapper classes exist only to match the JSON nesting; nothing outside this
     * class reads them.
     */
    private static class Enabled {
        boolean enabled;
    }

    private static class Permissions {
        Enabled admin;
    }

    private static class Site {
        String code;
    }

    private static class Country {
        String isoCode;
    }

    private static class RegionalSettings {
        Country homeCountry;
    }

    public static class Contact {
        public String firstName;
        public String lastName;
    }

    /**
     * A primitive, so an absent id reads as 0.
     */
    private long id;
    private String extensionNumber;
    private String setupWizardState;
    private Permissions permissions;
    private Site site;
    private RegionalSettings regionalSettings;
    private List<ServiceFeature> serviceFeatures;
    private Contact contact;

    public long getId() {
        return id;
    }

    public String getExtensionNumber() {
        return extensionNumber;
    }

    public String getSetupWizardState() {
        return setupWizardState;
    }

    public boolean isAdmin() {
        // Example: {"permissions":{}} has no admin object, so this returns false rather than
        // throwing.
        return permissions != null && permissions.admin != null && permissions.admin.enabled;
    }

    public String getSiteCode() {
        return site == null ? null : site.code;
    }

    public String getHomeCountryIsoCode() {
        // Null when regionalSettings or homeCountry is absent, as well as when isoCode itself is.
        return regionalSettings == null || regionalSettings.homeCountry == null ? null : regionalSettings.homeCountry.isoCode;
    }

    public List<ServiceFeature> getServiceFeatures() {
        return serviceFeatures;
    }

    public Contact getContact() {
        return contact;
    }
}
