package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.appdynamics.eumagent.runtime.g;
import com.ixlevan.android.R;
import com.ixlevan.android.ResourceIds;

/**
 * Bar made of a label, a toggle button and an unread counter.
 */
public class MessagesBarControl extends RelativeLayout implements View.OnClickListener {

    private ToggleButton    toggleButton;
    private TextView        counterText;

    /**
     * The lock is static, so counter updates are serialized across all instances.
     */
    private static final Object indicatorLock = new Object();

    private OnClickListener clickListener;

    public MessagesBarControl(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessagesBarControl(Context context) {
        super(context);
    }

    public MessagesBarControl(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        View v = inflate(context, R.layout.messages_bar_control, this);

        TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, ResourceIds.StyleableIds.attrGroup64);

        // Index 1 of attrGroup64 holds the label text. The TypedArray must not be read after
        // recycle().
        String text = styledAttrs.getString(1);

        styledAttrs.recycle();

        ((TextView) v.findViewById(R.id.text_tab_name)).setText(text);
        toggleButton = (ToggleButton)v.findViewById(R.id.mbc_button);

        g.a(toggleButton, this);

        counterText = (TextView)v.findViewById(R.id.mbc_indicator_counter);

        v.setClickable(true);
        v.setFocusable(true);
    }

    public void setIndicationValue(int msgCounter) {
        synchronized (indicatorLock) {
            if (msgCounter > 0) {
                // A positive count is shown as a number, and anything above 999 shows the "a lot
                // of messages" string. For example, 999 shows "999" and 1000 shows that string.
                // Zero or a negative count hides the counter.
                String value = msgCounter > 999 ? getContext().getString(R.string.filter_messages_a_lot_of_messages) : String.valueOf(msgCounter);
                counterText.setText(value);
                counterText.setVisibility(VISIBLE);
            } else {
                counterText.setVisibility(GONE);
            }
        }
    }

    public void setUnchecked() {
        toggleButton.setChecked(false);
    }

    public void setEnabled() {
        toggleButton.setClickable(true);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId())
        {
            case R.id.mbc_button: {
                // A ToggleButton flips before its click listener runs. So the listener fires only
                // when the button was unchecked, and the button is then forced back to checked.
                if (toggleButton.isChecked()) {
                    clickListener.onClick(this);
                }

                toggleButton.setChecked(true);
                break;
            }
        }
    }

    /**
     * The listener is stored and called only from the button's click, not registered on the bar
     * itself.
     */
    @Override
    public void setOnClickListener(OnClickListener l) {
        clickListener = l;
    }

    public void setChecked() {
        toggleButton.setChecked(true);
    }

    public boolean isChecked() {
        return toggleButton.isChecked();
    }

    /**
     * The background is applied to the toggle button, not to this layout.
     */
    @Override
    public void setBackgroundResource(int resId) {
        toggleButton.setBackgroundResource(resId);
    }
}
