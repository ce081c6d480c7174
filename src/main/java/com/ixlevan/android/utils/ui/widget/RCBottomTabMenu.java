/*
 * Builds and maintains a bottom navigation bar of tab views from a list of app sections, capped at
 * five. populateTabs finds the container, clears it and has addTabs create one RCTabView per
 * section, indexing each by tab id in tabViews and tabIds. A tab click logs an analytics event and
 * hands the id to the registered OnTabClickListener. After that, setItems refreshes per-tab badge
 * counts and setItemSelectedState highlights one tab; the More tab's badge state goes to the main
 * activity rather than to its view. tabContainer is assigned only in populateTabs, so populateTabs
 * must run before setItems or setItemSelectedState.
 */
package com.ixlevan.android.utils.ui.widget;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.support.v4.app.ActivityCompat;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appdynamics.eumagent.runtime.g;
import com.ixlevan.android.AppSection;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.parklocations.ParkLocationStore;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.status.PermissionControl;
import com.ixlevan.android.utils.ui.ActivityUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class RCBottomTabMenu extends RCBottomMenu {
    /**
     * Tab ids in bar order, rebuilt by addTabs and read only by containsTab.
     */
    private List<Integer> tabIds = new ArrayList();
    private LinearLayout tabContainer;
    /**
     * Tab views keyed by tab id, so setItems can reach a tab by its MenuTab ordinal; a missing key
     * means that tab is not in the bar.
     */
    private SparseArray<RCTabView> tabViews;
    private OnTabClickListener tabSelectedListener;
    /**
     * Calendar icons for days 1 to 31 in order; loadTabIcon indexes it with the day of the month
     * minus one.
     */
    private int[] tabIconIds = {R.drawable.launch_bar_button_foreground_calendar_day_1
            , R.drawable.launch_bar_button_foreground_calendar_day_2
            , R.drawable.launch_bar_button_foreground_calendar_day_3
            , R.drawable.launch_bar_button_foreground_calendar_day_4
            , R.drawable.launch_bar_button_foreground_calendar_day_5
            , R.drawable.launch_bar_button_foreground_calendar_day_6
            , R.drawable.launch_bar_button_foreground_calendar_day_7
            , R.drawable.launch_bar_button_foreground_calendar_day_8
            , R.drawable.launch_bar_button_foreground_calendar_day_9
            , R.drawable.launch_bar_button_foreground_calendar_day_10
            , R.drawable.launch_bar_button_foreground_calendar_day_11
            , R.drawable.launch_bar_button_foreground_calendar_day_12
            , R.drawable.launch_bar_button_foreground_calendar_day_13
            , R.drawable.launch_bar_button_foreground_calendar_day_14
            , R.drawable.launch_bar_button_foreground_calendar_day_15
            , R.drawable.launch_bar_button_foreground_calendar_day_16
            , R.drawable.launch_bar_button_foreground_calendar_day_17
            , R.drawable.launch_bar_button_foreground_calendar_day_18
            , R.drawable.launch_bar_button_foreground_calendar_day_19
            , R.drawable.launch_bar_button_foreground_calendar_day_20
            , R.drawable.launch_bar_button_foreground_calendar_day_21
            , R.drawable.launch_bar_button_foreground_calendar_day_22
            , R.drawable.launch_bar_button_foreground_calendar_day_23
            , R.drawable.launch_bar_button_foreground_calendar_day_24
            , R.drawable.launch_bar_button_foreground_calendar_day_25
            , R.drawable.launch_bar_button_foreground_calendar_day_26
            , R.drawable.launch_bar_button_foreground_calendar_day_27
            , R.drawable.launch_bar_button_foreground_calendar_day_28
            , R.drawable.launch_bar_button_foreground_calendar_day_29
            , R.drawable.launch_bar_button_foreground_calendar_day_30
            , R.drawable.launch_bar_button_foreground_calendar_day_31};
    /**
     * Reads the tab id from the clicked view's tag, logs it under the tab's title and forwards it,
     * so setOnTabClickListener must have been called before the first click.
     */
    private final OnClickListener tabClickHandler = new OnClickListener() {
        public void onClick(View view) {
            int tabId = ((Integer) view.getTag()).intValue();
            FlurryEvents.logEventWithNamedParam("Click Primary Menu", "Option", IxleVanMain.getTabTitle(tabId));
            RCBottomTabMenu.this.tabSelectedListener.onTabClick(tabId);
        }
    };

    public RCBottomTabMenu(Context context) {
        super(context);
        initLayout(context);
    }

    public RCBottomTabMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout(context);
    }

    /**
     * Rebuilds both tab indexes and adds one view per section, up to five: with 7 sections only
     * the first 5 appear, with 3 all 3 do. Each view is given its position and the final count.
     */
    private void addTabs(Context context, List<AppSection> sections, boolean isTablet) {
        this.tabViews.clear();
        if (isTablet) {
            this.tabContainer.setGravity(Gravity.CENTER);
        }
        int maxItemcount = 5;
        int realCount = 0;

        if (sections.size() > maxItemcount) {
            realCount = maxItemcount;
        } else {
            realCount = sections.size();
        }
        this.tabIds.clear();
        int index = 0;

        while (index < realCount) {
            AppSection tabView = sections.get(index);
            int tabId = tabView.getTabId();
            this.tabIds.add(Integer.valueOf(tabId));
            RCTabView rcTabView = new RCTabView(context, tabId, tabView.getTitleResId(), index, realCount);
            g.a(rcTabView, this.tabClickHandler);
            // On a tablet the tabs keep their natural width and the container, centred above,
            // groups them; on a phone width 0 with weight 1 splits the bar evenly, so five tabs
            // each get a fifth.
            if (isTablet) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                layoutParams.gravity = 13;
                rcTabView.setLayoutParams(layoutParams);
            } else {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.0F);
                layoutParams.gravity = 13;
                rcTabView.setLayoutParams(layoutParams);
            }

            // When an icon loads it is drawn above the label at its minimum size;
            // setCompoundDrawables uses the drawable's existing bounds, hence setBounds first.
            Drawable tabIcon = loadTabIcon(context, tabView);
            if (tabIcon != null) {
                TextView textView = ((TextView) rcTabView.findViewById(R.id.tab_main_text));
                tabIcon.setBounds(0, 0, tabIcon.getMinimumWidth(), tabIcon.getMinimumHeight());
                textView.setCompoundDrawables(null, tabIcon, null, null);
            }
            this.tabViews.put(tabId, rcTabView);
            // Fixed view ids for the More, Ringout and Glip tabs let other code find those tabs by
            // id; other tabs keep their default id.
            if (tabView.getTabId() == IxleVanMain.MenuTab.More.ordinal()) {
                rcTabView.setId(R.id.navigation_bar_bottom_more_item);
            }
            if (tabView.getTabId() == IxleVanMain.MenuTab.Ringout.ordinal()) {
                rcTabView.setId(R.id.navigation_bar_bottom_keypad_item);
            }
            if (tabView.getTabId() == IxleVanMain.MenuTab.Glip.ordinal()) {
                rcTabView.setId(R.id.navigation_bar_bottom_glip_item);
            }
            this.tabContainer.addView(rcTabView);
            index += 1;
        }
    }

    /**
     * Uses the section's own icon, except for the Calendar tab, which shows the current day: on
     * the 15th dayOfMonth is 15 and index 14 picks the day_15 drawable. The day is read when the
     * tabs are built, so the icon changes only when they are rebuilt.
     */
    private Drawable loadTabIcon(Context context, AppSection section) {
        int tabIconId = section.getIconResId();
        if (section.getTabId() == IxleVanMain.MenuTab.Calendar.ordinal()) {
            int dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
            tabIconId = this.tabIconIds[(dayOfMonth - 1)];
        }
        return context.getResources().getDrawable(tabIconId);
    }

    /**
     * Inflates the bar layout into this view and creates the tab map; the container inside the
     * layout is looked up later by populateTabs.
     */
    private void initLayout(Context context) {
        LayoutInflater.from(context).inflate(R.layout.ixlevan_bottom, this);
        this.tabViews = new SparseArray();
        setBackgroundColor(getResources().getColor(R.color.transparentColor));
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        this.tabSelectedListener = listener;
    }

    /**
     * Clears earlier tabs from the container before building new ones, so calling it again
     * replaces the bar rather than appending to it.
     */
    public void populateTabs(Context context, List<AppSection> sections) {
        boolean isTablet = false;
        this.tabContainer = ((LinearLayout) findViewById(R.id.content_layout));
        this.tabContainer.removeAllViews();
        if (ActivityUtils.isTablet()) {
            isTablet = true;
        }
        addTabs(context, sections, isTablet);
    }

    @Override
    public void setItems(IxleVanMain.MenuTab[] tabs) {
        // less is true when the bar holds fewer than five tabs, and it is passed to each indicator
        // update.
        boolean less = false;
        if (this.tabContainer.getChildCount() < 5) {
            less = true;
        }
        for (IxleVanMain.MenuTab tab : tabs) {
            RCTabView tabView = this.tabViews.get(tab.ordinal());
            // Tabs not in the bar are skipped, except More, whose state goes to the main activity
            // instead of to a tab view.
            if (tabView != null || IxleVanMain.MenuTab.More == tab) {
                switch (tab) {
                    case Messages:
                        tabView.updateIndicator(IxleVanMain.getMessageCount(IxleVanApp.getAppContext()), less, tab);
                        break;
                    case Ringout:
                        tabView.updateIndicator(UserSettings.getInstance().getUnreadCallLog(), less, tab);
                        break;
                    case Calllog:
                        tabView.updateIndicator(UserSettings.getInstance().getUnreadCallLog(), less, tab);
                        break;
                    case RCDocuments:
                        tabView.updateIndicator(IxleVanMain.getFaxCount(getContext()), less, tab);
                        break;
                    // The More indicator sums the fax count, one extra when the calendar tab is
                    // absent and a calendar permission request is pending, and the busy park
                    // count, which counts as 0 while the store is updating. For example, 0 faxes
                    // plus the calendar case plus 2 busy locations gives 3 and turns the indicator
                    // on; only a total of 0 turns it off.
                    case More:
                        int fax = IxleVanMain.getFaxCount(getContext());
                        // the calendar reminder counts on More when the calendar tab is not in the bar
                        if (tabViews.get(IxleVanMain.MenuTab.Calendar.ordinal()) == null
                                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
                                && PermissionControl.getInstance().isRestCalendarEnabled(getContext())) {
                            fax++;
                        }
                        int busyCount = ParkLocationStore.getInstance().isUpdating() ? 0 : ParkLocationStore.getInstance().getBusyCount();
                        if (IxleVanMain.getActivity() != null) {
                            IxleVanMain main = ((IxleVanMain) IxleVanMain.getActivity());
                            main.setMoreIndicator(fax + busyCount > 0);
                        }
                        break;
                    case Glip:
                        tabView.updateIndicator(IxleVanMain.getGlipCount(IxleVanApp.getAppContext()), less, tab);
                        break;
                    // The calendar badge shows 1 when calendar read permission is not granted and
                    // the rest calendar feature is enabled, otherwise 0.
                    case Calendar:
                        boolean showIndicator = ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED
                                && PermissionControl.getInstance().isRestCalendarEnabled(getContext());
                        tabView.updateIndicator(showIndicator ? 1 : 0, less, tab);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Selects the tab whose tag equals tabId and deselects the rest. An id not in the bar
     * leaves every tab unselected.
     */
    public void setItemSelectedState(int tabId) {
        int count = this.tabContainer.getChildCount();
        int index = 0;
        while (index < count) {
            RCTabView tabView = (RCTabView) this.tabContainer.getChildAt(index);
            if (tabId == ((Integer) tabView.getTag()).intValue()) {
                tabView.setTabSelected(true);
            } else {
                tabView.setTabSelected(false);
            }
            index += 1;
        }
    }

    /**
     * Checks the ids from the last addTabs; before any tabs are built the list is empty and this
     * returns false.
     */
    public boolean containsTab(int tabId) {
        return this.tabIds.contains(Integer.valueOf(tabId));
    }
}
