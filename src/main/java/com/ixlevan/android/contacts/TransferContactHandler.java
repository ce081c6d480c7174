/*
 * Handles the contact picker when it is used to choose a transfer target for a call. A company
 * contact, or a personal contact's chosen phone number, is first checked with VoipCallChecker. It
 * is then packed into resultIntent and either confirmed through a dialog or returned at once with
 * result code 102, which finishes the activity. The constructor reads the caller id and call type
 * from the launching intent and registers a receiver that closes the screen when a finished-call
 * broadcast carries the same caller id. clear() unregisters that receiver and drops any pending
 * result.
 */
package com.ixlevan.android.contacts;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.widget.Toast;

import com.ixlevan.android.R;
import com.ixlevan.android.account.store.AccountDataStore;
import com.ixlevan.android.contacts.device.CompanyContact;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.model.account.FederatedAccount;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.voip.VoipCallChecker;
import com.ixlevan.phoneparser.PhoneParser;

import java.util.HashMap;
import java.util.List;

public class TransferContactHandler extends ContactViewHandler {

    /**
     * Set by onContactsLoaded: true when the contact had exactly one number, so openEntry asks for
     * confirmation; false when the number came from the chooser dialog, so openEntry returns it
     * without one.
     */
    boolean singleNumberMode;
    private String callType;
    /**
     * Identifies the call being transferred; it is 0 when the launching intent lacks the extra,
     * and it is compared against finished-call broadcasts.
     */
    private long callerId;
    private CallFinishedReceiver callFinishedReceiver;
    /**
     * Built by onContactSelected or openEntry and passed to setResult when the transfer goes
     * ahead; null after clear().
     */
    private Intent resultIntent;

    public TransferContactHandler(Activity activity, Intent intent) {
        super(activity);

        callerId = intent.getLongExtra("com.ixlevan.android.intent.extra.CALL_CALLER_ID", 0L);
        callType = intent.getStringExtra("call_type");
        registerCallFinishedReceiver();
    }

    /**
     * The receiver is registered on the activity, and clear() is the matching call that
     * unregisters it.
     */
    public void registerCallFinishedReceiver() {
        callFinishedReceiver = new CallFinishedReceiver();
        IntentFilter intentFilter = new IntentFilter("com.ixlevan.android.intent.action.ACTION_CURRENT_CALL_FINISHED");
        getActivity().registerReceiver(callFinishedReceiver, intentFilter);
    }

    @Override
    public void clear() {
        resultIntent = null;
        // The null check lets clear() run again without unregistering the same receiver twice.
        if (callFinishedReceiver != null) {
            getActivity().unregisterReceiver(callFinishedReceiver);
            callFinishedReceiver = null;
        }
    }

    @Override
    public void onContactSelected(CompanyContact contact) {
        // When canCall rejects the number, no result is prepared and no dialog appears.
        if (VoipCallChecker.canCall(getActivity(), contact.getPhoneNumber(), false)) {
            resultIntent = new Intent();
            resultIntent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NAME",
                    contact.getDisplayName());
            resultIntent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NUMBER",
                    contact.getPhoneNumber());
            resultIntent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_ID", contact.getContactId());
            // Holds the raw extension; the dialog shows this value, which may gain a prefix below.
            String number = contact.getPhoneNumber();

