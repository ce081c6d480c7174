/*
 * Implements a recipient field that shows either a free-text EditText or, once a contact is
 * picked, a fixed TextView holding that contact's name or number. setContact locks the edit text
 * with an input filter and shows the fixed view. A Delete press while the fixed view is
 * highlighted undoes this: it clears the contact, unlocks the edit text and hides the fixed view.
 * The fixed view's background doubles as its highlighted state: the edit text's focus listener
 * sets it to normalBackground on focus gain and clears it on loss. Callers register listeners for
 * text changes, combined focus, the editor's next or done action, and clicks on the edit text.
 */
package com.ixlevan.android.messages;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixlevan.android.R;
import com.ixlevan.android.faxout.FaxOutMainActivity;

public class InputContactView extends FrameLayout {
    private Context context;
    private EditText contactEditText;
    private TextView fixedContactView;
    private TextWatcher textWatcher;
    /**
     * Loaded at the end of init and compared by reference in dispatchKeyEvent, so the fixed view
     * counts as highlighted only while it holds this exact Drawable instance.
     */
    private Drawable normalBackground;

    private View.OnFocusChangeListener focusChangeListener;
    private ClickNextListener clickNextListener;
    /**
     * Set by setContact; dispatchKeyEvent resets it to null when the fixed contact is deleted with
     * the Delete key.
     */
    private Contact contact;
    /**
     * Changed only through setKeyboardVisible, and toggleKeyboard skips the toggle while it is
     * true, so the caller must keep it in step with the real keyboard state.
     */
    private boolean keyboardVisible;
    private ContactEditClickListener contactEditClickListener;

    public InputContactView(Context context) {
        super(context);
        keyboardVisible = false;
        init(context, null);
    }

