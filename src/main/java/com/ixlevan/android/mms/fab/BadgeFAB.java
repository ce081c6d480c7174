/*
 * Draws a filled circle with a number near the bottom-right corner of a floating action button
 * whenever the badge number is positive. Sizes and colors are read once from styled attributes,
 * with sizes defaulting to 0. They are kept in two Paints that onDraw reuses, and setBadgeNumber
 * updates the text and schedules the redraw.
 */
package com.ixlevan.android.mms.fab;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.ixlevan.android.ResourceIds;

/**
 * 用于显示带数字徽章的FAB控件。
 */
public class BadgeFAB extends TouchOutSideCancelableFAB {
    private int badgeSize = -1;

    private int textColor = -1;
    private int textSize = -1;
    private Paint badgePaint;
    private int badgeColor = -1;
    private int badgeNumber = 0;
    private Paint textPaint;
    private Rect textBounds;
    private String badgeText;

    public BadgeFAB(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public BadgeFAB(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public BadgeFAB(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    /**
     * 初始化控件需要使用的各属性。
     *
     * @param context 控件的上下文
     * @param attrs   配置中的属性
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        // The index arguments below select entries of this styleable group; absent attributes fall
        // back to the given defaults.
        TypedArray a = context.obtainStyledAttributes(attrs,
                ResourceIds.StyleableIds.attrGroup20);

        if (a != null) {
            badgeSize = a.getDimensionPixelSize(3, 0);
            textSize = a.getDimensionPixelSize(5, 0);
            badgeColor = a.getColor(2, -1);
            textColor = a.getColor(4, -1);
            a.getResourceId(1, -1);
            a.recycle();
        }

        textPaint = new Paint();
        badgePaint = new Paint();
        textBounds = new Rect();

        badgePaint.setColor(badgeColor);
        badgePaint.setAntiAlias(true);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * 设置徽章中显示的文字
     *
     * @param badgeText 徽章需要显示的文字
     */
    public void setBadgeText(String badgeText) {
        this.badgeText = badgeText;
    }

    /**
     * 更新徽章显示的数字
     *
     * @param badgeNumber 需要更新的数字
     */
    public void setBadgeNumber(int badgeNumber) {
        // Zero or a negative number hides the badge in onDraw. Any number replaces text set
        // through setBadgeText.
        this.badgeNumber = badgeNumber;
        badgeText = this.badgeNumber + "";
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (badgeNumber > 0) {
            // The circle is centred one radius in from the right and bottom edges, so it touches
            // both edges.
            int startX = getWidth() - badgeSize;
            int startY = getHeight() - badgeSize;

            canvas.drawCircle(startX, startY, badgeSize, badgePaint);
            textPaint.getTextBounds(badgeText, 0, badgeText.length(), textBounds);
            // Shifts the baseline by half of descent plus ascent to centre the text vertically.
            // Ascent is negative: for example, ascent -30 and descent 8 put the baseline 11 pixels
            // below the centre. Horizontal centring comes from Paint.Align.CENTER.
            int beginY = (int) (startY - (textPaint.descent() + textPaint.ascent()) / 2);

            canvas.drawText(badgeText, startX, beginY, textPaint);
        }
    }
}
