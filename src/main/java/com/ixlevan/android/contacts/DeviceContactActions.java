/*
 * Carries out actions on one device contact for the hosting activity: ringing out, opening a new
 * text, sending a fax, composing email, opening details, editing, deleting and changing favorite
 * state. The phone-based actions share one flow. First createToast asks the contacts provider
 * whether the contact has any phone number, then the proxy's number records are fetched. A single
 * record is used at once, and several open a ContactChooserDialog whose listener finishes the
 * action. The boolean methods mostly return true once the action has started or the dialog is
 * shown, and show a toast and return false when no usable number or email exists.
 */
package com.ixlevan.android.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.provider.ContactsContract;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.ContactChooserDialog.ChooserListener;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.NumberRecord2;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.contacts.device.DeviceContact;
import com.ixlevan.android.contacts.data.model.DeviceFavorites;
import com.ixlevan.android.faxout.FaxOutContact;
import com.ixlevan.android.faxout.FaxOutDialogs;
import com.ixlevan.android.faxout.FaxOutLauncher;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.EmailComposer;
import com.ixlevan.android.utils.UserInfoUtils;

import java.util.List;

public class DeviceContactActions extends ContactActionHandler<DeviceContact> {

    public DeviceContactActions(DeviceContact contact, Activity activity) {
        super(contact, activity);
    }

    @Override
    public boolean placeRingOut(RingOutAgent ringOutAgent, String from) {
        Logger3.info(tag, "call");
        // Stays false when there is no number or the single-number call throws; the chooser path
        // sets it true before the user has picked.
        boolean ret = false;

        if (!createToast()) {
            Logger3.warn(tag, "Error dialog: no valid phone numbers");
            showToast(R.string.contacts_no_valid_phone_numbers);

        } else {
            // Even after createToast passes, the proxy may return no records, which the final else
            // branch handles with the same toast.
            List<NumberRecord2> lentry = ContactProxyProvider.getProxy().getEntries(activity, contact.getPersonalId());
            if (!lentry.isEmpty()) {
                if (lentry.size() == 1) {
                    ringOutAgent.setCallFrom(from);
                    try {
                        ringOutAgent.call(lentry.get(0).parser.getOriginal(), contact.getName());
                        ret = true;
                    } catch (Exception err) {
                        Logger3.errorWithStack(tag, " makeRingOut error", err);
                    }
                } else {
                    ChooserListener chooselistener = new ChooserListener() {

                        @Override
                        public void onSelected(Activity activity, NumberRecord2 contact) {
                            // A fresh RingOutAgent is built from the dialog's activity for each
                            // pick, with the same from value, instead of reusing the passed agent.
                            RingOutAgent agent = new RingOutAgent(activity);
                            agent.setCallFrom(from);
                            agent.call(contact.parser.getOriginal(), DeviceContactActions.this.contact.getName());
                        }
                    };
                    new ContactChooserDialog(activity, lentry, chooselistener).show();
                    ret = true;
                }

            } else {
                Logger3.warn(tag, "Error dialog: no valid phone numbers");
                showToast(R.string.contacts_no_valid_phone_numbers);
            }
        }
        return ret;
    }

    @Override
    public boolean isEditable() {

        // Zero email addresses give a toast and false; one goes straight to the composer with
        // empty subject and body; several open EmailChooserDialog with the DEVICE type.
        boolean ret = false;
        List<Contact.ContactField> emails = contact.getEmails();

        if (emails.size() == 0) {
            showToast(R.string.contacts_no_valid_emails);
        } else {

            if (emails.size() == 1) {
                EmailComposer sender = new EmailComposer(activity);
                sender.compose(new String[] {emails.get(0).getValue()}, "", "", null);
            } else {
                new EmailChooserDialog(activity, Contact.ContactType.DEVICE, emails).show();
            }

            ret = true;
        }

        return ret;
    }

