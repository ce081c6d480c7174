/*
 * Shows the fast-scroll thumb only while the list is moving, and hides it 800 ms after scrolling
 * stops, or at once on a touch-up when fastScrollAutoHide is set. An inner scroll listener is
 * always the one installed on the list; a listener set from outside becomes its delegate and still
 * receives every scroll callback.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

public class RCFavouriteContactsListView extends RCMListView implements View.OnTouchListener {
    /**
     * Posted with an 800 ms delay when scrolling goes idle and removed whenever scrolling resumes,
     * so quick repeated scrolls keep the thumb visible.
     */
    private Runnable hideFastScrollTask = new Runnable() {
        public void run() {
            RCFavouriteContactsListView.this.setFastScrollEnabled(false);
        }
    };
    private RCFavouriteContactsListView.AbsListViewScrollListener scrollListener = new RCFavouriteContactsListView.AbsListViewScrollListener();

    public RCFavouriteContactsListView(Context context) {
        super(context);
    }

    public RCFavouriteContactsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Lifting a finger hides the thumb straight away only when auto-hide is on; the event is still
     * passed on to the list.
     */
    public boolean onTouchEvent(MotionEvent event) {
        if ((event.getAction() == MotionEvent.ACTION_UP) && fastScrollAutoHide) {
            setFastScrollEnabled(false);
        }
        return super.onTouchEvent(event);
    }

    /**
     * Installs the inner listener on attach; going through setOnScrollListener keeps any delegate
     * already set.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setOnScrollListener(this.scrollListener);
    }

    /**
     * Whatever is passed, the list gets the inner listener. An outside listener is kept as the
     * delegate, while passing the inner listener itself leaves the delegate unchanged.
     */
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        if (!(listener instanceof RCFavouriteContactsListView.AbsListViewScrollListener)) {
            this.scrollListener.setDelegate(listener);
        }

        super.setOnScrollListener(this.scrollListener);
    }

    private class AbsListViewScrollListener implements OnScrollListener {
        private OnScrollListener delegateListener;
        private int lastScrollState = 0;

        private AbsListViewScrollListener() {
        }

        void setDelegate(OnScrollListener listener) {
            this.delegateListener = listener;
        }

        /**
         * Records the state so onScroll knows whether the list is idle; going idle schedules the
         * hide, and any other state cancels it and shows the thumb.
         */
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            this.lastScrollState = scrollState;
            if (scrollState == SCROLL_STATE_IDLE) {
                RCFavouriteContactsListView.this.postDelayed(RCFavouriteContactsListView.this.hideFastScrollTask, 800L);
            } else {
                RCFavouriteContactsListView.this.removeCallbacks(RCFavouriteContactsListView.this.hideFastScrollTask);
                RCFavouriteContactsListView.this.setFastScrollEnabled(true);
            }

            if (this.delegateListener != null) {
                this.delegateListener.onScrollStateChanged(view, scrollState);
            }

        }

        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // Any scroll event cancels a pending hide. It is posted again when the state
            // returns to idle, or at once if the list is already idle.
            RCFavouriteContactsListView.this.removeCallbacks(RCFavouriteContactsListView.this.hideFastScrollTask);
            if (this.lastScrollState == SCROLL_STATE_IDLE) {
                RCFavouriteContactsListView.this.postDelayed(RCFavouriteContactsListView.this.hideFastScrollTask, 800L);
            }
            if (this.delegateListener != null) {
                this.delegateListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }

        }
    }
}
