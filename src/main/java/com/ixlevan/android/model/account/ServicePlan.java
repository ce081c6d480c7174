package com.ixlevan.android.model.account;

/**
 * The account's service plan (tier).
 */
public class ServicePlan {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
