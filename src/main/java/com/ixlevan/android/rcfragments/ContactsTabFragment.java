package com.ixlevan.android.rcfragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorsatec.android.fragment.RCListFragment;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.AddFavoritesActivity;
import com.ixlevan.android.contacts.CreateNewMessageAgent;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.faxout.FaxOutLauncher;
import com.ixlevan.android.ringout.RingOutAgent;
import com.ixlevan.android.titlebar.DropDownItem;
import com.ixlevan.android.titlebar.DropDownMenuClickListener;
import com.ixlevan.android.titlebar.LorsaTecTitleBar;
import com.ixlevan.android.titlebar.RCTitleBarWithDropDownFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the tabs that show one kind of contact list (the Favorites tab). The title bar's
 * filter switches between the lists: all contacts, company, device and favorites.
 */
public abstract class ContactsTabFragment extends RCListFragment implements LorsaTecTitleBar.TitleBarCallback {

    /** The ordinal is the filter's position and is stored in the user settings. */
    public enum ContactsTabType {
        ALL, COMPANY, DEVICE, FAVORITE
    }

    protected RCTitleBarWithDropDownFilter baseTitleBar;
    protected RingOutAgent ringOutAgent;
    protected CreateNewMessageAgent smsSender;
    protected FaxOutLauncher faxSender;
    private ContactsTabType tabType = ContactsTabType.FAVORITE;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ringOutAgent = new RingOutAgent(activity);
        smsSender = new CreateNewMessageAgent(activity);
        faxSender = new FaxOutLauncher(activity);
    }

    public ContactsTabType getTabType() {
        return tabType;
    }

    public ContactsTabType getCurrentFilter() {
        return tabType;
    }

    public void setTabIndex(int index) {
        tabType = ContactsTabType.values()[index];
    }

    /** The filter list of the contact lists, in ContactsTabType order. */
    static List<DropDownItem> filterItems(Context context) {
        int[] labels = {R.string.group_all_contacts, R.string.company_hint, R.string.group_phone_contacts, R.string.main_tab_favorites};
        List<DropDownItem> items = new ArrayList<DropDownItem>();
        for (int i = 0; i < labels.length; i++) {
            items.add(new DropDownItem(context.getString(labels[i]), i, 0));
        }
        return items;
    }

    /** The filter's title bar; a pick in its list opens that list. */
    protected void initHeaderViews(View view) {
        if (titleBar instanceof RCTitleBarWithDropDownFilter) {
            baseTitleBar = (RCTitleBarWithDropDownFilter) titleBar;
            baseTitleBar.setDropDownItemList(filterItems(activity));
            baseTitleBar.selectFilter(tabType.ordinal());
            baseTitleBar.setOnDropDownMenuClick(new DropDownMenuClickListener() {
                @Override
                public void onItemClick(int position) {
                    if (position != tabType.ordinal()) {
                        sendListIntent(position);
                    }
                }
            });
        }
    }

    protected void initViews() {
        onListReady();
    }

    protected void onListReady() {
    }

    /** Opens the list at this filter position; subclasses send the intent that shows it. */
    protected void sendListIntent(int backToTabIndex) {
        UserSettings.getInstance().setContactsTab(ContactsTabType.values()[backToTabIndex]);
        setTabIndex(backToTabIndex);
    }

    public void setHeaderVisibility(int visibility) {
        if (titleBar != null) {
            titleBar.setVisibility(visibility);
        }
    }

    public void refreshList() {
        reloadList(true);
    }

    /** Tells the open lists (and their loaders) that the contacts or favorites changed. */
    public void reloadList(boolean force) {
        if (activity != null) {
            activity.sendBroadcast(new Intent("com.ixlevan.android.intent.action.ui_contact_changed")
                    .setPackage(activity.getPackageName()));
        }
    }

    /** Opens the screen that adds a favorite. */
    public void updateEntry(String source) {
        Intent intent = new Intent(activity, AddFavoritesActivity.class);
        intent.putExtra("source", source);
        startActivity(intent);
    }

    public void onSyncResult(boolean success, Intent intent) {
    }

    public void onSaveState(Bundle outState) {
    }

    public void onDataUpdated() {
    }

    /** True when the back key was used up here. */
    public boolean onBackPressed() {
        return false;
    }

    public void onAddClicked() {
    }

    public void onEditClicked() {
    }

    public void onEmptyAction() {
    }

    public void deleteFavoriteAt(int position) {
    }

    /** A row swiped out of the list (RCMListView.RemoveListener). */
    public void onRemove(int position) {
        deleteFavoriteAt(position);
    }

    // title bar: the first right image adds, the second edits, the right text cancels
    @Override
    public void onRightFirstImageClick() {
        onAddClicked();
    }

    @Override
    public void onRightSecondaryButtonClick() {
        onEditClicked();
    }

    @Override
    public void onRightClick() {
        onMoreButtonClick();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        onSaveState(outState);
    }

    @Override
    public boolean handleKeyEvent(android.view.KeyEvent event) {
        return event.getKeyCode() == android.view.KeyEvent.KEYCODE_BACK
                && event.getAction() == android.view.KeyEvent.ACTION_UP && onBackPressed();
    }
}
