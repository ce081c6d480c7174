/*
 * Shows a string in one of two stacked text views inflated from a layout: a single-line main text
 * at the configured size, or a second single-line text 6 px smaller. The constructors read color,
 * size and font style from XML attributes, then initViews applies them to both children. setText
 * measures how many characters fit within a fixed type width and shows the string in the small
 * view when it does not fit, hiding the other view.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlevan.android.R;
import com.ixlevan.android.ResourceIds;

public class VariableTextView extends LinearLayout {

    private TextView mainText;
    private TextView secondText;
    private int textColor;
    /**
     * Size in pixels, applied with COMPLEX_UNIT_PX; the small text uses this value minus 6.
     */
    private float textSize = 16;
    private String text = "";
    private String fontStyle = "";

    /**
     * Pixel width from a dimension resource; setText treats text wider than this as overflowing.
     */
    private int typeWidth = 0;

    private View contentView;

    public VariableTextView(Context context) {
        super(context);

        textColor = context.getResources().getColor(R.color.text_secondary);
        initViews(context);
    }

    public VariableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        textColor = context.getResources().getColor(R.color.text_secondary);
        TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.VariableTuple, 0, 0);
        int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            // Only styleable indices 1, 2 and 3 are read; any other attribute index falls through
            // the switch and is ignored.
            switch (attr) {
                case 1:
                    textColor = a.getColor(attr, context.getResources().getColor(R.color.text_secondary));
                    break;
                case 2:
                    // getDimension returns pixels already scaled by density, matching the px unit
                    // used in initViews.
                    textSize = a.getDimension(attr, 16);
                    break;
                case 3:
                    fontStyle = a.getString(3);
                    break;
            }
        }
        a.recycle();

        initViews(context);
    }

    private void initViews(Context context) {
        // Inflating attaches the layout to this view; the null check keeps a second call from
        // adding the children twice.
        if (contentView == null) {
            contentView = inflate(context, R.layout.view_contact_text, this);
        }
        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);
        mainText = ((TextView) findViewById(R.id.mainText));
        mainText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mainText.setTextColor(textColor);

        typeWidth = context.getResources().getDimensionPixelSize(R.dimen.contact_detail_type_width);
        mainText.setSingleLine(true);

        secondText = ((TextView) findViewById(R.id.secondText));
        if ("bold".equals(fontStyle)) {
            mainText.getPaint().setFakeBoldText(true);
            secondText.getPaint().setFakeBoldText(true);
        }
        // With the default size of 16 the smaller text is drawn at 10 px.
        secondText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 6);
        secondText.setSingleLine(true);
    }

    /**
     * Applies the color to both children so the text keeps its color whichever one setText shows.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
        mainText.setTextColor(this.textColor);
        secondText.setTextColor(this.textColor);
    }

    private String ellipsize(String text, TextView view) {
        Paint paint = view.getPaint();

        // breakText counts how many leading characters fit within typeWidth, so the returned
        // prefix is shorter than the input exactly when the text overflows.
        int restWidth = paint.breakText(text, true, typeWidth, null);
        text = text.substring(0, restWidth);
        return text;
    }

    public void setText(String text) {
        mainText.setText(text);
        // Null becomes an empty string so the length checks below always work on a real string.
        if (text == null) {
            text = "";
        }
        this.text = text;

        mainText.setText(text);

        mainText.measure(getMeasuredWidth(), getMeasuredHeight());
        // For example, a 20-character string of which only 12 characters fit within typeWidth
        // yields a 12-character prefix, so the branch below switches to secondText.
        String actual = ellipsize(text, mainText);
        mainText.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // A prefix shorter than the text means the text overflows typeWidth. Then the full text
        // moves to the smaller secondText. Otherwise mainText is shown again.
        if (actual.length() < mainText.length()) {
            mainText.setVisibility(View.GONE);
            secondText.setVisibility(View.VISIBLE);

            secondText.setText(text);
        } else {
            mainText.setVisibility(View.VISIBLE);
            secondText.setVisibility(View.GONE);
        }
    }
}
