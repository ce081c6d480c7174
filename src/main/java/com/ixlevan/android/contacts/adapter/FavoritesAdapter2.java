/*
 * Binds a list of favorite rows to recycled list item views, showing a call, SMS or fax button,
 * presence and photo for each row, and switching into a multi-select mode with checkboxes and drag
 * handles. Rows live in an in-memory list that setContacts replaces and moveItem and removeItem
 * reorder or trim; each change calls notifyDataSetChanged so the list rebinds through getView.
 * Which buttons appear depends on flags read from account and connectivity state, and taps are
 * forwarded to an ItemActionListener. Selected row ids survive rebinds until selection mode
 * changes or takeSelectedIds drains them.
 */
package com.ixlevan.android.contacts.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.facebook.drawee.view.SimpleDraweeView;
import com.lorsatec.android.restapi.presence.parsers.PresenceInfo;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.ContactUtils;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.presence.PresenceDataStore;
import com.ixlevan.android.rcfragments.favorites.ContactAvatarHelper;
import com.ixlevan.android.status.ConnectivityChecker;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.PresenceHelper;
import com.ixlevan.android.utils.UserInfoUtils;

import java.util.ArrayList;
import java.util.List;

public class FavoritesAdapter2 extends BaseAdapter implements FavoritesView {

    private Activity activity;
    private List<FavoriteRow> items;
    private ItemActionListener listener;
    private ContactAvatarHelper avatarHelper;
    /**
     * When true, getView replaces the action buttons with a checkbox and drag handle and hides
     * presence.
     */
    private boolean selectionMode = false;
    /**
     * Holds FavoriteRow.id values, not positions, so a selection stays with its row when rows are
     * moved; an id appears at most once because the toggle removes it before it could be added
     * again.
     */
    private ArrayList<Long> selectedIds = new ArrayList<>();
    // tier service type 4: rows offer only the fax button
    private boolean specialTier = false;
    /**
     * Network readiness at construction and at each setContacts; false hides the SMS button.
     */
    private boolean smsEnabled = true;
    /**
     * Read once in the constructor from the account type; setContacts does not refresh it.
     */
    private boolean callEnabled = true;

    /**
     * While set, setContacts discards incoming lists and refreshData skips rebinds; only
     * setLoading changes it.
     */
    private boolean loading = false;
    /**
     * While true, refreshData does nothing, though setContacts still rebinds.
     */
    private boolean paused = false;

    @Override
    public Object getItem(int position) {
        // Returns the FavoriteRow itself, not its Contact, and throws for a position outside the
        // list.
        return getContact(position);
    }

    public FavoritesAdapter2(Activity activity, ItemActionListener listener) {
        this.listener = listener;
        this.activity = activity;
        this.items = new ArrayList<FavoriteRow>();

        // The ternary just yields the comparison, true only when the tier service type equals 4.
        specialTier = 4 == UserInfoUtils.getTierServiceType(this.activity) ? true : false;
        smsEnabled = ConnectivityChecker.getInstance().isNetworkReady(this.activity);
        callEnabled = UserInfoUtils.isSpecialAccount(activity);
        avatarHelper = new ContactAvatarHelper(activity);
    }

