package com.ixlevan.android.mms.imagepicker;

import android.view.View;

import com.ixlevan.android.mms.models.ImageItem;

/**
 * Lets ImageAdapter forward taps; ImageFragment passes them straight on to the host.
 */
public interface ImageSelectionCallback {
    void openPreview(ImageItem image, View anchorView, int anchorPosition);

    /**
     * Toggle the selection of the image where allowed
     *
     * @param image
     */
    ImagePickerHost.SelectResult handleImageSelection(ImageItem image);
}
