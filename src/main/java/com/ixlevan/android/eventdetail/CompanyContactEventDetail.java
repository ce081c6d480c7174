/*
 * Loads a company extension row from the current mailbox's "extensions" table and turns it into a
 * DetailData. The constructor takes the id from the intent's data URI or an extra, queries the row
 * and throws if it is missing. It then keeps the row's ext_mailboxId and registers an observer
 * that forwards table changes to changeListener while the cursor stays open. loadContactInfo
 * reuses that cursor, or re-queries it when asked, maps its columns and adds federated account
 * data when federation is enabled. release closes the cursor and unregisters the observer, and the
 * view methods hide the root.
 */
package com.ixlevan.android.eventdetail;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.ixlevan.android.account.store.AccountDataStore;
import com.ixlevan.android.contacts.ContactUtils;
import com.ixlevan.android.contacts.device.Contact.ContactType;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.eventdetail.EventDetailModel.DetailData;
import com.ixlevan.android.model.account.FederatedAccount;
import com.ixlevan.android.model.extensioninfo.ProfileImage;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;

public class CompanyContactEventDetail extends EventDetailBase {
    private Cursor contactCursor;
    private String mailboxId;
    private Context context;

    @Override
    public boolean hasContact() {
        return true;
    }

    public CompanyContactEventDetail(Context context, Intent intent) {
        this.context = context;
        Uri uri = intent.getData();
        if (uri != null) {
            // The last path segment must be numeric or parseLong throws; for example, a URI ending
            // in "/42" gives eventId 42.
            eventId = Long.parseLong(uri.getLastPathSegment());
        } else {
            // Without a data URI the id comes from this extra, which defaults to -1 when it is
            // absent.
            eventId = intent.getLongExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_ID", -1);
        }
        setContactType(ContactType.CLOUD_COMPANY);
        // queryExtension matches the id against both _id and ext_mailboxId, so either kind of id
        // finds the row.
        contactCursor = queryExtension(eventId);
        if (contactCursor == null || !contactCursor.moveToFirst()) {
            // Closes the cursor and unregisters the observer before throwing, so a failed
            // construction leaves no cursor open; callers must catch IllegalStateException.
            release();
            throw new IllegalStateException("initViewCompanyContact()-The record no longer exists: " + uri);
        }
        // This local is the signed-in user's mailbox and is used only to build the observer URI;
        // the field set next is the matched row's own ext_mailboxId string.
        long mailboxId = UserSettings.getInstanceFor(this.context).getCurrentMailboxId();
        this.mailboxId = contactCursor.getString(contactCursor.getColumnIndex("ext_mailboxId"));
        Uri outUri = UriHelper.buildProviderUriForMailbox("extensions", mailboxId);
        // notifyForDescendants is true, so a change to any URI below the extensions table, such as
        // a single row, also fires contactObserver.
        this.context.getContentResolver().registerContentObserver(outUri, true, contactObserver);
    }

    @Override
    public void onResume() {
    }

    @Override
    public void release() {
        if (contactCursor != null && !contactCursor.isClosed()) {
            contactCursor.close();
            // A null cursor makes onChange ignore later notifications and makes loadContactInfo
            // query again.
            contactCursor = null;
        }
        if (contactObserver != null) {
            context.getContentResolver().unregisterContentObserver(contactObserver);
            // Nulling the observer makes a second release call skip the unregister.
            contactObserver = null;
        }
    }

    @Override
    public void bindViews(View root) {
        root.setVisibility(View.GONE);
    }

    @Override
    public void updateViews() {
    }

    @Override
    public TextView getInfoView() {
        return null;
    }

    @Override
    public void bindName(TextView view) {

    }

    public void onHide() {
    }

    public void onClear() {
    }

    @Override
    public DetailData getContactInfo() {
        return loadContactInfo(false);
    }

