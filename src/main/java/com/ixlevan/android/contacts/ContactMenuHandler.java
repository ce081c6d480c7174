/*
 * Carries out context-menu actions for a company-directory contact on behalf of an Activity. The
 * actions are calling through a RingOutAgent, composing an email, opening a text message, opening
 * the detail screen, checking fax permission and changing favorites. The contact and activity
 * given to the ContactActionHandler constructor are shared by every action. Each override performs
 * one fixed action, described on that method, and most log an analytics event before acting.
 */
package com.ixlevan.android.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.account.store.AccountDataStore;
import com.ixlevan.android.contacts.device.CompanyContact;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.PersonalFavorites2;
import com.ixlevan.android.faxout.FaxOutDialogs;
import com.ixlevan.android.faxout.FaxOutLauncher;
import com.ixlevan.android.model.account.FederatedAccount;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.EmailComposer;
import com.ixlevan.android.utils.UserInfoUtils;

public class ContactMenuHandler extends ContactActionHandler<CompanyContact> {

    public ContactMenuHandler(CompanyContact contact, Activity activity) {
        super(contact, activity);
    }

    /**
     * Paging-only extensions are dialed as "*84*" plus the extension, with a paging analytics
     * event chosen from callFrom; an unrecognised callFrom logs none. Other contacts are dialed by
     * extension. When that pin appears more than once in the extension table and the contact has a
     * federated account id, the extension is prefixed with the account's main number and a star,
     * e.g. "5550100*101", the form that matchContact splits back apart. Returns true in both
     * branches.
     */
    @Override public boolean placeRingOut(RingOutAgent agent, String callFrom) {
        Logger3.info(tag,"call");
        agent.setCallFrom(callFrom);
        if (ContactUtils.isPagingOnly(contact.getExtensionType())) {
            if ("Select Call in Context Menu of Contacts".equals(callFrom)) {
                FlurryEvents.logPagingCall("Long Press Contact from Contacts Screen");
            }
            else if ("Select Call in Context Menu of Favorites".equals(callFrom)) {
                FlurryEvents.logPagingCall("Long Press Contact from Favorites");
            }
            else if ("Tap Call Icon in Favorites Screen".equals(callFrom)) {
                FlurryEvents.logPagingCall("Favorites");
            }
            agent.call("*84*" + contact.getExtension(), contact.getDisplayName());
        }
        else {
            String mailboxId = contact.getFederatedAccountId();
            String extension = contact.getExtension();
            boolean needMatchRegion = ExtensionPickerDialog.hasDuplicatePin(activity, extension) && !TextUtils.isEmpty(mailboxId);
            if (needMatchRegion) {
                FederatedAccount acctItem = AccountDataStore.getFederatedAccount(activity, mailboxId);
                if(acctItem != null && acctItem.getMainNumber() != null){
                    extension = acctItem.getMainNumber().getPhoneNumber() + "*" + extension;
                }
            }
            agent.call(extension, contact.getDisplayName());
        }
        return true;
    }

    /**
     * Opens an email composer addressed to the contact's email with empty subject and body, then
     * returns true.
     */
    @Override public boolean isEditable() {
        Logger3.info(tag,"send email");
        new EmailComposer(activity).compose(new String[]{contact.getEmailAddress(activity)}, "", "", null);
        return true;
    }

    /**
     * Opens a new text message to the contact's extension, passing textMethodHead through
     * unchanged, and returns true.
     */
    @Override public boolean dialNumber(CreateNewMessageAgent dialNumberAgent, String textMethodHead) {
        Logger3.info(tag,"send text");
        dialNumberAgent.openNewMessage(contact.getExtension(), contact.getDisplayName(), textMethodHead);
        return true;
    }

    /**
     * Opens the contact's detail screen with extras holding the detail type, the analytics source
     * name, the CLOUD_COMPANY ordinal as the contact type and companyContactType.
     */
    @Override public void updateEntry(int detailType, String flurrySourceName, String companyContactType) {
        Logger3.info(tag,"View Contact");
        FlurryEvents.logEventWithDefaults("View Contacts Details");
        Intent eventIntent = contact.buildDetailIntent(activity);
        eventIntent.putExtra("com.ixlevan.android.intent.extra.EVENT_DETAIL_TYPE", detailType);
        eventIntent.putExtra("com.ixlevan.android.intent.extra.event_detail_flurry_event_name", flurrySourceName);
        eventIntent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_TYPE_FROM", Contact.ContactType.CLOUD_COMPANY.ordinal());
        eventIntent.putExtra("com.ixlevan.android.intent.extra.EVENT_DETAIL_COMPANY_TYPE_FROM", companyContactType);
        activity.startActivity(eventIntent);
    }

    /**
     * Sends nothing itself. It shows the fax-out alert and returns true when the account flag
     * checked by UserInfoUtils is set, and otherwise shows the not-allowed dialog and returns
     * false.
     */
    @Override public boolean sendFax(FaxOutLauncher launcher, String callFrom) {
        Logger3.info(tag,"send fax");
        if (UserInfoUtils.isAccountFlagSet(activity)) {
            FaxOutDialogs.showFaxOutAlert(activity);
            return true;
        }
        else {
            FaxOutDialogs.showFaxOutNotAllowed(activity);
            return false;
        }
    }

    /**
     * Company contacts always report that they cannot be deleted from this menu.
     */
    @Override public boolean canDelete() {
        return false;
    }

    /**
     * Does nothing for company contacts.
     */
    @Override public void toggleFavorite(Context context, long favorite) {
    }

    /**
     * Toggles the favorite state, keyed by contact id together with federated account id. A
     * contact that is not yet a favorite is added with addedFrom logged; otherwise it is removed
     * with removedFrom logged. Returns setFavorite's result.
     */
    @Override public boolean isSameNumber(String addedFrom, String removedFrom) {
        if (!PersonalFavorites2.isFavorite(activity, contact.getId())) {
            Logger3.info(tag,"User: Extension: Set as Favorite");
            FlurryEvents.logEventWithNamedParam("Add Favorites", "Entries", addedFrom);
            return PersonalFavorites2.setFavorite(activity, contact.getId(),
                    contact.getFederatedAccountId(), true);
        }
        else {
            Logger3.info(tag,"User: Extension: UnSet as Favorite");
            FlurryEvents.logEventWithNamedParam("Delete Favorite", "Entries", removedFrom);
            return PersonalFavorites2.setFavorite(activity, contact.getId(),
                contact.getFederatedAccountId(), false);
        }
}

    /**
     * Only adds, never removes. An existing favorite shows a toast and returns false without
     * logging.
     */
    @Override public boolean matchesValue(String addedFrom, String removedFrom) {
        if (PersonalFavorites2.isFavorite(activity, contact.getId())) {
            showToast(R.string.toast_contact_already_add_to_favorite);
            return false;
        }
        else {
            FlurryEvents.logEventWithNamedParam("Add Favorites", "Entries", addedFrom);

            return PersonalFavorites2.setFavorite(activity, contact.getId(),
                    contact.getFederatedAccountId(), true);
        }
    }
}
