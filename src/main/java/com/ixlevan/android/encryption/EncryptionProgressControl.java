package com.ixlevan.android.encryption;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.ixlevan.android.R;

/**
 * progress and targetProgress are kept in degrees, not percent. The setters multiply percent by
 * 3.6, so 50% becomes 180 degrees.
 */
public class EncryptionProgressControl extends View {
    private PointF center;
    private RectF bounds;
    private Paint paint;
    private Path path;
    private Handler handler;
    private ProgressListener listener;

    private float progress = 0;
    private float targetProgress = 0;

    private volatile boolean inError;

    public interface ProgressListener {
        void onProgress(float progress);
    }

    public EncryptionProgressControl(Context context) {
        super(context);
        initHandler();
    }

    public EncryptionProgressControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        initHandler();
    }

    public EncryptionProgressControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initHandler();
    }


    /**
     * new Handler() binds to the looper of the thread that builds the view, so animation steps run
     * on that thread.
     */
    private void initHandler() {
        handler = new Handler();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The drawing objects are created on the first draw only. Bounds are taken from that first
        // canvas's clip and are not recomputed later.
        if (paint == null) {
            initDrawing(canvas);
        }

        path.reset();
        if (inError) {
            // something wrong, stop animation and draw error circle
            drawErrorCircle();
        } else {
            drawProgressArc();
            // The listener gets progress in degrees, once per non-error draw.
            notifyListener();
        }

        canvas.drawPath(path, paint);
    }

    private void drawErrorCircle() {
        paint.setColor(getContext().getResources().getColor(R.color.encryption_progress_error));
        // The radius is half the inset bounds width minus 2, e.g. 88 px bounds give a 42 px
        // radius.
        path.addCircle(center.x, center.y, (bounds.width() / 2) - 2, Path.Direction.CW);
    }

    private void drawProgressArc() {
        paint.setColor(getContext().getResources().getColor(R.color.encryption_progress));
        // it is required, that we have at least 2 degree of circumference :)
        // and we have to stop progress when it is > 360 degree (in this case 358)
        float degree = Math.max(2, Math.min(progress, 358));
        // end on the same point as we start, when more, than 360 degree :)
        path.arcTo(bounds, -90, degree, false);
        // After the arc, a short vertical tick is drawn from y 0 to 10 at half the bounds width
        // plus 3.5, e.g. width 88 gives x 47.5.
        final float dx = 3.5f;
        float x = (bounds.width() / 2) + dx;
        path.moveTo(x, 0);
        path.lineTo(x, 10);
    }

    private void notifyListener() {
        if (listener != null) {
            listener.onProgress(progress);
        }
    }

    private void initDrawing(Canvas canvas) {
        paint = new Paint();
        paint.setAlpha(255);
        final float strokeWidth = 4.0f;
        paint.setStrokeWidth(strokeWidth);
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);

        Rect canvasBounds = canvas.getClipBounds();
        center = new PointF(canvasBounds.exactCenterX(), canvasBounds.exactCenterY());

        // make bounds for circle. as painter stroke is path based, size is the same as canvas
        // we make inset for bounds to have equal around free space for path stroke
        int insetSize = (int) strokeWidth + 2;
        // A stroke width of 4 gives an inset of 6 px per side, e.g. a 100x100 clip gives 88x88
        // bounds. Half the stroke (2 px) spills outside the path, leaving 4 px free.
        canvasBounds.inset(insetSize, insetSize);
        bounds = new RectF(canvasBounds);

        path = new Path();
    }

    /**
     * This method make one step, to increase at 1% and then, if needed,
     * schedule it's own for next step
     */
    private class AnimationStep implements Runnable {
        @Override
        public void run() {
            // Progress grows by 3.6 degrees per step and is checked only before adding, so it can
            // overshoot the target. A 5.5% target (19.8 degrees) stops at 21.6. Setting an error
            // stops rescheduling, but the current step still applies.
            if (targetProgress > progress) {
                // when target progress still > then current
                progress += 3.6f; // one step = 1% of 360 degree
                invalidate();
                if (!inError) { // check, if error happen, then stop animation
                    handler.post(new AnimationStep());
                }
            }
        }
    }

    /**
     * this method allows to draw animated progress from current position to specified target
     *
     * @param target   progress in percent
     * @param listener an object to notify of progress change
     */
    public void setProgress(float target, ProgressListener listener) {
        this.listener = listener;
        float degrees = target * 3.6f;
        // A lower target is ignored, although the listener is still replaced.
        if (degrees > targetProgress) { // just in case, do not rollback :)
            targetProgress = degrees;
            handler.post(new AnimationStep());
        }
    }

    /**
     * set progress immediately without animation
     *
     * @param progress progress in percent
     */
    public void setProgressNoAnimation(float progress) {
        // This skips the no-rollback check, so it can move progress backwards, and it posts no
        // animation step.
        this.targetProgress = progress * 3.6f;
        this.progress = targetProgress;
        invalidate();
    }

    public void setError() {
        // Nothing in this class clears this flag. Once set, onDraw draws the error circle and
        // stops notifying the listener.
        this.inError = true;
        invalidate();
    }

}
