/*
 * Backs a ListView of contacts in which section header rows and contact rows share one flat list
 * of ContactListItem. getItemViewType and getViewTypeCount report the item type, so a recycled
 * view always matches the row kind. createView stores a RowBinder in the view's tag, and getView
 * reuses it to fill the row. Fast-scroll indexing reads three arrays supplied by setSections,
 * which has to be called before the list asks for sections. Contact rows pick their photo and
 * second line by contact type: device contacts use the device contacts provider, company contacts
 * use profile image files, and others get a placeholder.
 */
package com.ixlevan.android.contacts.adapter;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.BaseAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.device.CompanyContact;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.ContactListItem;
import com.ixlevan.android.contacts.device.DeviceContact;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.profile.ProfileImageOperator;
import com.ixlevan.android.rcfragments.ContactsTabFragment;
import com.ixlevan.android.utils.BitmapUtils;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.FileUtils;
import com.ixlevan.android.utils.PhoneNumberUtils2;

import java.util.List;

public class ContactsListAdapter extends BaseAdapter implements SectionIndexer {
    /**
     * Maps a section index to the list position where that section starts; read by
     * getPositionForSection.
     */
    private int[] sectionToPosition;
    /**
     * Maps each list position to its section index; read by getSectionForPosition.
     */
    private int[] positions;
    /**
     * Section labels handed to the fast-scroll UI by getSections.
     */
    private String[] sections;

    private List<ContactListItem> items;
    private Context context;
    /**
     * Pixel size of the row photo, read once from header_profile_width and used as both width and
     * height of every image request.
     */
    private int photoSize;

    public ContactsListAdapter(Context context, List<ContactListItem> items) {
        if (null == items) {
            throw new IllegalArgumentException("items");
        }
        if (null == context) {
            throw new IllegalArgumentException("context");
        }
        this.context = context;
        this.items = items;

        photoSize = context.getResources().getDimensionPixelSize(R.dimen.header_profile_width);
    }

    /**
     * Reuses convertView as it is when one is offered, relying on the view-type methods so its tag
     * holds the binder for this item's kind. A new view is inflated only when none is offered.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ContactListItem item = items.get(position);

        View view = convertView;
        if (view == null) {
            view = createView(item);
        }

        RowBinder binder = (RowBinder) view.getTag();
        binder.bind(item);

        // Delegates are set or cleared only while TalkBack is on; contact rows have any delegate
        // removed so they keep the default announcement.
        if (DeviceUtils.isTalkBackEnabled()) {
            if (item.getItemType() != ContactListItem.ItemType.CONTACT) {
                // Section headers must not be announced as clickable
                view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
                    @Override
                    public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
                        info.setClickable(false);
                        super.onInitializeAccessibilityNodeInfo(host, info);
                    }
                });
            } else {
                view.setAccessibilityDelegate(null);
            }
        }

        return view;
    }

    private View createView(ContactListItem item) {
        View newView;
        RowBinder binder;

        if (item.getItemType() == ContactListItem.ItemType.CONTACT) {
            newView = LayoutInflater.from(context).inflate(R.layout.contacts_list_item, null);
            // The name_type container is passed as the row view: its background carries the
            // divider, and the type label is looked up inside it.
            binder = new ContactHolder((TextView) newView.findViewById(R.id.name),
                    (SimpleDraweeView) newView.findViewById(R.id.photo),
                    newView.findViewById(R.id.name_type));
        } else {
            newView = LayoutInflater.from(context).inflate(R.layout.contacts_list_divider, null);
            binder = new HeaderHolder((TextView) newView.findViewById(R.id.txtSectionHeader));
        }
        newView.setTag(binder);

        return newView;
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType must return values from 0 to this count minus one; ListView uses them to
        // keep a separate recycle pool per type.
        return ContactListItem.ItemType.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        return ((ContactListItem) getItem(position)).getItemType().getValue();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id stays with the position, not with the item, when the
        // list changes.
        return position;
    }

    /**
     * Only the two int arrays are null-checked. All three arrays are stored by reference and read
     * directly by the indexer methods.
     */
    public void setSections(int[] sectionToPosition, int[] positions, String[] sections) {
        if (null == sectionToPosition) {
            throw new IllegalArgumentException("sectionToPosition");
        }
        if (null == positions) {
            throw new IllegalArgumentException("positions");
        }
        this.sectionToPosition = sectionToPosition;
        this.sections = sections;
        this.positions = positions;
    }