    @Override
    public DetailData loadContactInfo(boolean force) {
        DetailData ret = null;
        try {
            // Queries again when no open cursor exists or force is true. The new query uses the
            // stored ext_mailboxId, so later loads find the row by that value and not by the
            // original eventId.
            if (contactCursor == null || contactCursor.isClosed() || force) {
                if (contactCursor != null && !contactCursor.isClosed()) {
                    contactCursor.close();
                }
                contactCursor = queryExtension(Long.parseLong(mailboxId));
            }
            // Only the first matching row is read; an empty result leaves ret null.
            if (contactCursor != null && contactCursor.moveToFirst()) {
                ret = new DetailData();
                if (ret.contactRows == null || ret.contactRows.size() == 0) {
                    // A fresh DetailData gets a new map whenever contactRows is null or empty, so
                    // ContactUtils.loadEntries always has a map to fill.
                    ret.contactRows = new SparseArray<>();
                }
                long ID = contactCursor.getLong(contactCursor.getColumnIndex("_id"));
                // The row URI combines the current user mailbox with the row's _id.
                ret.uri = UriHelper.buildProviderUriForMailboxWithId("extensions", UserSettings.getInstanceFor(context).getCurrentMailboxId(), ID);
                // The cursor is shared, not copied, so release or a forced reload also closes the
                // cursor held by the returned DetailData.
                ret.cursor = contactCursor;
                ContactUtils.loadEntries(context, ret.cursor, ret.contactRows);
                ret.subtitle = contactCursor.getString(contactCursor.getColumnIndex("pin"));
                ret.restType = contactCursor.getString(contactCursor.getColumnIndex("rest_type"));
                ret.name = contactCursor.getString(contactCursor.getColumnIndex("display_name"));
                ret.extMailboxId = contactCursor.getString(contactCursor.getColumnIndex("ext_mailboxId"));
                ret.active = contactCursor.getInt(contactCursor.getColumnIndex("hidden")) > 0;
                ProfileImage profileImage = new ProfileImage();
                profileImage.setEtag(contactCursor.getString(contactCursor.getColumnIndex("Etag")));
                profileImage.setUri(contactCursor.getString(contactCursor.getColumnIndex("profileImage")));
                ret.profileImage = profileImage;
                // Federation data is added only when it is enabled; an empty FederatedAccountId or
                // an unknown account leaves federatedName and mainNumber unset.
                if (RcmProviderHelper.isAccountFederationEnabled(context, UserSettings.getInstance().getCurrentMailboxId())) {
                    String federatedAccountId = contactCursor.getString(contactCursor.getColumnIndex("FederatedAccountId"));
                    if (!TextUtils.isEmpty(federatedAccountId)) {
                        FederatedAccount federatedAccount = AccountDataStore.getFederatedAccount(context, federatedAccountId);
                        if (federatedAccount != null) {
                            ret.federatedName = federatedAccount.getFederatedName();
                            if (federatedAccount.getMainNumber() != null) {
                                ret.mainNumber = federatedAccount.getMainNumber().getPhoneNumber();
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any failure, such as a missing column or a non-numeric mailboxId, is logged and
            // swallowed. The method then returns null if the failure came before the row was read,
            // or a partly filled DetailData after that.
            Logger3.error("[RC]ViewCompanyContact", "bindContactInfo() error: " + e.getMessage());
        }
        return ret;
    }

    private Cursor queryExtension(long searchId) {
        long mailboxId = UserSettings.getInstanceFor(context).getCurrentMailboxId();
        Uri uri = UriHelper.buildProviderUriForMailbox("extensions", mailboxId);
        // The same value is bound to both placeholders, so a row matches when either its _id or
        // its ext_mailboxId equals searchId.
        return context.getContentResolver().query(uri, null, "_id = ? OR ext_mailboxId = ? ",
                new String[]{String.valueOf(searchId), String.valueOf(searchId)}, null);
    }

    /**
     * new Handler() binds to the looper of the constructing thread, so onChange runs on that
     * thread, and construction fails on a thread without a looper.
     */
    private ContentObserver contactObserver = new ContentObserver(new Handler()) {
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            // After release closes the cursor, changes no longer reach the listener.
            if (contactCursor == null || contactCursor.isClosed()) return;
            try {
                // Exceptions from the listener are logged and dropped so they do not escape
                // onChange.
                if (changeListener != null) changeListener.onDataChanged();
            } catch (Throwable e) {
                ReleaseLogger.error("[RC]ViewCompanyContact", "onChange() error: " + e.getMessage());
            }
        }
    };
}
