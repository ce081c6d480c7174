/*
 * Holds the billing plan's id and name, exposed only through getters.
 */
package com.ixlevan.android.model.account;

/**
 * The account's billing plan.
 */
public class BillingPlan {
    private String id;
    private String name;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
