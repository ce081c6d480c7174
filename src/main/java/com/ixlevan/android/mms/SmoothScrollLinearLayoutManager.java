/*
 * Provides a linear layout manager whose smoothScrollToPosition uses its own smooth scroller with
 * a fixed time per pixel, so scrolls to a position run at a set pace.
 */
package com.ixlevan.android.mms;

import android.content.Context;
import android.graphics.PointF;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;

public class SmoothScrollLinearLayoutManager extends LinearLayoutManager {
    private Context context;

    public SmoothScrollLinearLayoutManager(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
        LinearSmoothScroller linearSmoothScroller =
                new LinearSmoothScroller(context) {
                    @Override
                    public PointF computeScrollVectorForPosition(int targetPosition) {
                        // Delegates to the layout manager so the scroller knows which direction
                        // leads to the target.
                        return SmoothScrollLinearLayoutManager.this
                                .computeScrollVectorForPosition(targetPosition);
                    }

                    @Override
                    protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                        // Returns milliseconds per pixel, scaled by screen density. At 160 dpi
                        // each pixel takes 50 / 160 = 0.3125 ms, so a 1000 px scroll lasts about
                        // 312 ms. Denser screens get less time per pixel.
                        return 50f / displayMetrics.densityDpi;
                    }
                };

        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }
}
