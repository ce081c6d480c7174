package com.ixlevan.android.model.account;

/**
 * The account's operator extension.
 */
public class Operator {
    private String id;

    public String getId() {
        return id;
    }
}
