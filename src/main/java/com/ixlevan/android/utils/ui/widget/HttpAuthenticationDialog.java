/*
 * Collects a user name and password in an alert dialog and hands them to a listener. The
 * constructor builds the three input views once, and each showDialog call puts them in a new
 * vertical layout inside a new non-cancelable AlertDialog, so text typed earlier stays in the
 * fields between shows. The sign-in button reports both fields' text and the cancel button reports
 * cancellation, each only when a listener has been set. isDialogShowing and dismissDialog act on
 * the most recently created dialog.
 */
package com.ixlevan.android.utils.ui.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlevan.android.R;

/**
 * Asks for the user name and password that a web page's HTTP authentication wants.
 */
public class HttpAuthenticationDialog {

    public interface OnHttpAuthenticationListener {
        void onSignIn(String name, String password);

        void onCancel();
    }

    private final Activity activity;
    private final TextView info;
    private final EditText name;
    private final EditText password;
    /**
     * May stay null; the buttons then only close the dialog without reporting anything.
     */
    private OnHttpAuthenticationListener listener;
    private AlertDialog dialog;

    public HttpAuthenticationDialog(Activity activity) {
        this.activity = activity;
        info = new TextView(activity);
        name = new EditText(activity);
        name.setHint(R.string.http_auth_user_name);
        name.setSingleLine(true);
        password = new EditText(activity);
        password.setHint(R.string.http_auth_password);
        // Text class combined with the password variation masks the typed characters.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    }

    public void setOnHttpAuthenticationListener(OnHttpAuthenticationListener listener) {
        this.listener = listener;
    }

    public void setInfoMessage(String message) {
        info.setText(message);
    }

    public void showDialog() {
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        // 16 dp converted to pixels, truncated; for example density 2.0 gives 32 px. The bottom
        // edge gets no padding.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(padding, padding, padding, 0);
        // The views outlive each dialog, and a view can have only one parent. info, name and
        // password were all added to the same earlier layout, so clearing that layout frees all
        // three. Without this, a second showDialog would make addView throw IllegalStateException.
        if (info.getParent() != null) {
            ((ViewGroup) info.getParent()).removeAllViews();
        }
        content.addView(info);
        content.addView(name);
        content.addView(password);
        // setCancelable(false) stops back from closing the dialog, so it ends only through one of
        // its buttons or dismissDialog.
        dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.http_auth_title)
                .setView(content)
                .setPositiveButton(R.string.http_auth_sign_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.onSignIn(name.getText().toString(), password.getText().toString());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        if (listener != null) {
                            listener.onCancel();
                        }
                    }
                })
                .setCancelable(false)
                .create();
        dialog.show();
    }

    public boolean isDialogShowing() {
        // False before the first showDialog, while no dialog exists yet.
        return dialog != null && dialog.isShowing();
    }

    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
