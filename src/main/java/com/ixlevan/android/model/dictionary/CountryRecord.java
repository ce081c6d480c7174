/*
 * Holds one country entry: an id, a URI, an ISO code, a calling code, a fallback name and two
 * flags. The display name comes from getName, which matches the ISO code against a fixed set of
 * codes and returns the matching app string resource, or else the stored name. toString, equals
 * and hashCode all go through getName, so each of them reads the application context and sees the
 * localized name rather than the raw name field. There is no constructor and the setters only
 * assign, so each field keeps its Java default (0, null or false) until it is set.
 */
package com.ixlevan.android.model.dictionary;

import android.content.Context;

import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;

public class CountryRecord {
    /**
     * Display pattern used by toString: the display name, then the calling code after a plus sign
     * inside parentheses, e.g. name "Foo" and calling code "49" give "Foo (+49)".
     */
    private static final String FORMAT = "%s (+%s)";

    private int id;
    /**
     * Fallback only: getName returns this just when isoCode matches none of the known codes below,
     * so setting it has no visible effect for those countries.
     */
    private String name;
    private String uri;
    /**
     * Drives the name lookup in getName, where it is compared ignoring case; equals and hashCode
     * use it case-sensitively.
     */
    private String isoCode;
    private String callingCode;
    /**
     * Stored and returned as is; nothing in this class reads this flag or loginAllowed.
     */
    private boolean numberSelling;
    private boolean loginAllowed;

