/*
 * Process-wide store of ImageSources by key, reached through a singleton that is created on the
 * first getInstance call.
 */
package com.ixlevan.android.mms.loader;

import android.support.v4.util.ArrayMap;

public class ImageSourceCache {

    private final ArrayMap<String, ImageSource> entries = new ArrayMap<>();

    private ImageSourceCache() {
    }

    public void put(String key, ImageSource source) {
        entries.put(key, source);
    }

    /**
     * A lookup keeps only the requested entry and clears every other one. After put("b") and then
     * get("a"), the "b" entry is gone, and a missed key leaves the cache empty.
     */
    public ImageSource get(String key) {
        ImageSource source = entries.get(key);
        entries.clear();
        if (source != null) {
            entries.put(key, source);
        }
        return source;
    }

    private static class InstanceHolder {
        private static ImageSourceCache INSTANCE = new ImageSourceCache();
    }

    public static ImageSourceCache getInstance() {
        return InstanceHolder.INSTANCE;
    }
}
