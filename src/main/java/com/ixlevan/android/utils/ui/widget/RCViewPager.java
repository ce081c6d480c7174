/*
 * Wraps any adapter given to the pager in an inner adapter that adds one extra page before and one
 * after the real pages, and shifts item positions between the pager and the wrapped adapter in
 * both directions. The adapter and current-item accessors work in wrapped positions and throw
 * IllegalStateException while no adapter is set. Depending on its cache mode, the inner adapter
 * keeps destroyed page objects keyed by pager position and hands them back on the next
 * instantiation in place of asking the wrapped adapter. A swipe flag gates touch handling, and two
 * nested transformers animate pages by their offset.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.ixlevan.android.R;

public class RCViewPager extends ViewPager {

    /**
     * Null until a non-null adapter is set, and reset to null when a null adapter is set.
     */
    private RCInnerPagerAdapter innerAdapter;
    /**
     * Copied into each new inner adapter in wrapAdapter, so it takes effect only for adapters set
     * afterwards.
     */
    private int cacheMode = RCInnerPagerAdapter.CACHE_MODE_CLEANUP_HELPER;
    /**
     * When false, both touch methods return false, so the pager neither intercepts nor handles
     * drags.
     */
    private boolean swipeEnabled = true;
    /**
     * Seeded from the current resources in both constructors and updated on each configuration
     * change.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    public RCViewPager(Context context) {
        super(context);

        initOrientation();
    }

    public RCViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);

        initOrientation();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (orientation != newConfig.orientation)
            orientation = newConfig.orientation;
    }

    private void initOrientation() {
        orientation = getResources().getConfiguration().orientation;
    }

    public void setPageTransformer(int type) { }

    /**
     * Runs before the accessors below touch innerAdapter, turning a missing adapter into
     * IllegalStateException rather than a NullPointerException.
     */
    private void checkAdapter() {
        if (!hasAdapter())
            throw new IllegalStateException("ViewPager does not have adapter instance.");
    }

    private boolean hasAdapter() {
        return (innerAdapter != null) && (innerAdapter.getWrappedAdapter() != null);
    }

    @Override
    public void setAdapter(PagerAdapter adapter) {
        wrapAdapter(adapter);
    }

    /**
     * A null adapter clears both the inner adapter and the pager's own adapter, after which the
     * accessors throw. Otherwise a fresh inner adapter is built each time, so any page cache from
     * the previous one is dropped.
     */
    protected void wrapAdapter(PagerAdapter adapter) {
        if (adapter == null) {
            innerAdapter = null;
            super.setAdapter(null);
            return;
        }

        innerAdapter = new RCInnerPagerAdapter(adapter);
        innerAdapter.setCacheMode(cacheMode);

        if (getResources().getBoolean(R.bool.isTablet))
            innerAdapter.setMatchParent(true);

        // The pager sees only the inner adapter, so its count and positions include the two extra
        // pages.
        super.setAdapter(innerAdapter);
    }

    @Override
    public PagerAdapter getAdapter() {
        checkAdapter();
        // Returns the caller's adapter, not the inner one the pager actually holds.
        return innerAdapter.getWrappedAdapter();
    }

    @Override
    public int getCurrentItem() {
        checkAdapter();
        // With three real pages the pager has positions 0 to 4: position 2 maps to item 1,
        // position 0 to item 2, and position 4 (greater than 3) to item 0.
        return innerAdapter.toWrappedPosition(super.getCurrentItem());
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        checkAdapter();
        // Item 0 is shown at pager position 1; the item is not range-checked here.
        super.setCurrentItem(innerAdapter.toPagerPosition(item), smoothScroll);
    }

    @Override
    public void setCurrentItem(int item) {
        // getCurrentItem also performs the adapter check; a different item is reached with an
        // animated scroll, and asking for the current item does nothing.
        if (getCurrentItem() != item)
            setCurrentItem(item, true);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return !swipeEnabled ? false : super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return !swipeEnabled ? false : super.onTouchEvent(ev);
    }


    /**
     * Positions follow the PageTransformer contract: 0 is the centred page, and -1 and 1 are one
     * page width to either side; pages beyond that range are hidden. Being an inner class, it
     * needs an enclosing pager instance to be created.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.85f;
        private static final float MIN_ALPHA = 0.5f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) {
                view.setAlpha(0);
            } else if (position <= 1) {
                // Pages shrink as they move away from the centre but never below MIN_SCALE:
                // position 0.1 gives 0.9, while 0.5 gives 0.5, raised to 0.85.
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                // Margins are half the size lost to scaling on each side; a 600 by 800 page at
                // scale 0.9 has a horizontal margin of 30 and a vertical one of 40.
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;

                // The shift pulls the shrunk page back toward the centre: for that 600 by 800 page
                // at a positive position, -30 + 40 / 2 gives -10.
                if (position < 0)
                    view.setTranslationX(horzMargin - vertMargin / 2);
                else
                    view.setTranslationX(-horzMargin + vertMargin / 2);

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Maps scale from MIN_SCALE..1 linearly onto MIN_ALPHA..1: scale 0.9 gives 0.5 +
                // (0.05 / 0.15) * 0.5, about 0.67, and scale 0.85 gives 0.5.
                view.setAlpha(MIN_ALPHA + (scaleFactor - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
            } else {
                view.setAlpha(0);
            }
        }
    }

    /**
     * Pages at or left of the centre are drawn unchanged, while a page to the right is held in
     * place by an opposite shift and fades and shrinks toward MIN_SCALE with its distance.
     */
    public class DepthPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 0.75f;

        @Override
        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();

            if (position < -1) {
                view.setAlpha(0);
            } else if (position <= 0) {
                // Properties are reset explicitly because a view that was in the right-hand range
                // keeps its fade, shift and scale until they are set again.
                view.setAlpha(1);
                view.setTranslationX(0);
                view.setScaleX(1);
                view.setScaleY(1);
            } else if (position <= 1) {
                // At position 0.5 the page has alpha 0.5, is shifted left by half its width and is
                // scaled to 0.75 + 0.25 * 0.5 = 0.875.
                view.setAlpha(1 - position);
                view.setTranslationX(pageWidth * -position);
                float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);
            } else {
                view.setAlpha(0);
            }
        }
    }

    /**
     * Wraps an adapter with one extra page at each end. Depending on the cache mode,
     * destroyed pages are kept in a cache instead of being destroyed in the wrapped adapter.
     */
    private static class RCInnerPagerAdapter extends PagerAdapter {
        /**
         * The caller's adapter, to which page creation, lifecycle and state calls are forwarded.
         */
        private PagerAdapter wrappedAdapter = null;

        /**
         * NONE never caches, CLEANUP_HELPER caches every destroyed page, and CLEANUP_ALL caches
         * only pages at the first and last real positions.
         */
        public static final int CACHE_MODE_NONE             = 0;
        public static final int CACHE_MODE_CLEANUP_HELPER   = 1;
        public static final int CACHE_MODE_CLEANUP_ALL      = 2;

        private int cacheMode = CACHE_MODE_CLEANUP_HELPER;
        private boolean matchParent = false;

        public RCInnerPagerAdapter(PagerAdapter adapter) {
            this.wrappedAdapter = adapter;
        }

        private void setCacheMode(int cacheMode) {
            this.cacheMode = cacheMode;
        }

        private void setMatchParent(boolean matchParent) {
            this.matchParent = matchParent;
        }

        @Override
        public void notifyDataSetChanged() {
            // The cache is emptied first so changed positions are not served stale objects; then
            // the wrapped adapter and finally the pager are notified.
            clearCache();
            wrappedAdapter.notifyDataSetChanged();
            super.notifyDataSetChanged();
        }

        /**
         * Positions past the real count map to item 0 and position 0 maps to the last item, so
         * each extra page mirrors the opposite end.
         */
        int toWrappedPosition(int position) {
            if (position > getWrappedCount())
                return 0;
            else {
                position--;

                return (position < 0) ? (getWrappedCount() - 1) : position;
            }
        }

        public int toPagerPosition(int wrappedPosition) {
            return wrappedPosition + 1;
        }

        public void clearCache() {
            if (itemCache != null) {
                itemCache.clear();
            }
            else itemCache = new SparseArray<>();
        }

        /**
         * Real pages occupy pager positions 1 through the wrapped count; with three pages, first
         * is 1 and last is 3.
         */
        private int getFristPosition() {
            return 1;
        }

        private int getLastPosition() {
            return getFristPosition() + getWrappedCount() - 1;
        }

        /**
         * Keyed by pager position, not wrapped position.
         */
        private SparseArray<CachingItem> itemCache = new SparseArray<>();

        @Override
        public int getCount() {
            // Adds the two extra pages; an empty wrapped adapter still gives a count of 2.
            return wrappedAdapter.getCount() + 2;
        }

        public int getWrappedCount() {
            return wrappedAdapter.getCount();
        }

        public PagerAdapter getWrappedAdapter() {
            return wrappedAdapter;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Fragment adapters receive the raw pager position; other adapters receive the mapped
            // item, so pager position 0 asks them for their last item.
            int wrappedPosition = (wrappedAdapter instanceof FragmentPagerAdapter
                    || wrappedAdapter instanceof FragmentStatePagerAdapter) ?
                    position : toWrappedPosition(position);

            Object object = null;
            switch (cacheMode) {
                case CACHE_MODE_NONE: {
                    break;
                }

                case CACHE_MODE_CLEANUP_HELPER:
                case CACHE_MODE_CLEANUP_ALL: {
                    // A hit leaves the entry cached, so a later destroyItem at the same position
                    // finds it and stores nothing new; an entry holding null is removed and the
                    // wrapped adapter is asked instead.
                    CachingItem item = itemCache.get(position);
                    if (item != null) {
                        object = item.instantiated;
                        if (object == null)
                            itemCache.remove(position);
                    }
                    break;
                }
            }

            return (object != null) ? object : wrappedAdapter.instantiateItem(container, wrappedPosition);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Set when the object goes into the cache, in which case the wrapped adapter is not
            // told to destroy it.
            boolean isFakePositionCache = false;
            int first = getFristPosition();
            int last = getLastPosition();

            int wrappedPosition = (wrappedAdapter instanceof FragmentPagerAdapter
                    || wrappedAdapter instanceof FragmentStatePagerAdapter) ?
                    position : toWrappedPosition(position);

            switch (cacheMode) {
                case CACHE_MODE_NONE:
                    break;
                // Every destroyed page is cached in this mode, so the wrapped adapter's
                // destroyItem is never reached.
                case CACHE_MODE_CLEANUP_HELPER:
                    isFakePositionCache = true;
                    if (itemCache.get(position) == null)
                        itemCache.put(position, new CachingItem(container, wrappedPosition, object));
                    break;
                case CACHE_MODE_CLEANUP_ALL:
                    // With three real pages only positions 1 and 3 are cached; the extra pages 0
                    // and 4 and the middle page are destroyed in the wrapped adapter.
                    if (position == first ||
                            position == last) {
                        isFakePositionCache = true;
                        if (itemCache.get(position) == null)
                            itemCache.put(position, new CachingItem(container, wrappedPosition, object));
                    }
                    break;
            }

            if (!isFakePositionCache)
                wrappedAdapter.destroyItem(container, wrappedPosition, object);
        }

        /**
         * These delegating calls pass through with no position translation.
         */
        @Override
        public void finishUpdate(ViewGroup container) {
            wrappedAdapter.finishUpdate(container);
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return wrappedAdapter.isViewFromObject(view, o);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            wrappedAdapter.restoreState(state, loader);
        }

        @Override
        public Parcelable saveState() {
            return wrappedAdapter.saveState();
        }

        /**
         * Record of a destroyed page; instantiateItem reads back only the stored object.
         */
        static class CachingItem {
            ViewGroup container;
            int position;
            Object instantiated;

            public CachingItem(ViewGroup container, int position, Object instantiated) {
                this.container = container;
                this.position = position;
                this.instantiated = instantiated;
            }
        }

        @Override
        public void startUpdate(ViewGroup container) {
            wrappedAdapter.startUpdate(container);
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Each time the primary page is set, a Fragment's view is raised above its siblings
            // and the container's layout parameters are forced to MATCH_PARENT both ways; the
            // container must already have layout parameters.
            if (matchParent) {
                if (object != null && (object instanceof Fragment)) {
                    Fragment f = (Fragment) object;
                    View v = f.getView();
                    if (v != null)
                        v.bringToFront();
                }

                ViewGroup.LayoutParams params = container.getLayoutParams();
                params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                params.width = ViewGroup.LayoutParams.MATCH_PARENT;
                container.setLayoutParams(params);
            }

            // The wrapped adapter gets the pager position unshifted.
            wrappedAdapter.setPrimaryItem(container, position, object);
        }
    }
}
