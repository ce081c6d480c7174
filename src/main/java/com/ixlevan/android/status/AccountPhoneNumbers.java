/*
 * Reads the current mailbox's phone numbers from the app's content provider to answer sender
 * questions: which numbers may send SMS, MMS or fax, whether a given number can send SMS, and
 * whether a caller ID has lapsed. Each query opens its own cursor, copies rows into SenderEntry
 * objects or a boolean, and closes it. Nothing is cached, so every call reflects the provider's
 * rows at that moment. The mailbox comes from UserSettings at call time unless an account id is
 * passed in. refreshPhoneNumbers asks PhoneNumberService to reload that data, and checkAndSendMms
 * chains network, permission, number and sender checks before a message may go out, showing a
 * dialog on some failures.
 */
package com.ixlevan.android.status;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Button;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.lorsatec.android.restapi.RestSession;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.contacts.CreateNewMessageAgent;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.messages.MessageRecord;
import com.ixlevan.android.messages.MessageValidator;
import com.ixlevan.android.messages.MessageDraftUtils;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.service.ServiceFactory;
import com.ixlevan.android.service.phone.PhoneNumberService;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.ui.widget.SMSEditText;
import com.ixlevan.phoneparser.PhoneParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class AccountPhoneNumbers {

    /**
     * Created eagerly when the class loads, and the private constructor keeps it the only
     * instance; the instance holds no state of its own, so every method works only from its
     * arguments and the provider.
     */
    private static final AccountPhoneNumbers instance = new AccountPhoneNumbers();

    private AccountPhoneNumbers() {
    }

    public static AccountPhoneNumbers getInstance() {
        return instance;
    }

    /**
     * The sender queries here fill only phoneNumber, tag and label. The other fields are left at their
     * defaults.
     */
    public static class SenderEntry {
        public String phoneNumber;
        public String tag;
        public String type;
        public String label;

        public long startTime;
        public long endTime;
    }

    /**
     * Returns every number of the current mailbox whose SMS or international SMS sender flag is 1.
     * The provider URI carries no mailbox, so the mailboxId condition in the selection does that
     * filtering. The list is empty, never null, when the cursor is null or has no rows.
     */
    public Collection<SenderEntry> getSmsSenders(Context context) {
        ReleaseLogger.info("[RC]account.PhoneNumbers", "getSmsSenders()...");

        ArrayList<SenderEntry> result = new ArrayList<SenderEntry>();
        Cursor cursor = context.getContentResolver().query(
                UriHelper.buildProviderUri("phone_numbers_without_mailbox_id"),
                new String[]{
                        "REST_phoneNumber",
                        "REST_usageType",
                        "label"
                },

                "( REST_features_SmsSender = ? OR REST_features_InternationalSmsSender = ? ) AND mailboxId = ?",
                new String[]{"1", "1", String.valueOf(UserSettings.getInstanceFor(context).getCurrentMailboxId())},
                null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                SenderEntry entry = new SenderEntry();
                entry.phoneNumber = cursor.getString(cursor.getColumnIndex("REST_phoneNumber"));
                // The raw usage type is not kept; only its display tag from getCallerIdTag is
                // stored, which is an empty string for any type it does not know.
                entry.tag = getCallerIdTag(context, cursor.getString(cursor.getColumnIndex("REST_usageType")));
                entry.label =cursor.getString(cursor.getColumnIndex("label"));
                result.add(entry);
            } while (cursor.moveToNext());
        }

        // The cursor is closed only after all rows have been copied, because each entry is read
        // from it while it is still open.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        Logger3.info("[RC]account.PhoneNumbers", "getSmsSenders(): " + result.size() + " records returned");
        return result;
    }

    /**
     * Same shape as getSmsSenders, but filters on the MMS sender flag only.
     */
    public Collection<SenderEntry> getMmsSenders(Context context) {
        ReleaseLogger.info("[RC]account.PhoneNumbers", "getSmsSenders()...");

        ArrayList<SenderEntry> result = new ArrayList<SenderEntry>();
        // Only the MMS sender flag counts here, so a number flagged for SMS alone is left out. As
        // with SMS, the mailbox filter sits in the selection rather than in the URI.
        Cursor cursor = context.getContentResolver().query(
                UriHelper.buildProviderUri("phone_numbers_without_mailbox_id"),
                new String[]{
                        "REST_phoneNumber",
                        "REST_usageType",
                        "label"
                },
                "REST_features_MmsSender = ? AND mailboxId = ?",
                new String[]{"1", String.valueOf(UserSettings.getInstanceFor(context).getCurrentMailboxId())},

                null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                SenderEntry entry = new SenderEntry();
                entry.phoneNumber = cursor.getString(cursor.getColumnIndex("REST_phoneNumber"));
                entry.tag = getCallerIdTag(context, cursor.getString(cursor.getColumnIndex("REST_usageType")));
                entry.label =cursor.getString(cursor.getColumnIndex("label"));
                result.add(entry);
            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        Logger3.info("[RC]account.PhoneNumbers", "getSmsSenders(): " + result.size() + " records returned");
        return result;
    }

    /**
     * Maps a usage type to its display tag by comparing it with localized resource strings, and
     * the first match wins. The type must equal the resource text exactly. A null or unmatched
     * type gives an empty string, never null. For example, a type equal to
     * callerid_type_direct_number yields callerid_tag_direct_number.
     */
    private String getCallerIdTag(Context context, String type) {
        Resources res = context.getResources();
        if (TextUtils.equals(res.getString(R.string.callerid_type_main_number), type)) {
            return res.getString(R.string.callerid_tag_main_number);
        } else if (TextUtils.equals(res.getString(R.string.callerid_type_main_company_number), type)) {
            return res.getString(R.string.callerid_tag_main_company_number);
        } else if (TextUtils.equals(res.getString(R.string.callerid_type_additional_company_number), type)) {
            return res.getString(R.string.callerid_tag_additional_company_number);
        } else if (TextUtils.equals(res.getString(R.string.callerid_type_company_number), type)) {
            return res.getString(R.string.callerid_tag_company_number);
        } else if (TextUtils.equals(res.getString(R.string.callerid_type_company_fax_number), type)) {
            return res.getString(R.string.callerid_tag_company_fax_number);
        } else if (TextUtils.equals(res.getString(R.string.callerid_type_direct_number), type)) {
            return res.getString(R.string.callerid_tag_direct_number);
        } else if (TextUtils.equals(res.getString(R.string.callerid_type_forwarded_number), type)) {
            return res.getString(R.string.callerid_tag_forwarded_number);
        } else if (TextUtils.equals(res.getString(R.string.callerid_type_forwarded_company_number), type)) {
            return res.getString(R.string.callerid_tag_forwarded_company_number);
        } else if (TextUtils.equals(res.getString(R.string.callerid_type_contact_center_number), type)) {
            return res.getString(R.string.callerid_tag_contact_center_number);
        } else {
            return "";
        }
    }

    /**
     * Checks the number against the mailbox that is current at call time.
     */
    public static boolean isExpiredCallerId(Context context, String phoneNumber) {
        return isExpiredCallerIdForAccount(context, Long.valueOf(UserSettings.getInstanceFor(context).getCurrentMailboxId()), phoneNumber);
    }

    /**
     * True only when the number parses and the current mailbox has a row for it with the SMS or
     * international SMS sender flag set. The input is first normalized to E.164 without extension,
     * so a row matches only if its stored number is in that exact form. Empty or unparseable input
     * logs an error and returns false without any query.
     */
    public boolean isSmsSender(Context context, String phoneNumber) {
        if (SharedState.debugEnabled) {
            ReleaseLogger.info("[RC]account.PhoneNumbers", "isSmsSender(" + phoneNumber + ")...");
        }

        boolean result = false;
        if (TextUtils.isEmpty(phoneNumber)) {
            Logger3.error("[RC]account.PhoneNumbers", "isSmsSender(): empty number; return false");
        } else {
            PhoneParser parser = PhoneParserProvider.createParser(phoneNumber);
            if (parser == null) {
                Logger3.error("[RC]account.PhoneNumbers", "isSmsSender(): invalid number; return false");
            } else {
                Cursor cursor = context.getContentResolver().query(
                        UriHelper.buildProviderUriForMailbox("phone_numbers", UserSettings.getInstanceFor(context).getCurrentMailboxId()),
                        new String[] { "_id" },
                        "REST_phoneNumber = ? AND ( REST_features_SmsSender = ? OR REST_features_InternationalSmsSender = ? )",
                        new String[] { parser.getE164WithoutExtended(), "1", "1" },
                        null);
                // Only the row count matters, which is why the projection asks for _id alone; a
                // null cursor counts as no match.
                result = cursor != null && cursor.getCount() > 0;
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * Unlike the SMS and MMS queries, this one puts the mailbox in the URI and filters by number
     * type, VoiceFax or FaxOnly, rather than by a feature flag. The result is never null.
     */
    public Collection<SenderEntry> getFaxOutSenders(Context context) {
        ReleaseLogger.info("[RC]account.PhoneNumbers", "getFaxOutSenders()...");

        ArrayList<SenderEntry> result = new ArrayList<SenderEntry>();
        Cursor cursor = context.getContentResolver().query(
                UriHelper.buildProviderUriForMailbox("phone_numbers", UserSettings.getInstanceFor(context).getCurrentMailboxId()),
                new String[]{
                        "REST_phoneNumber",
                        "REST_usageType",
                        "label"
                },
                "REST_type = ? OR REST_type = ?",
                new String[]{"VoiceFax", "FaxOnly"},
                null);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                SenderEntry entry = new SenderEntry();
                entry.phoneNumber = cursor.getString(cursor.getColumnIndex("REST_phoneNumber"));
                entry.tag = getCallerIdTag(context, cursor.getString(cursor.getColumnIndex("REST_usageType")));
                entry.label =cursor.getString(cursor.getColumnIndex("label"));
                result.add(entry);
            } while (cursor.moveToNext());
        }

        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        Logger3.info("[RC]account.PhoneNumbers", "getFaxOutSenders(): " + result.size() + " records returned");
        return result;
    }

    /**
     * Treats a number as expired when the given account has no row for it with the CallerId
     * feature set. Empty input logs and returns false, meaning not expired, and no query runs.
     */
    public static boolean isExpiredCallerIdForAccount(Context context, Long accountId, String phoneNumber) {
        if (SharedState.debugEnabled) {
            ReleaseLogger.info("[RC]account.PhoneNumbers", "isExpiredCallerID(" + phoneNumber + ")...");
        }

        boolean result = false;
        if (TextUtils.isEmpty(phoneNumber)) {
            Logger3.error("[RC]account.PhoneNumbers", "isExpiredCallerID(): empty number; return false");
        } else {
            if (!TextUtils.isEmpty(phoneNumber)) {
                // A missing leading "+" is added before the exact-match lookup: "123" becomes
                // "+123", while "+123" is left as it is.
                if (!phoneNumber.startsWith("+")) {
                    phoneNumber = "+" + phoneNumber;
                }
            }
            Cursor cursor = context.getContentResolver().query(
                    UriHelper.buildProviderUri("phone_numbers_without_mailbox_id"),
                    new String[] { "_id" },
                    "REST_phoneNumber = ? AND REST_features_CallerId=1 AND mailboxId = " + accountId,
                    new String[] { phoneNumber },
                    null);

            // The count check is inverted. Any matching row means the caller ID is still valid, so
            // the result is false; no row, or a null cursor, gives true.
            result = ((cursor != null) && (cursor.getCount() > 0)) ? false : true;
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            if (SharedState.debugEnabled) {
                Logger3.info("[RC]account.PhoneNumbers", "isExpiredCallerID(" + phoneNumber + "): return " + result);
            }
        }
        return result;
    }

    /**
     * Starts a reload only when a REST session exists for the current mailbox; otherwise it logs a
     * warning and returns. The service is looked up by PhoneNumberService's class name and cast,
     * so it must be registered under that name.
     */
    public static void refreshPhoneNumbers(Context context) {
        RestSession session = RestSession.get(UserSettings.getInstanceFor(context).getCurrentMailboxId());
        if (session == null) {
            Logger3.warn("[RC]account.PhoneNumbers", "restPhoneNumbers : invalid session.");
            return;
        }
        PhoneNumberService phoneNumberService = (PhoneNumberService) ServiceFactory.getInstance().getService(PhoneNumberService.class.getName());
        phoneNumberService.refresh();
    }

    /**
     * Runs the pre-send checks for a message and returns true only when all of them pass. Some
     * failures show a dialog here, others are handled inside MessageValidator, and every failure
     * returns false. The network is checked first, so no other check runs while offline.
     * checkReceiverEmptyFlag chooses the MMS recipient check; without it, the SMS permission and
     * number check runs. Message type 20 skips the validator and sender checks and runs only the
     * special-number check.
     */
    public boolean checkAndSendMms(final Activity activity,final MessageRecord item,final SMSEditText smsEditText, boolean checkReceiverEmptyFlag) {
        if(!NetworkUtils.isNetworkAvailable()){
            Dialog dialog = createErrorDialog(activity, R.string.send_message_error_network);
            dialog.show();
             // The analytics failure event is logged only when checkReceiverEmptyFlag is set.
             if (checkReceiverEmptyFlag) {
                 Map<String, String> eventMap = new HashMap<String, String>();
                 eventMap.put("Result", "Fail");
                 eventMap.put("Reason", "No Internet");
                 FlurryEvents.logEventWithProperties("Send MMS Message", eventMap);
             }
            return false;
        }
        final int mType = item.messageType.getValue();
        if (20 != mType) {
            if (checkReceiverEmptyFlag) {
                if(!MessageValidator.checkMmsRecipientNumber(activity)) {
                    return false;
                }
            } else {
                if (!MessageValidator.checkSmsPermissionAndNumber(activity)) {
                    return false;
                }
            }

            // Direction decides which side is which. With direction 0, toPhone is checked as a
            // sender and fromPhone against special numbers; any other direction swaps them.
            String remoteNumber = item.toPhone;
            String desNumber = item.fromPhone;
            if (item.direction != 0) {
                remoteNumber = item.fromPhone;
                desNumber = item.toPhone;
            }

            // When checkSpecialNumber returns true, the send stops. It receives the same number
            // that the type 20 branch checks: fromPhone for direction 0, toPhone otherwise.
            if (MessageValidator.checkSpecialNumber(activity, desNumber, null)) {
                return false;
            }
            // When the number is not an SMS sender of the current mailbox, a dialog offers to
            // start a new message with a chosen number or to cancel. In both cases this call
            // returns false.
            if (!getInstance().isSmsSender(activity, remoteNumber)) {
                AlertDialog.Builder builder = AppAlertDialog.createKeyBlockingBuilder(activity);
                builder.setTitle(R.string.send_message_error_title)
                        .setMessage(R.string.callid_not_available_tip)
                        .setIcon(R.drawable.symbol_exclamation)
                        .setPositiveButton(R.string.choose_phone_number, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The edit text is read here, before it is cleared below, so the
                                // typed body carries over to the new message. The old
                                // conversation's draft is then deleted, the field cleared and the
                                // activity finished.
                                new CreateNewMessageAgent(activity).openNewMessageWithDetails(item.phoneNumber.getE164WithoutExtended(), item.displayName, smsEditText.getText().toString(), 2, null, null);
                                Uri draftUri = MessageDraftUtils.getInstance().getOrCreateConversationDraftUri(activity, item.conversationId);
                                IxleVanApp.getAppContext().getContentResolver().delete(draftUri, null, null);
                                dialog.dismiss();
                                smsEditText.setText("");
                                activity.finish();

                            }
                        })
                        .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
                // getButton is called after show(), once the dialog's buttons exist; both buttons
                // get the same dimension height.
                Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                positiveButton.setHeight(activity.getResources().getDimensionPixelSize(R.dimen.dialog_button_height));
                negativeButton.setHeight(activity.getResources().getDimensionPixelSize(R.dimen.dialog_button_height));

                return false;
            }
        } else {
            // Direction 0 checks fromPhone and any other direction checks toPhone, the same number
            // the non-20 branch passes to checkSpecialNumber.
            String remoteNumber = item.direction == 0 ? item.fromPhone : item.toPhone;
            if (MessageValidator.checkSpecialNumber(activity, remoteNumber, null)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds an error dialog for the given message resource but does not show it; the caller calls
     * show(), and OK only dismisses.
     */
    private static Dialog createErrorDialog(Context context, int iMessageId) {
        AlertDialog.Builder builder = AppAlertDialog.createKeyBlockingBuilder(context);
        builder.setTitle(R.string.send_message_error_title)
                .setMessage(iMessageId)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }
}
