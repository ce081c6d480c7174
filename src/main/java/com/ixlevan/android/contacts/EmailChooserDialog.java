/*
 * Lets the user pick one of a contact's email addresses and opens the email composer for it. The
 * constructor turns each address into a two-entry map shown in a two-line list item, with the
 * address on the first line and a type label on the second. It builds the dialog once; show skips
 * the dialog when there is a single address, and onDismiss drops every held reference.
 */
package com.ixlevan.android.contacts;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.SimpleAdapter;

import com.ixlevan.android.R;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.PersonalContact;
import com.ixlevan.android.utils.EmailComposer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EmailChooserDialog implements DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener {

    private Context           context;
    private List<HashMap<String, String>> items;
    private SimpleAdapter     adapter;
    private AlertDialog       dialog;

    public EmailChooserDialog(Context context, Contact.ContactType type, List<Contact.ContactField> emails) {
        this.context = context;

        final String EMAIL = "EMAIL";
        final String TYPE = "TYPE";

        String[] from = new String[] {EMAIL, TYPE};
        int[] to = new int[] {android.R.id.text1, android.R.id.text2};

        items = new ArrayList<HashMap<String, String>>();
        for (Contact.ContactField email : emails) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put(EMAIL, email.getValue());

            // Device types get a label from the proxy; cloud personal types use the
            // PersonalContact.Type constant at that ordinal, so the field's type must be a valid
            // index; other contact types get no TYPE entry.
            if (Contact.ContactType.DEVICE == type) {
                map.put(TYPE, ContactProxyProvider.getProxy().getDisplayName(context, email.getType()));
            } else if (Contact.ContactType.CLOUD_PERSONAL == type) {
                map.put(TYPE, PersonalContact.Type.values()[email.getType()].toString());
            }

            items.add(map);
        }

        adapter =
                new SimpleAdapter(this.context, items, R.layout.simple_list_item_2, from, to);
        dialog =
                AppAlertDialog.createKeyBlockingBuilder(this.context).setAdapter(adapter, this)
                        .setTitle(context.getString(R.string.contacts_send_email_selection_title)).create();
    }

    public void show() {
        if (items.size() == 1) {
            // With one address the click handler runs directly at index 0, so the dialog is never
            // shown.
            onClick(dialog, 0);
        } else {
            dialog.show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        EmailComposer sender = new EmailComposer(this.context);
        sender.compose(new String[] {items.get(which).get("EMAIL")}, "", "", null);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        this.context = null;
        this.dialog = null;
        this.adapter = null;
        this.items = null;
    }
}
