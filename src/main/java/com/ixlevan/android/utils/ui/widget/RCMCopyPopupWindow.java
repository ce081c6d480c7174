/*
 * Shows a small copy popup above a TextView and copies that view's text to the clipboard when the
 * popup is tapped. While the popup is up the anchor text takes a highlight color, and on dismissal
 * it gets back the color or color state list given to the show call. Callers pass the anchor's
 * normal color to showWithColor or showWithColorStateList and close the popup with dismissPopup.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.ixlevan.android.R;

public class RCMCopyPopupWindow {
    private final ClipboardManager clipboardManager;
    private final PopupWindow popupWindow;
    /**
     * Set by the first show, so the dismiss listener changes nothing before an anchor has been
     * recolored.
     */
    private boolean colorOverridden;
    private final Resources resources;
    private View popupContentView;
    private int popupWidth;
    private int tintColor;
    private ColorStateList tintColorStateList;
    private TextView anchorTextView;
    private int popupHeight;

    public RCMCopyPopupWindow(Context context) {
        this.colorOverridden = false;
        this.popupWidth = 0;
        this.popupHeight = 0;
        this.resources = context.getResources();
        this.clipboardManager = ((ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE));
        // createPopupView runs as the constructor argument, so popupContentView and the measured
        // size exist before the click listener below looks up the copy view. The -2 sizes are
        // WRAP_CONTENT.
        this.popupWindow = new PopupWindow(createPopupView(context), -2, -2);
        this.popupWindow.setFocusable(true);
        this.popupWindow.setOutsideTouchable(true);
        // Being focusable and outside-touchable with a background lets a tap outside or the back
        // key close the popup, which in turn restores the anchor color.
        this.popupWindow.setBackgroundDrawable(new BitmapDrawable());
        this.popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            public void onDismiss() {
                if (RCMCopyPopupWindow.this.anchorTextView != null && RCMCopyPopupWindow.this.colorOverridden) {
                    // A state list given by the latest show takes precedence over tintColor when
                    // restoring.
                    if (RCMCopyPopupWindow.this.tintColorStateList != null) {
                        RCMCopyPopupWindow.this.anchorTextView.setTextColor(RCMCopyPopupWindow.this.tintColorStateList);
                    } else {
                        RCMCopyPopupWindow.this.anchorTextView.setTextColor(RCMCopyPopupWindow.this.tintColor);
                    }
                }
            }
        });
        // Tapping the copy area copies the current anchor's text and then dismisses, so the color
        // restore runs after each copy.
        View copyView = this.popupContentView.findViewById(R.id.linear_copy_window);
        g.a(copyView, new View.OnClickListener() {
            public void onClick(View view) {
                clipboardManager.setText(anchorTextView.getText().toString());
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Inflates the content with wrap-content params and measures it once; the stored size is
     * reused for every show.
     */
    private View createPopupView(Context context) {
        this.popupContentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.copy_popup_window_layout, null);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.popupContentView.setLayoutParams(layoutParams);
        int height = measureHeight(this.popupContentView);
        this.popupHeight = height;
        this.popupWidth = height;
        return this.popupContentView;
    }

    /**
     * Measures with no limit in either direction, so the result is the content's natural height.
     */
    private static int measureHeight(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return view.getMeasuredHeight();
    }

    public void dismissPopup() {
        if (this.popupWindow != null &&
                this.popupWindow.isShowing()) {
            this.popupWindow.dismiss();
        }
    }

    public void showWithColor(View view, int color) {
        this.tintColor = color;
        this.tintColorStateList = null;
        showAt(view);
    }

    /**
     * tintColor is left from any earlier call, but on dismiss the state list takes precedence, so
     * that color is not used while this list is set.
     */
    public void showWithColorStateList(View view, ColorStateList colorStateList) {
        this.tintColorStateList = colorStateList;
        showAt(view);
    }

    /**
     * The view must be a TextView. The x offset centres the popup on the anchor and the y offset
     * lifts it above, since showAsDropDown starts just below the anchor: with an anchor 200 wide
     * and 48 high and a popup 60 by 40, x is 100 - 30 = 70 and y is -(48 + 40) = -88.
     */
    private void showAt(View view) {
        this.colorOverridden = true;
        this.anchorTextView = ((TextView) view);
        this.anchorTextView.setTextColor(this.resources.getColor(R.color.conference_copy_color));
        this.popupWindow.setWidth(this.popupWidth);
        this.popupWindow.setHeight(this.popupHeight);
        this.popupWindow.showAsDropDown(view, view.getMeasuredWidth() / 2 - this.popupWidth / 2,
                -(view.getMeasuredHeight() + this.popupHeight));
    }
}
