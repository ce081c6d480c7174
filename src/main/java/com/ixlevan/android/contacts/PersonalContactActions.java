/*
 * Carries out user actions on one cloud personal contact from an activity: ring-out calls, new
 * text messages, faxes, email, favorites, the detail and edit screens, and deletion. The
 * phone-number actions share one pattern. With no numbers they toast and return false, with one
 * number they act at once, and with several they open ContactChooserDialog, whose listener acts on
 * the picked number later. In that last case the method returns true once the dialog is shown,
 * before any action has run.
 */
package com.ixlevan.android.contacts;

import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.NumberRecord2;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.Contact.ContactType;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.contacts.device.ContactStore;
import com.ixlevan.android.contacts.device.PersonalContact;
import com.ixlevan.android.faxout.FaxOutContact;
import com.ixlevan.android.faxout.FaxOutDialogs;
import com.ixlevan.android.faxout.FaxOutLauncher;
import com.ixlevan.android.provider.DatabaseTables;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.EmailComposer;
import com.ixlevan.android.utils.UserInfoUtils;

import java.util.List;

public class PersonalContactActions extends ContactActionHandler<PersonalContact> {
    public PersonalContactActions(PersonalContact contact, Activity activity) {
        super(contact, activity);
    }

    @Override
    public boolean placeRingOut(final RingOutAgent agent, final String from) {
        Logger3.info(tag, "call");
        List<NumberRecord2> entries = contact.getPhoneNumbers(activity);

        if (entries.isEmpty()) {
            Logger3.warn(tag, "Error dialog: no valid phone numbers");
            showToast(R.string.contacts_no_valid_phone_numbers);
            return false;
        }

        if (entries.size() == 1) {
            agent.setCallFrom(from);
            try {
                // Exceptions here are logged and turn into false; the chooser path below is
                // outside this try, so its failures are not caught by this method.
                agent.call(entries.get(0).parser.getOriginal(), contact.getDisplayName());
            } catch (Exception e) {
                Logger3.errorWithStack(tag, " makeRingOut error", e);
                return false;
            }
        } else {
            ContactChooserDialog.ChooserListener listener = new ContactChooserDialog.ChooserListener() {
                @Override
                public void onSelected(Activity activity, NumberRecord2 entry) {
                    // Builds a fresh RingOutAgent from the dialog's activity instead of reusing
                    // agent, carrying over only the from value.
                    RingOutAgent ringOutAdapter = new RingOutAgent(activity);
                    ringOutAdapter.setCallFrom(from);
                    ringOutAdapter.call(entry.parser.getOriginal(), contact.getDisplayName());
                }
            };
            new ContactChooserDialog(activity, entries, listener).show();
        }
        return true;
    }

    @Override
    public boolean isEditable() {
        // Opens an email to the contact: with no email fields it toasts and returns false, with
        // one field it composes straight to that address, and with several it opens
        // EmailChooserDialog for CLOUD_PERSONAL.
        List<Contact.ContactField> fields = contact.getEmailFields();
        if (fields.size() == 0) {
            showToast(R.string.contacts_no_valid_emails);
            return false;
        }

        if (fields.size() == 1) {
            EmailComposer emailComposer = new EmailComposer(activity);
            emailComposer.compose(new String[]{fields.get(0).getValue()}, "", "", null);
        } else {
            new EmailChooserDialog(activity, Contact.ContactType.CLOUD_PERSONAL, fields).show();
        }
        return true;
    }

    @Override
    public boolean dialNumber(final CreateNewMessageAgent messageAgent, final String from) {
        // Opens a new message to the contact's number through messageAgent, following the shared
        // pattern for no, one or several numbers.
        List<NumberRecord2> entries = contact.getPhoneNumbers(activity);

        if (entries.isEmpty()) {
            Logger3.warn(tag, "Error dialog: no valid phone numbers");
            showToast(R.string.contacts_no_valid_phone_numbers);
            return false;
        }

        if (entries.size() == 1) {
            try {
                messageAgent.openNewMessage(entries.get(0).parser.getOriginal(), contact.getDisplayName(), from);
            } catch (Exception e) {
                Logger3.errorWithStack(tag, "go to CreateNewMessage error", e);
                return false;
            }
        } else {
            ContactChooserDialog.ChooserListener listener = new ContactChooserDialog.ChooserListener() {
                @Override
                public void onSelected(Activity activity, NumberRecord2 entry) {
                    messageAgent.openNewMessage(entry.parser.getOriginal(),
                                            contact.getDisplayName(),
                                            "Select Send Text in Context Menu in Contacts");
                }
            };
            new ContactChooserDialog(activity, entries, listener).show();
        }

        return true;
    }


