package com.ixlevan.android.dialingplans;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.GeneralSettings;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.model.dictionary.CountryRecord;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Static access to the per-mailbox dialing plans in the provider's DialingPlansTable. The last
 * list read is kept in memory.
 */
public class DialingPlansStore
{
    private static String TAG = "DialingPlansDataStore";

    //keep last fetched dialing plans for better performance
    private static volatile List<CountryRecord> cachedPlans = null;
    /**
     * Together with a null cachedPlans, -1 means nothing has been cached yet.
     */
    private static volatile long cachedMailboxId = -1;

    /**
     * Gets all dialing plans for user mailbox (duplicates not removed)
     * 
     * @return list of available dialing plans. Does not return null
     */
    public static List<CountryRecord> getDialingPlans()
    {
        List<CountryRecord> list;
        long currentMailboxId = UserSettings.getInstanceFor(IxleVanApp.getAppContext()).getCurrentMailboxId();
        // The cache is used only for the same mailbox it was filled from. Callers always get a
        // fresh copy, so they can change their list without touching the cache.
        if(cachedPlans != null && cachedMailboxId == currentMailboxId)
        {
            list = new ArrayList<CountryRecord>(cachedPlans);
        }
        else
        {
            // The mailbox id is recorded before querying. If the query throws, the rows read are
            // returned but not cached, so a later call queries again.
            cachedMailboxId = currentMailboxId;
            list = new ArrayList<CountryRecord>();

            String[] projection = { "id", "uri", "name", "iso_code", "calling_code" };
            Cursor cursor = null;
            boolean queried = false;
            try
            {
                cursor = IxleVanApp.getAppContext().getContentResolver()
                        .query(UriHelper.buildProviderUriForMailbox("DialingPlansTable", currentMailboxId), projection, null, null, "name  asc");

                if(cursor != null)
                {
                    if(cursor.moveToFirst())
                    {
                        do
                        {
                            CountryRecord countryRecord = new CountryRecord();
                            countryRecord.setId(cursor.getInt(cursor.getColumnIndex("id")));
                            countryRecord.setUri(cursor.getString(cursor.getColumnIndex("uri")));
                            countryRecord.setName(cursor.getString(cursor.getColumnIndex("name")));
                            countryRecord.setIsoCode(cursor.getString(cursor.getColumnIndex("iso_code")));
                            countryRecord.setCallingCode(cursor.getString(cursor.getColumnIndex("calling_code")));
                            list.add(countryRecord);
                        }
                        while(cursor.moveToNext());
                    }
                }
                queried = true;
            }
            catch(Throwable ex)
            {
                Logger3.errorWithException(TAG, ex);
            }
            finally
            {
                try
                {
                    if(cursor != null)
                    {
                        cursor.close();
                    }
                }
                catch(Throwable throwable)
                {
                    Logger3.errorWithException(TAG, throwable);
                }
            }
            cachedPlans = queried ? list : null;
            // The cache keeps the list just built, and the caller receives a separate copy of it.
            list = new ArrayList<CountryRecord>(list);
        }

        return list;
    }

    /**
     * Dumps the list of dialing plans to data store (Removes previously saved plans)
     * 
     * @param dialingPlans - list of dialing plans to save. do care about duplicates
     */
    public static void saveDialingPlans(List<CountryRecord> dialingPlans)
    {
        if(dialingPlans == null)
        {
            throw new IllegalArgumentException("dialingPlans");
        }

        ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

        // delete all old records
        String selection = "mailboxId=?";
        long mailboxId = UserSettings.getInstance().getCurrentMailboxId();
        String[] selectionArgs = { String.valueOf(mailboxId) };

        // The delete comes first in the same batch, so the inserts replace every earlier row for
        // this mailbox.
        ContentProviderOperation o = ContentProviderOperation.newDelete(UriHelper.buildProviderUri("DialingPlansTable")).withSelection(selection, selectionArgs).build();
        operations.add(o);

        if(!dialingPlans.isEmpty())
        {
            for(CountryRecord dialingPlan : dialingPlans)
            {
                o = ContentProviderOperation.newInsert(UriHelper.buildProviderUri("DialingPlansTable"))
                        .withValue("mailboxId", UserSettings.getInstance().getCurrentMailboxId())
                        .withValue("id", dialingPlan.getId())
                        .withValue("uri", dialingPlan.getUri())
                        .withValue("name", dialingPlan.getName()).withValue("iso_code", dialingPlan.getIsoCode())
                        .withValue("calling_code", dialingPlan.getCallingCode()).build();
                operations.add(o);
            }
        }

        try
        {
            // Always true, because the delete is always added. The cache is therefore replaced on
            // every call.
            if(!operations.isEmpty())
            {
                // The cache is set to the caller's own list, not a copy, after the batch runs,
                // together with the mailbox it was saved for. A failed batch is logged and the
                // cache is cleared.
                IxleVanApp.getAppContext().getContentResolver().applyBatch("com.ixlevan.android.provider.rcmprovider", operations);
                cachedMailboxId = mailboxId;
                cachedPlans = dialingPlans;
            }
        }
        catch(Exception e)
        {
            Logger3.errorWithException(TAG, e);
            cachedPlans = null;
        }
    }

    /**
     * checks if default dialing plan is present in plans list
     * 
     * @return true if plan is missing, otherwise false
     */
    public static boolean isDefaultPlanMissing()
    {
        boolean res = false;
        CountryRecord defaultPlan = UserSettings.getInstance().getDialingPlan();
        if(defaultPlan != null)
        {
            List<CountryRecord> list = getDialingPlans();
            if(list.size() != 0)
            {
                res = true;
                for(CountryRecord dialingPlan : list)
                {
                    if(defaultPlan.equals(dialingPlan))
                    {
                        res = false;
                        break;
                    }
                }
            }
            else
            {
                Logger3.verbose(TAG, "dialing plans list is empty");
            }
        }
        return res;
    }

    /**
     * get the default dialing plan (country record); throws IllegalStateException if list of dialing plans is empty
     * 
     * @return default dialing plan or null if not found
     */
    public static CountryRecord getDefaultDialingPlan()
    {
        CountryRecord res = null;

        List<CountryRecord> list = getDialingPlans();
        if(list.size() != 0)
        {
            Context ctx = IxleVanApp.getAppContext();
            String loginNumber = RcmProviderHelper.getLoginNumber(ctx);
            long loginCountryId = PhoneParserProvider.createParser(loginNumber).getCountryId();

            // special case for SSO log in
            boolean isSsoLogin = GeneralSettings.getInstance().isSsoLogin();

            if(!isSsoLogin)
            {
                // default way - try to get default dialing plan by login country
                for(CountryRecord dialingPlan : list)
                {
                    if(dialingPlan.getId() == loginCountryId)
                    {
                        res = dialingPlan;
                        break;
                    }
                }
            }

            if(res == null)
            {
                // SSO log in or no plan for login country - try to get default dialing plan by home country
                int homeCountryId = UserSettings.getInstance().getHomeCountryId();
                for(CountryRecord dialingPlan : list)
                {
                    if(dialingPlan.getId() == homeCountryId)
                    {
                        res = dialingPlan;
                        break;
                    }
                }
                if(res == null)
                {
                    Logger3.error(TAG, "unable to get default DP. home country: " + homeCountryId + " login country id: " + loginCountryId);
                }
            }
        }
        else
        {
            throw new IllegalStateException("list of dialing plans is empty");
        }
        return res;
    }
}
