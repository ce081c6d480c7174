package com.ixlevan.android.settings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.ixlevan.android.LoginScreenTest;
import com.ixlevan.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localserver.LocalRestServer;

/** The sign-in screen's web pages (forgotten password, single sign-on) open at the server the app points at. */
@RunWith(RobolectricTestRunner.class)
public class LoginWebPagesTest {

    private static String page(Activity screen) throws Exception {
        LoginScreenTest.idle(500);
        return shadowOf((WebView) screen.findViewById(R.id.load_webView)).getLastLoadedUrl();
    }

    @Test
    public void forgottenPasswordAndSsoPagesOpenAtTheServer() throws Exception {
        LocalRestServer server = LocalRestServer.start(0);
        try {
            Activity login = LoginScreenTest.launch(RuntimeEnvironment.getApplication(), server);
            login.findViewById(R.id.sign_in).performClick();
            login.findViewById(R.id.passwordRecoveryLink).performClick();
            Activity forgot = Robolectric.buildActivity(ForgetPasswordActivity.class,
                    SettingsFromMeScreenTest.next(login, ForgetPasswordActivity.class)).setup().get();
            String url = page(forgot);
            assertTrue(url, url.startsWith(server.getUrl()));

            Activity sso = Robolectric.buildActivity(SSOLoginActivity.class).setup().get();
            url = page(sso);
            assertTrue(url, url.startsWith(server.getUrl() + "/restapi/oauth/authorize?") && url.contains("prompt=sso"));
        } finally {
            server.stop();
        }
    }
}
