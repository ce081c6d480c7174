package com.ixlevan.android.model.account;

import com.ixlevan.android.model.conference.Country;

/**
 * The account's brand.
 */
public class Brand {
    private String id;
    private Country homeCountry;

    public String getId() {
        return id;
    }

    public Country getHomeCountry() {
        return homeCountry;
    }
}
