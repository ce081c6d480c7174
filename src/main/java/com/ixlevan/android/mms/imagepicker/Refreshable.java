package com.ixlevan.android.mms.imagepicker;

/**
 * Interface for fragments to be refreshed from outside.
 */
public interface Refreshable {
    /**
     * Called by the host when folders or the selection change.
     */
    void refresh();
}
