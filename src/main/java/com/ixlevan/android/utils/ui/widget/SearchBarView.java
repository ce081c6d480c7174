package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.ixlevan.android.R;

/**
 * Search field above a list. Each change of the text goes to the {@link SearchHandler}; the
 * clear button and back empty it.
 */
public class SearchBarView extends LinearLayout {

    public interface SearchHandler {
        void onSearchTextChanged(String text);
    }

    private EditText input;
    private View clearButton;
    private SearchHandler handler;

    public SearchBarView(Context context) {
        super(context);
        init(context);
    }

    public SearchBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        inflate(context, R.layout.search_bar_view_content, this);
        input = (EditText) findViewById(R.id.search_bar_edit);
        clearButton = findViewById(R.id.search_bar_clear);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reset();
            }
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                clearButton.setVisibility(s.length() > 0 ? VISIBLE : GONE);
                if (handler != null) {
                    handler.onSearchTextChanged(s.toString());
                }
            }
        });
    }

    public void setSearchHandler(SearchHandler handler) {
        this.handler = handler;
    }

    public CharSequence getSearchText() {
        return input.getText();
    }

    public boolean isEmpty() {
        return input.getText().length() == 0;
    }

    public boolean isInputFocused() {
        return input.hasFocus();
    }

    /** Focuses the field and shows the keyboard. */
    public void setFocusable() {
        input.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /** Empties the field, which reports the empty text, and hides the keyboard. */
    public void reset() {
        input.setText("");
        collapse();
    }

    /** Hides the keyboard and drops the focus; the text stays. */
    public void collapse() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
        input.clearFocus();
    }

    /**
     * Back key: with a search in progress, the key-down is consumed and the key-up clears the
     * search. Returns false when there is nothing to clear.
     */
    public boolean handleBack(boolean keyDown) {
        if (isEmpty() && !isInputFocused()) {
            return false;
        }
        if (!keyDown) {
            reset();
        }
        return true;
    }
}
