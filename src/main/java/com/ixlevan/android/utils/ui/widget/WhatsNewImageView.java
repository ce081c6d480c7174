/*
 * An image view that sizes itself from the screen rather than from its parent: its width is 90% of
 * the display width and its height follows the drawable's aspect ratio. The height is capped at
 * 80% of the display height minus a dimension resource, and if the cap applies the width is
 * recomputed to keep the ratio.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.Display;
import android.view.WindowManager;

import com.ixlevan.android.R;

public class WhatsNewImageView extends AppCompatImageView {

    public WhatsNewImageView(Context context) {
        super(context);
    }

    public WhatsNewImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WhatsNewImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final Context context = getContext();
        final Display display = ((WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay();

        float ah = display.getHeight();
        // Work is in pixels from the default display. For example, a 1000x2000 display with a 400
        // px dimension gives a width of 900, a maxDrawHeight of 1600 and a height cap of 1280.
        int maxPreviewWidth = (int) (display.getWidth() * 0.9f);
        getMeasuredHeight();
        float maxDrawHeight = ah - context.getResources().getDimension(R.dimen.whats_new_image_webview_height);

        final Drawable d = getDrawable();
        // Without a drawable the measurement from super.onMeasure stands.
        if (d != null) {
            int dp = d.getIntrinsicWidth();
            int dhw = d.getIntrinsicHeight() * maxPreviewWidth / dp;

            if (dhw > (maxDrawHeight * 0.8f)) {
                dhw = (int) (maxDrawHeight * 0.8f);
                // Continuing the example, a 500x1000 drawable first gives a height of 1800, above
                // 1280, so the height becomes 1280 and the width 500 * 1280 / 1000 = 640.
                maxPreviewWidth = d.getIntrinsicWidth() * dhw / d.getIntrinsicHeight();
            }

            setMeasuredDimension(maxPreviewWidth, dhw);
        }
    }
}
