/*
 * Edit screen for one cloud personal contact. onCreate fills five fields, either from the stored
 * contact found by the id extra or from the name, type and value extras of a create request, and
 * save writes them back. Only the first phone and the first email are shown and replaced; the
 * other data of the contact is carried over. A new contact is only saved locally, with source
 * LOCAL, while an edited one is saved and also sent to the server as JSON.
 */
package com.ixlevan.android.contacts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.ixlevan.android.R;
import com.ixlevan.android.contacts.data.device.mapping.ContactMapper;
import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.ContactConverter;
import com.ixlevan.android.contacts.device.ContactManager;
import com.ixlevan.android.contacts.device.PersonalContact;
import com.ixlevan.android.service.DefaultRestRequestFactory;
import com.ixlevan.android.service.request.RcRestRequest;

/**
 * Creates a cloud personal contact (name, company, a phone number and an email), or edits one
 * given by id. Saving sends the contact to the server and stores it.
 */
public class ContactEditActivity extends Activity {
    private static final String EXTRA_ID = "contact_id";
    private static final String EXTRA_NAME = "contact_name";
    private static final String EXTRA_TYPE = "value_type";
    private static final String EXTRA_VALUE = "value";

    /**
     * Null while creating. It is set in onCreate when the id extra resolves to a stored cloud
     * personal contact.
     */
    private PersonalContact contact;
    private EditText firstName;
    private EditText lastName;
    private EditText company;
    private EditText phone;
    private EditText email;

    public static void launch(Context context, long contactId) {
        context.startActivity(new Intent(context, ContactEditActivity.class).putExtra(EXTRA_ID, contactId));
    }

    public static void startEdit(Context context, long contactId) {
        launch(context, contactId);
    }

    /** A new contact named name, with value as its phone number (type 2) or email (type 3). */
    public static void openCreateContact(Context context, String name, int type, String value) {
        context.startActivity(new Intent(context, ContactEditActivity.class)
                .putExtra(EXTRA_NAME, name).putExtra(EXTRA_TYPE, type).putExtra(EXTRA_VALUE, value));
    }

    public static void startCreate(Context context, String name, int type, String value) {
        openCreateContact(context, name, type, value);
    }

    public static void startNewContact(Context context, String name, int type, String value) {
        openCreateContact(context, name, type, value);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_edit_layout);
        firstName = (EditText) findViewById(R.id.edit_first_name);
        lastName = (EditText) findViewById(R.id.edit_last_name);
        company = (EditText) findViewById(R.id.edit_company);
        phone = (EditText) findViewById(R.id.edit_phone);
        email = (EditText) findViewById(R.id.edit_email);
        Intent intent = getIntent();
        long id = intent.getLongExtra(EXTRA_ID, 0);
        // An id of 0 means no contact. A nonzero id that finds nothing also ends in the create
        // branch; there the name, type and value extras are absent, so the fields stay empty.
        if (id != 0) {
            contact = (PersonalContact) ContactManager.getInstance().findContact(Contact.ContactType.CLOUD_PERSONAL, id, true);
        }
        if (contact != null) {
            firstName.setText(contact.getFirstName());
            lastName.setText(contact.getLastName());
            company.setText(contact.getCompany());
            if (!contact.getPhones().isEmpty()) {
                // Only the first phone and the first email are shown, and these are the ones that
                // save later replaces.
                phone.setText(contact.getPhones().get(0).getValue());
            }
            if (!contact.getEmails().isEmpty()) {
                email.setText(contact.getEmails().get(0).getValue());
            }
        } else {
            String name = intent.getStringExtra(EXTRA_NAME);
            // The name is left out when it is empty or when ContactManager.isContactAddress
            // accepts it. The value goes to email only for type 3; any other type, including the
            // default of 2, fills the phone field.
            if (!TextUtils.isEmpty(name) && !ContactManager.isContactAddress(name)) {
                firstName.setText(name);
            }
            (intent.getIntExtra(EXTRA_TYPE, 2) == 3 ? email : phone).setText(intent.getStringExtra(EXTRA_VALUE));
        }
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
        findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private static String text(EditText e) {
        // Trimmed, so a field holding only spaces counts as empty in save.
        return e.getText().toString().trim();
    }

    /**
     * Removes every field of the given type and then, if value is non-empty, puts one new field of
     * that type first. For example, phones (mobile a, home b, mobile c) with type mobile and value
     * d become (mobile d, home b). An empty value only removes the fields.
     */
    private void setSlot(java.util.List<Contact.ContactField> fields, int type, String value) {
        // Iterates backwards so that removing an entry does not shift the entries still to be
        // visited.
        for (int i = fields.size() - 1; i >= 0; i--) {
            if (fields.get(i).getType() == type) {
                fields.remove(i);
            }
        }
        if (!TextUtils.isEmpty(value)) {
            // Inserted at index 0 so it becomes the first field, which onCreate shows the next
            // time the contact is opened.
            fields.add(0, new Contact.ContactField(type, value));
        }
    }

    /** The first phone goes into the slot it had (mobile for a new contact), the first email into Email. */
    void save() {
        // The contact is saved when at least one of the five fields is non-empty, for example only
        // the company. When all are empty, a toast is shown and the screen stays open.
        if (text(firstName).isEmpty() && text(lastName).isEmpty() && text(company).isEmpty() && text(phone).isEmpty()
                && text(email).isEmpty()) {
            Toast.makeText(this, R.string.toast_no_phone_number, Toast.LENGTH_SHORT).show();
            return;
        }
        boolean create = contact == null;
        PersonalContact c = create ? new PersonalContact(0) : contact;
        // A new contact, or one without phones, gets a mobile number. Otherwise the number keeps
        // the type of the phone it replaces, so an edited home number stays home.
        int phoneSlot = create || c.getPhones().isEmpty() ? PersonalContact.PhoneType.MOBILE.ordinal() : c.getPhones().get(0).getType();
        // Middle name, nickname and title are not on this screen, so the contact's current values
        // are passed back unchanged.
        c.setNames(text(firstName), c.getMiddleName(), text(lastName), c.getNickname(), text(company), c.getTitle());
        setSlot(c.getPhones(), phoneSlot, text(phone));
        setSlot(c.getEmails(), PersonalContact.Type.EMAIL.ordinal(), text(email));
        String name = c.getFirstAndLastName();
        // The display name is the first and last name. When both are empty, the company name is
        // used instead.
        c.setDisplayName(TextUtils.isEmpty(name) ? text(company) : name);
        if (create) {
            // A new contact is saved locally only; no request is sent from here.
            c.setSource(PersonalContact.ContactSource.LOCAL);
            ContactManager.getInstance().saveContact(c);
        } else {
            ContactManager.getInstance().saveContact(c);
            // An edited contact is converted with ContactConverter.toInfo and a new ContactMapper.
            // The result is serialized to JSON and sent as an update request with the contact id
            // as the path argument.
            String body = new Gson().toJson(ContactConverter.toInfo(c, new ContactMapper()));
            RcRestRequest<CloudPersonalContactInfo> request = new DefaultRestRequestFactory().createUpdateContactRequest(body);
            request.executeRequest(getApplicationContext(), String.valueOf(c.getId()));
        }
        // The screen closes right after the request starts, without waiting for its result.
        finish();
    }
}
