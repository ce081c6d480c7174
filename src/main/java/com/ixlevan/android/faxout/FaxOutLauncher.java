/*
 * Decides, for a contact and a data payload, whether to open the fax-out screen or show an alert
 * instead. startFaxOut does nothing for a missing or finishing activity and shows the not-allowed
 * alert when the account flag is unset. It shows the fax-out alert when the number is non-empty
 * and validates as OK. Otherwise it starts FaxOutMainActivity with the contact fields and data as
 * extras.
 */
package com.ixlevan.android.faxout;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.ixlevan.android.IxleVanApp;
import com.ixlevan.android.messages.MessageValidator;
import com.ixlevan.android.utils.UserInfoUtils;

public class FaxOutLauncher {
    private Activity     activity;
    private IxleVanApp app;

    public FaxOutLauncher(Activity activity) {
        this.activity = activity;
        app = (IxleVanApp)activity.getApplication();
    }

    public void startFaxOut(FaxOutContact contact, String data) {
        // contact is read only past the account check, so it must be non-null from there on.
        if (activity != null && !activity.isFinishing()) {
            if (!UserInfoUtils.isAccountFlagSet(activity)) {
                FaxOutDialogs.showFaxOutNotAllowed(activity);
            } else if (!TextUtils.isEmpty(contact.number)
                    && MessageValidator
                            .getValidationResult(activity, contact.number, true) == MessageValidator.VALIDATION_OK) {
                // validation result for which the fax-out alert is shown
                FaxOutDialogs.showFaxOutAlert(activity);
            } else {
                // The intent uses the application as its context but is started from the activity.
                Intent intent = new Intent(app, FaxOutMainActivity.class);
                intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NUMBER", contact.number);
                intent.putExtra("com.ixlevan.android.intent.extra.FAX_OUT_ENTRIES", data);
                intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_ID", contact.contactId);
                intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_LOOKUP_KEY", contact.lookupKey);
                intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_PHONE_ID", contact.phoneId);
                // The name is sent only with a contact id above 0 or a non-empty number: contactId
                // 0 with an empty number sends "", while contactId 0 with a number set sends
                // contact.name.
                intent.putExtra("com.ixlevan.android.intent.extra.EXTRA_CONTACT_NAME", (contact.contactId > 0 || !TextUtils.isEmpty(contact.number)) ? contact.name : "");
                activity.startActivity(intent);
            }
        }
    }
}
