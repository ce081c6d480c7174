/*
 * Turns a numeric brand id string into one of five regional brands and hands back Android resource
 * ids for that brand. The brand is fixed once in the constructor. Most getters resolve through
 * selectByBrand, either directly or through the two narrower helpers, which fold EU into the UK
 * choice.
 */
package com.ixlevan.android.ibo;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.utils.ui.ActivityUtils;

public class BrandResources {

    private enum Brand {
        US, UK, CA, EU, AU
    }

    private Brand brand;

    /**
     * Any unrecognised id, including null, is logged and treated as US, so brand is never null
     * after construction.
     */
    public BrandResources(String brandId) {
        if (String.valueOf(1210).equals(brandId)) {
            brand = Brand.US;
        } else if (String.valueOf(3610).equals(brandId)) {
            brand = Brand.CA;
        } else if (String.valueOf(3710).equals(brandId)) {
            brand = Brand.UK;
        } else if (String.valueOf(2010).equals(brandId)) {
            brand = Brand.EU;
        } else if (String.valueOf(5010).equals(brandId)) {
            brand = Brand.AU;
        } else {
            Logger3.error("[RC]ResourcesProvider", "unknown brandId: " + brandId);
            brand = Brand.US;
        }
    }

    public int getBillingIcon() {
            // AU is tested first because selectUsCaOrUk would give AU the UK resource; here AU
            // gets the US icon instead.
            return brand == Brand.AU ? R.drawable.ico_billing_us : selectUsCaOrUk(
                    R.drawable.ico_billing_us,
                    R.drawable.ico_billing_uk);
    }

    public int getPrivacyPolicyContent() {
        return brand == Brand.AU ? R.string.branded_settings_item_privacy_policy_content_au
                : selectUsCaOrUk(R.string.branded_settings_item_privacy_policy_content_us,
                        R.string.branded_settings_item_privacy_policy_content_uk);
    }

    public int getConferenceEmailContent() {
        return selectUsCaOrUk(R.string.branded_conference_email_content_us, R.string.branded_conference_email_content_uk);
    }

    public int getConferenceEmailContentRcc() {
        return selectUsCaOrUk(R.string.branded_conference_email_content_us_rcc, R.string.branded_conference_email_content_uk_rcc);
    }

    /**
     * Only UK has its own array; US, CA, EU and AU all take the default US screens.
     */
    public int getWhatsNewScreens() {
        switch (brand) {
        case UK:
            return R.array.whats_new_screens_uk;
        default:
            return R.array.whats_new_screens_us;
        }
    }

    /**
     * Phones and tablets each have one array per brand; EU receives the UK array through
     * selectByBrand.
     */
    public int getIntroScreens() {
        return ActivityUtils.isTablet()
                ? selectByBrand(R.array.intro_screens_us_tablet, R.array.intro_screens_ca_tablet, R.array.intro_screens_uk_tablet,
                R.array.intro_screens_au_tablet)
                : selectByBrand(R.array.intro_screens_us, R.array.intro_screens_ca, R.array.intro_screens_uk,
                R.array.intro_screens_au);
    }

    /**
     * US and CA share one id. For example, AU still yields ukAndEuResId, because selectUsOrCa
     * passes that id as both the UK and the AU choice.
     */
    private int selectUsCaOrUk(int usAndCaResId, int ukAndEuResId) {
        return selectUsOrCa(usAndCaResId, usAndCaResId, ukAndEuResId);
    }

    private int selectUsOrCa(int usResId, int caResId, int ukAndEuResId) {
        return selectByBrand(usResId, caResId, ukAndEuResId, ukAndEuResId);
    }

    private int selectByBrand(int usResId, int caResId, int ukResId, int auResId) {
        switch (brand) {
        case US:
            return usResId;
        case CA:
            return caResId;
        case UK:
        case EU:
            return ukResId;
        case AU:
            return auResId;
        // Java needs every path to return or throw; this branch cannot fire while the constructor
        // always assigns one of the five values.
        default:
            throw new IllegalStateException("unknown brandId " + brand);
        }
    }
}
