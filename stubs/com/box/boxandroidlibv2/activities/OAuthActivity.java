// Stand-in for the Box Android SDK's OAuthActivity (a sign-in service, not rebuilt): Box's sign-in
// page can't be had here, so the activity ends at once as cancelled.
package com.box.boxandroidlibv2.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class OAuthActivity extends Activity {
    public static Intent createOAuthActivityIntent(Context context, String clientId, String clientSecret, boolean allowShowRedirect) {
        return new Intent(context, OAuthActivity.class)
                .putExtra("client_id", clientId)
                .putExtra("client_secret", clientSecret);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
