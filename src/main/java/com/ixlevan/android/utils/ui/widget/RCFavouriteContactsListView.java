package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

/**
 * List view that turns fast scroll on while scrolling and off again 800 ms after scrolling stops.
 */
public class RCFavouriteContactsListView extends RCMListView implements View.OnTouchListener {
    private Runnable hideFastScrollTask = new Runnable() {
        public void run() {
            RCFavouriteContactsListView.this.setFastScrollEnabled(false);
        }
    };
    /**
     * One fixed wrapper listener. Listeners set from outside become its delegate instead of
     * replacing it.
     */
    private RCFavouriteContactsListView.AbsListViewScrollListener scrollListener = new RCFavouriteContactsListView.AbsListViewScrollListener();

    public RCFavouriteContactsListView(Context paramContext) {
        super(paramContext);
    }

    public RCFavouriteContactsListView(Context paramContext, AttributeSet paramAttributeSet) {
        super(paramContext, paramAttributeSet);
    }

    public boolean onTouchEvent(MotionEvent paramMotionEvent) {
        // With auto-hide on, lifting the finger turns fast scroll off at once.
        if ((paramMotionEvent.getAction() == MotionEvent.ACTION_UP) && fastScrollAutoHide) {
            setFastScrollEnabled(false);
        }
        return super.onTouchEvent(paramMotionEvent);
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Installs the wrapper on attach so the fast-scroll handling is in place even if no
        // listener was set.
        setOnScrollListener(this.scrollListener);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener paramOnScrollListener) {
        // The wrapper must never become its own delegate, which would recurse on every scroll
        // callback.
        if (!(paramOnScrollListener instanceof RCFavouriteContactsListView.AbsListViewScrollListener)) {
            this.scrollListener.setDelegate(paramOnScrollListener);
        }

        super.setOnScrollListener(this.scrollListener);
    }

    private class AbsListViewScrollListener implements OnScrollListener {
        private OnScrollListener delegateListener;
        private int lastScrollState = 0;

        private AbsListViewScrollListener() {
        }

        void setDelegate(OnScrollListener paramOnScrollListener) {
            this.delegateListener = paramOnScrollListener;
        }

        public void onScrollStateChanged(AbsListView paramAbsListView, int paramInt) {
            // Idle (0) schedules the hide. Any other state cancels a pending hide and turns fast
            // scroll back on.
            this.lastScrollState = paramInt;
            if (paramInt == 0) {
                RCFavouriteContactsListView.this.postDelayed(RCFavouriteContactsListView.this.hideFastScrollTask, 800L);
            } else {
                RCFavouriteContactsListView.this.removeCallbacks(RCFavouriteContactsListView.this.hideFastScrollTask);
                RCFavouriteContactsListView.this.setFastScrollEnabled(true);
            }

            if (this.delegateListener != null) {
                this.delegateListener.onScrollStateChanged(paramAbsListView, paramInt);
            }

        }

        public void onScroll(AbsListView paramAbsListView, int paramInt1, int paramInt2, int paramInt3) {
            // Any scroll event cancels a pending hide. It is posted again when the state
            // returns to idle, or at once if the list is already idle.
            RCFavouriteContactsListView.this.removeCallbacks(RCFavouriteContactsListView.this.hideFastScrollTask);
            if (this.lastScrollState == 0) {
                RCFavouriteContactsListView.this.postDelayed(RCFavouriteContactsListView.this.hideFastScrollTask, 800L);
            }
            if (this.delegateListener != null) {
                this.delegateListener.onScroll(paramAbsListView, paramInt1, paramInt2, paramInt3);
            }

        }
    }
}
