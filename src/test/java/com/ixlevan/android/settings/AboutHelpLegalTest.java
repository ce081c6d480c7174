/*
 * Signs in against a local REST server, opens the Me screen and walks through About, Legal, the
 * privacy policy, the licences, the apps page, What's new and Help with its accessibility
 * disclaimer. Each step clicks a view, gets the started intent from SettingsFromMeScreenTest.next
 * for the expected class, builds that activity and either checks its content or closes it with
 * back. The server is stopped in finally, so a failed assertion does not leave it running.
 */
package com.ixlevan.android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.TextView;

import com.ixlevan.android.LoginScreenTest;
import com.ixlevan.android.R;
import com.ixlevan.android.accessibility.AccessibilityDisclaimer;
import com.ixlevan.android.profile.MeScreenActivity;
import com.ixlevan.android.whatsnew.WhatsNewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import localserver.LocalAccount;
import localserver.LocalRestServer;

/** About, Legal, the privacy policy, the licences and Help, opened from the Me screen; Back closes them. */
@RunWith(RobolectricTestRunner.class)
public class AboutHelpLegalTest {

    @Test
    public void aboutLeadsToLegalPrivacyPolicyAndLicencesAndHelpOpens() throws Exception {
        // Port 0 picks a free port; this server lives only for this test.
        LocalRestServer server = LocalRestServer.start(0);
        try {
            // signedIn gets the server and the account just registered on it and gives the main
            // screen, from which openMeScreen opens the Me screen.
            MeScreenActivity meScreen = SettingsFromMeScreenTest.openMeScreen(
                    LoginScreenTest.signedIn(server, server.addAccount(new LocalAccount("+16505550100", "101", "secret"))));

            meScreen.findViewById(R.id.item_about).performClick();
            // Each screen is built from the intent that the previous screen started.
            About about = Robolectric.buildActivity(About.class, SettingsFromMeScreenTest.next(meScreen, About.class)).setup().get();
            // The version label must not be empty, and the Me screen must show the same text after
            // the prefix "Version ".
            String version = ((TextView) about.findViewById(R.id.about_version).findViewById(R.id.label)).getText().toString();
            assertTrue(version, version.length() > 0);
            assertEquals("Version " + version, ((TextView) meScreen.findViewById(R.id.version)).getText().toString());

            // In About the privacy-policy item leads to Legal; the item with the same id in Legal
            // leads to the policy page itself.
            about.findViewById(R.id.about_privacy_policy).performClick();
            Legal legal = Robolectric.buildActivity(Legal.class, SettingsFromMeScreenTest.next(about, Legal.class)).setup().get();
            legal.findViewById(R.id.about_privacy_policy).performClick();
            PrivacyPolicy policy = Robolectric.buildActivity(PrivacyPolicy.class,
                    SettingsFromMeScreenTest.next(legal, PrivacyPolicy.class)).setup().get();
            assertEquals(policy.getString(R.string.branded_settings_item_privacy_policy_content_us),
                    ((TextView) policy.findViewById(R.id.app_description_content)).getText().toString());
            SettingsFromMeScreenTest.back(policy);

            legal.findViewById(R.id.about_licence).performClick();
            LicenseActivity licences = Robolectric.buildActivity(LicenseActivity.class,
                    SettingsFromMeScreenTest.next(legal, LicenseActivity.class)).setup().get();
            // The licences page loads a bundled HTML asset into its WebView.
            String page = shadowOf((WebView) licences.findViewById(R.id.load_webView)).getLastLoadedUrl();
            assertEquals("file:///android_asset/software_licenses.html", page);
            // Opening the asset throws if the file is not packaged, so this checks that the loaded
            // page exists.
            licences.getAssets().open("software_licenses.html").close();

            // Back closes the apps page and What's new, as it does About
            RingOutModeTest.tap(about.findViewById(R.id.about_brand_apps));
            SettingsFromMeScreenTest.back(Robolectric.buildActivity(RCAppsActivity.class,
                    SettingsFromMeScreenTest.next(about, RCAppsActivity.class)).setup().get());
            RingOutModeTest.tap(about.findViewById(R.id.about_whats_new));
            SettingsFromMeScreenTest.back(Robolectric.buildActivity(WhatsNewActivity.class,
                    SettingsFromMeScreenTest.next(about, WhatsNewActivity.class)).setup().get());
            // About is closed before Help is opened from the Me screen.
            SettingsFromMeScreenTest.back(about);

            meScreen.findViewById(R.id.item_help).performClick();
            Help help = Robolectric.buildActivity(Help.class, SettingsFromMeScreenTest.next(meScreen, Help.class)).setup().get();
            // Help's accessibility item opens the disclaimer, which back then closes.
            help.findViewById(R.id.help_accessibility).performClick();
            SettingsFromMeScreenTest.back(Robolectric.buildActivity(AccessibilityDisclaimer.class,
                    SettingsFromMeScreenTest.next(help, AccessibilityDisclaimer.class)).setup().get());
        } finally {
            server.stop();
        }
    }
}
