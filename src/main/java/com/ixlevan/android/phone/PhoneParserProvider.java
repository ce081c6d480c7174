/*
 * Builds and holds the dialing settings that number parsing needs, and hands out PhoneParser
 * instances. A single static SettingsKey is filled from the user's dialing plan, the general
 * settings and per-mailbox provider values. setSettingsKey rebuilds it and pushes it into
 * PhoneParser through one of three static calls, while parse builds it lazily on first use.
 * createParser routes "*84" input through parse with the stored key and everything else through
 * PhoneParser.createPhoneParser, and the format and lookup helpers all work on the parser it
 * returns.
 */
package com.ixlevan.android.phone;

import android.content.Context;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.model.dictionary.CountryRecord;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.phoneparser.PhoneParser;
import com.ixlevan.phoneparser.SettingsKey;

/**
 * This class is to provide PhoneParser
 */
public final class PhoneParserProvider {
    /**
     * When true, createParser logs every parser it builds.
     */
    private static boolean debugLogging = false;
    /**
     * Shared by initSettingsKey, setSettingsKey and parse; it stays null until one of them first
     * builds it.
     */
    private static SettingsKey settingsKey = null;

    public static String getDefaultCountryCode(){
        // Falls back to the general setting when the user settings have no calling code.
        String countryCode = UserSettings.getInstance().getCallingCode();
        if (TextUtils.isEmpty(countryCode)){
            countryCode = GeneralSettings.getInstance().getCountryCode();
        }
        return countryCode;
    }

    private static void initSettingsKey(boolean needDefault) {
        Logger3.verbose("[RC] PhoneParserProvider", "initSettingsKey");
        // Always starts from a fresh key, so every field is recomputed and nothing from the
        // previous key survives.
        settingsKey = new SettingsKey();
        Context context = IxleVanApp.getAppContext();

        CountryRecord record = UserSettings.getInstance().getDialingPlan();
        String brandId = UserInfoUtils.getBrandId2(context);
        // A missing brand ID becomes 0; a non-numeric one makes Long.parseLong throw
        // NumberFormatException.
        settingsKey.setBrandId(TextUtils.isEmpty(brandId) ? 0: Long.parseLong(brandId));

        String countryCode;
        String areaCode;

        // With no dialing plan, or when defaults are requested, the general country code is used,
        // with area code "650" for country code "1" and an empty area code otherwise.
        if (needDefault || record == null){
            countryCode = GeneralSettings.getInstance().getCountryCode();
            if ("1".equals(countryCode)){
                areaCode = "650";
            } else {
                areaCode = "";
            }
        } else {
            // Otherwise both the country code and the area code come from the user's dialing plan
            // record.
            countryCode = record.getCallingCode();
            areaCode = UserSettings.getInstance().resolveAreaCode(record);
        }

        // The site code is looked up for the current mailbox; the extension lengths and the
        // outbound prefix come from the provider helper.
        String siteCode = RcmProviderHelper.getSiteCode(context, UserSettings.getInstanceFor(context).getCurrentMailboxId());
        settingsKey.setAreaCode(areaCode);
        settingsKey.setCountryCode(countryCode);
        int maxExtensionNumberLength = RcmProviderHelper.getMaxExtensionNumberLength(context);
        settingsKey.setMaxShortLen(maxExtensionNumberLength);
        // Short PSTN numbers are always marked as not possible here.
        settingsKey.setShortPstnPossible(false);
        settingsKey.setSiteCode(siteCode);
        int shortExtensionNumberLength = RcmProviderHelper.getShortExtensionNumberLength(context);
        settingsKey.setShortPinLen(shortExtensionNumberLength);
        settingsKey.setOutboundCallPrefix(RcmProviderHelper.getOutboundCallPrefix(context));
    }

