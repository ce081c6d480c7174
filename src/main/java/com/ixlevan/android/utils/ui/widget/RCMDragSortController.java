/*
 * Adapts the drag-sort list controller with shorter constructors that fill in trailing arguments,
 * and makes scroll handling tolerant of exceptions.
 */
package com.ixlevan.android.utils.ui.widget;

import android.view.MotionEvent;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

public class RCMDragSortController extends DragSortController {
    public RCMDragSortController(DragSortListView dragSortListView) {
        // Passes the fixed values 0, 0 and 1 as the remaining base-class arguments.
        super(dragSortListView, 0, 0, 1);
    }

    public RCMDragSortController(DragSortListView controller, int dragHandleId, int dragInitMode, int removeMode) {
        // Each shorter constructor passes 0 for the one trailing argument it lacks.
        super(controller, dragHandleId, dragInitMode, removeMode, 0);
    }

    public RCMDragSortController(DragSortListView controller, int dragHandleId, int dragInitMode, int removeMode, int clickRemoveId) {
        super(controller, dragHandleId, dragInitMode, removeMode, clickRemoveId, 0);
    }

    public RCMDragSortController(DragSortListView controller, int dragHandleId, int dragInitMode, int removeMode, int clickRemoveId, int flingHandleId) {
        super(controller, dragHandleId, dragInitMode, removeMode, clickRemoveId, flingHandleId);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean res = false;
        try {
            res = super.onScroll(e1, e2, distanceX, distanceY);
        } catch (Exception e) {
        }

        return res;
    }
}
