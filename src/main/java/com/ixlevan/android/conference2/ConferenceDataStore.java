/*
 * Keeps the current mailbox's conference dial-in details in the conference_info provider table and
 * reads them back. storeConference checks the response, builds a ConferenceRecord whose dial-in
 * numbers are narrowed to those with a greeting and one country, and compares it with the stored
 * record. Stored rows are replaced, by delete then insert, only when the record differs. The
 * conference poll interval in RCMService is reset on a valid response and shortened on an invalid
 * one. A record is stored either as one row, or as one row per dial-in number with the shared
 * fields repeated. getConferenceRecord rebuilds the record from those rows, and
 * getDefaultPhoneNumber reads only the default row's local number.
 */
package com.ixlevan.android.conference2;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.conference.ConferencePhoneNumbers;
import com.lorsatec.android.restapi.conference.ConferenceRecord;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.model.conference.PhoneNumber;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.response.ConferenceResponse;
import com.ixlevan.android.utils.RCMService;
import com.ixlevan.android.utils.ui.TextFormatUtils;

import java.io.IOException;
import java.util.ArrayList;

public class ConferenceDataStore {

    public static void storeConference(ConferenceResponse mConferenceResponse) throws IOException
    {
        // All three fields are required. If any is null or empty, nothing is stored, an error is
        // logged and polling is shortened.
        if (!TextUtils.isEmpty(mConferenceResponse.getPhoneNumber())
                && !TextUtils.isEmpty(mConferenceResponse.getHostCode())
                && !TextUtils.isEmpty(mConferenceResponse.getParticipantCode()))
        {
            ConferenceRecord conferenceRecord = buildConferenceRecord(mConferenceResponse);
            // The interval is reset before the comparison, so it happens even when the record
            // turns out unchanged.
            RCMService.resetConferencePollInterval();
            Context mContext = IxleVanApp.getAppContext();
            long mailboxId = UserSettings.getInstance().getCurrentMailboxId();
            // The stored record is read without formatting, so the comparison runs against raw
            // stored values, just as the new record holds raw response values.
            ConferenceRecord oldRecord = getConferenceRecord(mContext, mailboxId, false);
            if (oldRecord != null) 
            {
                // An equal stored record leaves the table untouched and skips any write.
                if (oldRecord.equals(conferenceRecord))
                {
                    Logger3.warn("[RC]ConferenceDataStore", ".ConferenceDataStore: phoneNumber number already exist : "
                            + TextFormatUtils.maskDigits(conferenceRecord.phoneNumber));
                    return;
                }
                updateRecordInDataBase(mContext, conferenceRecord, mailboxId);
            }
            else
            {
                addRecordIntoDataBase(mContext, conferenceRecord, mailboxId);
            }
        }
        else
        {
            Logger3.error("[RC]ConferenceDataStore", "ConferenceDataStore: phoneNumber is null/empty");
            RCMService.shortenConferencePollInterval();
        }
    }

    /**
     * The delete and the insert are separate calls. An insert that fails after the delete leaves
     * the mailbox with no conference rows. Any Throwable is logged and rethrown as an IOException
     * that carries its message.
     */
    private static void updateRecordInDataBase(Context mContext, ConferenceRecord conferenceRecord, long mailboxId)
            throws IOException
    {
        try
        {
            deleteConferenceByMailboxId(mContext, mailboxId);
            addRecordIntoDataBase(mContext, conferenceRecord, mailboxId);
        }
        catch (Throwable e)
        {
            String msg = "updateRecordInDataBase: error: " + e.getMessage();
            Logger3.errorWithStack("[RC]ConferenceDataStore", msg, e);
            throw new IOException(msg);
        }
    }

    private static void deleteConferenceByMailboxId(Context mContext, long mailboxId)
    {
        // The mailbox-scoped URI selects the rows, so every conference row of the mailbox is
        // removed. The count is only logged.
        int count = mContext.getContentResolver().delete(
                UriHelper.buildProviderUriForMailbox("conference_info", mailboxId), null, null);

        Logger3.info("[RC]ConferenceDataStore", "deleteConferenceByMailboxId: number of rows:" + count
                + "; mailboxId:" + mailboxId);
    }

