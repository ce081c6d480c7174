/*
 * A Fresco drawee view that can be zoomed and panned by pinch, double tap and drag, with a
 * vertical fling at normal size finishing the host activity. One Matrix holds the whole transform
 * and onDraw applies it to the canvas; scale tracks the cumulative zoom, where 1 means
 * untransformed, and pivotX and pivotY hold the zoom centre. onTouchEvent feeds events to a scale
 * detector and a gesture detector whose listeners update this shared state. Double-tap zoom needs
 * setImageInfo called first, since the fit scales and the displayed image bounds come from the
 * image's own size.
 */
package com.ixlevan.android.utils.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;

public class ZoomableDraweeView extends SimpleDraweeView {

    private static final String TAG = ZoomableDraweeView.class.getSimpleName();

    /**
     * resetZoom sets this back to 1 together with the matrix, so scale 1 means the matrix is
     * identity.
     */
    private float scale = 1;
    /**
     * 0 means unset; onScale replaces a 0 pivot with the view centre, and computePivot sets both
     * after a double tap. resetZoom leaves them unchanged.
     */
    private float pivotX;
    private float pivotY;
    /**
     * Size of the image as fitted inside the view, filled in by computeFitScale.
     */
    private float displayWidth;
    private float displayHeight;
    /**
     * The zoom that makes a fitted image fill the side where it leaves empty bands; stays 1 when
     * the image and the view have the same aspect ratio.
     */
    private float scaleToFitWidth = 1f;
    private float scaleToFitHeight = 1f;

    private Matrix matrix;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector gestureDetector;
    private OnZoomChangeListener zoomListener;

    /**
     * While this is null, a double tap at normal size does nothing.
     */
    private ImageInfo imageInfo; // info of original image

    public ZoomableDraweeView(Context context) {
        this(context, null);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ZoomableDraweeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initGestureDetectors();
    }

    public void setImageInfo(ImageInfo imageInfo) {
        this.imageInfo = imageInfo;
    }

