/*
 * Signs out of Dropbox on a background thread. The revoke flag is passed to the sign-out. Only
 * when revoke is true and the token is non-empty is the stored account row for that token deleted.
 */
package com.lorsatec.android.cloud.storage.dropbox;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.ixlevan.android.cloud.storage.ui.dropbox.DropboxClientFactory;
import com.ixlevan.android.provider.RcmProviderHelper;

public class DropboxRevokeTokenTask extends AsyncTask<Object, Void, Object> {
    private String token;
    private boolean revoke = false;

    public DropboxRevokeTokenTask(boolean revoke, String token) {
        this.revoke = revoke;
        this.token = token;
    }

    @Override
    protected Object doInBackground(Object... params) {
        DropboxClientFactory.signOut(revoke);
        if (revoke && !TextUtils.isEmpty(token)) {
            RcmProviderHelper.deleteDropboxAccount(token);
        }
        return null;
    }
}
