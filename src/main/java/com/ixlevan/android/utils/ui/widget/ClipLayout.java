/*
 * Lets the user pan and pinch-zoom a bitmap under a fixed square clip area from ClipView, then cut
 * out the part under that square. setSourceImage pre-scales the bitmap so its shorter side matches
 * the clip size, and then centers it. onTouch rebuilds currentMatrix from savedMatrix on every
 * move; on release, animateMatrix springs the image back when it no longer covers the clip rect.
 * The animation posts timed frames to the handler, and the last frame commits the target into
 * currentMatrix and savedMatrix. getClippedBitmap maps the visible part back into sourceBitmap
 * pixels and caps the longer edge at PICTURE_SIZE.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ClipLayout extends RelativeLayout implements View.OnTouchListener {
    private final static String TAG = "ClipLayout";
    private Bitmap sourceBitmap;
    /**
     * Defaults only: initView replaces both with two thirds of the shorter screen side, so the
     * clip area is always square.
     */
    private int clipHeight = 400;
    private int clipWidth = 400;
    private ImageView imageView;
    private ClipView clipView;
    private Matrix currentMatrix = new Matrix();
    /**
     * Snapshot taken when a gesture or its zoom phase starts. Each move rebuilds currentMatrix
     * from it, so offsets and scales are absolute rather than accumulated.
     */
    private Matrix savedMatrix = new Matrix();
    /**
     * Last matrix known to keep the clip rect covered. It is taken at touch-down and after each
     * zoom step that still covers; release animates back to it.
     */
    private Matrix lastValidMatrix = new Matrix();
    private Matrix backupMatrix = new Matrix();

    private final static int NONE = 0;
    private final static int DRAG = 1;
    private final static int ZOOM = 2;
    private int touchMode = NONE;
    private PointF downPoint = new PointF();
    /**
     * Midpoint of the two fingers when zoom starts; it is the pivot for both the live zoom and the
     * zoom-back animation.
     */
    private PointF midPoint = new PointF();
    /**
     * Finger distance at second-finger-down. Each zoom move divides the new distance by it, so 100
     * px growing to 150 px gives a scale of 1.5.
     */
    private float startSpacing = 1;
    private DisplayMetrics displayMetrics;

    /**
     * Applies queued animation frames on the thread that created the view. arg1 == 1 marks the
     * last frame, which also commits the matrix into currentMatrix and savedMatrix and resets
     * touchMode.
     */
    private Handler handler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            Matrix matrix = (Matrix) msg.obj;
            imageView.setImageMatrix(matrix);
            if (msg.arg1 == 1) {
                currentMatrix.set(matrix);
                savedMatrix.set(matrix);
                touchMode = NONE;
            }
            return true;
        }
    });

    public ClipLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        displayMetrics = context.getResources().getDisplayMetrics();
        LayoutInflater.from(getContext()).inflate(R.layout.clip_picture_layout, this);
        clipView = (ClipView) findViewById(R.id.clipview);
        imageView = (ImageView) findViewById(R.id.src_pic);
        imageView.setOnTouchListener(this);
        int width = displayMetrics.widthPixels;
        Logger3.verbose(TAG, "widthPixels=" + displayMetrics.widthPixels + "height=" + displayMetrics.heightPixels);
        if (displayMetrics.widthPixels > displayMetrics.heightPixels) {
            width = displayMetrics.heightPixels;
        }

        // Uses two thirds of the shorter screen side, so 1080x1920 and 1920x1080 both give a
        // 720x720 clip. ClipView centers a rect of this size in its own bounds.
        clipWidth = width * 2 / 3;
        clipHeight = width * 2 / 3;
        clipView.setSize(clipWidth, clipHeight);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean shouldAnimate = false;

        // ACTION_MASK drops the pointer index, so second-finger down and up events match their
        // cases.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            case MotionEvent.ACTION_DOWN:
                // lastValidMatrix restarts here as the touch-down matrix; drags never update it,
                // only covering zoom steps do.
                savedMatrix.set(currentMatrix);
                lastValidMatrix.set(currentMatrix);
                downPoint.set(event.getX(), event.getY());
                touchMode = DRAG;
                break;

            // Second finger down
            case MotionEvent.ACTION_POINTER_DOWN:
                // Fingers closer than 10 px are ignored, which keeps startSpacing from being a
                // tiny divisor; the mode then stays as it was.
                startSpacing = spacing(event);
                if (startSpacing > 10f) {
                    savedMatrix.set(currentMatrix);
                    midPoint(midPoint, event);
                    touchMode = ZOOM;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == DRAG) {
                    // The offset is measured from the down point and applied to the snapshot. A
                    // total move of (30, -20) therefore always yields savedMatrix plus that
                    // translation, however many events arrive.
                    currentMatrix.set(savedMatrix);
                    float postX = event.getX() - downPoint.x;
                    float postY = event.getY() - downPoint.y;
                    currentMatrix.postTranslate(postX, postY);
                } else if (touchMode == ZOOM) {
                    float newSpaceing = spacing(event);
                    if (newSpaceing > 10f) {
                        currentMatrix.set(savedMatrix);
                        float scale = newSpaceing / startSpacing;
                        currentMatrix.postScale(scale, scale, midPoint.x, midPoint.y);
                        if (!isOutsideClip(currentMatrix)) {
                            lastValidMatrix.set(currentMatrix);
                        }
                    }
                }
                break;
        }

        // Checked after every event, so shouldAnimate reflects the matrix the fingers left behind.
        if (isOutsideClip(currentMatrix)) {
            shouldAnimate = true;
            new Matrix().set(currentMatrix);
        } else {
            backupMatrix.set(savedMatrix);
        }

        // On release the image snaps back: to lastValidMatrix when the clip is uncovered, or to
        // savedMatrix when isOversized holds; otherwise the last shown matrix stays. Other events
        // just show currentMatrix.
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_POINTER_UP) {
            if (shouldAnimate) {
                animateMatrix(currentMatrix, lastValidMatrix);
            } else if (isOversized(currentMatrix)) {
                animateMatrix(currentMatrix, savedMatrix);
            }
        } else {
            imageView.setImageMatrix(currentMatrix);
        }
        return true;
    }

    /**
     * Euclidean distance between pointers 0 and 1. Callers use it only when a second pointer is
     * down.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }


    private void midPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        Log.e(event.getX(0) + "", event.getY(0) + "");
        point.set(x / 2, y / 2);
    }

    /**
     * True when the mapped image bounds do not fully contain the clip rect. With no drawable, the
     * image rect is empty and RectF.contains returns false, so this reports outside.
     */
    private boolean isOutsideClip(Matrix matrix) {
        RectF imageRect = getImageRect(matrix);
        RectF clipRect = clipView.getClipRect();
        return !imageRect.contains(clipRect);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Centering needs the real height, so it is repeated once layout gives a nonzero height.
        // centerImage does nothing while sourceBitmap is null.
        if (h != 0) {
            centerImage(sourceBitmap);
            imageView.setImageMatrix(currentMatrix);
        }
    }

    /**
     * Example: an 800x1200 bitmap with a 720 clip gives ratios 0.9 and 0.6. The larger, 0.9,
     * yields 720x1080, so the shorter side exactly fills the clip square. A null bitmap is
     * ignored.
     */
    public void setSourceImage(Bitmap bitmap, Window window) {
        if (bitmap != null) {
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            float xRatio = (float) clipWidth / bitmapWidth;
            float yRatio = (float) clipHeight / bitmapHeight;
            float ratio = Math.max(xRatio, yRatio);
            Matrix matrix = new Matrix();
            matrix.postScale(ratio, ratio);
            sourceBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
            imageView.setImageBitmap(sourceBitmap);

            centerImage(sourceBitmap);
            imageView.setImageMatrix(currentMatrix);
        }
    }

    /**
     * Adds to currentMatrix a translation that either centers the mapped bitmap on an axis where
     * it is smaller than the view, or pulls a gapped edge back to the border. Vertical uses this
     * view's height; horizontal uses the screen width. Example: a 720x1080 image at the origin,
     * 1080 screen width and 1500 view height give offsetX 180 and offsetY 210.
     */
    private void centerImage(Bitmap bitmap) {
        if (bitmap != null) {
            float offsetX = 0;
            float offsetY = 0;
            Matrix matrix = new Matrix();
            matrix.set(currentMatrix);
            RectF displayRect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
            matrix.mapRect(displayRect);
            float displayHeight = displayRect.height();
            float displayWidth = displayRect.width();
            int viewHeight = getHeight();

            if (displayHeight < viewHeight) {
                offsetY = (viewHeight - displayHeight) / 2 - displayRect.top;
            } else if (displayRect.top > 0) {
                offsetY = -displayRect.top;
            } else if (displayRect.bottom < viewHeight) {
                offsetY = getHeight() - displayRect.bottom;
            }

            int viewWidth = displayMetrics.widthPixels;
            if (displayWidth < viewWidth) {
                offsetX = (viewWidth - displayWidth) / 2 - displayRect.left;
            } else if (displayRect.left > 0) {
                offsetX = -displayRect.left;
            } else if (displayRect.right < viewWidth) {
                offsetX = viewWidth - displayRect.right;
            }
            currentMatrix.postTranslate(offsetX, offsetY);
        }
    }

    /**
     * Cap on the longer edge of the bitmap returned by getClippedBitmap.
     */
    public final static int PICTURE_SIZE = 400;

    public Bitmap getClippedBitmap() {
        Rect rect = getCropRect();
        if (rect == null) {
            return null;
        } else {

            int width = rect.width();
            int height = rect.height();
            int maxEdge = Math.max(width, height);

            float ratio = 1;
            // Only shrinks: a 720x720 crop gets ratio 400 / 720 and a 400x400 result, while a
            // 300x300 crop keeps ratio 1.
            if (maxEdge > PICTURE_SIZE) {
                ratio = ((float) PICTURE_SIZE) / maxEdge;
            }
            Matrix matrix = new Matrix();
            matrix.postScale(ratio, ratio);

            return Bitmap.createBitmap(sourceBitmap, rect.left, rect.top, rect.right - rect.left,
                    rect.bottom - rect.top, matrix, false);
        }
    }

    /**
     * Image bounds cut down to the clip rect. RectF.intersect leaves the rect unchanged when the
     * two do not overlap, so in that case the whole image rect comes back.
     */
    private RectF getVisibleImageRect(Matrix matrix) {
        RectF imageRect = getImageRect(matrix);
        RectF clipRect = clipView.getClipRect();
        imageRect.intersect(clipRect);
        return imageRect;
    }

    /**
     * Derives on-screen bounds from matrix entries: translation gives the top-left corner, and
     * scale and skew give the far corner. min/max then put the edges in order. MSCALE_X serves
     * both axes, matching the uniform scales applied here. Example: 720x1080 bounds, scale 1.5 and
     * translation (100, 200) give (100, 200, 1180, 1820).
     */
    private RectF getImageRect(Matrix matrix) {
        Drawable drawable = imageView.getDrawable();
        if (drawable == null) {
            return new RectF(0, 0, 0, 0);
        }
        int width = drawable.getBounds().width();
        int height = drawable.getBounds().height();
        float[] values = new float[9];
        matrix.getValues(values);
        int drawableWidth = (int) (width * values[Matrix.MPERSP_2]);
        int drawableHeight = (int) (height * values[Matrix.MPERSP_2]);

        // Corners are taken from the rotation part of the matrix
        Rect rect = new Rect();
        rect.left = (int) values[Matrix.MTRANS_X];
        rect.top = (int) values[Matrix.MTRANS_Y];
        rect.right = (int) (rect.left + drawableWidth * values[Matrix.MSCALE_X] + drawableHeight * values[Matrix.MSKEW_X]);
        rect.bottom = (int) (rect.top + drawableHeight * values[Matrix.MSCALE_X] - drawableWidth * values[Matrix.MSKEW_X]);
        return new RectF(Math.min(rect.left, rect.right), Math.min(rect.top, rect.bottom), Math.max(rect.left, rect.right),
                Math.max(rect.top, rect.bottom));
    }

    /**
     * Maps the visible part to sourceBitmap pixels as fractions of the displayed rect, read from
     * the image view's current matrix. Example: displayed (180, 210, 900, 1290) and clip (180,
     * 390, 900, 1110) give fractions 0, 180/1080, 1, 900/1080. Over a 720x1080 bitmap that is (0,
     * 180, 720, 900).
     */
    private Rect getCropRect() {
        if (sourceBitmap == null) {
            return null;
        } else {
            Rect displayedRect = getDisplayedRect();
            RectF visibleRect = getVisibleImageRect(imageView.getImageMatrix());

            int originLeft = (int) visibleRect.left;
            int originRight = (int) visibleRect.right;
            int originTop = (int) visibleRect.top;
            int originBottom = (int) visibleRect.bottom;

            int originWidth = sourceBitmap.getWidth();
            int originHeight = sourceBitmap.getHeight();

            // The visible corners nearest to and farthest from the image's top-left become the
            // crop's start and end. The mapping thus follows the image's own origin even when the
            // displayed rect's corners run backwards.
            Point topLeft = new Point(displayedRect.left, displayedRect.top);
            Point nearestPoint = nearestPoint(topLeft, new Point(originLeft, originTop), new Point(originLeft, originBottom),
                    new Point(originRight, originTop), new Point(originRight, originBottom));
            Point farestPoint = farthestPoint(topLeft, new Point(originLeft, originTop), new Point(originLeft, originBottom),
                    new Point(originRight, originTop), new Point(originRight, originBottom));

            int displayedWidth = Math.abs(displayedRect.right - displayedRect.left);
            int displayedHeight = Math.abs(displayedRect.bottom - displayedRect.top);

            float left = (float) (Math.abs(nearestPoint.x - displayedRect.left)) / displayedWidth;
            float right = (float) (Math.abs(farestPoint.x - displayedRect.left)) / displayedWidth;
            float top = (float) (Math.abs(nearestPoint.y - displayedRect.top)) / displayedHeight;
            float bottom = (float) (Math.abs(farestPoint.y - displayedRect.top)) / displayedHeight;

            int degrees = getRotationDegrees();
            // A quarter turn swaps the axes: horizontal screen distance then measures bitmap
            // height, and vertical distance measures bitmap width.
            if (degrees == 90 || degrees == 270) {
                displayedWidth = Math.abs(displayedRect.bottom - displayedRect.top);
                displayedHeight = Math.abs(displayedRect.right - displayedRect.left);

                left = (float) (Math.abs(nearestPoint.y - displayedRect.top)) / displayedWidth;
                right = (float) (Math.abs(farestPoint.y - displayedRect.top)) / displayedWidth;
                top = (float) (Math.abs(nearestPoint.x - displayedRect.left)) / displayedHeight;
                bottom = (float) (Math.abs(farestPoint.x - displayedRect.left)) / displayedHeight;
            }
            Rect rect = new Rect((int) (left * originWidth), (int) (top * originHeight),
                    (int) (right * originWidth), (int) (bottom * originHeight));
            return rect;
        }
    }

    /**
     * The comparator reverses the order, so sorting puts the largest squared distance first.
     * Collections.sort is stable, so ties go to the earlier argument. Sorting reorders the varargs
     * array itself.
     */
    private Point farthestPoint(final Point source, Point... points) {
        Comparator<Point> comparator = new Comparator<Point>() {
            @Override
            public int compare(Point lhs, Point rhs) {
                return distanceOrder(lhs, rhs);
            }

            public int distanceOrder(Point lhs, Point rhs) {
                double lhsDistance = Math.pow(lhs.x - source.x, 2) + Math.pow(lhs.y - source.y, 2);
                double rhsDistance = Math.pow(rhs.x - source.x, 2) + Math.pow(rhs.y - source.y, 2);

                return (lhsDistance < rhsDistance) ? 1 : (lhsDistance == rhsDistance) ? 0 : -1;
            }

        };

        List<Point> list = Arrays.asList(points);
        Collections.sort(list, comparator);
        return list.get(0);
    }

    /**
     * Sorts by ascending squared distance from source, so the nearest comes first; ties go to the
     * earlier argument.
     */
    private Point nearestPoint(final Point source, Point... points) {

        Comparator<Point> comparator = new Comparator<Point>() {
            @Override
            public int compare(Point lhs, Point rhs) {
                return distanceOrder(lhs, rhs);
            }

            public int distanceOrder(Point lhs, Point rhs) {
                double lhsDistance = Math.pow(lhs.x - source.x, 2) + Math.pow(lhs.y - source.y, 2);
                double rhsDistance = Math.pow(rhs.x - source.x, 2) + Math.pow(rhs.y - source.y, 2);

                return (lhsDistance < rhsDistance) ? -1 : (lhsDistance == rhsDistance) ? 0 : 1;
            }
        };

        List<Point> list = Arrays.asList(points);
        Collections.sort(list, comparator);
        return list.get(0);
    }

    /**
     * Infers a quarter turn from which corner coordinates of getDisplayedRect run backwards. Equal
     * coordinates, and the positive scale-and-translate matrices built in this class, give 0.
     */
    private int getRotationDegrees() {
        Rect displayedRect = getDisplayedRect();

        if (displayedRect.left > displayedRect.right && displayedRect.top < displayedRect.bottom) {
            return 90;
        } else if (displayedRect.left > displayedRect.right && displayedRect.top > displayedRect.bottom) {
            return 180;
        } else if (displayedRect.left < displayedRect.right && displayedRect.top > displayedRect.bottom) {
            return 270;
        }
        return 0;
    }

    /**
     * Like getImageRect, but uses the image view's current matrix and does not reorder edges, so
     * right < left or bottom < top survive for getRotationDegrees. It expects the image view to
     * hold a drawable.
     */
    private Rect getDisplayedRect() {

        Drawable drawable = imageView.getDrawable();

        Rect bounds = drawable.getBounds();
        int width = bounds.width();
        int height = bounds.height();
        Matrix matrix = imageView.getImageMatrix();

        float[] values = new float[9];
        matrix.getValues(values);

        int drawableWidth = (int) (width * values[Matrix.MPERSP_2]);
        int drawableHeight = (int) (height * values[Matrix.MPERSP_2]);

        Rect rect = new Rect();
        rect.left = (int) values[Matrix.MTRANS_X];
        rect.top = (int) values[Matrix.MTRANS_Y];
        rect.right = (int) (rect.left + drawableWidth * values[Matrix.MSCALE_X] + drawableHeight * values[Matrix.MSKEW_X]);
        rect.bottom = (int) (rect.top + drawableHeight * values[Matrix.MSCALE_X] - drawableWidth * values[Matrix.MSKEW_X]);

        return rect;
    }

    /**
     * Queues ten frames 15 ms apart, then a final commit at 150 ms. Equal widths mean a pure pan:
     * adjustTranslation rewrites toMatrix first, and the frames interpolate translation. Otherwise
     * the frames scale about midPoint by a step whose tenth power is the width ratio. For example,
     * 1440 to 720 gives about 0.933 per frame.
     */
    private void animateMatrix(final Matrix fromMatrix, final Matrix toMatrix) {
        int moveX, moveY;

        RectF fromRect = getImageRect(fromMatrix);
        RectF toRect = getImageRect(toMatrix);

        final boolean scroll = fromRect.width() == toRect.width();

        if (scroll) {
            adjustTranslation(fromMatrix, toMatrix);
        }

        float[] fromArgs = new float[9];
        fromMatrix.getValues(fromArgs);

        int fromTransX = (int) fromArgs[Matrix.MTRANS_X];
        int fromTransY = (int) fromArgs[Matrix.MTRANS_Y];

        float[] toArgs = new float[9];
        toMatrix.getValues(toArgs);

        int toTransX = (int) toArgs[Matrix.MTRANS_X];
        int toTransY = (int) toArgs[Matrix.MTRANS_Y];

        int duration = 10;
        int intervalTime = 15;
        if (scroll) {
            for (int i = 0; i < duration; i++) {
                // Integer steps: going from 100 to 40 gives offsets -6, -12, ... -60, with the
                // last reached at 135 ms.
                moveX = (toTransX - fromTransX) * (i + 1) / duration;
                moveY = (toTransY - fromTransY) * (i + 1) / duration;
                Matrix matrix = new Matrix(fromMatrix);
                matrix.postTranslate(moveX, moveY);
                Message msg = handler.obtainMessage();
                msg.what = 0;
                msg.obj = matrix;
                msg.arg1 = 0;
                handler.sendMessageDelayed(msg, intervalTime * i);
            }
            Message msg = new Message();
            msg.what = 0;
            // The final message carries a copy of the target, so later changes to lastValidMatrix
            // or savedMatrix cannot alter it; arg1 = 1 makes the handler commit it.
            msg.obj = new Matrix(toMatrix);
            msg.arg1 = 1;
            handler.sendMessageDelayed(msg, intervalTime * duration);
        } else {
            float toWidth = toRect.width();
            float fromWidth = fromRect.width();
            float ratio = (float) Math.pow(toWidth / fromWidth, 1 / (float) duration);
            Matrix matrix = new Matrix(fromMatrix);
            for (int i = 0; i < duration; i++) {
                // Scaling compounds on one matrix, so step i holds ratio^(i + 1); each message
                // gets its own copy.
                matrix.postScale(ratio, ratio, midPoint.x, midPoint.y);
                Matrix stepMatrix = new Matrix(matrix);
                Message msg = handler.obtainMessage();
                msg.what = 0;
                msg.obj = stepMatrix;
                msg.arg1 = 0;
                handler.sendMessageDelayed(msg, intervalTime * i);
            }

            Message msg = handler.obtainMessage();
            msg.what = 0;
            msg.obj = new Matrix(toMatrix);
            msg.arg1 = 1;
            handler.sendMessageDelayed(msg, intervalTime * duration);

        }
    }

    /**
     * Rewrites toMatrix's translation from the part visible in the clip under fromMatrix. If a
     * corner lies strictly inside the clip, both axes shift to its clip corner. If only one edge
     * lies inside, that axis shifts. Otherwise toMatrix keeps its translation. Example: visible
     * (250, 390, 900, 1110) in clip (180, 390, 900, 1110) moves transX by -70.
     */
    private void adjustTranslation(Matrix fromMatrix, Matrix toMatrix) {
        RectF bitmapRect = getVisibleImageRect(fromMatrix);
        RectF clipRect = clipView.getClipRect();

        boolean hasRotate = bitmapRect.width() * bitmapRect.height() > 0;

        float[] fromValues = new float[9];
        fromMatrix.getValues(fromValues);

        float[] toValues = new float[9];
        toMatrix.getValues(toValues);

        int currentTransX = (int) fromValues[Matrix.MTRANS_X];
        int currentTransY = (int) fromValues[Matrix.MTRANS_Y];

        int transX = currentTransX, transY = currentTransY;

        if (containsPoint(clipRect, new PointF(bitmapRect.left, bitmapRect.top))) {
            transX = (int) (currentTransX + (clipRect.left - bitmapRect.left));
            transY = (int) (currentTransY + (clipRect.top - bitmapRect.top));
        } else if (containsPoint(clipRect, new PointF(bitmapRect.right, bitmapRect.top))) {
            transX = (int) (currentTransX + (clipRect.right - bitmapRect.right));
            transY = (int) (currentTransY + (clipRect.top - bitmapRect.top));
        } else if (containsPoint(clipRect, new PointF(bitmapRect.left, bitmapRect.bottom))) {
            transX = (int) (currentTransX + (clipRect.left - bitmapRect.left));
            transY = (int) (currentTransY + (clipRect.bottom - bitmapRect.bottom));
        } else if (containsPoint(clipRect, new PointF(bitmapRect.right, bitmapRect.bottom))) {
            transX = (int) (currentTransX + (clipRect.right - bitmapRect.right));
            transY = (int) (currentTransY + (clipRect.bottom - bitmapRect.bottom));
        } else if (bitmapRect.left > clipRect.left && bitmapRect.left <= clipRect.right
                && bitmapRect.top <= clipRect.top && bitmapRect.bottom >= clipRect.bottom) {
            transX = (int) (currentTransX + (clipRect.left - bitmapRect.left));
        } else if (hasRotate && bitmapRect.right < clipRect.right && bitmapRect.right >= clipRect.left &&
                bitmapRect.top <= clipRect.top && bitmapRect.bottom >= clipRect.bottom) {
            transX = (int) (currentTransX + (clipRect.right - bitmapRect.right));
        } else if (hasRotate && bitmapRect.top > clipRect.top && bitmapRect.top <= clipRect.bottom &&
                bitmapRect.left <= clipRect.left && bitmapRect.right >= clipRect.right) {
            transY = (int) (currentTransY + (clipRect.top - bitmapRect.top));
        } else if (hasRotate && bitmapRect.bottom < clipRect.bottom && bitmapRect.bottom >= clipRect.top &&
                bitmapRect.left <= clipRect.left && bitmapRect.right >= clipRect.right) {
            transY = (int) (currentTransY + (clipRect.bottom - bitmapRect.bottom));
        } else {
            transX = (int) toValues[Matrix.MTRANS_X];
            transY = (int) toValues[Matrix.MTRANS_Y];
        }
        toValues[Matrix.MTRANS_X] = transX;
        toValues[Matrix.MTRANS_Y] = transY;
        toMatrix.setValues(toValues);
    }

    /**
     * Strict bounds: a corner lying exactly on a clip edge does not count, which sends such cases
     * on to the edge checks.
     */
    private boolean containsPoint(RectF rect, PointF pointF) {
        return (pointF.x < rect.right && pointF.x > rect.left && pointF.y < rect.bottom && pointF.y > rect.top);
    }

    /**
     * True when the image's shorter mapped side exceeds ten times the view width, for example
     * 10800 px for a 1080 px wide view.
     */
    private boolean isOversized(Matrix matrix) {
        float[] values = new float[9];
        matrix.getValues(values);
        int viewWidth = getWidth();
        float minEdge = Math.min(getImageRect(matrix).width(), getImageRect(matrix).height());
        return minEdge > 10 * viewWidth;
    }

}
