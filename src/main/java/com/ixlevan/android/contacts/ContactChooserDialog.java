/*
 * Shows a cancelable list dialog of one contact's numbers and passes the chosen NumberRecord2,
 * together with the activity, to the listener.
 */
package com.ixlevan.android.contacts;

import android.app.Activity;
import android.content.DialogInterface;

import com.ixlevan.android.R;
import com.ixlevan.android.contacts.ContactProxyProvider.ContactMatchData.NumberRecord2;

import java.util.List;

/**
 * Lets the user pick one of a contact's numbers; each row shows the number's label and the
 * number.
 */
public class ContactChooserDialog {

    public interface ChooserListener {
        void onSelected(Activity activity, NumberRecord2 entry);
    }

    private final Activity activity;
    private final List<NumberRecord2> entries;
    private final ChooserListener listener;

    public ContactChooserDialog(Activity activity, List<NumberRecord2> entries, ChooserListener listener) {
        this.activity = activity;
        this.entries = entries;
        this.listener = listener;
    }

    public void show() {
        CharSequence[] items = new CharSequence[entries.size()];
        for (int i = 0; i < items.length; i++) {
            NumberRecord2 entry = entries.get(i);
            // A record without a parser shows an empty number. A record whose number field is null
            // shows only the parsed number; otherwise the row reads as that field, a colon and the
            // number, for example "Work: " followed by the original text.
            String number = entry.parser != null ? entry.parser.getOriginal() : "";
            items[i] = entry.number == null ? number : entry.number + ": " + number;
        }
        // The builder comes from AppAlertDialog.createKeyBlockingBuilder. Its cancel button closes
        // the dialog without calling the listener.
        AppAlertDialog.createKeyBlockingBuilder(activity)
                .setTitle(R.string.contacts_select_number_title)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The rows were built in the same order as entries, so which indexes
                        // entries directly. The list must not change while the dialog is open.
                        listener.onSelected(activity, entries.get(which));
                    }
                })
                .setNegativeButton(R.string.dialog_btn_cancel, null)
                .create().show();
    }
}
