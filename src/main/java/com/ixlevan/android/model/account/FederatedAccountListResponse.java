package com.ixlevan.android.model.account;

import java.util.List;

/**
 * The accounts of the user's federation.
 */
public class FederatedAccountListResponse {
    private List<FederatedAccount> accounts;

    public List<FederatedAccount> getAccounts() {
        return accounts;
    }
}
