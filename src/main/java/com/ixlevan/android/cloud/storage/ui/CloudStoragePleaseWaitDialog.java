/*
 * Dialog fragment wrapping a please-wait progress dialog; newInstance stores the given request id
 * in the arguments under the key "id".
 */
package com.ixlevan.android.cloud.storage.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.ixlevan.android.R;

public class CloudStoragePleaseWaitDialog extends DialogFragment {

    public static CloudStoragePleaseWaitDialog newInstance(int requestId) {

        CloudStoragePleaseWaitDialog dialog = new CloudStoragePleaseWaitDialog();

        Bundle args = new Bundle();
        args.putInt("id", requestId);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Both cancel flags are off, so neither back nor an outside tap closes the dialog; it
        // stays until code dismisses it.
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getActivity().getString(R.string.settings_cloud_storage_plase_wait_message));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }
}
