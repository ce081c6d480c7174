/*
 * Shows the contact list and reloads it on a background thread when the fragment resumes, the
 * filter changes, the search text changes or a contacts-changed broadcast arrives. Each load
 * filters ContactManager's contacts by the saved tab, the extension-group bits, the source choice
 * and federated-account visibility. The new adapter is then swapped in on the main thread. The
 * volatile loader field names the current load thread, and a result is shown only while its thread
 * is still that field's value, so stopLoading or a newer reload discards older results. The
 * receiver registered in onViewCreated is unregistered in onDestroyView, and pickers change
 * behaviour through the protected hooks.
 */
package com.ixlevan.android.rcfragments;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsatec.android.fragment.RCListFragment;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.ContactActionHandler;
import com.ixlevan.android.contacts.ContactGroupActivity;
import com.ixlevan.android.contacts.ContactUtils;
import com.ixlevan.android.contacts.ExtensionGroupsActivity;
import com.ixlevan.android.contacts.adapter.ContactsListAdapter;
import com.ixlevan.android.contacts.device.CompanyContact;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.ContactListItem;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.contacts.device.DeviceContact;
import com.ixlevan.android.contacts.device.model.ContactListFactory;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.rcfragments.favorites.BaseContactsLoader;
import com.ixlevan.android.rcfragments.favorites.PageGroupHolder;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.titlebar.DropDownMenuClickListener;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.titlebar.RCTitleBarWithDropDownFilter;
import com.ixlevan.android.utils.ui.widget.SearchBarView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The contact list: all contacts, the company's or the device's (the title bar's filter), with a
 * search bar. It is the Contacts tab and the base of the pickers (add favorite, choose a number,
 * paging groups). A tap opens the contact's details.
 */
public class ContactsFragment extends RCListFragment implements LorsaTecTitleBar.TitleBarCallback,
        IxleVanMain.ContactsPermissionListener {

    /** ContactSelectorActivity's CONTACT_SELECTOR_TYPE; 0 for the Contacts tab. */
    protected int sourceType;
    protected RCTitleBarWithDropDownFilter dropDownTitleBar;
    protected LorsaTecTitleBar leftTitleBar;
    protected SearchBarView searchBar;
    protected SearchBarView searchBarView;
    /**
     * Set only at the end of onViewCreated; handleNewIntent touches the title bar and reloads only
     * after it is set.
     */
    protected boolean headerReady;
    /**
     * Set once the first load result has been shown.
     */
    protected boolean viewReady;
    protected BaseContactsLoader favoritesList;
    protected PageGroupHolder pageGroupHolder;
    protected RingOutAgent ringOutAgent;

    private TextView emptyView;
    private View loadingView;
    /**
     * The thread whose result may be shown. Setting it to null or to a newer thread makes the
     * running load's result be dropped, but that thread is not stopped.
     */
    private volatile Thread loader;
    /**
     * Load results are posted to the main thread here, because adapters and views may only be
     * changed there.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The rows currently shown; showResult replaces the whole list, and getContact indexes into
     * it.
     */
    private List<ContactListItem> items = new ArrayList<ContactListItem>();
    /**
     * Kept so that showToast can cancel the previous toast before showing the next.
     */
    private Toast toast;

    /**
     * Both a contact change and a filter change broadcast trigger a full reload.
     */
    private final BroadcastReceiver contactsChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onRefresh();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activity.getIntent() != null) {
            // Without the extra, sourceType stays 0, which means the Contacts tab.
            sourceType = activity.getIntent().getIntExtra("com.ixlevan.android.intent.extra.CONTACT_SELECTOR_TYPE", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contacts_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        dropDownTitleBar = (RCTitleBarWithDropDownFilter) view.findViewById(R.id.contacts_title_bar);
        // The same title bar is exposed through all three fields so that the base class and
        // subclasses can each use the one they expect.
        titleBar = dropDownTitleBar;
        leftTitleBar = dropDownTitleBar;
        titleBar.setButtonsClickCallback(this);
        titleBar.setText(R.string.main_tab_contacts);
        dropDownTitleBar.setDropDownItemList(ContactsTabFragment.filterItems(activity));
        dropDownTitleBar.setOnDropDownMenuClick(new DropDownMenuClickListener() {
            @Override
            public void onItemClick(int position) {
                onFilterSelected(position);
            }
        });
        emptyView = (TextView) view.findViewById(R.id.contacts_empty_text);
        loadingView = view.findViewById(R.id.contacts_loading);
        initRingOutAgent();
        // The hooks run before the search header is added, and the header is added before the
        // first setListAdapter; older ListView versions reject header views added after an adapter
        // is set.
        initContentViews((LinearLayout) view.findViewById(R.id.contacts_content));
        initAdapter();
        addSearchHeader();
        // The first adapter wraps the still-empty list until reload delivers real rows.
        setListAdapter(new ContactsListAdapter(activity, items));
        syncTabSelection();
        hideRightButtons();
        dropDownTitleBar.setRightSecondImageRes(android.R.drawable.ic_menu_sort_by_size);
        dropDownTitleBar.setRightSecondImageDesc(getString(R.string.accessibility_contacts_filter));
        updateTitleBarButtons();
        headerReady = true;
        IntentFilter changes = new IntentFilter("com.ixlevan.android.intent.action.ui_contact_changed");
        changes.addAction("com.ixlevan.android.intent.action.ACTION_CHANGE_CONTACTS_FILTER");
        // Must stay paired with the unregisterReceiver call in onDestroyView; a second
        // registration without it would leak the receiver.
        activity.registerReceiver(contactsChanged, changes);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (favoritesList != null) {
            // Only subclasses that set favoritesList get this reload.
            favoritesList.reloadData(true);
        }
        // Every resume starts a fresh load, which also picks up settings changed in the filter
        // screens.
        reload();
    }

    @Override
    public void onDestroyView() {
        activity.unregisterReceiver(contactsChanged);
        // A load still running is orphaned, so its result is never applied to the destroyed view.
        stopLoading();
        if (favoritesList != null) {
            favoritesList.release();
        }
        super.onDestroyView();
    }

    // ---- hooks of the subclasses

    protected boolean isAddFavoritesMode() {
        return false;
    }

    protected boolean isSelectable() {
        return false;
    }

    protected void addSearchHeader() {
        addSearchBar();
    }

    protected void addSearchBar() {
        searchBarView = (SearchBarView) LayoutInflater.from(activity).inflate(R.layout.search_bar_view, null);
        searchBarView.setSearchHandler(new SearchBarView.SearchHandler() {
            @Override
            public void onSearchTextChanged(String text) {
                runSearch();
            }
        });
        getListView().addHeaderView(searchBarView);
    }

    protected void syncTabSelection() {
        // Works because the drop-down items are listed in the same order as ContactsTabType.
        dropDownTitleBar.selectFilter(getTabType().ordinal());
    }

    protected void hideRightButtons() {
        dropDownTitleBar.setRightImageVisibility(View.GONE);
        dropDownTitleBar.setRightFirstImageResVisiblility(View.GONE);
    }

    protected void updateTitleBarButtons() {
        dropDownTitleBar.setRightSecondImageResVisiblility(isAddFavoritesMode() ? View.GONE : View.VISIBLE);
    }

    /** Whether the filter list is hidden (a picker with one fixed list). */
    protected boolean isDropDownMode() {
        return sourceType == 5;
    }

    protected void initRingOutAgent() {
        ringOutAgent = new RingOutAgent(activity);
    }

    protected void initContentViews(LinearLayout parent) {
    }

    protected void initAdapter() {
    }

    protected void onEmptyList() {
        emptyView.setText(R.string.noContacts);
    }

    protected void onContentReady() {
    }

    protected void onLoadingStarted() {
        loadingView.setVisibility(View.VISIBLE);
    }

    protected void onLoadingFinished() {
        loadingView.setVisibility(View.GONE);
    }

    // ---- the list

    public ContactsTabFragment.ContactsTabType getTabType() {
        ContactsTabFragment.ContactsTabType type = UserSettings.getInstance().getContactsTab();
        // FAVORITE belongs to a separate tab, so this list shows ALL for it, and also when nothing
        // is saved.
        return type == null || type == ContactsTabFragment.ContactsTabType.FAVORITE ? ContactsTabFragment.ContactsTabType.ALL : type;
    }

    private void onFilterSelected(int position) {
        // The position is a ContactsTabType ordinal; FAVORITE hands over to the Favorites tab
        // without changing the saved tab.
        if (position == ContactsTabFragment.ContactsTabType.FAVORITE.ordinal()) {
            if (activityCallbacks != null) {
                activityCallbacks.handleResult(IxleVanMain.MenuTab.Favorites.ordinal(), null);
            }
            return;
        }
        // The choice is saved before reloading, because loadContacts reads the tab back from
        // UserSettings.
        UserSettings.getInstance().setContactsTab(ContactsTabFragment.ContactsTabType.values()[position]);
        updateTitleBarButtons();
        reload();
    }

    /** LIST_ALL_CONTACTS, LIST_EXTENSIONS or LIST_DEVICE_CONTACTS picks the list. */
    @Override
    public void handleNewIntent(Intent intent) {
        String action = intent.getAction();
        if ("com.ixlevan.android.intent.action.LIST_EXTENSIONS".equals(action)) {
            UserSettings.getInstance().setContactsTab(ContactsTabFragment.ContactsTabType.COMPANY);
        } else if ("com.ixlevan.android.intent.action.LIST_DEVICE_CONTACTS".equals(action)) {
            UserSettings.getInstance().setContactsTab(ContactsTabFragment.ContactsTabType.DEVICE);
        } else {
            // Any other action, including none, selects ALL.
            UserSettings.getInstance().setContactsTab(ContactsTabFragment.ContactsTabType.ALL);
        }
        // Before the view exists only the setting is saved; onViewCreated and onResume then show
        // it.
        if (headerReady) {
            syncTabSelection();
            reload();
        }
    }

    /**
     * The sorted rows of the current list. localyOnly and blockingStatus are not used by this
     * list; an empty filter gives the whole list with its letter headers.
     */
    protected ContactListFactory.ContactListResult loadContacts(boolean skipUpdates, boolean empty,
            boolean localyOnly, String filter, String... blockingStatus) {
        // With empty set, no search runs and the result is an empty list.
        List<Contact> all = empty ? new ArrayList<Contact>() : ContactManager.getInstance().search(false, filter);
        ContactsTabFragment.ContactsTabType tab = getTabType();
        List<Contact> result = new ArrayList<Contact>();
        // ExtensionGroupsActivity's choice: bit 1 shows the company's users, bit 2 its departments
        int groups = RcmProviderHelper.getExtensionGroupsType(activity);
        // ContactGroupActivity's choice: 101 hides the phone contacts, 102 keeps the chosen groups'
        // members; an unchecked federated account hides its company contacts
        int sources = RcmProviderHelper.getAllStatus(activity);
        // The chosen set is built only for status 102; otherwise it stays null and does not limit
        // device contacts.
        Set<Long> chosen = sources == 102 ? chosenDeviceContacts() : null;
        Set<String> hiddenAccounts = new HashSet<String>();
        Cursor accounts = RcmProviderHelper.queryFederatedAccountList(activity);
        while (accounts != null && accounts.moveToNext()) {
            // Accounts whose column 2 is not 1 are hidden, keyed by the account id in column 0.
            if (accounts.getInt(2) != 1) {
                hiddenAccounts.add(accounts.getString(0));
            }
        }
        if (accounts != null) {
            accounts.close();
        }
        for (Contact c : all) {
            // Departments need bit 2 and users need bit 1: groups = 1 keeps users and drops
            // departments, while groups = 0 drops every company contact.
            if (c.getContactType() == Contact.ContactType.CLOUD_COMPANY
                    && ((groups & (ContactUtils.isDepartment(((CompanyContact) c).getExtensionType()) ? 2 : 1)) == 0
                    || hiddenAccounts.contains(((CompanyContact) c).getFederatedAccountId()))) {
                continue;
            }
            // Under 102 a device contact is kept only if its personal id is among the chosen
            // groups' members.
            if (c.getContactType() == Contact.ContactType.DEVICE
                    && (sources == 101 || chosen != null && !chosen.contains(((DeviceContact) c).getPersonalId()))) {
                continue;
            }
            // The tab filter runs last, after the source filters have applied to every contact
            // type.
            if (tab == ContactsTabFragment.ContactsTabType.ALL
                    || (tab == ContactsTabFragment.ContactsTabType.COMPANY && c.getContactType() == Contact.ContactType.CLOUD_COMPANY)
                    || (tab == ContactsTabFragment.ContactsTabType.DEVICE && c.getContactType() == Contact.ContactType.DEVICE)) {
                result.add(c);
            }
        }
        // A filtered search is built by fromSearch instead of fromAll.
        return TextUtils.isEmpty(filter) ? ContactListFactory.fromAll(result) : ContactListFactory.fromSearch(result);
    }

    /**
     * The phone contacts in the groups chosen in ContactGroupActivity: a group's members, or for a
     * section's "All" row (-200) the contacts of its account (none: the phone's own contacts).
     */
    private Set<Long> chosenDeviceContacts() {
        Set<Long> ids = new HashSet<Long>();
        Cursor chosen = RcmProviderHelper.queryPersonalGroups(activity);
        while (chosen != null && chosen.moveToNext()) {
            Cursor c;
            // Column 2 holds the group row id and column 1 the account name; -200 stands for a
            // whole account as described above.
            if (chosen.getLong(2) == -200L) {
                // A null account name selects raw contacts with no account, since SQL "= NULL"
                // would match nothing.
                c = activity.getContentResolver().query(ContactsContract.RawContacts.CONTENT_URI,
                        new String[]{ContactsContract.RawContacts.CONTACT_ID},
                        chosen.isNull(1) ? ContactsContract.RawContacts.ACCOUNT_NAME + " IS NULL" : ContactsContract.RawContacts.ACCOUNT_NAME + " = ?",
                        chosen.isNull(1) ? null : new String[]{chosen.getString(1)}, null);
            } else {
                // Group members are found through the GroupMembership data rows for that group id.
                c = activity.getContentResolver().query(ContactsContract.Data.CONTENT_URI, new String[]{ContactsContract.Data.CONTACT_ID},
                        ContactsContract.Data.MIMETYPE + " = ? AND " + ContactsContract.CommonDataKinds.GroupMembership.GROUP_ROW_ID + " = ?",
                        new String[]{ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE, chosen.getString(2)}, null);
            }
            // A contact in several chosen groups is added once because the result is a Set.
            while (c != null && c.moveToNext()) {
                ids.add(c.getLong(0));
            }
            if (c != null) {
                c.close();
            }
        }
        if (chosen != null) {
            chosen.close();
        }
        // An empty set under status 102 hides every device contact.
        return ids;
    }

    private String searchText() {
        // This class's own search bar is preferred; searchBar is used when a subclass set only
        // that one.
        SearchBarView bar = searchBarView != null ? searchBarView : searchBar;
        // Null when there is no bar; otherwise the trimmed text, which may be empty and then means
        // the unfiltered list.
        return bar == null || bar.getSearchText() == null ? null : bar.getSearchText().toString().trim();
    }

    public void reload() {
        // Clearing the loader first means a load already running can no longer publish its result.
        stopLoading();
        onLoadingStarted();
        // The filter is read on the main thread before the worker starts, so the worker never
        // touches views.
        final String filter = searchText();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final ContactListFactory.ContactListResult result = loadContacts(false, false, false, filter);
                // The worker captures itself so the posted check can tell whether a newer reload
                // has replaced it.
                final Thread self = Thread.currentThread();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The result is dropped if another load took over or the fragment has left
                        // its activity.
                        if (loader == self && isAdded()) {
                            showResult(result);
                        }
                    }
                });
            }
        }, "LoadContacts");
        // Each reload replaces the loader, so only the latest thread's result passes the check in
        // the posted runnable.
        loader = thread;
        thread.start();
    }

    private void showResult(ContactListFactory.ContactListResult result) {
        // The load is finished, so no later result can match the loader.
        loader = null;
        items = result.items;
        // A new adapter is built each time, carrying the section index that fast scrolling and the
        // letter headers need.
        ContactsListAdapter adapter = new ContactsListAdapter(activity, items);
        adapter.setSections(result.sectionToPosition, result.positions, result.sections);
        setListAdapter(adapter);
        onLoadingFinished();
        // The empty text is shown only when the list has no rows, and onEmptyList can change it
        // for pickers.
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        if (items.isEmpty()) {
            onEmptyList();
        }
        onContentReady();
        viewReady = true;
    }

    public void stopLoading() {
        // This doesn't interrupt the thread; its work runs to the end and is then ignored.
        loader = null;
    }

    public void runSearch() {
        // Every text change starts a new load, and older loads are discarded by the loader check.
        reload();
    }

    public void applySearchFilter() {
        runSearch();
    }

    /** The contact at a list position (header views counted), or null for a header row. */
    public Contact getContact(int position) {
        // Positions count the list's header views, such as the search bar: with one header,
        // position 0 gives index -1 and null, and position 3 gives items[2].
        int index = position - getListView().getHeaderViewsCount();
        ListAdapter adapter = getListAdapter();
        if (adapter == null || index < 0 || index >= items.size()) {
            return null;
        }
        return items.get(index).getContact();
    }

    public Contact getItemAt(int position) {
        return getContact(position);
    }

    public Contact getItemAtPosition(int position) {
        return getContact(position);
    }

    /** The number of phone numbers of a device contact. */
    public int checkPhoneNumber(long personalId) {
        // Without READ_CONTACTS the count is 0, and the query that would have been refused is
        // never run.
        if (activity.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return 0;
        }
        Cursor c = activity.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                new String[]{ContactsContract.CommonDataKinds.Phone._ID},
                ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{String.valueOf(personalId)}, null);
        try {
            // The count of phone rows is the number of numbers; a null cursor counts as none.
            return c == null ? 0 : c.getCount();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    public void showToast(String text) {
        // Cancelling the previous toast keeps quick repeated messages from queueing.
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Contact contact = getContact(position);
        if (contact != null) {
            // Header rows have no contact and are ignored.
            ContactActionHandler.create(contact, activity).updateEntry(4, "Tap a Contact in Contacts Screen", "company_contact_from_contact_list");
        }
    }

    /**
     * The title bar's second right image filters the list: its sources (ContactGroupActivity), or
     * for the company list without account federation its users and departments.
     */
    @Override
    public void onRightSecondaryButtonClick() {
        boolean company = getTabType() == ContactsTabFragment.ContactsTabType.COMPANY;
        boolean federated = RcmProviderHelper.isAccountFederationEnabled(activity, UserSettings.getInstance().getCurrentMailboxId());
        // ExtensionGroupsActivity is used only for the company list without account federation;
        // every other case opens ContactGroupActivity.
        Intent intent = new Intent(activity, company && !federated ? ExtensionGroupsActivity.class : ContactGroupActivity.class);
        intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_TAB", getTabType().ordinal());
        intent.putExtra("com.ixlevan.android.intent.extra.CONTACT_SELECTOR_TYPE", sourceType);
        startActivity(intent);
    }

    @Override
    public void onContactsPermissionResult(boolean granted) {
        // A denial leaves the list as it is; a grant makes ContactManager load contacts again.
        if (granted) {
            ContactManager.getInstance().refreshContacts();
        }
    }

    public void onRefresh() {
        reload();
    }

    // ---- back

    public void onBackPressed() {
        activity.finish();
    }

    public void onBackClicked() {
        onBackPressed();
    }

    @Override
    public void onLeftButtonClicked() {
        onBackClicked();
    }

    @Override
    public boolean handleKeyEvent(KeyEvent event) {
        // Back finishes a picker's activity itself; inside IxleVanMain it is left to that
        // activity.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && !(activity instanceof IxleVanMain)) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                onBackPressed();
            }
            // The key-down event is consumed too, so only the key-up event acts, and it acts once.
            return true;
        }
        return false;
    }
}
