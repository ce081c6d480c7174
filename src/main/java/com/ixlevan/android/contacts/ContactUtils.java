/*
 * Builds and renders the detail rows of a company extension contact. loadEntries reads the first
 * cursor row and the stored phone numbers into a sparse array of item lists keyed by EntrySection
 * ordinal. getEntry and countEntries walk that array in section order as one flat list.
 * bindContactDetails then inflates one row per entry, wires up call, message, email, map, copy and
 * favorite actions, and returns a bit flag describing what it showed. Calls go through startCall,
 * whose behaviour depends on the account kind, and favorite toggles are logged to analytics with a
 * label chosen by the screen source.
 */
package com.ixlevan.android.contacts;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.ContactListAdapter.ContactItem;
import com.ixlevan.android.contacts.device.CompanyContact;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.PersonalFavorites2;
import com.ixlevan.android.phonenumbers.PhoneNumberDataStore;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.eventdetail.CommonEventDetailActivity;
import com.ixlevan.android.eventdetail.EventDetailModel;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.status.ConnectivityChecker;
import com.ixlevan.android.utils.EmailComposer;
import com.ixlevan.android.utils.InstallUtils;
import com.ixlevan.android.utils.PhoneNumberUtils2;
import com.ixlevan.android.utils.UserInfoUtils;
import com.ixlevan.android.utils.ui.widget.RCMCopyPopupWindow;
import com.ixlevan.phoneparser.PhoneParser;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class ContactUtils {

    /**
     * Replaces any list the section already held with a one-item list, so a second call for the
     * same section keeps only the newer item.
     */
    private static void addEntry(SparseArray<ArrayList<ContactItem>> contactRows, ContactItem contactItem, EntrySection entrySection) {
        ArrayList<ContactItem> items = new ArrayList<ContactItem>();
        items.add(contactItem);
        contactRows.put(entrySection.ordinal(), items);
    }

    // Item types: 1 extension, 2 direct number, 3 email, 4 address, 15 contact phone, 16 mobile phone
    public static void loadEntries(Context context, Cursor cursor, SparseArray<ArrayList<ContactItem>> contactRows) {
        if (contactRows != null) {
            contactRows.clear();
            if (cursor.moveToFirst()) {
                // This row id becomes contactId for the items built below. Combined with the
                // current mailbox id, it also forms the photo URI shared by the extension, number
                // and email items.
                long contactId = cursor.getLong(cursor.getColumnIndex("_id"));

                Uri contactUri = UriHelper.buildProviderUriForMailboxWithId("extensions", UserSettings.getInstanceFor(context).getCurrentMailboxId(),
                        contactId);

                ContactItem ci = new ContactItem();
                ci.phoneId = context.getString(R.string.ExtView_itemExtension);
                // The extension pin fills both the shown value and the label of the first item.
                ci.displayName = cursor.getString(cursor.getColumnIndex("pin"));
                ci.label = cursor.getString(cursor.getColumnIndex("pin"));
                ci.contactId = contactId;
                ci.photoUri = contactUri;
                ci.type = 1;

                // The rest_type value is kept in number. bindContactDetails passes it to
                // isPagingOnly to switch the call button to paging and to hide messaging.
                String ouseType = cursor.getString(cursor.getColumnIndex("rest_type"));

                ci.number = ouseType;

                addEntry(contactRows, ci, EntrySection.Phone);

                // Loads the numbers stored for the extension's mailbox. Empty numbers are skipped,
                // and usage types other than the three matched ones are dropped. Matching ignores
                // case: usageType "directnumber" with type "faxonly" gives a direct-fax item of
                // type 2.
                List<PhoneNumberDataStore.PhoneNumberRecord> dids = PhoneNumberDataStore.loadPhoneNumbers(context, cursor.getLong(cursor.getColumnIndex("ext_mailboxId")));
                ArrayList<ContactItem> directNumbers = new ArrayList<ContactItem>();
                for (PhoneNumberDataStore.PhoneNumberRecord phoneNumber : dids) {
                    if (!StringUtils.isEmpty(phoneNumber.phoneNumber)) {
                        ci = new ContactItem();
                        ci.displayName = phoneNumber.phoneNumber;
                        ci.label = PhoneParserProvider.formatLocalCanonical(phoneNumber.phoneNumber);
                        ci.contactId = contactId;
                        ci.photoUri = contactUri;
                        if (NumberType.DirectNumber.name().equalsIgnoreCase(phoneNumber.usageType)) {
                            if (CallMediaType.FaxOnly.name().equalsIgnoreCase(phoneNumber.type)) {
                                ci.phoneId = context.getResources().getString(R.string.direct_fax);
                            } else {
                                ci.phoneId = context.getResources().getString(R.string.direct_number);
                            }
                            ci.type = 2;
                            directNumbers.add(ci);
                        } else if (NumberType.MobileNumber.name().equalsIgnoreCase(phoneNumber.usageType)) {
                            ci.phoneId = context.getResources().getString(R.string.mobile_number);
                            ci.type = 16;
                            addEntry(contactRows, ci, EntrySection.MobilePhoneNumber);
                        } else if (NumberType.ContactNumber.name().equalsIgnoreCase(phoneNumber.usageType)) {
                            ci.phoneId = context.getResources().getString(R.string.contact_phone);
                            ci.type = 15;
                            addEntry(contactRows, ci, EntrySection.ContactPhoneNumber);
                        }
                    }
                }
                // DID is put only when it has items, so a contact without direct numbers adds
                // nothing to countEntries.
                if (directNumbers.size() > 0) {
                    contactRows.put(EntrySection.DID.ordinal(), directNumbers);
                }

                String email = cursor.getString(cursor.getColumnIndex("email"));
                // A null or whitespace-only email adds no item.
                if (email != null && email.trim().length() > 0) {
                    ci = new ContactItem();
                    ci.contactId = contactId;
                    ci.photoUri = contactUri;
                    ci.sortOrder = 10;
                    ci.type = 3;
                    ci.phoneId = context.getString(R.string.ExtView_itemEmail);
                    ci.displayName = email;
                    addEntry(contactRows, ci, EntrySection.Email);
                }

                // Address
                ArrayList<String> streetStrings = new ArrayList<String>();

                // Parts are collected in this fixed order, with nulls and blank values skipped.
                addTrimmed(cursor.getString(cursor.getColumnIndex("addressLine1")), streetStrings);
                addTrimmed(cursor.getString(cursor.getColumnIndex("addressLine2")), streetStrings);
                addTrimmed(cursor.getString(cursor.getColumnIndex("city")), streetStrings);
                addTrimmed(cursor.getString(cursor.getColumnIndex("state")), streetStrings);
                addTrimmed(cursor.getString(cursor.getColumnIndex("zipCode")), streetStrings);
                addTrimmed(cursor.getString(cursor.getColumnIndex("country")), streetStrings);

                int streetStringsSize = streetStrings.size();

                // Joins the parts with ", ". For example, addressLine1 "1 Main St", city "
                // Springfield " and country "US", with the other columns null, give "1 Main St,
                // Springfield, US".
                if (streetStringsSize > 0) {
                    StringBuilder address = new StringBuilder();

                    if (streetStringsSize == 1) {
                        address.append(streetStrings.get(0));
                    } else {
                        int last = streetStringsSize - 1;
                        for (int i = 0; i < last; ++i) {
                            address.append(streetStrings.get(i));
                            address.append(", ");
                        }
                        address.append(streetStrings.get(last));
                    }

                    // Unlike the other items, the address item carries no contactId or photo URI.
                    ci = new ContactItem();
                    ci.phoneId = context.getString(R.string.ExtView_itemAddress);
                    ci.displayName = address.toString();
                    ci.sortOrder = 10;
                    ci.type = 4;
                    addEntry(contactRows, ci, EntrySection.Postal);
                }
            }
        }
    }

    /**
     * Keeps the trimmed text only when it is non-empty; null is ignored.
     */
    private static void addTrimmed(String string, ArrayList<String> strings) {
        if (string != null) {
            string = string.trim();
            if (string.length() > 0) {
                strings.add(string);
            }
        }
    }

    /**
     * Fills the first row's type and value text and sets the favorite icon from the mailbox id in
     * the cursor. An error while reading the cursor is logged and leaves the icon and
     * accessibility delegate unset, but the click handler below is still attached.
     */
    private static void bindFavorite(final Context context,
                                     final ImageButton favoriteBtn,
                                     final TextView typeTextView,
                                     final TextView nameTextView,
                                     final ContactItem contactItem,
                                     final Cursor cursor,
                                     final Uri extensionUri,
                                     final int source) {
        typeTextView.setText(contactItem.phoneId);
        nameTextView.setText(contactItem.displayName);

        try {
            final long mailboxId = cursor.getLong(cursor.getColumnIndex("ext_mailboxId"));
            if (PersonalFavorites2.isFavorite(context, mailboxId)) {
                favoriteBtn.setImageResource(R.drawable.contact_detail_fav_yes_selector);
            } else {
                favoriteBtn.setImageResource(R.drawable.contact_detail_fav_no_selector);
            }
            // The content description is recomputed each time the button gains accessibility
            // focus, so it follows the current favorite state after toggles.
            View.AccessibilityDelegate accessibilityDelegate = new View.AccessibilityDelegate() {
                @Override
                public void sendAccessibilityEvent(View host, int eventType) {
                    if (eventType == AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED) {
                        host.setContentDescription(PersonalFavorites2.isFavorite(context, mailboxId) ?
                                context.getString(R.string.accessibility_remove_from_favorite) :
                                context.getString(R.string.accessibility_add_to_favorite));
                    }
                    super.sendAccessibilityEvent(host, eventType);
                }
            };
            favoriteBtn.setAccessibilityDelegate(accessibilityDelegate);
        } catch (Exception e) {
            Logger3.info("[RC]ContactUtils", e.toString());
        }
        com.appdynamics.eumagent.runtime.g.a(favoriteBtn, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    ReleaseLogger.info("[RC]ContactUtils", "User: Toggle favorite");
                    // The cursor is requeried before it is read, so the toggle acts on current
                    // data; if it comes back empty, nothing changes. A missing federated account
                    // id falls back to the signed-in user's account id.
                    cursor.requery();
                    if (cursor.moveToFirst()) {
                        final long mailboxId = cursor.getLong(cursor.getColumnIndex("ext_mailboxId"));
                        String accountId = cursor.getString(cursor.getColumnIndex("FederatedAccountId"));
                        if (TextUtils.isEmpty(accountId)) {
                            accountId = UserInfoUtils.getAccountUserId(context);
                        }
                        // Removing a favorite always resets the icon, while adding one switches to
                        // the filled icon only when addFavorite reports success. Both paths log an
                        // analytics event.
                        if (PersonalFavorites.isFavorite(mailboxId, Contact.ContactType.CLOUD_COMPANY, context)) {
                            PersonalFavorites.removeFavorite(mailboxId, Contact.ContactType.CLOUD_COMPANY);
                            ((ImageButton) v).setImageResource(R.drawable.contact_detail_fav_no_selector);
                            trackDeleteFavorite(source);
                        } else {
                            if (PersonalFavorites.addFavorite(mailboxId, accountId, Contact.ContactType.CLOUD_COMPANY, context)) {
                                ((ImageButton) v).setImageResource(R.drawable.contact_detail_fav_yes_selector);
                            }
                            trackAddFavorite(source);
                        }
                    }
                } catch (Throwable e) {
                    Logger3.errorWithStack("[RC]ContactUtils", "onClick(view) set favorite failed: ", e);
                }
            }
        });
    }

    /**
     * The source code picks the event label: 1 Messages, 2 Call Log, 3 Outbox, 7 Favorites, and 4
     * or any other value Contacts.
     */
    private static void trackAddFavorite(int source) {
        String paras = "Add Favorites in Contact Info of Contacts";
        switch (source) {
            case 1:
                paras = "Add Favorites in Contact Info of Messages";
                break;
            case 2:
                paras = "Add Favorites in Contact Info of Call Log";
                break;
            case 3:
                paras = "Add Favorites in Contact Info of Outbox";
                break;
            case 4:
                paras = "Add Favorites in Contact Info of Contacts";
                break;
            case 7:
                paras = "Add Favorites in Contact Info of Favorites";
                break;
        }
        FlurryEvents.logEventWithNamedParam("Add Favorites", "Entries", paras);
    }

    /**
     * Uses the same source-to-label mapping as trackAddFavorite, logged under the delete event
     * name.
     */
    private static void trackDeleteFavorite(int source) {
        String paras = "Delete Favorites in Contact Info of Contacts";
        switch (source) {
            case 1:
                paras = "Delete Favorites in Contact Info of Messages";
                break;
            case 2:
                paras = "Delete Favorites in Contact Info of Call Log";
                break;
            case 3:
                paras = "Delete Favorites in Contact Info of Outbox";
                break;
            case 4:
                paras = "Delete Favorites in Contact Info of Contacts";
                break;
            case 7:
                paras = "Delete Favorites in Contact Info of Favorites";
                break;
        }
        FlurryEvents.logEventWithNamedParam("Delete Favorite", "Entries", paras);
    }

    /**
     * Rebuilds contactDetailsLayout from item.contactRows and returns a flag. Bit 4 is always set,
     * bit 2 is set when any entry is not an email, and bit 1 is set when a phone-style row other
     * than the first is shown. Example: an extension plus one direct number gives 4, then 6, then
     * 7 for the second row; an extension plus an email returns 6.
     */
    public static int bindContactDetails(final Context context,
                                         final EventDetailModel.DetailData item,
                                         final TextView numberText,
                                         ViewGroup contactDetailsLayout,
                                         LayoutInflater layoutInflater,
                                         final RingOutAgent ringOutAgent,
                                         boolean highlightRecentViews,
                                         final int source,
                                         final ImageButton favoriteBtn,
                                         final String callerId) {
        int flag = 4;
        final SparseArray<ArrayList<ContactItem>> entries = item.contactRows;
        final Cursor cursor = item.cursor;
        final Uri extensionUri = item.uri;
        final String number = item.subtitle;
        final PhoneParser parser = PhoneParserProvider.createParser(number);
        int c = ContactUtils.countEntries(entries);
        // The number shown in numberText is captured once and passed to startCall as the caller's
        // own number for ring-out.
        final String text = numberText.getText().toString();
        boolean sameNumber = false;

        // Old rows are removed first so repeated binds don't stack up. With no entries the layout
        // is hidden; otherwise a single leading separator is added.
        contactDetailsLayout.removeAllViews();

        if (c == 0) {
            contactDetailsLayout.setVisibility(View.GONE);
        } else {
            contactDetailsLayout.setVisibility(View.VISIBLE);

            View separatorView = layoutInflater.inflate(R.layout.contacts_detail_separator, contactDetailsLayout, false);
            separatorView.setBackgroundResource(R.drawable.contact_item_divider);
            contactDetailsLayout.addView(separatorView);
        }

        for (int i = 0; i < c; ++i) {
            final ContactItem contactItem = ContactUtils.getEntry(entries, i);

            int type = contactItem != null ? contactItem.type : 0;

            if (type != 3) {
                flag |= 2;
            }

            final ViewGroup contactView;
            final ViewGroup touchedView;
            TextView nameTextView;
            // Email (3) and address (4) entries get a plain info row; every other type gets call
            // and message buttons.
            final boolean showPhoneIcon = contactItem.type != 3 && contactItem.type != 4;

            // The first entry, the extension when the Phone section is present, also drives the
            // favorite button and the paging variant of the call button.
            if (i == 0) {
                contactView = (ViewGroup) layoutInflater.inflate(R.layout.view_personal_contact_phone_item, null);
                touchedView = (ViewGroup) contactView.findViewById(R.id.detail_layout);
                final TextView typeTextView = (TextView) contactView.findViewById(R.id.type);
                nameTextView = (TextView) contactView.findViewById(R.id.value);
                final TextView recentLabel = (TextView) contactView.findViewById(R.id.recent_label);

                recentLabel.setVisibility(View.GONE);
                // Once one row has matched the event's number, sameNumber stops further matching,
                // so at most one row shows the recent label.
                if (!sameNumber) {
                    if (number != null) {
                        sameNumber = ContactMatcher.isSameNumber(parser.getE164(), contactItem.displayName);
                        if (highlightRecentViews && sameNumber) {
                            recentLabel.setVisibility(View.VISIBLE);
                        }
                    }
                }

                ImageView myMessageButton = (ImageView) contactView.findViewById(R.id.btn_send_message);
                // Messaging is hidden when there is no network connection or when the extension is
                // paging-only.
                if (!ConnectivityChecker.getInstance().hasNetworkConnection(context) || isPagingOnly(contactItem.number)) {
                    myMessageButton.setVisibility(View.GONE);
                }

                ImageView callButton = (ImageView) contactView.findViewById(R.id.btn_call);
                if (isPagingOnly(contactItem.number)) {
                    callButton.setImageResource(R.drawable.group_contact_list_page);
                    callButton.setContentDescription(context.getString(R.string.accessibility_paging_call));
                } else {
                    callButton.setImageResource(R.drawable.group_contact_list_call);
                    callButton.setContentDescription(context.getString(R.string.accessibility_call));
                }
                com.appdynamics.eumagent.runtime.g.a(myMessageButton, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String callAddress = contactItem.displayName;
                        CreateNewMessageAgent myAgent = new CreateNewMessageAgent((CommonEventDetailActivity)context);
                        myAgent.openNewMessage(callAddress, item.name, callerId);
                    }
                });
                com.appdynamics.eumagent.runtime.g.a(callButton, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A paging-only extension is called with the fixed prefix before its pin.
                        // Otherwise, if a main number is known and the pin is duplicated, the
                        // extension is dialed as main number, "*", pin: main 6505551234 and pin
                        // 101 give 6505551234*101.
                        if (isPagingOnly(contactItem.number)) {
                            FlurryEvents.logPagingCall("Contact Details");
                            startCall(context, ringOutAgent, text, "*84*" + contactItem.displayName);
                        } else {
                            String target = contactItem.displayName;
                            if (contactItem.type == 1) {
                                if (!TextUtils.isEmpty(item.mainNumber) && ExtensionPickerDialog.hasDuplicatePin(context, contactItem.displayName)) {
                                    target = item.mainNumber + "*" + contactItem.displayName;
                                }
                                startCall(context, ringOutAgent, text, target);
                            } else {
                                startCall(context, ringOutAgent, text, contactItem.displayName);
                            }
                        }

                    }
                });
                // Puts the type and value text into the first row and sets up the favorite button
                // for the same contact.
                bindFavorite(context, favoriteBtn, typeTextView, nameTextView, contactItem, cursor, extensionUri, source);
                // The spoken description joins the type, the recent label when it is visible, and
                // the value passed through spaceOutDigits.
                contactView.setContentDescription(
                        typeTextView.getText().toString() + (recentLabel.getVisibility() == View.VISIBLE ? " " + recentLabel.getText().toString() : "") + " " + PhoneNumberUtils2.spaceOutDigits(nameTextView.getText().toString()));
            } else if (showPhoneIcon) {
                flag |= 1;
                contactView = (ViewGroup) layoutInflater.inflate(R.layout.view_personal_contact_phone_item, null);
                touchedView = (ViewGroup) contactView.findViewById(R.id.detail_layout);

                TextView typeTextView = (TextView) contactView.findViewById(R.id.type);
                typeTextView.setText(contactItem.phoneId);

                nameTextView = (TextView) contactView.findViewById(R.id.value);

                TextView recentLabel = (TextView) contactView.findViewById(R.id.recent_label);
                recentLabel.setVisibility(View.GONE);
                if (!sameNumber) {
                    if (number != null) {
                        sameNumber = ContactMatcher.isSameNumber(parser.getE164(), contactItem.displayName);
                        if (highlightRecentViews && sameNumber && contactItem.type != 3 && contactItem.type != 4) {
                            recentLabel.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Later phone rows show the formatted label, while their call and message actions
                // use the raw displayName.
                nameTextView.setText(contactItem.label);

                ImageView myMessageButton = (ImageView) contactView.findViewById(R.id.btn_send_message);
                if (!ConnectivityChecker.getInstance().hasNetworkConnection(context)) {
                    myMessageButton.setVisibility(View.GONE);
                }
                ImageView callButton = (ImageView) contactView.findViewById(R.id.btn_call);
                com.appdynamics.eumagent.runtime.g.a(myMessageButton, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String callAddress = contactItem.displayName;
                        CreateNewMessageAgent myAgent = new CreateNewMessageAgent((CommonEventDetailActivity) context);
                        myAgent.openNewMessage(callAddress, item.name, callerId);
                    }
                });
                com.appdynamics.eumagent.runtime.g.a(callButton, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        String callAddress = contactItem.displayName;
                        startCall(context, ringOutAgent, text, callAddress);
                    }
                });
                contactView.setContentDescription(
                        typeTextView.getText().toString() + (recentLabel.getVisibility() == View.VISIBLE ? " " + recentLabel.getText().toString() : "") + " " + PhoneNumberUtils2.spaceOutDigits(nameTextView.getText().toString()));
            } else {
                // Each email or address row is preceded by its own separator.
                contactDetailsLayout.addView(layoutInflater.inflate(R.layout.contacts_detail_separator, contactDetailsLayout, false));

                contactView = (ViewGroup) layoutInflater.inflate(R.layout.contacts_detail_info_item_nor, null);
                touchedView = contactView;
                TextView typeTextView = (TextView) contactView.findViewById(R.id.type);
                nameTextView = (TextView) contactView.findViewById(R.id.value);

                typeTextView.setText(contactItem.phoneId);
                if (contactItem.type == 3) {
                    nameTextView.setText(contactItem.displayName);
                } else if (contactItem.type == 4) {
                    nameTextView.setText(contactItem.displayName);
                }
                contactView.setContentDescription(typeTextView.getText().toString() + " " + nameTextView.getText().toString());
            }

            contactDetailsLayout.addView(contactView);

            // Phone-style types respond only through their buttons. Every other type gets a row
            // click, which opens an email composer for type 3 or a map query for type 4.
            if (contactItem.type == 1 || contactItem.type == 16 || contactItem.type == 15 || contactItem.type == 2) {
                //touch listener for these information is handled by separated buttons(message, call).
            } else {
                com.appdynamics.eumagent.runtime.g.a(touchedView, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (contactItem.type == 3) {
                            new EmailComposer(context).compose(new String[]{contactItem.displayName}, "", "", null);
                        } else if (contactItem.type == 4) {
                            try {
                                // The address text is URL-encoded into a geo query at 0,0, so the
                                // handling app searches by that text.
                                Uri uri = Uri.parse("geo:0,0?q=" + Uri.encode(contactItem.displayName));
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                InstallUtils.startActivitySafely(context, intent);
                            } catch (ActivityNotFoundException ex) {
                                ReleaseLogger.info("[RC]ContactUtils", "can't find any activity to handle this ex=" + ex);
                            }
                        }
                    }
                });
            }

            // Every row, whatever its type, shows a copy popup for its displayed value on long
            // press.
            final TextView valueView = nameTextView;
            // Returning true consumes the long click after the copy popup is shown.
            touchedView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    showCopyPopup(context, valueView);
                    return true;
                }
            });
        }

        return flag;
    }

    /**
     * Only special accounts place a ring-out, using the shown number as their own number, or null
     * when it is empty. Non-user account types get a no-permission dialog, and any other account
     * does nothing.
     */
    private static void startCall(Context context, RingOutAgent ringOutAgent, String text, String callAddress) {
        if (UserInfoUtils.isSpecialAccount(context)) {
            String myPhoneNumber = TextUtils.isEmpty(text) ? null : text;
            ringOutAgent.call(callAddress, myPhoneNumber);
        } else if (UserInfoUtils.isNonUserAccountType(context))  {
            new AlertDialog.Builder(context, R.style.RCAccessibilitySupportDialog).setIcon(R.drawable.symbol_exclamation).setTitle(context.getResources().getString(R.string.text_message_conference_dialog_no_permission_title))
                    .setMessage(context.getResources().getString(R.string.text_message_conference_dialog_no_permission)).setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface aDialog, int aButton) {
                        aDialog.dismiss();
                    }
                }).create().show();
        }
    }

    /**
     * Anchors the copy popup to the given view and reuses that view's text colors.
     */
    public static void showCopyPopup(final Context context, TextView e) {
        RCMCopyPopupWindow copyPopup = new RCMCopyPopupWindow(context);
        copyPopup.showWithColorStateList(e, e.getTextColors());
    }

    /**
     * This method is used for getting a ContacItem from a section without knowing the position in the section
     * So we put all sections into 1 dimension.
     */
    public static ContactItem getEntry(SparseArray<ArrayList<ContactItem>> contactRows, int index) {
        for (int i = 0; i < EntrySection.values().length; ++i) {
            ArrayList<ContactItem> section = contactRows.get(i, null);
            if (section != null) {
                if (index < section.size()) {
                    return section.get(index);
                } else {
                    index -= section.size();
                }
            }
        }

        return null;
    }

    /**
     * Adds up the list sizes of every section ordinal present; keys outside the EntrySection range
     * are not counted.
     */
    public static int countEntries(SparseArray<ArrayList<ContactItem>> contactRows) {
        int c = 0;
        for (int i = 0; i < EntrySection.values().length; ++i) {
            if (contactRows.get(i, null) != null) {
                c += contactRows.get(i).size();
            }
        }

        return c;
    }

    /**
     * Requires an exact, case-sensitive match; null or empty input returns false, and isDepartment
     * follows the same rule.
     */
    public static boolean isPagingOnly(String mainNumType) {
        return (!TextUtils.isEmpty(mainNumType) && mainNumType.equals("PagingOnly"));
    }

    public static boolean isDepartment(String mainNumType) {
        return (!TextUtils.isEmpty(mainNumType) && mainNumType.equals("Department"));
    }

    /**
     * Only a company contact can be paging-only; any other contact returns false.
     */
    public static boolean isPagingContact(Contact contact) {
        if (contact instanceof CompanyContact) {
            return isPagingOnly(((CompanyContact)contact).getMainNumberType());
        } else {
            return false;
        }
    }


    /**
     * The ordinal order sets both the storage keys in contactRows and the row order that getEntry
     * and bindContactDetails follow.
     */
    public enum EntrySection {
        Phone,
        DID,
        MobilePhoneNumber,
        ContactPhoneNumber,
        Email,
        Postal
    }
}