    /**
     * Lowercase codes, one per branch in getName; 46 in all. Adding a country takes a constant
     * here, a matching string resource and a branch in getName.
     */
    private static final String COUNTRY_ISO_CODE_US = "us";
    private static final String COUNTRY_ISO_CODE_CA = "ca";
    private static final String COUNTRY_ISO_CODE_GB = "gb";
    private static final String COUNTRY_ISO_CODE_DE = "de";
    private static final String COUNTRY_ISO_CODE_FR = "fr";
    private static final String COUNTRY_ISO_CODE_NL = "nl";
    private static final String COUNTRY_ISO_CODE_CH = "ch";
    private static final String COUNTRY_ISO_CODE_ES = "es";
    private static final String COUNTRY_ISO_CODE_IE = "ie";
    private static final String COUNTRY_ISO_CODE_IT = "it";
    private static final String COUNTRY_ISO_CODE_SE = "se";
    private static final String COUNTRY_ISO_CODE_DK = "dk";
    private static final String COUNTRY_ISO_CODE_FI = "fi";
    private static final String COUNTRY_ISO_CODE_BE = "be";
    private static final String COUNTRY_ISO_CODE_SG = "sg";
    private static final String COUNTRY_ISO_CODE_HK = "hk";
    private static final String COUNTRY_ISO_CODE_PH = "ph";
    private static final String COUNTRY_ISO_CODE_MY = "my";
    private static final String COUNTRY_ISO_CODE_TH = "th";
    private static final String COUNTRY_ISO_CODE_TW = "tw";
    private static final String COUNTRY_ISO_CODE_IN = "in";
    private static final String COUNTRY_ISO_CODE_MX = "mx";
    private static final String COUNTRY_ISO_CODE_AT = "at";
    private static final String COUNTRY_ISO_CODE_PT = "pt";
    private static final String COUNTRY_ISO_CODE_NO = "no";
    private static final String COUNTRY_ISO_CODE_AU = "au";
    private static final String COUNTRY_ISO_CODE_IL = "il";
    private static final String COUNTRY_ISO_CODE_RO = "ro";
    private static final String COUNTRY_ISO_CODE_CZ = "cz";
    private static final String COUNTRY_ISO_CODE_LU = "lu";
    private static final String COUNTRY_ISO_CODE_BR = "br";
    private static final String COUNTRY_ISO_CODE_AR = "ar";
    private static final String COUNTRY_ISO_CODE_CL = "cl";
    private static final String COUNTRY_ISO_CODE_NZ = "nz";
    private static final String COUNTRY_ISO_CODE_PL = "pl";
    private static final String COUNTRY_ISO_CODE_SK = "sk";
    private static final String COUNTRY_ISO_CODE_JP = "jp";
    private static final String COUNTRY_ISO_CODE_KR = "kr";
    private static final String COUNTRY_ISO_CODE_PE = "pe";
    private static final String COUNTRY_ISO_CODE_HR = "hr";
    private static final String COUNTRY_ISO_CODE_HU = "hu";
    private static final String COUNTRY_ISO_CODE_ZA = "za";
    private static final String COUNTRY_ISO_CODE_CN = "cn";
    private static final String COUNTRY_ISO_CODE_CO = "co";
    private static final String COUNTRY_ISO_CODE_CR = "cr";
    private static final String COUNTRY_ISO_CODE_PR = "pr";

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    // Localized name for known ISO codes; otherwise the stored name.
    public String getName() {
        // Fetched before any check, so every call needs the application context to be available,
        // even when the stored name is what gets returned.
        Context context = IxleVanApp.getAppContext();
        // equalsIgnoreCase lets "US" or "Us" match as well; a null isoCode fails every comparison
        // and falls through to the stored name. The codes are distinct, so the order of the
        // branches does not change the result.
        if (COUNTRY_ISO_CODE_US.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_us);
        if (COUNTRY_ISO_CODE_CA.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_ca);
        if (COUNTRY_ISO_CODE_GB.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_gb);
        if (COUNTRY_ISO_CODE_DE.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_de);
        if (COUNTRY_ISO_CODE_FR.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_fr);
        if (COUNTRY_ISO_CODE_NL.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_nl);
        if (COUNTRY_ISO_CODE_CH.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_ch);
        if (COUNTRY_ISO_CODE_ES.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_es);
        if (COUNTRY_ISO_CODE_IE.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_ie);
        if (COUNTRY_ISO_CODE_IT.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_it);
        if (COUNTRY_ISO_CODE_SE.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_se);
        if (COUNTRY_ISO_CODE_DK.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_dk);
        if (COUNTRY_ISO_CODE_FI.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_fi);
        if (COUNTRY_ISO_CODE_BE.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_be);
        if (COUNTRY_ISO_CODE_SG.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_sg);
        if (COUNTRY_ISO_CODE_HK.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_hk);
        if (COUNTRY_ISO_CODE_PH.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_ph);
        if (COUNTRY_ISO_CODE_MY.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_my);
        if (COUNTRY_ISO_CODE_TH.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_th);
        if (COUNTRY_ISO_CODE_TW.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_tw);
        if (COUNTRY_ISO_CODE_IN.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_in);
        if (COUNTRY_ISO_CODE_MX.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_mx);
        if (COUNTRY_ISO_CODE_AT.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_at);
        if (COUNTRY_ISO_CODE_PT.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_pt);
        if (COUNTRY_ISO_CODE_NO.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_no);
        if (COUNTRY_ISO_CODE_AU.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_au);
        if (COUNTRY_ISO_CODE_IL.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_il);
        if (COUNTRY_ISO_CODE_RO.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_ro);
        if (COUNTRY_ISO_CODE_CZ.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_cz);
        if (COUNTRY_ISO_CODE_LU.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_lu);
        if (COUNTRY_ISO_CODE_BR.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_br);
        if (COUNTRY_ISO_CODE_AR.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_ar);
        if (COUNTRY_ISO_CODE_CL.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_cl);
        if (COUNTRY_ISO_CODE_NZ.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_nz);
        if (COUNTRY_ISO_CODE_PL.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_pl);
        if (COUNTRY_ISO_CODE_SK.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_sk);
        if (COUNTRY_ISO_CODE_JP.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_jp);
        if (COUNTRY_ISO_CODE_KR.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_kr);
        if (COUNTRY_ISO_CODE_PE.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_pe);
        if (COUNTRY_ISO_CODE_HR.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_hr);
        if (COUNTRY_ISO_CODE_HU.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_hu);
        if (COUNTRY_ISO_CODE_ZA.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_za);
        if (COUNTRY_ISO_CODE_CN.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_cn);
        if (COUNTRY_ISO_CODE_CO.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_co);
        if (COUNTRY_ISO_CODE_CR.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_cr);
        if (COUNTRY_ISO_CODE_PR.equalsIgnoreCase(isoCode)) return context.getResources().getString(R.string.country_name_pr);
        // Reached for a null isoCode or any code not listed, e.g. "xx" returns whatever was passed
        // to setName, possibly null.
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIsoCode() {
        return isoCode;
    }

    public void setIsoCode(String isoCode) {
        this.isoCode = isoCode;
    }

    public String getCallingCode() {
        return callingCode;
    }

    public void setCallingCode(String callingCode) {
        this.callingCode = callingCode;
    }

    public boolean isNumberSelling() {
        return numberSelling;
    }

    public void setNumberSelling(boolean numberSelling) {
        this.numberSelling = numberSelling;
    }

    public boolean isLoginAllowed() {
        return loginAllowed;
    }

    public void setLoginAllowed(boolean loginAllowed) {
        this.loginAllowed = loginAllowed;
    }

    @Override
    public String toString() {
        // Uses the localized name from getName, while the calling code is inserted raw; a null
        // calling code prints as "null", giving "Foo (+null)".
        return String.format(FORMAT, getName(), callingCode);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so a subclass instance never equals a CountryRecord.
        if (o == null || getClass() != o.getClass()) return false;

        CountryRecord record = (CountryRecord) o;

        // Compares the localized names, so two "de" records with different stored names are still
        // equal, since both resolve to the same resource string.
        if (getName() != null ? !getName().equals(record.getName()) : record.getName() != null)
            return false;
        // Case-sensitive here, so records with "us" and "US" are not equal although getName gives
        // both the same name. id, uri and the two flags take no part in equality.
        if (isoCode != null ? !isoCode.equals(record.isoCode) : record.isoCode != null)
            return false;
        return !(callingCode != null ? !callingCode.equals(record.callingCode) : record.callingCode != null);

    }

    @Override
    public int hashCode() {
        // Built from the same three values as equals (name via getName, isoCode, callingCode) so
        // that equal records hash alike; each null counts as 0 and each step multiplies by 31
        // before adding the next field.
        int result = getName() != null ? getName().hashCode() : 0;
        result = 31 * result + (isoCode != null ? isoCode.hashCode() : 0);
        result = 31 * result + (callingCode != null ? callingCode.hashCode() : 0);
        return result;
    }
}
