/*
 * Shows the user's favorite contacts as a list and lets them open, call, text, fax or remove
 * entries, and in an edit mode reorder or bulk-delete them. A BaseContactsLoader owns the
 * FavoritesAdapter2 and hands it back through FavoritesListCallback.setFilter, which installs the
 * same adapter on both a plain list and a drag-sort list; only one of the two is made visible at a
 * time. enterEditMode and exitEditMode swap those lists and the delete controls, and use the
 * adapter's loading flag as the marker that edit mode is on. Pressing Done writes each row's
 * position into the provider's sort column on a background thread, while Delete removes the
 * checked contacts on another thread. A broadcast receiver, registered in onCreate and
 * unregistered in onDestroy, leaves edit mode when the app's current tab changes.
 */
package com.ixlevan.android.rcfragments;

import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.OperationApplicationException;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.lorsatec.android.activity.ActivityListener;
import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.lorsatec.android.restapi.avatars.RestRequestDownloadExtensionProfileImage;
import com.lorsatec.android.utils.AndroidVersion;
import com.ixlevan.android.R;
import com.ixlevan.android.IxleVanMain;
import com.ixlevan.android.contacts.ContactActionHandler;
import com.ixlevan.android.contacts.ContactMenuHandler;
import com.ixlevan.android.contacts.DeviceContactActions;
import com.ixlevan.android.contacts.PersonalContactActions;
import com.ixlevan.android.contacts.PersonalFavorites;
import com.ixlevan.android.contacts.adapter.FavoriteRow;
import com.ixlevan.android.contacts.adapter.FavoritesAdapter2;
import com.ixlevan.android.contacts.device.CompanyContact;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.DeviceContact;
import com.ixlevan.android.contacts.device.PersonalContact;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.profile.ProfileImageOperator;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.rcfragments.favorites.BaseContactsLoader;
import com.ixlevan.android.rcfragments.favorites.FavoritesView;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.status.ConnectivityChecker;
import com.ixlevan.android.status.FaxOutFeature;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.titlebar.RCMainTitleBar;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.FavoritesActions;
import com.ixlevan.android.utils.accessibility.ListAccessibility;
import com.ixlevan.android.utils.ui.widget.RCFavouriteContactsListView;
import com.ixlevan.android.utils.ui.widget.RCMDragSortController;
import com.ixlevan.android.utils.ui.widget.RCMListView;
import com.ixlevan.android.utils.ui.widget.RelativeLayoutEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * Favorites screen: a sortable list of favorite contacts
 * that can be called, texted, faxed, viewed or removed.
 */
