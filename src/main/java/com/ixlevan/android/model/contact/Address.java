/*
 * Stores a postal address as five strings and renders it as one text through value(boolean).
 */
package com.ixlevan.android.model.contact;

/**
 * A postal address.
 */
public class Address {
    private String country;
    private String state;
    private String city;
    private String street;
    private String zip;

    public Address() {
    }

    /**
     * Arguments run country, state, city, street, zip, a different order from the one value()
     * prints; since all are Strings, mixing them up swaps parts silently.
     */
    public Address(String country, String state, String city, String street, String zip) {
        this.country = country;
        this.state = state;
        this.city = city;
        this.street = street;
        this.zip = zip;
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }

    public String getCity() {
        return city;
    }

    public String getStreet() {
        return street;
    }

    public String getZip() {
        return zip;
    }

    /** The non-empty parts, street first, one a line when multiLine, else comma-separated. */
    public String value(boolean multiLine) {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{street, city, state, zip, country}) {
            // Parts that are null or only whitespace are skipped, and a separator is added only
            // once something is already written, so no leading or doubled separator appears.
            // Example: street " 5 Elm St ", city "Dover", state null, zip "", country "UK", single
            // line, gives "5 Elm St, Dover, UK"; all parts empty gives "".
            if (part != null && part.trim().length() > 0) {
                if (sb.length() > 0) {
                    sb.append(multiLine ? "\n" : ", ");
                }
                sb.append(part.trim());
            }
        }
        return sb.toString();
    }
}
