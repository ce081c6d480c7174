/*
 * Splits a number into country code, national number, area and local parts and an extension, then
 * formats them as E.164, canonical, national and raw strings. The dialing settings are static
 * fields filled by the setSettingsKey methods; createPhoneParser reads them, so they must be set
 * first, while parse takes its own country and area code. The constructor does all the parsing
 * once and the getters only combine the stored parts. Service codes and short extension numbers
 * skip the country split, and each formatting getter returns them as dialed.
 */
package com.ixlevan.phoneparser;

/**
 * Parses a dialed or stored phone number against the account's dialing settings (country code,
 * area code, extension length, outbound call prefix) and gives its standard forms.
 * Numbers are split into country code, national number and an extension after '*' or '#'.
 */
public class PhoneParser {
    /** Two-digit country calling codes; 1 and 7 are the one-digit ones, all others have three. */
    private static final String TWO_DIGIT_CODES =
            " 20 27 30 31 32 33 34 36 39 40 41 43 44 45 46 47 48 49 51 52 53 54 55 56 57 58"
                    + " 60 61 62 63 64 65 66 81 82 84 86 90 91 92 93 94 95 98 ";
    private static final String NANP_TOLL_FREE = " 800 833 844 855 866 877 888 ";

    private static String sCountryCode;
    private static String sAreaCode;
    private static long sBrandId;
    private static long sMaxShortLen;
    private static boolean sShortPstnPossible;
    private static String sSiteCode;
    private static long sShortPinLen;
    /**
     * Digits dialed before outside numbers; 0 means none.
     */
    private static int sOutboundCallPrefix;

    private final String original;
    private final String homeCountryCode;
    private String countryCode = "";
    private String nationalNumber = "";
    private String extension = "";
    private String areaCode = "";
    private String localNumber = "";
    /**
     * Set for numbers without '+' that are no longer than the short-number length.
     */
    private boolean extensionNumber;
    private boolean specialNumber;
    private boolean empty;

    public static synchronized boolean isSettingsKeyEmpty() {
        return sCountryCode == null;
    }

    public static synchronized void setSettingsKey(String countryCode, String areaCode, long brandId,
                                                   long maxShortLen, boolean shortPstnPossible) {
        setSettingsKeyWithOCP(countryCode, areaCode, brandId, maxShortLen, shortPstnPossible, "", 0, 0);
    }

    public static synchronized void setSettingsKeyWithSiteCode(String countryCode, String areaCode, long brandId,
                                                               long maxShortLen, boolean shortPstnPossible,
                                                               String siteCode, long shortPinLen) {
        setSettingsKeyWithOCP(countryCode, areaCode, brandId, maxShortLen, shortPstnPossible, siteCode, shortPinLen, 0);
    }

    public static synchronized void setSettingsKeyWithOCP(String countryCode, String areaCode, long brandId,
                                                          long maxShortLen, boolean shortPstnPossible,
                                                          String siteCode, long shortPinLen, int outboundCallPrefix) {
        sCountryCode = countryCode;
        sAreaCode = areaCode;
        sBrandId = brandId;
        sMaxShortLen = maxShortLen;
        sShortPstnPossible = shortPstnPossible;
        sSiteCode = siteCode;
        sShortPinLen = shortPinLen;
        sOutboundCallPrefix = outboundCallPrefix;
    }

    /** Parses with the given settings instead of the stored ones. */
    public static PhoneParser parse(String number, String countryCode, String areaCode, long brandId,
                                    long maxShortLen, long shortPinLen) {
        return new PhoneParser(number, countryCode, areaCode, maxShortLen, 0);
    }

    /** Parses with the settings stored by setSettingsKey*. */
    public static synchronized PhoneParser createPhoneParser(String number) {
        return new PhoneParser(number, sCountryCode, sAreaCode, sMaxShortLen, sOutboundCallPrefix);
    }

