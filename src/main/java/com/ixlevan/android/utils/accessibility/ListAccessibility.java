/*
 * Gives a list view an accessibility delegate and, when a scroll comes to rest, speaks the range
 * of visible data rows and their total. Header and footer views are left out of both the positions
 * and the count, so the spoken numbers refer to data rows only.
 */
package com.ixlevan.android.utils.accessibility;

import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.ixlevan.android.R;

public class ListAccessibility {

    /**
     * Replaces the list's existing scroll listener; onScroll is empty, so only the move to idle
     * triggers speech.
     */
    public static void attachAccessibility(final ListView listView) {
        listView.setAccessibilityDelegate(new ListAccessibilityDelegate(
                listView));

        // Announce the visible range once scrolling stops
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    ListAccessibility.announceScrollPosition(listView);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
            }
        });
    }

    /**
     * Example: one header, one footer and twelve adapter entries give a total of 10; with
     * positions 0 through 11 visible, first is max(0-1,0)+1 = 1 and last is min(11-1,9)+1 = 10, so
     * the string gets 1, 10, 10. Nothing is spoken for an empty list.
     */
    private static void announceScrollPosition(ListView view) {
        int totalItemCount = view.getAdapter().getCount();

        if (view.getAdapter() instanceof HeaderViewListAdapter) {
            totalItemCount -= view.getHeaderViewsCount();
            totalItemCount -= view.getFooterViewsCount();
        }

        if (totalItemCount > 0) {
            int firstVisible = Math.max(view.getFirstVisiblePosition()
                    - view.getHeaderViewsCount(), 0); // 0-based
            int lastVisible = Math.min(view.getLastVisiblePosition() - view.getHeaderViewsCount(),
                    totalItemCount - 1); // 0-based

            firstVisible += 1; // 1-based
            lastVisible += 1; // 1-based
            // When only header rows are visible the last index can fall below the first, so it is
            // raised to keep the range from running backwards.
            if (firstVisible > lastVisible) {
                lastVisible = firstVisible;
            }

            view.announceForAccessibility(view.getContext().getString(R.string.accessibility_list_view, firstVisible, lastVisible, totalItemCount));
        }
    }

}
