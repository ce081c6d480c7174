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
}
