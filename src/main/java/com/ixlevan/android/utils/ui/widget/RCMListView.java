package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * ListView whose rows can be removed: a swipe to the left over a removable list puts that row in
 * delete mode (shown activated); a tap on it then confirms the removal through the
 * {@link DelConfirmListener}, or hands it to the {@link RemoveListener}. Any other tap leaves
 * delete mode.
 */
public class RCMListView extends ListView implements View.OnTouchListener {

    public interface RemoveListener {
        void onRemove(int position);
    }

    public interface DelConfirmListener {
        void onDelConfirm(View view, int position);
    }

    /** Fast scroll is turned off when the finger is lifted (see RCFavouriteContactsListView). */
    protected boolean fastScrollAutoHide = true;

    private boolean removeable;
    private boolean highlighted = true;
    private boolean confirmFocused = true;
    private int deletePosition = INVALID_POSITION;
    private RemoveListener removeListener;
    private DelConfirmListener delConfirmListener;
    private OnTouchListener outSideTouchListener;
    private float downX;
    private float downY;
    private int downPosition = INVALID_POSITION;
    private final int touchSlop;

    public RCMListView(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOnTouchListener(this);
    }

    public RCMListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setOnTouchListener(this);
    }

    public void setRemoveable(boolean removeable) {
        this.removeable = removeable;
        if (!removeable) {
            resetDeleteMode(false);
        }
    }

    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void setDelConfirmListener(DelConfirmListener listener) {
        delConfirmListener = listener;
    }

    /** Whether a row put in delete mode takes the focus (so that accessibility reads it). */
    public void setComfirmFocused(boolean focused) {
        confirmFocused = focused;
    }

    public void setOutSideTouchListener(OnTouchListener listener) {
        outSideTouchListener = listener;
    }

    /** False clears the pressed look of the rows. */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        if (!highlighted) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setPressed(false);
            }
        }
    }

    public boolean isDeleteMode() {
        return deletePosition != INVALID_POSITION;
    }

    public boolean isEditing() {
        return isDeleteMode();
    }

    /** Leaves delete mode; the list stays removable. */
    public void setEditing(boolean editing) {
        resetDeleteMode(editing);
    }

    public void resetDeleteMode(boolean refresh) {
        View row = rowAt(deletePosition);
        if (row != null) {
            row.setActivated(false);
        }
        deletePosition = INVALID_POSITION;
        if (refresh) {
            invalidateViews();
        }
    }

    /** The row was removed from the data: delete mode ends. */
    public void removeItem(int position) {
        resetDeleteMode(true);
    }

    public void resetItems(boolean removeable) {
        resetDeleteMode(true);
        setRemoveable(removeable);
    }

    /** Removes the row in delete mode as if its removal had been confirmed. */
    public void confirmRemoval(int position) {
        resetDeleteMode(true);
        if (removeListener != null) {
            removeListener.onRemove(position);
        }
    }

    private View rowAt(int position) {
        return position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
    }

    /** Row removal gestures; the touches it does not consume go on to the list's own handling. */
    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (outSideTouchListener != null && outSideTouchListener.onTouch(this, ev)) {
            return true;
        }
        int position = pointToPosition((int) ev.getX(), (int) ev.getY());
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                downPosition = position;
                break;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                boolean tap = Math.abs(dx) < touchSlop && Math.abs(ev.getY() - downY) < touchSlop;
                if (isDeleteMode()) {
                    int target = deletePosition;
                    if (tap && position == target) {
                        View row = rowAt(target);
                        resetDeleteMode(false);
                        // The listeners take the adapter's index: the header views are not counted.
                        if (delConfirmListener != null) {
                            delConfirmListener.onDelConfirm(row, target - getHeaderViewsCount());
                        } else if (removeListener != null) {
                            removeListener.onRemove(target - getHeaderViewsCount());
                        }
                    } else {
                        resetDeleteMode(true);
                    }
                    return true;
                }
                if (removeable && position != INVALID_POSITION && position == downPosition
                        && -dx > 3 * touchSlop && Math.abs(ev.getY() - downY) < touchSlop * 2) {
                    deletePosition = position;
                    View row = rowAt(position);
                    if (row != null) {
                        row.setActivated(true);
                        row.setPressed(false);
                        if (confirmFocused) {
                            row.requestFocus();
                        }
                    }
                    return true;
                }
                break;
            default:
                break;
        }
        if (!highlighted) {
            setHighlighted(false);
        }
        return false;
    }
}
