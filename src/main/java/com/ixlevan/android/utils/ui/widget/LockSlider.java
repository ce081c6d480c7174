/*
 * Pull-down-to-unlock control holding a single ToggleButton that fills it. Dragging only works
 * when GeneralSettings reports a transparent lock screen; otherwise touches are ignored.
 * onInterceptTouchEvent starts a drag when a touch lands on the button, onTouchEvent moves the
 * button down with the finger, and once its bottom passes this view's height notifyUnlocked logs
 * an event, resets the button and calls the listener. Releasing, cancelling or moving the finger
 * outside the button's vertical band resets it to the top without unlocking.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.statistics.FlurryEvents;

public class LockSlider extends ViewGroup {

    private ToggleButton           slider;
    private boolean                dragging = false;
    private OnUnlockListener       unlockListener;
    private boolean unlocked = false;

    public LockSlider(Context context) {
        super(context);
        initSlider();
    }

    private void initSlider() {
        Logger3.debug("[RC]LockSlider", "initSlider()");
        this.slider = new ToggleButton(getContext());
        // The drawable chosen here drives onMeasure and the touch bounds, which both use its
        // intrinsic size.
        if (GeneralSettings.getInstance().isUseTransparentLockScreen()) {
            this.slider.setBackgroundResource(R.drawable.bar_locker_port);
        } else {
            this.slider.setBackgroundColor(getResources().getColor(android.R.color.black));
        }
        this.slider.setTextSize(getContext().getResources().getDimension(R.dimen.voip_call_screen_unlock_text_size));
        this.slider.setText("");
        this.slider.setTextOn("");
        this.slider.setTextOff("");

        if (GeneralSettings.getInstance().isUseTransparentLockScreen()) {
            this.slider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            this.slider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        this.addView(this.slider);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping the listener means no unlock callback reaches a caller after the view leaves
        // the window.
        unlockListener = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        float scale = getResources().getDisplayMetrics().density;
        // Width is the background's intrinsic width scaled by density and rounded, e.g. 100 px at
        // density 2.0 gives 200; the larger of that and the spec width is used.
        int width = (int) (0.5f + scale * this.slider.getBackground().getIntrinsicWidth());
        int intrinsicHeight = this.slider.getBackground().getIntrinsicHeight();
        // A background without an intrinsic height (such as a plain colour) takes the height given in the spec.
        int height = intrinsicHeight < 0 ? MeasureSpec.getSize(heightMeasureSpec) : (int) (0.5f + scale * intrinsicHeight);
        setMeasuredDimension(Math.max(measuredWidth, width), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The button is placed to fill this view only when bounds change; drag offsets are cleared
        // in resetSlider instead.
        if(changed){
            this.slider.layout(0, 0, r-l, b-t);
            this.slider.invalidate();
        }
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!GeneralSettings.getInstance().isUseTransparentLockScreen()) {
            return false;
        }

        int bottom = -1;
        if (this.slider != null && this.slider.getBackground() != null) {
            // The hit band uses the unscaled intrinsic height; without a background the bottom
            // stays -1 and the rectangle contains no point.
            bottom = this.slider.getTop() + this.slider.getBackground().getIntrinsicHeight();
        }
        boolean onSlider = new Rect(this.slider.getLeft(), this.slider.getTop(), this.slider.getRight(), bottom).contains((int) ev.getX(), (int) ev.getY());
        // Once dragging, every event is intercepted even off the button so the drag keeps reaching
        // onTouchEvent; a down on the button arms the drag and checks the button.
        if (dragging || onSlider) {
            switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                this.dragging = true;
                this.unlocked = false;
                setSliderChecked(1);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_MOVE:
                return true;
            }
            return true;
        }

        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!GeneralSettings.getInstance().isUseTransparentLockScreen()) {
            return false;
        }

        if (dragging) {
            float y = ev.getY();
            switch (ev.getAction()) {

            case MotionEvent.ACTION_MOVE:
                // Distance from the finger to the button's vertical centre; the button only moves
                // down, and only when this exceeds 5 px, so upward or tiny moves leave it in
                // place.
                int deltaY = (int) y - slider.getTop() - slider.getBackground().getIntrinsicHeight()/2;

                if (deltaY > 5) {
                    slider.offsetTopAndBottom(deltaY);
                    invalidate();
                }
                // Unlock fires once per drag, e.g. height 300, intrinsic height 80 and top 230
                // give a bottom of 310, beyond 300.
                if (!unlocked
                        && slider.getTop() + slider.getBackground().getIntrinsicHeight() > getHeight()) {
                    unlocked = true;
                    dragging = false;
                    notifyUnlocked();
                }

                // Moving the finger above or below the button ends the drag and snaps it back.
                if(y > slider.getTop() + slider.getBackground().getIntrinsicHeight() || y < slider.getTop()){
                    dragging = false;
                    unlocked = false;
                    resetSlider();
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:

                dragging = false;
                unlocked = false;
                resetSlider();
                break;
            }
        }

        // While dragging the event is consumed; otherwise the base ViewGroup handles it.
        return dragging || super.onTouchEvent(ev);
    }

    public void setUnlockListener(OnUnlockListener listener) {
        this.unlockListener = listener;
    }

    private void setSliderChecked(int statusFlag) {
        this.slider.setChecked(statusFlag == 1);
    }

    private void notifyUnlocked() {
        FlurryEvents.logEventWithDefaults("Pull Down to Unlock in Active Call");
        resetSlider();
        Logger3.debug("[RC]LockSlider", "onUnlocked() notifying listeners");
        if(this.unlockListener != null) {
            this.unlockListener.onUnlock();
        }
    }

    /**
     * Unchecks the slider and lays it out again at its original position
     */
    private void resetSlider() {
        setSliderChecked(0);


        // Laying this view out again at its current bounds and placing the button at 0,0 undoes
        // the offsets added while dragging.
        layout(getLeft(), getTop(), getLeft() + getWidth(), getTop() + getHeight());
        this.slider.layout(0, 0, getWidth(), getHeight());
        this.slider.invalidate();
    }

    public interface OnUnlockListener {
        void onUnlock();
    }

}