    private void initGestureDetectors() {
        ScaleGestureDetector.SimpleOnScaleGestureListener pinchListener = new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float detectorScaleFactor = detector.getScaleFactor();
                float newScale = scale * detectorScaleFactor;
                // The new factor is applied to the matrix about the pivot; a product of exactly 1
                // resets instead, so the matrix returns to identity.
                if (Float.compare(newScale, 1) != 0) {
                    if (pivotX == 0) {
                        pivotX = getWidth() / 2f;
                    }
                    if (pivotY == 0) {
                        pivotY = getHeight() / 2f;
                    }

                    scale = newScale;
                    matrix.postScale(detectorScaleFactor, detectorScaleFactor, pivotX, pivotY);
                    invalidate();
                } else {
                    resetZoom();
                }

                // The listener receives newScale even when the zoom was just reset.
                if (zoomListener != null) {
                    zoomListener.onZoomChanged(newScale);
                }

                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // A pinch that ends below normal size snaps back to identity.
                if (Float.compare(scale, 1) < 0) {
                    resetZoom();
                } else {
                    super.onScaleEnd(detector);
                }
            }
        };
        scaleDetector = new ScaleGestureDetector(getContext(), pinchListener);

        GestureDetector.SimpleOnGestureListener tapListener = new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Click listeners run only once the double-tap timeout has passed, so a double tap
                // does not also click.
                performClick();

                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                boolean doubleTapHandled = false;

                // Zoomed in, a double tap restores normal size; at exactly 1 it zooms into the
                // tapped point; below 1 it is left unhandled.
                if (scale > 1) {
                    resetZoom();
                    doubleTapHandled = true;
                } else if (Float.compare(scale, 1) == 0) {
                    zoomAtPoint(e.getX(), e.getY());
                    doubleTapHandled = true;
                }

                return doubleTapHandled;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                boolean translated = false;

                if (scale > 1) {
                    // distanceX and distanceY are the previous position minus the current one, so
                    // they are negated to move the content with the finger.
                    matrix.postTranslate(-distanceX, -distanceY);
                    constrainTranslation();
                    invalidate();
                    translated = true;
                }

                return translated;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                if (Float.compare(scale, 1) == 0) {
                    float dx = e1.getRawX() - e2.getRawX();
                    float dy = e1.getRawY() - e2.getRawY();

                    // At normal size a fling whose raw vertical travel beats its horizontal travel
                    // and exceeds 30 px closes the activity, if the context is one.
                    if (Math.abs(dx) < Math.abs(dy) && Math.abs(dy) > 30) {
                        if (getContext() != null && getContext() instanceof Activity) {
                            ((Activity) getContext()).finish();

                            return true;
                        }
                    }
                }

                return super.onFling(e1, e2, velocityX, velocityY);
            }
        };
        gestureDetector = new GestureDetector(getContext(), tapListener);

        // The listeners above read matrix only when events arrive, so creating it after them is
        // enough.
        matrix = new Matrix();
    }

    // calculate image size drawn on screen
    private void computeFitScale(ImageInfo imageInfo) {
        float imageHeight = imageInfo.getHeight();
        float imageWidth = imageInfo.getWidth();
        displayHeight = getHeight();
        displayWidth = getWidth();
        scaleToFitWidth = 1f;
        scaleToFitHeight = 1f;
        // For example, a 1000x2000 view and a 500x2000 image give ratios 1 and 0.5, so the image
        // shows 500 px wide, and scaleToFitHeight becomes 2, the zoom that makes it fill the
        // view's width.
        if ((imageHeight / getHeight()) > (imageWidth / getWidth())) {
            scaleToFitHeight = (imageHeight / getHeight()) / (imageWidth / getWidth());
            displayWidth = imageWidth / (imageHeight / getHeight());
        } else if ((imageHeight / getHeight()) < (imageWidth / getWidth())) {
            scaleToFitWidth = (imageWidth / getWidth()) / (imageHeight / getHeight());
            displayHeight = imageHeight / (imageWidth / getWidth());
        }
    }

    // starting point for zoom - initial touch event coords are converted into pivot coords
    private void zoomAtPoint(float x, float y) {
        if (imageInfo != null) {
            computeFitScale(imageInfo);

            computePivot(x, y);

            // Runs only at scale 1, where the matrix is identity, so multiplying by the scale
            // computePivot just set gives exactly that zoom.
            matrix.postScale(scale, scale, pivotX, pivotY);
            constrainTranslation();
            invalidate();
        }
    }

    // calculate linear (x2 - x1)*t+x1
    private void computePivot(float x, float y) {
        // Each factor is the tap's distance from the centre as a fraction of half the view, and t
        // is their mean, running from 0 to 1.
        final float xfactor = Math.abs(x - getWidth() / 2f) / (getWidth() / 2f);
        final float yfactor = Math.abs(y - getHeight() / 2f) / (getHeight() / 2f);
        final float t = (xfactor + yfactor) / 2f;
        // For example, a tap at the centre gives 1.5, a tap in a corner 2.5, and a tap at three
        // quarters of the width on the vertical centre gives t = 0.25 and scale 1.75.
        scale = (1 - t) * 1.5f + t * 2.5f;
        // When filling the image's short side needs more zoom, that fit scale wins and the pivot
        // along the other axis moves to the view centre.
        if (scaleToFitWidth > scale) {
            scale = scaleToFitWidth;
            y = clampY(y, true);
        } else if (scaleToFitHeight > scale) {
            scale = scaleToFitHeight;
            x = clampX(x, true);
        } else {
            // Otherwise the pivot is kept inside the displayed image, so the zoom never centres on
            // the empty bands around it.
            x = clampX(x, false);
            y = clampY(y, false);
        }
        pivotX = x;
        pivotY = y;
    }

    private float clampX(float x, boolean equalFactor) {
        // The fitted image is centred, so these are its left and right edges; a 1000 px view and a
        // 500 px displayWidth give 250 and 750.
        float bottomBound = (getWidth() - displayWidth) / 2f;
        float upperBound = (getWidth() + displayWidth) / 2f;

        if (equalFactor) {
            x = getWidth() / 2;
        } else if (x > upperBound) {
            x = upperBound;
        } else if (x < bottomBound) {
            x = bottomBound;
        }

        return x;
    }

    private float clampY(float y, boolean equalFactor) {
        float bottomBound = (getHeight() - displayHeight) / 2f;
        float upperBound = (getHeight() + displayHeight) / 2f;

        if (equalFactor) {
            y = getHeight() / 2;
        } else if (y > upperBound) {
            y = upperBound;
        } else if (y < bottomBound) {
            y = bottomBound;
        }

        return y;
    }

    //  avoid disappearing on screen
    private void constrainTranslation() {
        // Maps the view rectangle through the matrix and shifts it back wherever an edge has moved
        // inside the view, leaving a gap. When both opposite edges show a gap, the right or bottom
        // check runs last and its shift is kept.
        float xDiff = 0;
        float yDiff = 0;
        boolean needTranslation = false;

        // For example, in a 1000 px wide view a mapped rectangle from 50 to 2050 gives a left gap,
        // so it is shifted by -50.
        RectF rect = getMatrixBounds(matrix);

        if (rect.left > 0) {
            xDiff = -rect.left;
            needTranslation = true;
        }
        if (rect.top > 0) {
            yDiff = -rect.top;
            needTranslation = true;
        }
        if (rect.right < getWidth()) {
            xDiff = getWidth() - rect.right;
            needTranslation = true;
        }
        if (rect.bottom < getHeight()) {
            yDiff = getHeight() - rect.bottom;
            needTranslation = true;
        }
        if (needTranslation) {
            matrix.postTranslate(xDiff, yDiff);
        }
    }

    /**
     * Maps the view's rectangle, in its own coordinates, through the matrix.
     */
    private RectF getMatrixBounds(Matrix whichMatrix) {
        RectF rect = new RectF(0, 0, getWidth(), getHeight());
        whichMatrix.mapRect(rect);
        return rect;
    }

    public void setOnZoomChangeListener(OnZoomChangeListener listener) {
        zoomListener = listener;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Dropping the listener on detach means no callback keeps a reference to it after the view
        // leaves the window.
        setOnZoomChangeListener(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saving and restoring around the concat keeps the zoom matrix from leaking into later
        // drawing on the same canvas.
        int restoreCount = canvas.save();

        canvas.concat(matrix);
        super.onDraw(canvas);

        canvas.restoreToCount(restoreCount);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;
        // The scale detector sees every event, so a pinch is tracked even while the gesture
        // detector is skipped.
        boolean scaleHandled = scaleDetector.onTouchEvent(event);

        if (!scaleDetector.isInProgress()) {
            if (scale > 1) {
                // While zoomed in, the parent is asked not to take over the touch stream, so drags
                // pan the image instead of scrolling the parent.
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            handled = gestureDetector.onTouchEvent(event) || scaleHandled;
        }
        // Unhandled events fall through to the superclass, which keeps its default touch handling.
        return handled || scaleHandled || super.onTouchEvent(event);
    }

    public interface OnZoomChangeListener {

        void onZoomChanged(float value);
    }

    public void resetZoom() {
        // Public so callers can restore normal size; the pivot keeps its last value.
        matrix.reset();
        scale = 1;
        invalidate();
    }
}
