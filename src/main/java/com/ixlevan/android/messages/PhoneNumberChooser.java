/*
 * Resolves which of a contact's numbers to use, then calls it by ring-out, starts a fax, opens a
 * new text message, or returns it to the calling activity as a result. Both setup paths fill items
 * with one map per candidate number. They skip the dialog and dispatch at once when there is a
 * single candidate, or none in the cursor path, which then uses the pin. Otherwise a key-blocking
 * dialog lists the candidates and onClick dispatches the tapped row. dispatchNumber chooses the
 * action in the order ring-out, fax, message, pick; returnResult sets the activity's result and
 * finishes it. onDismiss clears activity, after which dispatchNumber and returnResult do nothing.
 */
package com.ixlevan.android.messages;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.widget.SimpleAdapter;

import com.ixlevan.android.R;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.contacts.CallMediaType;
import com.ixlevan.android.contacts.CreateNewMessageAgent;
import com.ixlevan.android.contacts.LocalContactLoader;
import com.ixlevan.android.contacts.NumberType;
import com.ixlevan.android.phonenumbers.PhoneNumberDataStore;
import com.ixlevan.android.faxout.FaxOutContact;
import com.ixlevan.android.faxout.FaxOutDialogs;
import com.ixlevan.android.faxout.FaxOutLauncher;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.status.AccountPhoneNumbers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PhoneNumberChooser
        implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

    private SimpleAdapter adapter;
    private Activity activity;
    private AlertDialog dialog;
    /**
     * One map per dialog row. DID_NUMBER holds the number to dispatch, DISPLAY_NUMBER and TYPE
     * feed the two row texts, and DISPLAY_NAME, PHONE_ID and CONTACT_ID feed the dispatch.
     */
    private List<HashMap<String, Object>> items;
    /**
     * Together with useRingOut and pickForResult this decides the action in dispatchNumber:
     * ring-out wins over fax, and fax wins over the message or pick choice.
     */
    private boolean sendFax = false;
    private boolean pickForResult = false;
    private boolean useRingOut = false;
    private String sourceLabel;

    /**
     * Ring-out is always off in this variant, and sourceLabel is passed on to the fax and message
     * launchers.
     */
    public PhoneNumberChooser(Activity activity, Cursor cursor, boolean isFax, boolean isPick, String sourceLabel) {
        this.sourceLabel = sourceLabel;
        setupFromCursor(activity, cursor, isFax, isPick, false);
    }

    /**
     * sourceLabel stays null here, so any fax or message started from this chooser receives a null
     * source label.
     */
    public PhoneNumberChooser(Activity activity, Cursor cursor, boolean isFax, boolean isPick, boolean ringOut) {
        setupFromCursor(activity, cursor, isFax, isPick, ringOut);
    }

    public PhoneNumberChooser(Activity activity, ArrayList<LocalContactLoader.ContactEntry> entries, String displayName,
                              boolean isFax, boolean isPick, boolean ringOut, String sourceLabel) {
        this.sourceLabel = sourceLabel;
        setupFromList(activity, entries, displayName, isFax, isPick, ringOut);
    }

    private void setupFromList(Activity activity, ArrayList<LocalContactLoader.ContactEntry> entries, String displayName,
                               boolean isFax, boolean isPick, boolean ringOut) {
        this.sendFax = isFax;
        this.useRingOut = ringOut;

        this.activity = activity;
        // With a null activity nothing is set up, dialog stays null and show() does nothing.
        if (this.activity != null) {
            this.pickForResult = isPick;
            // A single entry is dispatched right away, which can start an action or finish the
            // activity while the constructor is still running. The caller's show() then finds no
            // dialog.
            if (entries.size() == 1) {
                LocalContactLoader.ContactEntry entry = entries.get(0);
                dispatchNumber(entry.data.parser.getOriginal(), displayName, entry.data.phoneId, entry.data.contactId);
                return;
            }

            String[] from = new String[] { "DISPLAY_NUMBER", "TYPE" };
            // from and to pair by position: DISPLAY_NUMBER fills the first view id and TYPE the
            // second.
            int[] to = new int[] { 16908308, 16908309 };
            this.items = new ArrayList();
            for (int i = 0; i < entries.size(); i++) {
                LocalContactLoader.ContactEntry entry = entries.get(i);
                HashMap<String, Object> map = new HashMap<String, Object>();
                // The original number is dispatched, while the local canonical form is only
                // displayed.
                map.put("DID_NUMBER", entry.data.parser.getOriginal());
                map.put("DISPLAY_NUMBER", entry.data.parser.getLocalCanonical());
                map.put("DISPLAY_NAME", displayName);
                map.put("TYPE", entry.label);
                map.put("PHONE_ID", entry.data.phoneId);
                map.put("CONTACT_ID", entry.data.contactId);

                this.items.add(map);
            }

            this.adapter = new SimpleAdapter(this.activity, this.items, R.layout.simple_list_item_2, from, to);
            // This object is the click listener, so a tapped row index goes to onClick and is
            // looked up in items.
            this.dialog = AppAlertDialog.createKeyBlockingBuilder(this.activity).setAdapter(this.adapter, this).setIcon(null).setTitle(R.string.select_phone_number).create();
        }
    }

    private void setupFromCursor(Activity activity, Cursor cursor, boolean isFax, boolean pickForResult, boolean useRingOut) {
        this.sendFax = isFax;
        this.useRingOut = useRingOut;
        this.activity = activity;

        if (this.activity == null)
            return;

        this.pickForResult = pickForResult;

        String[] str = new String[] { "DISPLAY_NUMBER", "TYPE" };
        int[] to = new int[] { 16908308, 16908309 };

        this.items = new ArrayList<>();
        ArrayList<AccountPhoneNumbers.SenderEntry> senders = new ArrayList<>();

        // Only the first cursor row is read. A null or empty cursor leaves dialog null, so nothing
        // is shown or dispatched.
        if (cursor != null && cursor.moveToFirst()) {
            int i = cursor.getColumnIndex("display_name");
            int j = cursor.getColumnIndex("pin");
            int k = cursor.getColumnIndex(BaseColumns._ID);
            String displayName = cursor.getString(i);
            String pin = cursor.getString(j);
            long idMailbox = cursor.getLong(k);

            // Outside fax mode the extension pin is offered first. SenderEntry fields are reused
            // here: type carries the display name and startTime the mailbox id, which become
            // DISPLAY_NAME and PHONE_ID later.
            if (!isFax) {
                AccountPhoneNumbers.SenderEntry extension = new AccountPhoneNumbers.SenderEntry();
                extension.phoneNumber = pin;
                extension.tag = activity.getResources().getString(R.string.phone_tag_extension);
                extension.type = displayName;
                extension.startTime = idMailbox;
                extension.endTime = 0;

                senders.add(extension);
            }

            // Loads the stored numbers of the mailbox given by the cursor's ext_mailboxId column.
            List<PhoneNumberDataStore.PhoneNumberRecord> records = PhoneNumberDataStore.loadPhoneNumbers(activity, cursor.getLong(cursor.getColumnIndex("ext_mailboxId")));

            AccountPhoneNumbers.SenderEntry entry;
            for (PhoneNumberDataStore.PhoneNumberRecord record : records) {
                // usageType and type are matched case-insensitively against enum names. Records
                // with any other usage type are skipped.
                if (NumberType.DirectNumber.name().equalsIgnoreCase(record.usageType)) {
                    entry = new AccountPhoneNumbers.SenderEntry();
                    entry.phoneNumber = record.phoneNumber;

                    if (CallMediaType.FaxOnly.name().equalsIgnoreCase(record.type)) {
                        entry.tag = activity.getResources().getString(R.string.direct_fax);
                    } else {
                        entry.tag = activity.getResources().getString(R.string.direct_number);
                    }

                    entry.type = displayName;
                    entry.startTime = idMailbox;
                    entry.endTime = 0;

                    senders.add(entry);

                } else if (NumberType.MobileNumber.name().equalsIgnoreCase(record.usageType)) {
                    entry = new AccountPhoneNumbers.SenderEntry();
                    entry.phoneNumber = record.phoneNumber;
                    entry.tag = activity.getResources().getString(R.string.mobile_number);
                    entry.type = displayName;
                    entry.startTime = idMailbox;
                    entry.endTime = 0;

                    senders.add(entry);

                } else if (NumberType.ContactNumber.name().equalsIgnoreCase(record.usageType)) {
                    // Unlike the two branches above, this one does not set startTime or endTime.
                    entry = new AccountPhoneNumbers.SenderEntry();
                    entry.phoneNumber = record.phoneNumber;
                    entry.tag = activity.getResources().getString(R.string.contact_phone);
                    entry.type = displayName;

                    senders.add(entry);
                }
            }

            // No candidates falls back to the pin with the mailbox id as phoneId. In fax mode with
            // no matching records this still dispatches the pin, even though no extension entry
            // was added.
            if (senders.size() == 0) {
                dispatchNumber(pin, displayName, idMailbox, 0);
                return;
            }

            // A single candidate is dispatched directly, using its stored display name and mailbox
            // id and a contact id of 0.
            if (senders.size() == 1) {
                AccountPhoneNumbers.SenderEntry entryWithoutNumber = senders.get(0);
                dispatchNumber(entryWithoutNumber.phoneNumber, entryWithoutNumber.type, entryWithoutNumber.startTime, 0);
                return;

            } else {

                for (int n = 0; n < senders.size(); n++) {
                    AccountPhoneNumbers.SenderEntry sender = senders.get(n);
                    HashMap<String, Object> map = new HashMap<>();
                    map.put("DID_NUMBER", sender.phoneNumber);
                    map.put("DISPLAY_NUMBER", PhoneParserProvider.formatLocalCanonical(sender.phoneNumber));
                    map.put("DISPLAY_NAME", displayName);
                    map.put("TYPE", sender.tag);
                    // PHONE_ID and CONTACT_ID come from the reused startTime and endTime fields,
                    // so for the extension, direct and mobile rows they are the mailbox id and 0.
                    map.put("PHONE_ID", sender.startTime);
                    map.put("CONTACT_ID", sender.endTime);
                    this.items.add(map);
                }

                this.adapter = new SimpleAdapter(this.activity, this.items, R.layout.simple_list_item_2, str, to);
                this.dialog = AppAlertDialog.createKeyBlockingBuilder(this.activity)
                        .setAdapter(this.adapter, this)
                        .setIcon(null)
                        .setTitle(R.string.select_phone_number).create();
            }
        }
    }

    public void show() {
        if (this.dialog != null)
            this.dialog.show();
    }

    private void dismissDialog() {
        if (this.dialog != null)
            this.dialog.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        this.activity = null;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        // which is the adapter position, and it lines up with items because the adapter was built
        // from that same list.
        HashMap map = this.items.get(which);
        dispatchNumber((String)map.get("DID_NUMBER"), (String)map.get("DISPLAY_NAME"), (Long)map.get("PHONE_ID"), (Long)map.get("CONTACT_ID"));
        // Dismissed after dispatch, so a pick that finishes the activity has already run.
        dismissDialog();
    }

    private void dispatchNumber(String phoneNumber, String displayName, long phoneId, long contactId) {
        if (this.activity != null) {
            // Ring-out ignores the display name and both ids and passes null for the other two
            // arguments.
            if (this.useRingOut) {
                new RingOutAgent(this.activity).call(phoneNumber, (String)null, (String)null);
            } else if (this.sendFax) {
                FaxOutContact contact = new FaxOutContact();
                contact.name = displayName;
                contact.number = phoneNumber;
                contact.phoneId = phoneId;
                contact.contactId = contactId;
                if (!this.pickForResult) {
                    new FaxOutLauncher(this.activity).startFaxOut(contact, sourceLabel);
                } else {
                    // In pick mode an empty number is dropped silently and no result is returned.
                    if(TextUtils.isEmpty(phoneNumber)){
                        return;
                    }
                    // Only one validation code, the constant compared below, shows the fax alert;
                    // every other result returns the number to the caller.
                    int result = MessageValidator.getValidationResult(activity, contact.number, true);
                    if(result == -2147483646){
                        FaxOutDialogs.showFaxOutAlert(activity);
                    }else{
                        returnResult(phoneNumber, displayName, phoneId, contactId);
                    }
                }
            } else if (!this.pickForResult) {
                new CreateNewMessageAgent(this.activity).openNewMessage(phoneNumber, "", sourceLabel);
            } else {
                returnResult(phoneNumber, displayName, phoneId, contactId);
            }

        }
    }

    /**
     * Puts the name, number and both ids in the result intent, sets it with result code 1 and
     * finishes the activity. A cleared activity makes this a no-op.
     */
    private void returnResult(String contactNumber, String contactName, long phoneId, long contactId) {
        if (activity != null) {
            Intent intent = new Intent();
            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NAME", contactName);
            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NUMBER", contactNumber);
            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_PHONE_ID", phoneId);
            intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_ID", contactId);
            this.activity.setResult(1, intent);
            this.activity.finish();
        }
    }

}
