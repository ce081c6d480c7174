/*
 * Holds the per-contact actions for device, personal cloud and company contacts. The static
 * factory picks a concrete handler from the contact's type. The constructor stores the contact and
 * the host activity, which later calls use for dialogs, strings and toasts. Delete confirmation is
 * shared here, with the final check left to the subclass; dialing, faxing, ring-out, number
 * matching and favorites are left to each subclass.
 */
package com.ixlevan.android.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.lorsatec.android.logging.Logger3;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.device.CompanyContact;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.DeviceContact;
import com.ixlevan.android.contacts.device.PersonalContact;
import com.ixlevan.android.faxout.FaxOutLauncher;
import com.ixlevan.android.ringout.RingOutAgent;

public abstract class ContactActionHandler<T extends Contact> {

    /**
     * Taken from the runtime class, so log lines carry the concrete subclass name rather than this
     * base class.
     */
    String tag = getClass().getSimpleName();

    /**
     * Casts the contact to the class its type implies. Any type outside the three cases throws
     * IllegalArgumentException, so a new contact type needs a new case here.
     */
    public static ContactActionHandler create(Contact contact, Activity activity) {
        switch (contact.getType()) {
            case DEVICE:
                return new DeviceContactActions((DeviceContact) contact, activity);
            case CLOUD_PERSONAL:
                return new PersonalContactActions((PersonalContact) contact, activity);
            case CLOUD_COMPANY:
                return new ContactMenuHandler((CompanyContact) contact, activity);
            default:
                throw new IllegalArgumentException("invalid type of the contact: " + contact.getType());
        }
    }

    T contact;
    Activity activity;

    /**
     * Both arguments are required; a null contact or a null activity throws
     * IllegalArgumentException naming the missing one.
     */
    ContactActionHandler(T contact, Activity activity) {
        if (contact == null) {
            throw new IllegalArgumentException("contact");
        }
        this.contact = contact;

        if (activity == null) {
            throw new IllegalArgumentException("activity");
        }
        this.activity = activity;
    }

    public abstract void updateEntry(int requestCode, String number, String type);

    public abstract void toggleFavorite(Context context, long contactId);

    /**
     * The callback runs only when the user taps OK and canDelete still returns true at that
     * moment. Cancel, or a false check, closes the dialog with no callback.
     */
    public void delete(final DeleteCallback callback) {
        Logger3.info(tag, "User: Delete");

        AppAlertDialog.createKeyBlockingBuilder(activity)
                .setTitle(R.string.menu_deleteContact)
                .setMessage(R.string.contacts_del_confirmation)
                .setIcon(R.drawable.symbol_exclamation)
                .setPositiveButton(R.string.dialog_btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (canDelete()) {
                            callback.onConfirmed();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null).create().show();
    }

    protected abstract boolean canDelete();

    public abstract boolean isEditable();

    public abstract boolean dialNumber(CreateNewMessageAgent createNewMessageAgent, String number);

    public abstract boolean sendFax(FaxOutLauncher faxOutLauncher, String number);

    public abstract boolean placeRingOut(RingOutAgent ringOutAgent, String number);

    public abstract boolean isSameNumber(String number1, String number2);

    /**
     * The toast is created with empty text, then filled from the string resource and shown for the
     * short duration.
     */
    void showToast(int stringResId) {
        Toast toast = createToast();
        toast.setText(activity.getString(stringResId));
        toast.show();
    }

    private Toast createToast() {
        return Toast.makeText(activity, "", Toast.LENGTH_SHORT);
    }

    public abstract boolean matchesValue(String contactValue, String number);

    public interface DeleteCallback {
        void onConfirmed();
    }
}
