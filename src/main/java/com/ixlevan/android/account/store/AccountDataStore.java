/*
 * Copies account details from a server account response into content-provider tables and user
 * settings, and keeps a local list of federated accounts. storeAccountData reads brand, plan,
 * operator and main number from the response, writes user id and tier to user_credentials, then
 * calls storeAccountInfo to update or insert the account_info row for the current mailbox.
 * storeFederatedAccounts saves the existing is_checked flags by id, clears the table through
 * clearFederatedAccounts, then bulk-inserts the new list, so user choices survive a refresh.
 * getFederatedAccount reads one row back by id.
 */
package com.ixlevan.android.account.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.model.account.FederatedAccount;
import com.ixlevan.android.model.account.FederatedAccountListResponse;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.response.AccountResponse;
import com.ixlevan.android.utils.UserInfoUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Every member is static, and no state is kept in the class itself: data lives in the content
 * provider and the settings singletons.
 */
public class AccountDataStore {

    /**
     * The response must be non-null. A missing service info, brand or plan leaves brandId and
     * tierId at 0 and tierServiceType empty. A missing operator stores an empty user id, not null.
     */
    public static void storeAccountData(AccountResponse accountResponse) {
        long mailboxId;
        Context context = IxleVanApp.getAppContext();
        String defaultPhoneNumber = "";
        mailboxId = accountResponse.getId();
        int brandId = 0;
        defaultPhoneNumber = accountResponse.getMainNumber();
        if (accountResponse.getServiceInfo() != null && accountResponse.getServiceInfo().getBrand() != null
                && accountResponse.getServiceInfo().getBrand().getHomeCountry() != null) {
            // The home country is set only when the whole service info, brand and home country
            // chain is present; otherwise the stored value is left as it was.
            UserSettings.getInstance().setHomeCountryId(accountResponse.getServiceInfo().getBrand().getHomeCountry().getId());
        }

        // The main number becomes the login number only when it is non-empty and the login was SSO
        // or not by phone; otherwise the existing login number is kept.
        if (!TextUtils.isEmpty(defaultPhoneNumber) && (GeneralSettings.getInstance().isSsoLogin() || !GeneralSettings.getInstance().isLoginWithPhone())) {
            Logger3.verbose(TAG, "saveLoginNumber");
            RcmProviderHelper.saveLoginNumber(context, defaultPhoneNumber);
        }

        String tierServiceType = "";
        int tierId = 0;
        String rcUserId = null;
        if (accountResponse.getServiceInfo() != null) {
            if (accountResponse.getServiceInfo().getBrand() != null) {
                brandId = accountResponse.getServiceInfo().getBrand().getId();
            }
            if (accountResponse.getServiceInfo().getServicePlan() != null) {
                tierId = accountResponse.getServiceInfo().getServicePlan().getId();
                tierServiceType = accountResponse.getServiceInfo().getServicePlan().getName();
            }
        }
        if (accountResponse.getOperator() != null) {
            rcUserId = accountResponse.getOperator().getId();
        } else {
            rcUserId = "";
        }

        int accountPrefix = accountResponse.getOutboundCallPrefix();

        if (SharedState.debugEnabled) {
            // This is read only for the debug log line, to show the mailbox in settings beside the
            // response's id.
            long currentMailbox = UserSettings.getInstanceFor(context).getCurrentMailboxId();
            Logger3.info(TAG, "storeAccountData() mailboxId=" + accountResponse.getId() + "brandId=" + brandId + "tierId=" + tierId + "userId=" + rcUserId + "; currentUserId: " + currentMailbox);
        }

        // Update user_credentials table
        ContentValues uriValues = new ContentValues();
        uriValues.put("userId", rcUserId);
        uriValues.put("tier_id", String.valueOf(tierId));

        // The update passes no selection, so the rows changed are those the provider maps to the
        // user_credentials URI.
        context.getContentResolver().update(UriHelper.buildProviderUri("user_credentials"), uriValues, null, null);

        // user_credentials is written before account_info, and storeAccountInfo then reads back
        // the login number that may have just been saved above.
        storeAccountInfo(context, mailboxId, defaultPhoneNumber, brandId, tierServiceType, accountPrefix);
        PhoneParserProvider.setSettingsKey(false);
    }


