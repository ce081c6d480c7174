/*
 * Keeps the signed-in user's dialing plan and caller ID consistent. Activities call two checks:
 * checkDialingPlanRemoved shows one shared alert when the default plan is missing, and
 * checkDialingPlanSelected applies a plan automatically when zero or one is stored or otherwise
 * opens DialingPlanActivity. Both do nothing during active calls or on a set of excluded screens
 * such as login and plan selection. setCurrentDialingPlan stores the plan and may rerun
 * updateCallerId, which ranks the login, direct, company and account numbers. resolveAreaCode
 * derives an area code only for plans with calling code 1.
 */
package com.ixlevan.android.ibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.LoginScreen;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.dialingplans.DialingPlansStore;
import com.ixlevan.android.phonenumbers.PhoneNumberDataStore;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.model.dictionary.CountryRecord;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.status.PermissionControl;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.settings.ForgetPasswordActivity;
import com.ixlevan.android.settings.SSOLoginActivity;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.voip.VoipInCall;
import com.ixlevan.android.whatsnew.PermissionIntroActivity;
import com.ixlevan.android.whatsnew.ProductTourActivity;
import com.ixlevan.android.whatsnew.WhatsNewActivity;
import com.ixlevan.phoneparser.PhoneParser;
import com.ixlevan.wtl.client.PhoneManager;

import java.util.ArrayList;
import java.util.List;

public class IboUtils {

    /**
     * Holds the one removed-plan alert currently open. The dismiss listener clears it so a later
     * check can show a new alert.
     */
    private static AlertDialog dialog;
    /**
     * Process-wide flag toggled by enableForceDialingPlan and disableForceDialingPlan; it is read
     * only by isDialingPlanSelectionRequired.
     */
    private static boolean forceDialingPlan = false;