    public InputContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
        keyboardVisible = false;
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        this.context = context;
        View containerView = inflate(context, R.layout.new_msg_to_field,
                this);
        containerView.setBackgroundColor(getResources().getColor(
                R.color.bgColorMain));
        // The first tap on the container moves focus to the fixed contact; a tap while it already
        // has focus toggles the soft keyboard and drops the highlight background.
        containerView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (fixedContactView.hasFocus() == false) {
                    fixedContactView.requestFocus();
                } else {
                    toggleKeyboard();
                    fixedContactView.setBackgroundDrawable(null);
                }
            }
        });
        contactEditText = (EditText) findViewById(R.id.select_contact_edittext);

        contactEditText.setInputType(524288);

        // Focus on the edit text drives the fixed view's highlight. Gaining focus applies
        // normalBackground, which arms contact removal in dispatchKeyEvent; losing it clears the
        // highlight, hides the cursor and moves the selection to the end.
        contactEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    fixedContactView.setBackgroundDrawable(normalBackground);
                    contactEditText.setCursorVisible(true);
                } else {
                    fixedContactView.setBackgroundDrawable(null);
                    contactEditText.setCursorVisible(false);
                    contactEditText.setSelection(contactEditText.getText()
                            .length());
                }
                // Passes hasFocus OR the fixed view's own focus, so the outer callback describes
                // the field as a whole rather than one child.
                if (focusChangeListener != null) {
                    focusChangeListener.onFocusChange(v, hasFocus
                            || fixedContactView.hasFocus());
                }
            }
        });

        contactEditText
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // Done, Next and IME_NULL (sent for a hardware Enter key) all call the
                        // next listener and consume the action; any other action returns false so
                        // the framework handles it.
                        boolean isSoftKeySearched = false;
                        switch (actionId) {
                            case EditorInfo.IME_ACTION_DONE:
                            case EditorInfo.IME_ACTION_NEXT:
                            case EditorInfo.IME_NULL:
                                isSoftKeySearched = true;
                                clickNextListener.onClickNext();
                                break;
                            default:
                                break;
                        }
                        return isSoftKeySearched;
                    }
                });
        // Forwarded only if a listener was registered through setOnContactEditClickListener.
        contactEditText.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (contactEditClickListener != null) {
                    contactEditClickListener.onContactEditClick();
                }
            }
        });

        fixedContactView = (TextView) findViewById(R.id.fixed_contact);
        fixedContactView.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (focusChangeListener != null) {
                    focusChangeListener.onFocusChange(v, hasFocus
                            || contactEditText.hasFocus());
                }
            }
        });
        normalBackground = getResources().getDrawable(
                R.drawable.bg_chooes_nor);
    }

    public void setOnClickNextListener(
            ClickNextListener clickNextListener) {
        this.clickNextListener = clickNextListener;
    }

    /**
     * Each call adds another watcher to the edit text, but only the latest is kept; setContact and
     * the delete path call that one directly when they change the field without typing.
     */
    public void setTextChangedListener(TextWatcher listener) {
        contactEditText.addTextChangedListener(listener);
        this.textWatcher = listener;
    }

    public void setFocusChangedListener(OnFocusChangeListener listener) {
        this.focusChangeListener = listener;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Matters only while a fixed contact is shown. A Delete key-down is swallowed when the
        // fixed view has no background and removes the contact when it holds normalBackground. A
        // Delete key-up, or a fixed view with any other background, falls through to super, and
        // any other key goes straight to super.
        boolean consumed = false;
        if (fixedContactView.getVisibility() == View.VISIBLE) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (fixedContactView.getBackground() == null) {
                        consumed = true;
                    } else if (fixedContactView.getBackground() == normalBackground) {
                        contact = null;
                        fixedContactView.setText("");
                        contactEditText.setHint("");
                        // Replaces the locking filter from setContact with one that returns source
                        // unchanged, so typed characters reach the edit text again.
                        contactEditText.setFilters(new InputFilter[]{new InputFilter() {
                            @Override
                            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                return source;
                            }
                        }});
                        contactEditText.requestFocus();
                        contactEditText.setVisibility(View.VISIBLE);
                        fixedContactView.setBackgroundDrawable(null);
                        fixedContactView.setVisibility(View.GONE);
                        contactEditText.setCursorVisible(true);
                        // Called by hand because swapping the filter and hiding the fixed view
                        // leave the edit text's content unchanged, so no text event would fire.
                        if (textWatcher != null) {
                            textWatcher.afterTextChanged(contactEditText
                                    .getText());
                        }
                    }
                }
            } else {
                return super.dispatchKeyEvent(event);
            }
        }
        if (!consumed) {
            consumed = super.dispatchKeyEvent(event);
        }
        return consumed;
    }

    public void setText(CharSequence text) {
        contactEditText.setText(text);
    }

    public void setKeyboardVisible(boolean visible) {
        keyboardVisible = visible;
    }

    /**
     * Overrides View.hasFocus to report both children together, so callers see the field as
     * focused whichever child holds focus.
     */
    public boolean hasFocus() {
        return contactEditText.hasFocus() || fixedContactView.hasFocus();
    }

    /**
     * Hands focus to the fixed contact and gives the edit text its unfocused look right away. The
     * cleared background means Delete is swallowed rather than removing the contact.
     */
    public void focusFixedContact() {
        contactEditText.clearFocus();
        fixedContactView.requestFocus();
        fixedContactView.setBackgroundDrawable(null);
        contactEditText.setCursorVisible(false);
        contactEditText.setSelection(contactEditText.getText().length());
    }


    public void setContact(Contact contact) {
        setContact(contact, false);
    }

    /**
     * A contact whose name and number are both empty only clears the edit text and keeps free-text
     * mode; any other contact switches the field to fixed-contact mode.
     */
    public void setContact(Contact contact, boolean hideKeyboard) {
        this.contact = contact;
        if (TextUtils.isEmpty(contact.name) && TextUtils.isEmpty(contact.number)) {
            this.setText("");
        } else {
            contactEditText.setText("");
            contactEditText.setHint("");
            // Locks the edit text: any insertion becomes an empty string, and a deletion returns
            // the text it would remove, so nothing changes. For example, with dest "ab" and a
            // delete of range 1..2, source is empty and the filter returns "b", which puts it
            // back.
            contactEditText.setFilters(new InputFilter[]{new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    if (source.length() < 1) {
                        return dest.subSequence(dstart, dend);
                    }
                    return "";
                }
            }});
            fixedContactView.setVisibility(View.VISIBLE);
            fixedContactView.setEnabled(false);

            // With hideKeyboard, both children give up focus before the fixed view takes it again,
            // and neither keeps the highlight. Delete is swallowed until the edit text regains
            // focus.
            if (hideKeyboard) {
                contactEditText.clearFocus();
                fixedContactView.clearFocus();

                fixedContactView.setBackgroundDrawable(null);
                contactEditText.setCursorVisible(false);
                contactEditText.setSelection(contactEditText.getText()
                        .length());
                contactEditText.clearFocus();
                fixedContactView.requestFocus();
                fixedContactView.setBackgroundDrawable(null);
                contactEditText.setCursorVisible(false);
                contactEditText.setSelection(contactEditText.getText()
                        .length());
            } else {
                focusFixedContact();
            }

            // The name wins over the number for the label; at least one is non-empty here because
            // the empty case was handled above.
            if (!TextUtils.isEmpty(contact.name)) {
                fixedContactView.setText(contact.name);
            } else if (!TextUtils.isEmpty(contact.number)) {
                fixedContactView.setText(contact.number);
            }
            // Notifies the stored watcher, since setting the label does not touch the edit text it
            // watches.
            if (textWatcher != null) {
                textWatcher.afterTextChanged(fixedContactView.getEditableText());
            }
        }
    }

    // to intercept back key press
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        // Runs before the input method sees the key, so Back reaches the host even while the soft
        // keyboard is open. A Back key-down is consumed whatever the host is, but only
        // CreateNewMessage and FaxOutMainActivity hosts get onBackPressed.
        boolean consumed = false;

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN) {
            if (context instanceof CreateNewMessage) {
                ((CreateNewMessage) context).onBackPressed();
            } else if (context instanceof FaxOutMainActivity) {
                ((FaxOutMainActivity) context).onBackPressed();
            }
            consumed = true;
        } else {
            consumed = super.dispatchKeyEventPreIme(event);
        }
        return consumed;
    }

    /**
     * Toggles with HIDE_NOT_ALWAYS only while keyboardVisible is false. The flag is not updated
     * here, so it stays at whatever setKeyboardVisible last set.
     */
    private void toggleKeyboard() {
        InputMethodManager inputManager = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null && keyboardVisible == false) {
            inputManager
                    .toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void setOnContactEditClickListener(
            ContactEditClickListener listener) {
        contactEditClickListener = listener;
    }

    /**
     * Either IME option ends in onClickNext through the editor action listener set in init.
     */
    public void setEditTextImeOptionsDone() {
        contactEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }

    public void setEditTextImeOptionsNext() {
        contactEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);
    }

    /**
     * Does nothing for an empty edit text; otherwise it focuses the edit text and puts the cursor
     * after the last character, for example index 5 for "12345".
     */
    public void setEditTextCursorLastPosition() {
        String phone = contactEditText.getText().toString();
        if (TextUtils.isEmpty(phone) == false) {
            int len = phone.length();
            contactEditText.requestFocus();
            contactEditText.setCursorVisible(true);
            contactEditText.setSelection(len);
        }
    }

    public interface ClickNextListener {
        public void onClickNext();
    }

    public interface ContactEditClickListener {
        public void onContactEditClick();
    }

    /**
     * Value holder for a picked recipient, of which setContact reads only name and number. The
     * shorter constructors leave contactId, timestamp and photoUri at 0 or null.
     */
    public static class Contact {
        public String name;
        public String number;
        public long contactId;
        public long timestamp;
        public String photoUri;

        public Contact(String name, String number) {
            this.name = name;
            this.number = number;
        }

        public Contact(String name, String number, long contactId) {
            this.name = name;
            this.number = number;
            this.contactId = contactId;
        }

        public Contact(String name, String number, long contactId,
                       long timestamp, String photoUri) {
            this.name = name;
            this.number = number;
            this.contactId = contactId;
            this.timestamp = timestamp;
            this.photoUri = photoUri;
        }
    }
}
