/*
 * Draws one dot per pager page in a row or column and highlights the current page, and lets
 * horizontal finger movement on the view drag the bound ViewPager. setViewPager registers the view
 * as the pager's page-change listener. onPageScrolled, onPageSelected and onPageScrollStateChanged
 * update currentPage, selectedPage, positionOffset and scrollState, then invalidate so onDraw can
 * reposition the filled dot, and each callback is passed on to an optional outer listener. The dot
 * count is the adapter's last screen index plus one, read through a cast to WhatsNewPagerAdapter,
 * so the bound pager must carry that adapter type. Saved state holds only the current page.
 */
package com.ixlevan.android.whatsnew;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.view.MotionEventCompat;
import android.support.v4.view.ViewConfigurationCompat;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ixlevan.android.R;

/**
 * Draws a circle for each page in the ViewPager. The current page is filled in
 * with a different color.
 */
public class WhatsNewPagerIndicator extends View implements IPageIndicator {
    /**
     * Null until setViewPager runs; while null, onDraw draws nothing and measureWidth falls back
     * to the spec size.
     */
    private ViewPager viewPager;
    /**
     * Outer listener that receives every pager callback after this view has updated its own
     * fields.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    /**
     * Page whose dot is the base of the filled dot when snap is off; set from onPageScrolled,
     * onPageSelected, setCurrentItem and restored state.
     */
    private int currentPage;
    /**
     * 0 lays the dots out along the width and 1 along the height; setOrientation accepts no other
     * value.
     */
    private int orientation;
    private float radius;
    /**
     * Distance in pixels that a move must exceed before it is treated as a drag.
     */
    private int touchSlop;
    /**
     * Last ViewPager scroll state, which onPageSelected checks to decide whether to move the dot.
     */
    private int scrollState;
    /**
     * Page the filled dot shows when snap is on; it changes only in onPageSelected and on state
     * restore.
     */
    private int selectedPage;
    /**
     * Fraction of the way from currentPage to the next page, as reported by onPageScrolled; used
     * only when snap is off.
     */
    private float positionOffset;
    /**
     * -1 means no pointer is being tracked.
     */
    private int activePointerId = -1;
    /**
     * Fill for the dots of pages that are not current.
     */
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Outline drawn around every page dot when its stroke width is above zero.
     */
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Fill for the single dot that marks the current page; it is drawn over the page dots.
     */
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * When true, the filled dot jumps between pages on selection; when false, it slides with the
     * scroll offset.
     */
    private boolean snap;
    private boolean centered;
    /**
     * Becomes true once a move passes touchSlop, and is reset on up or cancel.
     */
    private boolean isDragging;
    /**
     * X position that the next move's delta is measured from.
     */
    private float lastMotionX = -1;

    public WhatsNewPagerIndicator(Context context) {
        this(context, null);
    }

    public WhatsNewPagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Sets colours, stroke, radius, orientation, centring and snap from resource defaults; attrs
     * and defStyle are only handed to the superclass and are not read here.
     */
    public WhatsNewPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // In the layout editor the constructor stops here, so radius and touchSlop stay 0 and the
        // paints keep their initial colours.
        if (isInEditMode()) return;

        //Load defaults from resources
        final Resources res = getResources();
        final int defaultPageColor = res.getColor(R.color.default_circle_indicator_page_color);
        final int defaultFillColor = res.getColor(R.color.default_circle_indicator_fill_color);
        final int defaultOrientation = res.getInteger(R.integer.default_circle_indicator_orientation);
        final int defaultStrokeColor = res.getColor(R.color.default_circle_indicator_stroke_color);
        final float defaultStrokeWidth = res.getDimension(R.dimen.default_circle_indicator_stroke_width);
        final float defaultRadius = res.getDimension(R.dimen.default_circle_indicator_radius);
        final boolean defaultCentered = res.getBoolean(R.bool.default_circle_indicator_centered);
        final boolean defaultSnap = res.getBoolean(R.bool.default_circle_indicator_snap);

