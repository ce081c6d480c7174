package com.ixlevan.android.mms.imagepicker;

import android.view.View;

import com.ixlevan.android.mms.models.FolderItem;
import com.ixlevan.android.mms.models.FolderList;
import com.ixlevan.android.mms.models.ImageItem;
import com.ixlevan.android.mms.models.ImageSelection;

/**
 * Implemented by the activity hosting the picker fragments; they cast their context to it in
 * onAttach.
 */
public interface ImagePickerHost {
    /**
     * Set a folder as current and open it
     *
     * @param folder
     */
    void openFolder(FolderItem folder);

    /**
     * Get the folders
     */
    FolderList getFolders();

    /**
     * Get the {@link ImageSelection}
     */
    ImageSelection getSelection();

    /**
     * Unregister this {@link Refreshable}
     *
     * @param refreshable
     */
    void unregisterRefreshable(Refreshable refreshable);

    /**
     * Preview images
     *
     * @param image
     * @param anchorView
     * @param anchorPosition
     */
    void openPreview(ImageItem image, View anchorView, int anchorPosition);

    /**
     * Toggle the selection of the image where allowed
     *
     * @param image
     * @return SelectResult
     */
    SelectResult handleImageSelection(ImageItem image);

    /**
     * Update the header title
     *
     * @param name
     */
    void setHeaderTitle(String name);


    /**
     * CHECK and DISCHECK give the new state. UNHANDLE means nothing changed: oversized image,
     * missing file or limit reached.
     */
    public enum SelectResult {
        CHECK, DISCHECK, UNHANDLE
    }
}
