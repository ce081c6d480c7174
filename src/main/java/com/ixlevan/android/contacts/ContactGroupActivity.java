/*
 * Lets the user choose which contact sources feed the contacts list: device groups (the phone's
 * own groups plus accounts whose type is listed in config_group_filter) and company filters from
 * the federated account list. Loading runs on a single-thread executor in queue order (clear,
 * build device rows, then insert company rows at the front), and each task posts a GroupHandler
 * message so the list is refreshed on the main thread. Checkbox state lives on GroupItem objects
 * shared by the activity's groups list and the adapter's list, while showAllDeviceContacts and
 * companyAllChecked drive the header title. onPause snapshots the checks into selectedGroups and
 * unselectedGroups so the reload in the next onResume can restore them, and the header's right
 * button writes them to the provider and closes the screen.
 */
package com.ixlevan.android.contacts;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.Groups;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorsatec.android.activity.SwipeBackActivity;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.rcfragments.ContactsTabFragment;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.ui.widget.HeaderViewBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the header button callbacks; only the right button does work, saving the filters and
 * finishing.
 */
public class ContactGroupActivity extends SwipeBackActivity implements
        HeaderViewBase.HeaderButtons {

    private static final String TAG = "[RC]ContactGroupActivity";

    // Stored status of the device contacts filter
    private static final int FILTER_STATUS_ALL = 100;
    private static final int FILTER_STATUS_NONE = 101;
    private static final int FILTER_STATUS_PERSONAL = 102;

    // Keys of the selected/unselected group lists
    private static final int PERSONAL_GROUPS_KEY = 200;
    private static final int COMPANY_GROUPS_KEY = 201;

    private ListView groupList;
    private GroupAdapter adapter;
    private View loadingLayout;
    private ProgressBar loadingProgress;
    private View noPermissionView;
    private Map<String, String> accountTypeLabels;
    /**
     * Holds the quoted, comma-separated account names built by loadAccounts, then is rewritten by
     * loadAllGroups into the full WHERE clause of the phone groups query, so it must be rebuilt
     * before each loadAllGroups call.
     */
    private String accountSelection;
    private String showAllLabel;
    private String hideAllLabel;

    private TextView titleView;

    private FinishReceiver finishReceiver;
    /**
     * Counts the phone contacts "All" row, the one device category that exists without any
     * account.
     */
    private final int baseIndex = 1;
    /**
     * Number of device "All" rows in the list: starts at baseIndex, and isCompanyFilter adds one
     * per account whose type matches config_group_filter, e.g. phone plus two matching accounts
     * gives 3. toggleSpecificGroup compares its count of checked rows against it. Each loadGroups
     * task resets it before accounts are re-read.
     */
    private int companyFilterIndex = baseIndex;
    /**
     * Checked device rows counted by the last computeUnselectedGroups; zero makes
     * markCheckedGroups uncheck every device row on the next load.
     */
    private int checkedCount = 0;
    /**
     * A single worker runs queued tasks strictly in submission order; onResume relies on this to
     * clear groups before the reload tasks run, and onRightButtonClick's save runs after any
     * pending load.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Snapshots keyed by PERSONAL_GROUPS_KEY and COMPANY_GROUPS_KEY. selectedGroups feeds the
     * provider writes; unselectedGroups holds unchecked device rows and, under the company key,
     * the checked company rows used to restore state after a reload.
     */
    private SparseArray<List<GroupItem>> selectedGroups, unselectedGroups;
    private GroupHandler handler;
    /**
     * True when every device category is shown; also the initial checked value of each GroupItem
     * created while it holds, and it chooses between the ALL and PERSONAL modes when saving.
     */
    private boolean showAllDeviceContacts = true;
    /**
     * True when all company filters are selected; together with showAllDeviceContacts it decides
     * the header title through isAllSelected.
     */
    private boolean companyAllChecked = false;
    private static final String[] GROUP_PROJECTION = new String[]{
            Groups._ID, Groups.ACCOUNT_NAME, Groups.ACCOUNT_TYPE, Groups.TITLE};
    /**
     * Cleared by saveFilters so the onPause after an explicit save does not snapshot again.
     */
    private boolean pendingSave = true;
    /**
     * True until the first onPause; while set, company rows take their checked state from the
     * stored is_checked column, afterwards from the in-memory snapshot.
     */
    private boolean useSavedChecks = true;
    private List<GroupItem> groups;
    /**
     * Stored filter mode read in onCreate and recomputed by updateFilterMode before saving;
     * expected to be one of the three FILTER_STATUS values.
     */
    private int filterMode = FILTER_STATUS_ALL;

    private Account[] accounts = null;
    private List<String> accountNames = null;
    private String[] companyFilterNames = null;
    /**
     * Rationale state captured just before the permission request, compared with the state after
     * it in onRequestPermissionsResult.
     */
    private boolean shouldShowRationale = true;
    private int contactTab = ContactsTabFragment.ContactsTabType.ALL.ordinal();
    /**
     * Number of company filter rows, header and company "All" row excluded, set by
     * queryCompanyFilters.
     */
    private int companyItemCount = 0;
    /**
     * Set in onResume for the all tab: true only when account federation is enabled and at least
     * one company filter exists; it then lets company rows load and be snapshotted even without
     * the contacts permission.
     */
    private boolean deviceContactsExist = false;

    /**
     * Reads the tab and labels, then derives showAllDeviceContacts from the stored filter mode
     * before any row is created, because GroupItem copies that flag as its initial checked state.
     * The list stays hidden behind the loading view until a handler message from onResume's tasks
     * shows it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_group_layout);
        initViews();
        readIntentExtras(getIntent());
        initLabels();

        filterMode = RcmProviderHelper.getAllStatus(this);

        // A stored value outside the three modes leaves showAllDeviceContacts at its default of
        // true.
        if (filterMode == FILTER_STATUS_ALL) {
            showAllDeviceContacts = true;
        } else if (filterMode == FILTER_STATUS_NONE
                || filterMode == FILTER_STATUS_PERSONAL) {
            showAllDeviceContacts = false;
        }

        // Preloaded here; isCompanyFilter also loads it if still null.
        companyFilterNames = getResources().getStringArray(R.array.config_group_filter);
        groupList.setVisibility(View.GONE);
        showLoading();
    }

    @Override
    protected void onResume() {
        // Clearing is queued rather than done inline so it runs on the worker after any task
        // already queued and before the reload tasks added below.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                groups.clear();
            }
        });
        // Device tab reloads device rows only; company tab loads company rows when federation is
        // enabled for the current mailbox and otherwise closes; all tab loads device rows, and
        // company rows too when deviceContactsExist.
        if (isDeviceTab()) {
            loadGroups(true, false);
        } else if (isCompanyTab()) {
            boolean isCompanyEnabled = RcmProviderHelper.isAccountFederationEnabled(this,
                    UserSettings.getInstanceFor(this).getCurrentMailboxId());
            if (isCompanyEnabled) {
                onDataChanged();
            } else {
                finish();
            }
        } else {
            // Equals federation enabled and a positive company filter count; e.g. federation on
            // with 0 filters gives false.
            deviceContactsExist = !RcmProviderHelper.isAccountFederationEnabled(this, UserSettings.getInstanceFor(this).getCurrentMailboxId()) || RcmProviderHelper.getCompanyFiltersSize(this) <= 0 ? false : true;
            // Queued before onDataChanged, so the company rows are inserted in front of the device
            // rows after those are built.
            loadGroups(false, deviceContactsExist);
            if (deviceContactsExist) {
                onDataChanged();
            }
        }
        super.onResume();
    }

    /**
     * Snapshots the current checks so the reload in the next onResume can restore them. On Android
     * M and later without the contacts permission, no device rows were loaded, so the snapshot
     * runs only on the company tab or when company rows exist.
     */
    @Override
    protected void onPause() {
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED)
                || deviceContactsExist || isCompanyTab()) {
            if (pendingSave) {
                // Order matters: updateFilterMode reads the personal list that
                // computeSelectedGroups just stored, and computeUnselectedGroups then refreshes
                // checkedCount.
                adapter.computeSelectedGroups();
                updateFilterMode();
                adapter.computeUnselectedGroups();
            }
        }
        // From here on queryCompanyFilters restores company checks from unselectedGroups instead
        // of the stored is_checked values.
        useSavedChecks = false;
        super.onPause();
    }

    /**
     * Rebuilds the device rows on the worker when the permission check passes; otherwise
     * ensurePermission adjusts the views and nothing is queued. visibleDeviceTab travels in the
     * DATAVALID message so the handler can leave the refresh to the DATACHANGED message that
     * follows on the all tab.
     */
    private void loadGroups(final boolean is_RESUME, final boolean visibleDeviceTab) {
        if (ensurePermission(is_RESUME, visibleDeviceTab)) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // Reset before loadAccounts, whose isCompanyFilter calls add one per matching
                    // account.
                    companyFilterIndex = baseIndex;
                    // Labels must be read first: loadAccounts and loadAccountGroups use them as
                    // header titles and row categories.
                    readAuthenticatorLabels();

                    loadAccounts();

                    // Present only after an onPause snapshot; on the first load the stored
                    // selections applied in loadAccounts stand unchanged.
                    List<GroupItem> unselectedInstances = unselectedGroups
                            .get(PERSONAL_GROUPS_KEY);
                    if (unselectedInstances != null && groups != null) {
                        markCheckedGroups(unselectedInstances);
                    }

                    // GroupHandler unboxes obj as a Boolean, so it has to be set here.
                    Message message = handler.obtainMessage(GroupHandler.DATAVALID, visibleDeviceTab);
                    handler.sendMessage(message);
                }
            });
        }
    }

    /**
     * Inserts the company rows at the front of groups on the worker, then asks the handler to
     * refresh the list and title.
     */
    private void onDataChanged() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                queryCompanyFilters();
                handler.sendEmptyMessage(GroupHandler.DATACHANGED);
            }
        });
    }

    /**
     * Returns true before Android M, and on M and later only with READ_CONTACTS granted. Without
     * it, the all tab with company rows (is_RESUME false, visibleDeviceTab true) still shows the
     * list so the company rows stay usable; the device tab and an all tab without company rows
     * show the no-permission panel instead.
     */
    private boolean ensurePermission(boolean is_RESUME, boolean visibleDeviceTab) {
        // permission flow
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                if (!is_RESUME && visibleDeviceTab) {
                    showGroupList();
                } else {
                    groupList.setVisibility(View.GONE);
                    hideLoading();
                    noPermissionView.setVisibility(View.VISIBLE);
                    ((TextView) noPermissionView.findViewById(R.id.no_contact_permission_content))
                            .setText(getString(R.string.permission_denied_alert_content_contacts));
                }
                return false;
            }
        }
        return true;
    }

    private void showGroupList() {
        groupList.setVisibility(View.VISIBLE);
        noPermissionView.setVisibility(View.GONE);
        hideLoading();
    }

    private void showLoading() {
        loadingLayout.setVisibility(View.VISIBLE);
        loadingProgress.setVisibility(View.VISIBLE);

    }

    private void hideLoading() {
        loadingLayout.setVisibility(View.GONE);
        loadingProgress.setVisibility(View.GONE);
    }

    /**
     * Checks every device group except those matching one of the given unselected groups;
     * unchecks all of them when no device group was checked.
     */
    private void markCheckedGroups(List<GroupItem> unselectedGroups) {
        for (int i = 0, n = groups.size(); i < n; i++) {
            GroupItem g = groups.get(i);
            if (g.isHeader) {
                // ignore sub header
                continue;
            }

            // checkedCount comes from the last computeUnselectedGroups; zero means no device row
            // was left checked, so nothing is re-checked even where the reload's defaults checked
            // rows.
            if (checkedCount == 0) {
                // none of personal groups selected, so uncheck all
                g.checked = false;
            } else {
                // default
                g.checked = true;
                for (GroupItem item : unselectedGroups) {
                    // -200 marks a category "All" row, which has no real group id, so it matches
                    // an unselected "All" row by the phone contacts label or by account name;
                    // ordinary groups match by id, e.g. an unchecked row with groupId 7 leaves the
                    // reloaded group 7 unchecked.
                    if (g.groupId == -200L) {
                        // all
                        if (item.groupId == -200L) {
                            if (isPhoneContactsGroup(item.category)
                                    && isPhoneContactsGroup(g.category)) {
                                g.checked = false;
                            } else if (item.accountName != null
                                    && g.accountName != null
                                    && item.accountName
                                    .equals(g.accountName)) {
                                g.checked = false;
                            }
                        }
                    } else {
                        // group
                        if (g.groupId == item.groupId) {
                            g.checked = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Holds its own list of the same GroupItem objects as groups, so toggling here changes the
     * rows the activity snapshots. Rows are headers (disabled, title layout) or checkable items
     * (content layout).
     */
    private class GroupAdapter extends BaseAdapter {
        private LayoutInflater inflater;
        private List<GroupItem> items;

        /**
         * Copies the given rows into a new list; later reloads go through replaceItems.
         */
        GroupAdapter(Context context, List<GroupItem> items) {
            if (this.items == null) {
                this.items = new ArrayList<GroupItem>();
            } else {
                this.items.clear();
            }
            this.items.addAll(items);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Builds the lists written to the provider. The company list takes every company filter
         * row, checked or not, because saveFederatedAccounts writes each row's checked value. The
         * personal list takes checked device rows, but a checked category "All" row stands for its
         * whole category, so checked groups after it in that category are dropped. Example: with
         * the phone "All" row checked, checkPhoneGroupType becomes the phone contacts label and
         * each checked phone group is skipped, leaving only the "All" row.
         */
        private void computeSelectedGroups() {
            List<GroupItem> personalGroups = new ArrayList<GroupItem>();
            List<GroupItem> companyGroups = new ArrayList<GroupItem>();
            String checkPhoneGroupType = null;
            for (int i = 0, n = items.size(); i < n; i++) {
                GroupItem g = items.get(i);
                if (g.isHeader) {
                    // ignore sub header
                    continue;
                }

                boolean isCompanyGroup = isCompanyGroup(g.category);

                if (isCompanyGroup) {
                    if (g.type != GroupItem.ALL) {
                        companyGroups.add(g);
                    }
                }

                // Unchecked device rows and every company row stop here; company rows were already
                // handled above.
                if (!g.checked || isCompanyGroup) {
                    continue;
                }

                // checkPhoneGroupType remembers the latest checked "All" row's key, the phone
                // contacts label or the account name; this works because loading places each "All"
                // row before its groups.
                if (g.type == GroupItem.ALL) {
                    if (g.category != null && isPhoneContactsGroup(g.category)) {
                        checkPhoneGroupType = g.category;
                    } else if (g.accountName != null) {
                        // check group account
                        checkPhoneGroupType = g.accountName;
                    }
                    personalGroups.add(g);
                } else {
                    if (g.category != null) {
                        if (isPhoneContactsGroup(g.category)) {
                            // check group
                            if (!g.category.equals(checkPhoneGroupType)) {
                                personalGroups.add(g);
                            }
                        } else if (!isPhoneContactsGroup(g.category)) {
                            // check account
                            if (g.accountName != null && !g.accountName.equals(checkPhoneGroupType)) {
                                personalGroups.add(g);
                            }
                        }
                    } else {
                        // A checked device row without a category is kept as selected.
                        personalGroups.add(g);
                    }
                }
            }

            // The company entry is replaced only when company rows exist; the personal entry is
            // replaced even with an empty list, which updateFilterMode reads as no device
            // selection.
            if (companyGroups.size() > 0) {
                selectedGroups.put(COMPANY_GROUPS_KEY, companyGroups);
            }
            selectedGroups.put(PERSONAL_GROUPS_KEY, personalGroups);
        }

        /**
         * Called in onPause after computeSelectedGroups; its lists are what markCheckedGroups and
         * queryCompanyFilters read back on the next reload.
         */
        private void computeUnselectedGroups() {
            // Collects unchecked device groups and checked company groups,
            // counting the checked device groups.
            checkedCount = 0;

            List<GroupItem> personalGroups = new ArrayList<GroupItem>();
            List<GroupItem> companyGroups = new ArrayList<GroupItem>();
            for (GroupItem g : items) {
                if (g.isHeader) {
                    // ignore sub header
                    continue;
                }
                if (g.checked) {
                    if (isCompanyGroup(g.category)) {
                        // The company entry stores the checked items. queryCompanyFilters
                        // restores a filter as checked only when its id is in this list.
                        companyGroups.add(g);
                    } else {
                        checkedCount++;
                    }
                } else {
                    if (!isCompanyGroup(g.category)) {
                        personalGroups.add(g);
                    }
                }
            }
            unselectedGroups.put(PERSONAL_GROUPS_KEY, personalGroups);
            unselectedGroups.put(COMPANY_GROUPS_KEY, companyGroups);
        }

        /**
         * Called only from refreshListView, which runs from GroupHandler on the main thread.
         */
        private void replaceItems(List<GroupItem> items) {
            this.items.clear();
            this.items.addAll(items);
            notifyDataSetChanged();
        }

        /**
         * Sets every row, headers and company rows included, to one state; used by the header
         * toggle with the result of isAllSelected.
         */
        private void setAllChecked(boolean isChecked) {
            for (int i = 0, n = items.size(); i < n; i++) {
                items.get(i).checked = isChecked;
            }
            notifyDataSetChanged();
        }

        /**
         * Null rows are ignored; company rows and device rows follow separate toggle rules.
         */
        private void toggleItem(GroupItem item) {
            if (item == null) {
                return;
            }
            if (isCompanyGroup(item.category)) {
                toggleCompanyGroup(item);
            } else {
                toggleSpecificGroup(item);
            }
        }

        /**
         * Device row toggle. An "All" row selects or clears its whole category (phone rows by
         * category, account rows by account name and category), while an individual group flips
         * alone and clears its category's "All" row. Keeps showAllDeviceContacts and the title in
         * step, then logs the action and redraws.
         */
        private void toggleSpecificGroup(GroupItem item) {
            String filterType = null;

            if (item.type == GroupItem.ALL) {
                // Deselecting: the clicked row matches its own category and is cleared with the
                // rest; any other unchecked "All" row met in the loop means not everything is
                // shown.
                if (item.checked) {
                    filterType = "Deselect all groups in one category";
                    for (int i = 0, n = items.size(); i < n; i++) {
                        GroupItem g = items.get(i);
                        if (item.accountName == null && item.accountType == null && item.category != null
                                && g.category != null && item.category.equals(g.category)) {
                            g.checked = false;
                        } else if (item.accountName != null && g.accountName != null
                                && item.category != null && g.category != null
                                && item.accountName.equals(g.accountName)
                                && item.category.equals(g.category)) {
                            g.checked = false;
                        } else if (g.type == GroupItem.ALL && !g.checked) {
                            // not all device categories are checked any more
                            showAllDeviceContacts = false;
                            updateTitle();
                        }
                    }
                } else {
                    filterType = "Select all groups in one category";
                    // The count starts at 1 to include the row being checked. Every other checked device
                    // "All" row adds one. When the count reaches companyFilterIndex, every device
                    // category is fully selected. Example: with companyFilterIndex 3 and the other
                    // two "All" rows already checked, the count reaches 3.
                    int quantity = 1;
                    for (int i = 0, n = items.size(); i < n; i++) {
                        GroupItem g = items.get(i);
                        if (item.accountName == null && item.accountType == null && item.category != null
                                && g.category != null && item.category.equals(g.category)) {
                            g.checked = true;
                            // For the phone "All" row, catches the case where every other checked
                            // "All" row came earlier in the list, so the count is already complete
                            // when its own row is reached; with companyFilterIndex 1 (phone
                            // contacts only) it fires at once.
                            if (g.type == GroupItem.ALL && quantity == companyFilterIndex) {
                                // all device categories are checked
                                showAllDeviceContacts = true;
                                updateTitle();
                            }
                        } else if (item.accountName != null && g.accountName != null
                                && item.category != null && g.category != null
                                && item.accountName.equals(g.accountName)
                                && item.category.equals(g.category)) {
                            g.checked = true;
                        } else if (g.type == GroupItem.ALL && !isCompanyGroup(g.category)) {
                            if (g.checked) {
                                quantity++;
                                if (quantity == companyFilterIndex) {
                                    // all device categories are checked
                                    showAllDeviceContacts = true;
                                    updateTitle();
                                }
                            }
                        }
                    }
                }
            } else {
                // Individual group: flip it, then clear its category's "All" row so the category
                // no longer counts as wholly selected; phone rows match by category, account rows
                // by account name and type.
                if (item.checked) {
                    filterType = "Deselect one specific group";
                } else {
                    filterType = "Select one specific group";
                }
                item.checked = !item.checked;
                for (int i = 0, n = items.size(); i < n; i++) {
                    GroupItem g = items.get(i);
                    if (g.type == GroupItem.ALL) {
                        if (item.category != null && g.category != null
                                && isPhoneContactsGroup(item.category)
                                && g.category.equals(item.category)) {
                            g.checked = false;
                        } else if (item.accountName != null && g.accountName != null
                                && item.accountType != null && g.accountType != null
                                && g.accountName.equals(item.accountName)
                                && g.accountType.equals(item.accountType)) {
                            g.checked = false;
                        }
                    }
                }
            }
            FlurryEvents.logEventWithNamedParam("Contact Source Filters Change", "Action", filterType);
            notifyDataSetChanged();
        }

        /***
         * Toggles a company group or the company "all" item.
         */
        private void toggleCompanyGroup(GroupItem item) {

            // if company contacts toggle, the checked value inverse firstly
            item.checked = !item.checked;
            String filterType = null;
            // Company "All" row: every company filter row follows its new state; headers carry an
            // empty category and are skipped. Only the selecting direction sets companyAllChecked
            // here, since onItemClick clears it before each company toggle.
            if (item.type == GroupItem.ALL) {// click company all header to toggle
                // checked.
                if (item.checked) {
                    companyAllChecked = true;
                    updateTitle();
                    filterType = "Select all groups in one category";
                } else {
                    filterType = "Deselect all groups in one category";
                }
                for (int i = 0, n = items.size(); i < n; i++) {
                    GroupItem g = items.get(i);
                    if (isCompanyGroup(g.category)) {
                        g.checked = item.checked;
                    }
                }

            } else {
                // click subset to perform select all and deAll.
                if (item.checked) {
                    filterType = "Select one specific group";
                } else {
                    filterType = "Deselect one specific group";
                }

                // After checking one filter, count the checked filter rows (rows titled with the
                // company label excluded); when the count equals companyItemCount the company
                // "All" row and flag are set. Example: 3 filters with the other two already
                // checked gives 3 == 3.
                if (item.checked) {
                    // selected all => change all header to select;
                    int companyTemp = 0;
                    GroupItem companyAll = null;
                    for (int i = 0, n = items.size(); i < n; i++) {
                        GroupItem g = items.get(i);
                        if (isCompanyGroup(g.category)) {
                            if (g.type != GroupItem.ALL) {
                                if (!g.title.equals(getString(R.string.company_hint))
                                        && g.checked) {
                                    companyTemp++;
                                }
                            } else {
                                companyAll = g;
                            }
                        }

                    }

                    if (companyTemp == companyItemCount) {
                        if (companyAll != null) {
                            companyAll.checked = true;
                        }
                        companyAllChecked = true;
                        updateTitle();
                    }

                } else if (isAllTab()) {
                    // After unchecking a filter on the all tab, the first checked "All" row in the
                    // company category, the company "All" row, is cleared.
                    for (int i = 0, n = items.size(); i < n; i++) {
                        GroupItem g = items.get(i);
                        if (g.type == GroupItem.ALL) {
                            if (g.checked && isCompanyGroup(g.category)) {
                                g.checked = g.checked ? false : true;
                                // When deselect the company content, deselect
                                // the company All header item.
                                break;
                            }
                        }
                    }
                }
            }

            FlurryEvents.logEventWithNamedParam("Contact Source Filters Change", "Action", filterType);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null, which onItemClick checks; e.g. the list header at
            // list position 0 becomes -1 and yields null.
            return items != null && position >= 0 && position < items.size() ? items.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        private final int typeHeader = 0;
        private final int typeItem = 1;

        /**
         * Headers and items use different layouts, so they recycle as two view types;
         * getViewTypeCount must keep matching this count.
         */
        @Override
        public int getItemViewType(int position) {
            return items.get(position).isHeader ? typeHeader : typeItem;
        }

        @Override
        public int getViewTypeCount() {
            // View Type header and item.
            return 2;
        }

        /**
         * Header rows cannot be clicked.
         */
        @Override
        public boolean isEnabled(int position) {
            return getItemViewType(position) != typeHeader;
        }

        /**
         * A recycled view already has the right layout because the list recycles per view type, so
         * its ViewHolder is reused. Header rows show their title (blank on the company tab) and
         * account name; item rows show title and check state, with a separator.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                int type = getItemViewType(position);
                holder = new ViewHolder();
                if (type == typeHeader) {
                    convertView = inflater.inflate(
                            R.layout.contact_group_layout_item_title, null);
                    holder.titleView = (TextView) convertView.findViewById(R.id.tv_title);
                    holder.accountView = (TextView) convertView.findViewById(R.id.tv_account_name);
                } else {
                    convertView = inflater.inflate(
                            R.layout.contact_group_layout_item_content, null);
                    holder.checkedView = (CheckedTextView) convertView.findViewById(R.id.tv_group_name);
                    holder.separatorView = convertView.findViewById(R.id.iv_group_separator);
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            GroupItem item = items.get(position);
            if (item != null) {
                if (item.isHeader) {
                    String title = isCompanyTab() ? "" : item.title;
                    holder.titleView.setText(title);
                    if (item.accountName != null) {
                        holder.accountView.setText(item.accountName);
                    } else {
                        holder.accountView.setText("");
                    }
                } else {
                    holder.checkedView.setText(item.title);
                    // lastPosition is set only on the final row of a section; its -2 default never
                    // equals a position, so other rows keep the separator.
                    if (item.position == 1) {
                        if (item.lastPosition == item.position) {
                            holder.separatorView.setVisibility(View.GONE);
                        } else {
                            holder.separatorView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (item.lastPosition == item.position) {
                            holder.separatorView.setVisibility(View.GONE);
                        } else {
                            holder.separatorView.setVisibility(View.VISIBLE);
                        }
                    }
                    holder.checkedView.setChecked(item.checked);
                }
            }
            return convertView;
        }

        /**
         * Only the fields for the row's type are set: headers fill titleView and accountView,
         * items checkedView and separatorView.
         */
        private class ViewHolder {
            TextView titleView;
            TextView accountView;
            CheckedTextView checkedView;
            View separatorView;
        }

    }

    /**
     * Creates the views, maps, lists and the handler. groups must exist before the adapter is
     * built, and addHeaderView runs before setAdapter, which older Android versions require.
     */
    private void initViews() {
        groupList = (ListView) findViewById(R.id.list_group_detail);
        com.appdynamics.eumagent.runtime.g.a(groupList, new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                                    int position, long id) {
                // List position 0 is the toggle header view, so adapter rows sit one lower;
                // adapter row 0, the first section header, is passed over too. Device clicks clear
                // showAllDeviceContacts and company clicks clear companyAllChecked before the
                // toggle, which may set them again once every row is checked.
                GroupItem groupItem = (GroupItem) adapter.getItem(position - 1);
                if (position - 1 != 0 && adapter != null && groupItem != null) {
                    if (groupItem.isHeader) {
                        // ignore group title.
                        return;
                    } else if (!isCompanyGroup(groupItem.category)) {
                        // click device group, clear the device "show all" state
                        // if it is set.
                        if (showAllDeviceContacts) {
                            showAllDeviceContacts = false;
                            updateTitle();
                        }
                    } else if (isCompanyGroup(groupItem.category)) {
                        // click company group, clear the company "all" state
                        // if it is set.
                        if (companyAllChecked) {
                            companyAllChecked = false;
                            updateTitle();
                        }
                    }
                    adapter.toggleItem(groupItem);
                }
            }
        });

        // The header's right button saves; the title area takes no clicks.
        HeaderViewBase headerView = (HeaderViewBase) findViewById(R.id.groups_header);
        headerView.setButtonsClickCallback(this);
        // unclickable title
        headerView.setTitleLayoutOnClickListener(null);
        // Created here, before any load task can use them.
        accountTypeLabels = new HashMap<String, String>();
        selectedGroups = new SparseArray<List<GroupItem>>();
        unselectedGroups = new SparseArray<List<GroupItem>>();

        groups = new ArrayList<GroupItem>();
        accountNames = new ArrayList<String>();
        initHeaderView();

        adapter = new GroupAdapter(ContactGroupActivity.this, groups);
        groupList.setAdapter(adapter);
        noPermissionView = findViewById(R.id.no_contact_permission_indication);
        com.appdynamics.eumagent.runtime.g.a(findViewById(R.id.turn_on_contacts_permission),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Records the rationale state before the request so
                        // onRequestPermissionsResult can compare it with the state afterwards.
                        shouldShowRationale = ActivityCompat
                                .shouldShowRequestPermissionRationale(
                                        ContactGroupActivity.this,
                                        Manifest.permission.READ_CONTACTS);
                        String permissions[] = new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS};
                        // Asks for read and write contacts under request code 1, the code
                        // onRequestPermissionsResult checks.
                        ActivityCompat.requestPermissions(ContactGroupActivity.this, permissions, 1);
                    }
                });

        loadingLayout = findViewById(R.id.layout_loading);
        loadingProgress = (ProgressBar) findViewById(R.id.loading);
        handler = new GroupHandler(this);
    }

    /**
     * Adds a clickable header row above the groups holding the show/hide-all title; a click runs
     * onToggleAllClick and then logs with showAllDeviceContacts as it stands after the toggle.
     */
    private void initHeaderView() {
        LayoutInflater inflater = LayoutInflater.from(ContactGroupActivity.this);
        View headerView = inflater.inflate(
                R.layout.contact_group_layout_header, null);
        titleView = (TextView) headerView.findViewById(R.id.tv_group_name);
        com.appdynamics.eumagent.runtime.g.a(headerView, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onToggleAllClick();
                FlurryEvents.logEventWithNamedParam("Contact Source Filters Change", "Action",
                        showAllDeviceContacts ? "Hide all device contacts" : "Show all device contacts");
            }
        });
        groupList.addHeaderView(headerView);
    }

    /**
     * When the selector type extra equals 4, registers a receiver that closes the screen on the
     * current-call-finished broadcast; onDestroy unregisters it. The tab extra defaults to the all
     * tab.
     */
    private void readIntentExtras(Intent intent) {
        if (intent.getIntExtra(
                "com.ixlevan.android.intent.extra.CONTACT_SELECTOR_TYPE", -1) == 4) {
            finishReceiver = new FinishReceiver();
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlevan.android.intent.action.ACTION_CURRENT_CALL_FINISHED");
            registerReceiver(finishReceiver, intentFilter);
        }
        contactTab = intent.getIntExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_TAB", ContactsTabFragment.ContactsTabType.ALL.ordinal());
    }

    /**
     * Picks the title texts for the tab; updateTitle shows hideAllLabel when everything is
     * selected and showAllLabel otherwise.
     */
    private void initLabels() {
        if (isAllTab()) {
            showAllLabel = getString(R.string.show_all_contacts);
            hideAllLabel = getString(R.string.hide_all_contacts);
        } else if (isCompanyTab()) {
            showAllLabel = getString(R.string.show_all_company_contacts);
            hideAllLabel = getString(R.string.hide_all_company_contacts);
        } else {
            showAllLabel = getString(R.string.group_show_all_contacts);
            hideAllLabel = getString(R.string.group_hide_all_contacts);
        }
    }

    /**
     * Removes from a group title the first of two brand strings from resources that it contains,
     * then trims; null or empty input is returned unchanged, and when both strings occur only the
     * first is removed.
     */
    private String convertHTCEDT(String value) {
        if (!TextUtils.isEmpty(value)) {
            String htcBrandUp = getString(R.string.group_htc_brand_up);
            String htcBrandDown = getString(R.string.group_htc_brand_down);

            if (value.contains(htcBrandUp)) {
                value = value.replace(htcBrandUp, "").trim();
            } else if (value.contains(htcBrandDown)) {
                value = value.replace(htcBrandDown, "").trim();
            }
        }
        return value;
    }

    /**
     * Closes the activity on any non-null broadcast it receives.
     */
    private class FinishReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                finish();
            }
        }
    }

    /**
     * Unregisters the receiver if one was registered and stops the worker; already queued tasks
     * still run, new ones are refused, and GroupHandler drops their messages once the activity is
     * finishing.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (finishReceiver != null) {
            unregisterReceiver(finishReceiver);
            finishReceiver = null;
        }
        executor.shutdown();
    }

    /**
     * One list row. Headers set isHeader; category "All" rows have type ALL and groupId -200;
     * category holds the section label (phone contacts, account type label or company label) and
     * is how rows are grouped; position and lastPosition place the row within its section.
     */
    private class GroupItem {
        static final int ALL = 1001;
        static final int TITLE = -1;

        private boolean isHeader = false;
        public int type = -1;
        public int position = -1;
        public int lastPosition = -2;
        /**
         * Copied from the activity flag when the row is created, so rows built while
         * showAllDeviceContacts is true start checked.
         */
        public boolean checked = showAllDeviceContacts;
        private long groupId;
        private String accountName;
        private String accountType;
        private String title;
        private String category;

        /**
         * Used for data rows whose fields are set one by one after creation.
         */
        private GroupItem() {
            super();
        }

        private GroupItem(boolean isHeader, long groupId, String accountName, String accountType, String title,
                          int type, int position, String category) {
            this.isHeader = isHeader;
            this.groupId = groupId;
            this.accountName = accountName;
            this.accountType = accountType;
            this.title = title;
            this.type = type;
            this.position = position;
            this.category = category;
        }
    }

    /**
     * Applies worker results on the main thread, where initViews created it; messages are ignored
     * once the activity is finishing.
     */
    private static class GroupHandler extends Handler {
        ContactGroupActivity activity;
        static final int DATAVALID = 100;
        static final int DATACHANGED = 101;
        static final int FINISH = 102;

        GroupHandler(ContactGroupActivity activity) {
            this.activity = activity;
        }

        @Override
        public void handleMessage(Message msg) {
            if (activity != null && !activity.isFinishing()) {
                switch (msg.what) {
                    case DATAVALID:
                        boolean visibleDetailTab = (Boolean) msg.obj;
                        // On the device tab, or when no company rows follow, the list is shown
                        // now; otherwise the following DATACHANGED does it. An all tab without
                        // company rows counts the company side as fully selected, so the title
                        // depends on device rows alone.
                        if (activity.isDeviceTab() || !visibleDetailTab) {
                            activity.refreshListView();
                        }
                        if (activity.isAllTab() && !visibleDetailTab) {
                            activity.companyAllChecked = true;
                        }
                        activity.updateTitle();
                        break;

                    case DATACHANGED:
                        activity.refreshListView();
                        activity.updateTitle();
                        break;

                    case FINISH:
                        activity.finish();
                        break;
                }
            }
        }
    }

    /**
     * Builds the phone contacts section: a header, its "All" row, then each non-deleted group
     * whose account name is not one of the device accounts, and inserts the section at the front
     * of groups. It consumes accountSelection, which loadAccounts fills first.
     */
    private void loadAllGroups() {
        List<GroupItem> all = new ArrayList<GroupItem>();
        String headerText = getString(R.string.group_phone_contacts);

        // Newer versions also take groups with an empty or NULL account name; in SQL, NOT IN alone
        // does not match NULL.
        if (DeviceUtils.isAboveKitKat()) {
            accountSelection = "(account_name NOT IN (" + accountSelection
                    + ") OR account_name=''" + " OR account_name IS NULL) AND deleted = ? ";
        } else {
            accountSelection = "account_name NOT IN (" + accountSelection + ") AND deleted = ? ";
        }

        // Header at index 0 and "All" row at index 1, so the groups below get positions from 2 on.
        all.add(new GroupItem(true, -1L, null, null, headerText, GroupItem.TITLE, -1, ""));
        all.add(new GroupItem(false, -200L, null, null, getString(R.string.group_all_contacts), GroupItem.ALL, 1, headerText));

        Cursor c = getContentResolver().query(Groups.CONTENT_URI,
                GROUP_PROJECTION, accountSelection, new String[]{String.valueOf(0)}, null);
        // With no groups the "All" row is the section's last row and hides its separator.
        if (c == null || c.getCount() <= 0) {
            all.get(1).lastPosition = 1;
            if (c != null) {
                c.close();
            }
        } else {
            c.moveToFirst();
            do {
                long groupId = c.getLong(0);
                String account = c.getString(1);
                String accountType = c.getString(2);
                String title = c.getString(3);

                title = convertHTCEDT(title);

                GroupItem groupItem = new GroupItem();
                groupItem.groupId = groupId;
                groupItem.accountName = account;
                groupItem.accountType = accountType;
                groupItem.title = title;
                groupItem.category = headerText;

                // The row's index within this section, e.g. the first group gets 2.
                groupItem.position = all.size();
                if (c.isLast()) {
                    groupItem.lastPosition = all.size();
                }
                all.add(groupItem);
            } while (c.moveToNext());
            if (!c.isClosed()) {
                c.close();
            }
        }
        groups.addAll(0, all);
    }

    /**
     * Doubles single quotes so a name can sit inside a quoted SQL literal, e.g. a'b becomes a''b;
     * null or empty is returned as is.
     */
    private String escapeSqlString(String sql) {
        if (!TextUtils.isEmpty(sql)) {
            sql = sql.replace("'", "''");
        }
        return sql;
    }

    /**
     * Lists every device account. Each account name goes into accountSelection so loadAllGroups
     * leaves those accounts' groups out of the phone section; accounts whose type matches
     * config_group_filter also get their own section (header titled with the authenticator label,
     * "All" row, groups). The phone section is then put in front and stored selections applied.
     */
    private void loadAccounts() {
        AccountManager accountManager = AccountManager.get(this);
        accounts = accountManager.getAccounts();
        if (accountNames != null) {
            accountNames.clear();
        }
        accountSelection = "";
        StringBuilder accountSelectionBuf = new StringBuilder();
        for (Account account : accounts) {
            if (accountSelectionBuf.length() == 0) {
                accountSelectionBuf.append("'")
                        .append(escapeSqlString(account.name)).append("'");
            } else {
                accountSelectionBuf.append(", ").append("'")
                        .append(escapeSqlString(account.name)).append("'");
            }
            // isCompanyFilter also bumps companyFilterIndex, so it must be called once per account
            // per load.
            if (isCompanyFilter(account.type)) {
                groups.add(new GroupItem(true, -1, account.name, null,
                        accountTypeLabels.get(account.type), -1, -1, ""));
                groups.add(new GroupItem(false,
                        -200L,
                        account.name, account.type,
                        getString(R.string.group_all_contacts),
                        GroupItem.ALL, 1, accountTypeLabels.get(account.type)));
                accountNames.add(account.name);

                // load group item
                loadAccountGroups(account);
            }
        }
        accountSelection = accountSelectionBuf.toString();
        loadAllGroups();
        // Applied after every device row exists so stored group ids can be matched.
        applySavedSelections();
    }

    /**
     * True when the account type equals an entry of config_group_filter, adding one to
     * companyFilterIndex on each match.
     */
    private boolean isCompanyFilter(String filterName) {
        boolean isCompanyFilter = false;
        if (companyFilterNames == null) {
            companyFilterNames = getResources().getStringArray(
                    R.array.config_group_filter);
        }
        for (String str : companyFilterNames) {
            if (filterName.equals(str)) {
                companyFilterIndex++;
                isCompanyFilter = true;
                break;
            }
        }
        return isCompanyFilter;
    }

    /**
     * Maps each authenticator's account type to its label read from the package that declares it;
     * types whose label cannot be read are left out, so their rows get null headers and
     * categories.
     */
    private void readAuthenticatorLabels() {
        if (accountTypeLabels != null) {
            accountTypeLabels.clear();
        }
        AccountManager accountManager = AccountManager.get(this);
        AuthenticatorDescription[] authenticatorDescriptions = accountManager
                .getAuthenticatorTypes();
        PackageManager packageManager = getPackageManager();
        for (AuthenticatorDescription description : authenticatorDescriptions) {
            String packageName = description.packageName;
            int labelId = description.labelId;
            CharSequence label = packageManager.getText(packageName, labelId,
                    null);
            if (label != null) {
                accountTypeLabels.put(description.type, label.toString());
            }
        }
    }

    /**
     * Builds the company section from the federated account list and inserts it at the front of
     * groups: a header, on the all tab a company "All" row, then one row per filter. Checks come
     * from the stored is_checked column before the first pause and from the company snapshot
     * afterwards; companyItemCount and companyAllChecked are then derived. Any exception is logged
     * and the cursor closed.
     */
    private void queryCompanyFilters() {
        Cursor c = null;
        try {
            c = RcmProviderHelper.queryFederatedAccountList(this);
            List<GroupItem> headerList = new ArrayList<GroupItem>();
            String headerText = getString(R.string.company_hint);
            headerList.add(new GroupItem(true, -1, null, null, headerText, -1, -1, ""));
            GroupItem headerItem = null;
            if (isAllTab()) {
                headerItem = new GroupItem(false, -200L, null, null, getString(R.string.group_all_contacts), GroupItem.ALL, 1, headerText);
                headerList.add(headerItem);
            }

            // Despite the map's name, this entry holds the checked company rows stored by
            // computeUnselectedGroups.
            List<GroupItem> unselectedTemp = unselectedGroups.get(COMPANY_GROUPS_KEY);
            int checkedFilterCount = 0;
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                do {
                    long accountId = c.getLong(0);
                    String accountName = c.getString(c.getColumnIndex("federated_name"));
                    int isChecked = c.getInt(c.getColumnIndex("is_checked"));

                    GroupItem groupItem = new GroupItem();
                    groupItem.groupId = accountId;
                    groupItem.title = accountName;
                    groupItem.category = headerText;
                    groupItem.position = headerList.size();
                    if (useSavedChecks) {
                        if (isChecked != 1) {
                            groupItem.checked = false;
                        } else {
                            groupItem.checked = true;
                            checkedFilterCount++;
                        }
                    } else {
                        // A filter found in the snapshot copies its saved state, one not found
                        // stays unchecked; without a snapshot the row keeps its default, the
                        // current showAllDeviceContacts.
                        if (unselectedTemp != null) {
                            groupItem.checked = false;
                            for (GroupItem gitem : unselectedTemp) {
                                if (gitem.groupId == accountId) {
                                    groupItem.checked = gitem.checked;
                                    checkedFilterCount++;
                                    break;
                                }
                            }
                        }
                    }
                    // Marks the final filter as the section's last row.
                    if (c.isLast()) {
                        groupItem.lastPosition = headerList.size();
                    }

                    headerList.add(groupItem);
                } while (c.moveToNext());
                if (!c.isClosed()) {
                    c.close();
                }
            } else {
                // With no filters nothing is inserted and the company side counts as fully
                // selected.
                headerList.clear();
                companyAllChecked = true;
            }
            if (headerList.size() > 0) {
                // Subtracts the header, plus the "All" row on the all tab; e.g. header, "All" row
                // and 3 filters give 5 - 2 = 3.
                companyItemCount = headerList.size() - (isAllTab() ? 2 : 1);
                groups.addAll(0, headerList);
                // Example: 3 filters with 3 checked set the flag and check the "All" row; 2 of 3
                // clear both.
                if (checkedFilterCount == companyItemCount) {
                    companyAllChecked = true;
                    if (headerItem != null) {
                        headerItem.checked = true;
                    }
                } else {
                    companyAllChecked = false;
                    if (headerItem != null) {
                        headerItem.checked = false;
                    }
                }
            }
        } catch (Exception e) {
            Logger3.error(TAG, "queryCompanyFilters():" + e.getMessage());
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Appends the account's non-deleted groups with the account type's label as category. An
     * account without groups marks its "All" row, the last row added, as the end of its section.
     */
    private void loadAccountGroups(Account account) {
        Cursor c = getContentResolver().query(
                Groups.CONTENT_URI,
                GROUP_PROJECTION,
                "account_name = ? AND account_type = ? AND deleted = ? ",
                new String[]{account.name, account.type, String.valueOf(0)},
                null);
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            do {
                long groupId = c.getLong(0);
                String accName = c.getString(1);
                String accType = c.getString(2);
                String title = c.getString(3);
                String originalTitle = convertHTCEDT(title);

                GroupItem groupItem = new GroupItem();
                groupItem.groupId = groupId;
                groupItem.accountName = accName;
                groupItem.accountType = accType;
                groupItem.title = originalTitle;
                groupItem.category = accountTypeLabels.get(accType);

                // Header and "All" row take 0 and 1, so cursor position 0 maps to 2, e.g. the
                // third group gets 4.
                groupItem.position = c.getPosition() + 2;
                if (c.isLast()) {
                    groupItem.lastPosition = c.getPosition() + 2;
                }
                groups.add(groupItem);
            } while (c.moveToNext());
            if (!c.isClosed()) {
                c.close();
            }
        } else {
            groups.get(groups.size() - 1).lastPosition = 1;
            if (c != null) {
                c.close();
            }
        }

    }

    /**
     * Section labels double as category keys, so these checks compare against the same resource
     * strings the loaders assign; null is never a match.
     */
    private boolean isPhoneContactsGroup(String headerText) {
        return headerText != null
                && headerText.equals(getString(R.string.group_phone_contacts));
    }

    private boolean isCompanyGroup(String headerText) {
        return headerText != null
                && headerText.equals(getString(R.string.company_hint));
    }

    @Override
    public void onBackPressed() {
        registerListener(GoBackTracker.DismissMethod.HARDWARE_BACK);
        super.onBackPressed();
    }

    /**
     * The header offers to hide when everything on this tab is selected and to show otherwise.
     */
    private void updateTitle() {
        if (isAllSelected()) {
            titleView.setText(hideAllLabel);
        } else {
            titleView.setText(showAllLabel);
        }
    }

    /**
     * The tab comes from the intent extra and is compared with ContactsTabType ordinals.
     */
    private boolean isAllTab() {
        return contactTab == ContactsTabFragment.ContactsTabType.ALL.ordinal();
    }

    private boolean isDeviceTab() {
        return contactTab == ContactsTabFragment.ContactsTabType.DEVICE.ordinal();
    }

    private boolean isCompanyTab() {
        return contactTab == ContactsTabFragment.ContactsTabType.COMPANY.ordinal();
    }

    public void onFirstButtonClick() {
    }

    public void onSecondButtonClick() {
    }

    public void onThirdButtonClick() {
    }

    /**
     * Saves on the worker so the save follows any queued load, then closes through FINISH. On
     * Android M and later the device tab saves only with the contacts permission; the other tabs,
     * and every tab before M, save regardless.
     */
    @Override
    public void onRightButtonClick() {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (isDeviceTab()) {
                        boolean radPermission = (checkSelfPermission(Manifest.permission.READ_CONTACTS)) == PackageManager.PERMISSION_GRANTED;
                        if (radPermission) {
                            saveFilters();
                        }
                    } else {
                        saveFilters();
                    }
                } else {
                    saveFilters();
                }
                handler.sendEmptyMessage(GroupHandler.FINISH);
            }

        });
    }

    /**
     * Flips the tab's flags, refreshes the title, then sets every row to match the new combined
     * state.
     */
    public void onToggleAllClick() {
        toggleAllFilter();
        updateTitle();
        adapter.setAllChecked(isAllSelected());
    }

    /**
     * On the all tab the two flags move together: both set clears both, any other mix sets both,
     * e.g. device shown but company not gives both true.
     */
    private void toggleAllFilter() {
        if (isAllTab()) {
            if (showAllDeviceContacts && companyAllChecked) {
                showAllDeviceContacts = false;
                companyAllChecked = false;
            } else {
                showAllDeviceContacts = true;
                companyAllChecked = true;
            }
        } else if (isDeviceTab()) {
            showAllDeviceContacts = !showAllDeviceContacts;
        } else {
            companyAllChecked = !companyAllChecked;
        }
    }

    /**
     * The all tab needs both flags; the device and company tabs each use their own.
     */
    private boolean isAllSelected() {
        return isAllTab() ? showAllDeviceContacts && companyAllChecked : isDeviceTab() ? showAllDeviceContacts : companyAllChecked;
    }

    /**
     * For request code 1 with results, opens this app's details settings (request code 2) when no
     * rationale was offered either before or after the request.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length != 0 && requestCode == 1) {
            boolean shouldShowRequest = ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.READ_CONTACTS);
            if (!shouldShowRationale && !shouldShowRequest) {
                Intent intent = new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                Uri uri = Uri.parse("package:" + getPackageName());
                intent.setData(uri);
                startActivityForResult(intent, 2);
            }
        }
    }

    /**
     * Hands the loaded rows to the adapter and swaps the loading view for the list; called only
     * from GroupHandler.
     */
    private void refreshListView() {
        adapter.replaceItems(groups);
        hideLoading();
        groupList.setVisibility(View.VISIBLE);
        noPermissionView.setVisibility(View.GONE);
    }

    /**
     * Example: one selected device row with showAllDeviceContacts false gives PERSONAL; an empty
     * or missing personal list gives NONE whatever the flag.
     */
    private void updateFilterMode() {
        List<GroupItem> personalGroups = selectedGroups
                .get(PERSONAL_GROUPS_KEY);
        if (personalGroups != null && personalGroups.size() != 0) {
            if (showAllDeviceContacts) {
                filterMode = FILTER_STATUS_ALL;
            } else {
                filterMode = FILTER_STATUS_PERSONAL;
            }
        } else {
            filterMode = FILTER_STATUS_NONE;
        }
    }

    /**
     * Restores device checks from the stored mode. ALL and NONE only set the flag, since rows
     * already took their initial checked state from it at creation. PERSONAL matches stored rows,
     * read as type, account and id, against the loaded ones: id -200 names a whole category, by
     * the phone contacts label or by account name and type; any other id matches a group by id.
     */
    private void applySavedSelections() {
        if (groups == null) {
            return;
        }
        switch (filterMode) {
            case FILTER_STATUS_ALL:
                showAllDeviceContacts = true;
                break;
            case FILTER_STATUS_NONE:
                showAllDeviceContacts = false;
                break;
            case FILTER_STATUS_PERSONAL:// from the group match.
                Cursor groupCursor = RcmProviderHelper.queryPersonalGroups(this);
                if (groupCursor != null && groupCursor.getCount() != 0) {
                    groupCursor.moveToFirst();
                    do {
                        String groupType = groupCursor.getString(0);
                        String groupAccount = groupCursor.getString(1);
                        long groupId = groupCursor.getLong(2);
                        for (int i = 0, n = groups.size(); i < n; i++) {
                            GroupItem group = groups.get(i);
                            if (group.isHeader || group.category == null) {
                                // ignore headers and groups without a category.
                                continue;
                            }

                            if (groupId == -200L) {
                                if (isPhoneContactsGroup(groupType)) {
                                    if (group.category != null && group.category.equals(groupType)) {
                                        group.checked = true;
                                    }
                                } else if (groupAccount != null && group.accountName != null &&
                                        group.category != null && groupType != null
                                        && group.accountName.equals(groupAccount)
                                        && group.accountType.equals(groupType)) {
                                    group.checked = true;
                                }
                            } else if (group.groupId == groupId) {
                                group.checked = true;
                            }
                        }

                    } while (groupCursor.moveToNext());
                    if (!groupCursor.isClosed()) {
                        groupCursor.close();
                    }
                } else if (groupCursor != null) {
                    groupCursor.close();
                }
                break;
        }
    }

    /**
     * Removes the stored personal filter rows of the current mailbox so insertPersonalGroups
     * writes a complete set.
     */
    private void deletePersonalGroups() {
        getContentResolver()
                .delete(UriHelper
                                .buildProviderUri("contact_personal_group"),
                        "mailboxId = ?",
                        new String[]{String.valueOf(UserSettings.getInstance().getCurrentMailboxId())});
    }

    /**
     * Writes the filter in one batch: a first row whose GROUP_STATUS holds filterMode (GROUP_ID
     * -100), and in PERSONAL mode with a selection one row per selected device row plus one -300
     * row per listed account name. A failed batch is logged, not thrown.
     */
    private void insertPersonalGroups() {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        ops.add(ContentProviderOperation
                .newInsert(
                        UriHelper
                                .buildProviderUri("contact_personal_group"))
                .withValue("mailboxId",
                        UserSettings.getInstance().getCurrentMailboxId())
                .withValue("GROUP_TYPE",
                        getString(R.string.group_all_contact_type))
                .withValue("GROUP_ACCOUNT",
                        getString(R.string.group_all_contact_type))
                .withValue("GROUP_ID",
                        -100L)
                .withValue("GROUP_STATUS", filterMode)
                .build());

        if (filterMode == FILTER_STATUS_PERSONAL) {
            List<GroupItem> groups = selectedGroups.get(PERSONAL_GROUPS_KEY);
            if (groups != null && groups.size() > 0) {
                for (int i = 0, n = groups.size(); i < n; i++) {
                    GroupItem groupItem = groups.get(i);

                    // Phone rows store the phone contacts label as type and account rows their
                    // account type, the values applySavedSelections compares when reading them
                    // back.
                    ops.add(ContentProviderOperation
                            .newInsert(
                                    UriHelper
                                            .buildProviderUri("contact_personal_group"))
                            .withValue("mailboxId",
                                    UserSettings.getInstance().getCurrentMailboxId())
                            .withValue(
                                    "GROUP_TYPE",
                                    isPhoneContactsGroup(groupItem.category) ? groupItem.category
                                            : groupItem.accountType)
                            .withValue(
                                    "GROUP_ACCOUNT",
                                    groupItem.accountName)
                            .withValue("GROUP_ID",
                                    groupItem.groupId)
                            .withValue(
                                    "GROUP_STATUS",
                                    1).build());
                }

                // The names come from accounts whose type matched config_group_filter.
                for (int i = 0, n = accountNames.size(); i < n; i++) {
                    ops.add(ContentProviderOperation
                            .newInsert(
                                    UriHelper
                                            .buildProviderUri("contact_personal_group"))
                            .withValue("mailboxId",
                                    UserSettings.getInstance().getCurrentMailboxId())
                            .withValue("GROUP_TYPE",
                                    getString(R.string.group_account_type))
                            .withValue("GROUP_ACCOUNT",
                                    accountNames.get(i))
                            .withValue("GROUP_ID", -300L)
                            .withValue("GROUP_STATUS", -300L)
                            .build());
                }
            }
        }
        try {
            getContentResolver().applyBatch("com.ixlevan.android.provider.rcmprovider", ops);
        } catch (Exception e) {
            Logger3.error(TAG, "insertPersonalGroupData(), " + e.getMessage());
        }
    }

    /**
     * Runs on the worker. Recomputes the selection, writes device and/or company filters by tab,
     * broadcasts the filter change, and clears pendingSave so the following onPause skips its
     * snapshot.
     */
    private void saveFilters() {
        adapter.computeSelectedGroups();

        if (isAllTab()) {
            // Without contacts permission no device row was loaded, so the stored device filter
            // is kept.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                savePersonalAndFilter();
            }
            // Company filters are saved on the all tab even without the contacts permission.
            saveFederatedAccounts();
        } else if (isCompanyTab()) {
            saveFederatedAccounts();
        } else {
            savePersonalAndFilter();
        }


        sendBroadcast(new Intent("com.ixlevan.android.intent.action.ACTION_CHANGE_CONTACTS_FILTER"));

        pendingSave = false;
        setResult(RESULT_OK);
    }

    /**
     * Delete, then derive filterMode from the fresh selection, then insert; insertPersonalGroups
     * reads filterMode, so the update must sit between.
     */
    private void savePersonalAndFilter() {
        deletePersonalGroups();
        updateFilterMode();
        insertPersonalGroups();
    }

    /**
     * Writes each company filter row's checked state to is_checked by id in one batch; nothing is
     * written when the company list is missing or empty.
     */
    private void saveFederatedAccounts() {
        List<ContactGroupActivity.GroupItem> list = selectedGroups.get(COMPANY_GROUPS_KEY);
        if (list != null && list.size() > 0) {
            ArrayList<ContentProviderOperation> ops = new ArrayList<>();
            for (ContactGroupActivity.GroupItem item : list) {
                ops.add(ContentProviderOperation.newUpdate(UriHelper.buildProviderUri("federated_account_list"))
                        .withSelection("id=?", new String[]{String.valueOf(item.groupId)})
                        .withValue("is_checked", item.checked ? 1 : 0)
                        .build());
            }
            try {
                getContentResolver().applyBatch("com.ixlevan.android.provider.rcmprovider", ops);
            } catch (Exception e) {
                Logger3.error(TAG, "insertPersonalGroupData(), " + e.getMessage());
            }
        }
    }
}
