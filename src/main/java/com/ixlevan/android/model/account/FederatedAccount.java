/*
 * Holds one federation account's id, company name, federated name, conflict count and main number.
 * Only the federated name and the main number can be replaced through setters. The nested
 * CompanyMainNumber wraps a single phone number string.
 */
package com.ixlevan.android.model.account;

/**
 * One account of a federation.
 */
public class FederatedAccount {
    private String id;
    private String companyName;
    private String federatedName;
    /**
     * Only read here; nothing in this class changes it.
     */
    private int conflictCount;
    private CompanyMainNumber mainNumber;

    public String getId() {
        return id;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getFederatedName() {
        return federatedName;
    }

    /**
     * Replaces the federated name in place, on this same object.
     */
    public void setFederatedName(String federatedName) {
        this.federatedName = federatedName;
    }

    public int getConflictCount() {
        return conflictCount;
    }

    public CompanyMainNumber getMainNumber() {
        return mainNumber;
    }

    public void setMainNumber(CompanyMainNumber mainNumber) {
        this.mainNumber = mainNumber;
    }

    /** The account's main company number. */
    public static class CompanyMainNumber {
        private String phoneNumber;

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }
    }
}
