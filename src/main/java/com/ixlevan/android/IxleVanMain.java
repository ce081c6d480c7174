/*
 * Shows one fragment per tab in a single container: refreshTabs builds the section list from the
 * fragment classes present in the app, sorts it and splits it between the bottom bar and More, and
 * switchTab hides every other fragment, shows or creates the chosen one and records the tab.
 * Launch intents, bar clicks and static calls from other screens all end in switchTab. The live
 * screen is kept in a static field so the static helpers can reach it. Key events, Back, activity
 * results, dialogs and permission results go to the current tab's fragment, looked up with the
 * tab's name as its tag.
 */
package com.ixlevan.android;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.ixlevan.android.faxout.FaxOutUtils;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.rcfragments.MoreFragment;
import com.ixlevan.android.utils.ModuleSorter;
import com.ixlevan.android.utils.RCMBanner;
import com.ixlevan.android.utils.ui.widget.RCBottomMenu;
import com.ixlevan.android.utils.ui.widget.RCBottomTabMenu;
import com.lorsatec.android.activity.ActivityListener;
import com.lorsatec.android.activity.RCMFragmentActivity;
import com.lorsatec.android.fragment.ActivityCallbacks;
import com.lorsatec.android.fragment.KeyEventHandler;
import com.lorsatec.android.fragment.RCFragment;
import com.lorsatec.android.fragment.RCListFragment;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.restapi.MsgAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: one fragment per tab (rcfragments), the first tabs in the bottom tab menu and
 * the others in More. The current tab is kept in the main_menu_state preferences ("state" its name,
 * "previous_state" the previous tab's ordinal).
 */
public class IxleVanMain extends RCMFragmentActivity implements ActivityCallbacks, ActivityListener,
        RCBottomMenu.OnTabClickListener {

    /**
     * Ordinals are the int tab ids passed around (EXTRA_FRAGMENT_TAB, "TAB", bar clicks,
     * previous_state), and names are the fragment tags and the saved state. Reordering or
     * inserting constants changes which tab a stored or sent value refers to.
     */
    public enum MenuTab {
        Messages, Calllog, Contacts, Ringout, Text, Favorites, Fax, RCDocuments, Calendar, Conferencing,
        Meetings, Glip, ParkLocations, More
    }

    /** The same tabs under their older name. */
    public static final class Tab {
        /**
         * Each alias is the same constant, so it compares equal to the MenuTab value.
         */
        public static final MenuTab Conferencing = MenuTab.Conferencing;
        public static final MenuTab More = MenuTab.More;
    }

    /**
     * The current fragment gets this for any permission result that the storage or calendar
     * listener does not take, whatever the request code.
     */
    public interface ContactsPermissionListener {
        void onContactsPermissionResult(boolean granted);
    }

    public interface StoragePermissionListener {
        void onPermissionResult(boolean granted);
    }

    public interface CalendarPermissionListener {
        void onPermissionResult(boolean granted);
    }

    /**
     * Opens the tab whose ordinal is in EXTRA_FRAGMENT_TAB. An ordinal outside MenuTab is ignored.
     */
    public static final String ACTION_OPEN_FRAGMENT = "com.ixlevan.android.intent.action.ACTION_OPEN_FRAGMENT";
    public static final String EXTRA_FRAGMENT_TAB = "com.ixlevan.android.intent.extra.EXTRA_FRAGMENT_TAB";
    public static final String ACTION_IMPORTING_FILE_TO_APP = "com.ixlevan.android.intent.action.ACTION_IMPORTING_FILE_TO_APP";
    /**
     * Read into importExtension. When the extra is missing, getStringExtra gives null there, not
     * the field's empty default.
     */
    public static final String EXTRA_FAX_OUT_IMPORT_EXT = "com.ixlevan.android.intent.extra.EXTRA_FAX_OUT_IMPORT_EXT";
    static final String PREFS_MENU_STATE = "com.ixlevan.android.main_menu_state";
    private static final String TAG = "[RC]IxleVanMain";
    /**
     * With more than five sections the bar holds the first four plus More. For example, seven
     * sections give four bar tabs, More, and three rows in More. Exactly five all fit, and no More
     * is added.
     */
    private static final int MAX_BAR_TABS = 5;
    /**
     * The request codes pick the listener in onRequestPermissionsResult.
     */
    private static final int REQUEST_STORAGE = 201;
    private static final int REQUEST_CALENDAR = 202;

    /** The file handed to the app from outside, for the documents tab. */
    public static boolean importingFile = false;
    /**
     * These are static, so the documents tab can read them after the switch. clearImportState
     * resets all three together.
     */
    public static Uri importUri = null;
    public static String importExtension = "";

    /**
     * The last created main screen. onDestroy clears it only if it still points at itself, so a
     * newer instance created before an older one is destroyed stays reachable.
     */
    private static IxleVanMain instance;
    /**
     * While this is true, isAlive returns false even if an instance exists.
     */
    private static boolean processKilled = false;
    /**
     * Static, so the flag outlives a recreated screen. It is read by both hasMoreIndicator and
     * hasNewMoreItems.
     */
    private static boolean moreIndicator = false;

    private RCBottomTabMenu bottomMenu;
    /**
     * All sections in sorted order, before the split between bar and More. Text is never in it.
     * Its first entry is the fallback tab in savedTab and restorePreviousTab.
     */
    private final List<AppSection> sections = new ArrayList<AppSection>();
    /**
     * This is null when every section fits in the bar. refreshTabs replaces it with a new list
     * each time rather than emptying it.
     */
    private List<AppSection> moreItems;
    /**
     * Stays null until the first switchTab that finds a fragment class. Until then currentFragment
     * returns null and nothing is forwarded.
     */
    private MenuTab currentTab;
    /**
     * Set by forceTabChange before the switch so the target fragment can see it. It is cleared
     * only through setSwitchTabPending.
     */
    private boolean switchTabPending = false;
    /** While the main screen is shown, the counters follow a missed call, a messages sync and the park locations. */
    private final BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshBadges();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the first switchTab so static calls made during it already reach this screen.
        instance = this;
        setContentView(R.layout.ixlevan_main);
        bottomMenu = (RCBottomTabMenu) findViewById(R.id.main_bottom_menu);
        bottomMenu.setOnTabClickListener(this);
        // Must run before switchTab: savedTab falls back to sections, and the bar's selection and
        // isTabVisible depend on the populated menu.
        refreshTabs();
        // With no tab chosen by the launch intent, the saved tab is shown, or else the first
        // section.
        if (!handleLaunchIntent(getIntent())) {
            switchTab(savedTab());
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return this intent, so handleLaunchIntent recognises it and replaces it
        // once it has been handed to a tab.
        setIntent(intent);
        handleLaunchIntent(intent);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only the shown tab hears of the restart; hidden tab fragments are not told.
        Fragment fragment = currentFragment();
        if (fragment instanceof RCFragment) {
            ((RCFragment) fragment).onFragmentRestart();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter badges = new IntentFilter("com.ixlevan.android.intent.action.ACTION_UPDATE_CALL_LOG_BADGE");
        badges.addAction("com.ixlevan.android.intent.action.ACTION_UPDATE_PARK_LOCATION_BADGE");
        badges.addAction(MsgAPI.ACTION_SYNC_MESSAGE_LIST_DONE);
        badges.addAction(MsgAPI.ACTION_GET_MESSAGE_LIST_DONE);
        // Registered on each resume and paired with the unregister in onPause, so counters are
        // followed only while the screen is in front.
        registerReceiver(badgeReceiver, badges);
        // Broadcasts sent while paused were missed, so the counters are read once right away.
        refreshBadges();
    }

    @Override
    protected void onPause() {
        unregisterReceiver(badgeReceiver);
        super.onPause();
    }

    /** The tab bar's counters and More's rows. */
    private void refreshBadges() {
        // The bar is given every tab and updates those it holds.
        bottomMenu.setItems(MenuTab.values());
        Fragment more = getSupportFragmentManager().findFragmentByTag(MenuTab.More.toString());
        // The More fragment is updated only once it has been created.
        if (more instanceof MoreFragment) {
            ((MoreFragment) more).updateBadges(MenuTab.values());
        }
    }

    @Override
    protected void onDestroy() {
        // A newer main screen may already have replaced the static reference; it is then left
        // alone.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /** The tab shown when the last key went down. */
    private MenuTab keyDownTab;

    /** The shown tab's fragment has the keys first, as in the other screens that host tabs; a Back that left its section is spent, and so is its key up, which is not handed to the tab shown next. */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // On key down the current tab is recorded. On key up the tab recorded at the matching key
        // down is kept, so the up is compared with the tab its down was delivered to.
        MenuTab shown = keyDownTab = event.getAction() == KeyEvent.ACTION_UP ? keyDownTab : currentTab;
        Fragment fragment = currentFragment();
        // The first test drops a key up whose key down was seen while another tab was shown. The
        // second catches a tab switch made by the fragment's own handler during this event, so
        // super does not deliver the event to the newly shown tab.
        if (currentTab != shown || fragment instanceof KeyEventHandler && ((KeyEventHandler) fragment).handleKeyEvent(event) || currentTab != shown) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = currentFragment();
        // A fragment that answers canGoBack true has handled Back itself. Otherwise the activity's
        // default Back handling runs.
        if (!(fragment instanceof RCFragment && ((RCFragment) fragment).canGoBack())) {
            super.onBackPressed();
        }
    }

    // ---- static members the other screens use ----

    public static boolean isAlive() {
        // False before the first onCreate, after onDestroy, while the process is marked killed, or
        // while the screen is finishing.
        return instance != null && !processKilled && !instance.isFinishing();
    }

    public static Activity getActivity() {
        return instance;
    }

    public static Activity getInstance() {
        return instance;
    }

    public static void setProcessKilled(boolean killed) {
        processKilled = killed;
    }

    /** Makes the tab current: now when the main screen is up, else when it opens next. */
    public static void sendTabChange(Context context, int tab) {
        // An ordinal outside MenuTab throws ArrayIndexOutOfBoundsException before anything is
        // saved. Saving first means a tab chosen while no main screen exists is the one savedTab
        // offers on the next onCreate.
        saveTab(context, MenuTab.values()[tab]);
        if (instance != null) {
            // switchTab saves the tab again and also records the previous one.
            instance.switchTab(MenuTab.values()[tab]);
        }
    }

    /** As sendTabChange; a tab switch started by another screen, which the tab's fragment may consume. */
    public static void forceTabChange(Context context, int tab) {
        if (instance != null) {
            // Set before the switch so the target fragment's onTabSelected or refresh2 can tell
            // the switch came from another screen.
            instance.setSwitchTabPending(true);
        }
        sendTabChange(context, tab);
    }

    public static String getTabTitle(int tab) {
        // Uses the application context, so it works with no main screen. An ordinal outside
        // MenuTab throws.
        return IxleVanApp.getAppContext().getString(titleOf(MenuTab.values()[tab]));
    }

    public static boolean hasMoreIndicator() {
        return moreIndicator;
    }

    public static boolean hasNewMoreItems() {
        return moreIndicator;
    }

    public static int getMessageCount(Context context) {
        return RcmProviderHelper.getUnreadMessagesCount(context);
    }

    public static int getFaxCount(Context context) {
        return FaxOutUtils.getUnreadOutBoxItemCount(context);
    }

    /** The companion app keeps its own unread count; nothing reports it to this app. */
    public static int getGlipCount(Context context) {
        return 0;
    }

    public static void clearImportState() {
        // Clears the three values that an ACTION_IMPORTING_FILE_TO_APP intent set in
        // handleLaunchIntent.
        importingFile = false;
        importUri = null;
        importExtension = "";
    }

    // ---- instance members the tabs use ----

    /** The sections listed in More, or null when all sections fit in the bar. */
    public List<AppSection> showInternalErrorIfNeeded() {
        // Returns the same list object as getMoreMenu.
        return moreItems;
    }

    public List<AppSection> getMoreMenu() {
        return moreItems;
    }

    public void restorePreviousTab() {
        int previous = getSharedPreferences(PREFS_MENU_STATE, MODE_PRIVATE).getInt("previous_state", -1);
        // previous_state holds an ordinal. A missing value (-1) or one outside MenuTab gives null
        // here.
        MenuTab tab = previous >= 0 && previous < MenuTab.values().length ? MenuTab.values()[previous] : null;
        // Going back to the shown tab itself or to More would not leave the current view. Those
        // cases, like null, fall back to the first sorted section, or to More when there are no
        // sections. For example, previous_state 2 while Calendar is shown switches to Contacts.
        if (tab == null || tab == currentTab || tab == MenuTab.More) {
            tab = sections.isEmpty() ? MenuTab.More : MenuTab.values()[sections.get(0).getTabId()];
        }
        switchTab(tab);
    }

    public boolean isTabVisible(int tab) {
        // True when the tab is in the bottom bar, not when it is the shown tab.
        return bottomMenu.containsTab(tab);
    }

    public boolean isMainTab(int tab) {
        return isTabVisible(tab);
    }

    public MenuTab getCurrentTab() {
        return currentTab;
    }

    /** The sections beyond the bar are listed in More. */
    public void openDrawer() {
        switchTab(MenuTab.More);
    }

    public void setMoreIndicator(boolean show) {
        // Fragments are notified only on a change. The loop covers every RCFragment the manager
        // holds, hidden ones included.
        if (moreIndicator != show) {
            moreIndicator = show;
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                if (fragment instanceof RCFragment) {
                    ((RCFragment) fragment).onMoreIndicatorChanged();
                }
            }
        }
    }

    /** Shows or hides the bottom tab menu (View.VISIBLE, View.GONE). */
    public void setMenuVisibility(int visibility) {
        bottomMenu.setVisibility(visibility);
    }

    public void requestStoragePermission() {
        // Both permissions are asked for in one request. onRequestPermissionsResult looks only at
        // the first result, the read permission.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
    }

    public void requestCalendarPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALENDAR}, REQUEST_CALENDAR);
    }

    public boolean isSwitchTabPending() {
        return switchTabPending;
    }

    public void setSwitchTabPending(boolean pending) {
        switchTabPending = pending;
    }

    /** The tabs start activities through the host: their results go to the current tab. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super runs first. Whichever tab is current then gets every result that reaches this
        // method, whichever tab started the activity.
        super.onActivityResult(requestCode, resultCode, data);
        Fragment fragment = currentFragment();
        if (fragment instanceof RCFragment) {
            ((RCFragment) fragment).handleActivityResult(requestCode, resultCode, data);
        }
    }

    /** The tabs open their dialogs with showDialog(id): the current tab builds them. */
    @Override
    protected Dialog onCreateDialog(int id) {
        Fragment fragment = currentFragment();
        // RCFragment is tested before RCListFragment. For any other fragment, or none, the
        // Activity default applies, which returns null.
        if (fragment instanceof RCFragment) {
            return ((RCFragment) fragment).createDialog(id);
        } else if (fragment instanceof RCListFragment) {
            return ((RCListFragment) fragment).createDialog(id);
        }
        return super.onCreateDialog(id);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result counts. An empty result array, as for a cancelled request,
        // counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        // The tips point at views that a granted permission may show or hide.
        sendBroadcast(new Intent("com.ixlevan.android.intent.action.permission.changed"));
        Fragment fragment = currentFragment();
        // A storage or calendar result goes to the contacts listener when the current fragment
        // implements only that listener.
        if (requestCode == REQUEST_STORAGE && fragment instanceof StoragePermissionListener) {
            ((StoragePermissionListener) fragment).onPermissionResult(granted);
        } else if (requestCode == REQUEST_CALENDAR && fragment instanceof CalendarPermissionListener) {
            ((CalendarPermissionListener) fragment).onPermissionResult(granted);
        } else if (fragment instanceof ContactsPermissionListener) {
            ((ContactsPermissionListener) fragment).onContactsPermissionResult(granted);
        }
    }

    // ---- ActivityCallbacks and the tab menu ----

    @Override
    public void onTabClick(int tab) {
        Fragment fragment = currentFragment();
        // A click on the shown tab is a reselect only for an RCFragment. Otherwise it goes to
        // switchTab, which for the same tab just shows it again without tab callbacks.
        if (currentTab != null && currentTab.ordinal() == tab && fragment instanceof RCFragment) {
            ((RCFragment) fragment).onTabReselected();
        } else {
            switchTab(MenuTab.values()[tab]);
        }
    }

    /** Shows the tab, then hands the intent, if any, to its fragment. */
    @Override
    public void handleResult(int tab, Intent intent) {
        switchTab(MenuTab.values()[tab]);
        if (intent != null) {
            // The commit in switchTab is queued. Running it now makes a newly created fragment
            // findable by tag before it is handed the intent.
            getSupportFragmentManager().executePendingTransactions();
        }
        Fragment fragment = currentFragment();
        if (intent != null && fragment instanceof RCFragment) {
            ((RCFragment) fragment).handleIntent(intent);
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        handleLaunchIntent(intent);
    }

    /** The contacts lists' intents (LIST_ALL_CONTACTS, ...): shown in the Contacts tab. */
    @Override
    public void handleNewIntent(Intent intent) {
        switchTab(MenuTab.Contacts);
        // Run now so that a Contacts fragment created by this switch exists before the intent is
        // forwarded.
        getSupportFragmentManager().executePendingTransactions();
        Fragment fragment = currentFragment();
        if (fragment instanceof RCFragment) {
            ((RCFragment) fragment).handleNewIntent(intent);
        } else if (fragment instanceof RCListFragment) {
            ((RCListFragment) fragment).handleNewIntent(intent);
        }
    }

    /** Asked by a tab whose Back is not its own: a section out of the bar goes back to the tab before it. */
    @Override
    public boolean canGoBack() {
        // A section outside the bar, reached through More, answers Back by returning to the tab
        // recorded before it, and reports Back as handled.
        if (currentTab != null && !isTabVisible(currentTab.ordinal())) {
            restorePreviousTab();
            return true;
        }
        return super.canGoBack();
    }

    @Override
    public void onLayoutRefresh() {
        refreshTabs();
    }

    // ---- tabs ----

    /**
     * The sections whose fragment is in the app, in ModuleSorter's order: the first four and More in
     * the bar when they don't all fit, the rest in More, which also lists the Text section.
     */
    private void refreshTabs() {
        // Built from a fixed list of candidates. Text, Favorites, Fax and More never become
        // sections, and only RCDocuments gets a divider.
        sections.clear();
        for (MenuTab tab : new MenuTab[]{MenuTab.Messages, MenuTab.Calllog, MenuTab.Contacts, MenuTab.Ringout,
                MenuTab.Glip, MenuTab.Calendar, MenuTab.Conferencing, MenuTab.Meetings, MenuTab.RCDocuments,
                MenuTab.ParkLocations}) {
            if (hasFragment(tab)) {
                sections.add(new AppSection(tab, titleOf(tab), iconOf(tab), tab == MenuTab.RCDocuments));
            }
        }
        // The split below takes the sections in the order this call leaves them.
        ModuleSorter.sortBySection(1, sections);
        List<AppSection> bar = new ArrayList<AppSection>(sections);
        // Reset so that a layout where all sections now fit drops the More list.
        moreItems = null;
        if (sections.size() > MAX_BAR_TABS) {
            // The bar keeps MAX_BAR_TABS - 1 sections, and the More tab added below becomes the
            // fifth.
            bar = new ArrayList<AppSection>(sections.subList(0, MAX_BAR_TABS - 1));
            moreItems = new ArrayList<AppSection>(sections.subList(MAX_BAR_TABS - 1, sections.size()));
            bar.add(new AppSection(MenuTab.More, titleOf(MenuTab.More), iconOf(MenuTab.More), false));
        }
        // Text is appended after the sorted sections and only when a More list exists, so it never
        // appears in the bar.
        if (moreItems != null && hasFragment(MenuTab.Text)) {
            moreItems.add(new AppSection(MenuTab.Text, titleOf(MenuTab.Text), iconOf(MenuTab.Text), false));
        }
        bottomMenu.populateTabs(this, bar);
        Fragment more = getSupportFragmentManager().findFragmentByTag(MenuTab.More.toString());
        // When all sections fit, a More fragment created earlier keeps the rows it was last given.
        if (more instanceof MoreFragment && moreItems != null) {
            ((MoreFragment) more).updateItems(moreItems);
        }
        if (currentTab != null) {
            // Reselects after repopulating. barTabFor maps a tab that is now outside the bar to
            // More.
            bottomMenu.setItemSelectedState(barTabFor(currentTab).ordinal());
        }
    }

    /** Shows the tab's fragment (created once, then hidden and shown), and records the tab. */
    void switchTab(MenuTab tab) {
        // Without the class, nothing is shown and neither the current tab nor the saved state
        // changes.
        if (!hasFragment(tab)) {
            Logger3.warn(TAG, "switchTab: no fragment for " + tab);
            return;
        }
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        Fragment fragment = manager.findFragmentByTag(tab.toString());
        // Every other visible fragment is hidden in the same transaction. The null check skips
        // empty entries the list may hold.
        for (Fragment other : manager.getFragments()) {
            if (other != null && other != fragment && !other.isHidden()) {
                transaction.hide(other);
            }
        }
        if (fragment == null) {
            // Each tab's fragment is created once, with empty arguments, and is then only hidden
            // and shown.
            fragment = Fragment.instantiate(this, fragmentClassOf(tab), new Bundle());
            if (fragment instanceof RCFragment) {
                ((RCFragment) fragment).setBanner((RCMBanner) findViewById(R.id.main_banner));
            } else if (fragment instanceof RCListFragment) {
                ((RCListFragment) fragment).setBanner((RCMBanner) findViewById(R.id.main_banner));
            }
            transaction.add(R.id.main_fragment_container, fragment, tab.toString());
        } else {
            transaction.show(fragment);
            // Reselecting the shown tab does not refresh it; refresh2 runs only when coming from
            // another tab.
            if (fragment instanceof RCFragment && tab != currentTab) {
                ((RCFragment) fragment).refresh2();
            }
        }
        // Lets a switch requested after the state was saved, such as a sendTabChange while this
        // screen is stopped, go ahead without an exception. The transaction runs later, so a
        // fragment created here is not yet added.
        transaction.commitAllowingStateLoss();
        if (tab != currentTab) {
            // currentTab still names the tab being left, which is why the callbacks run before it
            // is replaced.
            Fragment previous = currentFragment();
            if (previous instanceof RCFragment) {
                ((RCFragment) previous).onTabUnselected();
            }
            // A fragment created by this switch is not yet added, so onTabSelected reaches only
            // fragments that already existed.
            if (fragment instanceof RCFragment && fragment.isAdded()) {
                ((RCFragment) fragment).onTabSelected();
            }
            // Only a tab in the bar or Favorites (Contacts' filter) is gone back to; More and the sections listed in it are passed through
            if (currentTab != null && currentTab != MenuTab.More && (isTabVisible(currentTab.ordinal()) || currentTab == MenuTab.Favorites)) {
                // Records the tab being left, before currentTab is replaced.
                getSharedPreferences(PREFS_MENU_STATE, MODE_PRIVATE).edit()
                        .putInt("previous_state", currentTab.ordinal()).apply();
            }
            currentTab = tab;
            saveTab(this, tab);
            Intent changed = new Intent("com.ixlevan.android.intent.action.CURRENT_TAB_CHANGED");
            // Receivers get the tab's name, the same string used as the fragment tag and saved
            // state.
            changed.putExtra("TAB_TAG", tab.toString());
            sendBroadcast(changed);
        }
        if (tab == MenuTab.More && fragment instanceof MoreFragment && moreItems != null) {
            // A More fragment created by this switch must be added and created before it can take
            // its rows.
            manager.executePendingTransactions();
            ((MoreFragment) fragment).updateItems(moreItems);
        }
        bottomMenu.setItemSelectedState(barTabFor(tab).ordinal());
        // Showing any other tab leaves the bar's visibility as it is.
        if (isTabVisible(tab.ordinal()) || tab == MenuTab.Favorites) {
            // a section out of the bar may have hidden it (Calendar on a phone)
            bottomMenu.setVisibility(View.VISIBLE);
        }
    }

    /** A tab out of the bar is reached through More, which is then the selected one. */
    private MenuTab barTabFor(MenuTab tab) {
        // A tab in the bar is selected itself. So is any tab when the bar has no More. Otherwise
        // More is selected: for example, Calendar listed in More selects More's ordinal, 13.
        return bottomMenu.containsTab(tab.ordinal()) || !bottomMenu.containsTab(MenuTab.More.ordinal()) ? tab : MenuTab.More;
    }

    private Fragment currentFragment() {
        // Fragments are tagged with the tab's name in switchTab, so this finds the shown tab's
        // fragment.
        return currentTab == null ? null : getSupportFragmentManager().findFragmentByTag(currentTab.toString());
    }

    /**
     * The intents the main screen is opened with: a tab (ACTION_OPEN_FRAGMENT, TAB), a file to import,
     * an rcmobile link. Returns true when one of them chose the tab.
     */
    private boolean handleLaunchIntent(Intent intent) {
        if (intent == null) {
            return false;
        }
        int tab = -1;
        // An import without data falls through to the other cases. The target is always the
        // documents tab.
        if (ACTION_IMPORTING_FILE_TO_APP.equals(intent.getAction()) && intent.getData() != null) {
            importingFile = true;
            importUri = intent.getData();
            importExtension = intent.getStringExtra(EXTRA_FAX_OUT_IMPORT_EXT);
            tab = MenuTab.RCDocuments.ordinal();
        } else if (ACTION_OPEN_FRAGMENT.equals(intent.getAction())) {
            tab = intent.getIntExtra(EXTRA_FRAGMENT_TAB, -1);
        } else if (UriSchemeLauncher.isNeedOpenByScheme(intent)) {
            // The scheme launcher decides the tab. A negative result means no tab is switched.
            tab = UriSchemeLauncher.launchFromIntent(intent, this);
        } else if (intent.hasExtra("TAB")) {
            tab = intent.getIntExtra("TAB", -1);
        }
        // tab is still -1 when no case matched. Out-of-range values are ignored, and the caller
        // then shows the saved tab.
        if (tab < 0 || tab >= MenuTab.values().length) {
            return false;
        }
        MenuTab chosen = MenuTab.values()[tab];
        // Looked up before switchTab, because a fragment created by the switch is not yet added.
        // Only a fragment that already existed is handed the intent here.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(chosen.toString());
        switchTab(chosen);
        if (fragment instanceof RCFragment) {
            if (intent == getIntent()) { // handed on: a tab's fragment created later doesn't apply it again
                setIntent(new Intent(this, IxleVanMain.class));
            }
            ((RCFragment) fragment).handleNewIntent(intent);
        }
        return true;
    }

    private MenuTab savedTab() {
        // A missing or unknown name, or a tab whose fragment class is absent, matches nothing and
        // falls back below.
        String name = getSharedPreferences(PREFS_MENU_STATE, MODE_PRIVATE).getString("state", "");
        for (MenuTab tab : MenuTab.values()) {
            if (tab.toString().equals(name) && hasFragment(tab)) {
                return tab;
            }
        }
        return sections.isEmpty() ? MenuTab.More : MenuTab.values()[sections.get(0).getTabId()];
    }

    private static void saveTab(Context context, MenuTab tab) {
        // apply writes in the background, so a read right after still sees the new value through
        // the same preferences.
        context.getSharedPreferences(PREFS_MENU_STATE, MODE_PRIVATE).edit().putString("state", tab.toString()).apply();
    }

    /** A tab is offered when its fragment's class is in the app. */
    private static boolean hasFragment(MenuTab tab) {
        try {
            // Looked up by name on each call. A tab whose class is absent is left out of the
            // sections and refused by switchTab.
            Class.forName(fragmentClassOf(tab));
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private static String fragmentClassOf(MenuTab tab) {
        String pkg = "com.ixlevan.android.rcfragments.";
        switch (tab) {
            case Messages: return pkg + "MessagesFragment";
            case Calllog: return pkg + "CallLogsFragment";
            case Contacts: return pkg + "ContactsFragment";
            case Ringout: return pkg + "RingOutFragment";
            case Text: return pkg + "CreateNewMessageFragment";
            case Favorites: return pkg + "FavoritesFragment";
            case Fax: return pkg + "CreateNewFaxFragment";
            case RCDocuments: return pkg + "DocumentsFragment";
            // Chosen at each call, so hasFragment and instantiation both follow the device type.
            case Calendar: return "com.ixlevan.android.calendar." + (com.ixlevan.android.utils.ui.ActivityUtils.isTablet() ? "CalendarTabletFragment" : "CalendarPhoneFragment");
            case Conferencing: return pkg + "ConferenceFragment";
            case Meetings: return pkg + "MeetingsFragment";
            case Glip: return pkg + "GlipFragment";
            case ParkLocations: return pkg + "ParkLocationsFragment";
            // Covers More, the only constant without its own case.
            default: return pkg + "MoreFragment";
        }
    }

    private static int titleOf(MenuTab tab) {
        switch (tab) {
            case Messages: return R.string.main_tab_messages;
            case Calllog: return R.string.main_tab_calllog;
            case Contacts: return R.string.main_tab_contacts;
            case Ringout: return R.string.main_tab_keypad;
            case Text: return R.string.main_tab_text;
            case Favorites: return R.string.main_tab_favorites;
            case Fax: return R.string.main_tab_fax;
            case RCDocuments: return R.string.main_tab_documents;
            case Calendar: return R.string.main_tab_calendar;
            case Conferencing: return R.string.main_tab_conferencing;
            case Meetings: return R.string.main_tab_meetings;
            case Glip: return R.string.main_tab_glip;
            case ParkLocations: return R.string.main_tab_park_locations;
            // Covers More, the only constant without its own case.
            default: return R.string.main_tab_more;
        }
    }

    private static int iconOf(MenuTab tab) {
        switch (tab) {
            case Messages: return R.drawable.main_tab_messages;
            case Calllog: return R.drawable.main_tab_calllog;
            case Contacts: return R.drawable.main_tab_contacts;
            case Ringout: return R.drawable.main_tab_keypad;
            case RCDocuments: return R.drawable.main_tab_documents;
            case Calendar: return R.drawable.main_tab_calendar;
            case Conferencing: return R.drawable.main_tab_conferencing;
            case Meetings: return R.drawable.main_tab_meetings;
            case Glip: return R.drawable.main_tab_glip;
            case ParkLocations: return R.drawable.main_tab_park_locations;
            // Text, Favorites and Fax have no case and get More's icon, so a Text row in More
            // shows the More icon.
            default: return R.drawable.main_tab_more;
        }
    }
}
