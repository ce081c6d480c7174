/*
 * Builds the rows of a sectioned contact list, each either a section header or a contact. The two
 * factories set exactly one of headerText and contact, so getDisplayName returns the header text
 * for a header row and the contact's name for a contact row.
 */
package com.ixlevan.android.contacts.device;

/**
 * A row of the contact list: a section header or a contact.
 */
public class ContactListItem
{
    public enum ItemType
    {
        HEADER, CONTACT;

        /**
         * The ordinal is used as the value, so HEADER is 0 and CONTACT is 1, and getCount is 2.
         */
        public int getValue()
        {
            return ordinal();
        }

        public static int getCount()
        {
            return values().length;
        }
    }

    private final ItemType type;
    private final String headerText;
    private final Contact contact;
    /**
     * Starts false and is only ever set to true, by setLastOf; nothing clears it.
     */
    private boolean last;

    private ContactListItem(ItemType type, String headerText, Contact contact)
    {
        this.type = type;
        this.headerText = headerText;
        this.contact = contact;
    }

    public static ContactListItem header(String text)
    {
        return new ContactListItem(ItemType.HEADER, text, null);
    }

    public static ContactListItem contact(Contact contact)
    {
        return new ContactListItem(ItemType.CONTACT, null, contact);
    }

    public ItemType getItemType()
    {
        return type;
    }

    public String getHeaderText()
    {
        return headerText;
    }

    public Contact getContact()
    {
        return contact;
    }

    public String getDisplayName()
    {
        return contact == null ? headerText : contact.getDisplayName();
    }

    /** The last contact of its section. */
    public boolean isLast()
    {
        return last;
    }

    public void setLastOf()
    {
        this.last = true;
    }
}
