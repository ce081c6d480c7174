package com.ixlevan.android.utils.ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsatec.android.cloud.storage.CloudAccount;
import com.lorsatec.android.cloud.storage.CloudStorage;

/**
 * A row of the fax source list. For a cloud storage it holds the storage type and the linked
 * account, whose label is shown under the row's own views.
 */
public class FaxOutSelectSourceItemLayout extends LinearLayout {
    /** The linked account, null when none is linked. */
    public CloudAccount account;
    /** Null for the sources on this device. */
    public CloudStorage.StorageType storageType;

    private TextView accountView;

    public FaxOutSelectSourceItemLayout(Context context) {
        super(context);
    }

    public FaxOutSelectSourceItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the account label; null hides it. */
    public void setTypeAccount(String label) {
        if (accountView == null) {
            accountView = new TextView(getContext());
            addView(accountView);
        }
        accountView.setText(label);
        accountView.setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);
    }
}
