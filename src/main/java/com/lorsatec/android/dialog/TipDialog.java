/*
 * Builds the whole layout in code: a vertical column of bold title, text and OK button with 16 dp
 * padding. It then moves the window to the top edge.
 */
package com.lorsatec.android.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A tip shown near the top of the screen (topOffset pixels down): a title, a text and an OK button
 * that calls the given listener.
 */
public class TipDialog extends Dialog {

    public TipDialog(Context context, String title, String content, int topOffset, View.OnClickListener okListener) {
        super(context);
        // Must come before setContentView, or Android throws when the feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 16 dp in pixels, truncated: density 2.0 gives 32, and 1.5 gives 24.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, padding);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        layout.addView(titleView);
        TextView contentView = new TextView(context);
        contentView.setText(content);
        layout.addView(contentView);
        Button ok = new Button(context);
        ok.setText(android.R.string.ok);
        // Clicking OK doesn't dismiss the dialog by itself; the listener must do that if wanted.
        ok.setOnClickListener(okListener);
        layout.addView(ok);
        setContentView(layout);
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // With TOP gravity, y counts pixels down from the top edge instead of from the centre.
        params.gravity = Gravity.TOP;
        params.y = topOffset;
        getWindow().setAttributes(params);
    }
}
