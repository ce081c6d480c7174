/*
 * Robolectric tests of dialing plans. The first test forces plan selection, sets a country record
 * as the current plan, and checks three things: UserSettings then holds that calling code,
 * selection is no longer required, and a national number is formatted to E.164 through that code.
 * The second test checks that DialingPlansStore keys saved plan lists by the current mailbox id,
 * so a list saved under one mailbox is not returned under another. Both tests share the
 * application context and the UserSettings instance, so the mailbox id each test sets first
 * decides which stored state it reads.
 */
package com.ixlevan.android.ibo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ixlevan.android.dialingplans.DialingPlansStore;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.model.dictionary.CountryRecord;
import com.ixlevan.android.phone.PhoneParserProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DialingPlanSelectionTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aChosenPlanIsStoredAndNationalNumbersDialThroughIt() {
        // The mailbox is set before anything is stored; the second test shows that saved plans are
        // kept per mailbox, and it uses its own ids, 301 and 302.
        UserSettings.getInstanceFor(context).setCurrentMailboxId(101L);
        // With the plan forced and none chosen yet, selection counts as required; the assert below
        // is the precondition that the assert after setCurrentDialingPlan then reverses.
        IboUtils.enableForceDialingPlan();
        assertTrue(IboUtils.isDialingPlanSelectionRequired());

        // Only the id, name, ISO code and calling code are filled in; the calling code is the part
        // the formatting check below depends on.
        CountryRecord uk = new CountryRecord();
        uk.setId(77);
        uk.setName("United Kingdom");
        uk.setIsoCode("GB");
        uk.setCallingCode("44");
        IboUtils.setCurrentDialingPlan(context, uk);

        assertEquals("44", UserSettings.getInstance().getDialingPlan().getCallingCode());
        assertFalse(IboUtils.isDialingPlanSelectionRequired());
        // With calling code 44, the national number "020 7123 4567" loses its leading 0 and gains
        // the +44 prefix, which gives +442071234567.
        assertEquals("+442071234567", PhoneParserProvider.formatE164("020 7123 4567"));
        // This runs only when every assert above passes, because a failed assert ends the method
        // before this line.
        IboUtils.disableForceDialingPlan();
    }

    @Test
    public void plansSavedForOneMailboxAreNotGivenToAnother() {
        UserSettings settings = UserSettings.getInstanceFor(context);
        settings.setCurrentMailboxId(301L);
        // Mailbox 301 starts this test with no saved plans, so its empty result later is not left
        // over from an earlier save.
        assertTrue(DialingPlansStore.getDialingPlans().isEmpty());

        CountryRecord uk = new CountryRecord();
        uk.setId(77);
        uk.setName("United Kingdom");
        uk.setIsoCode("GB");
        uk.setCallingCode("44");
        List<CountryRecord> plans = new ArrayList<CountryRecord>();
        plans.add(uk);
        // The current mailbox is switched to 302 before saving, so the one-entry list is stored
        // under 302.
        settings.setCurrentMailboxId(302L);
        DialingPlansStore.saveDialingPlans(plans);

        settings.setCurrentMailboxId(301L);
        // Back under 301, the list saved for 302 must not be visible.
        assertTrue(DialingPlansStore.getDialingPlans().isEmpty());
        settings.setCurrentMailboxId(302L);
        // Under 302 the saved entry comes back, and its ISO code confirms it is the record stored
        // above.
        assertEquals("GB", DialingPlansStore.getDialingPlans().get(0).getIsoCode());
    }
}