    @Override
    public void updateEntry(int eventDetailType, String flurryEventName, String logType) {
        Logger3.info(tag, "View Contact");
        FlurryEvents.logEventWithDefaults("View Contacts Details");
        Intent i = contact.createDetailIntent(activity);
        i.putExtra("com.ixlevan.android.intent.extra.EVENT_DETAIL_TYPE", eventDetailType);
        i.putExtra("com.ixlevan.android.intent.extra.event_detail_flurry_event_name", flurryEventName);
        // The contact type travels as an enum ordinal, so the receiving screen must decode it
        // through ContactType's ordering; reordering that enum changes the value sent.
        i.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_TYPE_FROM", ContactType.CLOUD_PERSONAL.ordinal());
        activity.startActivity(i);
    }

    @Override
    public boolean sendFax(final FaxOutLauncher launcher, final String source) {
        Logger3.info(tag, "send fax");

        // The account flag is checked before numbers are read, so a blocked account sees the
        // not-allowed dialog even when the contact has no numbers.
        if (!UserInfoUtils.isAccountFlagSet(activity))     {
            FaxOutDialogs.showFaxOutNotAllowed(activity);
            return false;
        }
        List<NumberRecord2> entries = contact.getPhoneNumbers(activity);

        if (entries.isEmpty()) {
            Logger3.warn(tag, "Error dialog: no valid phone numbers");
            showToast(R.string.contacts_no_valid_phone_numbers);
            return false;
        }

        if (entries.size() == 1) {
            sendFaxToNumber(launcher, entries.get(0), contact.getDisplayName(), source);
        } else {
            ContactChooserDialog.ChooserListener listener = new ContactChooserDialog.ChooserListener() {
                @Override
                public void onSelected(Activity activity, NumberRecord2 entry) {
                    sendFaxToNumber(launcher, entry, contact.getDisplayName(), source);
                }
            };
            new ContactChooserDialog(activity, entries, listener).show();
        }

        return true;
    }

    @Override
    public boolean isSameNumber(final String flurryAdd, final String falrryDel) {
        // Toggles the favorite state: it reads the current state, writes its opposite, and logs
        // only if the write succeeded. Example: a current favorite becomes a non-favorite and logs
        // Delete Favorite with falrryDel, while a non-favorite becomes one and logs Add Favorites
        // with flurryAdd.
        boolean isFavorite = ContactStore.isFavorite(activity, contact.getId());
        boolean favoriteResult = ContactStore.setFavorite(activity, contact.getId(), !isFavorite);

        if (favoriteResult) {
            if (isFavorite) {
                FlurryEvents.logEventWithNamedParam("Delete Favorite", "Entries", falrryDel);
            } else {
                FlurryEvents.logEventWithNamedParam("Add Favorites", "Entries", flurryAdd);

            }
        }
        return favoriteResult;
    }

    @Override
    public boolean matchesValue(String flurryAdd, String falrryDel) {
        // Only adds: an existing favorite toasts and returns false without writing.
        if (ContactStore.isFavorite(activity, contact.getId())) {
            showToast(R.string.toast_contact_already_add_to_favorite);
            return false;
        } else {
            // The Add Favorites event is logged before setFavorite runs, so it is recorded even
            // when that write returns false.
            FlurryEvents.logEventWithNamedParam("Add Favorites", "Entries", flurryAdd);
        }

        boolean favoriteResult = ContactStore.setFavorite(activity, contact.getId(), true);

        return favoriteResult;
    }

    @Override
    public void toggleFavorite(Context context, long id) {
        Logger3.info(tag, "Edit");
        // Opens the editor for the id argument, not for this handler's contact.
        ContactEditActivity.launch(context, id);
    }

    @Override
    public boolean canDelete() {
        // Deletion runs in this order: the row is marked Deleted, the contact is removed from
        // ContactManager under CLOUD_PERSONAL, and then CloudContactSyncService is started with
        // 101. The method returns true whatever those calls do.
        ContactStore.markSyncState(contact.getId(), DatabaseTables.SyncState.Deleted);
        ContactManager.getInstance().removeContact(contact.getId(), ContactType.CLOUD_PERSONAL);
        CloudContactSyncService.start(activity, 101);
        return true;
    }

    private void sendFaxToNumber(FaxOutLauncher launcher, NumberRecord2 entry, String name, String source) {
        // The local FaxOutContact named contact shadows the handler's contact field, which is why
        // the display name arrives as the name parameter.
        FaxOutContact contact = new FaxOutContact();
        contact.number = entry.parser.getOriginal();
        contact.name = name;
        // Fields are copied across as written: modified into phoneId, updatedAt into contactId and
        // label into lookupKey.
        contact.phoneId = entry.modified;
        contact.contactId = entry.updatedAt;
        contact.lookupKey = entry.label;
        launcher.startFaxOut(contact, source);
    }
}