    /**
     * USER_ID holds the response's account id, while the mailboxId column holds the current
     * mailbox id from settings, so the two can differ. The login number and extension are read
     * from the provider, not passed in.
     */
    private static void storeAccountInfo(Context context, long mailboxId, String phoneNumber, int brandId, String tierServiceType, int accountPrefix) {
        ContentValues uriValues = new ContentValues();
        uriValues.put("TIER_SERVICE_TYPE", tierServiceType);
        uriValues.put("USER_ID", mailboxId);
        uriValues.put("mailboxId", UserSettings.getInstanceFor(context).getCurrentMailboxId());
        uriValues.put("LOGIN_NUMBER", RcmProviderHelper.getLoginNumber(context));
        uriValues.put("LOGIN_EXT", RcmProviderHelper.getLoginExt(context));

        String accountNumber = phoneNumber;
        // Make sure the account number starts with +.
        if (!TextUtils.isEmpty(accountNumber)) {
            // A number such as "15551234567" is stored as "+15551234567". A number that already
            // starts with "+" is unchanged, and a null or empty number is stored as is.
            if (!accountNumber.startsWith("+")) {
                accountNumber = "+" + accountNumber;
            }
        }

        uriValues.put("ACCOUNT_NUMBER", accountNumber);
        uriValues.put("BRAND_ID", String.valueOf(brandId));
        uriValues.put("OUTBOUND_CALL_PREFIX", accountPrefix);
        // The cached outbound prefix is cleared so that later reads can pick up the prefix written
        // below.
        RcmProviderHelper.resetOutboundPrefixCache();

        // This acts as an upsert. An existing row is updated through the mailbox-scoped URI;
        // otherwise a new row is inserted at the base account_info URI.
        if (RcmProviderHelper.hasAccountInfo(context)) {
            Logger3.info(TAG, "storeDataForAccountInfo(); isAccountInfoHasData=true");
            context.getContentResolver().update(UriHelper.buildProviderUriForMailbox("account_info", UserSettings.getInstanceFor(context).getCurrentMailboxId()), uriValues, null, null);

        } else {
            Logger3.info(TAG, "storeDataForAccountInfo(); isAccountInfoHasData=false");
            context.getContentResolver().insert(UriHelper.buildProviderUri("account_info"), uriValues);
        }
    }

    /**
     * The previous is_checked values are read before the table is cleared, because clearing would
     * lose them. The map stays null when the query returns no rows or no cursor.
     */
    public static void storeFederatedAccounts(Context context, FederatedAccountListResponse data) {
        Uri federatedAccountListUri = UriHelper.buildProviderUri("federated_account_list");
        Map<String, Integer> map = null;
        Cursor cursor = RcmProviderHelper.queryFederatedAccountList(context);
        if (cursor != null && cursor.moveToFirst()) {
            map = new HashMap<>();
            do {
                String key = cursor.getString(cursor.getColumnIndex("id"));
                int isChecked = cursor.getInt(cursor.getColumnIndex("is_checked"));
                map.put(key, isChecked);
            } while (cursor.moveToNext());
        }

        // The cursor is closed whether or not it held rows, before the delete below runs.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

        // The table is cleared before the input is checked, so null or empty data leaves the table
        // empty.
        clearFederatedAccounts(context);

        if (data == null || data.getAccounts() == null || data.getAccounts().isEmpty()) {
            return;
        }
        ContentValues[] cvs = new ContentValues[data.getAccounts().size()];
        int index = 0;
        String accountUserId = UserInfoUtils.getAccountUserId(context);
        for (FederatedAccount account : data.getAccounts()) {
            ContentValues cv = new ContentValues();
            cv.put("id", account.getId());
            cv.put("company_name", account.getCompanyName());
            cv.put("federated_name", account.getFederatedName());
            cv.put("conflict_count", account.getConflictCount());
            // The order of precedence is a saved flag for that id, then 1 if the id is the user's
            // own account, then 0. Example: previous rows {A:0}; new ids A and B with B equal to
            // the user id give A=0 and B=1. If B had previously been saved as 0, it stays 0.
            if (map != null && map.containsKey(account.getId())) {
                cv.put("is_checked", map.get(account.getId()));
            } else if (account.getId().equals(accountUserId)) {
                cv.put("is_checked", 1);
            } else {
                cv.put("is_checked", 0);
            }
            // Without a main number the column is left out of the row, not written as null.
            if (account.getMainNumber() != null)
                cv.put("main_number", account.getMainNumber().getPhoneNumber());
            cvs[index++] = cv;
        }
        // All rows go to the provider in one bulkInsert call; the array length equals the account
        // count, so no slot is left null.
        context.getContentResolver().bulkInsert(federatedAccountListUri, cvs);
    }

    public static void clearFederatedAccounts(Context context) {
        Uri federatedAccountListUri = UriHelper.buildProviderUri("federated_account_list");
        context.getContentResolver().delete(federatedAccountListUri, null, null);
    }

    /**
     * Returns null when no row matches or the query throws. Only the federated name and main
     * number are filled in; the id and other fields stay unset.
     */
    public static FederatedAccount getFederatedAccount(Context context, String accountId) {
        Cursor cursor = null;
        FederatedAccount account = null;
        Uri uri = UriHelper.buildProviderUri("federated_account_list");
        try {
            cursor = context.getContentResolver().query(
                    uri,
                    new String[]{"federated_name",
                            "main_number"},
                    "id=?", new String[]{accountId},
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                account = new FederatedAccount();
                account.setFederatedName(cursor.getString(0));
                String mainNumber = cursor.getString(1);
                // An empty stored main number leaves the account's main number unset, not an empty
                // object.
                if (!TextUtils.isEmpty(mainNumber)) {
                    FederatedAccount.CompanyMainNumber companyMainNumber = new FederatedAccount.CompanyMainNumber();
                    companyMainNumber.setPhoneNumber(mainNumber);
                    account.setMainNumber(companyMainNumber);
                }
            }
        } catch (Exception e) {
            // The error is logged and swallowed, so callers see null, the same as when no row is
            // found.
            Logger3.errorWithStack(TAG, "getFederatedAccountNameByAccountId", e);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return account;
    }

    private static final String TAG = "[RC]AccountDataStore";
}
