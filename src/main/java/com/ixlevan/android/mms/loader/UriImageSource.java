/*
 * An ImageSource whose key doubles as its loader's path prefix: createLoader returns a
 * LocalImageLoader on the given URI, with no limit and filtered to paths starting with the key.
 */
package com.ixlevan.android.mms.loader;

import android.net.Uri;

public class UriImageSource extends ImageSource {

    private final Uri uri;
    private final String key;

    public UriImageSource(Uri uri, String key) {
        this.uri = uri;
        this.key = key;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public ImageLoader createLoader() {
        return new LocalImageLoader(uri, key, -1);
    }
}