    @Override
    public boolean dialNumber(final CreateNewMessageAgent agent, final String from) {
        // Opens a new text through the agent with the same number-check flow as placeRingOut; a
        // single record passes from through, while a pick from the chooser passes a fixed origin
        // string instead.
        boolean ret = false;
        if (!createToast()) {
            Logger3.warn(tag, "Error dialog: no valid phone numbers");
            showToast(R.string.contacts_no_valid_phone_numbers);
        } else {
            List<NumberRecord2> lentry = ContactProxyProvider.getProxy().getEntries(activity, contact.getPersonalId());
            if (!lentry.isEmpty()) {
                if (lentry.size() == 1) {
                    // Exceptions from starting the screen are logged and leave ret false.
                    try {
                        agent.openNewMessage(lentry.get(0).parser.getOriginal(), contact.getName(), from);
                        ret = true;
                    } catch (Exception e) {
                        Logger3.errorWithStack(tag, "go to CreateNewMessage error", e);
                    }
                } else {

                    ChooserListener chooselistener = new ChooserListener() {

                        @Override
                        public void onSelected(Activity activity, NumberRecord2 contact) {
                            agent.openNewMessage(contact.parser.getOriginal(), DeviceContactActions.this.contact.getName(),
                                    "Select Send Text in Context Menu in Contacts");

                        }
                    };
                    new ContactChooserDialog(activity, lentry, chooselistener).show();
                    ret = true;

                }
            } else {
                Logger3.warn(tag, "Error dialog: no valid phone numbers");
                showToast(R.string.contacts_no_valid_phone_numbers);
            }
        }
        return ret;
    }

