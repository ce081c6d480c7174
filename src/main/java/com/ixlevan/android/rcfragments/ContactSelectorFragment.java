/*
 * A contacts list used to pick a contact rather than browse. A tap either hands the contact to a
 * handler chosen by sourceType, or, when sourceType is 5, adds a value from the launching intent
 * to an existing cloud personal contact. onCreate reads the intent extras, onViewCreated builds
 * the handler and trims the title bar, and onListItemClick routes each tap by contact type.
 * Personal and device contacts have their phone numbers gathered before being passed on; company
 * contacts go to the handler as they are.
 */
package com.ixlevan.android.rcfragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ListView;

import com.lorsatec.android.logging.Logger;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.ContactProxyProvider;
import com.ixlevan.android.contacts.ContactSelectorActivity;
import com.ixlevan.android.contacts.CompanyContactPicker;
import com.ixlevan.android.contacts.ContactCallLauncher;
import com.ixlevan.android.contacts.ContactPickerActions;
import com.ixlevan.android.contacts.ContactViewHandler;
import com.ixlevan.android.contacts.TransferContactHandler;
import com.ixlevan.android.contacts.device.CompanyContact;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.ContactConverter;
import com.ixlevan.android.contacts.device.DeviceContact;
import com.ixlevan.android.contacts.device.PersonalContact;
import com.ixlevan.android.listeners.GoBackTracker;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.titlebar.RCTitleBarWithDropDownFilter;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.utils.DeviceUtils;
import com.ixlevan.android.utils.ui.widget.SearchBarView;

import java.util.ArrayList;
import java.util.List;

public class ContactSelectorFragment extends ContactsFragment {

  private ContactViewHandler contactHandler;
  private boolean addToExistingContact = false;
  /**
   * Kind of data to add to an existing contact; 1 is used when the intent carries no type extra.
   */
  private int addToExistingContactType = 1;
  /**
   * Stays empty outside mode 5; in mode 5 it becomes null if the intent lacks the value extra.
   */
  private String addToExistingContactValue = "";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Only sourceType 5 turns on add-to-existing mode, and only when the host activity and its
    // intent are present.
    if (sourceType == 5 && activity != null && activity.getIntent() != null) {
      addToExistingContact = true;
      addToExistingContactType = activity.getIntent().getIntExtra("add.to.existing.contact.type", 1);
      addToExistingContactValue = activity.getIntent().getStringExtra("add.to.existing.contact.value");
    }
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // Mode 5 and any sourceType outside 1 to 4 leave contactHandler null, so every later use of it
    // checks for null first.
    initContactHandler(activity.getIntent());
    leftTitleBar.setLeftImageVisible();
    titleBar.setRightImageVisibility(View.GONE);
    titleBar.setRightFirstImageResVisiblility(View.GONE);

