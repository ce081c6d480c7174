/*
 * Turns contacts into list rows after sorting a copy by display name with TextComparator, so the
 * caller's list keeps its order. fromAll walks the sorted contacts once, opening a header row
 * whenever the section letter changes and marking the last contact of each section; fromSearch
 * adds only contact rows and marks the final one.
 */
package com.ixlevan.android.contacts.device.model;

import com.ixlevan.android.contacts.device.Contact;
import com.ixlevan.android.contacts.device.ContactListItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Builds the rows of the contact list: contacts sorted by name, under a header per first letter
 * ("#" for names not starting with a letter) for the full list, without headers for search
 * results.
 */
public class ContactListFactory
{
    /** The rows and, for the fast scroller, the section of each row and the row of each section. */
    public static class ContactListResult
    {
        public final List<ContactListItem> items = new ArrayList<ContactListItem>();
        /**
         * Row index of each section's header, indexed by section.
         */
        public int[] sectionToPosition = new int[0];
        /**
         * Section index of every row, header rows included, so it holds as many entries as items.
         */
        public int[] positions = new int[0];
        public String[] sections = new String[0];
    }

    private static List<Contact> sorted(List<Contact> contacts)
    {
        List<Contact> list = new ArrayList<Contact>(contacts);
        Collections.sort(list, new Comparator<Contact>()
        {
            @Override
            public int compare(Contact a, Contact b)
            {
                return TextComparator.compare(a.getDisplayName(), b.getDisplayName(), true);
            }
        });
        return list;
    }

    private static String sectionOf(Contact contact)
    {
        String name = contact.getDisplayName();
        if (name == null || name.trim().isEmpty() || !Character.isLetter(name.trim().charAt(0)))
        {
            return "#";
        }
        return name.trim().substring(0, 1).toUpperCase();
    }

    public static ContactListResult fromAll(List<Contact> contacts)
    {
        ContactListResult result = new ContactListResult();
        List<String> sections = new ArrayList<String>();
        List<Integer> sectionRows = new ArrayList<Integer>();
        List<Integer> rowSections = new ArrayList<Integer>();
        ContactListItem previous = null;
        for (Contact contact : sorted(contacts))
        {
            String section = sectionOf(contact);
            // A header is added only when the section differs from the previous row's, which
            // relies on the sort keeping each section's contacts together; a section that came
            // back later would get a second header.
            if (sections.isEmpty() || !sections.get(sections.size() - 1).equals(section))
            {
                if (previous != null)
                {
                    previous.setLastOf();
                }
                sections.add(section);
                sectionRows.add(result.items.size());
                result.items.add(ContactListItem.header(section));
                rowSections.add(sections.size() - 1);
            }
            previous = ContactListItem.contact(contact);
            result.items.add(previous);
            rowSections.add(sections.size() - 1);
        }
        // Closes the final section; with no contacts previous stays null and every array stays
        // empty.
        if (previous != null)
        {
            previous.setLastOf();
        }
        // For Anna, Ben, Bob and 3com the rows are header A, Anna, header B, Ben, Bob, header #,
        // 3com; sectionToPosition is [0, 2, 5] and positions is [0, 0, 1, 1, 1, 2, 2].
        result.sections = sections.toArray(new String[sections.size()]);
        result.sectionToPosition = toArray(sectionRows);
        result.positions = toArray(rowSections);
        return result;
    }

    public static ContactListResult fromSearch(List<Contact> contacts)
    {
        // Search results get no headers, so sections and both int arrays stay at length 0.
        ContactListResult result = new ContactListResult();
        for (Contact contact : sorted(contacts))
        {
            result.items.add(ContactListItem.contact(contact));
        }
        if (!result.items.isEmpty())
        {
            result.items.get(result.items.size() - 1).setLastOf();
        }
        return result;
    }

    private static int[] toArray(List<Integer> list)
    {
        int[] a = new int[list.size()];
        for (int i = 0; i < a.length; i++)
        {
            a[i] = list.get(i);
        }
        return a;
    }
}
