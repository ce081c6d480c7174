/*
 * Serves as the shared base for favorites tabs. Subclasses supply the adapter, the loading-view
 * update and the menu entries for rows that are not company contacts. This class handles view
 * binding, empty-state and loading visibility, tab-switch intents, a delete-error dialog and the
 * context menu. bindViews must run with the inflated view before showEmptyMessage or
 * setLoadingVisibilityOnUi touch the bound views. A long press reaches onCreateContextMenu, which
 * looks up the row and builds company-contact items itself, passing every other contact type to
 * addContextMenuItems.
 */
package com.ixlevan.android.rcfragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.lorsatec.android.logging.Logger3;
import com.lorsatec.android.logging.ReleaseLogger;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.contacts.ContactUtils;
import com.ixlevan.android.contacts.PersonalFavorites;
import com.ixlevan.android.contacts.adapter.FavoriteRow;
import com.ixlevan.android.contacts.adapter.FavoritesAdapter2;
import com.ixlevan.android.contacts.device.CompanyContact;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.status.ConnectivityChecker;
import com.ixlevan.android.status.FaxOutFeature;

public abstract class BaseFavoritesFragment extends ContactsTabFragment implements View.OnCreateContextMenuListener  {

    /**
     * These three views stay null until bindViews runs.
     */
    TextView emptyListText;
    private View loadingView;
    private View listContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    protected abstract FavoritesAdapter2 getFavoritesAdapter();

    protected abstract void updateLoadingView(boolean flag);

    @Override
    public void refreshList() {
        // After the parent refresh, the subclass is told to show its loading state through
        // setLoadingState.
        super.refreshList();
        setLoadingState(true);
    }

    @Override
    protected void sendListIntent(int backToTabIndex) {
        super.sendListIntent(backToTabIndex);
        // ALL, COMPANY and DEVICE each map to their own list action, sent through
        // activityCallbacks; other tab types send nothing beyond the parent's handling.
        switch (getTabType()) {
            case ALL:
                Intent listAllContactsIntent = new Intent("com.ixlevan.android.intent.action.LIST_ALL_CONTACTS");
                activityCallbacks.handleNewIntent(listAllContactsIntent);
                break;
            case COMPANY:
                Intent listExtIntent = new Intent("com.ixlevan.android.intent.action.LIST_EXTENSIONS");
                activityCallbacks.handleNewIntent(listExtIntent);
                break;
            case DEVICE:
                Intent listDeviceIntent = new Intent("com.ixlevan.android.intent.action.LIST_DEVICE_CONTACTS");
                activityCallbacks.handleNewIntent(listDeviceIntent);
                break;
        }
    }

    @Override
    protected void onListReady() {
        setTabIndex(3);
    }

    final void bindViews(View view) {
        // Parent views are set up first. The empty message is set right after binding, and the
        // list is registered for context menus so long presses reach onCreateContextMenu.
        super.initViews();

        emptyListText =(TextView)view.findViewById(R.id.emptyListText);
        loadingView = view.findViewById(R.id.loading);
        listContainer = view.findViewById(R.id.favorites_list_container);
        showEmptyMessage();
        registerForContextMenu(getListView());
    }


    void setLoadingState(boolean isLoading) {
        // Delegates entirely to the subclass; nothing here changes view visibility.
        updateLoadingView(isLoading);
    }


    @Override
    public Dialog createDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Id 1 is the delete-error alert with an OK button whose listener does nothing, and
            // all other ids fall through to the parent.
            case 1:
                dialog = AppAlertDialog.createKeyBlockingBuilder(activity)
	                .setTitle(R.string.dialog_title_error)
	                .setMessage(R.string.contacts_del_error)
	                .setIcon(R.drawable.symbol_exclamation)
	                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface dialog, int which) {
	                    }
	                }).create();
                break;
            default:
                dialog = super.createDialog(id);
                break;
        }
        return dialog;
    }

    void showEmptyMessage() {
        emptyListText.setText(getText(R.string.noContacts));
        emptyListText.setGravity(Gravity.CENTER);
    }

    void setLoadingVisibilityOnUi(final boolean visible) {
        // The work is posted to the UI thread so this can be called from a background thread, and
        // the detach check stops view updates once the fragment is detached.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if(!isDetached()) {
                    // Loading shows only the loading view, and done shows the list container; the
                    // empty-list text is hidden in both cases.
                    if (visible) {
                        emptyListText.setVisibility(View.GONE);
                        listContainer.setVisibility(View.GONE);
                        loadingView.setVisibility(View.VISIBLE);
                    } else {
                        loadingView.setVisibility(View.GONE);
                        listContainer.setVisibility(View.VISIBLE);
                        emptyListText.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    protected abstract void addContextMenuItems(ContextMenu menu, FavoriteRow row);
    protected abstract CharSequence getMenuTitle(AdapterView.AdapterContextMenuInfo menuInfo);

    private void addContactMenuItems(ContextMenu menu, FavoriteRow favoriteRow) {
        // The cast holds because onCreateContextMenu calls this only for CLOUD_COMPANY rows.
        CompanyContact contact = (CompanyContact) favoriteRow.contact;
        if (contact != null) {
            // Paging contacts get a single call-for-page item. Others get call, plus text when the
            // network is ready and fax when fax-out is enabled.
            if (!ContactUtils.isPagingContact(contact)) {
                menu.add(0, 2, 0, R.string.menu_call);
                if (ConnectivityChecker.getInstance().isNetworkReady(activity)) {
                    menu.add(0, 5, 0, R.string.menu_sendText);
                }
                if (FaxOutFeature.getInstance().isFaxOutEnabled(activity)) {
                    menu.add(0, 6, 0, R.string.send_fax);
                }
            } else {
                menu.add(0, 2, 0, R.string.menu_call_for_page);
            }

            String email = contact.getEmailAddress(activity);
            // Email is offered only if the address is non-null, non-empty and not the literal text
            // null.
            if (email != null && !"null".equals(email) && !"".equals(email)) {
                menu.add(0, 4, 0, R.string.menu_sendEmail);
            }
            // View contact is always added, and item 3 then takes the remove or add star label
            // depending on the current favorite state.
            menu.add(0, 1, 0, R.string.menu_viewContact);

            if (PersonalFavorites.isFavorite(favoriteRow.contactId, Contact.ContactType.CLOUD_COMPANY, activity))
            	menu.add(0, 3, 0, R.string.menu_removeStar);
            else
            	menu.add(0, 3, 0, R.string.menu_addStar);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenu.ContextMenuInfo menuInfo) {
        try {
            AdapterView.AdapterContextMenuInfo info;
            try {
                // A menuInfo of another type is logged and leaves the menu empty.
                info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            } catch (ClassCastException ex) {
                Logger3.error("[RC] BaseFavoritesFragment", "onCreateContextMenu() bad menuInfo: " + ex.getMessage());
                return;
            }

            FavoriteRow favoriteRow = getFavoritesAdapter().getContact(info.position);
            // No row at that position means no header and no items.
            if (favoriteRow != null) {
                menu.setHeaderTitle(getMenuTitle(info));
                if(favoriteRow.type==Contact.ContactType.CLOUD_COMPANY)
                {
                	addContactMenuItems(menu, favoriteRow);
                }
                else
                {
                	addContextMenuItems(menu, favoriteRow);
                }
            }
        } catch (Throwable t) {
            ReleaseLogger.error("[RC] BaseFavoritesFragment", " onCreateContextMenu error: " + t.getMessage());
        }
    }
}
