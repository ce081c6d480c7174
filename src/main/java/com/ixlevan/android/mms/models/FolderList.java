/*
 * Keeps an ordered list of folders plus a path index, and tracks a current folder by position.
 * setCurrentIndex drops the cached folder when the index changes, and getCurrentFolder then
 * resolves it lazily from the list.
 */
package com.ixlevan.android.mms.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FolderList {
    public final List<FolderItem> folders = new ArrayList<FolderItem>();
    public final Map<String, FolderItem> foldersByPath = new HashMap<String, FolderItem>();
    public int currentIndex;
    public FolderItem currentFolder;

    public FolderItem getCurrentFolder() {
        if (currentFolder == null) {
            int index = getCurrentIndex();
            // Throws IndexOutOfBoundsException when currentIndex is outside the list, for example
            // the default 0 on an empty list.
            currentFolder = folders.get(index);
        }

        return currentFolder;
    }

    public void setCurrentFolder(FolderItem folder) {
        currentFolder = folder;
        // A folder whose path is not listed gives index -1, yet getCurrentFolder still returns it
        // because it stays cached.
        currentIndex = indexOf(folder);
    }

    public void addFolder(FolderItem folder) {
        folders.add(folder);
        // A second folder with the same path stays in the list but replaces the first one in the
        // map.
        foldersByPath.put(folder.path, folder);
    }

    public FolderItem getFolderByPath(String path) {
        return foldersByPath.containsKey(path) ? foldersByPath.get(path) : null;
    }

    public List<FolderItem> getFolders() {
        return folders;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (currentIndex != index) {
            currentFolder = null;
        }
        currentIndex = index;
    }

    /**
     * Matches by path rather than identity and returns the first list position with that path.
     */
    public int indexOf(FolderItem folder) {
        if (folder == null)
            return -1;

        int result = -1;

        if (foldersByPath.containsKey(folder.path)) {
            for (int i = 0; i < folders.size(); i++) {
                if (folders.get(i).path.equals(folder.path)) {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }

    public boolean hasImage(String path) {
        for (FolderItem folderItem : folders) {
            for (ImageItem image : folderItem.images) {
                if (image.path.equals(path)) {
                    return true;
                }
            }
        }

        return false;
    }

}
