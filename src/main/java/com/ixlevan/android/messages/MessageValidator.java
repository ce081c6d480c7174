/*
 * Decides whether a message may be sent to the given recipients, in two styles.
 * getValidationResult and checkInternationalCall return an int code and show no UI.
 * validateRecipients and the check helpers show a key-blocking error dialog when a check fails.
 * Numbers are parsed with PhoneParser and matched against the special and disabled lists in
 * SpecialNumberCache, and extension and account data come from provider queries scoped to the
 * current mailbox. validateRecipients runs its checks in a fixed order and stops at the first
 * failure, so each call shows at most one dialog, and some MMS failures are also sent as Flurry
 * events.
 */
package com.ixlevan.android.messages;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.text.TextUtils;

import com.lorsatec.android.config.SharedState;
import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.account.AccountResetter;
import com.ixlevan.android.contacts.AppAlertDialog;
import com.ixlevan.android.encryption.UserSettings;
import com.ixlevan.android.phone.PhoneFormatter;
import com.ixlevan.android.phone.PhoneParserProvider;
import com.ixlevan.android.provider.RcmProviderHelper;
import com.ixlevan.android.provider.UriHelper;
import com.ixlevan.android.ringout.SpecialNumberCache;
import com.ixlevan.android.statistics.FlurryEvents;
import com.ixlevan.android.status.AccountPhoneNumbers;
import com.ixlevan.android.status.PermissionControl;
import com.ixlevan.android.utils.NetworkUtils;
import com.ixlevan.android.utils.ui.widget.ExpandableEditText;
import com.ixlevan.android.utils.ui.widget.ExpandableEditTextContact;
import com.ixlevan.phoneparser.PhoneParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class MessageValidator {
  private static final String MODULE = "[RC]MessageValidator";

  /**
   * getValidationResult returns one of the two bit-31 codes or 1, 4, 7 or 8, while
   * checkInternationalCall returns 5, 6, 7 or 0.
   */
  public static final int VALIDATION_OK                       = 0x80000002;
  public static final int VALIDATION_FAILED_UNDEFINED         = 0x80000001;
  public static final int VALIDATION_FAILED_WRONG_COUNTRY     = 1;
  public static final int VALIDATION_FAILED_INTERNATIONAL_SMS = 5;
  public static final int VALIDATION_FAILED_EXTENSION         = 4;
  public static final int VALIDATION_FAILED_NOT_RCM_NUMBER    = 7;
  public static final int VALIDATION_FAILED_NO_PERMISSION     = 6;
  public static final int VALIDATION_FAILED_NO_SMS_NUMBER     = 7;
  public static final int VALIDATION_FAILED_SPECIAL_NUMBERS   = 8;

  /**
   * Checks run in a fixed order and the first failure wins. A missing account number gives 7, a
   * number not valid for its country gives 1, and a disabled number gives 8. After that,
   * extensions are looked up and any other number gets VALIDATION_FAILED_UNDEFINED.
   */
  public static int getValidationResult(Context context, String number, boolean isMms) {
    String ownerPhoneNumber = RcmProviderHelper.getAccountNumber(context);

    if (TextUtils.isEmpty(ownerPhoneNumber)) {
      return VALIDATION_FAILED_NO_SMS_NUMBER;
    }

    PhoneParser p = PhoneParserProvider.createParser(number);
    if (!p.checkValidForCountry()) {
      return VALIDATION_FAILED_WRONG_COUNTRY;
    }

    ArrayList<String> disableNumbers;
    if (isMms) {
      // MMS uses the fax-out disabled list and SMS uses the SMS disabled list, while the
      // special-number exemption below applies only to SMS.
      disableNumbers = SpecialNumberCache.getFaxOutDisabledNumbers();
    } else {
      disableNumbers = SpecialNumberCache.getSmsDisabledNumbers();
    }
    String specialNumber = SpecialNumberCache.getSmsSpecialNumber();
    // for SMS, a disabled number that matches the special number is still allowed
    if (SpecialNumberCache.listContains(disableNumbers, p) && (isMms
        || TextUtils.isEmpty(specialNumber)
        || !SpecialNumberCache.matchesParser(specialNumber, p))) {
      return VALIDATION_FAILED_SPECIAL_NUMBERS;
    }

    // A non-extension number never reaches VALIDATION_OK here, because handleExternalNumber
    // returns VALIDATION_FAILED_UNDEFINED unconditionally.
    return p.isRCExtension() ? handleInternalNumber(context, p) : handleExternalNumber(context);
  }

  // checks whether the high bit of the code is set
  public static boolean isFailureCode(int code) {
    // Masking with 0x80000000 and comparing to Integer.MIN_VALUE tests bit 31 alone, which is the
    // same as asking whether the int is negative; 0x80000002 gives true and 8 gives false.
    return (code & 0x80000000) == Integer.MIN_VALUE;
  }

  private static int handleInternalNumber(Context context, PhoneParser p) {
    // The parser's display form of the extension is the pin looked up in the current mailbox's
    // extensions table.
    String ext = PhoneParserProvider.getDisplayNumber(p);
    if (!hasExtension(context, ext)) {
      return VALIDATION_FAILED_EXTENSION;
    } else {
      Logger3.verbose(MODULE, "Message validate OK: extension");
      return VALIDATION_OK;
    }
  }

  private static int handleExternalNumber(Context context) {
    return VALIDATION_FAILED_UNDEFINED;
  }

  /**
   * True only when at least one extensions row of the current mailbox has this pin. A null cursor
   * counts as no match, and the miss is logged only when debug is enabled.
   */
  private static boolean hasExtension(Context context, String pin) {
    ContentResolver contentResolver = context.getContentResolver();
    Cursor cursor =
        contentResolver.query(UriHelper.buildProviderUriForMailbox("extensions",
            UserSettings.getInstanceFor(context).getCurrentMailboxId()), new String[] {"mailboxId", "pin"},
            "pin =? ", new String[] {pin}, null);
    boolean hasExtension = false;
    if (cursor != null) {
      hasExtension = cursor.getCount() > 0;
      cursor.close();
    }
    if (!hasExtension && SharedState.debugEnabled) {
      Logger3.error(MODULE, "No such extension: " + pin + "; validation failed");
    }
    return hasExtension;
  }

  /**
   * Strips plus signs, spaces, parentheses, dashes and asterisks, then requires digits only. For
   * example, "+1 (650) 555-1234" becomes "16505551234" and gives true, while "12#3" gives false. A
   * null phone throws at the first replace.
   */
  public static boolean isNumericPhone(String phone) {

    if (TextUtils.isDigitsOnly(
        phone.replace("+", "").replace(" ", "").replace("(", "").replace(")", "").replace("-", "")
            .replace("*", ""))) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Returns the first contact flagged valid whose number matches the SMS special number. It
   * returns null when that number is empty, when no contact matches, or when the list is empty.
   */
  public static ExpandableEditTextContact findRingOutContact(ArrayList<ExpandableEditTextContact> etContacts) {
    String number = SpecialNumberCache.getSmsSpecialNumber();

    if (!StringUtils.isEmpty(number)) {
      for (ExpandableEditTextContact contact : etContacts) {
        if (contact.isNumberValid) {
          PhoneParser p = PhoneParserProvider.createParser(contact.number);
          if (p != null && SpecialNumberCache.matchesParser(number, p)) {
            return contact;
          }
        }
      }
    } else {
      return null;
    }
    return null;
  }

  /**
   * Validate the recipient list
   *
   * @return true if the recipient list passes all the validation tests, otherwise, return false, and an error dialog will pop up indicating why.
   */
  public static boolean validateRecipients(Context context, ArrayList<ExpandableEditTextContact> etContacts,
      ExpandableEditText expandableEditText, boolean isMms) {
    // A null or empty list fails before any parsing. The dialog is tied to the edit text, so
    // closing it reopens input.
    if (etContacts == null || etContacts.size() == 0) {
      createErrorDialog(context, context.getResources().getString(R.string.send_message_no_recipient),
          context.getResources().getString(R.string.send_message_no_recipient_message), expandableEditText).show();
      if (isMms) {
        Map<String, String> data = new HashMap<>();
        data.put("Result", "Fail");
        data.put("Reason", "No Receiver");
        FlurryEvents.logEventWithProperties("Send MMS Message", data);
      }
      return false;
    }
    // This pass runs before the generic invalid-number loop below, so a flagged entry on the
    // disabled list gets the special-number dialog instead of the general one.
    for (ExpandableEditTextContact etContact : etContacts) {
      if (!etContact.isNumberValid) {
        if (checkSpecialNumber(context, etContact.number, expandableEditText)) {
          return false;
        }
      }
    }
    boolean shouldCheck = false;
    for (ExpandableEditTextContact etContact : etContacts) {
      if (!etContact.isNumberValid) {
        createErrorDialog(context, context.getResources().getString(R.string.send_message_error_title),
            context.getResources().getString(
                etContacts.size() > 1 ? R.string.send_message_error_some_invalid_recipients
                    : R.string.send_message_error_content), expandableEditText).show();
        if (isMms) {
          Map<String, String> data = new HashMap<>();
          data.put("Result", "Fail");
          data.put("Reason", "Invalid Number");
          FlurryEvents.logEventWithProperties("Send MMS Message", data);
        }
        return false;
      }
      // Parsing stops once one recipient is found that is not an extension. Only lists containing
      // an outside number then need the sender-number checks below.
      if (shouldCheck == false) {
        final PhoneParser p = PhoneParserProvider.createParser(etContact.number);
        if (!p.isRCExtension()) {
          shouldCheck = true;
        }
      }
    }
    if (shouldCheck) {
      // MMS checks only that MMS sender numbers exist, while SMS also requires the local SMS
      // permission.
      if (isMms ? !checkMmsRecipientNumber(context) : !checkSmsPermissionAndNumber(context)) {
        return false;
      }
    }
    // Connectivity is checked last, so recipient problems are reported even when offline. This
    // dialog passes no edit text, so closing it does not reopen input.
    if (!NetworkUtils.isNetworkAvailable()) {
      createErrorDialog(context, context.getResources().getString(R.string.send_message_error_title),
          context.getResources().getString(R.string.send_message_error_network), null).show();
      if (isMms) {
        Map<String, String> data = new HashMap<>();
        data.put("Result", "Fail");
        data.put("Reason", "No Internet");
        FlurryEvents.logEventWithProperties("Send MMS Message", data);
      }
      return false;
    }
    return true;
  }

  /**
   * The permission is tested before the sender count. A user with neither sees only the permission
   * dialog.
   */
  public static boolean checkSmsPermissionAndNumber(Context context) {
    int num = AccountPhoneNumbers.getInstance().getSmsSenders(context).size();
    boolean canSend = num > 0;

    if (!PermissionControl.getInstance().isLocalSmsEnabled(context)) {
      createErrorDialog(context, context.getResources().getString(R.string.send_message_error_title),
          context.getResources().getString(R.string.send_message_no_sms_permission), null).show();
    } else if (!canSend) {
      createErrorDialog(context, context.getResources().getString(R.string.send_message_error_title),
          context.getResources().getString(R.string.send_message_error_no_phonenumber), null).show();
    } else {
      return true;
    }
    return false;
  }

  /**
   * An empty MMS sender list is logged to Flurry with the reason Invalid Number, the same reason
   * validateRecipients uses for a bad recipient.
   */
  public static boolean checkMmsRecipientNumber(Context context) {
    int num = AccountPhoneNumbers.getInstance().getMmsSenders(context).size();
    boolean canSend = num > 0;

    if (!canSend) {
      createErrorDialog(context, context.getResources().getString(R.string.send_message_error_title),
          context.getResources().getString(R.string.send_message_error_no_phonenumber), null).show();
      Map<String, String> data = new HashMap<>();
      data.put("Result", "Fail");
      data.put("Reason", "Invalid Number");
      FlurryEvents.logEventWithProperties("Send MMS Message", data);
    } else {
      return true;
    }
    return false;
  }

  /**
   * Unlike the other checks, true means failure: content that is empty or only whitespace shows
   * the dialog. A null content throws on trim.
   */
  public static boolean checkEmptyContent(Context context, String content) {
    boolean result = TextUtils.isEmpty(content.trim());
    if (result) {
      createErrorDialog(context, context.getResources().getString(R.string.send_message_error_title),
          context.getResources().getString(R.string.send_message_error_empty_content), null).show();
    }
    return result;
  }

  /**
   * Returns true only when it has shown a dialog. It consults only the SMS disabled list, even
   * when validateRecipients is validating an MMS.
   */
  public static boolean checkSpecialNumber(Context context, String number, final ExpandableEditText expandableEditText) {
    int resourceID, titleResourceID;
    // -1 marks no match, since the resource ids set below are non-negative.
    resourceID = titleResourceID = -1;
    PhoneParser p = PhoneParserProvider.createParser(number);
    ArrayList<String> disableNumbers = SpecialNumberCache.getSmsDisabledNumbers();

    if (p != null) {
      if (SpecialNumberCache.listContains(disableNumbers, p)) {
        resourceID = R.string.send_sms_to_special_number_message;
        titleResourceID = R.string.send_sms_to_special_number_error_message_title;
      }
    }

    if (resourceID > -1) {
      // The formatted number fills two placeholders in the message string.
      String numberStr = AccountResetter.formatPhoneNumber(number);
      createErrorDialog(context, context.getResources().getString(titleResourceID),
          context.getResources().getString(resourceID, numberStr, numberStr), expandableEditText).show();
      return true;
    }
    // not a special number, no error dialog shown
    return false;
  }

  /**
   * Builds the dialog but does not show it, so every caller chains show(). The OK button dismisses
   * the dialog and, when an edit text is given, calls its showInput.
   */
  public static Dialog createErrorDialog(Context context, String title, String errorMessage,
      final ExpandableEditText expandableEditText) {
    return AppAlertDialog.createKeyBlockingBuilder(context).setTitle(title)
        .setMessage(errorMessage).setIcon(R.drawable.symbol_exclamation)
        .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            // after the error dialog is closed, focus back on text box
            if (expandableEditText != null) {
              expandableEditText.showInput();
            }
          }
        }).create();
  }

  /**
   * Reads the first account_info row of the current mailbox. A missing row or any exception gives
   * VALIDATION_FAILED_NOT_RCM_NUMBER, and the cursor is closed in finally on every path.
   */
  public static int checkInternationalCall(Context context, String toNumber) {
    Cursor cursor = null;
    try {
      cursor =
          context.getContentResolver().query(
              UriHelper.buildProviderUriForMailbox("account_info", UserSettings.getInstanceFor(context)
                  .getCurrentMailboxId()),
              new String[] { "mailboxId", "ACCOUNT_NUMBER", "FREE", "TIER_SETTINGS" }, null, null, null);
      if (cursor == null || !cursor.moveToFirst()) {
        Logger3.error(MODULE, "No account data; validation failed");
        return VALIDATION_FAILED_NOT_RCM_NUMBER;
      }
      String accountNumber = cursor.getString(cursor.getColumnIndex("ACCOUNT_NUMBER"));
      // Any non-zero FREE value marks a free account, which decides which of the two refusal codes
      // is returned below.
      boolean isFree = cursor.getInt(cursor.getColumnIndex("FREE")) != 0;
      PhoneParser accountNumParser = PhoneParserProvider.createParser(accountNumber);
      PhoneParser toNumberParser = PhoneParserProvider.createParser(toNumber);
      // A refusal needs both a country mismatch between the target and the account number and the
      // international-calls permission being off.
      if (PhoneFormatter.isDifferentCountry(toNumberParser, accountNumParser)
          && !PermissionControl.getInstance().isInternationalCallsEnabled(context)) {
        if (isFree) {
          Logger3.warn(MODULE, "Free account: international calls prohibited; validation failed");
          return VALIDATION_FAILED_NO_PERMISSION;
        } else {
          Logger3.warn(MODULE, "International calls prohibited from this account; validation failed");
          return VALIDATION_FAILED_INTERNATIONAL_SMS;
        }
      }
    } catch (Exception e) {
      Logger3.errorWithStack(MODULE, "Query account info error: ", e);
      return VALIDATION_FAILED_NOT_RCM_NUMBER;
    } finally {
      if (cursor != null && !cursor.isClosed()) {
        cursor.close();
      }
    }
    // Success here is 0 rather than VALIDATION_OK, so callers of this method compare with 0.
    return 0;
  }

}
