/*
 * Runs the contact list in add-to-favorites mode. The title bar is cut down to its left image, and
 * a search bar is added as a list header. Tapping a contact hands it to a ContactActionHandler,
 * and the screen closes when that handler's check passes. Back presses record the dismissal with
 * the host AddFavoritesActivity, cancel the toast made in onCreate, and finish.
 */
package com.ixlevan.android.rcfragments;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;
import android.widget.Toast;

import com.ixlevan.android.R;
import com.ixlevan.android.contacts.AddFavoritesActivity;
import com.ixlevan.android.contacts.ContactActionHandler;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.ui.widget.SearchBarView;

public class AddFavoritesFragment extends ContactsFragment {

    private Toast toast;

    @Override
    protected boolean isAddFavoritesMode() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toast is made once here, and cancelToastAndFinish relies on onCreate having run
        // first, since toast is null before then.
        toast = Toast.makeText(activity, R.string.toast_no_phone_number_add_to_favorite, Toast.LENGTH_LONG);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        titleBar.setLeftImageVisible();
        titleBar.setRightVisibility(View.GONE);
        titleBar.setRightImageVisibility(View.GONE);
        titleBar.setRightFirstImageResVisiblility(View.GONE);
        titleBar.setRightSecondImageResVisiblility(View.GONE);
        titleBar.setEnabled(true);
        titleBar.setButtonsClickCallback(this);
        headerReady = true;

        // With TalkBack on, focus moves to the top-left button after a 1000 ms delay, and a focus
        // event is sent so the screen reader announces it.
        if(DeviceUtils.isTalkBackEnabled()) {
            dropDownTitleBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The runnable can fire after the fragment is detached or the bar is cleared,
                    // so both are checked before the view lookup.
                    if (!isDetached() && dropDownTitleBar != null) {
                        dropDownTitleBar.findViewById(R.id.btnTopLeftImage).requestFocus();
                        dropDownTitleBar.findViewById(R.id.btnTopLeftImage).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    }
                }
            }, 1000);
        }
    }

    @Override
    protected void addSearchHeader() {
        searchBar = (SearchBarView) LayoutInflater.from(activity).inflate(R.layout.search_bar_view, null);
        searchBar.setSearchHandler(new SearchBarView.SearchHandler() {
            @Override
            public void onSearchTextChanged(String query) {
                runSearch();
            }
        });
        getListView().addHeaderView(searchBar);
    }

    // SyncTabs
    @Override
    protected void syncTabSelection() {

        // The filter is chosen by enum ordinal, so the order of ContactsTabType must match the
        // order of filters in the drop-down title bar.
        ContactsTabFragment.ContactsTabType tabType = getTabType();
        ((com.ixlevan.android.titlebar.RCTitleBarWithDropDownFilter) titleBar).selectFilter(tabType.ordinal());

     }


    @Override
    protected void hideRightButtons() {
        // Only the ALL, DEVICE and COMPANY tabs hide the three right images; any other tab type
        // leaves them as they are.
        switch (getTabType()) {
            case ALL:
            case DEVICE:
            case COMPANY:
                dropDownTitleBar.setRightFirstImageResVisiblility(View.GONE);
                dropDownTitleBar.setRightImageVisibility(View.GONE);
                dropDownTitleBar.setRightSecondImageResVisiblility(View.GONE);
                break;
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Contact c = getContact(position);
        if(null != c) {
            ContactActionHandler actionHandler = ContactActionHandler.create(c,activity);
            if (actionHandler.matchesValue("Add Favorites in Context Menu of Contacts",
                "Delete Favorites in Context Menu of Contacts")) {
               getActivity().finish();
            }
        }
    }


    /**
     * The empty body replaces the inherited handler, so this screen adds no entries to a context
     * menu.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
    }

    private void cancelToastAndFinish() {
        toast.cancel();
        activity.finish();
    }

    @Override
    public void onBackClicked() {
        ((AddFavoritesActivity)activity).registerListener(GoBackTracker.DismissMethod.BACK);
        cancelToastAndFinish();
    }

}