    private static void addRecordIntoDataBase(Context mContext, ConferenceRecord newRecord, long mailboxId)
            throws IOException
    {
        try
        {
            ContentValues initialValues;
            // With the icon flag off, a single row holds the shared fields only. Location,
            // country, isdefault and the icon column are not written in this layout.
            if (!newRecord.mIsShowChooseDialInNumberIcon)
            {
                initialValues = new ContentValues();
                initialValues.put("mailboxId", mailboxId);
                initialValues.put("uri", newRecord.uri);
                initialValues.put("phone_number", newRecord.phoneNumber);
                initialValues.put("host_code", newRecord.hostCode);
                initialValues.put("Tap_to_join_uri", newRecord.tapToJoinUri);
                initialValues.put("participant_code", newRecord.participantCode);
                initialValues.put("allow_join_before_host", newRecord.allowJoinBeforeHost);
                initialValues.put("mode", newRecord.mode);
                mContext.getContentResolver().insert(UriHelper.buildProviderUri("conference_info"),
                        initialValues);
            }
            else
            {
                ArrayList<ConferencePhoneNumbers> oldConferencePhoneNumbersList = newRecord.mConferencePhoneNumbersList;
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();

                // One insert per kept dial-in number, each repeating the shared fields.
                // show_choose_dial_in_icon is fixed at 1, so reading any of these rows back
                // restores the flag as true.
                for (int i = 0; i < oldConferencePhoneNumbersList.size(); i++)
                {
                    ConferencePhoneNumbers conferencePhoneNumber = oldConferencePhoneNumbersList.get(i);
                    initialValues = new ContentValues();
                    initialValues.put("mailboxId", mailboxId);
                    initialValues.put("uri", newRecord.uri);
                    initialValues.put("phone_number", newRecord.phoneNumber);
                    initialValues.put("host_code", newRecord.hostCode);
                    initialValues.put("participant_code", newRecord.participantCode);
                    initialValues.put("allow_join_before_host", newRecord.allowJoinBeforeHost);
                    initialValues.put("Tap_to_join_uri", newRecord.tapToJoinUri);
                    initialValues.put("location", conferencePhoneNumber.location);
                    initialValues.put("state_info", conferencePhoneNumber.stateInfo);
                    initialValues.put("local_phoneNumber",
                            conferencePhoneNumber.phoneNumber);
                    initialValues.put("country_id", conferencePhoneNumber.countryInfo.id);
                    initialValues.put("country_uri", conferencePhoneNumber.countryInfo.uri);
                    initialValues.put("country_name",
                            conferencePhoneNumber.countryInfo.countryName);
                    initialValues.put("country_isoCode",
                            conferencePhoneNumber.countryInfo.isoCode);
                    initialValues.put("country_callingCode",
                            conferencePhoneNumber.countryInfo.callingCode);
                    initialValues.put("hasGreeting", conferencePhoneNumber.hasGreeting);
                    initialValues.put("isdefault", conferencePhoneNumber.isDefault ? 1 : 0);
                    initialValues.put("show_choose_dial_in_icon", 1);
                    initialValues.put("mode", newRecord.mode);
                    operations.add(ContentProviderOperation
                            .newInsert(UriHelper.buildProviderUri("conference_info")).withValues(
                                    initialValues).build());
                }
                // All inserts go to the provider authority in a single applyBatch call. A failure
                // surfaces through the catch below as an IOException.
                mContext.getContentResolver().applyBatch("com.ixlevan.android.provider.rcmprovider", operations);
            }
        }
        catch (Throwable e)
        {
            String msg = "addRecordIntoDataBase: error: " + e.getMessage();
            Logger3.errorWithStack("[RC]ConferenceDataStore", msg, e);
            throw new IOException(msg);
        }
    }

    /**
     * Only dial-in numbers with a greeting are kept. If pns is null or none has a greeting, no
     * number list is attached and the icon flag stays as the new record was constructed.
     */
    private static ConferenceRecord buildConferenceRecord(ConferenceResponse mConferenceResponse)
    {
        PhoneNumber[] pns = mConferenceResponse.getPhoneNumbers();
        ConferenceRecord conferenceRecord = new ConferenceRecord();
        conferenceRecord.uri = mConferenceResponse.getUri();
        conferenceRecord.tapToJoinUri = mConferenceResponse.getTapToJoinUri();
        conferenceRecord.allowJoinBeforeHost = mConferenceResponse.isAllowJoinBeforeHost() ? 1 : 0;
        conferenceRecord.participantCode = mConferenceResponse.getParticipantCode();
        conferenceRecord.hostCode = mConferenceResponse.getHostCode();
        conferenceRecord.phoneNumber = mConferenceResponse.getPhoneNumber();
        conferenceRecord.mode = mConferenceResponse.getMode();
        if (pns != null)
        {
            ArrayList<ConferencePhoneNumbers> conNumbersTempList = new ArrayList<ConferencePhoneNumbers>();
            for (PhoneNumber pn : pns)
            {
                ConferencePhoneNumbers conPhoneNumbers = new ConferencePhoneNumbers().parse(pn);
                if (conPhoneNumbers.hasGreeting)
                {
                    conNumbersTempList.add(conPhoneNumbers);
                }
            }

            // The size check guarantees that addPhoneNumbersForRecord can read element 0.
            if (conNumbersTempList.size() > 0)
            {
                addPhoneNumbersForRecord(conNumbersTempList, conferenceRecord);
            }
        }
        return conferenceRecord;
    }

