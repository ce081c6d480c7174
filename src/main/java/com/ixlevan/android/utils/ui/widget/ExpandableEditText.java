package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Recipients field: one item per recipient followed by an input for the next one, laid out in
 * rows that grow with the items. Tapping an item asks to edit it; back on an empty input removes
 * the last item.
 */
public class ExpandableEditText extends ViewGroup {

    public interface OnAfterShowAllItemsListener {
        void onAfterShowAllItems();
    }

    public interface OnBeforeHideAllItemsListener {
        void onBeforeHideAllItems();
    }

    public interface OnClickNextListener {
        void onClickNext();
    }

    public interface OnContactEditClickListener {
        void onContactEditClick();
    }

    public interface OnDeleteContactListener {
        void onDeleteContact();
    }

    public interface OnDispatchKeyBackListener {
        /** @return true when the back key was used up */
        boolean onDispatchKeyBack();
    }

    public interface OnHeightChangedListener {
        void onHeightChanged(int height, int lineHeight, int padding, int lineMargin);
    }

    /** The item of one recipient. */
    public static class InnerTextView extends TextView {
        public final ExpandableEditTextContact contact;

        public InnerTextView(Context context, ExpandableEditTextContact contact) {
            super(context);
            this.contact = contact;
            setText(contact.displayName);
            setSingleLine(true);
            setEllipsize(TextUtils.TruncateAt.END);
            int pad = (int) (6 * context.getResources().getDisplayMetrics().density);
            setPadding(pad, pad / 2, pad, pad / 2);
            setBackgroundColor(contact.isNumberValid ? 0xFFD6E8F7 : 0xFFF7D6D6);
        }
    }

    private final EditText input;
    private final ArrayList<ExpandableEditTextContact> contacts = new ArrayList<ExpandableEditTextContact>();
    private View addButton;
    private int maxRecipients = Integer.MAX_VALUE;
    private boolean keyboardVisible = true;
    private boolean editing;
    private int lastHeight;
    private OnAfterShowAllItemsListener afterShowAllItemsListener;
    private OnClickNextListener clickNextListener;
    private OnContactEditClickListener contactEditClickListener;
    private OnDeleteContactListener deleteContactListener;
    private OnDispatchKeyBackListener dispatchKeyBackListener;
    private OnHeightChangedListener heightChangedListener;

    public ExpandableEditText(Context context) {
        this(context, null);
    }