    private PhoneParser(String number, String homeCc, String homeArea, long maxShortLen, int ocp) {
        // A null number is parsed as empty input.
        original = number == null ? "" : number;
        // A missing or empty home country falls back to 1.
        homeCountryCode = homeCc == null || homeCc.isEmpty() ? "1" : homeCc;
        StringBuilder sb = new StringBuilder();
        // Keeps only digits, '+', '*' and '#'; e.g. "(650) 555-0100 #12" becomes "6505550100#12".
        for (char c : original.toCharArray()) {
            if ((c >= '0' && c <= '9') || c == '+' || c == '*' || c == '#') {
                sb.append(c);
            }
        }
        String clean = sb.toString();
        empty = clean.isEmpty();
        if (empty) {
            return;
        }
        // A leading '*' or '#' marks a service code, kept whole and not split.
        if (clean.charAt(0) == '*' || clean.charAt(0) == '#') {
            specialNumber = true;
            localNumber = clean;
            return;
        }
        int ext = indexOfAny(clean, "*#");
        // Everything after the first '*' or '#' becomes the extension, digits only;
        // "6505550100#12" gives number "6505550100" and extension "12".
        if (ext > 0) {
            extension = clean.substring(ext + 1).replaceAll("[^0-9]", "");
            clean = clean.substring(0, ext);
        }
        boolean plus = clean.startsWith("+");
        String digits = clean.replace("+", "");
        boolean nanpHome = "1".equals(homeCountryCode);
        // Without '+', a three-digit N11 code whose first digit is 2-9 at a NANP home, such as
        // "911", or "112" elsewhere, is a special number.
        if (!plus && (nanpHome ? digits.length() == 3 && digits.endsWith("11") && digits.charAt(0) >= '2'
                : "112".equals(digits))) {
            specialNumber = true;
            localNumber = digits;
            return;
        }
        // With maxShortLen 5, "1234" is taken as an extension of the account.
        if (!plus && digits.length() <= maxShortLen) {
            extensionNumber = true;
            localNumber = digits;
            return;
        }
        String ocpDigits = String.valueOf(ocp);
        // The outbound prefix is stripped only when more than a short number remains after it:
        // with prefix 9 and maxShortLen 5, "96505550100" becomes "6505550100", but "912345" stays
        // as it is.
        if (!plus && ocp > 0 && digits.startsWith(ocpDigits) && digits.length() > ocpDigits.length() + maxShortLen) {
            digits = digits.substring(ocpDigits.length());
        }
        // International access prefix: "011" at a NANP home, "00" elsewhere.
        String idd = nanpHome ? "011" : "00";
        if (plus || digits.startsWith(idd)) {
            if (!plus) {
                digits = digits.substring(idd.length());
            }
            // Country code length is 1 for codes starting with 1 or 7, 2 when the first two digits
            // are in the table, else 3; "+442071234567" gives "44" and "2071234567". The clamp
            // covers input as short as "+4".
            int ccLen = digits.startsWith("1") || digits.startsWith("7") ? 1
                    : digits.length() >= 2 && TWO_DIGIT_CODES.contains(" " + digits.substring(0, 2) + " ") ? 2 : 3;
            ccLen = Math.min(ccLen, digits.length());
            countryCode = digits.substring(0, ccLen);
            nationalNumber = digits.substring(ccLen);
        } else {
            countryCode = homeCountryCode;
            String prefix = getCurNationalPrefix();
            // At a NANP home the trunk "1" is dropped only from 11-digit numbers ("16505550100"
            // becomes "6505550100"); elsewhere a leading "0" is dropped whatever the length.
            if (nanpHome && digits.length() == 11 && digits.startsWith(prefix)) {
                digits = digits.substring(1);
            } else if (!nanpHome && digits.startsWith(prefix)) {
                digits = digits.substring(prefix.length());
            }
            // Seven-digit NANP numbers take the home area code when one is set.
            if (nanpHome && digits.length() == 7 && homeArea != null) {
                digits = homeArea + digits;
            }
            nationalNumber = digits;
        }
        // Only 10-digit NANP national numbers split into a 3-digit area code and a 7-digit local
        // number; others keep the whole national number as local.
        if ("1".equals(countryCode) && nationalNumber.length() == 10) {
            areaCode = nationalNumber.substring(0, 3);
            localNumber = nationalNumber.substring(3);
        } else {
            localNumber = nationalNumber;
        }
    }

