/*
 * Shows the More tab as a list of app sections, each row drawn with an icon, a title, a divider
 * style and, for three tabs, a badge. Tapping a row sends that section's tab id to
 * activityCallbacks and logs the choice for analytics. The adapter keeps a map from tab ordinal to
 * the view holder now showing that tab, so updateBadges can repaint the Documents, Calendar and
 * Park Locations rows in place without rebuilding the list. setItems clears that map and getView
 * fills it again as rows are drawn. The adapter exists only after onViewCreated, so updateBadges
 * needs the view to have been created.
 */
package com.ixlevan.android.rcfragments;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.lorsatec.android.fragment.RCFragment;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.faxout.FaxOutUtils;
import com.ixlevan.android.AppSection;
import com.ixlevan.android.parklocations.ParkLocationStore;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.titlebar.RCMainTitleBar;
import com.ixlevan.android.utils.DeviceUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MoreFragment extends RCFragment implements LorsaTecTitleBar.TitleBarCallback {
    private MoreAdapter moreAdapter;
    /**
     * One drawable per day of the month, 31 in all; getView picks the entry at day-of-month minus
     * one, so the 1st uses index 0 and the 31st uses index 30.
     */
    private int[] joinNowIcons = {
            R.drawable.ico_join_now_1,
            R.drawable.ico_join_now_2,
            R.drawable.ico_join_now_3,
            R.drawable.ico_join_now_4,
            R.drawable.ico_join_now_5,
            R.drawable.ico_join_now_6,
            R.drawable.ico_join_now_7,
            R.drawable.ico_join_now_8,
            R.drawable.ico_join_now_9,
            R.drawable.ico_join_now_10,
            R.drawable.ico_join_now_11,
            R.drawable.ico_join_now_12,
            R.drawable.ico_join_now_13,
            R.drawable.ico_join_now_14,
            R.drawable.ico_join_now_15,
            R.drawable.ico_join_now_16,
            R.drawable.ico_join_now_17,
            R.drawable.ico_join_now_18,
            R.drawable.ico_join_now_19,
            R.drawable.ico_join_now_20,
            R.drawable.ico_join_now_21,
            R.drawable.ico_join_now_22,
            R.drawable.ico_join_now_23,
            R.drawable.ico_join_now_24,
            R.drawable.ico_join_now_25,
            R.drawable.ico_join_now_26,
            R.drawable.ico_join_now_27,
            R.drawable.ico_join_now_28,
            R.drawable.ico_join_now_29,
            R.drawable.ico_join_now_30,
            R.drawable.ico_join_now_31
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.more_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Stored in the inherited titleBar field, which onResume later uses for the TalkBack
        // announcement and focus.
        titleBar = (RCMainTitleBar) view.findViewById(R.id.top_tilte);
        titleBar.setButtonsClickCallback(this);
        titleBar.setLeftImageVisible();
        ((RCMainTitleBar) titleBar).setTitleOnClickListener(null);

        // The adapter is built here and nowhere else, so moreAdapter stays null until the view
        // exists; updateItems checks for that and updateBadges does not.
        ListView moreListView = (ListView) view.findViewById(R.id.more_list);
        moreAdapter = new MoreAdapter(activity);
        moreListView.setAdapter(moreAdapter);
        // On a tap, the tapped position is mapped back to its AppSection through the adapter. The
        // section's tab id goes to handleResult with no extra data, and the same id is then
        // logged.
        g.a(moreListView, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppSection section = (AppSection) moreAdapter.getItem(position);
                activityCallbacks.handleResult(section.getTabId(), null);
                trackOptionClick(section.getTabId());
            }

        });
        // The activity's current section list seeds the adapter through updateItems, so a null or
        // empty list switches to Messages here as well.
        updateItems(((IxleVanMain) activity).showInternalErrorIfNeeded());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Only when the fragment is visible and TalkBack is on: the tab name is announced, and
        // after a 1000 ms delay accessibility focus moves to the left title button. The isAdded
        // check skips the focus step if the fragment was detached during the delay.
        if (!isHidden() && DeviceUtils.isTalkBackEnabled()) {
            titleBar.announceForAccessibility(getString(R.string.tab_name_more));
            titleBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isAdded()) {
                        ImageButton leftButton = (ImageButton) titleBar.findViewById(R.id.btnTopLeftImage);
                        leftButton.requestFocus();
                        leftButton.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * A null or empty list never reaches the adapter; it switches to the Messages tab. Any other
     * list replaces the adapter's items outright; before the view is made (the main screen being
     * rebuilt) there is no adapter yet, and onViewCreated takes the activity's items.
     */
    public void updateItems(List<AppSection> sectionList) {
        if (sectionList == null || sectionList.size() == 0) {
            activityCallbacks.handleResult(IxleVanMain.MenuTab.Messages.ordinal(), null);
        } else if (moreAdapter != null) {
            moreAdapter.setItems(sectionList);
        }
    }

    /**
     * Needs onViewCreated to have run, since moreAdapter is only created there.
     */
    public void updateBadges(IxleVanMain.MenuTab[] tabs) {
        moreAdapter.updateBadges(tabs);
    }

    @Override
    public void onMoreClicked() {

    }

    // The left title bar button acts like the BACK key: restore the previous tab.
    @Override
    public void onLeftButtonClick() {
        if (IxleVanMain.getActivity() != null) {
            ((IxleVanMain) IxleVanMain.getActivity()).restorePreviousTab();
        }
    }

    @Override
    public void onRightButtonClick() {

    }

    @Override
    public void onTitleClick() {
    }

    /**
     * Tries to restore the previous tab, then reports true in every case, including when there is
     * no main activity.
     */
    @Override
    public boolean canGoBack() {
        if (IxleVanMain.getActivity() != null) {
            ((IxleVanMain) IxleVanMain.getActivity()).restorePreviousTab();
        }
        return true;
    }

    /**
     * Maps a tab ordinal to an analytics label. For example, the Calendar tab is logged as "Join
     * Now" and Calllog as "Recent Calls". The ordinals are distinct, so at most one check matches;
     * any other tab is logged with a null option.
     */
    private void trackOptionClick(int tab) {
        String option = null;
        if (tab == IxleVanMain.MenuTab.Calendar.ordinal()) {
            option = "Join Now";
        }
        if (tab == IxleVanMain.MenuTab.Conferencing.ordinal()) {
            option = "Conferencing";
        }
        if (tab == IxleVanMain.MenuTab.Meetings.ordinal()) {
            option = "Meetings";
        }
        if (tab == IxleVanMain.MenuTab.RCDocuments.ordinal()) {
            option = "Documents";
        }
        if (tab == IxleVanMain.MenuTab.ParkLocations.ordinal()) {
            option = "Park Locations";
        }
        if (tab == IxleVanMain.MenuTab.Calllog.ordinal()) {
            option = "Recent Calls";
        }
        FlurryEvents.logEventWithNamedParam("Click Buttons in More Screen", "Option", option);
    }

    /**
     * Backs the list with AppSection items and draws each row through a tagged MoreItemViewHolder.
     */
    private class MoreAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private Context context;
        private List<AppSection> items;
        /**
         * Keyed by tab ordinal; it only ever holds entries for RCDocuments, Calendar and
         * ParkLocations, each pointing at the holder whose row currently shows that tab.
         */
        private SparseArray<MoreItemViewHolder> holders;

        MoreAdapter(Context context) {
            this.context = context;
            inflater = LayoutInflater.from(context);
            items = new ArrayList<>();
            holders = new SparseArray<>();
        }

        /**
         * Clearing holders drops entries for rows that may show a different tab after the change;
         * the redraw triggered by notifyDataSetChanged registers them again in getView.
         */
        private void setItems(List<AppSection> items) {
            this.items = items;
            holders.clear();
            notifyDataSetChanged();
        }

        /**
         * Each requested tab is looked up in holders. Documents gets the unread outbox count,
         * Calendar gets its permission label, and Park Locations gets 0 while the store is
         * updating and the busy count otherwise. Other tabs fall through the switch unchanged. A
         * missing holder (row not drawn yet, or cleared by setItems) is only logged.
         */
        private void updateBadges(IxleVanMain.MenuTab[] tabs) {
            for (IxleVanMain.MenuTab tab : tabs) {
                MoreItemViewHolder holder = holders.get(tab.ordinal());
                if (holder != null) {
                    switch (tab) {
                        case RCDocuments:
                            setBadgeCount(holder, FaxOutUtils.getUnreadOutBoxItemCount(context));
                            break;
                        case Calendar:
                            updateCalendarBadge(holder);
                            break;
                        case ParkLocations:
                            if (ParkLocationStore.getInstance().isUpdating()) {
                                setBadgeCount(holder, 0);
                            } else {
                                setBadgeCount(holder, ParkLocationStore.getInstance().getBusyCount());
                            }
                            break;
                    }
                } else {
                    Logger3.verbose("[RC]MoreFragment","updateBadgeByTab() viewHolder is null");
                }
            }
        }

        /**
         * Without READ_CALENDAR permission, the row shows the "new" label badge and its content
         * description gets the new-item phrase appended. Once permission is granted, the badge is
         * hidden and the description is just the title.
         */
        private void updateCalendarBadge(MoreItemViewHolder holder) {
            boolean calendarGranted = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_CALENDAR) == PackageManager.PERMISSION_GRANTED;
            setBadgeText(holder, calendarGranted ? null : getString(R.string.more_fragment_new_label));
            if (!calendarGranted) {
                holder.itemView.setContentDescription(holder.title.getText() + ", " + getString(R.string.accessibility_new_item));
            } else {
                holder.itemView.setContentDescription(holder.title.getText());
            }
        }

        /**
         * A count above zero shows the badge. Up to 99 the number itself is shown, and above that
         * the more-than-99 string. A single digit uses the circle background, and 10 or more uses
         * the round one. For example, 7 shows "7" in a circle, 42 shows "42" with the round
         * background, and 150 shows the overflow text. A count of 1 uses the singular
         * accessibility string, and other counts use the formatted plural. Zero or a negative
         * count hides the badge.
         */
        private void setBadgeCount(MoreItemViewHolder holder, int count) {
            if (count > 0) {
                holder.badge.setVisibility(View.VISIBLE);
                holder.badge.setText(count <= 99 ? String.valueOf(count) : activity.getString(R.string.menu_more_than_99));
                if (count > 9) {
                    holder.badge.setBackgroundResource(R.drawable.more_screen_round_badge_counter);
                } else {
                    holder.badge.setBackgroundResource(R.drawable.more_screen_circle_badge_counter);
                }
                if (count == 1) {
                    holder.itemView.setContentDescription(holder.title.getText() + ", " + getString(R.string.accessibility_1_unread_item));
                } else {
                    holder.itemView.setContentDescription(holder.title.getText() + ", " + getString(R.string.accessibility_other_unread_item, count));
                }
            } else {
                holder.badge.setVisibility(View.GONE);
                holder.itemView.setContentDescription(holder.title.getText());
            }
        }

        /**
         * A null or empty text hides the badge; any other text is shown on the rounded-rectangle
         * background.
         */
        private void setBadgeText(MoreItemViewHolder holder, String text) {
            if (!TextUtils.isEmpty(text)) {
                holder.badge.setVisibility(View.VISIBLE);
                holder.badge.setText(text);
                holder.badge.setBackgroundResource(R.drawable.more_screen_round_rect_badge_counter);
            } else {
                holder.badge.setVisibility(View.GONE);
            }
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
            return position;
        }

        /**
         * Each inflated row gets one holder, stored in the view's tag, so recycled views skip the
         * findViewById lookups.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MoreItemViewHolder moreItemViewHolder;
            if (convertView == null) {
                moreItemViewHolder = new MoreItemViewHolder();
                convertView = inflater.inflate(R.layout.more_item, null);
                moreItemViewHolder.itemView = convertView;
                moreItemViewHolder.icon = (ImageView) convertView.findViewById(R.id.image);
                moreItemViewHolder.title = (TextView) convertView.findViewById(R.id.text);
                moreItemViewHolder.badge = (TextView) convertView.findViewById(R.id.tab_indicator_counter);
                moreItemViewHolder.divider = convertView.findViewById(R.id.divider_view);
                moreItemViewHolder.contentLayout = convertView.findViewById(R.id.content_layout);
                moreItemViewHolder.dividerLine = convertView.findViewById(R.id.view_divider_line);
                convertView.setTag(moreItemViewHolder);
            } else {
                moreItemViewHolder = (MoreItemViewHolder) convertView.getTag();
            }

            AppSection moreItem = items.get(position);
            int itemIndentify = moreItem.getTabId();

            //for joinnow
            if (itemIndentify == IxleVanMain.MenuTab.Calendar.ordinal()) {
                //the icon varied by ToDay of Month.
                Calendar calendar = Calendar.getInstance();
                // Calendar.DATE is 1-based, so subtracting one gives a 0 to 30 index into the 31
                // icons.
                int day = calendar.get(Calendar.DATE) - 1;
                moreItemViewHolder.icon.setImageResource(joinNowIcons[day]);
            } else {
                moreItemViewHolder.icon.setImageResource(moreItem.getIconResId());
            }
            // getItemTitle swaps in the recent-calls string for Calllog; every other section uses
            // its own title resource.
            String title = getString(getItemTitle(moreItem));
            moreItemViewHolder.title.setText(title);

            // A row flagged with a divider that is not last shows the spacer divider on a
            // transparent background. The last row always shows the divider line instead, even if
            // flagged. Every other row uses the item-divider background. In a 5-row list, position
            // 4 takes the second branch.
            if (moreItem.hasDivider() && position < getCount() - 1) {
                moreItemViewHolder.divider.setVisibility(View.VISIBLE);
                moreItemViewHolder.dividerLine.setVisibility(View.GONE);
                moreItemViewHolder.contentLayout.setBackgroundResource(R.color.transparentColor);
            } else if (position == getCount() - 1) {
                moreItemViewHolder.divider.setVisibility(View.GONE);
                moreItemViewHolder.dividerLine.setVisibility(View.VISIBLE);
                moreItemViewHolder.contentLayout.setBackgroundResource(R.color.transparentColor);
            } else {
                moreItemViewHolder.divider.setVisibility(View.GONE);
                moreItemViewHolder.dividerLine.setVisibility(View.GONE);
                moreItemViewHolder.contentLayout.setBackgroundResource(R.drawable.bg_list_item_divider);
            }

            // A recycled holder may still be registered under the tab its row showed before.
            // Removing it first keeps updateBadges from painting that tab's badge on a row that
            // now shows a different section.
            int staleIndex = holders.indexOfValue(moreItemViewHolder);
            if (staleIndex >= 0) {
                holders.removeAt(staleIndex);
            }
            // The three badge-carrying tabs register their holder and paint the badge right away,
            // using the same rules as updateBadges.
            if (itemIndentify == IxleVanMain.MenuTab.RCDocuments.ordinal()) {
                holders.put(itemIndentify, moreItemViewHolder);
                setBadgeCount(moreItemViewHolder, FaxOutUtils.getUnreadOutBoxItemCount(context));
            } else if (itemIndentify == IxleVanMain.MenuTab.Calendar.ordinal()) {
                holders.put(itemIndentify, moreItemViewHolder);
                updateCalendarBadge(moreItemViewHolder);
            } else if (itemIndentify == IxleVanMain.MenuTab.ParkLocations.ordinal()) {
                holders.put(itemIndentify, moreItemViewHolder);
                if (ParkLocationStore.getInstance().isUpdating()) {
                    setBadgeCount(moreItemViewHolder, 0);
                } else {
                    setBadgeCount(moreItemViewHolder, ParkLocationStore.getInstance().getBusyCount());
                }
            } else {
                // Rows without a badge hide the badge view, which may still be visible from a
                // recycled badge row. Meetings gets its own spoken description, and other rows use
                // the title.
                if (moreItem.getTabId() == IxleVanMain.MenuTab.Meetings.ordinal()) {
                    moreItemViewHolder.itemView.setContentDescription(getString(R.string.accessibility_open_meetings));
                } else {
                    moreItemViewHolder.itemView.setContentDescription(title);
                }
                moreItemViewHolder.badge.setVisibility(View.GONE);
            }
            return convertView;
        }

        private int getItemTitle(AppSection section) {
            return section.getTabId() == IxleVanMain.MenuTab.Calllog.ordinal() ? R.string.menu_list_recent_calls : section.getTitleResId();
        }
    }

    /**
     * Filled once per inflated row and kept in the row view's tag; itemView is used for content
     * descriptions.
     */
    private class MoreItemViewHolder {
        View itemView;
        ImageView icon;
        TextView title;
        TextView badge;
        View divider;
        View contentLayout;
        View dividerLine;
    }
}