    /**
     * Update settings key
     */
    public static void setSettingsKey(boolean needDefault) {
        Logger3.verbose("[RC] PhoneParserProvider", "setSettingsKey " );
        initSettingsKey(needDefault);
        // The site code and outbound prefix are read right after the rebuild; the null checks
        // below touch only the country and area codes.
        String siteCode = settingsKey.getSiteCode();
        int outboundCallPrefix = settingsKey.getOutboundCallPrefix();
        // Fills a null country or area code with the same fallbacks initSettingsKey uses for
        // defaults: the general country code, then "650" or an empty area code.
        if (settingsKey.getCountryCode() == null) {
            Logger3.error("[RC] PhoneParserProvider", "setSettingsKey mSettingsKey.getCountryCode() == null");
            settingsKey.setCountryCode((GeneralSettings.getInstance().getCountryCode()));
        }
        if (settingsKey.getAreaCode() == null) {
            Logger3.error("[RC] PhoneParserProvider", "setSettingsKey mSettingsKey.getAreaCode() == null");
            if ("1".equals(settingsKey.getCountryCode())) {
                settingsKey.setAreaCode("650");
            }else {
                settingsKey.setAreaCode("");
            }
        }

        // Picks the PhoneParser setter by which values exist. An empty site code with a zero
        // outbound prefix uses the basic setter, which takes neither the site code nor the short
        // PIN length. A non-zero prefix always goes through setSettingsKeyWithOCP, with an empty
        // site code when none is set.
        if (TextUtils.isEmpty(siteCode)) {
            if(outboundCallPrefix == 0) {
                PhoneParser.setSettingsKey(
                        settingsKey.getCountryCode(),
                        settingsKey.getAreaCode(),
                        settingsKey.getBrandId(),
                        settingsKey.getMaxShortLen(),
                        settingsKey.isShortPstnPossible()
                );
            } else {
                PhoneParser.setSettingsKeyWithOCP(
                        settingsKey.getCountryCode(),
                        settingsKey.getAreaCode(),
                        settingsKey.getBrandId(),
                        settingsKey.getMaxShortLen(),
                        settingsKey.isShortPstnPossible(),
                        "",   // siteCode
                        settingsKey.getShortPinLen(),
                        outboundCallPrefix
                );

            }
        } else {
            // A site code without an outbound prefix passes the site code and the short PIN
            // length, but no prefix.
            if(outboundCallPrefix == 0) {
                PhoneParser.setSettingsKeyWithSiteCode(
                        settingsKey.getCountryCode(),
                        settingsKey.getAreaCode(),
                        settingsKey.getBrandId(),
                        settingsKey.getMaxShortLen(),
                        settingsKey.isShortPstnPossible(),
                        siteCode,
                        settingsKey.getShortPinLen()
                );
            } else {
                PhoneParser.setSettingsKeyWithOCP(
                        settingsKey.getCountryCode(),
                        settingsKey.getAreaCode(),
                        settingsKey.getBrandId(),
                        settingsKey.getMaxShortLen(),
                        settingsKey.isShortPstnPossible(),
                        siteCode,
                        settingsKey.getShortPinLen(),
                        outboundCallPrefix
                );
            }
        }
    }

    public static PhoneParser parse(String number) {
        // Builds the key from the dialing plan only if none exists yet; later calls reuse it until
        // setSettingsKey replaces it. Only the country code, area code, brand ID and the two
        // length limits are passed, not the site code or the outbound prefix.
        if(settingsKey == null) {
            initSettingsKey(false);
        }
        return PhoneParser.parse(
                number,
                settingsKey.getCountryCode(),
                settingsKey.getAreaCode(),
                settingsKey.getBrandId(),
                settingsKey.getMaxShortLen(),
                settingsKey.getShortPinLen());
    }