    /**
     * Index of the first character of s that appears in chars, or -1.
     */
    private static int indexOfAny(String s, String chars) {
        for (int i = 0; i < s.length(); i++) {
            if (chars.indexOf(s.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True only for numbers that went through the country split.
     */
    private boolean isPlainNumber() {
        return !empty && !extensionNumber && !specialNumber;
    }

    private String withExtension(String number) {
        return extension.isEmpty() ? number : number + "*" + extension;
    }

    public String getOriginal() {
        return original;
    }

    public boolean isEmpty() {
        return empty;
    }

    public boolean isRCExtension() {
        return extensionNumber;
    }

    public boolean isSpecialNumber() {
        return specialNumber;
    }

    public boolean isTollFree() {
        // An empty area code never matches, since the list holds no double space.
        return "1".equals(countryCode) && NANP_TOLL_FREE.contains(" " + areaCode + " ");
    }

    public String getCountryCode() {
        return countryCode;
    }

    /** The calling code as the country key; NANP numbers share id 1. */
    public long getCountryId() {
        try {
            // Split numbers are keyed by their own country code, other kinds by the home country;
            // a non-numeric code gives 0.
            return Long.parseLong(isPlainNumber() ? countryCode : homeCountryCode);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public String getCountryName() {
        return isPlainNumber() ? countryCode : "";
    }

    public String getAreaCode() {
        return areaCode;
    }

    /** The number inside its area (NANP), or the national number elsewhere; extensions as dialed. */
    public String getNumber() {
        return localNumber;
    }

    public String getCurNationalPrefix() {
        // Trunk prefix of the home country: "1" for NANP, "0" elsewhere.
        return "1".equals(homeCountryCode) ? "1" : "0";
    }

    public String getE164() {
        return isPlainNumber() ? withExtension(getE164WithoutExtended()) : localNumber;
    }

    public String getE164WithoutExtended() {
        return isPlainNumber() ? "+" + countryCode + nationalNumber : localNumber;
    }

    /** "+1 (650) 5550100" for NANP numbers, "+44 2071234567" for others. */
    public String getCanonical(boolean withExtension) {
        if (!isPlainNumber()) {
            return localNumber;
        }
        // Numbers without an area split get no parentheses.
        String canonical = areaCode.isEmpty() ? "+" + countryCode + " " + nationalNumber
                : "+" + countryCode + " (" + areaCode + ") " + localNumber;
        return withExtension ? withExtension(canonical) : canonical;
    }

    /** Numbers of the home country in national form ("(650) 555-0100"), others as canonical. */
    public String getLocalCanonical() {
        if (!isPlainNumber()) {
            return localNumber;
        }
        // Foreign numbers fall back to the full canonical form with extension.
        if (!countryCode.equals(homeCountryCode)) {
            return getCanonical(true);
        }
        if (!areaCode.isEmpty() && localNumber.length() == 7) {
            return withExtension("(" + areaCode + ") " + localNumber.substring(0, 3) + "-" + localNumber.substring(3));
        }
        // Other home-country numbers get the "0" trunk prefix back; at home 44, "2071234567"
        // becomes "02071234567".
        return withExtension(getCurNationalPrefix().equals("0") ? "0" + nationalNumber : nationalNumber);
    }

    public String getAsNumRaw() {
        return isPlainNumber() ? countryCode + nationalNumber : localNumber;
    }

    public String getDialable() {
        return getE164();
    }

    public boolean checkValidForCountry() {
        if (extensionNumber) {
            // an extension of the account is reached within its country
            return true;
        }
        if (!isPlainNumber()) {
            return false;
        }
        if ("1".equals(countryCode)) {
            // NANP needs ten digits with area code and exchange both starting at 2-9: "6505550100"
            // passes, "1505550100" fails.
            return nationalNumber.length() == 10 && nationalNumber.charAt(0) >= '2' && nationalNumber.charAt(3) >= '2';
        }
        int total = countryCode.length() + nationalNumber.length();
        // Elsewhere at least four national digits and at most 15 in all, the E.164 length limit.
        return nationalNumber.length() >= 4 && total <= 15;
    }

    /** Special numbers are matched by their dialed form. */
    public String getSpecialNumberTemplate() {
        return specialNumber ? localNumber : "";
    }

    public String getSpecialPrefixMask() {
        return "";
    }
}
