/*
 * An image view that takes its image from a custom attribute and sets its own height from that
 * image's aspect ratio. The constructor keeps the attribute's resource id; onMeasure reads only
 * the resource's bitmap dimensions and scales the measured width by height over width.
 */
package com.ixlevan.android.utils.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixlevan.android.ResourceIds;

@SuppressLint("AppCompatCustomView")
public class WelcomeImageView extends ImageView {

    private int resourceId;

    public WelcomeImageView(Context context) {
        this(context, null);
    }

    public WelcomeImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WelcomeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.ImageViewSource, defStyle, 0);
        // Stays 0 when the attribute is missing, which makes onMeasure keep the default
        // measurement.
        resourceId = a.getResourceId(0, 0);
        Drawable d = a.getDrawable(0);
        if (d != null) {
            setImageDrawable(d);
        }
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (resourceId != 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the bitmap's width and height are decoded, so no pixel memory is allocated on
            // each measure pass.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), resourceId, options);

            // outWidth stays 0 when the resource cannot be decoded as a bitmap; the guard also
            // avoids dividing by zero.
            if (options.outWidth != 0) {
                // For example, a measured width of 1080 and a 1200x600 bitmap give a height of
                // 1080 * 600 / 1200 = 540.
                setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth() * options.outHeight / options.outWidth);
            }
        }
    }
}
