/*
 * Handles launch URIs: a missing intent or missing data just finishes the activity, and rcmobile
 * URIs are dispatched on their host as the inline comment describes, each branch then finishing
 * the activity. Any throwable is logged and also finishes it.
 */
package com.ixlevan.android;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorsatec.android.activity.RCMActivity;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.statistics.FlurryEvents;

public class SchemeDispatchActivity extends RCMActivity {
	private static String logTag = "[RC]SchemeDispatchActivity";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			Logger3.verbose(logTag, "onCreate");
			final Intent receivedIntent = getIntent();
			if (receivedIntent == null) {
				finish();
				return;
			} 
            final Uri dataUri = receivedIntent.getData();

            // Only the rcmobile scheme is handled. Host "ixlevan" opens the third-party app,
            // "changelanguage" just closes, and any other host goes to login.
            if(dataUri != null && "rcmobile".equals(dataUri.getScheme())){

                String host = dataUri.getHost();
                if("ixlevan".equals(host)){
                    MixpanelHelper.getInstance().openThirdPartyApp(this);
                    finish();
                }else if(!TextUtils.isEmpty(host) && "changelanguage".equals(host)){
                    finish();
                }else{
                    Logger3.warn(logTag, "launchByUri startLoginActivity");
                    // The analytics launch event is logged only for an empty host or the open
                    // host, before login receives the original intent.
                    if(TextUtils.isEmpty(host)
                                || "open".equals(host)){
                        FlurryEvents.logEventWithNamedParam("URI Scheme", "Action", "Launch App");
                    }
                    UriSchemeLauncher.openLoginScreen(this, receivedIntent);
                    finish();
                }
            
            }else if (dataUri == null) {
                finish();
            }else if ("rcmobile".equals(dataUri.getScheme())) {
				/*
				 * Open login activity
				 */
                String host = dataUri.getHost();
                if(!TextUtils.isEmpty(host) && "changelanguage".equals(host)){
                    finish();
                }else{
                    UriSchemeLauncher.openLoginScreen(this, receivedIntent);
                    finish();
                }
			}
		} catch (Throwable t) {
			Logger3.error(logTag, t.toString());
			finish();
		}
	}
}
