/*
 * Catches the paste menu action to warn when the clipboard text would push the message past
 * MAX_LENGTH characters, then lets EditText paste as usual. The warning sets a flag that the
 * screen reads with isToastShown and clears with setIsShowToast. Only paste is checked; typed text
 * is not.
 */
package com.ixlevan.android.utils.ui.widget;

import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.Toast;

import com.ixlevan.android.R;

/**
 * Text message field. A paste that would take the message over {@link #MAX_LENGTH} characters
 * shows the limit toast here, and {@link #isToastShown()} tells the screen not to show it again.
 */
public class SMSEditText extends EditText {
    static final int MAX_LENGTH = 1000;

    private boolean toastShown;

    public SMSEditText(Context context) {
        super(context);
    }

    public SMSEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isToastShown() {
        return toastShown;
    }

    public void setIsShowToast(boolean shown) {
        toastShown = shown;
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        if (id == android.R.id.paste) {
            ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null && clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemCount() > 0) {
                CharSequence pasted = clipboard.getPrimaryClip().getItemAt(0).coerceToText(getContext());
                // The pasted text replaces the selection, so the selected characters are not
                // counted. abs covers a selection made backwards. For example, 990 characters with
                // 5 selected and 20 pasted gives 990 - 5 + 20 = 1005, which is over 1000.
                int replaced = Math.abs(getSelectionEnd() - getSelectionStart());
                if (length() - replaced + pasted.length() > MAX_LENGTH) {
                    Toast.makeText(getContext(), R.string.toast_of_more_char, Toast.LENGTH_SHORT).show();
                    // Stays true until the screen resets it with setIsShowToast.
                    toastShown = true;
                }
            }
        }
        // Reached for every id, so the toast does not stop the paste itself.
        return super.onTextContextMenuItem(id);
    }
}