    private static void addPhoneNumbersForRecord(ArrayList<ConferencePhoneNumbers> conferencePhoneNumbersList,
            ConferenceRecord conferenceRecord)
    {
        // Clearing first means the list holds only the matches from this call.
        conferenceRecord.mConferencePhoneNumbersList.clear();
        // The mailbox extension's ISO code picks the country. For example, extension "GB" with
        // numbers US, GB, GB keeps the two GB numbers and turns the icon on.
        String isoCode = RcmProviderHelper.getMailboxStringValue(
                IxleVanApp.getAppContext(), 
                "service_extension_info",
                "EXTENSION_INFO_ISO_CODE");
        // With no extension ISO code, the first number's country is used. If that number has no
        // country info, the method returns with an empty list and the icon flag untouched.
        if (TextUtils.isEmpty(isoCode))
        {
            ConferencePhoneNumbers phoneNumbers = conferencePhoneNumbersList.get(0);
            if(phoneNumbers != null && phoneNumbers.countryInfo != null) 
            {
                 isoCode = conferencePhoneNumbersList.get(0).countryInfo.isoCode;
            }
            else
            {
                return;
            }       
        }
        addPhoneNumbersByIsoCode(conferencePhoneNumbersList, isoCode, conferenceRecord);
        // A second pass runs only when the first ISO code matched nothing. For example, extension
        // "FR" with numbers US, GB retries with "US" and keeps one number.
        if (conferenceRecord.mConferencePhoneNumbersList.size() == 0)
        {
            ConferencePhoneNumbers phoneNumbers = conferencePhoneNumbersList.get(0);
            if(phoneNumbers != null && phoneNumbers.countryInfo != null) 
            {
                addPhoneNumbersByIsoCode(conferencePhoneNumbersList, phoneNumbers.countryInfo.isoCode, conferenceRecord);
            }
            else
            {
                return;
            }    
        }
        // Fewer than two matches switches to the single-row layout. A lone match is then not
        // stored, because addRecordIntoDataBase ignores the list when the flag is off.
        if (conferenceRecord.mConferencePhoneNumbersList.size() < 2)
        {
            conferenceRecord.mIsShowChooseDialInNumberIcon = false;
        }
    }

    private static void addPhoneNumbersByIsoCode(ArrayList<ConferencePhoneNumbers> conferencePhoneNumbersList,
            String isoCode, ConferenceRecord conferenceRecord)
    {
        for (int i = 0; i < conferencePhoneNumbersList.size(); i++)
        {
            ConferencePhoneNumbers tempCpn = conferencePhoneNumbersList.get(i);
            // Every number with country info and an equal ISO code is appended and turns the icon
            // flag on. TextUtils.equals also treats two null codes as equal.
            if (tempCpn != null && tempCpn.countryInfo != null && TextUtils.equals(isoCode, tempCpn.countryInfo.isoCode))
            {
                conferenceRecord.mConferencePhoneNumbersList.add(tempCpn);
                conferenceRecord.mIsShowChooseDialInNumberIcon = true;
            }
        }
    }

