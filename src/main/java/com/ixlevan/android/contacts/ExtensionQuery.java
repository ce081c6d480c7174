package com.ixlevan.android.contacts;

/**
 * The columns read from table extensions (the company directory).
 */
public class ExtensionQuery {

    public static final class ExtensionColumns {
        /** 2 display name, 4 pin (extension number), 6 and 7 first and last name, 8 the extension's id. */
        public static final String[] COLUMNS = {"_id", "mailboxId", "display_name", "email", "pin", "rest_type",
                "firstName", "lastName", "ext_mailboxId", "FederatedAccountId"};
    }
}
