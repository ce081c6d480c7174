package com.ixlevan.android.contacts;

/**
 * One entry of the server's favorites list: a company extension (extensionId, accountId) or a
 * personal contact (contactId).
 */
public class CloudFavoriteContactInfo {
    public String id;
    public String extensionId;
    public String accountId;
    public String contactId;
}
