/*
 * Builds a focusable round image button with an optional caption below it, configured from XML
 * attributes. The constructor inflates the layout, reads the styled attributes by index, and
 * `updateViews` applies the background, icon, caption, caption size and button sizes. Public
 * setters later change the icon, the caption or the inner button's enabled state.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsatec.android.locale.ExemptActivity;
import com.lorsatec.android.locale.LocaleManager;
import com.ixlevan.android.R;
import com.ixlevan.android.ResourceIds;
import com.ixlevan.android.utils.DeviceUtils;

public class RCRoundButtonWithText extends RelativeLayout {
    private static int DEFAULT_TEXT_COLOR = 0xFF000000;

    private ImageButton button;
    private TextView textView;
    private RelativeLayout buttonLayout;

    private int textColor = DEFAULT_TEXT_COLOR;         // black
    private String text = "";
    private float textSize = 0;
    private float buttonSize = 0;
    private Drawable backgroundDrawable;
    private Drawable iconDrawable;

    private boolean isEndCallButton;
    private boolean smallTextForLocale; // Small text only applies to German
    private int defaultButtonSize = 0;
    private float layoutSize = 0;

    public RCRoundButtonWithText(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.round_button_item, this);

        button = (ImageButton) findViewById(R.id.btn);
        buttonLayout = (RelativeLayout) findViewById(R.id.btnLayout);
        textView = (TextView) findViewById(R.id.text);

        // The layout takes its drawable state from its parent.
        setDuplicateParentStateEnabled(true);

        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, ResourceIds.StyleableIds.roundButtonWithText, 0, 0);
        // Attributes are read by position in the styleable array, so these indexes must stay in
        // step with that array's order. Dimensions come back in pixels, and the text size falls
        // back to 16px.
        textSize = styledAttrs.getDimension(4, 16);
        isEndCallButton = styledAttrs.getBoolean(8, false);
        smallTextForLocale = styledAttrs.getBoolean(7, false);
        defaultButtonSize = context.getResources().getDimensionPixelSize(R.dimen.voicemail_btn_width_height);
        // Both sizes default to the standard button size, and `updateViews` treats a value equal
        // to that default as not set.
        layoutSize = styledAttrs.getDimension(1, defaultButtonSize);
        buttonSize = styledAttrs.getDimension(0, defaultButtonSize);
        textColor = styledAttrs.getColor(3, DEFAULT_TEXT_COLOR);
        text = styledAttrs.getString(2);
        backgroundDrawable = styledAttrs.getDrawable(5);
        iconDrawable = styledAttrs.getDrawable(6);
        styledAttrs.recycle();
        updateViews(context);

        // The layout takes focus instead of the inner button
        button.setFocusable(false);
        setFocusable(true);
    }

    private void updateViews(Context context) {
        if (backgroundDrawable != null) {
            button.setBackground(backgroundDrawable);
        }
        button.setImageDrawable(iconDrawable);
        // With an empty caption the text view is hidden. A non-empty caption also becomes the
        // content description unless one was already set.
        if (!TextUtils.isEmpty(text)) {
            textView.setText(text);
            textView.setTextColor(textColor);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            if(TextUtils.isEmpty(getContentDescription())) {
                setContentDescription(text);
            }
        } else {
            textView.setVisibility(View.GONE);
        }

        // Small text only applies to German
        if(smallTextForLocale && isGermanLocale()) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 9);
        }

        if (isEndCallButton) {
            // End-call buttons resize the button layout, but a custom layout size set below still
            // overrides this size.
            int size = context.getResources().getDimensionPixelSize(R.dimen.voip_in_call_end_call_button_size);
            ViewGroup.LayoutParams params = buttonLayout.getLayoutParams();
            params.width = size;
            params.height = size;
        }

        // A custom layout size wins and leaves the inner button alone. Otherwise a custom button
        // size resizes only the button; for example, a default layout with a 40px button size sets
        // the button to 40x40.
        if (layoutSize != defaultButtonSize) {
            ViewGroup.LayoutParams params = buttonLayout.getLayoutParams();
            params.width = (int)layoutSize;
            params.height = (int)layoutSize;
        } else if (buttonSize != defaultButtonSize) {
            ViewGroup.LayoutParams params = button.getLayoutParams();
            params.width = (int)buttonSize;
            params.height = (int)buttonSize;
        }

    }

    private boolean isGermanLocale() {
        ExemptActivity activity = LocaleManager.getInstance().getExemptActivity();
        return ((activity != null) && "de_DE".equals(activity.getLocale())) && (DeviceUtils.isNexus7());
    }

    public void setImageResource(int id) {
        button.setImageResource(id);
    }

    /**
     * Shows the caption even if it was hidden for empty text, and always replaces the content
     * description.
     */
    public void setText(int id) {
        textView.setText(id);
        textView.setVisibility(View.VISIBLE);
        setContentDescription(getContext().getString(id));
    }

    @Override
    public void setEnabled(boolean enable) {
        // Only the inner button is enabled or disabled. `super` is not called, so this layout's
        // own enabled flag keeps its value.
        button.setEnabled(enable);
    }
}
