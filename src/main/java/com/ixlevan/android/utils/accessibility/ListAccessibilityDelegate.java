/*
 * Adjusts what accessibility services learn about a list: the node's collection info is rebuilt
 * with header and footer views removed from the row count, and events from the host carry no index
 * range or item count.
 */
package com.ixlevan.android.utils.accessibility;

import android.os.Build;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.ListView;

public class ListAccessibilityDelegate extends View.AccessibilityDelegate {

    private ListView listView;

    public ListAccessibilityDelegate(ListView listView) {
        this.listView = listView;
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(View host,
                                                  AccessibilityNodeInfo info) {
        super.onInitializeAccessibilityNodeInfo(host, info);

        // Collection info exists only from API 21; on earlier levels the node keeps its default.
        // Column count, selection mode and the hierarchy flag are copied unchanged. Example: 12
        // rows reported by the platform, with one header and one footer, become 10.
        if (Build.VERSION.SDK_INT >= 21 && info != null) {

            AccessibilityNodeInfo.CollectionInfo collectionInfo = info
                    .getCollectionInfo();

            ListView localListView = listView;

            if (collectionInfo != null && localListView != null) {
                int columnCount = collectionInfo.getColumnCount();
                int rowCount = collectionInfo.getRowCount()
                        - localListView.getHeaderViewsCount()
                        - localListView.getFooterViewsCount();
                int selectionMode = collectionInfo.getSelectionMode();
                boolean isHierarchical = collectionInfo.isHierarchical();

                info.setCollectionInfo(AccessibilityNodeInfo.CollectionInfo
                        .obtain(rowCount, columnCount, isHierarchical,
                                selectionMode));
            }
        }
    }

    @Override
    public void onInitializeAccessibilityEvent(View host,
                                               AccessibilityEvent event) {
        super.onInitializeAccessibilityEvent(host, event);

        // Setting from, to and item count to -1 leaves each event with no position data.
        event.setFromIndex(-1);
        event.setToIndex(-1);
        event.setItemCount(-1);
    }
}
