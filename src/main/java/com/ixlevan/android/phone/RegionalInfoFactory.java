package com.ixlevan.android.phone;

import com.ixlevan.phoneparser.RegionalInfo;

/**
 * A factory class used to create a RegionalInfo instance
 */
public class RegionalInfoFactory {
    /**
     * Get a default region's info from the given country id and canonical number
     * @param countryId The given country id
     * @param canonical The given canonical number
     * @return get a default region's info from the given country id and canonical number
     */
    public static RegionalInfo getRegionalInfo(long countryId, String canonical) {
        // Passes both arguments straight through, with no defaulting or validation here.
        return RegionalInfo.getRegionalInfo(countryId, canonical);
    }
}