    public ExpandableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        input = new EditText(context);
        input.setSingleLine(true);
        input.setBackground(null);
        input.setMinWidth((int) (80 * context.getResources().getDisplayMetrics().density));
        input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (clickNextListener != null) {
                    clickNextListener.onClickNext();
                    return true;
                }
                return false;
            }
        });
        input.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN
                        && input.length() == 0 && !contacts.isEmpty()) {
                    removeContact(contacts.get(contacts.size() - 1));
                    return true;
                }
                return false;
            }
        });
        addView(input);
    }

    // ---- recipients

    /** Adds the recipient unless the list is full or already holds its number. */
    public void setContact(ExpandableEditTextContact contact) {
        if (contact == null || contacts.size() >= maxRecipients) {
            return;
        }
        for (ExpandableEditTextContact c : contacts) {
            if (!TextUtils.isEmpty(c.number) && c.number.equals(contact.number)) {
                input.setText("");
                return;
            }
        }
        contacts.add(contact);
        InnerTextView item = new InnerTextView(getContext(), contact);
        item.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                editing = true;
                if (contactEditClickListener != null) {
                    contactEditClickListener.onContactEditClick();
                }
            }
        });
        addView(item, indexOfChild(input));
        input.setText("");
        if (afterShowAllItemsListener != null) {
            afterShowAllItemsListener.onAfterShowAllItems();
        }
    }

    public ArrayList<ExpandableEditTextContact> getContacts() {
        return contacts;
    }

    public void setMaxRecipientsCount(int max) {
        maxRecipients = max;
    }

    public boolean isContactListEmpty() {
        return contacts.isEmpty();
    }

    public InnerTextView getContactView(int index) {
        int found = -1;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i) instanceof InnerTextView && ++found == index) {
                return (InnerTextView) getChildAt(i);
            }
        }
        return null;
    }

    public void removeContact(ExpandableEditTextContact contact) {
        int index = contacts.indexOf(contact);
        if (index < 0) {
            return;
        }
        removeView(getContactView(index));
        contacts.remove(index);
        if (deleteContactListener != null) {
            deleteContactListener.onDeleteContact();
        }
    }

    public void removeContactViews(List<InnerTextView> views) {
        for (InnerTextView view : views) {
            removeContact(view.contact);
        }
    }

    public void removeAllContacts() {
        while (!contacts.isEmpty()) {
            removeContact(contacts.get(contacts.size() - 1));
        }
    }

    /** Lays the items out again, e.g. after their texts changed. */
    public void refreshItems() {
        for (int i = 0; i < contacts.size(); i++) {
            getContactView(i).setText(contacts.get(i).displayName);
        }
        requestLayout();
    }

    // ---- input

    public EditText getInputView() {
        return input;
    }

    public String getInputText() {
        return input.getText().toString().trim();
    }

    public void setText(CharSequence text) {
        input.setText(text);
    }

    public void setTextChangedListener(TextWatcher watcher) {
        input.addTextChangedListener(watcher);
    }

    public void setFocusChangedListener(OnFocusChangeListener listener) {
        input.setOnFocusChangeListener(listener);
    }

    public boolean isInputFocused() {
        return input.hasFocus();
    }

    /** Focuses the input, showing the keyboard when it is wanted. */
    public void showInput() {
        editing = false;
        input.requestFocus();
        if (keyboardVisible) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /** Drops the input's focus and hides the keyboard; the typed text stays. */
    public void dismissInput() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
        }
        input.clearFocus();
    }

    public void setKeyboardVisible(boolean visible) {
        keyboardVisible = visible;
    }

    public boolean shouldShowKeyboard() {
        return keyboardVisible;
    }

    public boolean isEditing() {
        return editing;
    }

    public void exitEditMode() {
        editing = false;
    }

    public void setEditTextImeOptionsDone() {
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    public void setEditTextImeOptionsNext() {
        input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    }

    public void setAddButtonClickListener(OnClickListener listener) {
        if (addButton == null) {
            TextView add = new TextView(getContext());
            add.setText("+");
            add.setContentDescription(getContext().getString(android.R.string.search_go));
            int pad = (int) (8 * getContext().getResources().getDisplayMetrics().density);
            add.setPadding(pad, 0, pad, 0);
            addButton = add;
            addView(addButton);
        }
        addButton.setOnClickListener(listener);
    }

    // ---- listeners

    public void setOnAfterShowAllItemsListener(OnAfterShowAllItemsListener listener) {
        afterShowAllItemsListener = listener;
    }

    public void setOnClickNextListener(OnClickNextListener listener) {
        clickNextListener = listener;
    }

    public void setOnContactEditClickListener(OnContactEditClickListener listener) {
        contactEditClickListener = listener;
    }

    public void setOnDeleteContactListener(OnDeleteContactListener listener) {
        deleteContactListener = listener;
    }

    public void setOnDispatchKeyBackListener(OnDispatchKeyBackListener listener) {
        dispatchKeyBackListener = listener;
    }

    public void setOnHeightChangedListener(OnHeightChangedListener listener) {
        heightChangedListener = listener;
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && dispatchKeyBackListener != null && dispatchKeyBackListener.onDispatchKeyBack()) {
            return true;
        }
        return super.dispatchKeyEventPreIme(event);
    }

    // ---- layout: the children in rows, the input last

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int available = width - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int rowHeight = 0;
        int height = 0;
        int lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(MeasureSpec.makeMeasureSpec(available, MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if (x > 0 && x + child.getMeasuredWidth() > available) {
                height += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            x += child.getMeasuredWidth();
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        height += rowHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
        if (height != lastHeight) {
            lastHeight = height;
            if (heightChangedListener != null) {
                heightChangedListener.onHeightChanged(height, lineHeight, getPaddingTop() + getPaddingBottom(), 0);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int available = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0;
        int y = getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (x > 0 && x + child.getMeasuredWidth() > available) {
                y += rowHeight;
                x = 0;
                rowHeight = 0;
            }
            int left = getPaddingLeft() + x;
            child.layout(left, y, left + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            x += child.getMeasuredWidth();
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
    }
}