    public static ConferenceRecord getConferenceRecord(Context context, long mailboxId, boolean formatPhoneNumber)
    {
        // Stays null when the cursor is null or has no rows, which storeConference reads as
        // "nothing stored yet".
        ConferenceRecord conferenceRecord = null;
        ArrayList<ConferencePhoneNumbers> conferencePhoneNumbersList = null;
        Cursor cursor = context.getContentResolver().query(
                UriHelper.buildProviderUriForMailbox("conference_info", mailboxId), null, null, null, null);

        if (cursor != null && cursor.getCount() != 0)
        {
            conferenceRecord = new ConferenceRecord();
            conferencePhoneNumbersList = new ArrayList<ConferencePhoneNumbers>();
            // Positions before the first row so that moveToNext visits every row, starting with
            // the first.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext())
            {
                ConferencePhoneNumbers conferencePhoneNumbers = new ConferencePhoneNumbers();
                // oriPhoneNumber keeps the stored text, and phoneNumber holds the formatted
                // version when formatting is requested.
                conferencePhoneNumbers.oriPhoneNumber = cursor.getString(cursor
                        .getColumnIndex("local_phoneNumber"));
                conferencePhoneNumbers.phoneNumber = formatPhoneNumber(conferencePhoneNumbers.oriPhoneNumber,
                        formatPhoneNumber);
                conferencePhoneNumbers.location = cursor.getString(cursor
                        .getColumnIndex("location"));
                conferencePhoneNumbers.stateInfo = cursor.getString(cursor
                        .getColumnIndex("state_info"));
                conferencePhoneNumbers.isDefault = (cursor.getInt(cursor
                        .getColumnIndex("isdefault")) == 1);
                // Default numbers go to the front, so several defaults end up in reverse read
                // order. For rows A (0), B (1), C (1) the list grows [A], then [B, A], then [C, B,
                // A].
                if (conferencePhoneNumbers.isDefault)
                {
                    conferencePhoneNumbersList.add(0, conferencePhoneNumbers);
                }
                else
                {
                    conferencePhoneNumbersList.add(conferencePhoneNumbers);
                }
                // The record-level fields are reassigned on every row, and the last row wins. Each
                // row repeats the same shared values, so any row gives the same result.
                conferenceRecord.uri = cursor.getString(cursor.getColumnIndex("uri"));
                conferenceRecord.phoneNumber = formatPhoneNumber(cursor.getString(cursor
                        .getColumnIndex("phone_number")), formatPhoneNumber);
                conferenceRecord.tapToJoinUri = cursor.getString(cursor
                        .getColumnIndex("Tap_to_join_uri"));
                conferenceRecord.hostCode = cursor.getString(cursor
                        .getColumnIndex("host_code"));
                conferenceRecord.participantCode = cursor.getString(cursor
                        .getColumnIndex("participant_code"));
                conferenceRecord.mIsShowChooseDialInNumberIcon = (cursor.getInt(cursor
                        .getColumnIndex("show_choose_dial_in_icon")) == 1);
                conferenceRecord.allowJoinBeforeHost = cursor.getInt(cursor
                        .getColumnIndex("allow_join_before_host"));
                conferenceRecord.mode = cursor.getString(cursor.getColumnIndex("mode"));

            }
            // The collected list replaces the record's own list only after all rows are read.
            conferenceRecord.mConferencePhoneNumbersList = conferencePhoneNumbersList;
            cursor.close();
        }
        else
        {
            if (cursor != null && !cursor.isClosed())
            {
                cursor.close();
            }
        }
        return conferenceRecord;
    }
    
    public static String getDefaultPhoneNumber(Context context, long mailboxId, boolean formatPhoneNumber)
    {
        String phoneNumber = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        String[] projection = { "local_phoneNumber" };
        // Only rows flagged as default qualify. Rows written in the single-row layout do not set
        // this column.
        String selection = "isdefault=1";

        cursor = cr.query(UriHelper.buildProviderUriForMailbox("conference_info", mailboxId), projection,
                selection, null, null);

        if (cursor == null || cursor.getCount() == 0)
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        else
        {
            // Only the first matching row is read, in whatever order the provider returns. The
            // method returns null when no row matches.
            if (cursor.moveToFirst())
            {
                phoneNumber = cursor.getString(0);

                cursor.close();

                if (phoneNumber != null && formatPhoneNumber)
                {
                    // Formatting runs after the cursor is closed and only on a non-null number.
                    phoneNumber = PhoneParserProvider.formatLocalCanonical(phoneNumber);
                }

            }
            else
            {
                cursor.close();
            }
        }
        return phoneNumber;
    }
    
    private static String formatPhoneNumber(String phoneNumber, boolean formatPhoneNumber)
    {
        // With formatting on, a null or empty input returns null. With formatting off, the value
        // passes through unchanged, so "" stays "".
        if (formatPhoneNumber)
        {
            if (!TextUtils.isEmpty(phoneNumber))
            {
                return PhoneParserProvider.formatLocalCanonical(phoneNumber);
            }
            else
            {
                return null;
            }
        }
        return phoneNumber;
    }
}
