package com.ixlevan.android.whatsnew;

import android.support.v4.view.ViewPager;

/**
 * A page indicator bound to a ViewPager.
 */
public interface IPageIndicator extends ViewPager.OnPageChangeListener {
    void setViewPager(ViewPager view);

    void setCurrentItem(int item);

    void setOnPageChangeListener(ViewPager.OnPageChangeListener listener);
}
