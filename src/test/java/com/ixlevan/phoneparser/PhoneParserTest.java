/*
 * Exercises PhoneParser's static account settings and the parsers created under them. A NANP
 * account with area code 650 and a UK account each parse sample inputs. Each test sets its own
 * settings first because createPhoneParser reads whichever settings were set last.
 */
package com.ixlevan.phoneparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PhoneParserTest {

    @Test
    public void parsesAndFormatsNumbersOfANanpAccount() {
        PhoneParser.setSettingsKey("1", "650", 1210, 5, false);
        assertFalse(PhoneParser.isSettingsKeyEmpty());

        // Punctuation is dropped, so "(650) 555-0100" gives +16505550100. The formatters below
        // render the same digits in local, canonical and raw forms.
        PhoneParser full = PhoneParser.createPhoneParser("(650) 555-0100");
        assertEquals("+16505550100", full.getE164());
        assertEquals("(650) 555-0100", full.getLocalCanonical());
        assertEquals("+1 (650) 5550100", full.getCanonical(false));
        assertEquals("16505550100", full.getAsNumRaw());
        assertTrue(full.checkValidForCountry());

        // a seven-digit number takes the account's area code, an extension after '*' is kept apart
        assertEquals("+16505550100", PhoneParser.createPhoneParser("555-0100").getE164());
        PhoneParser withExt = PhoneParser.createPhoneParser("1 650 555 0100*123");
        assertEquals("+16505550100*123", withExt.getE164());
        assertEquals("+16505550100", withExt.getE164WithoutExtended());

        // The leading 011 is read as the international prefix, so the country code becomes 44. For
        // this number outside NANP, the local canonical form still keeps +44.
        PhoneParser intl = PhoneParser.createPhoneParser("011 44 20 7123 4567");
        assertEquals("44", intl.getCountryCode());
        assertEquals("+442071234567", intl.getE164());
        assertEquals("+44 2071234567", intl.getLocalCanonical());

        // A short input such as 101 is taken as an extension, and its E.164 form is the input
        // unchanged.
        PhoneParser ext = PhoneParser.createPhoneParser("101");
        assertTrue(ext.isRCExtension());
        assertEquals("101", ext.getE164());
        assertTrue(PhoneParser.createPhoneParser("911").isSpecialNumber());
        assertTrue(PhoneParser.createPhoneParser("800 555 0100").isTollFree());
        // Area code 123 is expected to fail the country check, even though the number is otherwise
        // complete.
        assertFalse(PhoneParser.createPhoneParser("+1 123 555 0100").checkValidForCountry());
        assertTrue(PhoneParser.createPhoneParser(" ").isEmpty());
    }

    @Test
    public void dropsTheTrunkPrefixAndOutboundPrefixOutsideNanp() {
        PhoneParser.setSettingsKeyWithOCP("44", "", 0, 4, false, "", 0, 9);
        // The input "9 020 7123 4567" loses its leading 9 and the trunk 0 in E.164, giving
        // +442071234567, while the local form keeps the 0.
        PhoneParser national = PhoneParser.createPhoneParser("9 020 7123 4567");
        assertEquals("+442071234567", national.getE164());
        assertEquals("02071234567", national.getLocalCanonical());
        // A 00 prefix is read as international dialing, so 0049 becomes +49.
        assertEquals("+4930123456", PhoneParser.createPhoneParser("0049 30 123456").getE164());
        // parse takes the settings as arguments instead of using the static ones. An input already
        // starting with + comes out as the same digits.
        assertEquals("+4930123456", PhoneParser.parse("+49 30 123456", "44", "", 0, 4, 0).getE164());
    }
}
