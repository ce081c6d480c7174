/*
 * Checks how brand terms are chosen and shown. Eula.loadEula takes a brand id, a locale and a term
 * and returns its text. When the brand has no text in that language it falls back to the brand's
 * default language, and an unknown brand falls back to a default brand. A sign-in against a local
 * REST server, whose EULA address accepts connections but never replies, must end with the brand's
 * local EULA loaded into the terms dialog's web view.
 */
package com.ixlevan.eula;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.webkit.WebView;
import android.widget.EditText;

import com.ixlevan.android.LoginScreenTest;
import com.ixlevan.android.R;
import com.ixlevan.android.settings.TermsWebViewDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.ServerSocket;

import localserver.LocalAccount;
import localserver.LocalRestServer;

@RunWith(RobolectricTestRunner.class)
public class EulaTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loadsTheTermOfTheBrandInTheGivenLanguage() {
        // The loaded text names the term and also the brand and locale it came from, so one
        // contains check shows which copy was chosen.
        String text = Eula.loadEula(context, "3610", "en_US", Term.EMERGENCY_CALLING);
        // The text itself is the failure message, so a wrong pick prints the copy that was read.
        assertTrue(text, text.contains("Emergency Calling") && text.contains("Brand 3610, en_US"));
    }

    @Test
    public void aLanguageWithoutTextsFallsBackToTheBrandDefault() {
        // Brand 7710 has no fr_FR texts, so the expected copy is the same brand's en_GB default
        // rather than another brand's text.
        String text = Eula.loadEula(context, "7710", "fr_FR", Term.PRIVACY_POLICY);
        assertTrue(text, text.contains("Privacy Policy") && text.contains("Brand 7710, en_GB"));
    }

    @Test
    public void anUnknownBrandReadsTheDefaultBrand() {
        // Both the brand and the locale are unknown here, so the lookup is expected to land on
        // brand 1210 in en_US.
        String text = Eula.loadEula(context, "9999", "xx_XX", Term.EULA);
        assertTrue(text, text.contains("Brand 1210, en_US"));
    }

    /** The EULA's address takes the connection but never answers: the sign-in shows the brand's own copy. */
    @Test
    public void aTermsAddressThatNeverAnswersShowsTheLocalEula() throws Exception {
        LocalRestServer server = LocalRestServer.start(0);
        // Port 0 lets the system choose a free port. The socket is never accepted or read, and
        // try-with-resources closes it before the server is stopped in finally.
        try (ServerSocket silent = new ServerSocket(0)) {
            LocalAccount account = server.addAccount(new LocalAccount("+16505550100", "101", "secret"));
            // The account's EULA address now points at the silent socket instead of at the local
            // REST server.
            account.eulaUri = "http://127.0.0.1:" + silent.getLocalPort() + "/eula";
            Activity login = LoginScreenTest.launch((Application) context, server);
            LoginScreenTest.tap(login.findViewById(R.id.sign_in));
            ((EditText) login.findViewById(R.id.phone)).setText(account.phone);
            ((EditText) login.findViewById(R.id.extension)).setText(account.extension);
            ((EditText) login.findViewById(R.id.password)).setText(account.password);
            LoginScreenTest.tap(login.findViewById(R.id.btnSignIn));
            ShadowWebView.LoadDataWithBaseURL page = null;
            // Polls for up to 600 rounds, each idling 100 through the login test helper, and stops
            // as soon as the terms dialog has HTML in its web view.
            for (int i = 0; i < 600 && page == null; i++) {
                LoginScreenTest.idle(100);
                Dialog eula = ShadowDialog.getLatestDialog();
                // Other dialogs that appear during sign-in are skipped, and only the terms
                // dialog's web view is inspected.
                if (eula instanceof TermsWebViewDialog) {
                    // getLastLoadDataWithBaseURL stays null until content is loaded with
                    // loadDataWithBaseURL, so a non-null page means the local copy was written
                    // into the view.
                    page = shadowOf((WebView) eula.findViewById(R.id.viewBrowser)).getLastLoadDataWithBaseURL();
                }
            }
            // String.valueOf keeps a null page printable in the failure message.
            assertTrue(String.valueOf(page), page != null && page.data.contains("End User License Agreement"));
        } finally {
            server.stop();
        }
    }
}
