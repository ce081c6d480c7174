/*
 * Pages through the screens of a typed array resource named by the "screens" extra, with a page
 * indicator bound to the pager. Each page selection raises the count of pages reached and logs a
 * visit. Selecting a position past the adapter's last screen index, or tapping Skip, goes through
 * finishTour, which logs how far the user got and finishes with RESULT_FIRST_USER. With no
 * resource id the activity finishes at once with the same result.
 */
package com.ixlevan.android.whatsnew;

import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ixlevan.android.R;
import com.ixlevan.android.statistics.FlurryEvents;
import com.lorsatec.android.activity.RCMFragmentActivity;

/**
 * The product tour: the pages of the "screens" typed array in a pager. Skipping, or paging past
 * the last page, ends it with RESULT_FIRST_USER, as What's New does.
 */
public class ProductTourActivity extends RCMFragmentActivity {
    private WhatsNewPagerAdapter adapter;
    private boolean goToBackgroundOnBack;
    /**
     * Highest 1-based page reached; starts at 1 because the first page is on screen when the tour
     * opens.
     */
    private int pagesSeen = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int screensResource = getIntent().getIntExtra("screens", 0);
        // 0 is no resource id, so there is nothing to show.
        if (screensResource == 0) {
            setResult(RESULT_FIRST_USER);
            finish();
            return;
        }
        setContentView(R.layout.product_tour_layout);
        goToBackgroundOnBack = getIntent().getBooleanExtra("go_to_background_on_back", false);
        TypedArray screens = getResources().obtainTypedArray(screensResource);
        adapter = new WhatsNewPagerAdapter(getSupportFragmentManager(), screens);
        ViewPager pager = (ViewPager) findViewById(R.id.tour_pager);
        pager.setAdapter(adapter);
        WhatsNewPagerIndicator indicator = (WhatsNewPagerIndicator) findViewById(R.id.tour_indicator);
        indicator.setViewPager(pager);
        indicator.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pagesSeen = Math.max(pagesSeen, position + 1);
                // The tour closes once the pager reaches a position after the last screen; with
                // last index 3, position 4 ends it as "Swipe".
                if (position > adapter.getLastScreenIndex()) {
                    finishTour("Swipe");
                } else {
                    FlurryEvents.logProductTourVisit(String.valueOf(position + 1));
                }
            }
        });
        findViewById(R.id.btn_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishTour("Skip");
            }
        });
        FlurryEvents.logProductTourVisit("1");
    }

    private void finishTour(String action) {
        // The count is clamped to the real screens so a page past the end is not counted: with
        // last index 3 and pagesSeen 5, it logs 4.
        FlurryEvents.logProductTourClose(action, Math.min(pagesSeen, adapter.getLastScreenIndex() + 1));
        setResult(RESULT_FIRST_USER);
        finish();
    }

    @Override
    public void onBackPressed() {
        // With the extra set, back hides the app instead of leaving the tour.
        if (goToBackgroundOnBack) {
            moveTaskToBack(true);
        } else {
            super.onBackPressed();
        }
    }
}
