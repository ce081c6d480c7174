package com.ixlevan.android.mms.imagepicker;

import com.ixlevan.android.mms.models.FolderItem;

/**
 * Listener to monitor folder selection
 */
public interface FolderSelectionListener {
    /**
     * Receives the folder of the tapped row.
     */
    void onFolderSelected(FolderItem folder);
}
