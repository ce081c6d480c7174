/*
 * Tracks a username and password held in two EditText fields so that editing the username wipes
 * the password. setCredentials fills both fields and creates two watchers. A PrimaryChangeWatcher
 * goes on the username and an EmptyInputWatcher on the password. It also passes g.a a focus
 * listener for the username, which arms or disarms the username watcher. The watchers share the
 * outer fields secondaryCleared and previousText. Once the password is blanked by either route,
 * secondaryCleared stays true until setCredentials runs again, and focus no longer arms a wipe.
 * The watchers exist only after setCredentials, so the focus and watcher logic is inert before it
 * runs.
 */
package com.ixlevan.android.utils.ui;

import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.logging.Logger3;

public class LoginCredentialsEditor2 {
  private EditText usernameField;
  private EditText passwordField;
  private View.OnFocusChangeListener originalFocusListener;
  private String previousText;
  private PrimaryChangeWatcher primaryWatcher;
  private boolean secondaryCleared;

  public LoginCredentialsEditor2(EditText usernameField, EditText passwordField) {
    this.usernameField = usernameField;
    this.passwordField = passwordField;
  }

  public void setCredentials(String username, String passsword) {
    primaryWatcher = new PrimaryChangeWatcher();
    EmptyInputWatcher secondaryWatcher = new EmptyInputWatcher();
    // Starts out cleared when no password is supplied, so focusing the username never arms a wipe
    // of an already empty field.
    secondaryCleared = TextUtils.isEmpty(passsword);
    // The text is set before the watcher is attached, so filling in the saved username does not
    // itself clear the password.
    this.usernameField.setText(username);
    this.usernameField.addTextChangedListener(primaryWatcher);
    // Captured before the new listener is built so that every focus change can still be forwarded
    // to it.
    originalFocusListener = usernameField.getOnFocusChangeListener();
    g.a(usernameField, new View.OnFocusChangeListener() {
      public void onFocusChange(View v, boolean hasFocus) {
        EditText usernameField = (EditText) v;
        String username = usernameField.getEditableText().toString();
        if (hasFocus) {
          try {
            Selection.setSelection(usernameField.getEditableText(), username.length());
          } catch (Exception ex) {
            Logger3.error("[RC] LoginCredentialsEditor", ex.getMessage());
          }
          // Arms the wipe only while a password is still present; losing focus disarms it again.
          if ((primaryWatcher != null) && !secondaryCleared) {
            primaryWatcher.setPending(true);
          }
        } else if (primaryWatcher != null) {
          primaryWatcher.setPending(false);
        }

        if (originalFocusListener != null) {
          originalFocusListener.onFocusChange(v, hasFocus);
        }
      }
    });

    // Set before the watcher is attached, so filling the saved password does not count as the user
    // emptying it.
    this.passwordField.setText(passsword);
    if (secondaryWatcher != null) {
      this.passwordField.addTextChangedListener(secondaryWatcher);
      secondaryWatcher.setPending(true);
    }
  }

  /** Clears the password field once the username is edited. */
  private class PrimaryChangeWatcher extends BaseWatcher {
    public void afterTextChanged(Editable s) {
      // Example: saved user bob, focus armed; typing s gives bobs, which is not empty, so the
      // password is emptied. Emptying the username completely changes nothing.
      String currentUsername = usernameField.getEditableText().toString();
      if (!TextUtils.isEmpty(currentUsername)) {

        if (pending && !secondaryCleared) {

          passwordField.setText("");
          secondaryCleared = true;
          pending = false;

        } else if (!currentUsername.equals(previousText)) {

          // Reached once disarmed or already cleared: any real change against the text captured in
          // beforeTextChanged still wipes the password.
          passwordField.setText("");
          secondaryCleared = true;
          pending = false;
        }
      }
    }

    public void beforeTextChanged(CharSequence cs, int start, int count, int after) {
      // Saves the text as it was before each edit into the shared previousText, for the comparison
      // in afterTextChanged.
      previousText = usernameField.getEditableText().toString();
    }
  }

  private class EmptyInputWatcher extends BaseWatcher {
    public void afterTextChanged(Editable s) {
      // Emptying the password while armed, by hand or through the username watcher, marks it
      // cleared, so focus stops arming the username watcher.
      if (pending && (s.length() == 0)) {
        secondaryCleared = true;
        pending = false;
      }
    }
  }

  private abstract class BaseWatcher implements TextWatcher {
    boolean pending = false;

    void setPending(boolean pending) {
      this.pending = pending;
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
  }
}