    @Override
    public void setContacts(List<FavoriteRow> contacts) {
        // A list passed while loading is dropped, not queued, so it is lost unless sent again
        // after loading ends.
        if (!isLoading()) {
            // Copies the elements into the adapter's own list, so later changes to the caller's
            // list don't show until the next call.
            items.clear();
            items.addAll(contacts);
            // Flags are refreshed before notifyDataSetChanged so the rebind sees the current
            // network and tier state.
            smsEnabled = ConnectivityChecker.getInstance().isNetworkReady(this.activity);
            specialTier = 4 == UserInfoUtils.getTierServiceType(this.activity) ? true : false;
            avatarHelper.refreshSettings();
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemCount() {
        // Same value as getCount, exposed through FavoritesView.
        return getCount();
    }

    @Override
    public void refreshData() {
        // Rebinds only when not loading, not paused and TalkBack is off; otherwise the call does
        // nothing and nothing is deferred.
        if (!isLoading() && !isPaused() && !DeviceUtils.isTalkBackEnabled()) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        // A null list counts as empty.
        return items == null ? 0 : items.size();
    }

    public FavoriteRow getContact(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when rows are moved or removed; selection
        // uses FavoriteRow.id instead.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A new view gets a fresh holder that is stored as its tag at the end of this method; a
        // recycled view already carries its holder in the tag.
        if (convertView == null) {
            convertView = activity.getLayoutInflater().inflate(R.layout.favorites_fragment_list_item_photo, parent, false);

            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.moodView = (TextView) convertView.findViewById(R.id.mood);
            holder.photoView = (SimpleDraweeView) convertView.findViewById(R.id.photo);
            holder.callButton = (ImageView) convertView.findViewById(R.id.callButton);
            holder.smsButton = (ImageView) convertView.findViewById(R.id.smsButton);
            holder.dragButton = (ImageView) convertView.findViewById(R.id.dragButton);
            holder.deleteIcon = (ImageView) convertView.findViewById(R.id.deleteIcon);
            holder.deleteButton = convertView.findViewById(R.id.deleteButton);
            holder.presenceView = (ImageView) convertView.findViewById(R.id.presence_imageview);
            holder.placeView = convertView.findViewById(R.id.place_without_divider);
            holder.controlsContainer = convertView.findViewById(R.id.clickable_controls_container);
            holder.faxButton = (ImageView) convertView.findViewById(R.id.faxButton);
            holder.photoHolder = (RelativeLayout) convertView.findViewById(R.id.photo_holder);
            holder.itemContainer = (View) convertView.findViewById(R.id.favorite_list_item_container);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final FavoriteRow row = getContact(position);
        final long rowId = row.id;
        final long contactId = row.contactId;
        final Contact.ContactType contactType = row.type;
        final Contact contact = row.contact;

        // Because views are recycled, each branch below sets every button's visibility explicitly
        // so no state carries over from the row previously bound to this view.
        final String name = contact.getDisplayName();
        holder.nameView.setText(name);
        if (contact.hasPhoneNumbers()) {
            if (specialTier) {
                holder.faxButton.setVisibility(View.VISIBLE);
                g.a(holder.faxButton, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onHotspotTapFax(contact);
                        }
                    }
                });

                // In this tier call and SMS are hidden even when their flags allow them.
                g.a(holder.callButton, (View.OnClickListener) null);
                holder.callButton.setVisibility(View.GONE);

                g.a(holder.smsButton, (View.OnClickListener) null);
                holder.smsButton.setVisibility(View.GONE);
            } else {
                g.a(holder.faxButton, (View.OnClickListener) null);
                holder.faxButton.setVisibility(View.GONE);

                // Outside the special tier, call and SMS are shown independently; for example
                // callEnabled true with no network shows only the call button.
                if (callEnabled) {
                    holder.callButton.setVisibility(View.VISIBLE);
                    g.a(holder.callButton, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onCallClick(contact);
                            }
                        }
                    });
                } else {
                    holder.callButton.setVisibility(View.GONE);
                }
                if (smsEnabled) {
                    holder.smsButton.setVisibility(View.VISIBLE);
                    g.a(holder.smsButton, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (listener != null) {
                                listener.onSmsClick(contact);
                            }
                        }
                    });
                } else {
                    g.a(holder.smsButton, (View.OnClickListener) null);
                    holder.smsButton.setVisibility(View.GONE);
                }
            }
        } else {
            // Without phone numbers no action button is shown.
            holder.callButton.setVisibility(View.GONE);
            holder.smsButton.setVisibility(View.GONE);
            holder.faxButton.setVisibility(View.GONE);
        }

        // Runs after the button choice: a paging contact loses SMS in every tier, and the call
        // button is restyled as a page button with matching accessibility text while its
        // visibility and tap action stay as chosen above.
        if (ContactUtils.isPagingContact(contact)) {
            holder.smsButton.setVisibility(View.GONE);

            holder.callButton.setImageResource(R.drawable.list_item_page_button_selector);
            holder.callButton.setContentDescription(holder.callButton.getContext().getResources().getString(R.string.accessibility_paging_call));
        } else {
            holder.callButton.setImageResource(R.drawable.list_item_call_button_selector);
            holder.callButton.setContentDescription(holder.callButton.getContext().getResources().getString(R.string.accessibility_call));
        }

        // Presence and mood show only for contacts the helper classifies as company cloud contacts
        // and only outside selection mode; otherwise both are hidden.
        if (avatarHelper.isCompanyCloudContact(contactType) && !selectionMode) {
            final PresenceInfo presence = PresenceDataStore.getInstance().getPresence(contactId);
            avatarHelper.showPresenceIcon(holder.presenceView, presence);
            avatarHelper.showCustomMessage(holder.moodView, presence);
            // The photo holder is focusable for accessibility only when presence is known, and it
            // then announces the presence status label.
            if (presence != null) {
                holder.photoHolder.setFocusable(true);
                holder.photoHolder.setContentDescription(activity.getString(R.string.accessibility_presence) + ", " + PresenceHelper.getPresenceStatusLabel(activity, presence));
            } else {
                holder.photoHolder.setFocusable(false);
                holder.photoHolder.setContentDescription("");
            }
        } else {
            holder.presenceView.setVisibility(View.GONE);
            holder.moodView.setVisibility(View.GONE);
            holder.photoHolder.setFocusable(false);
            holder.photoHolder.setContentDescription("");
        }

        avatarHelper.loadContactPhoto(holder.photoView, contact);

        // In selection mode every action button is hidden and the checkbox and drag handle are
        // shown; each visibility is compared first so views already in the right state aren't set
        // again.
        if (selectionMode) {
            if (holder.deleteIcon.getVisibility() != View.VISIBLE) {
                holder.deleteIcon.setVisibility(View.VISIBLE);
            }
            if (holder.dragButton.getVisibility() != View.VISIBLE) {
                holder.dragButton.setVisibility(View.VISIBLE);
            }
            if (holder.callButton.getVisibility() != View.GONE) {
                holder.callButton.setVisibility(View.GONE);
            }
            if (holder.smsButton.getVisibility() != View.GONE) {
                holder.smsButton.setVisibility(View.GONE);
            }
            if (holder.faxButton.getVisibility() != View.GONE) {
                holder.faxButton.setVisibility(View.GONE);
            }
            if (holder.deleteButton.getVisibility() != View.GONE) {
                holder.deleteButton.setVisibility(View.GONE);
            }
            // The checkbox is drawn from selectedIds by row id, and the content description pairs
            // the name with selected or not selected text.
            if (selectedIds.contains(rowId)) {
                holder.deleteIcon.setImageResource(R.drawable.icon_checkbox_checked);
                holder.itemContainer.setContentDescription(name + ", " + holder.itemContainer.getContext().getString(R.string.accessibility_selected));
            } else {
                holder.deleteIcon.setImageResource(R.drawable.icon_checkbox_unchecked);
                holder.itemContainer.setContentDescription(name + ", " + holder.itemContainer.getContext().getString(R.string.accessibility_not_selected));
            }
            // Taps on the controls container toggle this row; outside selection mode null is
            // passed for the container instead.
            bindSelectionClick(holder.controlsContainer, rowId);
        } else {
            if (holder.dragButton.getVisibility() != View.GONE) {
                holder.dragButton.setVisibility(View.GONE);
            }
            if (holder.deleteIcon.getVisibility() != View.GONE) {
                holder.deleteIcon.setVisibility(View.GONE);
            }
            if (holder.deleteButton.getVisibility() != View.GONE) {
                holder.deleteButton.setVisibility(View.GONE);
            }
            g.a(holder.controlsContainer, (View.OnClickListener) null);
        }
        // Set on every bind, which also attaches the holder to newly inflated views.
        convertView.setTag(holder);
        return convertView;
    }

    @Override
    public void setPaused(boolean isSleep) {
        // Only refreshData reads this flag.
        paused = isSleep;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Toggles rowId in selectedIds on tap, then reports the new count before rebinding so the
     * listener and the checkboxes agree.
     */
    private void bindSelectionClick(final View view, final long rowId) {
        g.a(view, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedIds.contains(rowId)) {
                    // Boxing selects List.remove(Object), so the id value is removed rather than
                    // the element at an index.
                    selectedIds.remove(Long.valueOf(rowId));
                } else {
                    selectedIds.add(rowId);
                }
                notifySelectionChanged();
                notifyDataSetChanged();
            }
        });
    }

    /**
     * Clears any selection both when entering and when leaving the mode, so the listener always
     * receives a count of 0 here.
     */
    public void setSelectionMode(boolean mode) {
        selectionMode = mode;
        selectedIds.clear();
        notifySelectionChanged();
        notifyDataSetChanged();
    }

    public boolean isSelectionMode() {
        return selectionMode;
    }

    private void notifySelectionChanged() {
        if (listener != null) {
            listener.onSelectionCountChanged(selectedIds.size());
        }
    }

    /**
     * Drains the selection: with ids [5, 9] selected it returns a new list [5, 9], leaves
     * selectedIds empty and reports 0; selection mode stays on and no rebind happens, so
     * checkboxes keep their drawn state until the next notify.
     */
    public ArrayList<Long> takeSelectedIds() {
        ArrayList<Long> currentSelectedIds = new ArrayList<Long>();
        currentSelectedIds.addAll(selectedIds);
        selectedIds.removeAll(currentSelectedIds);
        notifySelectionChanged();
        return currentSelectedIds;
    }

    /**
     * The target index applies to the list after removal: for [A, B, C, D], moveItem(0, 2) removes
     * A to give [B, C, D] and inserts it at 2, yielding [B, C, A, D]. Indices out of range make
     * the list throw IndexOutOfBoundsException.
     */
    public void moveItem(int from, int to) {
        if (from != to) {
            FavoriteRow row = items.get(from);
            items.remove(from);
            items.add(to, row);
            notifyDataSetChanged();
        }
    }

    public void removeItem(int index) {
        // Indices at or past the end are ignored; the index must be non-negative.
        if (items != null && items.size() > index) {
            items.remove(index);
            notifyDataSetChanged();
        }
    }

    /**
     * Caches the child views of one inflated row; getView stores it as the view's tag and reads it
     * back when the view is recycled.
     */
    public static final class ViewHolder {
        public TextView nameView;
        public TextView moodView;
        public SimpleDraweeView photoView;
        public ImageView callButton;
        public ImageView smsButton;
        public ImageView dragButton;
        public ImageView faxButton;
        public View deleteButton;
        public ImageView deleteIcon;
        public ImageView presenceView;
        public View placeView;
        public RelativeLayout photoHolder;
        public View controlsContainer;
        public View itemContainer;
    }

    /**
     * Receives button taps and selection count changes; every call site checks the listener for
     * null first, so with no listener taps do nothing.
     */
    public static interface ItemActionListener {
        public void onSmsClick(Contact contact);

        public void onCallClick(Contact contact);

        /**
         * Called with the size of selectedIds after each toggle, after setSelectionMode and after
         * takeSelectedIds.
         */
        public void onSelectionCountChanged(int count);

        public void onHotspotTapFax(Contact contact);
    }
}
