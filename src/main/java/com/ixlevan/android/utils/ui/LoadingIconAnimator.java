/*
 * Spins the loading icon in an ImageView indefinitely, one full turn every 700 ms at constant
 * speed, around a pivot at the bitmap's centre.
 */
package com.ixlevan.android.utils.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;

import com.ixlevan.android.R;

public class LoadingIconAnimator {
    /**
     * The bitmap size is decoded once and cached for every later call; a width of -1 marks it as
     * not yet read.
     */
    private static float iconHeight;
    private static float iconWidth = -1;

    public static void startSpinner(ImageView imageView, Context context) {
        if (iconWidth == -1) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_loading);
            iconWidth = bitmap.getWidth();
            iconHeight = bitmap.getHeight();
        }

        imageView.setImageResource(R.drawable.icon_loading);

        // The pivot is given in pixels from the view's top-left, so a 48 by 48 bitmap turns around
        // (24, 24).
        RotateAnimation rotate = new RotateAnimation(0, 360,
                iconWidth / 2,
                iconHeight / 2);
        rotate.setInterpolator(new LinearInterpolator());
        rotate.setRepeatCount(Animation.INFINITE);
        rotate.setDuration(700);

        imageView.startAnimation(rotate);
    }
}
