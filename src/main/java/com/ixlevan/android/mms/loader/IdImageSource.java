/*
 * An ImageSource keyed by a numeric id, whose key is the id as a decimal string; createLoader
 * returns null.
 */
package com.ixlevan.android.mms.loader;

public class IdImageSource extends ImageSource {

    private final long id;

    public IdImageSource(long id) {
        this.id = id;
    }

    @Override
    public String getKey() {
        return Long.toString(id);
    }

    @Override
    public ImageLoader createLoader() {
        return null;
    }
}
