/*
 * Shows favorite contacts in a RecyclerView and marks one of them as selected. setContacts copies
 * the rows, appends a blank footer row when the list is not empty, finds the current selection
 * again in the new rows, and redraws. onBindViewHolder treats the last position as the add button
 * and binds every other position through bindItem. selectedContact decides how each row is drawn,
 * and user actions go out through FavoritesListener. editMode, reported as isPaused, blocks taps
 * on favorite rows while set.
 */
package com.ixlevan.android.contacts.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lorsatec.android.restapi.presence.parsers.PresenceInfo;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.presence.PresenceDataStore;
import com.ixlevan.android.rcfragments.favorites.ContactAvatarHelper;
import com.ixlevan.android.utils.PresenceHelper;

import java.util.ArrayList;
import java.util.List;

public class FavoritesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements FavoritesView {

    protected boolean refreshing = false;

    /**
     * Set through setPaused; while true, taps on favorite rows are ignored.
     */
    protected boolean editMode = false;
    protected List<FavoriteRow> items = new ArrayList<FavoriteRow>();
    protected Contact selectedContact = null;
    protected FavoritesListener listener;

    protected Context context;
    protected ContactAvatarHelper photoHelper;

    public FavoritesAdapter(Context context, FavoritesListener listener) {
        this.context = context;
        this.listener = listener;
        setHasStableIds(true);
        this.photoHelper = new ContactAvatarHelper(context);
    }

    /**
     * Rows and footer are in place before updateSelection runs, and photoHelper settings are
     * refreshed before any rebind. The final notify redraws the list even when nothing was
     * selected.
     */
    @Override
    public void setContacts(List<FavoriteRow> contacts) {
        items.clear();
        items.addAll(contacts);
        addFooter(contacts);

        photoHelper.refreshSettings();

        updateSelection(contacts);
        notifyDataSetChanged();
    }

    // The trailing empty row is shown as the "add favorite" button
    protected void addFooter(List<FavoriteRow> contacts) {
        // An empty list gets no footer, so the adapter then has no rows and no add button.
        if (!contacts.isEmpty()) {
            FavoriteRow favoriteRow = new FavoriteRow();
            items.add(favoriteRow);
        }
    }

    public Contact getSelectedContact() {
        return selectedContact;
    }

    /**
     * Returns null for a position past the end instead of throwing.
     */
    public FavoriteRow getItem(int position) {
        return position < items.size() ? items.get(position) : null;
    }

    /**
     * Counts the footer row too when one was added, so it is then one more than the number of
     * favorites.
     */
    public int getContactCount() {
        return getItemCount();
    }

    @Override
    public void refreshData() {
        notifyDataSetChanged();
    }

    public void setSelectedContact(Contact selectedContact) {
        this.selectedContact = selectedContact;
        notifyDataSetChanged();
    }

