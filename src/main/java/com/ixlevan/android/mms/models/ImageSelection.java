/*
 * Tracks which image paths are selected and whether selection mode is on. toggleSelection removes
 * a path when present and appends it otherwise.
 */
package com.ixlevan.android.mms.models;

import java.util.ArrayList;

public class ImageSelection {
    public ArrayList<String> selectedPaths = new ArrayList<String>();
    public boolean selectionMode = false;

    public boolean isSelected(String imagePath) {
        return selectedPaths.contains(imagePath);
    }

    public void toggleSelection(String imagePath) {
        if(selectedPaths.contains(imagePath))
            selectedPaths.remove(imagePath);
        else
            selectedPaths.add(imagePath);
    }

    public void setSelectionMode(boolean isSelection) {
        selectionMode = isSelection;
    }

    public ArrayList<String> getSelectedPaths() {
        return selectedPaths;
    }

    public void setSelectedPaths(ArrayList<String> selectedPaths) {
        // Stores the caller's list itself, so later changes to that list show up here.
        this.selectedPaths = selectedPaths;
    }

}
