/*
 * Detects whether the soft keyboard is showing from the height this view is measured at. Each
 * non-zero measure passes the height through the listener's adjustHeight and reschedules run() 100
 * ms later, so a burst of measures yields one callback with the last value. run() counts the
 * adjusted height as a keyboard when it is positive and below the recent_item_max_height
 * dimension, and reports the result to the listener. Separately, two static fields keep one
 * keyboard height per orientation for any caller.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.ixlevan.android.R;

public class InputMethodImageView extends AppCompatImageView implements Runnable {

    private boolean                      inputMethodShown  = false;
    private InputMethodUIChangeListener  uiChangeListener;
    /**
     * Adjusted height from the latest non-zero measure; it is kept until the next one, so run()
     * evaluates that value.
     */
    private int                          inputMethodHeight = 0;

    private static int                   portraitInputHeight = 0;
    private static int                   landscapeInputHeight = 0;

    public InputMethodImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InputMethodImageView(Context context) {
        super(context);
    }

    /**
     * @return
     *   This method indicates to the Activity if the InputMethod is shown
     */
    public boolean isInputMethodShown() {
        return inputMethodShown;
    }

    public void setOnInputMethodUIChangeListener(InputMethodUIChangeListener uiChangeListener) {
        this.uiChangeListener = uiChangeListener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (this.uiChangeListener != null) {
            // The measured height is used to detect whether the InputMethod is showing;
            // the result is evaluated shortly afterwards in run()
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // A zero height is skipped and leaves the previous result in place.
            if (height != 0) {
                inputMethodHeight = this.uiChangeListener.adjustHeight(height);
                // Dropping the pending run before posting a new one means only the last measure
                // within 100 ms is evaluated.
                removeCallbacks(this);
                postDelayed(this, 100);
            }

        }
    }

    @Override
    public void run() {
        // For example, with an adjusted height of 400 px and a 600 px limit the keyboard counts as
        // shown; 0 or 700 counts as hidden.
        inputMethodShown = inputMethodHeight > 0 && inputMethodHeight < getResources().getDimensionPixelSize(R.dimen.recent_item_max_height);
        if (this.uiChangeListener != null) {
            this.uiChangeListener.onInputMethodChanged(inputMethodShown,inputMethodHeight);
        }
    }

    /**
     * Landscape writes the landscape slot; portrait and any other value, such as undefined, write
     * the portrait slot.
     */
    public static void setInputMethodHeight(int orient, int height) {
        switch(orient) {
            case Configuration.ORIENTATION_LANDSCAPE: {
                landscapeInputHeight = height;
            }
            break;
            case Configuration.ORIENTATION_PORTRAIT:
            default: {
                portraitInputHeight = height;
            }
            break;
        }
    }

    /**
     * @param orient
     * @return the stored InputMethod height for the given orientation
     */
    public static int getInputMethodHeight(int orient) {
        int inputMethodHeight;
        // Same mapping as setInputMethodHeight, so non-landscape orientations read the portrait
        // slot; a slot never set returns 0.
        switch(orient) {
            case Configuration.ORIENTATION_LANDSCAPE: {
                inputMethodHeight = landscapeInputHeight;
            }
            break;
            case Configuration.ORIENTATION_PORTRAIT:
            default: {
                inputMethodHeight = portraitInputHeight;
            }
            break;
        }

        return inputMethodHeight;
    }

    public interface InputMethodUIChangeListener {
        public int adjustHeight(int height);
        public void onInputMethodChanged(boolean shown, int inputMethodHeight);
    }
}