    /**
     * Create a PhoneParser from the given phone number
     * @param number phone number to be parsed
     * @return a PhoneParser that parsed from the number
     */
    public static PhoneParser createParser(String number) {
        // Null and empty input are both parsed as an empty string, so a null number never reaches
        // the parser.
        if (TextUtils.isEmpty(number)) {
            number = "";
            Logger3.info("[RC] PhoneParserProvider", "number is empty");
        }

        // Vietnam "*84" prefix
        PhoneParser phoneParser;
        // Only "*84" input goes through parse with the stored settings;
        // PhoneParser.createPhoneParser is given the number alone.
        if(PhoneFormatter.hasStarVietnamPrefix(number)) {
            phoneParser = parse(number);
        } else {
            phoneParser = PhoneParser.createPhoneParser(number);
        }
        if (debugLogging) {
            logParser(phoneParser);
        }
        return phoneParser;
    }

    public static String getCurrentNationalPrefix() {
        // Parses an empty number only to read the national prefix that the parser currently
        // reports.
        PhoneParser parser = createParser("");
        return parser.getCurNationalPrefix();
    }

    /**
     * Get country Id as string
     * @return country Id in string
     */
    public static String getCountryIdString() {
        // The dialing plan's ID wins; the home country ID is used only when no plan is set.
        final CountryRecord extraDialingPlan = UserSettings.getInstance().getDialingPlan();
        if (extraDialingPlan != null) {
            return String.valueOf(extraDialingPlan.getId());
        }
        return String.valueOf(UserSettings.getInstance().getHomeCountryId());
    }

    public static String formatLocalCanonical(String number) {
        return createParser(number).getLocalCanonical();
    }

    /** A number as the screens show it: the local canonical form. */
    public static String formatNumber(String number) {
        return formatLocalCanonical(number);
    }

    public static String formatCanonical(String number) {
        return createParser(number).getCanonical(false);
    }

    public static String formatE164(String number) {
        return createParser(number).getE164();
    }

    public static String formatE164WithoutExtended(String number) {
        return createParser(number).getE164WithoutExtended();
    }

    public static String formatAsNumRaw(String number) {
        return createParser(number).getAsNumRaw();
    }

    public static String getDisplayNumber(PhoneParser phoneParser){
        // Extensions show their bare number and every other number shows its raw form;
        // isSameNumber compares these strings.
        return phoneParser.isRCExtension() ? phoneParser.getNumber() : phoneParser.getAsNumRaw();
    }

    /**
     * Get the given phone number's calling code
     * @param callingCode The calling code of the user's country's calling code
     * @param number The phone number to get calling code
     * @return the given phone number's calling code
     */
    public static String getCountryCodeOf(String callingCode, String number){
        // Returns an empty string, after logging an error, when the number or the calling code is
        // empty or the parser is null; otherwise it returns the parsed number's own country code.
        String countryCode = "";
        if (TextUtils.isEmpty(number)){
            Logger3.error("[RC] PhoneParserProvider", "Try to get phone number's calling code, but number is empty");
        } else if (TextUtils.isEmpty(callingCode)){
            Logger3.error("[RC] PhoneParserProvider", "Try to get phone number's calling code, but Calling code is empty");
        } else {
            PhoneParser phoneParser = PhoneParserProvider.createParser(number);
            if (phoneParser == null){
                Logger3.error("[RC] PhoneParserProvider",
                        "Try to get phone number's calling code, but the number" + number + "can't be parsed");
            } else {
                countryCode = phoneParser.getCountryCode();
            }
        }

        return countryCode;
    }

    private static void logParser(PhoneParser phoneParser) {
        // Calls checkValidForCountry while building the message, so turning on debugLogging adds a
        // validity check to every createParser call.
        ReleaseLogger.verbose("[RC] PhoneParserProvider",
                "Original number: " + phoneParser.getOriginal()
                        + " Country Code: " + phoneParser.getCountryCode()
                        + " Area Code: " + phoneParser.getAreaCode()
                        + " Local Number: " + phoneParser.getNumber()
                        + " Local canonical: " + phoneParser.getLocalCanonical()
                        + " E164: " + phoneParser.getE164()
                        + " Num raw: " + phoneParser.getAsNumRaw()
                        + " Valid for country:" + phoneParser.checkValidForCountry()
        );
    }
}
