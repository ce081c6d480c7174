/*
 * Links three login fields so that, while the primary field is non-empty, a change to the primary
 * or secondary text clears the tertiary field. CredentialsWatcher instances snapshot both texts
 * before each change and compare after it; EmptyFieldWatcher on the tertiary field reacts to it
 * emptying; the shared secondaryEmpty flag, true while the tertiary value is known empty, decides
 * whether focus on the primary field arms its watcher. setUpFields fills the fields and installs
 * the watchers; each call adds another set.
 */
package com.ixlevan.android.utils.ui;

import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.utils.reporting.TraceLogger;

public class LoginCredentialsEditor {

    private CredentialsWatcher credentialsWatcher;

    /**
     * Text watcher with an editing flag that subclasses check in afterTextChanged.
     */
    private abstract class EditingTextWatcher implements TextWatcher {
        boolean editing = false;

        void setEditing(boolean isEditing) {
            editing = isEditing;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

        }
    }

    /**
     * Clears the tertiary field when the primary or secondary text changes.
     */
    private class CredentialsWatcher extends EditingTextWatcher {
        @Override
        public void afterTextChanged(Editable editable) {
            // && binds tighter than ||: the clear happens when primary is non-empty and either an
            // armed watcher sees a filled tertiary field, or a text differs from the
            // beforeTextChanged snapshot. Clearing runs the tertiary field's watcher
            // synchronously; secondaryEmpty is then set and this watcher disarmed.
            String primary = primaryField.getEditableText().toString();
            // if any field was changed or editing started on a filled set -> clear the tertiary field.
            if (!TextUtils.isEmpty(primary) && (editing && !secondaryEmpty ||
                    !primary.equals(lastPrimaryText) ||
                    !secondaryField.getText().toString().equals(lastSecondaryText))) {
                tertiaryField.setText("");
                secondaryEmpty = true;
                editing = false;
            }
        }

        @Override
        public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            // Both fields are snapshotted whichever one is being edited, so afterTextChanged
            // compares against the state just before this change.
            lastPrimaryText = primaryField.getEditableText().toString();
            lastSecondaryText = secondaryField.getText().toString();
        }
    }

    /**
     * Marks the set as cleared once the watched field becomes empty while editing.
     */
    private class EmptyFieldWatcher extends EditingTextWatcher {

        @Override
        public void afterTextChanged(Editable editable) {
            // Only an armed watcher reacts, and it disarms the first time the field empties.
            if (editing && editable.length() == 0) {
                secondaryEmpty = true;
                editing = false;
            }

        }
    }

    private EditText primaryField;
    private EditText secondaryField;
    private EditText tertiaryField;
    private String lastPrimaryText;
    private String lastSecondaryText;
    private boolean secondaryEmpty;
    private View.OnFocusChangeListener originalFocusListener;

    public LoginCredentialsEditor(EditText primaryField, EditText secondaryField, EditText tertiaryField) {
        this.primaryField = primaryField;
        this.secondaryField = secondaryField;
        this.tertiaryField = tertiaryField;
    }

    public void setUpFields(String primary, String secondary, String tertiary) {
        credentialsWatcher = new CredentialsWatcher();
        CredentialsWatcher secondaryFieldWatcher = new CredentialsWatcher();
        EmptyFieldWatcher tertiaryFieldWatcher = new EmptyFieldWatcher();

        secondaryEmpty = TextUtils.isEmpty(tertiary);

        // Each field is filled before its watcher is added, so the initial values never trigger a
        // clear.
        primaryField.setText(primary);
        primaryField.addTextChangedListener(credentialsWatcher);
        // The previous focus listener is captured before the new one is handed over, and the new
        // one calls it after its own work.
        originalFocusListener = primaryField.getOnFocusChangeListener();
        com.appdynamics.eumagent.runtime.g.a(primaryField, new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                EditText editText = (EditText) view;
                String text = editText.getEditableText().toString();
                if (hasFocus) {
                    TraceLogger.trace("[RC] LoginCredentialsEditor phonefield setSelection");

                    try {
                        // The caret goes to the trimmed length, at most the full length: for "555
                        // " it lands at 3, before the trailing space.
                        int lengthWithOutSpace = editText.getEditableText().toString().trim().length();
                        int newSelection = lengthWithOutSpace < text.length() ? lengthWithOutSpace : text.length();
                        Selection.setSelection(editText.getEditableText(), newSelection);
                    } catch (Exception e) {
                        Logger3.error("[RC] LoginCredentialsEditor", e.getMessage());
                    }

                    // Focus arms the primary watcher only while the tertiary field holds a value;
                    // losing focus disarms it.
                    if (credentialsWatcher != null && !secondaryEmpty
                            ) {
                        credentialsWatcher.setEditing(true);
                    }
                } else {
                    if (credentialsWatcher != null) {
                        credentialsWatcher.setEditing(false);
                    }
                }
                if (originalFocusListener != null) {
                    originalFocusListener.onFocusChange(view, hasFocus);
                }
            }
        });

        secondaryField.setText(secondary);
        if (secondaryFieldWatcher != null) {
            secondaryField.addTextChangedListener(secondaryFieldWatcher);
            secondaryFieldWatcher.setEditing(true);
        }

        tertiaryField.setText(tertiary);
        if (tertiaryFieldWatcher != null) {
            tertiaryField.addTextChangedListener(tertiaryFieldWatcher);
            // The tertiary watcher starts armed, so the first time that field empties,
            // secondaryEmpty is set.
            tertiaryFieldWatcher.setEditing(true);
        }
    }
}