            // Prefix the number with the federated account's main number when the extension is ambiguous
            if (ExtensionPickerDialog.hasDuplicatePin(getActivity(), contact.getPhoneNumber())) {
                FederatedAccount account = AccountDataStore.getFederatedAccount(getActivity(), contact.getAccountId());
                if (account != null && account.getMainNumber() != null) {
                    // For example, main number "+16505550100" and extension "101" give
                    // "+16505550100*101", which overwrites the number extra set above.
                    number = account.getMainNumber().getPhoneNumber() + '*' + number;
                    resultIntent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NUMBER", number);
                }
            }
            showTransferConfirmDialog(contact.getDisplayName(), number, "Company");
        }
    }

    @Override
    public void onContactsLoaded(final Contact contact, List<ContactProxyProvider.ContactMatchData.NumberRecord2> phoneNumbers) {
        // Three cases: no numbers shows a toast, one number is opened directly with confirmation,
        // and several open a chooser whose pick skips confirmation.
        if (phoneNumbers.isEmpty()) {
            Toast.makeText(getActivity(), R.string.contacts_no_valid_phone_numbers, Toast.LENGTH_SHORT).show();
        } else if (phoneNumbers.size() == 1) {
            singleNumberMode = true;
            // adapterPosition is -1 because the entry was not picked from a list.
            openEntry(getActivity(), phoneNumbers.get(0), contact.getDisplayName(), contact.getContactType(), -1);
        } else {
            ContactChooserDialog.ChooserListener chooserListener = new ContactChooserDialog.ChooserListener() {
                @Override
                public void onSelected(Activity activity, final ContactProxyProvider.ContactMatchData.NumberRecord2 entry) {
                    singleNumberMode = false;
                    openEntry(activity, entry, contact.getDisplayName(), contact.getContactType(), -1);
                }
            };
            ContactChooserDialog cchd = new ContactChooserDialog(getActivity(), phoneNumbers, chooserListener);
            cchd.show();
        }
    }

    private void trackContactType(String type) {
        HashMap<String, String> flurryParams = new HashMap<>();
        flurryParams.put("Call Type", callType);
        flurryParams.put("Contact Type", type);
        FlurryEvents.logEventWithProperties("Transfer Choose Contact", flurryParams);
    }

    private void showTransferConfirmDialog(String contactName, String number, final String contactType) {
        PhoneParser pp = PhoneParserProvider.createParser(number);
        // Extensions are shown as they are and other numbers in local canonical form; this changes
        // only the dialog text, not the number stored in resultIntent.
        number = pp.isRCExtension() ? number : pp.getLocalCanonical();
        // With an empty name, the first format argument is empty and the message carries only the
        // number; otherwise the name is prefixed as "Name: ".
        String message = TextUtils.isEmpty(contactName)
                ? getActivity().getResources().getString(R.string.transfer_confirm_dialog_message, "", number)
                : getActivity().getResources().getString(R.string.transfer_confirm_dialog_message, contactName + ": ", number);

        AppAlertDialog.createKeyBlockingBuilder(getActivity())
                .setTitle(R.string.transfer_confirm_dialog_title)
                .setIcon(R.drawable.symbol_exclamation)
                .setMessage(message)
                .setPositiveButton(R.string.transfer, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        trackContactType(contactType);
                        // The caller gets result code 102 with the selected contact's extras.
                        // Cancel only dismisses the dialog and leaves resultIntent set, so a later
                        // selection replaces it.
                        getActivity().setResult(102, resultIntent);
                        getActivity().finish();
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .create().show();
    }

    @Override
    protected void openEntry(Activity activity, ContactProxyProvider.ContactMatchData.NumberRecord2 entry, String name,
            Contact.ContactType contactType, int adapterPosition) {
        // The original string is re-parsed to E.164, and that form is both checked and returned.
        String phoneNumber = PhoneParserProvider.createParser(entry.parser.getOriginal()).getE164();
        if (VoipCallChecker.canCall(getActivity(), phoneNumber, false)) {
            resultIntent = new Intent();
            resultIntent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NAME", name);
            resultIntent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NUMBER", phoneNumber);
            resultIntent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_PHONE_ID", entry.contactId);
            resultIntent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_ID", entry.updatedAt);
            resultIntent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_LOOKUP_KEY", entry.label);
            resultIntent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_TYPE", contactType);
            // The dialog is labelled "Personal" here, while onContactSelected uses "Company"; both
            // labels reach analytics through trackContactType.
            if (singleNumberMode) {
                showTransferConfirmDialog(name, phoneNumber, "Personal");
            } else {
                trackContactType("Personal");
                getActivity().setResult(102, resultIntent);
                getActivity().finish();
            }

        }
    }

    // Closes the screen once the call being transferred has finished.
    private class CallFinishedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without the caller id extra are ignored, so a missing extra never matches
            // a callerId that defaulted to 0.
            if (intent != null && intent.hasExtra("com.ixlevan.android.intent.extra.CALL_CALLER_ID")) {
                long callerId = intent.getLongExtra("com.ixlevan.android.intent.extra.CALL_CALLER_ID", 0L);
                // Only the call this screen was opened for closes it; other calls finishing leave
                // it open.
                if (TransferContactHandler.this.callerId == callerId) {
                    getActivity().finish();
                }
            }
        }
    }
}
