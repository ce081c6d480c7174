/*
 * Alert dialog fragment that reports button presses to its host activity along with a request id
 * and a payload. newInstance stores every value in the fragment arguments and onCreateDialog reads
 * them back each time the dialog is built, so id and payload survive fragment recreation; onAttach
 * requires the activity to implement WarningDialogListener.
 */
package com.ixlevan.android.utils.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;

public class WarningDialogFragment extends DialogFragment {
    private WarningDialogListener listener;
    private int requestId;
    private Object data;

    /**
     * data must be null or Parcelable, because the cast throws ClassCastException for any other
     * object; null texts and labels are stored as they are.
     */
    public static WarningDialogFragment newInstance(
            int requestId, String title, String content, String positiveButtonLabel, String negativeButtonLabel, Object data) {
        WarningDialogFragment dialog = new WarningDialogFragment();

        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("content", content);
        args.putString("positive", positiveButtonLabel);
        args.putString("negative", negativeButtonLabel);
        args.putParcelable("data", (Parcelable) data);
        args.putInt("id", requestId);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            // The cast fails for an activity without the interface; the rethrown exception names
            // that activity.
            listener = (WarningDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " does not implement WarningDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("title");
        String content = getArguments().getString("content");
        String positiveButtonLabel = getArguments().getString("positive");
        String negativeButtonLabel = getArguments().getString("negative");
        // These fields are restored here so the click handlers pass the right id and payload after
        // the fragment is rebuilt from its arguments.
        requestId = getArguments().getInt("id");
        data = getArguments().getParcelable("data");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
                R.style.RCAccessibilitySupportDialog);
        builder.setIcon(R.drawable.symbol_exclamation);

        // An empty or null title, message or button label leaves that element out; with neither
        // label set the dialog has no buttons.
        if (!TextUtils.isEmpty(title)) {
            builder.setTitle(title);
        }

        if (!TextUtils.isEmpty(content)) {
            builder.setMessage(content);
        }

        if (!TextUtils.isEmpty(positiveButtonLabel)) {
            builder.setPositiveButton(positiveButtonLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Errors from the listener are caught and logged with their stack, so a
                    // failing handler does not escape the click callback.
                    if (listener != null) {
                        try {
                            listener.onDialogPositiveClick(WarningDialogFragment.this, requestId, data);
                        } catch (Throwable th) {
                            Logger3.errorWithStack("[RC]WarningDialogFragment", "onDialogPositiveClick : error : " + th.toString(), th);
                        }
                    }
                }
            });
        }

        if (!TextUtils.isEmpty(negativeButtonLabel)) {
            builder.setNegativeButton(negativeButtonLabel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        try {
                            listener.onDialogNegativeClick(WarningDialogFragment.this, requestId, data);
                        } catch (Throwable th) {
                            Logger3.errorWithStack("[RC]WarningDialogFragment", "onDialogNegativeClick : error : " + th.toString(), th);
                        }
                    }
                }
            });
        }

        return builder.create();
    }

    public interface WarningDialogListener {
        void onDialogPositiveClick(DialogFragment dialog, int requestId, Object data);

        void onDialogNegativeClick(DialogFragment dialog, int requestId, Object data);
    }
}