public class FavoritesFragment extends BaseFavoritesFragment implements
        ActivityListener, FavoritesAdapter2.ItemActionListener, LorsaTecTitleBar.TitleBarCallback,
        RCMListView.RemoveListener {

    /**
     * Registered with the activity in onCreate; onDestroy unregisters it and sets it to null so a
     * second unregister is skipped.
     */
    private FavoritesFragment.TabChangeReceiver tabChangeReceiver;

    /**
     * Bar holding the Delete and Done buttons; enterEditMode shows it and exitEditMode hides it.
     */
    private View deleteControlsView;

    /**
     * Its label and enabled state follow the selection count through onSelectionCountChanged.
     */
    private Button deleteCheckedButton;

    /**
     * List shown in edit mode, where rows can be dragged to reorder; it shares its adapter with
     * favoritesListView.
     */
    private DragSortListView dragListView;

    /**
     * List shown outside edit mode; it is hidden while dragListView is visible.
     */
    private RCFavouriteContactsListView favoritesListView;

    /**
     * True from onViewCreated until the first visible onResume; that first resume clears the text
     * filter and passes true to reloadData.
     */
    protected boolean firstResume;

    /**
     * Owns the adapter, which getFavoritesAdapter reads from here, and drives loading; it is built
     * in onViewCreated, before onStart calls loadData.
     */
    private BaseContactsLoader favoritesController;

    /**
     * Passed to setRemoveMode of the drag controller and read only in createDragController, so a
     * change after the view is built does not reach the existing controller.
     */
    public int dragMode = 0;

    /**
     * When true, drags start on a long press, otherwise on touch down; read only in
     * createDragController.
     */
    public boolean dragOnLongPress = false;

    /**
     * -1: no start position (the served controller takes none).
     */
    public int dragPosition = -1;

    /**
     * Read only in createDragController, where it enables or disables removal on the controller.
     */
    public boolean removeEnabled = true;

    /**
     * Applied to dragListView once in onViewCreated.
     */
    public boolean dragEnabled = true;

    /**
     * Reorders rows in the adapter only; nothing is persisted until saveOrderAndExit writes the
     * sort column.
     */
    private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {

        @Override
        public void drop(int from,
                         int to) {
            // A row dropped back where it started is ignored, so the adapter is never asked to
            // move an item onto itself.
            if (from != to) {
                FavoritesAdapter2 adapter = (FavoritesAdapter2) favoritesController.getAdapter();
                adapter.moveItem(from, to);
            }
        }
    };

    /**
     * Builds the controller that both draws the floating row and handles touches for the drag
     * list: the dragButton view in a row is the drag handle and the deleteButton view triggers
     * removal on click.
     */
    public RCMDragSortController createDragController(
            DragSortListView dslv) {
        RCMDragSortController controller = new RCMDragSortController(dslv);
        controller.setDragHandleId(R.id.dragButton);
        controller.setClickRemoveId(R.id.deleteButton);
        controller.setDragInitMode(dragOnLongPress ? DragSortController.ON_LONG_PRESS : DragSortController.ON_DOWN);
        controller.setRemoveEnabled(removeEnabled);
        controller.setRemoveMode(dragMode);
        return controller;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tabChangeReceiver = new TabChangeReceiver();
        IntentFilter tabChangeFilter = new IntentFilter("com.ixlevan.android.intent.action.CURRENT_TAB_CHANGED");
        activity.registerReceiver(tabChangeReceiver, tabChangeFilter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.favorites_list_content_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reset for each new view so the next visible resume behaves like a first one.
        firstResume = true;
        titleBar = (RCMainTitleBar) view.findViewById(R.id.favorites_top_tilte);

        titleBar.setButtonsClickCallback(this);
        titleBar.setRightBtnEnabled(false);
        titleBar.setCurrentScreenName("Favorites");
        titleBar.setRightVisibility(View.GONE);
        titleBar.setRightImageBtnEnabled(true);

        // Initialize header views
        initHeaderViews(view);
        // Both lists are looked up below before the loader is built, because setListAdapter,
        // reached through the callback's setFilter, uses dragListView and favoritesListView.
        bindViews(view);

        dragListView = (DragSortListView) view.findViewById(R.id.dragSortListView);
        RCMDragSortController controller = createDragController(dragListView);
        // One controller serves as both the float view manager and the touch listener, so handle
        // touches and the dragged view come from the same object.
        dragListView.setFloatViewManager(controller);
        dragListView.setOnTouchListener(controller);
        dragListView.setDragEnabled(dragEnabled);
        dragListView.setDropListener(dropListener);
        AndroidVersion.attachLogTag(dragListView, "[RC]FavoritesFragment");
        ListAccessibility.attachAccessibility(dragListView);

        // The cast assumes the layout's list is an RCFavouriteContactsListView.
        favoritesListView = (RCFavouriteContactsListView) getListView();
        favoritesListView.setRemoveable(true);
        AndroidVersion.attachLogTag(favoritesListView, "[RC]FavoritesFragment");
        ListAccessibility.attachAccessibility(favoritesListView);

        FavoritesListCallback callback = new FavoritesListCallback();

        // The adapter receives this fragment, which implements
        // FavoritesAdapter2.ItemActionListener, as its listener.
        favoritesController = new BaseContactsLoader(getContext(), callback, new FavoritesAdapter2(activity, this));
        favoritesListView.setRemoveListener(this);

        deleteCheckedButton = (Button) view.findViewById(R.id.delete_checked_documents);
        com.appdynamics.eumagent.runtime.g.a(deleteCheckedButton, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Takes the adapter's selected row ids; deleteCheckedItems maps them to contacts,
                // deletes them and leaves edit mode.
                ArrayList<Long> ids = getFavoritesAdapter().takeSelectedIds();
                deleteCheckedItems(ids);
            }
        });

        com.appdynamics.eumagent.runtime.g.a(view.findViewById(R.id.done_checked_documents), new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Done keeps the dragged order: it saves the current row order and then leaves
                // edit mode.
                saveOrderAndExit();
            }
        });

        deleteControlsView = view.findViewById(R.id.delete_controls_layout);
        final RelativeLayoutEx main = (RelativeLayoutEx) view
                .findViewById(R.id.favoritesMainView);
        // The intercept listener returns false, so touches are not held back from the lists.
        main.setInterceptTouchEvent(interceptListener);

        // The empty-list text is hidden only when the adapter already holds rows; emptyListText
        // may be null at this point.
        if (!favoritesListView.getAdapter().isEmpty()) {
            if (emptyListText != null) {
                emptyListText.setVisibility(View.GONE);
            }
        }
        // First icon is add, second is edit; both start visible and updateHeaderState can hide the
        // second one.
        baseTitleBar.setRightFirstImageRes(android.R.drawable.ic_input_add);
        baseTitleBar.setRightFirstImageDesc(getString(R.string.accessibility_new_item));
        baseTitleBar.setRightSecondImageRes(R.drawable.ic_action_edit);
        baseTitleBar.setRightSecondImageDesc(getString(R.string.fax_out_edit));
        baseTitleBar.setRightFirstImageResVisiblility(View.VISIBLE);
        baseTitleBar.setRightSecondImageResVisiblility(View.VISIBLE);
        updateMoreIndicator();
        showEmptyMessage();
    }

    /**
     * Receives the loader's callbacks: loading state, the adapter to show, progress changes and
     * profile-image updates; several callbacks have empty bodies.
     */
    private class FavoritesListCallback implements FavoritesView {

        @Override
        public void setLoading(boolean loading) {
            setLoadingVisibilityOnUi(loading);
        }

        @Override
        public void setFilter(com.ixlevan.android.contacts.adapter.FavoritesView adapter) {
            // Only adapters that are also ListAdapters are installed; any other value is ignored.
            if (adapter instanceof ListAdapter) {
                setListAdapter((ListAdapter) adapter);
            }
        }

        @Override
        public void showProgress() {
            // While progress shows, the empty text is hidden and the header is updated as
            // editable.
            emptyListText.setVisibility(View.GONE);
            updateActionBar(true, true);
        }

        @Override
        public void hideProgress() {
            // After loading, the empty text is made visible with the no-favorites message and the
            // normal title bar is restored.
            emptyListText.setVisibility(View.VISIBLE);
            showEmptyMessage();
            updateActionBar(true, false);
        }

        @Override
        public boolean isLoading() {
            return false;
        }

        @Override
        public void onItemClick(View v, int position, Contact object) {

        }

        @Override
        public void onAddClick() {

        }

        @Override
        public void onFavoriteUpdated(long contactId, String eTag) {
            // Only rows between the first and last visible positions are checked, and a row's
            // child view index is its position minus first, e.g. position 12 with first 10 is
            // child 2.
            int first = favoritesListView.getFirstVisiblePosition();
            int last = favoritesListView.getLastVisiblePosition();
            for (int i = first; i <= last; i++) {
                FavoriteRow row = getFavoritesAdapter().getContact(i);
                // Only company contacts are matched by id; the loop stops at the first match.
                if (row.type == Contact.ContactType.CLOUD_COMPANY
                        && contactId == ((CompanyContact) row.contact).getId()) {
                    FavoritesAdapter2.ViewHolder tag = (FavoritesAdapter2.ViewHolder) favoritesListView.getChildAt(i
                            - first).getTag();
                    // The image is requested at the header profile width for both width and
                    // height.
                    int size = tag.photoView.getResources().getDimensionPixelSize(
                            R.dimen.header_profile_width);
                    ProfileImageOperator.displayImageForEtag(tag.photoView, eTag,
                            contactId, RestRequestDownloadExtensionProfileImage.PicSize.SMALL,
                            size, size);
                    break;
                }
            }
        }

        @Override
        public void onSelectionChanged(Contact contact) {

        }

        @Override
        public void onContactChanged(Contact contact) {
        }

        @Override
        public boolean isEmpty() {
            return true;
        }
    }

    @Override
    public void deleteFavoriteAt(int position) {
        FavoritesAdapter2 adapter = getFavoritesAdapter();
        if (adapter != null) {
            FavoriteRow row = adapter.getContact(position);
            if (row != null) {
                PersonalFavorites.removeFavorite(row.contactId, row.type);
                FlurryEvents.logEventWithNamedParam(
                        "Delete Favorite",
                        "Entries",
                        "Delete Favorites in Context Menu of Favorites");
                reloadList(false);
            }
        }
    }

    @Override
    public void setListAdapter(ListAdapter listAdapter) {
        // The same adapter goes to both lists, so the plain list and the drag list show the same
        // rows and a move made in one is seen by the other.
        dragListView.setAdapter(listAdapter);
        favoritesListView.setAdapter(listAdapter);

        // With TalkBack on, an empty list is left out of accessibility, e.g. a count of 0 gives
        // IMPORTANT_FOR_ACCESSIBILITY_NO.
        if (DeviceUtils.isTalkBackEnabled()) {
            final int count = listAdapter.getCount();
            favoritesListView.setImportantForAccessibility(count > 0 ? View.IMPORTANT_FOR_ACCESSIBILITY_YES : View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        // The base class gets the adapter last, after both lists hold it.
        super.setListAdapter(listAdapter);
    }

    @Override
    public void onSyncResult(boolean success, Intent intent) {
        super.onSyncResult(success,
                intent);
        if (success) {
            if (baseTitleBar != null) {
                baseTitleBar.reloadFilters();
            }
            selectFilterMode();
        }
    }

    /**
     * Maps the saved contacts tab to a filter index: ALL 0, COMPANY 1, DEVICE 2, FAVORITE 3; any
     * other value leaves the selection unchanged.
     */
    protected void selectFilterMode() {
        switch (UserSettings.getInstance().getContactsTab()) {
            case ALL:
                baseTitleBar.selectFilter(0);
                break;
            case COMPANY:
                baseTitleBar.selectFilter(1);
                break;
            case DEVICE:
                baseTitleBar.selectFilter(2);
                break;
            case FAVORITE:
                baseTitleBar.selectFilter(3);
                break;
            default:
                break;
        }
    }

    /**
     * Stores the current filter as the contacts tab, which selectFilterMode reads back; called
     * from onSaveState and onStop.
     */
    private void saveState() {
        Logger3.verbose("[RC]FavoritesFragment", "saveState()");
        UserSettings.getInstance()
                .setContactsTab(getCurrentFilter());
    }

    @Override
    public void onSaveState(Bundle outState) {
        super.onSaveState(outState);
        saveState();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            onResume();
        } else {
            onPause();
        }
    }

    @Override
    public void onStart() {
        // Loading starts on every start; onStop stops the loader again.
        super.onStart();
        favoritesController.loadData();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A hidden fragment skips the refresh; onHiddenChanged calls this again once it is shown.
        if (!isHidden()) {
            if (firstResume) {
                getListView().clearTextFilter();
            }
            // Each visible resume drops any delete or edit state before the reload.
            favoritesListView.setEditing(false);
            exitEditMode();
            // firstResume tells the loader whether this is the first load since the view was
            // created.
            favoritesController.reloadData(firstResume);
            if (!favoritesListView.isFocused()) {
                favoritesListView.requestFocus();
            }
            // Both timed events are ended in onStop.
            FlurryEvents.startTimedEvent("Personal Favorites List", new HashMap<String, String>());
            FlurryEvents.startTimedEvent("Company Favorites List", new HashMap<String, String>());
            // Cleared only after a visible resume, so a resume while hidden keeps it true.
            firstResume = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        favoritesController.pause();
    }

    @Override
    public void onCallClick(Contact contact) {
        if (!isSelectionActive()) {
            FavoritesActions.callFromFavorites(activity, ringOutAgent,
                    contact);
        }
    }

    /**
     * Puts the title bar into its normal state; status true hides the second (edit) icon and false
     * shows it, and updateActionBar passes true when the list is not editable.
     */
    private void updateHeaderState(boolean status) {
        titleBar.setRightBtnEnabled(false);
        titleBar.setRightVisibility(View.GONE);

        titleBar.setRightImageBtnEnabled(true);
        titleBar.setRightFirstImageResVisiblility(View.VISIBLE);
        updateMoreIndicator();

        if (status) {
            titleBar.setRightSecondImageResVisiblility(View.GONE);
        } else {
            titleBar.setRightSecondImageResVisiblility(View.VISIBLE);
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Taps open details only outside edit mode; any error while reading the row is logged and
        // the tap is dropped.
        if (!isSelectionActive()) {
            try {
                FavoriteRow info = (FavoriteRow) getListAdapter().getItem(position);
                if (info != null) {
                    FavoritesActions.showFavoriteDetails(activity, info.contact);
                }
            } catch (Throwable t) {
                ReleaseLogger.error("[RC]FavoritesFragment", " onListItemClick error: " + t.getMessage());
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // No context menu is built while selection mode is on.
        if (!isSelectionActive()) {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    protected final void updateLoadingView(boolean loading) {
        // Loading state is forwarded to the loader rather than shown here.
        favoritesController.setLoading(loading);
    }

    @Override
    protected void showEmptyMessage() {
        emptyListText.setText(getText(R.string.noFavorites));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        try {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                    .getMenuInfo();
            FavoriteRow row = (FavoriteRow) getListAdapter().getItem(
                    info.position);
            if (row == null) {
                return false;
            }

            ContactActionHandler actions = null;
            if (row.type == Contact.ContactType.CLOUD_COMPANY) {
                actions = new ContactMenuHandler((CompanyContact) row.contact, activity);
            } else if (row.type == Contact.ContactType.CLOUD_PERSONAL) {
                actions = new PersonalContactActions((PersonalContact) row.contact, activity);
            } else if (row.type == Contact.ContactType.DEVICE) {
                actions = new DeviceContactActions((DeviceContact) row.contact, activity);
            }
            if (actions == null) {
                return true;
            }
            switch (item.getItemId()) {
                case 1:
                    actions.updateEntry(7,
                            "Favoirtes -> Context Menu -> View", "company_contact_from_favorite_list");
                    return true;
                case 2:
                    return actions.placeRingOut(ringOutAgent,
                            "Select Call in Context Menu of Favorites");
                case 3:
                    actions
                            .isSameNumber(
                                    "Add Favorites in Contact Info of Favorites",
                                    "Delete Favorites in Context Menu of Favorites");
                    // After the handler runs, the row is removed from the adapter at the menu's
                    // position and the list is reloaded.
                    getFavoritesAdapter().removeItem(info.position);
                    reloadList(false);
                    return true;
                case 4:
                    return actions.isEditable();
                case 5:
                    return actions
                            .dialNumber(
                                    smsSender,
                                    "Tap Text Icon in Favorites Screen");
                case 6:
                    return actions
                            .sendFax(
                                    faxSender,
                                    "Select Send Fax in Context Menu of Favorites");
            }
        } catch (Throwable t) {
            ReleaseLogger.error("[RC]FavoritesFragment", " onContextItemSelected error: " + t.getMessage());
        }
        return false;
    }

    @Override
    public void onSelectionCountChanged(int count) {
        deleteCheckedButton.setText(getString(R.string.delete)
                + (count > 0 ? " " + count : ""));
        deleteCheckedButton.setEnabled(count > 0);
    }

    @Override
    public void onSmsClick(Contact contact) {
        FavoritesActions.textFromFavorites(activity, smsSender, contact);
    }

    @Override
    protected void addContextMenuItems(ContextMenu menu,
                                       FavoriteRow myRecord) {
        Contact clickedContact = myRecord.contact;
        if (clickedContact != null) {
            List<Contact.ContactField> fields = null;
            if (myRecord.type == Contact.ContactType.DEVICE) {
                fields = ((DeviceContact) clickedContact).getPhoneNumbers();
            } else if (myRecord.type == Contact.ContactType.CLOUD_PERSONAL) {
                fields = ((PersonalContact) clickedContact).getPhoneNumbers();
            }
            if (fields != null && fields.size() > 0) {
                menu.add(0, 2, 0, R.string.menu_call);
                if (ConnectivityChecker.getInstance().isNetworkReady(activity)) {
                    menu.add(0, 5, 0, R.string.menu_sendText);
                }

                if (FaxOutFeature.getInstance().isFaxOutEnabled(activity)) {
                    menu.add(0, 6, 0, R.string.send_fax);
                }
            }

            menu.add(0, 1, 0, R.string.menu_viewContact);
            menu.add(0, 3, 0, R.string.menu_removeStar);

            fields = null;
            if (myRecord.type == Contact.ContactType.DEVICE) {
                fields = ((DeviceContact) clickedContact).getEmails();
            } else if (myRecord.type == Contact.ContactType.CLOUD_PERSONAL) {
                fields = ((PersonalContact) clickedContact).getEmails();
            }
            if (fields != null && fields.size() > 0) {
                menu.add(0, 4, 0, R.string.menu_sendEmail);
            }
        }
    }

    @Override
    protected CharSequence getMenuTitle(AdapterView.AdapterContextMenuInfo info) {
        if (info.targetView == null) {
            Logger3.error("[RC]FavoritesFragment", "getMenuTitle: info.targetView == null");
            Logger3.error("[RC]FavoritesFragment", "getMenuTitle: info.targetView == null");
            return null;
        }
        FavoritesAdapter2.ViewHolder holder = (FavoritesAdapter2.ViewHolder) info.targetView.getTag();
        if (holder.nameView == null) {
            Logger3.error("[RC]FavoritesFragment", "getMenuTitle: views.nameView == null");
            return null;
        }
        return holder.nameView.getText();
    }

    @Override
    public void onMoreButtonClick() {
        if (getFavoritesAdapter().isSelectionMode()) {
            exitEditMode();
            showEmptyMessage();
            reloadList(false);
        } else {
            activityCallbacks.handleResult(
                    IxleVanMain.MenuTab.More.ordinal(), null);
            FlurryEvents.logEventWithNamedParam(
                    "More Button Clicked",
                    "Entry", IxleVanMain
                            .getTabTitle(IxleVanMain.MenuTab.Favorites
                                    .ordinal()));
        }
    }

    @Override
    public void onEditClicked() {
        logOptionClick("Edit");
        enterEditMode();
    }

    private void logOptionClick(String option) {
        // Logs which option of the screen's menu was clicked under a single "Option" property.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("Option", option);
        FlurryEvents.logEventWithProperties("Click Extent Menu on Favorites Screen", params);
    }

    @Override
    public void onAddClicked() {
        updateEntry("Favorite");
    }

    @Override
    public void onEmptyAction() {

    }

    @Override
    public void onStop() {
        super.onStop();
        saveState();
        FlurryEvents.endTimedEvent("Company Favorites List");
        FlurryEvents.endTimedEvent("Personal Favorites List");

        favoritesController.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (tabChangeReceiver != null) {
            activity.unregisterReceiver(tabChangeReceiver);
            tabChangeReceiver = null;
        }

        // The loader is released only here, after onStop has already stopped it.
        if (favoritesController != null) {
            favoritesController.release();
        }
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = true;
        if (getFavoritesAdapter().isSelectionMode()) {
            exitEditMode();
            showEmptyMessage();
            reloadList(false);
            return handled;
        } else if (favoritesListView != null && favoritesListView.isDeleteMode()) {
            favoritesListView.setEditing(true);
            return handled;
        }
        return super.onBackPressed();
    }

    /**
     * Writes each id's index into the sort column of the current mailbox's cloud_favorites rows as
     * one provider batch on a new thread, e.g. ids [42, 7] give row 42 sort 0 and row 7 sort 1. On
     * success the list is reloaded from that thread; remote or apply failures are only printed.
     */
    private void saveSortOrder(final List<Long> ids) {
        Runnable saveOrder = new Runnable() {

            @Override
            public void run() {
                Uri uri = UriHelper.buildProviderUriForMailbox(
                        "cloud_favorites",
                        UserSettings.getInstance().getCurrentMailboxId());
                ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
                for (int i = 0; i < ids.size(); i++) {
                    ContentProviderOperation op = ContentProviderOperation
                            .newUpdate(
                                    ContentUris.withAppendedId(uri, ids.get(i)))
                            .withValue("sort", i).build();
                    operations.add(op);
                }
                try {
                    activity
                            .getContentResolver()
                            .applyBatch("com.ixlevan.android.provider.rcmprovider",
                                    operations);
                    reloadList(false);
                } catch (RemoteException e) {
                    e.printStackTrace();
                } catch (OperationApplicationException e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread(saveOrder).start();
    }

    private boolean isSelectionActive() {
        return getFavoritesAdapter().isSelectionMode();
    }

    /**
     * Switches to the drag list and delete controls, marks the adapter as loading and selecting,
     * and puts the title bar into cancel mode through updateHeader(false); nothing happens without
     * an adapter.
     */
    private void enterEditMode() {
        FavoritesAdapter2 adapter = getFavoritesAdapter();
        if (adapter != null) {
            setHeaderVisibility(View.GONE);
            // This loading flag is what exitEditMode, updateMoreIndicator and the tab receiver
            // test to know that edit mode is on.
            adapter.setLoading(true);
            adapter.setSelectionMode(true);

            updateHeader(false);
            favoritesListView.setVisibility(View.GONE);
            dragListView.setVisibility(View.VISIBLE);
            deleteControlsView.setVisibility(View.VISIBLE);
            baseTitleBar.onEditModeStarted();
            favoritesController.onEditStarted();
        }
    }

    /**
     * Runs only while the adapter's loading flag is set, so a call outside edit mode, as from
     * onResume, changes nothing.
     */
    private void exitEditMode() {
        FavoritesAdapter2 adapter = getFavoritesAdapter();
        if (adapter != null && adapter.isLoading()) {
            setHeaderVisibility(View.VISIBLE);
            adapter.setLoading(false);
            adapter.setSelectionMode(false);

            // Restores the normal title bar, showing the edit icon only when the adapter has rows.
            updateHeader(true);
            baseTitleBar.setRightFirstImageResVisiblility(View.VISIBLE);
            baseTitleBar.setRightSecondImageResVisiblility(View.VISIBLE);
            // Called after the loading flag is cleared, because updateMoreIndicator returns early
            // while it is set.
            updateMoreIndicator();
            baseTitleBar.setHeaderPhotoViewVisibility(View.VISIBLE);
            baseTitleBar.setRightVisibility(View.GONE);
            baseTitleBar.onEditModeFinished();
            deleteControlsView.setVisibility(View.GONE);
            dragListView.setVisibility(View.GONE);
            favoritesListView.setVisibility(View.VISIBLE);
            favoritesController.onEditFinished();
        }
    }

    @Override
    protected FavoritesAdapter2 getFavoritesAdapter() {
        return (FavoritesAdapter2) this.favoritesController.getAdapter();
    }

    void updateHeader(boolean status) {
        // Editable means the adapter exists and has at least one item.
        updateActionBar(status, getFavoritesAdapter() != null && getFavoritesAdapter().getItemCount() > 0);
    }

    /**
     * status false shows the cancel state, with the right text button visible and enabled and
     * every right icon hidden; status true picks the normal state, with the edit icon shown only
     * if editable.
     */
    void updateActionBar(boolean status, boolean editable) {
        if (status) {
            if (editable) {
                updateHeaderState(false);
            } else {
                updateHeaderState(true);
            }
        } else {
            titleBar.setRightText(R.string.cancel);
            titleBar.setRightFirstImageResVisiblility(View.GONE);
            titleBar.setRightSecondImageResVisiblility(View.GONE);
            titleBar.setRightImageVisibility(View.GONE);
            titleBar.setRightBtnEnabled(true);
            titleBar.setRightVisibility(View.VISIBLE);
            titleBar.requestLayout();
        }
    }

    /**
     * Installed on the main layout in onViewCreated.
     */
    TouchInterceptListener interceptListener = new TouchInterceptListener();

    private class TouchInterceptListener implements
            RelativeLayoutEx.InterceptTouchEventListener {
        @Override
        public boolean onIntercept(final MotionEvent event) {
            return false;
        }
    }

    /**
     * Collects row ids in displayed order, e.g. rows showing ids 5, 9, 2 give [5, 9, 2], hands
     * them to the background sort save, leaves edit mode and commits PersonalFavorites changes.
     * Null rows are skipped, and a missing adapter gives an empty list.
     */
    private void saveOrderAndExit() {
        FavoritesAdapter2 adapter = getFavoritesAdapter();
        final List<Long> ids = new ArrayList<Long>();
        if (adapter != null) {
            if (adapter.getCount() != 0) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    FavoriteRow row = adapter.getContact(i);
                    if (row != null) {
                        ids.add(row.id);
                    }
                }
            }
        }
        saveSortOrder(ids);
        exitEditMode();
        PersonalFavorites.commitChanges();
    }

    private void deleteCheckedItems(final List<Long> ids) {
        // Maps selected row ids to contact ids by scanning every adapter row, so ids not found
        // there are dropped, then deletes those contacts on a new thread and reloads; any failure
        // there is logged at info level.
        FavoritesAdapter2 adapter = getFavoritesAdapter();
        final ArrayList<Long> contacts = new ArrayList<Long>();
        if (adapter != null) {
            if (adapter.getCount() != 0) {
                for (int i = 0; i < adapter.getCount(); i++) {
                    FavoriteRow row = adapter.getContact(i);
                    if (row != null && ids.contains(row.id)) {
                        contacts.add(row.contactId);
                    }
                }
            }
        }

        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    PersonalFavorites.deleteContacts(contacts);
                    reloadList(false);
                } catch (Throwable t) {
                    Logger3
                            .info("[RC]FavoritesFragment", t.toString());
                }
            }
        });
        worker.start();

        // Edit mode is left at once on the calling thread, without waiting for the delete to
        // finish.
        exitEditMode();
    }

    @Override
    public void refreshList() {
        super.refreshList();
    }

    @Override
    public void onHotspotTapFax(Contact contact) {
        if (contact != null) {
            ContactActionHandler.create(contact, activity).sendFax(faxSender,
                    "Select Send Fax in Context Menu of Favorites");
        }
    }

    /**
     * When the new tab is not Favorites the loader is told that editing started, and whenever the
     * adapter is in edit mode that mode is left and the list reloaded.
     */
    private class TabChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context,
                              Intent intent) {
            if ("com.ixlevan.android.intent.action.CURRENT_TAB_CHANGED".equals(intent.getAction())) {
                final String tabTag = intent.getStringExtra("TAB_TAG");
                if (!IxleVanMain.MenuTab.Favorites.toString().equals(tabTag)) {
                    favoritesController.onEditStarted();
                }

                if (favoritesController.getAdapter().isLoading()) {
                    exitEditMode();
                    reloadList(false);
                }
            }
        }
    }

    @Override
    public void onDataUpdated() {
        super.onDataUpdated();
        updateMoreIndicator();
    }

    /**
     * Left as it is while in edit mode and outside IxleVanMain. When showInternalErrorIfNeeded
     * returns null, the more button is hidden.
     */
    private void updateMoreIndicator() {
        FavoritesAdapter2 adapter = getFavoritesAdapter();
        if (adapter != null && adapter.isLoading()) {
            return;
        }

        // Header visibility is set before the title bar null check, so it changes even when the
        // icon cannot be updated.
        if (activity instanceof IxleVanMain) {
            setHeaderVisibility(View.VISIBLE);
        } else {
            return;
        }

        if (titleBar == null) {
            Logger3
                    .verbose("[RC]FavoritesFragment", "Try to update more indicator, but the title bar is null");
            return;
        }

        if (((IxleVanMain) activity).showInternalErrorIfNeeded() == null) {
            titleBar.setRightImageVisibility(View.GONE);
            return;
        }

        // The indicator icon gets an extra new-item description when
        // IxleVanMain.hasMoreIndicator() is true; otherwise the plain more icon and description
        // are used.
        if (activity != null && IxleVanMain.hasMoreIndicator()) {
            titleBar.setRightImageRes(R.drawable.ic_action_more_indicator);
            titleBar.setRightImageContentDesc(getString(R.string.accessibility_more) + ", " + getString(R.string.accessibility_new_item));
        } else {
            titleBar.setRightImageRes(R.drawable.ic_action_more);
            titleBar.setRightImageContentDesc(getString(R.string.accessibility_more));
        }
        titleBar.setRightImageVisibility(View.VISIBLE);
        titleBar.setRightImageId(R.id.top_menu_more_item);
    }

}
