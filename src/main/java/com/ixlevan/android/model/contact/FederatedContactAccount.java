package com.ixlevan.android.model.contact;

/**
 * The account a company contact belongs to.
 */
public class FederatedContactAccount {
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
