/*
 * Base for an image source. It holds an image list that starts empty and that setImages replaces
 * by reference, not by copy, and it leaves subclasses to supply a key and an ImageLoader.
 */
package com.ixlevan.android.mms.loader;

import com.ixlevan.android.mms.models.ImageItem;

import java.util.ArrayList;
import java.util.List;

public abstract class ImageSource {

    private List<ImageItem> images = new ArrayList<>();

    public void setImages(List<ImageItem> items) {
        images = items;
    }

    public List<ImageItem> getImages() {
        return images;
    }

    public abstract String getKey();
    public abstract ImageLoader createLoader();

}
