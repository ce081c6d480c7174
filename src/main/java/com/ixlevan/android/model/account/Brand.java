package com.ixlevan.android.model.account;

/**
 * The account's brand and its home country.
 */
public class Brand {
    private int id;
    private HomeCountry homeCountry;

    public int getId() {
        return id;
    }

    public HomeCountry getHomeCountry() {
        return homeCountry;
    }

    /** The brand's home country, by its id. */
    public static class HomeCountry {
        private int id;

        public int getId() {
            return id;
        }
    }
}
