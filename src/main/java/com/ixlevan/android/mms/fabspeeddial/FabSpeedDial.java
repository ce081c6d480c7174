/*
 * A FrameLayout that creates one TouchOutSideCancelableFAB in its bottom-end corner and forwards
 * the FloatingButtonControl calls to it, so callers can treat the container as the button. show
 * also makes the container visible, while hide only hides the FAB and leaves the container's
 * visibility as it is.
 */
package com.ixlevan.android.mms.fabspeeddial;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.ixlevan.android.mms.fab.FloatingButtonControl;
import com.ixlevan.android.mms.fab.OnFabClickListener;
import com.ixlevan.android.mms.fab.TouchOutSideCancelableFAB;

/**
 * Speed-dial container around one main FAB; the FAB calls of the activities go to that button.
 */
public class FabSpeedDial extends FrameLayout implements FloatingButtonControl {
    private final TouchOutSideCancelableFAB mainFab;

    public FabSpeedDial(Context context) {
        this(context, null);
    }

    public FabSpeedDial(Context context, AttributeSet attrs) {
        super(context, attrs);
        mainFab = new TouchOutSideCancelableFAB(context);
        // Wrap-content size with END | BOTTOM gravity places the button in the container's
        // bottom-end corner.
        addView(mainFab, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.END | Gravity.BOTTOM));
    }

    public TouchOutSideCancelableFAB getMainFab() {
        return mainFab;
    }

    @Override
    public void show() {
        // The container is made visible first, since a FAB inside a hidden parent would not
        // appear.
        setVisibility(VISIBLE);
        mainFab.show();
    }

    @Override
    public void hide() {
        mainFab.hide();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        mainFab.setImageDrawable(drawable);
    }

    @Override
    public void setContentDescription(CharSequence description) {
        // The View constructor may call setContentDescription during super(), before mainFab is
        // assigned, so that call goes to the container.
        if (mainFab == null) {
            super.setContentDescription(description);
            return;
        }
        mainFab.setContentDescription(description);
    }

    @Override
    public void setOnFabClickListener(OnFabClickListener listener) {
        mainFab.setOnFabClickListener(listener);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Both the container and the FAB take the new state.
        super.setEnabled(enabled);
        mainFab.setEnabled(enabled);
    }
}
