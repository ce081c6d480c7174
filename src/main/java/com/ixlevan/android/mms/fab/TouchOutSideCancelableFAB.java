/*
 * A floating action button that drops its pressed state when a finger slides beyond the touch
 * slop, and that passes clicks to an OnFabClickListener. onTouchEvent lets the base class handle
 * each event first and then adjusts the pressed state. setOnFabClickListener stores the listener
 * that onClick forwards to.
 */
package com.ixlevan.android.mms.fab;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.appdynamics.eumagent.runtime.g;

/**
 * 允许滑动出控件区域时取消点击事件的FAB。
 */
public class TouchOutSideCancelableFAB extends FloatingActionButton
        implements View.OnClickListener, FloatingButtonControl {
    /**
     * 用户自定义的点击事件
     */
    private OnFabClickListener clickListener;

    public TouchOutSideCancelableFAB(Context context) {
        super(context);
    }

    public TouchOutSideCancelableFAB(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TouchOutSideCancelableFAB(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base class processes the event before the pressed state is changed below, so a
        // change made here affects how the next event is handled.
        boolean result = super.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                resetPressedState();
                break;
            case MotionEvent.ACTION_MOVE:
                // Clearing the press once the finger leaves the slop area means the later release
                // does not count as a press on the button.
                if (isPressed() && !isWithinTouchSlop(event.getX(), event.getY())) {
                    setPressed(false);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                resetPressedState();
                break;
            default:
            case MotionEvent.ACTION_DOWN:
                break;
        }

        return result;
    }

    /**
     * 按钮延时取消按下状态
     */
    private void resetPressedState() {
        // Clearing after the tap timeout keeps the pressed look visible briefly. The check skips
        // setPressed if something already cleared it.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isPressed()) {
                    setPressed(false);
                }
            }
        }, ViewConfiguration.getTapTimeout());
    }

    /**
     * 判断手指是否在被触摸区域
     *
     * @param x 手指按下区域坐标x
     * @param y 手指按下区域坐标y
     * @return true if (x, y) is within the target area, in which the fab is pressed.
     */
    public boolean isWithinTouchSlop(float x, float y) {
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        // Event coordinates are view-relative, so the accepted area is the view's own size grown
        // by the slop on each side. Example: with width 56 and slop 16, x is accepted from -16 up
        // to but not including 72.
        return x >= -slop && y >= -slop
                && x < getRight() - getLeft() + slop
                && y < getBottom() - getTop() + slop;
    }

    /**
     * 设置FAB的用户自定义点击事件
     *
     * @param listener 用户自定义的点击事件监听器
     */
    @Override
    public void setOnFabClickListener(OnFabClickListener listener) {
        this.clickListener = listener;
        // registers this view as its own click listener through the instrumentation agent
        g.a(this, this);
    }

    /**
     * 设置FAB背景颜色
     *
     * @param color 需要使用背景颜色
     */
    public void setBackgroundTint(ColorStateList color) {
        this.setBackgroundTintList(color);
    }

    /**
     * 处理FAB的点击事件
     *
     * @param v 被点击的FAB控件
     */
    @Override
    public void onClick(View v) {
        // With no listener set, or after setting null, clicks are ignored.
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }
}
