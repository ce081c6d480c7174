package com.ixlevan.android.utils;

import android.content.Intent;
import android.net.Uri;

/**
 * Reads the links that the setup web pages open the app with, such as
 * "rcmobile://proceed-with-setup?phone=…&ext=…&password=…".
 */
public class SetupUriParser {

    /** The link's path, or its host for links without one (scheme://path), ends with the path. */
    public static boolean hasPath(Intent intent, String path) {
        Uri uri = intent.getData();
        if (uri == null) {
            return false;
        }
        String name = path.startsWith("/") ? path.substring(1) : path;
        String uriPath = uri.getPath();
        return (uriPath != null && uriPath.endsWith(name)) || name.equals(uri.getHost());
    }

    /** Login details from the link's query; a missing value is empty; auto login is on. */
    public static LoginInfo parseLoginInfo(Uri uri) {
        if (uri == null || uri.isOpaque()) {
            return LoginInfo.empty();
        }
        return new LoginInfo(uri.getQueryParameter("phone"), uri.getQueryParameter("ext"),
                uri.getQueryParameter("password"), true);
    }
}
