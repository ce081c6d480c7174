package com.ixlevan.android.model.account;

/**
 * The account's service plan (tier).
 */
public class ServicePlan {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