    public static void checkDialingPlanRemoved(final Activity activity) {
        // An alert that is already visible suppresses the whole check, so repeated calls never
        // stack dialogs.
        if (dialog != null && dialog.isShowing()) {
            // ignore
        } else if (DialingPlansStore.isDefaultPlanMissing()
                && PhoneManager.activeCalls().size() <= 0) {

            // On excluded screens the condition is only logged and no alert is shown.
            if (activity instanceof VoipInCall) {
                Logger3.info("IboUtils", "checkDlRemoved from login screen");
            } else if (activity instanceof LoginScreen) {
                Logger3.info("IboUtils", "checkDlRemoved from login screen");
            } else if (activity instanceof SSOLoginActivity) {
                Logger3.info("IboUtils", "checkDlRemoved SSO login screen");
            } else if (activity instanceof ForgetPasswordActivity) {
                Logger3.info("IboUtils", "checkDlRemoved from ForgetPasswordActivity");
            } else if (activity instanceof DialingPlanActivity) {
                Logger3.info("IboUtils", "checkDlRemoved from DialingPlanActivity");
            } else {

                dialog = AppAlertDialog.createKeyBlockingBuilder(activity)
                        .setIcon(R.drawable.symbol_exclamation)
                        .setTitle(R.string.dl_removed_dialog_title)
                        .setMessage(R.string.dl_removed_dialog_message)
                        .setPositiveButton(R.string.dialog_btn_ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The OK button opens DialingPlanActivity with the
                                        // download_dialing_plans extra set to true.
                                        Intent intent = new Intent(activity,
                                                DialingPlanActivity.class);
                                        intent.putExtra(
                                                "com.ixlevan.android.extra.dialing_plan.download_dialing_plans",
                                                true);
                                        activity.startActivity(intent);
                                    }
                                }).create();

                // Clearing the field on dismiss rather than in onClick covers the OK button and
                // any other way the dialog closes.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // The name must be qualified because the listener parameter shadows the
                        // static field.
                        IboUtils.dialog = null;
                    }
                });

                dialog.show();
            }
        }
    }

    public static void checkDialingPlanSelected(final Activity activity) {
        // Skipped when no user is signed in, when VoIP is enabled, or when a plan is already
        // stored.
        if (!GeneralSettings.getInstance().hasCurrentUser() || IxleVanApp.voipEnabled) {
            // ignore
        } else if (UserSettings.getInstance().getDialingPlan() != null) {
            // do nothing;
        } else {
            Logger3.info("IboUtils", "checkDialingPlanSelected " + activity.getClass().getName());

            // Nothing changes while any call is active.
            if (PhoneManager.activeCalls().size() <= 0) {
                if (activity instanceof VoipInCall) {
                    Logger3.info("IboUtils", "checkDialingPlanSelected from login screen");
                } else if (activity instanceof LoginScreen) {
                    Logger3.info("IboUtils", "checkDialingPlanSelected from login screen");
                } else if (activity instanceof SSOLoginActivity) {
                    Logger3.info("IboUtils", "checkDialingPlanSelected SSO login screen");
                } else if (activity instanceof ForgetPasswordActivity) {
                    Logger3.info("IboUtils", "checkDialingPlanSelected from ForgetPasswordActivity");
                } else if (activity instanceof DialingPlanActivity) {
                    Logger3.info("IboUtils", "checkDialingPlanSelected from DialingPlanActivity");
                } else if (activity instanceof PermissionIntroActivity) {
                    Logger3.info("IboUtils", "checkDialingPlanSelected from PermissionIntroActivity");
                } else if (activity instanceof WhatsNewActivity) {
                    Logger3.info("IboUtils", "checkDialingPlanSelected from WhatsNewActivity");
                } else if (activity instanceof ProductTourActivity) {
                    Logger3.info("IboUtils", "checkDialingPlanSelected from ProductTourActivity");
                } else {
                    // Branches on the number of stored plans. With none, it creates one from the
                    // home country; with one, it applies that plan; with more, the user must pick.
                    List<CountryRecord> countryList = DialingPlansStore.getDialingPlans();
                    if (countryList.size() == 0) {

                        CountryRecord countryRecord = UserSettings.getInstance().getHomeCountry();
                        if (countryRecord == null) {
                            // When no home country is saved, it builds a record from the account's
                            // ISO and calling code and saves that as the home country, so later
                            // runs reuse it.
                            countryRecord = new CountryRecord();
                            countryRecord.setIsoCode(GeneralSettings.getInstance().getCountryIso());
                            countryRecord.setCallingCode(GeneralSettings.getInstance().getCountryCode());
                            UserSettings.getInstance().setHomeCountry(countryRecord);
                        }
                        // Persists the one-item list before applying it, so the next check finds
                        // exactly one plan and takes the single-plan branch.
                        countryList.add(countryRecord);
                        DialingPlansStore.saveDialingPlans(countryList);

                        setCurrentDialingPlan(activity, countryRecord);
                    } else if (countryList.size() == 1) {
                        Logger3.info("IboUtils", "only one dialing plan. Set " + countryList.get(0));
                        setCurrentDialingPlan(activity, countryList.get(0));
                    } else {
                        Logger3.info("IboUtils", "select dialing plan");
                        Intent intent = new Intent(activity, DialingPlanActivity.class);
                        intent.putExtra(
                                "com.ixlevan.android.extra.dialing_plan.download_dialing_plans", true);
                        activity.startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * existingPlan and the caller ID are read before setDialingPlan overwrites the plan. For
     * example, if no plan existed and a caller ID is set, dialingPlanSetFirstTime is true and the
     * caller ID is kept. If a plan already existed, updateCallerId runs whenever the user may edit
     * caller ID settings.
     */
    public static void setCurrentDialingPlan(Context context, CountryRecord csr) {
        Logger3.info("IboUtils", "set current dialing plan " + csr);
        CountryRecord existingPlan = UserSettings.getInstance().getDialingPlan();
        String callerId = RcmProviderHelper.getServiceWebCallerId(context);
        // Only the exact CALLER_ID_NOT_SET string counts as unset; any other value, including
        // null, makes hasCallerId true.
        boolean hasCallerId = !("CALLER_ID_NOT_SET".equals(callerId));
        boolean dialingPlanSetFirstTime = (existingPlan == null && hasCallerId);

        UserSettings.getInstance().setDialingPlan(csr);
        Logger3.verbose("IboUtils", "PhoneParseLib set current Dialing Plan");
        // Called only after the new plan is stored.
        PhoneParserProvider.setSettingsKey(false);

        if (PermissionControl.getInstance().isEditCallerIdSettingsEnabled(context)
                && !dialingPlanSetFirstTime) {
            updateCallerId(context, true);
        }

    }

    /**
     * Builds a new mutable list of 21 brand id strings on each call, including all five ids
     * BrandResources recognises.
     */
    public static List<String> getBrandIds() {
        List<String> toReplace = new ArrayList<String>();
        toReplace.add(String.valueOf(3010));
        toReplace.add(String.valueOf(1210));
        toReplace.add(String.valueOf(3410));
        toReplace.add(String.valueOf(10));
        toReplace.add(String.valueOf(1270));
        toReplace.add(String.valueOf(3710));
        toReplace.add(String.valueOf(3610));
        toReplace.add(String.valueOf(3810));
        toReplace.add(String.valueOf(20));
        toReplace.add(String.valueOf(30));
        toReplace.add(String.valueOf(4010));
        toReplace.add(String.valueOf(4110));
        toReplace.add(String.valueOf(3910));
        toReplace.add(String.valueOf(3420));
        toReplace.add(String.valueOf(3920));
        toReplace.add(String.valueOf(4310));
        toReplace.add(String.valueOf(7310));
        toReplace.add(String.valueOf(7710));
        toReplace.add(String.valueOf(8510));
        toReplace.add(String.valueOf(2010));
        toReplace.add(String.valueOf(5010));
        return toReplace;
    }

    public static void enableForceDialingPlan() {
        forceDialingPlan = true;

    }

    public static void disableForceDialingPlan() {
        forceDialingPlan = false;
    }

    /**
     * True only while no plan is stored and either the force flag is set or the stored migration
     * version equals one specific string; once a plan is saved, neither matters.
     */
    public static boolean isDialingPlanSelectionRequired() {
        return UserSettings.getInstance().getDialingPlan() == null
                && (forceDialingPlan || "21.2.2.1.11"
                .equals(UserSettings.getInstance().getMigrationVersion()));
    }

    /**
     * Saves exactly one caller ID on every path. It first classifies the current mailbox's numbers
     * against the login number and the stored plan, then falls through the login number, the first
     * direct number in the plan's country, any unexpired direct number, the company number and
     * finally the account number.
     */
    public static void updateCallerId(Context context, boolean async) {

        String number = RcmProviderHelper.getLoginNumber(context);
        PhoneParser lp = PhoneParserProvider.parse(number);
        CountryRecord cs = UserSettings.getInstance().getDialingPlan();

        List<PhoneNumberDataStore.PhoneNumberRecord> numbers = PhoneNumberDataStore.loadPhoneNumbers(context,
                UserSettings.getInstance().getCurrentMailboxId());
        boolean containsLoginNumber = false;
        boolean containsCsNumber = false;
        PhoneNumberDataStore.PhoneNumberRecord csNumber = null;
        PhoneNumberDataStore.PhoneNumberRecord companyNumber = null;
        List<PhoneNumberDataStore.PhoneNumberRecord> directNumbers = new ArrayList<PhoneNumberDataStore.PhoneNumberRecord>();

        // Direct numbers are all collected. containsCsNumber marks a direct number that equals the
        // login number and lies in the plan's country, and csNumber keeps the first direct number
        // in that country. Among other numbers, containsLoginNumber marks one that equals the
        // login number, and companyNumber keeps the last MainCompanyNumber.
        final int size = numbers.size();
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                PhoneNumberDataStore.PhoneNumberRecord p = numbers.get(i);

                PhoneParser np = PhoneParserProvider.parse(p.phoneNumber);
                String loginE164 = lp.getE164();
                String numberE164 = np.getE164();
                if (p.usageType.equalsIgnoreCase("DirectNumber")) {
                    directNumbers.add(p);
                    // An empty login E164 never matches, so an unparsable login number sets no
                    // flag.
                    if (!TextUtils.isEmpty(loginE164) && loginE164.equals(numberE164)) {

                        // Countries are compared by the parser's country id against the plan
                        // record's id, not by calling code.
                        if (cs != null && np.getCountryId() == cs.getId()) {
                            containsCsNumber = true;
                        }
                    }

                    if (csNumber == null) {
                        if (cs != null && np.getCountryId() == cs.getId()) {
                            csNumber = p;
                        }
                    }
                } else {
                    if (!TextUtils.isEmpty(loginE164) && loginE164.equals(numberE164)) {
                        containsLoginNumber = true;
                    }

                    if (p.usageType.equalsIgnoreCase("MainCompanyNumber")) {
                        companyNumber = p;
                    }
                }
            }
        }
        // Chooses the caller ID among the login number, the direct numbers,
        // the company number and the account number.
        if (!containsLoginNumber && containsCsNumber && (lp != null
                && cs.getCallingCode().equalsIgnoreCase(lp.getCountryCode()) || csNumber == null)) {
            // Reached when the login number is a direct number in the plan's country but not a
            // non-direct number, and its country code equals the plan's calling code. For example,
            // plan code 1 with a login number of +1 keeps the login number itself.
            RcmProviderHelper.saveCallerId(context, number, async);
        } else if (csNumber != null && !(!containsLoginNumber && cs.getCallingCode()
                .equalsIgnoreCase(lp.getCountryCode()) && containsCsNumber) && !RcmProviderHelper
                .isCallerIdExpired(context, csNumber.phoneNumber)) {
            // The next choice is the first direct number in the plan's country. It is used only if
            // it has not expired and the login number failed the same calling-code test as above.
            RcmProviderHelper.saveCallerId(context, csNumber.phoneNumber, async);
        } else {
            boolean found = false;
            // Scans all direct numbers in stored order for the first unexpired one. This applies
            // only when the login number is a non-direct number with no direct number in the
            // plan's country, or when it is neither a non-direct number nor a direct number in
            // that country. The size check skips the scan for an empty store.
            if ((containsLoginNumber && csNumber == null
                    || !containsCsNumber && !containsLoginNumber) && size > 0) {
                for (PhoneNumberDataStore.PhoneNumberRecord p : directNumbers) {

                    if (!RcmProviderHelper.isCallerIdExpired(context, p.phoneNumber)) {
                        RcmProviderHelper.saveCallerId(context, p.phoneNumber, async);
                        found = true;
                        break;
                    }
                }
            }

            if (!found) {
                // The company number is used in the same two situations, except that a non-direct
                // login number now requires no direct numbers at all, and only if it has not
                // expired. Every remaining case saves the account number.
                if (((containsLoginNumber && directNumbers.isEmpty()) || (!containsCsNumber && !containsLoginNumber))
                        && companyNumber != null && !RcmProviderHelper
                        .isCallerIdExpired(context, companyNumber.phoneNumber)) {
                    RcmProviderHelper.saveCallerId(context, companyNumber.phoneNumber, async);
                } else {
                    RcmProviderHelper.saveCallerId(context,
                            RcmProviderHelper.getAccountNumber(context), async);
                }
            }
        }
    }

    public static void initDefaultAreaCode(Context context) {
        List<CountryRecord> list = DialingPlansStore.getDialingPlans();
        // An area code is resolved only when exactly one dialing plan is stored; a null or
        // multi-plan list leaves settings untouched.
        if (list != null && list.size() == 1) {
            resolveAreaCode(context);
            Logger3.verbose("IboUtils", "PhoneParseLib set default area code ");
            PhoneParserProvider.setSettingsKey(false);
        }
    }

    /**
     * Uses the stored plan, or else the default plan. Only calling code 1 is handled, and any
     * other plan, or no plan, returns the initial empty areaCode.
     */
    public static String resolveAreaCode(Context context) {
        CountryRecord csr = UserSettings.getInstance().getDialingPlan();
        String areaCode = "";
        if (csr == null) {
            csr = DialingPlansStore.getDefaultDialingPlan();
        }
        if (csr != null && "1".equals(csr.getCallingCode())) {
            String deviceNumber = DeviceUtils.getPhoneNumber(context);
            String loginNumber = RcmProviderHelper.getLoginNumber(context);
            PhoneParser devicePhone = PhoneParserProvider.parse(deviceNumber);
            PhoneParser loginPhone = PhoneParserProvider.parse(loginNumber);

            PhoneParser defaultPhone = null;
            // A toll-free login number is replaced by the device's own number, and only when that
            // number also has country code 1. For example, a toll-free login with a device number
            // of +1 415 555 0100 yields 415; a non-US device yields no area code.
            if (loginPhone.isTollFree()) {
                if (devicePhone != null && "1".equals(devicePhone.getCountryCode())) {
                    defaultPhone = devicePhone;
                }
            } else {
                defaultPhone = loginPhone;
            }

            if (defaultPhone != null) {
                areaCode = defaultPhone.getAreaCode();
                // Only a non-empty area code is saved against the plan; the value is returned
                // either way.
                if (!TextUtils.isEmpty(areaCode)) {
                    UserSettings.getInstance().setDialingPlanAreaCode(csr, areaCode);
                }
            }
        }
        return areaCode;
    }
}
