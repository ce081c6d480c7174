/*
 * Models a REST API path as account, extension and trailing resource path, rendering it under
 * /restapi/v1.0 and parsing full paths back. parse always sets account and extension to "~", which
 * equals treats as matching any value, so a parsed path equals any ApiPath with the same trailing
 * path.
 */
package com.ixlevan.android.notifications;

import android.text.TextUtils;

import com.ixlevan.android.encryption.UserSettings;

public class ApiPath {
    
    private String accountId;
    
    private String extensionId;
    
    private String path;
    
    public ApiPath(String accountId, String extensionId, String path) {
        this.accountId = accountId;
        this.extensionId = extensionId;
        this.path = path;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getExtensionId() {
        return extensionId;
    }

    public String getPath() {
        return path;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // account and extension are left out, as "~" in equals matches any of them
        result = prime * result + ((path == null) ? 0 : path.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof ApiPath) {
            ApiPath other = (ApiPath) obj;
            // Account and extension each match when either side is "~" or the strings are equal,
            // while the path must always be equal: ("~","~","a") equals ("1","2","a") but not
            // ("~","~","b").
            if (("~".equals(accountId)
                    || "~".equals(other.getAccountId())
                    || accountId.equals(other.getAccountId()))
                    && ("~".equals(extensionId)
                    || "~".equals(other.getExtensionId())
                    || extensionId.equals(other.getExtensionId()))
                    && path.equals(other.getPath())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("/restapi/v1.0");
        
        if (!TextUtils.isEmpty(accountId)) {
            builder.append("/account/").append(accountId);
        }
        
        if (!TextUtils.isEmpty(extensionId)) {
            builder.append("/extension/").append(extensionId);
        }
        
        if (!TextUtils.isEmpty(path)) {
            builder.append("/").append(path);
        }
        
        return builder.toString();
    }
    
    /**
     * Returns null for null input. Otherwise keeps the elements after the last "account" id, or
     * after an "extension" id equal to the current mailbox, which ends the scan.
     */
    public static ApiPath parse(String apiPath) {
        if (apiPath == null) {
            return null;
        }
        
        String separator = "/";
        String[] elements = apiPath.split(separator);
        StringBuilder builder = new StringBuilder();
        // With neither marker only the last element survives, so "a/b/c" parses to path "c".
        int startIndex = elements.length - 1;
        
        for (int i = 0; i < elements.length; i++) {
            if ("account".equalsIgnoreCase(elements[i])) {
                // If "account" is the final element, startIndex passes the end and the path comes
                // out empty.
                startIndex = i + 2;
            }
            else if ("extension".equalsIgnoreCase(elements[i])) {
                if (i + 1 < elements.length){ 
                    // Splitting "/restapi/v1.0/account/~/extension/7/message-store" puts account
                    // at index 3 (start 5) and extension at 5. A matching mailbox 7 moves the
                    // start to 7, giving "message-store"; another mailbox gives
                    // "extension/7/message-store". A non-numeric id throws NumberFormatException
                    // out of parse.
                    if (UserSettings.getInstance().getCurrentMailboxId() == Long.parseLong(elements[(i + 1)])) {
                        startIndex = i + 2;
                        break;              
                    }
                }
            }
        }
        
        for (int i = startIndex; i < elements.length; i++) {
            builder.append(elements[i]);
            if (i < elements.length - 1) {
                builder.append(separator);
            }
        }
        
        return new ApiPath("~", "~", builder.toString());
    }
    
}
