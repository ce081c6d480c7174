package com.ixlevan.eula;

import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EulaTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void loadsTheTermOfTheBrandInTheGivenLanguage() {
        String text = Eula.loadEula(context, "3610", "en_US", Term.EMERGENCY_CALLING);
        assertTrue(text, text.contains("Emergency Calling") && text.contains("Brand 3610, en_US"));
    }

    @Test
    public void aLanguageWithoutTextsFallsBackToTheBrandDefault() {
        String text = Eula.loadEula(context, "7710", "fr_FR", Term.PRIVACY_POLICY);
        assertTrue(text, text.contains("Privacy Policy") && text.contains("Brand 7710, en_GB"));
    }

    @Test
    public void anUnknownBrandReadsTheDefaultBrand() {
        String text = Eula.loadEula(context, "9999", "xx_XX", Term.EULA);
        assertTrue(text, text.contains("Brand 1210, en_US"));
    }
}