    /**
     * Matches the previous selection by contact id against the new rows. On a match it swaps in
     * that row's Contact instance and reports it to the listener. If no row matches, the listener
     * gets null, but selectedContact itself is left as it was. Nothing is reported when nothing
     * was selected.
     */
    private void updateSelection(List<FavoriteRow> favoriteRows) {
        Contact selectedContact = getSelectedContact();

        boolean itemFound = false;
        if (selectedContact != null) {
            for (int i = 0; i < favoriteRows.size(); i++) {
                FavoriteRow favoriteRow = favoriteRows.get(i);
                if (favoriteRow.contact != null && favoriteRow.contact.getId() == selectedContact.getId()) {
                    setSelectedContact(favoriteRow.contact);
                    listener.onSelectionChanged(favoriteRow.contact);
                    itemFound = true;
                    break;
                }
            }

            if (!itemFound) {
                listener.onSelectionChanged(null);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fav_in_contact_list_item, parent, false);
        return new FavoriteViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The last position is always treated as the add button here, which matches the blank
        // footer that setContacts appends.
        boolean isAddPosition = (position == getItemCount() - 1);
        final FavoriteViewHolder vh = (FavoriteViewHolder) holder;

        vh.setAddMode(isAddPosition);

        if (isAddPosition) {

            // The add row is hidden from accessibility services.
            vh.itemView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

            g.a(vh.addButton, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAddClicked();
                }
            });
        } else {
            bindItem(holder, position);
        }

    }

    /**
     * position is captured when the row is bound. The tap handler reads items at that position
     * when tapped, and ignores the tap while paused or when the row has no contact.
     */
    public void bindItem(RecyclerView.ViewHolder holder,
                         final int position) {
        final FavoriteViewHolder vh = (FavoriteViewHolder) holder;

        if (position < items.size()) {

            g.a(vh.itemView, new View.OnClickListener() {
                @Override public void onClick(View v) {

                    if (!isPaused()) {
                        Contact contact = items.get(position).contact;

                        if (contact != null) {
                            listener.onItemClicked(v, position, contact);
                        }
                    }
                }
            });

            FavoriteRow row = getItem(position);

            // Presence and selection are keyed on contactId, while the shown name and photo come
            // from contact.
            long favoriteId = row.contactId;
            Contact contact = row.contact;
            Contact.ContactType favoriteSource = row.type;

            String displayName = getDisplayName(contact);
            vh.nameView.setText(displayName);

            // Presence is shown only for company cloud contacts. When presence data exists, its
            // status label is appended to the content description, so a screen reader hears the
            // name followed by the status.
            boolean showPresence = photoHelper.isCompanyCloudContact(favoriteSource);

            if (showPresence) {
                PresenceInfo info = PresenceDataStore.getInstance().getPresence(favoriteId);

                if (info != null)  {
                    vh.itemView.setContentDescription(displayName + ", " + PresenceHelper.getPresenceStatusLabel(context, info));
                } else {
                    vh.itemView.setContentDescription(displayName);
                }

                photoHelper.showPresenceIcon(vh.presenceView, info);
            } else {
                vh.presenceView.setVisibility(View.GONE);
                vh.itemView.setContentDescription(displayName);
            }

            vh.itemView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            // The overlay is hidden first and shown again only for dimmed rows below, because a
            // recycled holder may still be showing it.
            vh.presenceOverlay.setVisibility(View.GONE);
            Contact selectedContact = getSelectedContact();

            // Three states: with no selection every row looks normal; the selected row gets the
            // highlight colour and the zoom_out sizes; other rows are dimmed to alpha 128 of 255,
            // about half opacity, and show the presence overlay.
            if (selectedContact == null) {
                vh.nameView.setTextColor(context.getResources().getColor(R.color.text_color_main));
                vh.photoView.setImageAlpha(255);

                setViewSize(vh.photoView, R.dimen.fav_in_contacts_item_photo_size);

                if (showPresence) {
                    vh.presenceView.setVisibility(View.VISIBLE);
                    setViewSize(vh.presenceView, R.dimen.fav_in_contacts_item_presence_size);
                }
            } else if (selectedContact.getId() == favoriteId) {
                vh.nameView.setTextColor(context.getResources().getColor(R.color.add_fav_text_color));
                vh.photoView.setImageAlpha(255);

                setViewSize(vh.photoView, R.dimen.fav_in_contacts_item_photo_size_zoom_out);

                if (showPresence) {
                    vh.presenceView.setVisibility(View.VISIBLE);
                    setViewSize(vh.presenceView, R.dimen.fav_in_contacts_item_presence_size_zoom_out);
                }
            } else {
                vh.nameView.setTextColor(context.getResources().getColor(R.color.text_secondary));
                vh.photoView.setImageAlpha(128);

                setViewSize(vh.photoView, R.dimen.fav_in_contacts_item_photo_size);

                if (showPresence) {
                    vh.presenceView.setVisibility(View.VISIBLE);
                    vh.presenceOverlay.setVisibility(View.VISIBLE);
                    setViewSize(vh.presenceView, R.dimen.fav_in_contacts_item_presence_size);
                }

            }

            photoHelper.loadContactPhoto(vh.photoView, contact);
        }
    }

    /**
     * Writes the same pixel size to the width and height of the view's current layout params, so
     * the image is square.
     */
    private void setViewSize(ImageView imageView, int dimenId) {
        int size = context.getResources().getDimensionPixelSize(dimenId);
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        params.height = size;
        params.width = size;
    }

    @Override
    public int getItemCount() {
        return (items == null) ? 0 : items.size();
    }

    /**
     * editMode doubles as the paused state that FavoritesView exposes.
     */
    @Override
    public void setPaused(boolean editMode) {
        this.editMode = editMode;
    }

    @Override
    public boolean isPaused() {
        return editMode;
    }

    /**
     * Always reports not loading.
     */
    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public static class FavoriteViewHolder extends RecyclerView.ViewHolder {
        public TextView nameView;
        public SimpleDraweeView photoView;
        public ImageView presenceView;
        public ImageView presenceOverlay;
        public View addButton;

        public FavoriteViewHolder(View itemView)
        {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.name);
            photoView = (SimpleDraweeView) itemView.findViewById(R.id.photo);
            presenceView = (ImageView) itemView.findViewById(R.id.presence_imageview);
            presenceOverlay = (ImageView) itemView.findViewById(R.id.presence_overlay);
            addButton = itemView.findViewById(R.id.btnAddNewFav);
        }

        /**
         * Switches a holder between the add button and a favorite. Switching back shows the
         * presence views, and bindItem then hides them again for contacts without presence.
         */
        public void setAddMode(boolean value) {
            if (value) {
                photoView.setVisibility(View.GONE);
                presenceView.setVisibility(View.GONE);
                presenceOverlay.setVisibility(View.GONE);
                nameView.setVisibility(View.GONE);
                addButton.setVisibility(View.VISIBLE);
            } else {
                photoView.setVisibility(View.VISIBLE);
                presenceView.setVisibility(View.VISIBLE);
                presenceOverlay.setVisibility(View.VISIBLE);
                nameView.setVisibility(View.VISIBLE);
                addButton.setVisibility(View.GONE);
            }
        }
    }

    public interface FavoritesListener {
        void onAddClicked();
        void onItemClicked(View view, int position, Contact contact);
        void onSelectionChanged(Contact contact);
    }

    /**
     * Returns the trimmed text, or null when the text is null, empty or only whitespace: "  Ann "
     * gives "Ann", and "   " gives null.
     */
    private String trimToNull(String str) {
        if (!TextUtils.isEmpty(str) && !TextUtils.isEmpty(str.trim())) {
            return str.trim();
        }
        return null;
    }

    // Uses the first non-blank name in order of preference
    private String getDisplayName(Contact contact) {

        String displayName = trimToNull(contact.getNickname());
        if (displayName == null) {
            displayName = trimToNull(contact.getFullName());
            if (displayName == null) {
                displayName = trimToNull(contact.getFirstAndLastName());
                if (displayName == null) {
                    displayName = trimToNull(contact.getCompanyName());
                    if (displayName == null) {
                        displayName = trimToNull(contact.getLastName());
                        if (displayName == null) {
                            displayName = trimToNull(contact.getSecondaryName());
                            if (displayName == null) {
                                // The raw name is the last fallback and is returned untrimmed, so
                                // it may still be null or blank.
                                displayName = contact.getRawName();
                            }
                        }
                    }
                }
            }
        }

        return displayName;
    }
}
