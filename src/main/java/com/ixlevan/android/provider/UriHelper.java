/*
 * Builds content URIs for several provider authorities: the main provider, the search provider,
 * the message provider, and the settings provider whose authority comes from
 * RCMSettingsProvider.AUTHORITY. Each builder sets scheme content, the authority, the given path,
 * and an empty query and fragment, and the id variants then append the id as one more path
 * segment. The mailbox variants go through providerBuilderForMailbox, which adds a mailboxId query
 * parameter only for a non-negative id, so passing -1 gives a URI with no mailbox filter.
 */
package com.ixlevan.android.provider;

import android.net.Uri;

import java.net.URLEncoder;

public class UriHelper {

    private static String logTag = "[RC] UriHelper";


    private static final Uri mailboxCurrentUri = Uri.parse("content://com.ixlevan.android.provider.rcmprovider/mailbox_current");

    // Convenience method.  Use if no query segment in the url.
    public static Uri buildProviderUri(String path) {
        return providerBuilder(path).build();
    }

    public static Uri buildSearchUri(String path) {
        return new Uri.Builder()
                .scheme("content")
                .authority("com.ixlevan.android.search.searchprovider")
                .path(path)
                .query("")
                .fragment("")
                .build();
    }

    public static Uri buildMessageUri(String path) {
        return new Uri.Builder()
                .scheme("content")
                .authority("com.ixlevan.android.provider.rcmmessageprovider")
                .path(path)
                .query("")
                .fragment("")
                .build();
    }

    /**
     * The id goes in as its decimal text, e.g. path messages and id 42 give the path /messages/42.
     */
    public static Uri buildMessageUriWithId(String path, long id) {
        return new Uri.Builder()
                .scheme("content")
                .authority("com.ixlevan.android.provider.rcmmessageprovider")
                .path(path)
                .query("")
                .fragment("")
                .appendPath(String.valueOf(id))
                .build();
    }

    /**
     * The id is form-encoded by URLEncoder before it becomes a segment, so a slash inside the id
     * stays within that one segment instead of adding segments.
     */
    public static Uri buildMessageUriWithEncodedId(String path, String id) {
        return new Uri.Builder()
                .scheme("content")
                .authority("com.ixlevan.android.provider.rcmmessageprovider")
                .path(path)
                .query("")
                .fragment("")
                .appendPath(URLEncoder.encode(id))
                .build();
    }

    /**
     * The empty appendPath adds a trailing separator, so path settings becomes /settings/.
     */
    public static Uri buildSettingsUri(String path) {
        return new Uri.Builder()
                .scheme("content")
                .authority(RCMSettingsProvider.AUTHORITY)
                .path(path)
                .query("")
                .fragment("")
                .appendPath("")
                .build();
    }

    public static Uri buildSettingsUriForMailbox(String path, long id) {
        Uri.Builder builder =  new Uri.Builder()
                .scheme("content")
                .authority(RCMSettingsProvider.AUTHORITY)
                .path(path)
                .query("")
                .fragment("")
                .appendPath("");
        // Negative ids mean no mailbox, so the mailboxId parameter is left out; 0 and above are
        // added, e.g. id 3 adds mailboxId=3.
        if (id >= 0)
            builder = builder.appendQueryParameter("mailboxId", String.valueOf(id));
        return builder.build();
    }

    public static Uri buildProviderUriForMailbox(String tableName, long id) {
        return providerBuilderForMailbox(tableName, id).build();
    }

    public static Uri buildProviderUriWithId(String tableName, long id) {
        return new Uri.Builder()
                .scheme("content")
                .authority("com.ixlevan.android.provider.rcmprovider")
                .path(tableName)
                .query("")
                .fragment("")
                .appendPath(String.valueOf(id))
                .build();
    }

    /**
     * Combines both forms, e.g. table messages, mailboxId 5 and id 12 give the path /messages/12
     * with query parameter mailboxId=5; a negative mailboxId drops the parameter but keeps the id
     * segment.
     */
    public static Uri buildProviderUriForMailboxWithId(String tableName, long mailboxId, long id) {
        return providerBuilderForMailbox(tableName, mailboxId).appendPath(String.valueOf(id)).build();
    }

    /**
     * Return a Uri with an empty query string.
     *
     * @return the URI.
     */
    static Uri withoutQuery(Uri uri) {
        // Keeps the scheme, authority, path and fragment of the given URI and replaces only its
        // query, so existing parameters such as mailboxId are dropped.
        return uri.buildUpon()
                .query("")
                .build();
    }

    /**
     * Return a Uri builder with an empty query string.
     *
     * @return the Uri.Builder.
     */
    private static Uri.Builder providerBuilder(String path) {
        return new Uri.Builder()
                .scheme("content")
                .authority("com.ixlevan.android.provider.rcmprovider")
                .path(path)
                .query("")
                .fragment("");
    }

    /**
     * Return a Uri builder carrying the mailboxId query parameter when id is not negative.
     *
     * @return the Uri.Builder.
     */
    private static Uri.Builder providerBuilderForMailbox(String tableName, long id) {
        // The builder is changed in place, so the returned object is the one providerBuilder
        // created, and callers can keep appending path segments to it, as
        // buildProviderUriForMailboxWithId does.
        Uri.Builder builder = providerBuilder(tableName);
        if (id >= 0)
            builder.appendQueryParameter("mailboxId", String.valueOf(id));
        return builder;
    }
}