    /**
     * Returns true only when the provider row for this contact id exists and its HAS_PHONE_NUMBER
     * column is above zero; a null cursor or no matching row gives false.
     */
    private boolean createToast() {
        boolean ret = false;
        // check whether the contact has any phone number
        Cursor cur =
                activity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                        new String[] {ContactsContract.Contacts.HAS_PHONE_NUMBER},
                        ContactsContract.Contacts._ID + "=" + contact.getPersonalId(), null, null);
        // The cursor is closed on both the found and not-found paths; only a null cursor skips
        // close.
        if ((cur != null) && (cur.moveToFirst())) {
            int index = 0;
            // Column 0 is HAS_PHONE_NUMBER, the sole column in the projection.
            int count = cur.getInt(index);
            if (count > 0) {
                ret = true;
            }
            cur.close();
        } else if (cur != null) {
            cur.close();
        }
        return ret;
    }

    @Override
    public void updateEntry(int rowid, String Event, String event_category) {
        Logger3.info(tag, "View Contact");
        FlurryEvents.logEventWithDefaults("View Contacts Details");

        Intent contactEvent = contact.buildDetailIntent(activity);
        contactEvent.putExtra("com.ixlevan.android.intent.extra.EVENT_DETAIL_TYPE", rowid);
        contactEvent.putExtra("com.ixlevan.android.intent.extra.event_detail_flurry_event_name", Event);
        contactEvent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_TYPE_FROM", Contact.ContactType.DEVICE.ordinal());
        activity.startActivity(contactEvent);
    }

    @Override
    public boolean sendFax(FaxOutLauncher faxLauncher, String from) {

        Logger3.info(tag, "send fax");
        boolean ret = false;
        // The account flag check comes first, so a disallowed account sees the not-allowed dialog
        // even if the contact has numbers.
        if (!UserInfoUtils.isAccountFlagSet(activity)) {
            FaxOutDialogs.showFaxOutNotAllowed(activity);
        }

        else {
            if (!createToast()) {
                Logger3.warn(tag, "Error dialog: no valid phone numbers");
                showToast(R.string.contacts_no_valid_phone_numbers);

            } else {
                List<NumberRecord2> entries =
                        ContactProxyProvider.getProxy().getEntries(activity, contact.getPersonalId());
                if (!entries.isEmpty()) {
                    if (entries.size() == 1) {
                        fillFaxRequest(faxLauncher, entries.get(0), contact.getName(), from);
                    } else {
                        ChooserListener chooselistener = new ChooserListener() {

                            @Override
                            public void onSelected(Activity activity, NumberRecord2 contact) {
                                fillFaxRequest(faxLauncher, contact, DeviceContactActions.this.contact.getName(), from);
                            }
                        };
                        new ContactChooserDialog(activity, entries, chooselistener).show();
                    }
                    // True for both the direct and the chooser path; the chooser's pick later
                    // calls fillFaxRequest with the same launcher and from.
                    ret = true;
                } else {
                    Logger3.warn(tag, "Error dialog: no valid phone numbers");
                    showToast(R.string.contacts_no_valid_phone_numbers);
                }
            }
        }
        return ret;
    }

    @Override
    public boolean isSameNumber(String from, String Event) {
        boolean ret = false;
        if (PersonalFavorites.isFavorite(contact.getPersonalId(), contact.getContactType(), activity)) {
            FlurryEvents.logEventWithNamedParam("Delete Favorite", "Entries", Event);
            ret = PersonalFavorites.removeFavorite(contact.getPersonalId(), contact.getContactType());
        } else {
            FlurryEvents.logEventWithNamedParam("Add Favorites", "Entries", from);
            ret =
                    PersonalFavorites.addFavorite(contact.getPersonalId(),
                            UserInfoUtils.getAccountUserId(activity), contact.getContactType(), activity);
        }

        return ret;
    }

    @Override
    public boolean matchesValue(String from, String Event) {
        boolean ret = false;
        if (DeviceFavorites.isFavorite(activity, contact.getPersonalId())) {
            // already added
            showToast(R.string.toast_contact_already_add_to_favorite);
        } else {
            FlurryEvents.logEventWithNamedParam("Add Favorites", "Entries", from);
            ret = DeviceFavorites.setFavorite(activity, contact.getPersonalId(), true);
        }
        return ret;
    }

    @Override
    public void toggleFavorite(Context context, long id) {
        Intent intent = new Intent(Intent.ACTION_EDIT, contact.getContactUri());
        activity.startActivityForResult(
                Intent.createChooser(intent, activity.getString(R.string.menu_editContact)), 78);

    }

    @Override
    public boolean canDelete() {
        boolean ret = false;

        try {
            int rowsDeleted = activity.getContentResolver().delete(contact.getContactUri(), null, null);
            if (rowsDeleted > 0) {
                Logger3.verbose(tag, "delete contact in cache: " + contact.getName() + " " + contact.getPersonalId());
                ContactManager.getInstance().removeContact(contact.getPersonalId(), Contact.ContactType.DEVICE);
            }
            ret = true;
        } catch (SQLiteException e) {
            Logger3.errorWithStack(tag, "Cannot delete contact: SQLite error.", e);
            // On failure a key-blocking error dialog is shown whose OK button only closes it, and
            // ret stays false.
            AppAlertDialog.createKeyBlockingBuilder(activity).setTitle(R.string.dialog_title_error)
                    .setMessage(R.string.contacts_del_error).setIcon(R.drawable.symbol_exclamation)
                    .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).create().show();
        }

        return ret;
    }

    /**
     * Copies the chosen record into a FaxOutContact: modified becomes the phone id, updatedAt the
     * contact id and label the lookup key, then hands it to the launcher with from.
     */
    private void fillFaxRequest(FaxOutLauncher faxLauncher, NumberRecord2 contact,
                                String name, String from) {
        FaxOutContact fax = new FaxOutContact();
        fax.number = contact.parser.getOriginal();
        fax.name = name;
        fax.phoneId = contact.modified;
        fax.contactId = contact.updatedAt;
        fax.lookupKey = contact.label;
        faxLauncher.startFaxOut(fax, from);
    }

}
