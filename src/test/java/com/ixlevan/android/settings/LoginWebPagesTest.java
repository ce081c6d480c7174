package com.ixlevan.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.widget.EditText;

import com.ixlevan.android.LoginScreenTest;
import com.ixlevan.android.R;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.service.clientInfo.FeatureSwitchHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localserver.LocalRestServer;

/** The sign-in screen's web pages (forgotten password, Google, single sign-on) open at the server the app points at. */
@RunWith(RobolectricTestRunner.class)
public class LoginWebPagesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private LocalRestServer server;
    private Activity login;

    @Before
    public void setUp() throws Exception {
        server = LocalRestServer.start(0);
        login = LoginScreenTest.launch(app, server);
        LoginScreenTest.tap(login.findViewById(R.id.sign_in));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        signInWith("[]"); // the feature switches outlive the test in the JVM
    }

    /** The sign-in choices of the brand's feature switches, as a downloaded feature-switch file turns them on. */
    private static void signInWith(String features) throws Exception {
        FeatureSwitchHelper.getInstance().parseFeatureSwitchContent("{\"calendar\":1,\"featuresByBrand\":" + features + "}");
        LoginScreenTest.idle(200);
    }

    private static String page(Activity screen) throws Exception {
        LoginScreenTest.idle(500);
        return shadowOf((WebView) screen.findViewById(R.id.load_webView)).getLastLoadedUrl();
    }

    private String forgottenPasswordPage() throws Exception {
        LoginScreenTest.tap(login.findViewById(R.id.passwordRecoveryLink));
        return page(Robolectric.buildActivity(ForgetPasswordActivity.class,
                SettingsFromMeScreenTest.next(login, ForgetPasswordActivity.class)).setup().get());
    }

    /** The link opens the server's reset page for a typed number; with e-mail sign-in on, the e-mail button opens the e-mail form, whose link opens the e-mail reset page. */
    @Test
    public void forgottenPasswordOpensTheResetPageForTheTypedNumberOrEmail() throws Exception {
        ((EditText) login.findViewById(R.id.phone)).setText("+16505550100");
        String url = forgottenPasswordPage();
        assertTrue(url, url.startsWith(server.getUrl() + "/mobileweb/mobileWebResetPassword?"));
        assertTrue(new String(new java.net.URL(url).openStream().readAllBytes()).contains("Reset password")); // served without a token

        signInWith("[{\"name\":\"loginWithEmail\",\"SupportedBandIds\":[1210]}]");
        LoginScreenTest.tap(login.findViewById(R.id.loginWithEmail));
        ((EditText) LoginScreenTest.shown(login.findViewById(R.id.edt_email))).setText("ann@example.com");
        url = forgottenPasswordPage();
        assertTrue(url, url.startsWith(server.getUrl() + "/restapi/oauth/authorize?") && url.endsWith("=forgot_password_by_email"));
    }

    /** Back on the reset page after following one of its links steps back to the reset page; the screen stays. */
    @Test
    public void backOnTheResetPageStepsBackThroughItsLinks() throws Exception {
        ((EditText) login.findViewById(R.id.phone)).setText("+16505550100");
        LoginScreenTest.tap(login.findViewById(R.id.passwordRecoveryLink));
        Activity reset = Robolectric.buildActivity(ForgetPasswordActivity.class,
                SettingsFromMeScreenTest.next(login, ForgetPasswordActivity.class)).setup().get();
        String url = page(reset);
        WebView web = (WebView) reset.findViewById(R.id.load_webView);
        shadowOf(web).pushEntryToHistory(url); // the reset page, then the page that a link on it opened
        shadowOf(web).pushEntryToHistory(server.getUrl() + "/mobileweb/help");
        LoginScreenTest.back(reset);
        assertFalse(reset.isFinishing());
        assertEquals(url, web.getUrl());
    }

    /** With Google and single sign-on on, their buttons open Google's sign-in (in the phone's browser) and the single sign-on page; Back leaves both. */
    @Test
    public void googleAndSingleSignOnOpenTheirPagesAtTheServer() throws Exception {
        GeneralSettings.getInstance().setSsoEnabled(true);
        signInWith("[{\"name\":\"loginWithGoogleAccount\",\"SupportedBandIds\":[1210]}]");
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        LoginScreenTest.tap(login.findViewById(R.id.loginWithGoogle));
        String url = shadowOf(login).getNextStartedActivity().getDataString();
        assertTrue(url, url.startsWith(server.getUrl() + "/restapi/oauth/authorize?") && url.contains("selected_entrance=google"));

        LoginScreenTest.tap(login.findViewById(R.id.loginWithSSO));
        Activity sso = Robolectric.buildActivity(SSOLoginActivity.class, SettingsFromMeScreenTest.next(login, SSOLoginActivity.class)).setup().get();
        url = page(sso);
        assertTrue(url, url.startsWith(server.getUrl() + "/restapi/oauth/authorize?") && url.contains("prompt=sso"));

        // Back closes the single sign-on page, then leaves the sign-in form for the welcome screen
        SettingsFromMeScreenTest.back(sso);
        LoginScreenTest.tap(login.findViewById(R.id.btnTopLeftImage));
        LoginScreenTest.shown(login.findViewById(R.id.sign_in));
        assertFalse(login.findViewById(R.id.phone).isShown());
    }
}
