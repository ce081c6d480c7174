/*
 * Wraps an array of FederatedContact values, reachable directly or through getContacts.
 */
package com.ixlevan.android.model.contact;

public class NotificationCompanyContactsBody {

    public FederatedContact[] contacts;

    public FederatedContact[] getContacts() {
        return contacts;
    }

}