        centered = defaultCentered;
        orientation = defaultOrientation;
        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(defaultPageColor);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setColor(defaultStrokeColor);
        strokePaint.setStrokeWidth(defaultStrokeWidth);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(defaultFillColor);
        radius = defaultRadius;
        snap = defaultSnap;

        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // Uses the paging touch slop, scaled for the display, as the drag threshold in
        // onTouchEvent.
        touchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(configuration);
    }

    public void setCentered(boolean centered) {
        this.centered = centered;
        invalidate();
    }

    public void setPageColor(int pageColor) {
        pagePaint.setColor(pageColor);
        invalidate();
    }

    public void setFillColor(int fillColor) {
        fillPaint.setColor(fillColor);
        invalidate();
    }

    /**
     * Calls requestLayout rather than just invalidate, because onMeasure swaps which measure spec
     * each axis uses.
     */
    public void setOrientation(int orientation) {
        switch (orientation) {
            case 0: // horizontal
            case 1: // vertical
                this.orientation = orientation;
                requestLayout();
                break;

            // Any value other than 0 or 1 is rejected with IllegalArgumentException, and the
            // current orientation is left as it was.
            default:
                throw new IllegalArgumentException("Orientation must be either HORIZONTAL or VERTICAL.");
        }
    }

    public void setStrokeColor(int strokeColor) {
        strokePaint.setColor(strokeColor);
        invalidate();
    }

    /**
     * A width above zero also shrinks the inner fill of each page dot in onDraw.
     */
    public void setStrokeWidth(float strokeWidth) {
        strokePaint.setStrokeWidth(strokeWidth);
        invalidate();
    }

    public void setRadius(float radius) {
        this.radius = radius;
        invalidate();
    }

    public void setSnap(boolean snap) {
        this.snap = snap;
        invalidate();
    }

    /**
     * Lays the dots along a long axis (width when horizontal, height when vertical) with a fixed
     * pitch, then draws the filled dot at the page position plus any scroll fraction.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (viewPager == null) {
            return;
        }

        final int count = getPageCount();
        // Nothing is drawn when there are no pages or when currentPage lies past the last page.
        if (count == 0 || currentPage >= count) {
            return;
        }

        int longSize;
        int paddingStart;
        int paddingEnd;
        int shortPaddingBefore;

        // Maps the physical padding onto the long axis (start and end) and the short axis
        // (before), so the drawing code below serves both orientations.
        if (orientation == 0) {
            longSize = getWidth();
            paddingStart = getPaddingLeft();
            paddingEnd = getPaddingRight();
            shortPaddingBefore = getPaddingTop();
        } else {
            longSize = getHeight();
            paddingStart = getPaddingTop();
            paddingEnd = getPaddingBottom();
            shortPaddingBefore = getPaddingLeft();
        }

        // Each dot takes 3 * radius along the long axis: its 2r diameter plus a gap of r.
        final float indicatorPaddingSize = radius * 3;
        // The centre on the short axis sits one radius inside the leading padding.
        final float shortOffset = radius + shortPaddingBefore;
        float longOffset = paddingStart + radius;

        if (centered) {
            // Shifts the first centre by half the free space minus half of count * 3r. Example:
            // width 300, no padding, r 10, 4 pages gives 10 + 150 - 60 = 100, so the centres fall
            // at 100, 130, 160 and 190.
            longOffset += ((longSize - paddingStart - paddingEnd) / 2.0f) - ((count * indicatorPaddingSize) / 2.0f);
        }

        float dX;
        float dY;

        // Pulls the fill in by half the stroke width so it sits inside the outline. For example, r
        // 10 with stroke 2 gives a fill radius of 9.
        float pageFillRadius = radius;
        if (strokePaint.getStrokeWidth() > 0) {
            pageFillRadius -= strokePaint.getStrokeWidth() / 2.0f;
        }

        //Draw page circles
        for (int iLoop = 0; iLoop < count; iLoop++) {
            float drawLong = longOffset + (iLoop * indicatorPaddingSize);
            if (orientation == 0) {
                dX = drawLong;
                dY = shortOffset;
            } else {
                dX = shortOffset;
                dY = drawLong;
            }
            //Only paint fill if not completely transparent
            if (pagePaint.getAlpha() > 0) {
                // A fully transparent page colour skips the fill, so only the outline shows.
                canvas.drawCircle(dX, dY, pageFillRadius, pagePaint);
            }

            //Only paint stroke if a stroke width is set
            if (pageFillRadius != radius) {
                // The radii differ only when the stroke width is above zero, so the outline is
                // skipped for a zero width.
                canvas.drawCircle(dX, dY, radius, strokePaint);
            }
        }

        //Draw the filled circle according to the current scroll
        float cx = (snap ? selectedPage : currentPage) * indicatorPaddingSize;
        // With snap the dot sits at selectedPage * 3r. Without it, the dot sits at (currentPage +
        // positionOffset) * 3r. Example: page 1, offset 0.5, r 10 gives 30 + 15 = 45, halfway
        // between the dots of pages 1 and 2.
        if (!snap) {
            cx += positionOffset * indicatorPaddingSize;
        }
        if (orientation == 0) {
            dX = longOffset + cx;
            dY = shortOffset;
        } else {
            dX = shortOffset;
            dY = longOffset + cx;
        }
        // Drawn last and at the full radius, so it covers both the fill and the outline of the
        // page dot beneath it.
        canvas.drawCircle(dX, dY, radius, fillPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Events that the base View consumes are not used for dragging.
        if (super.onTouchEvent(ev)) {
            return true;
        }

        // Touch is ignored while no pager is bound or while the adapter's getCount is zero; this
        // check uses getCount, not the page count that onDraw uses.
        if ((viewPager == null) || (viewPager.getAdapter().getCount() == 0)) {
            return false;
        }

        // Masking strips the pointer index bits, so secondary pointer down and up events match the
        // cases below.
        final int action = ev.getAction() & MotionEventCompat.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                activePointerId = MotionEventCompat.getPointerId(ev, 0);
                lastMotionX = ev.getX();
                break;

            case MotionEvent.ACTION_MOVE: {
                // Reads X from the tracked pointer, which may have changed through the pointer
                // cases below.
                final int activePointerIndex = MotionEventCompat.findPointerIndex(ev, activePointerId);
                final float x = MotionEventCompat.getX(ev, activePointerIndex);
                final float deltaX = x - lastMotionX;

                // Before dragging starts lastMotionX stays at the down point, so the threshold is
                // measured against the total distance from the press.
                if (!isDragging) {
                    if (Math.abs(deltaX) > touchSlop) {
                        isDragging = true;
                    }
                }

                if (isDragging) {
                    // Once dragging, the reference moves on every event, so fakeDragBy receives
                    // only the step since the last move.
                    lastMotionX = x;
                    // The first dragging move starts a fake drag; if beginFakeDrag declines, this
                    // move does not scroll the pager.
                    if (viewPager.isFakeDragging() || viewPager.beginFakeDrag()) {
                        viewPager.fakeDragBy(deltaX);
                    }
                }

                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (!isDragging) {
                }

                // Up and cancel reset the drag state and end any fake drag, and ViewPager then
                // settles on a page.
                isDragging = false;
                activePointerId = -1;
                if (viewPager.isFakeDragging()) viewPager.endFakeDrag();
                break;

            // A new finger becomes the tracked pointer, and its X becomes the reference, so the
            // next delta is measured from that finger.
            case MotionEventCompat.ACTION_POINTER_DOWN: {
                final int index = MotionEventCompat.getActionIndex(ev);
                final float x = MotionEventCompat.getX(ev, index);
                lastMotionX = x;
                activePointerId = MotionEventCompat.getPointerId(ev, index);
                break;
            }

            case MotionEventCompat.ACTION_POINTER_UP:
                final int pointerIndex = MotionEventCompat.getActionIndex(ev);
                final int pointerId = MotionEventCompat.getPointerId(ev, pointerIndex);
                if (pointerId == activePointerId) {
                    // When the tracked finger lifts, tracking moves to pointer index 0, or to
                    // index 1 if index 0 is the finger that lifted.
                    final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
                    activePointerId = MotionEventCompat.getPointerId(ev, newPointerIndex);
                }
                // Re-reads X for the pointer now tracked, so the next move does not jump by the
                // distance between the two fingers.
                lastMotionX = MotionEventCompat.getX(ev, MotionEventCompat.findPointerIndex(ev, activePointerId));
                break;
        }

        // Once a pager with pages is bound, every event is consumed, so the view keeps receiving
        // the rest of the gesture.
        return true;
    }

    public void setViewPager(ViewPager view) {
        // Rebinding the same pager does nothing.
        if (this.viewPager == view) {
            return;
        }
        // The listener is cleared on the old pager before the adapter check, so a pager without an
        // adapter still leaves the old pager detached.
        if (this.viewPager != null) {
            this.viewPager.setOnPageChangeListener(null);
        }
        if (view.getAdapter() == null) {
            throw new IllegalStateException("ViewPager does not have adapter instance.");
        }

        this.viewPager = view;
        // setOnPageChangeListener keeps a single listener on the pager; other code that wants
        // pager callbacks should use this view's setOnPageChangeListener instead.
        this.viewPager.setOnPageChangeListener(this);
        invalidate();
    }

    /**
     * Set the current page of both the ViewPager and indicator.
     * <p/>
     * This <strong>must</strong> be used if you need to set the page before the
     * views are drawn on screen (e.g., default start page).
     */
    public void setCurrentItem(int item) {
        // Requires a bound pager. Sets currentPage directly so the dot moves without waiting for a
        // scroll callback; selectedPage is left to onPageSelected.
        if (viewPager == null) {
            throw new IllegalStateException("ViewPager has not been bound.");
        }
        viewPager.setCurrentItem(item);
        currentPage = item;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // Stored so onPageSelected can tell a selection made while idle from one made during a
        // scroll.
        scrollState = state;

        if (pageChangeListener != null) {
            pageChangeListener.onPageScrollStateChanged(state);
        }
    }

    /**
     * Called repeatedly during a scroll; each call moves the dot base to the left page and stores
     * the fraction, so the dot slides frame by frame when snap is off.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPage = position;
        this.positionOffset = positionOffset;
        invalidate();

        if (pageChangeListener != null) {
            pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        // With snap off, a selection moves the dot only while the pager is idle; during a scroll
        // onPageScrolled already positions it. With snap on, every selection moves it.
        if (snap || scrollState == ViewPager.SCROLL_STATE_IDLE) {
            currentPage = position;
            selectedPage = position;
            invalidate();
        }

        if (pageChangeListener != null) {
            pageChangeListener.onPageSelected(position);
        }
    }

    /**
     * Holds one listener; a new call replaces the previous one, and null stops forwarding.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        pageChangeListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // When vertical, the width spec gets the thickness rule and the height spec gets the
        // length rule.
        if (orientation == 0) {
            setMeasuredDimension(measureWidth(widthMeasureSpec), measureHeight(heightMeasureSpec));
        } else {
            setMeasuredDimension(measureHeight(widthMeasureSpec), measureWidth(heightMeasureSpec));
        }
    }

    /**
     * Determines the width of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The width of the view, honoring constraints from measureSpec
     */
    private int measureWidth(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // With an exact spec or no bound pager, the spec size is returned as it is.
        if (specMode == MeasureSpec.EXACTLY || viewPager == null) {
            //We were told how big to be
            result = specSize;
        } else {
            //Calculate the width according the views count
            final int count = getPageCount();
            // Length is padding plus count diameters plus (count - 1) gaps of r, plus 1 before the
            // int cast truncates. Example: 4 pages, r 10, no padding gives 80 + 30 + 1 = 111,
            // matching the 3r pitch in onDraw.
            result = (int) (getPaddingLeft() + getPaddingRight()
                    + (count * 2 * radius) + (count - 1) * radius + 1);
            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                // Under AT_MOST the computed length is capped at the offered size.
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    private int getPageCount() {
        // Throws ClassCastException if the adapter is not a WhatsNewPagerAdapter, and needs
        // viewPager to be non-null.
        return ((WhatsNewPagerAdapter) viewPager.getAdapter()).getLastScreenIndex() + 1;
    }

    /**
     * Determines the height of this view
     *
     * @param measureSpec A measureSpec packed into an int
     * @return The height of the view, honoring constraints from measureSpec
     */
    private int measureHeight(int measureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        // Outside EXACTLY, thickness is one diameter plus top and bottom padding plus 1. Example:
        // r 10 with 4 px of padding on each side gives 29.
        if (specMode == MeasureSpec.EXACTLY) {
            //We were told how big to be
            result = specSize;
        } else {
            //Calculate the height according the views count
            result = (int) (2 * radius + getPaddingTop() + getPaddingBottom() + 1);
            //Respect AT_MOST value if that was what is called for by measureSpec
            if (specMode == MeasureSpec.AT_MOST) {
                result = Math.min(result, specSize);
            }
        }
        return result;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // The cast assumes the state came from onSaveInstanceState below.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        currentPage = savedState.currentPage;
        // Both fields take the saved page, so the filled dot shows that page whether or not snap
        // is on; positionOffset is not saved and keeps its current value.
        selectedPage = savedState.currentPage;
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        // Only the current page is written; selectedPage and the scroll offset are not saved.
        savedState.currentPage = currentPage;
        return savedState;
    }

    /**
     * Writes the current page as one int after the superclass state; the Parcel constructor must
     * read fields in the same order as writeToParcel writes them.
     */
    static class SavedState extends BaseSavedState {
        int currentPage;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            currentPage = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(currentPage);
        }

        /**
         * Parcelable needs this creator to rebuild SavedState from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }
}
