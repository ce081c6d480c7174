/*
 * Draws a dim overlay with a clear circle over a clip square of the size given to setSize,
 * centered in the view, and reports that square through getClipRect. The overlay is rendered into
 * maskBitmap on each size change, and onDraw only copies it. Detaching recycles it, and
 * reattaching rebuilds it when the view has a size. setSize only stores the size, so the mask
 * picks it up at the next size change or reattach.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ClipView extends View {

    private int clipWidth = 0;
    private int clipHeight = 0;
    private Bitmap maskBitmap;
    private Paint paint = new Paint();

    public ClipView(Context context) {
        super(context);
    }

    public ClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClipView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        drawMask();
    }

    private void drawMask() {
        // The mask is rebuilt at the view's full size; the previous bitmap is recycled only after
        // the new one is drawn.
        Bitmap oldBitmap = maskBitmap;
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        maskBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(maskBitmap);
        RectF clipRect = getClipRect();
        paint.setARGB(125, 50, 50, 50);
        canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
        Paint round = new Paint();
        round.setAntiAlias(true);
        round.setColor(getResources().getColor(android.R.color.transparent));
        // CLEAR erases pixels whatever the paint color, punching a hole whose diameter is the clip
        // width.
        round.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawCircle((clipRect.left + clipRect.right) / 2, (clipRect.top + clipRect.bottom) / 2, (clipRect.right - clipRect.left) / 2, round);
        if (oldBitmap != null) {
            oldBitmap.recycle();
        }
    }

    /**
     * Centered rect of the set size within this view. For example, 720 in 1080x1500 gives (180,
     * 390, 900, 1110). It stays empty when no size is set, or when the square leaves no margin on
     * the left or top.
     */
    public RectF getClipRect() {
        RectF clipRect = new RectF();
        int width = getWidth();
        int height = getHeight();
        if (clipWidth != 0 && clipHeight != 0) {
            int left = (width - clipWidth) / 2;
            int top = (height - clipHeight) / 2;
            if (left > 0 && top > 0) {
                clipRect.set(left, top, left + clipWidth, top + clipHeight);
            }
        }
        return clipRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (maskBitmap != null) {
            canvas.drawBitmap(maskBitmap, 0, 0, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (maskBitmap != null) {
            maskBitmap.recycle();
            maskBitmap = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (maskBitmap == null && getWidth() > 0 && getHeight() > 0) {
            drawMask();
        }
    }

    public void setSize(int clipWidth, int clipHeight) {
        this.clipWidth = clipWidth;
        this.clipHeight = clipHeight;
    }

}