    public void setListener(ContactsTabFragment.ContactsTabType type)
    {

    }

    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public int getPositionForSection(int section) {
        // Returns 0 when there are no sections and clamps a section past the end to the start of
        // the last section. With sectionToPosition = {0, 5, 9}, section 1 gives 5 and section 7
        // gives 9.
        return sectionToPosition.length == 0 ? 0 : section > sectionToPosition.length - 1 ? sectionToPosition[sectionToPosition.length - 1] : sectionToPosition[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        // Returns 0 without reading positions when there are no section labels; otherwise position
        // has to lie within positions.
        return sections.length == 0 ? 0 : positions[position];
    }

    private static interface RowBinder {
        void bind(ContactListItem item);
    }

    /**
     * Fills a section header row with the item's header text.
     */
    private class HeaderHolder implements RowBinder {
        private TextView headerText;

        public HeaderHolder(TextView headerText) {
            this.headerText = headerText;
        }

        @Override
        public void bind(ContactListItem item) {
            headerText.setText(item.getHeaderText());
        }
    }

    /**
     * Binds contact rows. Its views are found once at creation and reused for every row the view
     * is recycled into, so bind overwrites the name, background, photo and type text on each call.
     */
    private class ContactHolder implements RowBinder {
        private TextView nameView;
        private SimpleDraweeView photoView;
        private View rowView;
        private TextView typeView;

        public ContactHolder(TextView nameView, SimpleDraweeView photoView,  View rowView) {
            this.nameView = nameView;
            this.photoView = photoView;
            this.rowView = rowView;
            this.typeView = (TextView) this.rowView.findViewById(R.id.type);
        }

        @Override
        public void bind(ContactListItem item) {
            nameView.setText(item.getDisplayName());
            // The last row drops the divider background; every other row gets
            // bg_list_item_divider.
            if (item.isLast()) {
                rowView.setBackgroundDrawable(null);
            } else {
                rowView.setBackgroundResource(R.drawable.bg_list_item_divider);
            }

            Contact contact = item.getContact();
            if (contact.getContactType() == Contact.ContactType.DEVICE) {
                DeviceContact deviceContact = ((DeviceContact) contact);
                // A zero extra hash sends the device contact to the placeholder picture; otherwise
                // its photo is read from the device contacts provider.
                if (deviceContact.getExtraHash() == 0) {
                    BitmapUtils.displayImage(context, photoView,
                            BitmapUtils.resourceUri(R.drawable.ic_contact_list_picture),
                            photoSize, photoSize);
                } else {
                    // Builds the photo directory URI from the contact's personal id. The URI
                    // depends only on that id, so it stays the same when the photo changes.
                    // Evicting it first makes the pipeline fetch the image again instead of
                    // serving the cached one.
                    final Uri personUri = Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                            deviceContact.getPersonalId()), ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                    Fresco.getImagePipeline().evictFromCache(personUri);

                    BitmapUtils.displayImage(
                            context, photoView,
                            personUri,
                            photoSize, photoSize);
                }
                typeView.setText("");
            } else if (contact.getContactType() == Contact.ContactType.CLOUD_COMPANY) {
                CompanyContact companyContact = (CompanyContact) contact;
                String photoPath;
                // The signed-in user's own entry uses the local profile image path, while other
                // company contacts are looked up by photo key and id. If that gives no path, the
                // medium image path is tried, and then the placeholder is shown.
                if (companyContact.getId() == UserSettings.getInstance().getCurrentMailboxId()) {
                    photoPath = ProfileImageOperator.getProfileImagePath();
                } else {
                    photoPath = ProfileImageOperator.getImagePath(companyContact.getPhotoKey(),
                            companyContact.getId(), FileUtils.isStorageMounted());
                }
                if(photoPath == null) {
                    photoPath = ProfileImageOperator.getMediumImagePath(companyContact.getPhotoKey(),
                            companyContact.getId());
                }

                if(photoPath == null) {
                    BitmapUtils.displayImage(context, photoView,
                            BitmapUtils.resourceUri(R.drawable.ic_contact_list_picture),
                            photoSize, photoSize);
                } else {
                    BitmapUtils.displayImage(context, photoView,
                            BitmapUtils.fileUri(photoPath),
                            photoSize, photoSize);
                }

                // Company contacts show their name on the type line, and its content description
                // is passed through spaceOutDigits.
                typeView.setText(companyContact.getName());
                typeView.setContentDescription(PhoneNumberUtils2.spaceOutDigits(companyContact.getName()));
            } else {
                // Any other contact type gets a blank type line and the placeholder picture.
                typeView.setText("");
                BitmapUtils.displayImage(context, photoView,
                        BitmapUtils.resourceUri(R.drawable.ic_contact_list_picture),
                        photoSize, photoSize);
            }
        }
    }

}
