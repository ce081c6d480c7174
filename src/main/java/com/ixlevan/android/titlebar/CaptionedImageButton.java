/*
 * Draws the content description as a small centred caption below the image. It reserves room for
 * the caption with extra bottom padding and widens the measured width to fit the text. Changing
 * the description triggers a new measure and a redraw.
 */
package com.ixlevan.android.titlebar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageButton;

/**
 * An image button that shows its word, its content description, under its image (android:textColor,
 * white by default); the button is as wide as the word needs.
 */
public class CaptionedImageButton extends ImageButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CaptionedImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.textColor});
        paint.setColor(a.getColor(0, Color.WHITE));
        a.recycle();
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        // Grows the bottom padding by one line of caption text, so the image is laid out above the
        // caption's space.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom() + (int) paint.getFontSpacing());
    }

    @Override
    public void setContentDescription(CharSequence contentDescription) {
        super.setContentDescription(contentDescription);
        // The width depends on the text, so a new description needs a new layout, not just a
        // redraw.
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (getContentDescription() != null) {
            // Adds the text width, the horizontal padding and one text size of slack. For example,
            // a 60 px word with 8 px paddings and a 30 px text size asks for 106 px. The image's
            // own width is kept if it is larger.
            int width = (int) paint.measureText(getContentDescription().toString()) + getPaddingLeft() + getPaddingRight()
                    + (int) paint.getTextSize();
            setMeasuredDimension(Math.max(getMeasuredWidth(), resolveSize(width, widthMeasureSpec)), getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getContentDescription() != null) {
            // ascent() is negative, so the baseline sits that far below where the bottom padding
            // begins, which puts the caption's top at that edge.
            canvas.drawText(getContentDescription().toString(), getWidth() / 2f,
                    getHeight() - getPaddingBottom() - paint.ascent(), paint);
        }
    }
}