    if (DeviceUtils.isTalkBackEnabled()) {
        // With TalkBack on, focus moves to the top-left title bar button after one second. The
        // move is skipped if the fragment has been detached or the title bar is gone by then.
        titleBar.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!isDetached() && titleBar != null) {
                    titleBar.findViewById(R.id.btnTopLeftImage).requestFocus();
                    titleBar.findViewById(R.id.btnTopLeftImage).sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                }
            }

        }, 1000);

    }

    viewReady = true;
  }

  @Override
  protected boolean isSelectable() {
    return true;
  }

  @Override
  protected void addSearchBar() {
    // The bar is inflated with no parent and added as a list header; each text change reapplies
    // the search filter.
    searchBarView = (SearchBarView) LayoutInflater.from(activity).inflate(R.layout.search_bar_view, null);
    searchBarView.setSearchHandler(new SearchBarView.SearchHandler() {

      @Override
      public void onSearchTextChanged(String text) {
        applySearchFilter();
      }

    });
    getListView().addHeaderView(searchBarView);
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // Null when initContactHandler matched no case.
    if (contactHandler != null) {
      contactHandler.clear();
    }
  }

  @Override
  protected void onEmptyList() {
  }

  private void initContactHandler(Intent intent) {
    // Maps source types 1 to 4 to company picker, picker actions, call launcher and transfer
    // handler; the last two also receive the launching intent.
    switch (sourceType) {
      case 1:
        contactHandler = new CompanyContactPicker(activity);
        break;
      case 2:
        contactHandler = new ContactPickerActions(activity);
        break;
      case 3:
        contactHandler = new ContactCallLauncher(activity, intent);
        break;
      case 4:
        contactHandler = new TransferContactHandler(activity, intent);
        break;
    }
  }

  @Override
  public void onBackPressed() {
    ((ContactSelectorActivity) activity).registerListener(GoBackTracker.DismissMethod.BACK);
    activity.finish();
  }

  @Override
  public void onRefresh() {
    reload();
  }

  @Override
  protected void updateTitleBarButtons() {
    titleBar.setRightImageVisibility(View.GONE);
    titleBar.setRightFirstImageResVisiblility(View.GONE);

    // Drop-down mode hides both the second button and the filter; otherwise the second button's
    // visibility depends on the current tab.
    if (isDropDownMode()) {
      titleBar.setRightSecondImageResVisiblility(View.GONE);
      ((RCTitleBarWithDropDownFilter) titleBar).setDropDownVisibility(View.GONE);
    } else if (getTabType() == ContactsTabFragment.ContactsTabType.COMPANY) {
      // On the company tab, the second button appears only if the directory is enabled (not single-extension mode) for the
      // current mailbox and holds at least one contact.
      if (!RcmProviderHelper.isSingleExtensionMode(activity, UserSettings.getInstanceFor(activity).getCurrentMailboxId()) && RcmProviderHelper.getExtensionsCount(activity) > 0) {
        titleBar.setRightSecondImageResVisiblility(View.VISIBLE);
      } else {
        titleBar.setRightSecondImageResVisiblility(View.GONE);
      }
    } else {
      titleBar.setRightSecondImageResVisiblility(View.VISIBLE);
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
  }

  @Override
  public void onListItemClick(ListView l, View v, int position, long id) {
    Contact contact = getItemAt(position);

    if (contact == null) {
      return;
    }

    // Company contacts skip phone lookup and go straight to the handler. Personal contacts do so
    // only when not adding to an existing contact.
    switch (contact.getContactType()) {
      case CLOUD_PERSONAL:
        if (addToExistingContact) {
          // On success the activity closes; on failure it stays open and nothing is shown from
          // here.
          boolean addSucceed = ContactConverter.addDataToContact(activity, contact.getId(), addToExistingContactType, addToExistingContactValue);

          if (addSucceed) {
            getActivity().finish();
          }

          break;
        }

        handleContactClick(contact);
        break;
      case CLOUD_COMPANY:
        if (contactHandler != null) {
          contactHandler.onContactSelected((CompanyContact) contact);
        }
        break;
      case DEVICE:
        handleContactClick(contact);
        break;
      default:
        break;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Logger.verbose("ContactSelector", "onActivityResult(requestCode=" + requestCode + ", resultCode=" + resultCode + ",...)");
    super.onActivityResult(requestCode, resultCode, data);

    // a call was started and did not succeed: report the failure and close
    if (requestCode == 100) {
      // Result 2 counts as success. Any other code, 0 for example, sets result 4 on the activity
      // and closes it.
      if (resultCode != 2) {
        Logger.verbose("ContactSelector", "onActivityResult():  Call Failed");
        activity.setResult(4);
        activity.finish();
      }
    }
  }

  /**
   * Two toasts tell the cases apart. A personal contact with an empty number list gets "no phone
   * number". A device contact that passes checkPhoneNumber but whose proxy entries come back empty
   * gets "no valid phone numbers" instead.
   */
  private void handleContactClick(Contact contact) {
    boolean hasNumber;
    Contact.ContactType contactType = contact.getContactType();
    // Starts empty so contacts of other types, and device contacts without numbers, reach the
    // checks below with an empty list.
    List<ContactProxyProvider.ContactMatchData.NumberRecord2> numberRecords = new ArrayList<ContactProxyProvider.ContactMatchData.NumberRecord2>();

    if (Contact.ContactType.CLOUD_PERSONAL == contactType) {
      numberRecords = ((PersonalContact) contact).getPhoneNumbers(activity);
      hasNumber = !numberRecords.isEmpty();
    } else if (Contact.ContactType.DEVICE == contactType) {
      DeviceContact deviceContact = (DeviceContact) contact;
      // The proxy entries are fetched only after checkPhoneNumber returns nonzero for the
      // contact's personal id.
      hasNumber = checkPhoneNumber(deviceContact.getPersonalId()) != 0;
      if (hasNumber) {
        numberRecords = ContactProxyProvider.getProxy().getEntries(activity, deviceContact.getPersonalId());
      }
    } else {
      hasNumber = false;
    }

    if (hasNumber) {
      if (numberRecords.isEmpty()) {
        Logger.warn("ContactSelector", "Error dialog: no valid phone numbers");
        showToast(getString(R.string.contacts_no_valid_phone_numbers));
      } else if (contactHandler != null) {
        // The contact and its numbers go to the handler together; with no handler the tap does
        // nothing.
        contactHandler.onContactsLoaded(contact, numberRecords);
      }

    } else {
      showToast(getString(R.string.toast_no_phone_number));
    }
  }

}
